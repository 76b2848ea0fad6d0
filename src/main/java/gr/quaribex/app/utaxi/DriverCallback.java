/*
 * Abstract Google Maps marker-click listener; concrete subclasses must supply onMarkerClick.
 */
package gr.quaribex.app.utaxi;

abstract class DriverCallback implements com.google.android.gms.maps.GoogleMap.OnMarkerClickListener {
}
