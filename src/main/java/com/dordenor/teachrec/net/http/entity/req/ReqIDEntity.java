package com.dordenor.teachrec.net.http.entity.req;

/**
 * Request body that names one group or video by id.
 */

public class ReqIDEntity {

    private long id;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }
}
