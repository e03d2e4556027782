package com.dordenor.teachrec.net.http.entity.req;

/**
 * Request body that names one user.
 */

public class ReqGetUserEntity {

    private long userId;

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }
}
