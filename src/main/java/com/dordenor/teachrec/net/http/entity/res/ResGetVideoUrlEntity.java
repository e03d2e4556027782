package com.dordenor.teachrec.net.http.entity.res;

import com.dordenor.teachrec.net.comm.ResultEntity;

/**
 * Where a server video can be played from.
 */

public class ResGetVideoUrlEntity extends ResultEntity {

    private String url;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
