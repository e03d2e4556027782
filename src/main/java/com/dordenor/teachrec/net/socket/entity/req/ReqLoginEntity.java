/*
 * Socket login bean with the user's id and name and the client's version code.
 */
package com.dordenor.teachrec.net.socket.entity.req;

/**
 * 登陆请求实体类
 */

public class ReqLoginEntity {

    /**
     * userId is a String here, while ResLoginResultEntity gives it as a long, so that value needs
     * converting to text before it is set.
     */
    private String userId;
    private String userName;
    private int versionCode;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }
}
