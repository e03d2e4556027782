/*
 * A small stand-in for Google Play services' Wearable entry point
 * (com.google.android.gms:play-services-wearable), written for this project because the real client
 * needs the Google Play services app, which these machines lack. It holds the API a client is built
 * with and the node and message APIs, which join the phone end and the watch end inside one process.
 */
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.Api;

public final class Wearable {

    public static final Api API = new Api();
    public static final NodeApi NodeApi = new NodeApi();
    public static final MessageApi MessageApi = new MessageApi();

    private Wearable() {
    }
}
