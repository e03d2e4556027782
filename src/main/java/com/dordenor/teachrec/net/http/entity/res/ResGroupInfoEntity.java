/*
 * Server reply with one group's name, image and member list, added to resultCode and message.
 */
package com.dordenor.teachrec.net.http.entity.res;

import com.dordenor.teachrec.net.comm.ResultEntity;

import java.util.List;

/**
 * One group with its members.
 */

public class ResGroupInfoEntity extends ResultEntity {

    private String name;
    private String groupImg;
    /**
     * members stays null when the reply lacks the field, because Jackson leaves unset references
     * null.
     */
    private List<UserEntity> members;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getGroupImg() {
        return groupImg;
    }

    public void setGroupImg(String groupImg) {
        this.groupImg = groupImg;
    }

    public List<UserEntity> getMembers() {
        return members;
    }

    public void setMembers(List<UserEntity> members) {
        this.members = members;
    }
}
