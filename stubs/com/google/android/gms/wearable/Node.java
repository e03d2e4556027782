/*
 * A small stand-in for Google Play services' wearable Node (com.google.android.gms:play-services-wearable),
 * written for this project because the real client needs the Google Play services app, which these
 * machines lack. There are two nodes, the phone and the watch (see NodeApi).
 */
package com.google.android.gms.wearable;

public final class Node {

    private final String mId;
    private final String mDisplayName;

    Node(String id, String displayName) {
        mId = id;
        mDisplayName = displayName;
    }

    public String getId() {
        return mId;
    }

    public String getDisplayName() {
        return mDisplayName;
    }
}
