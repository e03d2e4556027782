/*
 * Socket bean carrying one key code to send; the int is passed through unchecked.
 */
package com.dordenor.teachrec.net.socket.entity.req;

/**
 * 发送元键实体类
 */

public class ReqSendMetaKeyEntity {

    private int keyCode;

    public int getKeyCode() {
        return keyCode;
    }

    public void setKeyCode(int keyCode) {
        this.keyCode = keyCode;
    }
}
