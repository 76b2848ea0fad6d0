/*
 * Stand-in for Google Play services maps (com.google.android.gms.maps), which cannot work without the
 * Google Play services app and its map renderer on the device. Written from the app's calls:
 * only the members the app uses; the map keeps what it is given and hands it back.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/** Web Mercator: a world 256 * 2^zoom pixels wide. */
final class MapProjection {
    static final float MIN_ZOOM = 2f;
    static final float MAX_ZOOM = 21f;

    private MapProjection() {
    }

    /** x of a point in a world 1 unit wide (0 at 180 W). */
    static double x(double longitude) {
        return (longitude + 180) / 360;
    }

    /** y of a point in a world 1 unit high (0 at the top). */
    static double y(double latitude) {
        double lat = Math.max(-85.0511, Math.min(85.0511, latitude));
        double s = Math.sin(Math.toRadians(lat));
        return 0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI);
    }

    static double latitude(double y) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
    }

    static double longitude(double x) {
        return x * 360 - 180;
    }

    static double worldSize(float zoom) {
        return 256 * Math.pow(2, zoom);
    }

    static LatLng fromPixels(LatLng center, float zoom, float dx, float dy) {
        double w = worldSize(zoom);
        return new LatLng(latitude(y(center.latitude) + dy / w), longitude(x(center.longitude) + dx / w));
    }

    /** The greatest zoom at which the bounds fit in width x height pixels (512 x 512 before layout). */
    static float zoomToFit(LatLngBounds bounds, int width, int height) {
        if (width <= 0) width = 512;
        if (height <= 0) height = 512;
        double dx = Math.abs(x(bounds.northeast.longitude) - x(bounds.southwest.longitude));
        double dy = Math.abs(y(bounds.southwest.latitude) - y(bounds.northeast.latitude));
        double zx = dx > 0 ? Math.log(width / (256 * dx)) / Math.log(2) : MAX_ZOOM;
        double zy = dy > 0 ? Math.log(height / (256 * dy)) / Math.log(2) : MAX_ZOOM;
        return (float) Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, Math.min(zx, zy)));
    }
}
