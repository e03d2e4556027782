/*
 * A small stand-in for Google Play services' wearable DataEventBuffer
 * (com.google.android.gms:play-services-wearable), written for this project because the real client
 * needs the Google Play services app, which these machines lack. The stand-in has no data API, so
 * none is ever delivered; WearListenerService only overrides the method that takes it.
 */
package com.google.android.gms.wearable;

public final class DataEventBuffer {

    private DataEventBuffer() {
    }
}
