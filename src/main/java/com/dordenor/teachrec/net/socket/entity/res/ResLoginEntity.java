/*
 * Carries the host's screen width and height from a login reply, next to the result fields
 * inherited from ResultEntity; the accessors only store and return them.
 */
package com.dordenor.teachrec.net.socket.entity.res;

import com.dordenor.teachrec.net.comm.ResultEntity;

/**
 * 登陆响应实体类: the host screen size.
 */

public class ResLoginEntity extends ResultEntity {

    private int screenWidth;
    private int screenHeigth;

    public int getScreenWidth() {
        return screenWidth;
    }

    public void setScreenWidth(int screenWidth) {
        this.screenWidth = screenWidth;
    }

    public int getScreenHeigth() {
        return screenHeigth;
    }

    public void setScreenHeigth(int screenHeigth) {
        this.screenHeigth = screenHeigth;
    }
}
