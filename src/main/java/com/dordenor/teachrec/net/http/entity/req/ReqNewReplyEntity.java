/*
 * Bean for a reply body: the subject it belongs to, the user it answers and the reply text.
 */
package com.dordenor.teachrec.net.http.entity.req;

/**
 * Reply to a subject, or to one user (toUserId) under it.
 */

public class ReqNewReplyEntity {

    private long subjectId;
    /**
     * toUserId is a primitive long, so it cannot be null. A reply aimed at no single user is sent
     * with 0 unless set.
     */
    private long toUserId;
    private String content;

    public long getSubjectId() {
        return subjectId;
    }

    public void setSubjectId(long subjectId) {
        this.subjectId = subjectId;
    }

    public long getToUserId() {
        return toUserId;
    }

    public void setToUserId(long toUserId) {
        this.toUserId = toUserId;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
