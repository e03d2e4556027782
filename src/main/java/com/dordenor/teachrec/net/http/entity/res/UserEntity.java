/*
 * Bean for one member in ResGroupInfoEntity's members list, with nickname, head image and role.
 */
package com.dordenor.teachrec.net.http.entity.res;

/**
 * A group member; role 0 is the owner.
 */

public class UserEntity {

    private String nickName;
    private String headImg;
    /**
     * role defaults to 0 when the JSON lacks the field, and 0 reads as the owner.
     */
    private int role;

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getHeadImg() {
        return headImg;
    }

    public void setHeadImg(String headImg) {
        this.headImg = headImg;
    }

    public int getRole() {
        return role;
    }

    public void setRole(int role) {
        this.role = role;
    }
}
