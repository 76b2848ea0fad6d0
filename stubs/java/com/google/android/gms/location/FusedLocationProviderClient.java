/*
 * Stand-in for Google Play services location (com.google.android.gms.location), which cannot work
 * without the Google Play services app on the device. Written from the app's calls: only the
 * members the app uses; it delivers no location by itself.
 */
package com.google.android.gms.location;

import android.content.Context;

/** The location client of a context; the stand-in delivers no location. */
public class FusedLocationProviderClient {
    FusedLocationProviderClient(Context context) {
    }
}
