/*
 * Socket bean naming a whiteboard operation by an int type. No values for it are defined here.
 */
package com.dordenor.teachrec.net.socket.entity.req;

/**
 * 白板操作实体类
 */

public class ReqWhiteboardOperateEntity {

    private int type;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
