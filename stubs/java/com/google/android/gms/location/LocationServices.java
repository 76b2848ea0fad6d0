/*
 * Stand-in for Google Play services location (com.google.android.gms.location), which cannot work
 * without the Google Play services app on the device. Written from the app's calls: only the
 * members the app uses; it delivers no location by itself.
 */
package com.google.android.gms.location;

import android.content.Context;

import com.google.android.gms.common.api.Api;

/** Entry points of the location service. */
public final class LocationServices {
    public static final Api API = new Api("LocationServices.API");

    private LocationServices() {
    }

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }
}
