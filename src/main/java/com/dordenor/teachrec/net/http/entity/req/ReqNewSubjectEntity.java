/*
 * Bean for a new subject posted in one group. It carries a client type, the text and an optional
 * resource reference.
 */
package com.dordenor.teachrec.net.http.entity.req;

/**
 * New subject in a group, optionally pointing at a resource (resType, resId).
 */

public class ReqNewSubjectEntity {

    /**
     * clientType is a plain int, and no values for it are defined in this class.
     */
    private int clientType;
    private long groupId;
    private String content;
    /**
     * resId and resType are primitives, so a subject without a resource still sends both fields,
     * as 0 unless set.
     */
    private long resId;
    private int resType;

    public int getClientType() {
        return clientType;
    }

    public void setClientType(int clientType) {
        this.clientType = clientType;
    }

    public long getGroupId() {
        return groupId;
    }

    public void setGroupId(long groupId) {
        this.groupId = groupId;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public long getResId() {
        return resId;
    }

    public void setResId(long resId) {
        this.resId = resId;
    }

    public int getResType() {
        return resType;
    }

    public void setResType(int resType) {
        this.resType = resType;
    }
}
