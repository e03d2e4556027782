/*
 * Socket reply to an annotation request, adding the annotation's file name to resultCode and
 * message.
 */
package com.dordenor.teachrec.net.socket.entity.res;

import com.dordenor.teachrec.net.comm.ResultEntity;

/**
 * 批注响应实体类
 */

public class ResAnnotationEntity extends ResultEntity {

    private String fileName;

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }
}
