/*
 * Socket bean for sending a file in parts. Each message names the file and carries extra info, the
 * total size and this part's length; the last message sets finish.
 */
package com.dordenor.teachrec.net.socket.entity.req;

/**
 * 文件传输实体类: one part of a file (length bytes in the image data), or its end (finish).
 */

public class ReqFileEntity {

    private String fileName;
    private String attachInfo;
    /**
     * totalSize is a long but length is an int, so each part stays within int range while the
     * whole file may be larger.
     */
    private long totalSize;
    private int length;
    private boolean finish;

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getAttachInfo() {
        return attachInfo;
    }

    public void setAttachInfo(String attachInfo) {
        this.attachInfo = attachInfo;
    }

    public long getTotalSize() {
        return totalSize;
    }

    public void setTotalSize(long totalSize) {
        this.totalSize = totalSize;
    }

    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public boolean isFinish() {
        return finish;
    }

    public void setFinish(boolean finish) {
        this.finish = finish;
    }
}
