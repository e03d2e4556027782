/*
 * Holds one socket message with the layout tag, text length, image length, text, image. Every
 * field is a boxed value or a reference, so null means "not yet read". MsgDecoder fills the fields
 * in that order across several calls and checks which are still null to know where to resume.
 * MsgEncoder ignores the stored lengths and computes them from the text and image.
 */
package com.dordenor.teachrec.net.socket.msg;

/**
 * Socket消息-封装 TAG+TXT_LENGTH+IMG_LENGTH+TXT+IMG
 */

public class Message {

    private Byte tag;

    private Integer txtLength;

    private Integer imgLength;

    private String txtData;

    private byte[] imgData;

    public Message(Byte tag) {
        this.tag = tag;
    }

    public Message() {
    }

    public Byte getTag() {
        return tag;
    }

    public void setTag(Byte tag) {
        this.tag = tag;
    }

    public Integer getTxtLength() {
        return txtLength;
    }

    public void setTxtLength(Integer txtLength) {
        this.txtLength = txtLength;
    }

    public Integer getImgLength() {
        return imgLength;
    }

    public void setImgLength(Integer imgLength) {
        this.imgLength = imgLength;
    }

    public String getTxtData() {
        return txtData;
    }

    public void setTxtData(String txtData) {
        this.txtData = txtData;
    }

    public byte[] getImgData() {
        return imgData;
    }

    public void setImgData(byte[] imgData) {
        this.imgData = imgData;
    }

}
