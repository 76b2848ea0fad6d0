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
 * window, an empty spot), reaching the listeners the app set as the map view's taps do; for the
 * start command, where on the shown map view these are.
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

    public static boolean isMapView(View view) {
        return view instanceof MapCanvasView;
    }

    /** Where on the map view the marker whose title begins with this text stands. */
    public static float[] markerPlace(View mapView, String title) {
        for (Marker marker : ((MapCanvasView) mapView).map.markers) {
            if (marker.getTitle() != null && marker.getTitle().startsWith(title)) return ((MapCanvasView) mapView).toPixels(marker.getPosition());
        }
        throw new AssertionError("No marker " + title);
    }

    /** The middle of the info window open on the map view, which must be that of a marker whose title begins with this text. */
    public static float[] infoWindowPlace(View mapView, String title) {
        MapCanvasView view = (MapCanvasView) mapView; // the window where the view last drew it
        if (view.infoMarker == null || view.infoMarker.getTitle() == null || !view.infoMarker.getTitle().startsWith(title)) {
            throw new AssertionError("No info window of " + title);
        }
        return new float[]{(view.infoBox[0] + view.infoBox[2]) / 2, (view.infoBox[1] + view.infoBox[3]) / 2};
    }

    public static float[] place(View mapView, LatLng point) {
        return ((MapCanvasView) mapView).toPixels(point);
    }
}
