/*
 * Stand-in for Google Cloud Messaging (com.google.android.gms.gcm), which no registry serves any more
 * and which cannot work without the Google Play services app. Written from the app's calls: only the
 * members the app uses; it delivers no message by itself.
 */
package com.google.android.gms.gcm;

import android.content.Context;

/** The messaging client of an application. */
public class GoogleCloudMessaging {
    private static GoogleCloudMessaging instance;

    private GoogleCloudMessaging() {
    }

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleCloudMessaging();
        }
        return instance;
    }
}
