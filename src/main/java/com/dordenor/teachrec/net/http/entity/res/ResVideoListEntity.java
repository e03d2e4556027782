/*
 * Server reply holding a list of VideoEntity under the JSON key list. The list is null when the
 * field is absent.
 */
package com.dordenor.teachrec.net.http.entity.res;

import com.dordenor.teachrec.net.comm.ResultEntity;

import java.util.List;

/**
 * The videos on the server.
 */

public class ResVideoListEntity extends ResultEntity {

    private List<VideoEntity> list;

    public List<VideoEntity> getList() {
        return list;
    }

    public void setList(List<VideoEntity> list) {
        this.list = list;
    }
}
