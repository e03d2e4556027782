/*
 * Socket reply carrying a QR code's content and description alongside resultCode and message.
 * These are the same two fields as in ReqBarcodeEntity.
 */
package com.dordenor.teachrec.net.socket.entity.res;

import com.dordenor.teachrec.net.comm.ResultEntity;

/**
 * 显示二维码响应实体类
 */

public class ResBarcodeEntity extends ResultEntity {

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
