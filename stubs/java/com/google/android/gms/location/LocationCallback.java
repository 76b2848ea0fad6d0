/*
 * Stand-in for Google Play services location (com.google.android.gms.location), which cannot work
 * without the Google Play services app on the device. Written from the app's calls: only the
 * members the app uses; it delivers no location by itself.
 */
package com.google.android.gms.location;

/** Told of new locations; the stand-in delivers none. */
public abstract class LocationCallback {
}
