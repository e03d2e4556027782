/*
 * Bean for one server video in ResVideoListEntity's list. It carries id, title, uploader name,
 * preview image, creation time, view count and duration.
 */
package com.dordenor.teachrec.net.http.entity.res;

import java.util.Date;

/**
 * A video on the server.
 */

public class VideoEntity {

    private long id;
    private String title;
    private String userName;
    private String previewImg;
    /**
     * createTime is a Date, unlike the long createTime in the local Video class, so moving it
     * between them goes through getTime.
     */
    private Date createTime;
    private int viewCount;
    /**
     * duration is a long here but an int in the local Video class, so copying it there needs a
     * narrowing cast.
     */
    private long duration;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPreviewImg() {
        return previewImg;
    }

    public void setPreviewImg(String previewImg) {
        this.previewImg = previewImg;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public int getViewCount() {
        return viewCount;
    }

    public void setViewCount(int viewCount) {
        this.viewCount = viewCount;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }
}
