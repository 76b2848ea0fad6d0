package com.google.android.gms.maps;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import androidx.fragment.app.Fragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import java.util.ArrayList;
import java.util.List;

/**
 * For tests: what the maps stand-in holds, and a person's taps on it (a marker, its open info
 * window, an empty spot), reaching the listeners the app set as the map view's taps do.
 */
public final class MapHand {
    private MapHand() {
    }

    /** The map a SupportMapFragment hands to the app. */
    public static GoogleMap of(Fragment mapFragment) {
        final GoogleMap[] found = new GoogleMap[1];
        ((SupportMapFragment) mapFragment).getMapAsync(map -> found[0] = map);
        shadowOf(Looper.getMainLooper()).idle();
        return found[0];
    }

    public static List<Marker> markers(GoogleMap map) {
        return new ArrayList<>(map.markers);
    }

    public static List<Polyline> polylines(GoogleMap map) {
        return new ArrayList<>(map.polylines);
    }

    public static void tapMarker(GoogleMap map, Marker marker) {
        if (map.onMarkerClickListener == null || !map.onMarkerClickListener.onMarkerClick(marker)) {
            map.animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
            marker.showInfoWindow();
        }
    }

    public static void tapInfoWindow(GoogleMap map, Marker marker) {
        map.onInfoWindowClickListener.onInfoWindowClick(marker);
    }

    public static void tapMap(GoogleMap map, LatLng point) {
        for (Marker marker : map.markers) if (marker.isInfoWindowShown()) marker.hideInfoWindow();
        if (map.onMapClickListener != null) map.onMapClickListener.onMapClick(point);
    }

    /** The content the app's adapter gives for the marker's info window (null: the default one). */
    public static View infoWindow(GoogleMap map, Marker marker) {
        if (map.infoWindowAdapter == null) return null;
        View content = map.infoWindowAdapter.getInfoWindow(marker);
        return content != null ? content : map.infoWindowAdapter.getInfoContents(marker);
    }
}
