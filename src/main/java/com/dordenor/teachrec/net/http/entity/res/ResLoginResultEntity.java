/*
 * Login reply that adds a token and the user's id, nickname and head image to resultCode and
 * message.
 */
package com.dordenor.teachrec.net.http.entity.res;

import com.dordenor.teachrec.net.comm.ResultEntity;

/**
 * Login reply: the token and the user it belongs to.
 */

public class ResLoginResultEntity extends ResultEntity {

    /**
     * resultCode 0 marks success. For other codes, the token and user fields stay null or 0 unless
     * the server sends them.
     */
    private String token;
    private String nickName;
    private long userId;
    private String headImg;

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public String getHeadImg() {
        return headImg;
    }

    public void setHeadImg(String headImg) {
        this.headImg = headImg;
    }
}
