/*
 * Socket request carrying the text to show as a QR code and a description for it. Both are sent as
 * given.
 */
package com.dordenor.teachrec.net.socket.entity.req;

/**
 * 请求显示二维码实体类
 */

public class ReqBarcodeEntity {

    private String content;
    private String desc;

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }
}
