/*
 * Plain holder for one recorded video, with getters and setters but no logic. Every field keeps
 * whatever the caller set, defaulting to 0 or null.
 */
package com.dordenor.teachrec.data;

/**
 * A recorded video as kept in the t_video table.
 */

public class Video {

    private long id;
    private long userId;
    private String fileName;
    private String title;
    private long size;
    /**
     * duration is an int here, while the server's VideoEntity keeps duration as a long, so values
     * copied between them must fit in int range.
     */
    private int duration;
    /**
     * state is a plain int, and no values for it are defined in this class.
     */
    private int state;
    private String previewImg;
    /**
     * createTime is a long, unlike the Date used by the server entities, so converting between
     * them goes through Date.getTime.
     */
    private long createTime;
    private long splitPos;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public String getPreviewImg() {
        return previewImg;
    }

    public void setPreviewImg(String previewImg) {
        this.previewImg = previewImg;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public long getSplitPos() {
        return splitPos;
    }

    public void setSplitPos(long splitPos) {
        this.splitPos = splitPos;
    }
}
