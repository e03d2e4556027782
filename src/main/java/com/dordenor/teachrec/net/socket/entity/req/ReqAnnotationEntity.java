package com.dordenor.teachrec.net.socket.entity.req;

/**
 * 请求批注实体类: fileName names an earlier annotation, or is empty for the current screen.
 */

public class ReqAnnotationEntity {

    private String fileName;

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }
}
