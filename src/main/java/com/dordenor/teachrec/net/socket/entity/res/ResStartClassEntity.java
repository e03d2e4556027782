/*
 * Response to a start-class request: the result fields inherited from ResultEntity, plus the class
 * tag the reply refers to.
 */
package com.dordenor.teachrec.net.socket.entity.res;

import com.dordenor.teachrec.net.comm.ResultEntity;

/**
 * 开始上课响应实体类
 */

public class ResStartClassEntity extends ResultEntity {

    private String classTag;

    public String getClassTag() {
        return classTag;
    }

    public void setClassTag(String classTag) {
        this.classTag = classTag;
    }
}
