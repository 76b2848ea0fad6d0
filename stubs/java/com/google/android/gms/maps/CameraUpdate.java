/*
 * Stand-in for Google Play services maps (com.google.android.gms.maps), which cannot work without the
 * Google Play services app and its map renderer on the device. Written from the app's calls:
 * only the members the app uses; the map keeps what it is given and hands it back.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/** A camera move, worked out against the map's current camera and size when it is applied. */
public final class CameraUpdate {
    final CameraPosition position;
    final LatLng target;
    final Float zoom;
    final LatLngBounds bounds;
    final int padding;

    CameraUpdate(CameraPosition position, LatLng target, Float zoom, LatLngBounds bounds, int padding) {
        this.position = position;
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
        this.padding = padding;
    }

    /** The camera after this move, from the current one and the map's size in pixels. */
    CameraPosition apply(CameraPosition current, int width, int height) {
        if (position != null) {
            return position;
        }
        if (bounds != null) {
            float z = MapProjection.zoomToFit(bounds, width - 2 * padding, height - 2 * padding);
            return new CameraPosition(bounds.getCenter(), z, 0, 0);
        }
        return new CameraPosition(target, zoom != null ? zoom : current.zoom, current.tilt, current.bearing);
    }
}
