/*
 * Request body for starting a class; it carries only the class tag.
 */
package com.dordenor.teachrec.net.socket.entity.req;

/**
 * 请求开始上课实体类
 */

public class ReqStartClassEntity {

    private String classTag;

    public String getClassTag() {
        return classTag;
    }

    public void setClassTag(String classTag) {
        this.classTag = classTag;
    }

}
