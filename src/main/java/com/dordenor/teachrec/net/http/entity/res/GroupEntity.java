/*
 * Plain data holder for one group: its id, name and image, the time and subject of the latest
 * post, an auth code and the current user's role. Every field has a getter and setter with no
 * checks, so any value, including null, is stored as given.
 */
package com.dordenor.teachrec.net.http.entity.res;

import java.util.Date;

public class GroupEntity {

    /**
     * group role: owner
     */
    public static final int ROLE_OWNER = 0;
    /**
     * group role: members
     */
    public static final int ROLE_MEMBERS = 1;
    /**
     * Defaults to 0 when never set.
     */
    private long groupId;
    private String name;
    private String groupImg;
    private Date lastPostTime;
    private String lastSubject;
    private String authCode;
    /**
     * Meant to hold ROLE_OWNER (0) or ROLE_MEMBERS (1); because an unset int is 0, a group whose
     * role was never set reads as owner.
     */
    private int role;

    public long getGroupId() {
        return groupId;
    }

    public void setGroupId(long groupId) {
        this.groupId = groupId;
    }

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

    public Date getLastPostTime() {
        return lastPostTime;
    }

    public void setLastPostTime(Date lastPostTime) {
        this.lastPostTime = lastPostTime;
    }

    public String getLastSubject() {
        return lastSubject;
    }

    public void setLastSubject(String lastSubject) {
        this.lastSubject = lastSubject;
    }

    public String getAuthCode() {
        return authCode;
    }

    public void setAuthCode(String authCode) {
        this.authCode = authCode;
    }

    public int getRole() {
        return role;
    }

    public void setRole(int role) {
        this.role = role;
    }
}
