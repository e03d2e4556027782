/*
 * A small stand-in for Google Play services' ResultCallback (com.google.android.gms:play-services-base),
 * written for this project because the real client needs the Google Play services app, which these
 * machines lack.
 */
package com.google.android.gms.common.api;

public interface ResultCallback<R> {
    void onResult(R result);
}
