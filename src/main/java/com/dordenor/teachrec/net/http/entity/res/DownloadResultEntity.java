/*
 * Reports a download's state on top of resultCode and message. percent gives progress, and
 * filePath gives the saved file once the download ends.
 */
package com.dordenor.teachrec.net.http.entity.res;

import com.dordenor.teachrec.net.comm.ResultEntity;

/**
 * Download progress (status 0) or its end (status 1) with the saved file.
 */

public class DownloadResultEntity extends ResultEntity {

    /**
     * status is a plain int. Nothing in this class restricts it to the 0 and 1 described above.
     */
    private int status;
    private int percent;
    private String filePath;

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

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }
}
