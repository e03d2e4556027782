/*
 * A small stand-in for Google Play services' ConnectionResult (com.google.android.gms:play-services-base),
 * written for this project because the real client needs the Google Play services app, which these
 * machines lack. The in-process stand-in client always connects, so none is ever reported.
 */
package com.google.android.gms.common;

public final class ConnectionResult {

    private ConnectionResult() {
    }
}
