/*
 * A small stand-in for Google Play services' Api (com.google.android.gms:play-services-base),
 * written for this project because the real client needs the Google Play services app, which these
 * machines lack. Wearable.API is the only one; it names the API a GoogleApiClient is built with.
 */
package com.google.android.gms.common.api;

public final class Api {

    public Api() {
    }
}
