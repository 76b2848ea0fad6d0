/*
 * Stand-in for Google Play services base (com.google.android.gms.common), which cannot work without
 * the Google Play services app on the device. Written from the app's calls: only the members the
 * app uses; the services count as available.
 */
package com.google.android.gms.common;

/** The outcome of connecting to the services. */
public final class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;

    private final int errorCode;

    public ConnectionResult(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public boolean isSuccess() {
        return errorCode == SUCCESS;
    }
}
