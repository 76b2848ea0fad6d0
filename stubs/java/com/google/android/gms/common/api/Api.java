/*
 * Stand-in for Google Play services base (com.google.android.gms.common), which cannot work without
 * the Google Play services app on the device. Written from the app's calls: only the members the
 * app uses; the services count as available.
 */
package com.google.android.gms.common.api;

/** Names a service a GoogleApiClient can use. */
public final class Api {
    private final String name;

    public Api(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
