/*
 * Bean for one reply as the server returns it, held in SubjectEntity's replies list. It carries
 * the sender's id, name and image, an optional target user, the text and the creation time.
 */
package com.dordenor.teachrec.net.http.entity.res;

import java.util.Date;

/**
 * A reply under a subject; toUser is set when it answers one user.
 */

public class ReplyEntity {

    private long fromUserId;
    private String fromUserName;
    private String fromUserImg;
    /**
     * toUserId is a long and so cannot be null. When the JSON lacks the field, Jackson leaves it
     * at 0.
     */
    private long toUserId;
    private String toUserName;
    private String content;
    /**
     * createTime is a Date, the type Utils.dayToNow takes. A null value there yields an empty
     * string rather than an error.
     */
    private Date createTime;

    public long getFromUserId() {
        return fromUserId;
    }

    public void setFromUserId(long fromUserId) {
        this.fromUserId = fromUserId;
    }

    public String getFromUserName() {
        return fromUserName;
    }

    public void setFromUserName(String fromUserName) {
        this.fromUserName = fromUserName;
    }

    public String getFromUserImg() {
        return fromUserImg;
    }

    public void setFromUserImg(String fromUserImg) {
        this.fromUserImg = fromUserImg;
    }

    public long getToUserId() {
        return toUserId;
    }

    public void setToUserId(long toUserId) {
        this.toUserId = toUserId;
    }

    public String getToUserName() {
        return toUserName;
    }

    public void setToUserName(String toUserName) {
        this.toUserName = toUserName;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }
}
