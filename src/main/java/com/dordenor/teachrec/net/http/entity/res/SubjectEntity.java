/*
 * Bean for one subject in a group as the server returns it. It carries the author name, text, an
 * optional resource and the replies nested under it.
 */
package com.dordenor.teachrec.net.http.entity.res;

import java.util.Date;
import java.util.List;

/**
 * A subject posted in a group, with the resource it points at (resType, resId, resUrl) and its replies.
 */

public class SubjectEntity {

    private long id;
    private String fromUserName;
    private String content;
    /**
     * resType and resId match the fields of ReqNewSubjectEntity, and resUrl adds where the
     * resource can be found. No resType values are defined in this class.
     */
    private int resType;
    private long resId;
    private String resUrl;
    private Date createTime;
    /**
     * replies holds ReplyEntity items in the order of the JSON array, or null when the field is
     * missing.
     */
    private List<ReplyEntity> replies;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getFromUserName() {
        return fromUserName;
    }

    public void setFromUserName(String fromUserName) {
        this.fromUserName = fromUserName;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public int getResType() {
        return resType;
    }

    public void setResType(int resType) {
        this.resType = resType;
    }

    public long getResId() {
        return resId;
    }

    public void setResId(long resId) {
        this.resId = resId;
    }

    public String getResUrl() {
        return resUrl;
    }

    public void setResUrl(String resUrl) {
        this.resUrl = resUrl;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public List<ReplyEntity> getReplies() {
        return replies;
    }

    public void setReplies(List<ReplyEntity> replies) {
        this.replies = replies;
    }
}
