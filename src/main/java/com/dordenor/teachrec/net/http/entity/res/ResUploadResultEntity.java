/*
 * Upload state on top of resultCode and message. status separates progress from the end, and
 * percent gives progress; unlike the download reply, there is no file path.
 */
package com.dordenor.teachrec.net.http.entity.res;

import com.dordenor.teachrec.net.comm.ResultEntity;

/**
 * Upload progress (status 0) or its end (status 1).
 */

public class ResUploadResultEntity extends ResultEntity {

    private int status;
    private int percent;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getPercent() {
        return percent;
    }

    public void setPercent(int percent) {
        this.percent = percent;
    }
}
