/*
 * A small stand-in for Google Play services' wearable MessageEvent
 * (com.google.android.gms:play-services-wearable), written for this project because the real client
 * needs the Google Play services app, which these machines lack. It carries the path and bytes one
 * end sent.
 */
package com.google.android.gms.wearable;

public final class MessageEvent {

    private final String mPath;
    private final byte[] mData;

    MessageEvent(String path, byte[] data) {
        mPath = path;
        mData = data;
    }

    public String getPath() {
        return mPath;
    }

    public byte[] getData() {
        return mData;
    }
}
