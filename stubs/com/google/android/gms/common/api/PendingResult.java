/*
 * A small stand-in for Google Play services' PendingResult (com.google.android.gms:play-services-base),
 * written for this project because the real client needs the Google Play services app, which these
 * machines lack. The in-process stand-in has its result at once; the callback still comes on the
 * main looper, as the real client delivers it.
 */
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

public class PendingResult<R> {

    private final R mResult;

    public PendingResult(R result) {
        mResult = result;
    }

    public void setResultCallback(final ResultCallback<? super R> callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(mResult);
            }
        });
    }
}
