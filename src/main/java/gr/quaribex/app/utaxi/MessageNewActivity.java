/*
 * Composes a personal message or a call for one driver, shows taxi positions on a map and posts
 * the message as a Volley JSON request. onCreate reads extras or saved state, fills the two
 * spinners and may start the status and driver-list tasks, while initMap asks for the map and
 * onMapReady draws the markers. Each task calls onHide and waits on a flag its Volley callback
 * clears; the status and driver tasks then call onShow, which requests the map again so the
 * markers are rebuilt. pollRunnable repeats the status request every 30 seconds until onPause.
 */
package gr.quaribex.app.utaxi;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.BounceInterpolator;
import android.view.animation.Interpolator;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NavUtils;
import androidx.core.app.TaskStackBuilder;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own ScreenListener, so the inner tasks call onHide before a request and
 * onShow after it. It is also the map's click, marker, long-click and camera listener, but those
 * four are registered only inside fitMapToMarkers, after onMapReady has supplied the map.
 */
public class MessageNewActivity extends AppCompatActivity implements MyApplication.ScreenListener, GoogleMap.OnMapClickListener, GoogleMap.OnMarkerClickListener, GoogleMap.OnMapLongClickListener, GoogleMap.OnCameraChangeListener, OnMapReadyCallback {
    public static final String TAG = MessageNewActivity.class.getSimpleName();
    /**
     * Holds the destination marker: the one placed by onMapClick or redrawn by
     * addDestinationMarker. It is removed before a replacement is added. Being static, it is
     * shared by every instance of this activity and outlives any single one.
     */
    static Marker selectedMarker = null;
    private static int apiVersion;
    private static String serverUrl;
    /**
     * Delay between status polls: 30 * 1000 = 30000 ms, or 30 seconds. It is used by pollRunnable,
     * onResume and onMapClick.
     */
    private static int refreshDelayMs = 30 * 1000;
    /**
     * Rebuilt by addDynamicMarkersToMap. It holds one "taxi id + serial" label for each taxi with
     * a valid position, followed by the car prompt as the last entry.
     */
    List<String> taxiLabels;
    List<TaxiRecord> taxis;
    /**
     * Created anew by addDynamicMarkersToMap and holding one marker per taxi with a valid
     * position. Title matching in showMatchingMarker, findSelectedMarkerPosition, zoomToPoints and
     * the driver spinner listener reads it. It is null until the first map setup, and every reader
     * checks for that.
     */
    List<Marker> markers;
    /**
     * The chosen destination, written to instance state under "points". onMapClick clears it
     * before adding, so a tap leaves exactly one point. encodeMessageBody reads only index 0 and
     * sends 0.0, 0.0 when the list is empty.
     */
    ArrayList<LatLng> destinationPoints = new ArrayList<LatLng>();
    private List<ShiftInfo> drivers;
    private Spinner driverSpinner;
    private String driverId;
    private String taxiId;
    /**
     * 0 means a personal message and 1 means a call. The value comes from the extra, the saved
     * state or the type spinner position. getMsgTypeName and getCallState read it, and onMapClick
     * ignores taps while it is 0.
     */
    private int msgType = 0;
    private ProgressWheel progressWheel;
    private CustomEditTextFont addressField;
    private CustomButtonFont sendButton;
    private Menu optionsMenu;
    private AsyncTask<Void, Void, Void> statusTask;
    private AsyncTask<Void, Void, Void> sendTask;
    private AsyncTask<Void, Void, Void> driverTask;
    private String[] msgTypes;
    /**
     * Read from the "Insika_2" preference, which defaults to true. When true, driver spinner
     * labels are ShiftInfo.startTime instead of driverName, and marker titles start with the
     * taxiserial_id label instead of taximeter_id.
     */
    private boolean useDriverMode = false;
    private Geocoder geocoder;
    /**
     * onMapClick sets this before appending geocoded text to addressField. The TextWatcher sees
     * it, skips one forward geocode and flips it back to false, so the address produced by reverse
     * geocoding is not geocoded again.
     */
    private boolean addressFromGeocoder = false;
    /**
     * Created in the constructor, so it is bound to the looper of the thread that builds the
     * activity. It carries pollRunnable. onPause and onMapClick clear it with
     * removeCallbacksAndMessages(null).
     */
    private Handler handler;
    private SupportMapFragment mapFragment;
    private GoogleMap mapController;
    /**
     * The camera is fitted to all markers only while this is true, and fitMapToMarkers sets it to
     * false on first use. It is saved as "initState" so a restored screen does not fit the camera
     * again.
     */
    private boolean firstLayout = true;
    /**
     * onHide sets this to true and onShow or the status callbacks set it to false. While it is
     * true, TaxiStatusTask's background loop keeps waiting and pollRunnable starts no new status
     * task.
     */
    private boolean polling = false;
    private Runnable pollRunnable;
    /**
     * The wait flag for MyDriversTask. onHide sets it to true; onShow and the driver callbacks set
     * it to false, and that ends the task's background loop.
     */
    private boolean loading = false;
    private CustomFont gpsField;
    private CustomFont titleField;
    private CustomEditTextFont bodyField;
    private Spinner msgTypeSpinner;
    private ArrayAdapter<String> driverAdapter;
    private boolean movedCamera;
    /**
     * Taken from the "CALL_SEQ" extra or the saved state and sent unchanged as callSequence in the
     * SendMessage request.
     */
    private int callSequence = 0;
    private String selectedDriverName;
    /**
     * Set by SendMessageTask's callbacks and shown as a toast in onPostExecute when the send
     * failed and the text is non-empty.
     */
    private String errorMessage;



    public MessageNewActivity() {
        handler = new Handler();
        movedCamera = false;
    }

    /**
     * Animates the camera over max(2000, 1) = 2000 ms. When no map is held yet, it first calls
     * initMap, which only requests the map asynchronously. animateCamera is then tried anyway, and
     * any exception from that attempt is caught and printed.
     */
    private void moveCamera(CameraUpdate update, GoogleMap.CancelableCallback callback) {
        int animDurationMs = 2000;
        if (mapController != null) {
            try {
                mapController.animateCamera(update, Math.max(animDurationMs, 1), callback);

            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            initMap();
            try {
                mapController.animateCamera(update, Math.max(animDurationMs, 1), callback);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Removes the previous destination marker, then adds one marker per destination point titled
     * "Destination" plus a newline and the current address text. selectedMarker ends up as the
     * last marker added. Exceptions, for instance while the map is still null, are caught per
     * point.
     */
    private void addDestinationMarker() {
        if (destinationPoints != null) {
            if (selectedMarker != null) {
                selectedMarker.remove();
            }
            for (int i = 0; i < destinationPoints.size(); i++) {
                try {
                    String address = addressField.getText().toString();
                    selectedMarker = mapController.addMarker(new MarkerOptions()
                            .position(destinationPoints.get(i))
                            .title("Destination" + "\n" + address));
                } catch (IndexOutOfBoundsException e) {
                    Log.e(TAG, e.getMessage());
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }
    }

    public static void geocodeAddress(final String address, final Context context,
                                      final Handler handler) {

        Thread thread = new Thread() {
            @Override
            public void run() {
                Geocoder geocoder = new Geocoder(context, Locale.getDefault());
                String result = null;
                try {
                    List<Address> addressList = geocoder
                            .getFromLocationName(address, 1);
                    if (addressList != null && addressList.size() > 0) {
                        Address addr = addressList.get(0);
                        result = addr.getAddressLine(0) + ", "
                                + addr.getLocality();
                    }
                } catch (IOException e) {
                    Log.e(TAG, "Impossible to connect to Geocoder", e);
                } finally {
                    // The message is built with the given handler as its target, so sendToTarget
                    // runs handleMessage on that handler's thread rather than on this worker
                    // thread.
                    Message msg = Message.obtain();
                    msg.setTarget(handler);
                    if (result != null) {
                        msg.what = 1;
                        Bundle bundle = new Bundle();
                        bundle.putString("address", result);
                        msg.setData(bundle);
                    } else
                        msg.what = 0;
                    msg.sendToTarget();
                }
            }
        };
        thread.start();
    }

    /**
     * Sent as callState: "NO CALL" for a personal message and "PENDING" for a call.
     */
    private String getCallState() {
        if (msgType == 0) {
            return "NO CALL";
        } else {
            return "PENDING";
        }
    }

    /**
     * Opens the info window of the first marker whose title contains the driver_id label followed
     * by driverId. When taxiId is non-empty, the title must also contain the taximeter_id label
     * followed by taxiId. The two mode branches run the same test. Nothing happens when there are
     * no markers, driverId is empty or the driver list is empty.
     */
    private void showMatchingMarker() {
        if (markers == null) {
            return;
        }
        // String.matches("") is true only for an empty string, because the empty pattern must
        // match the whole input.
        if (!driverId.matches("") && drivers.size() != 0) {
            for (int i = 0; i < markers.size(); i++) {
                if (useDriverMode) {
                    if (markers.get(i).getTitle().contains(MyApplication.getInstance().getString(R.string.driver_id) + driverId)) {
                        Log.d(TAG, markers.get(i).getTitle());
                        if (!taxiId.matches("")) {
                            if (markers.get(i).getTitle().contains(MyApplication.getInstance().getString(R.string.taximeter_id) + taxiId)) {
                                markers.get(i).showInfoWindow();
                                break;
                            }
                        } else {
                            markers.get(i).showInfoWindow();
                            break;
                        }
                    }
                } else {
                    if (markers.get(i).getTitle().contains(MyApplication.getInstance().getString(R.string.driver_id) + driverId)) {
                        Log.d(TAG, markers.get(i).getTitle());
                        if (!taxiId.matches("")) {
                            if (markers.get(i).getTitle().contains(MyApplication.getInstance().getString(R.string.taximeter_id) + taxiId)) {
                                markers.get(i).showInfoWindow();
                                break;
                            }
                        } else {
                            markers.get(i).showInfoWindow();
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Sent as msgType: "PERSONAL" for type 0 and "CALL" for any other value.
     */
    private String getMsgTypeName() {
        if (msgType == 0) {
            return "PERSONAL";
        } else {
            return "CALL";
        }
    }

    /**
     * Uses the same title test as showMatchingMarker, without the mode branch, and returns the
     * first matching marker's position. It returns null when there are no markers, driverId or the
     * driver list is empty, or nothing matches. zoomToPoints uses it to add the selected driver's
     * taxi to the bounds.
     */
    private LatLng findSelectedMarkerPosition() {
        LatLng pos = null;
        if (markers == null) {
            return pos;
        }
        if (!driverId.matches("") && drivers.size() != 0) {
                for (int i = 0; i < markers.size(); i++) {
                        if (markers.get(i).getTitle().contains(MyApplication.getInstance().getString(R.string.driver_id) + driverId)) {
                            Log.d(TAG, markers.get(i).getTitle());
                            if (!taxiId.matches("")) {
                                if (markers.get(i).getTitle().contains(MyApplication.getInstance().getString(R.string.taximeter_id) + taxiId)) {
                                    pos = markers.get(i).getPosition();
                                    return pos;
                                }
                            } else {
                                pos = markers.get(i).getPosition();
                                return pos;
                            }
                    }
                }
            
        }
        return pos;
    }

    /**
     * Selects the spinner row whose label equals driverId. In driver mode the label is startTime,
     * otherwise driverName, which is the same choice createDriverAdapter makes, so row i matches
     * drivers.get(i). matches treats driverId as a regular expression over the whole label: "Nick"
     * selects "Nick" but not "Nick P". The chosen driver's name goes to selectedDriverName.
     */
    private void selectDriverSpinner() {
        if (!driverId.matches("") && drivers.size() != 0) {
            String sn = "";
            try {
                for (int i = 0; i < drivers.size(); i++) {
                    if (useDriverMode) {
                        sn = drivers.get(i).startTime.toString();
                        Log.d(TAG, sn);
                        if (sn.matches(driverId)) {
                            driverSpinner.setSelection(i);
                            selectedDriverName = drivers.get(i).getDriverName();
                            break;
                        }
                    } else {
                        sn = drivers.get(i).driverName.toString();
                        Log.d(TAG, sn);
                        if (sn.matches(driverId)) {
                            driverSpinner.setSelection(i);
                            selectedDriverName = drivers.get(i).getDriverName();
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Always compares driverName with driverId, whatever the mode. onMarkerClick calls it in
     * driver mode, where driverId has just been set to the clicked taxi's id.
     */
    private void selectTaxiSpinner() {
        if (!driverId.matches("") && drivers.size() != 0) {
            String sn = "";
            try {
                for (int i = 0; i < drivers.size(); i++) {
                    sn = drivers.get(i).driverName.toString();
                    Log.d(TAG, sn);
                    if (sn.matches(driverId)) {
                        driverSpinner.setSelection(i);
                        selectedDriverName = drivers.get(i).getDriverName();
                        break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Installs a map-wide adapter. Because getInfoWindow returns null, the default window frame is
     * used with the view from getInfoContents. The adapter is installed again on each initMap call
     * while a map is held.
     */
    private void setUpCustomInfoWindow() {
        Log.d(FragmentShowMap.TAG, "setUpCustomInfoWindow");

        mapController.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
            @Override
            public View getInfoWindow(Marker marker) {
                return null;
            }

            @Override
            public View getInfoContents(Marker marker) {
                Log.d(FragmentShowMap.TAG, "getInfoContents");
                LayoutInflater inflater = (LayoutInflater) getSystemService
                        (Context.LAYOUT_INFLATER_SERVICE);
                View v = inflater.inflate(R.layout.info_window_layout, null);
                LatLng latlng = marker.getPosition();

                TextView tvTitle = ((TextView) v.findViewById(R.id.tv_Title));
                tvTitle.setText(marker.getTitle());

                TextView tvSnippet = ((TextView) v.findViewById(R.id.tv_Status));
                tvSnippet.setText(marker.getSnippet());

                TextView tvUpdated = ((TextView) v.findViewById(R.id.tv_Date));
                // The snippet is built in addDynamicMarkersToMap as status text, a newline, then
                // the update label and a time. The second line is split on ":": the first part
                // plus ":" becomes the label and the second part must be a yyyyMMddHHmmss time.
                String snippet = marker.getSnippet();
                if (snippet != null) {
                    String[] statusArray = snippet.split("\n");
                    tvSnippet.setText(statusArray[0]);
                    String[] dateArray = statusArray[1].split(":");
                    String updated = dateArray[1];
                    String title = dateArray[0] + ":";
                    tvUpdated.setText(title);

                    DateFormat sdf = new SimpleDateFormat(FormatUtils.dateTimeSecondsPattern());
                    if (!updated.matches("")) {
                        try {
                            DateFormat date = new SimpleDateFormat("yyyyMMddHHmmss");
                            Date timeField = date.parse(updated);
                            JSONObject statsResponse = MyApplication.getStatsResponse();
                            // The hour offset comes from the "utc" field of the session stats,
                            // with one hour added when the device time zone is in daylight time at
                            // that moment. Example: hour 23 with offset 2 gives 25, which becomes
                            // hour 1 of the next day; hour 1 with offset -3 gives -2, which
                            // becomes hour 22 of the previous day.
                            int offsetUtc = statsResponse.getInt("utc");


                            Calendar cal = Calendar.getInstance();
                            cal.setTime(timeField);
                            TimeZone timeZone = cal.getTimeZone();
                            if (timeZone.inDaylightTime(timeField)) {
                                offsetUtc = offsetUtc + 1;
                            }
                            int cal_hour = cal.get(Calendar.HOUR_OF_DAY);
                            int my_utc_hour = cal_hour + offsetUtc;

                            if (my_utc_hour > 23 || my_utc_hour < 0) {
                                int cal_day = cal.get(Calendar.DAY_OF_YEAR);
                                if (my_utc_hour > 23) {
                                    my_utc_hour -= 24;
                                    // Calendar is lenient by default, so DAY_OF_YEAR + 1 on the
                                    // year's last day rolls over into the next year rather than
                                    // failing.
                                    cal.set(Calendar.DAY_OF_YEAR, cal_day + 1);
                                } else if (my_utc_hour < 0) {
                                    cal.set(Calendar.DAY_OF_YEAR, cal_day - 1);
                                    my_utc_hour += 24;
                                }
                            }
                            cal.set(Calendar.HOUR_OF_DAY, my_utc_hour);

                            updated = title + sdf.format(cal.getTime());
                            tvUpdated.setText(updated);
                        } catch (ParseException e) {
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    TextView tvLat = ((TextView) v.findViewById(R.id.tv_lat));
                    TextView tvLng = ((TextView) v.findViewById(R.id.tv_lng));
                    tvLat.setText("Latitude:" + latlng.latitude);
                    tvLng.setText("Longitude:" + latlng.longitude);

                }
                return v;
            }
        });
    }

    /**
     * Registers this activity's map listeners and rebuilds the taxi markers. On the first call
     * only, it fits the camera to all markers after the next layout pass, because newLatLngBounds
     * with padding needs the map view to have a size. The padding is 50 px.
     */
    private void fitMapToMarkers() {

        mapController.setOnMapClickListener(this);
        mapController.setOnMarkerClickListener(this);
        mapController.setOnMapLongClickListener(this);
        mapController.setOnCameraChangeListener(this);

        addDynamicMarkersToMap();
        if (firstLayout) {
            firstLayout = false;

            final View mapView = mapFragment.getView();
            if (mapView.getViewTreeObserver().isAlive()) {
                mapView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @SuppressLint("NewApi")
                    @Override
                    public void onGlobalLayout() {
                        LatLngBounds.Builder bounds = new LatLngBounds.Builder();
                        for (int i = 0; i < markers.size(); i++) {
                            bounds.include(markers.get(i).getPosition());
                        }
                        try {
                            // With no markers, build() throws and the exception is caught before
                            // the listener is removed, so the fit is retried on the next layout
                            // pass.
                            LatLngBounds latLngBounds = bounds.build();
                            mapView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            moveCamera(CameraUpdateFactory.newLatLngBounds(latLngBounds, 50), null);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }
    }

    /**
     * When no map is held, it finds the map_2 fragment once and calls getMapAsync. The map arrives
     * later through onMapReady, which sets mapController, builds the markers and calls initMap
     * again. Whenever a map is held, each call redraws the destination marker and reinstalls the
     * info window adapter. setRefreshing(true) drops the map, so the next call here requests a new
     * one.
     */
    private void initMap() {
        if (mapController == null) {
            if (mapFragment != null) {
                mapFragment.getMapAsync(this);
                if (mapController != null) {
                    fitMapToMarkers();
                    showMatchingMarker();
                }
            } else {
                mapFragment = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map_2));
                if (mapFragment != null) {
                    mapFragment.getMapAsync(this);
                    if (mapController != null) {
                        fitMapToMarkers();
                        showMatchingMarker();
                    }
                }
            }
        }

        if (mapController != null) {
            try {
                addDestinationMarker();
                setUpCustomInfoWindow();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reloads the car rows from the application and builds one marker per taxi whose position is
     * valid. A taxi whose record throws is skipped. Example: three taxis with two valid positions
     * give two markers and three labels, the last label being the car prompt. The old markers are
     * not removed here; the map is cleared in setRefreshing before a rebuild.
     */
    private void addDynamicMarkersToMap() {
        Log.d(MessageNewActivity.class.getSimpleName(), "addDynamicMarkersToMap");
        MyApplication.loadCarRows();
        taxis = MyApplication.getCarRows();
        if (taxiLabels == null) {
            taxiLabels = new ArrayList<String>();
        } else {
            taxiLabels.clear();
        }

        for (int i = 0; i < taxis.size(); i++) {
            try {
                if (taxis.get(i).getFix().valid) {
                    taxiLabels.add(MyApplication.getInstance().getResources().getString(R.string.taxi_id) + " " + taxis.get(i).getSerial().toString());
                }
            } catch (Exception e) {
                continue;
            }
        }
        String carPrompt = MyApplication.getInstance().getResources().getString(R.string.car_prompt);
        taxiLabels.add(carPrompt);

        markers = new ArrayList<Marker>();
        for (int i = 0; i < taxis.size(); i++) {
            try {
                TaxiRecord taxiRecord = new TaxiRecord();
                taxiRecord = taxis.get(i);
                if (taxiRecord.getFix().valid) {
                    Marker marker;
                    if (useDriverMode) {
                        // The title has three lines: the serial with its label, car_id plus
                        // getShiftId, and driver_id plus getTaxiId. onMarkerClick and the title
                        // matching elsewhere search for that third line. The snippet has the
                        // layout that setUpCustomInfoWindow splits, and the icon is a resource id
                        // taken from the record.
                        marker = mapController.addMarker(new MarkerOptions()
                                .position(new LatLng(taxiRecord.getFix().latitude, taxiRecord.getFix().longitude))
                                .title(MyApplication.getInstance().getString(R.string.taxiserial_id) + taxiRecord.getSerial() + "\n" + MyApplication.getInstance().getString(R.string.car_id) + taxiRecord.getShiftId() + "\n" + MyApplication.getInstance().getString(R.string.driver_id) + taxiRecord.getTaxiId())
                                .snippet(MyApplication.getInstance().getString(R.string.status) + taxiRecord.getDriverId() + "\n" + MyApplication.getInstance().getString(R.string.update) + taxiRecord.getFix().utcDate)
                                .icon(BitmapDescriptorFactory.fromResource(taxiRecord.getId())));
                    } else {
                        marker = mapController.addMarker(new MarkerOptions()
                                .position(new LatLng(taxiRecord.getFix().latitude, taxiRecord.getFix().longitude))
                                .title(MyApplication.getInstance().getString(R.string.taximeter_id) + taxiRecord.getSerial() + "\n" + MyApplication.getInstance().getString(R.string.car_id) + taxiRecord.getShiftId() + "\n" + MyApplication.getInstance().getString(R.string.driver_id) + taxiRecord.getTaxiId())
                                .snippet(MyApplication.getInstance().getString(R.string.status) + taxiRecord.getDriverId() + "\n" + MyApplication.getInstance().getString(R.string.update) + taxiRecord.getFix().utcDate)
                                .icon(BitmapDescriptorFactory.fromResource(taxiRecord.getId())));

                    }
                    markers.add(marker);
                }
            } catch (Exception e) {
                continue;
            }
        }
    }

    /**
     * After the next layout pass, it fits the camera around the tapped point plus the selected
     * driver's marker, if one is found. When no driver marker is found and the point is not the
     * first marker's position, the first marker is included instead. The padding is 80 px. With no
     * markers, get(0) throws and the exception is caught, so the listener stays registered.
     */
    private void zoomToPoints(final LatLng point) {
        final View mapView = mapFragment.getView();
        if (mapView.getViewTreeObserver().isAlive()) {
            mapView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @SuppressLint("NewApi")
                @Override
                public void onGlobalLayout() {
                    LatLngBounds.Builder bounds = new LatLngBounds.Builder();
                    try {
                        bounds.include(point);
                        if (findSelectedMarkerPosition() != null) {
                            bounds.include(findSelectedMarkerPosition());
                        }
                        if (!point.equals(markers.get(0).getPosition())) {
                            if (findSelectedMarkerPosition() == null) {
                                bounds.include(markers.get(0).getPosition());
                            }
                        }
                        LatLngBounds latLngBounds = bounds.build();
                        mapView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        moveCamera(CameraUpdateFactory.newLatLngBounds(latLngBounds, 80), null);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Only logs the new camera position. It is registered as a listener in fitMapToMarkers.
     */
    @Override
    public void onCameraChange(CameraPosition cameraPosition) {
        Log.d(MessageNewActivity.class.getSimpleName(), cameraPosition.toString());
    }

    @Override
    public void onMapReady(GoogleMap map) {
        // Every initMap asks for the map; only the first answer sets it up.
        if (mapController == null) {
            // The map is stored before fitMapToMarkers runs, because that method and everything it
            // calls use mapController.
            mapController = map;
            fitMapToMarkers();
            showMatchingMarker();
        }
        // With mapController now set, this call draws the destination marker and installs the info
        // window adapter.
        initMap();
    }

    /**
     * Finds the taxi whose id follows the driver_id label in the marker's title. driverId becomes
     * that taxi id and taxiId its serial, and the matching spinner row is selected. It then zooms
     * around the marker and plays a bounce. Returning false lets the map also do its default
     * marker handling, which moves the camera to the marker and opens its info window.
     */
    @Override
    public boolean onMarkerClick(final Marker marker) {
        for (int i = 0; i < taxis.size(); i++) {
            try {
                if (taxis.get(i).getFix().valid) {
                    TaxiRecord taxiRecord = new TaxiRecord();
                    try {
                        taxiRecord = taxis.get(i);
                        if (marker.getTitle().contains(MyApplication.getInstance().getString(R.string.driver_id) + taxiRecord.getTaxiId())) {
                            driverId = taxiRecord.getTaxiId();
                            if (useDriverMode) {
                                selectedDriverName = driverId;
                            }
                            taxiId = taxiRecord.getSerial();
                            if (useDriverMode) {
                                selectTaxiSpinner();
                            } else {
                                selectDriverSpinner();
                            }
                            break;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                continue;
            }
        }
        zoomToPoints(marker.getPosition());
        /* Make the marker bounce */
        final Handler handler = new Handler();
        final long start = SystemClock.uptimeMillis();
        final Interpolator interpolator = new BounceInterpolator();
        handler.post(new Runnable() {
            @Override
            public void run() {
                // t = max(1 - bounce(elapsed / 1500), 0), and the anchor's y is 1 + 2t. At elapsed
                // 0, t is 1 and the anchor is 3, which draws the icon two heights above its point.
                // t reaches 0 at about 1500 ms, when the icon rests on the point and reposting
                // stops. Frames are about 16 ms apart.
                long elapsed = SystemClock.uptimeMillis() - start;
                float t = Math.max(
                        1 - interpolator.getInterpolation((float) elapsed / 1500), 0);
                marker.setAnchor(0.5f, 1 + 2 * t);
                // Post again 16ms later.
                if (t > 0.0) {

                    handler.postDelayed(this, 16);
                }
            }
        });
        return false;
    }

    @Override
    public boolean onSupportNavigateUp() {

        // When Up needs a new task, MainActivity is started as a fresh back stack and this screen
        // finishes. Otherwise Up acts as Back, which here also finishes.
        Intent intent = new Intent(MessageNewActivity.this, MainActivity.class);
        // Use TaskStackBuilder to build the back stack
        if (NavUtils.shouldUpRecreateTask(this, intent)) {
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);

            // Adds the back stack
            stackBuilder.addNextIntent(intent);

            stackBuilder.startActivities();
            finish();
        } else {
            // If Up is not required, call onBackPressed
            onBackPressed();
        }
        return super.onSupportNavigateUp();
    }

    /**
     * Labels come from the spinner_msg_type array in order. The type spinner's listener maps
     * position 0 to msgType 0 and any other position to 1, and onCreate selects position msgType,
     * so the array's first entry is the personal type.
     */
    public ArrayAdapter<String> createMsgTypeAdapter() {
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.my_monitor_spinner_item);
        adapter.setDropDownViewResource(R.layout.my_spinner_dropdown_item);
        msgTypes = getResources().getStringArray(R.array.spinner_msg_type);
        try {
            for (int i = 0; i < msgTypes.length; i++) {
                adapter.add(msgTypes[i]);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return adapter;
    }

    /**
     * Adds one label per ShiftInfo: startTime in driver mode, driverName otherwise. The adapter
     * position therefore equals the list index that selectDriverSpinner and the driver spinner
     * listener use. An exception, such as a null list, is printed and a partly filled adapter is
     * returned.
     */
    public ArrayAdapter<String> createDriverAdapter(List<ShiftInfo> list) {
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.my_monitor_spinner_item);
        adapter.setDropDownViewResource(R.layout.my_spinner_dropdown_item);
        try {
            for (int i = 0; i < list.size(); i++) {
                if (useDriverMode) {
                    adapter.add(list.get(i).startTime.toString());
                } else {
                    adapter.add(list.get(i).driverName.toString());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return adapter;
    }

    /**
     * Builds seven fields, each UTF-8 encoded, Base64 encoded and followed by ";". In order they
     * are the driver label, the type label, the address, the gps text, the latitude, the longitude
     * and the body. Base64.DEFAULT adds line breaks. The whole string is then Base64 encoded
     * again. If any step throws, such as a spinner with no selection, the body stays "" and an
     * encoding of the empty string is returned.
     */
    public String encodeMessageBody() throws UnsupportedEncodingException {
        double gpsLat = 0;
        double gpsLon = 0;
        if (destinationPoints != null) {
            if (destinationPoints.size() > 0) {
                gpsLat = destinationPoints.get(0).latitude;
                gpsLon = destinationPoints.get(0).longitude;
            }
        }

        String body = "";
        try {
            body = Base64.encodeToString(driverSpinner.getSelectedItem().toString().getBytes("UTF-8"), Base64.DEFAULT) + ";"
                    + Base64.encodeToString(msgTypeSpinner.getSelectedItem().toString().getBytes("UTF-8"), Base64.DEFAULT) + ";"
                    + Base64.encodeToString(addressField.getText().toString().getBytes("UTF-8"), Base64.DEFAULT) + ";"
                    + Base64.encodeToString(gpsField.getText().toString().getBytes("UTF-8"), Base64.DEFAULT) + ";"
                    + Base64.encodeToString(String.valueOf(gpsLat).getBytes("UTF-8"), Base64.DEFAULT) + ";"
                    + Base64.encodeToString(String.valueOf(gpsLon).getBytes("UTF-8"), Base64.DEFAULT) + ";"
                    + Base64.encodeToString(bodyField.getText().toString().getBytes("UTF-8"), Base64.DEFAULT) + ";";
        } catch (Exception e) {
        }
        // Send data in base64
        String encodedMsg = Base64.encodeToString(body.getBytes("UTF-8"), Base64.DEFAULT);

        return encodedMsg;

    }

    /**
     * Forward-geocodes on the calling thread, asking for up to 5 results and using the first one.
     * It returns null when the geocoder gives null. An empty list makes get(0) throw, and that
     * exception is printed before null is returned.
     */
    public LatLng geocodeLocation(String location) {
        Geocoder fwdGeocoder = new Geocoder(this);
        LatLng pos = null;
        try {
            List<Address> estimatedAddresses = null;
            int maxResults = 5; // The number of response your need
            estimatedAddresses = fwdGeocoder.getFromLocationName(location,
                    maxResults);
            if (estimatedAddresses == null) {
                return null;
            }
            Address destinationAddress = estimatedAddresses.get(0);
            double lat = destinationAddress.getLatitude();
            double lon = destinationAddress.getLongitude();
            pos = new LatLng(lat, lon);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return pos;
    }

    /**
     * Clearing loading and polling ends the wait loops of any running status or driver task.
     * initMap then asks for the map again, and the markers are rebuilt from the car list the last
     * status request stored.
     */
    @Override
    public void onShow() {
        loading = false;
        polling = false;
        if (progressWheel != null) {
            progressWheel.setVisibility(View.GONE);
            progressWheel.stopSpinning();
            progressWheel.resetCount();
        }
        try {
            initMap();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * While refreshing, the refresh item shows a progress view and the map is cleared and dropped,
     * so the next initMap builds a new map with fresh markers. This happens only when the menu and
     * its refresh item exist. Passing false restores the item's normal view.
     */
    public void setRefreshing(boolean refresing) {
        if (optionsMenu != null) {
            MenuItem refresh = optionsMenu.findItem(R.id.action_menuRefresh);
            if (refresh != null) {
                if (refresing) {
                    refresh.setActionView(R.layout.actionbar_indeterminate_progress);
                    if (mapController != null) {
                        mapController.clear();
                        mapController = null;
                    }
                } else {
                    refresh.setActionView(null);
                }
            }
        }
    }

    /**
     * Called by SendMessageTask after a successful send. It returns RESULT_OK with UPDATE=true on
     * the launching intent and closes the screen.
     */
    @Override
    public void onToggle(boolean closed) {
        if (closed) {
            Intent returnIntent = getIntent();
            returnIntent.putExtra("UPDATE", true);
            setResult(RESULT_OK, returnIntent);
            finish();
        }
    }

    @Override
    public void onMapLongClick(LatLng point) {
        Log.d(MessageNewActivity.class.getSimpleName(), "long pressed, point=" + point);
    }

    /**
     * Sets both wait flags and shows the loading wheel. Because polling is true, pollRunnable
     * starts no status task while any task is running, a send included. setRefreshing(true) clears
     * the map until onShow requests it again.
     */
    @Override
    public void onHide() {
        loading = true;
        polling = true;
        if (progressWheel != null) {
            progressWheel.setVisibility(View.VISIBLE);
            progressWheel.resetCount();
            progressWheel.setText(MyApplication.getInstance().getString(R.string.splash_loading));
            progressWheel.startSpinning();
        }
        setRefreshing(true);
    }

    /**
     * Taps are ignored for personal messages. Otherwise the tap becomes the only destination
     * point: pending polls are removed, a titled marker is placed and the address field is
     * refilled from reverse geocoding. The destination marker is then redrawn, a poll runs now,
     * the camera zooms to the point and another poll is scheduled 30 seconds later.
     */
    @Override
    public void onMapClick(LatLng point) {
        if (msgType == 0) {
            return;
        }
        handler.removeCallbacksAndMessages(null);
        Log.d(MessageNewActivity.class.getSimpleName(), "tapped, point=" + point);
        if (selectedMarker != null) selectedMarker.remove();
        destinationPoints.clear();
        try {
            selectedMarker = mapController.addMarker(new MarkerOptions()
                    .position(point)
                    .title(getResources().getString(R.string.dest_marker_title)));
            destinationPoints.add(selectedMarker.getPosition());
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (selectedMarker != null) {
            // Emptying the field runs the TextWatcher while addressFromGeocoder is still false,
            // which starts a forward geocode of "" and clears gpsField.
            addressField.setText("");
        }
        if (Geocoder.isPresent()) {
            try {
                double lat = selectedMarker.getPosition().latitude;
                double lng = selectedMarker.getPosition().longitude;
                List<Address> addressList = geocoder
                        .getFromLocation(lat, lng, 10);
                int i = 0;
                for (Address addr : addressList) {
                    addressFromGeocoder = true;
                    if (i == 0) {
                        addressField.append(addr.getAddressLine(0) + ", " + addr.getPostalCode() + ", " + addr.getLocality());
                    } else {

                        String otherAddress = "\n" + addr.getAddressLine(0);
                    }
                    i++;
                    Selection.setSelection(addressField.getText(), 0);
                }
                addDestinationMarker();
                handler.post(pollRunnable);
                zoomToPoints(point);
                handler.postDelayed(pollRunnable, refreshDelayMs);
            } catch (Exception e) {
                Log.e("LocateMe", "Could not get Geocoder data", e);
                handler.postDelayed(pollRunnable, refreshDelayMs);
            }
        } else {
                // Without a Geocoder on the device, only the next poll is scheduled and the
                // address field stays empty.
                handler.postDelayed(pollRunnable, refreshDelayMs);
        }
    }


    /**
     * Finishes explicitly after the default back handling.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_message);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        geocoder = new Geocoder(this);

        progressWheel = (ProgressWheel) findViewById(R.id.progressBar1);
        driverSpinner = (Spinner) findViewById(R.id.spinner1);
        msgTypeSpinner = (Spinner) findViewById(R.id.spinnerMsgType);
        addressField = (CustomEditTextFont) findViewById(R.id.editText10);
        gpsField = (CustomFont) findViewById(R.id.textViewGPS);
        titleField = (CustomFont) findViewById(R.id.textView3);
        bodyField = (CustomEditTextFont) findViewById(R.id.editText2);
        sendButton = (CustomButtonFont) findViewById(R.id.buttonSend);


        // Sent as "version" in every request of this screen.
        apiVersion = AppVersion.getVersionCode(this.getApplicationContext());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
        useDriverMode = prefs.getBoolean("Insika_2", true);
        if (useDriverMode) {
            titleField.setText(getResources().getString(R.string.driver_name));
        }
        // serverUrl falls back to the QuaribexUrl resource when the preference is empty. The
        // request tasks later overwrite it with getCommandUrl.
        serverUrl = prefs.getString("ServerUrl", "");
        if (serverUrl.matches("")) {
            serverUrl = getResources().getString(R.string.QuaribexUrl);
        }

        driverId = "";
        selectedDriverName = "";
        taxiId = "";
        // On a fresh start, the driver, taxi, type and sequence come from the launching extras,
        // with "" or 0 as defaults. On a restore, the same keys are read back from
        // onSaveInstanceState, together with firstLayout, the destination points and the text of
        // three views.
        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                driverId = extras.getString("DRIVER_ID", "");
                taxiId = extras.getString("TAXI_ID", "");
                msgType = extras.getInt("MSG_TYPE", 0);
                callSequence = extras.getInt("CALL_SEQ", 0);

            }
        } else {
            firstLayout = savedInstanceState.getBoolean("initState");
            driverId = savedInstanceState.getString("DRIVER_ID");
            taxiId = savedInstanceState.getString("TAXI_ID");
            msgType = savedInstanceState.getInt("MSG_TYPE");
            callSequence = savedInstanceState.getInt("CALL_SEQ");
            if (savedInstanceState.containsKey("points")) {
                destinationPoints = savedInstanceState.getParcelableArrayList("points");
            }
            // The TextWatcher is attached after this, so restoring the address text does not start
            // a new geocode.
            addressField.setText(savedInstanceState.getString("VIEW_ADDRESS"));
            gpsField.setText(savedInstanceState.getString("VIEW_GPS"));
            bodyField.setText(savedInstanceState.getString("BODY_MSG"));
        }
        // Loads the cached driver list that getDrivers2 returns further down. When that list is
        // empty, MyDriversTask fetches it.
        MyApplication.loadDrivers2();

        // Tapping the gps text geocodes it on the main thread and treats the resulting point as a
        // map tap, then empties the view.
        gpsField.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                try {
                    // show the map
                    if (!gpsField.getText().toString().matches("")) {
                        onMapClick(geocodeLocation(gpsField.getText().toString()));
                    }
                    // If the POINT text view is tapped, clear the edit text
                    gpsField.setText("");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        });

        // Each edit of the address field starts a background forward geocode whose result
        // geocodeHandler writes into gpsField, unless the edit came from onMapClick's reverse
        // geocoding. An emptied field also empties gpsField.
        final TextWatcher txwatcher = new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                try {
                    if (!addressFromGeocoder) {
                        geocodeAddress(addressField.getText().toString(),
                                getApplicationContext(), geocodeHandler);
                    } else {
                        // reset the flag
                        addressFromGeocoder = !addressFromGeocoder;
                    }
                    if (addressField.getText().toString().matches("")) {
                        gpsField.setText("");
                    }
                } catch (Exception e) {
                    Log.e("LocateMe", "Could not get Geocoder data", e);
                }

            }
        };
        addressField.addTextChangedListener(txwatcher);

        drivers = MyApplication.getDrivers2();
        if (drivers.size() == 0) {
            try {
                Runnable task = new Runnable() {
                    @Override
                    public void run() {
                        // The Runnable runs directly on this thread. It only checks connectivity
                        // before starting the task, and execute throws IllegalStateException if
                        // that task instance were already started.
                        if (NetworkUtils.isOnline(getApplicationContext())) {
                            driverTask = new MyDriversTask(MessageNewActivity.this).execute();
                        }
                    }
                };
                task.run();
            } catch (IllegalStateException ie)

            {
                ie.printStackTrace();
            }

        }

        msgTypeSpinner.setAdapter(createMsgTypeAdapter());
        // Position 0 hides the address and gps views and drops any destination, because a personal
        // message carries none. Any other position shows them and sets msgType 1.
        msgTypeSpinner.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        String msgTypeStr = msgTypeSpinner.getSelectedItem().toString();
                        Log.d(TAG, msgTypeStr);
                        if (msgTypeSpinner.getSelectedItemPosition() == 0) {
                            msgType = 0;
                            addressField.setVisibility(View.INVISIBLE);
                            gpsField.setVisibility(View.INVISIBLE);
                            if (selectedMarker != null) selectedMarker.remove();
                            if (destinationPoints != null) destinationPoints.clear();
                            addressField.setText("");
                            gpsField.setText("");
                        } else {
                            msgType = 1;
                            addressField.setVisibility(View.VISIBLE);
                            gpsField.setVisibility(View.VISIBLE);
                        }
                    }
                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                }
        );
        // Applies the type from the extra or the saved state. This relies on msgType being a valid
        // spinner position, 0 or 1.
        msgTypeSpinner.setSelection(msgType);
        driverAdapter = createDriverAdapter(drivers);
        driverSpinner.setAdapter(driverAdapter);
        // A new selection clears taxiId and takes the row's label as driverId. In driver mode the
        // label is a start time, so the matching ShiftInfo's name replaces it; with no match, the
        // previous selectedDriverName is used. The first marker for that driver gets its info
        // window, and the camera zooms to it at level 12.
        driverSpinner.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        String driverStr = "";
                        taxiId = "";
                        driverId = driverSpinner.getSelectedItem().toString();
                        if (useDriverMode) {
                            for (int i = 0; i < drivers.size(); i++) {
                                driverStr = drivers.get(i).startTime.toString() + drivers.get(i).driverName.toString();
                                Log.d(TAG, driverStr);
                                if (drivers.get(i).startTime.toString().matches(driverId)) {
                                    driverSpinner.setSelection(i);
                                    selectedDriverName = drivers.get(i).getDriverName();
                                    break;
                                }
                            }
                            driverId = selectedDriverName;
                        }
                        showMatchingMarker();
                        if (markers == null) {
                            return;
                        }
                        if (!driverId.matches("") && drivers.size() != 0) {
                            int mrkPos = -1;
                            if (useDriverMode) {
                                for (int i = 0; i < markers.size(); i++) {
                                    if (markers.get(i).getTitle().contains(MyApplication.getInstance().getString(R.string.driver_id) + driverId)) {
                                        Log.d(TAG, markers.get(i).getTitle());
                                        if (!taxiId.matches("")) {
                                            if (markers.get(i).getTitle().contains(MyApplication.getInstance().getString(R.string.taximeter_id) + taxiId)) {
                                                mrkPos = i;
                                                break;
                                            }
                                        } else {
                                            mrkPos = i;
                                            break;
                                        }
                                    }
                                }
                            } else {
                                for (int i = 0; i < markers.size(); i++) {
                                    if (markers.get(i).getTitle().contains(MyApplication.getInstance().getString(R.string.driver_id) + driverId)) {
                                        Log.d(TAG, markers.get(i).getTitle());
                                        if (!taxiId.matches("")) {
                                            if (markers.get(i).getTitle().contains(MyApplication.getInstance().getString(R.string.taximeter_id) + taxiId)) {
                                                mrkPos = i;
                                                break;
                                            }
                                        } else {
                                            mrkPos = i;
                                            break;
                                        }
                                    }
                                }
                            }
                            // No marker belongs to the selected driver
                            if (mrkPos == -1) {
                                return;
                            }
                            final Marker marker = markers.get(mrkPos);
                            moveCamera(CameraUpdateFactory.newLatLngZoom(marker.getPosition(), 12), null);
                        }
                    }
                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                        // Do nothing.
                    }
                }
        );
        // Preselects the driver passed in the extras or restored from saved state.
        selectDriverSpinner();
        // A status request starts only on a fresh start. A restored screen waits for the next
        // poll.
        if (savedInstanceState == null) {
            try {
                Runnable task = new Runnable() {
                    @Override
                    public void run() {
                        if (NetworkUtils.isOnline(getApplicationContext())) {
                            statusTask = new TaxiStatusTask(MessageNewActivity.this).execute();
                        }
                    }
                };
                task.run();
            } catch (IllegalStateException ie)

            {
                ie.printStackTrace();
            }
        }
        // While online, each run starts a status task unless a request is in flight and then
        // schedules itself 30 seconds later. When offline it does not reschedule, so polling stops
        // until onResume or a map tap posts it again.
        pollRunnable = new Runnable() {
            @Override
            public void run() {
                if (NetworkUtils.isOnline(getApplicationContext())) {
                    try {
                        Runnable task = new Runnable() {
                            @Override
                            public void run() {
                                if ((!polling) && NetworkUtils.isOnline(getApplicationContext())) {
                                    statusTask = new TaxiStatusTask(MessageNewActivity.this).execute();
                                }
                            }
                        };
                        task.run();
                    } catch (IllegalStateException ie)

                    {
                        ie.printStackTrace();
                    }
                    handler.postDelayed(pollRunnable, refreshDelayMs);
                }
            }
        };
        sendButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Each tap starts a new task instance. AsyncTask instances run only once.
                sendTask = new SendMessageTask(MessageNewActivity.this, getApplicationContext()).execute();
            }
        });

        // Requests the map. Marker drawing waits for onMapReady.
        initMap();

    }

    /**
     * Keeps the menu for setRefreshing. The progress view is shown only when a status task has
     * been created and loading is still true.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the options; this adds items to the action bar if it is present.
        optionsMenu = menu;
        // initialize the refresh state
        if (statusTask != null) {
            if (loading) {
                if (menu != null) {
                    MenuItem refresh = menu.findItem(R.id.action_menuRefresh);
                    if (refresh != null)
                        refresh.setActionView(R.layout.actionbar_indeterminate_progress);
                }
            }
        }
        getMenuInflater().inflate(R.menu.menu_refresh, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();
        // The refresh item is consumed here and starts nothing.
        if (id == R.id.action_menuRefresh) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Removing every callback stops the poll chain while the screen is hidden. onResume starts
        // it again.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Requests the map if it was dropped, then schedules the first poll 30 seconds later.
        initMap();
        /* GET UPDATED DATA TASK */
        handler.postDelayed(pollRunnable, refreshDelayMs);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {

        // The keys written here are the ones onCreate reads back on a restore.
        super.onSaveInstanceState(outState);
        outState.putString("DRIVER_ID", driverId);
        outState.putString("TAXI_ID", taxiId);
        outState.putParcelableArrayList("points", destinationPoints);
        outState.putBoolean("initState", firstLayout);
        outState.putInt("CALL_SEQ", callSequence);
        outState.putInt("MSG_TYPE", msgType);
        outState.putString("VIEW_ADDRESS", addressField.getText().toString());
        outState.putString("VIEW_GPS", gpsField.getText().toString());
        outState.putString("BODY_MSG", bodyField.getText().toString());
    }

    /**
     * Built with the activity, so the geocoding thread's messages are handled on the activity's
     * thread. what 1 shows the found address; any other value sets null, which empties gpsField.
     */
    Handler geocodeHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            String message_text = null;
            switch (message.what) {
                case 1:
                    Bundle bundle = message.getData();
                    message_text = bundle.getString("address");
                    break;
                default:
                    break;
            }
            // display the reverse address
            gpsField.setText(message_text);
        }
    };

    /**
     * Posts the composed message. onPreExecute calls onHide, and doInBackground queues the request
     * and checks finished every 10 ms. The Volley callbacks set hasError, errorMessage and
     * finished. onPostExecute then closes the screen on success, or restores the screen and shows
     * a toast on failure.
     */
    private class SendMessageTask extends AsyncTask<Void, Void, Void> implements MyApplication.RequestListener {
        private Context context;
        private MyApplication.ScreenListener listener;
        private MyApplication.RequestListener responseListener;
        private boolean hasError;
        private boolean finished;

        public SendMessageTask(MyApplication.ScreenListener listener, Context context) {
            this.listener = listener;
            this.responseListener = this;
            this.context = context;
            finished = false;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                sendRequest();
                // The loop ends only when a callback sets finished or the task is cancelled. A
                // request that never answers keeps this background thread waiting.
                while (!isCancelled()) {
                    try {
                        Thread.sleep(10);
                        if (finished) {
                            break;
                        }
                    } catch (InterruptedException ie) {
                        ie.printStackTrace();
                    }
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * onToggle finishes the activity only when the send succeeded. On failure the screen stays
         * open with the composed message and an error toast appears.
         */
        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if (!hasError) {
                onToggle(true);
            } else {
                listener.onShow();
                setRefreshing(false);
            }
            if (hasError) {
                if (errorMessage != null) {
                    if (!errorMessage.matches("")) {
                        Toast.makeText(MessageNewActivity.this, errorMessage, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            finished = false;
            listener.onHide();
        }

        private void sendRequest() throws UnsupportedEncodingException {
            if (responseListener != null)
                responseListener.onRequestStarted();
            // The session id and myId come from the stored stats response. If either is missing,
            // the exception is printed and the request goes out without the remaining fields.
            Map<String, Object> postParams = new HashMap<String, Object>();
            try {
                postParams.put("version", apiVersion);
                postParams.put("cmd", "SendMessage");
                postParams.put("driverID", driverId);
                postParams.put("msgType", getMsgTypeName());
                postParams.put("callState", getCallState());
                postParams.put("callSequence", callSequence);
                postParams.put("title", "");;
                postParams.put("message", encodeMessageBody());
                postParams.put("session", MyApplication.getStatsResponse().getString("session"));
                postParams.put("myId", MyApplication.getStatsResponse().getInt("myId"));
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
            String url = prefs.getString("ServerUrl", "");
            if (url.matches("")) {
                url = getResources().getString(R.string.QuaribexUrl);
            }
            // The URL used is the one buildServerUrl returns for SendMessage, replacing the
            // preference value read just above.
            url = MyApplication.buildServerUrl("SendMessage");
            JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.POST,
                    url, new JSONObject(postParams),
                    new Response.Listener<JSONObject>() {

                        @Override
                        public void onResponse(JSONObject response) {
                            Log.d(TAG, response.toString());
                            if (responseListener != null) {
                                responseListener.onSuccess(response);
                            }
                        }
                    }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {

                    if (error == null) {
                        Log.d(TAG, "voley error = null");
                    }
                    VolleyLog.d(MyApplication.TAG, "Error: " + error.getMessage());
                    if (responseListener != null) {
                        responseListener.onFailure(error);
                    }
                }
            });

            jsObjRequest.setShouldCache(true);
            // Adding request to request queue
            MyApplication.getInstance().addToRequestQueue(jsObjRequest, "json_obj_req");

        }

        /**
         * Reset before the request is queued, so flags left by an earlier response cannot end the
         * wait loop early.
         */
        @Override
        public void onRequestStarted() {
            finished = false;
            hasError = false;
        }

        /**
         * The send succeeds only when cmd is "SendMessage" and myId equals the session's myId.
         * Example: cmd "SendMessage" with myId 7 and a session myId of 7 succeeds. A cmd of
         * "error" in any letter case takes errorMsg as the message. Any other cmd or id gives
         * "Wrong Command or Id". A missing field ends in the catch block with no message, so no
         * toast appears.
         */
        @Override
        public void onSuccess(JSONObject result) {
            try {
                String cmd = result.getString("cmd");
                int myId = result.getInt("myId");
                if (cmd.toLowerCase().matches("error")) {
                    hasError = true;
                    finished = true;
                    try {
                        errorMessage = result.getString("errorMsg");
                    } catch (JSONException jsonException) {
                        jsonException.printStackTrace();
                    }
                    return;
                } else if (cmd.matches("SendMessage")) {
                    if (myId != MyApplication.getStatsResponse().getInt("myId")) {
                        hasError = true;
                        errorMessage = "Wrong Command or Id";
                    }
                } else {
                    hasError = true;
                    errorMessage = "Wrong Command or Id";
                }
                finished = true;

            } catch (Exception e) {
                e.printStackTrace();
                hasError = true;
                finished = true;
            }
        }

        /**
         * A failure without a message leaves errorMessage null, and onPostExecute then shows no
         * toast.
         */
        @Override
        public void onFailure(VolleyError volleyError) {
            finished = true;
            hasError = true;
            String message = volleyError.getMessage();
            errorMessage = message;
        }
    }

    /**
     * Fetches the current taxi positions. onPreExecute calls onHide, which sets polling and clears
     * the map. doInBackground waits while polling is true, and the callbacks clear it.
     * onPostExecute or onCancelled calls onShow, whose initMap rebuilds the markers from the car
     * list stored by onSuccess.
     */
    private class TaxiStatusTask extends AsyncTask<Void, Void, Void> implements MyApplication.RequestListener {
        private MyApplication.ScreenListener listener;
        private MyApplication.RequestListener responseListener;

        public TaxiStatusTask(MyApplication.ScreenListener listener) {
            this.listener = listener;
            this.responseListener = this;
        }

        @Override
        protected Void doInBackground(Void... params) {
            requestStatus();
            while (polling) {
                try {
                    // An interrupt, for example from cancel(true), clears polling so the loop
                    // ends.
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    polling = false;
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            listener.onShow();
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            listener.onShow();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            listener.onHide();
        }

        private void requestStatus() {
            if (responseListener != null)
                responseListener.onRequestStarted();
            Map<String, Object> postParams = new HashMap<String, Object>();
            try {
                postParams.put("session", MyApplication.getStatsResponse().getString("session"));
                postParams.put("version", apiVersion);
                postParams.put("cmd", "TaxiStatusBrief");
                postParams.put("myId", MyApplication.getStatsResponse().getInt("myId"));
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
            // Overwrites serverUrl with the TaxiStatusBrief URL. Caching is off so that each poll
            // reaches the server.
            serverUrl = MyApplication.buildServerUrl("TaxiStatusBrief");
            JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.POST,
                    serverUrl, new JSONObject(postParams),
                    new Response.Listener<JSONObject>() {

                        @Override
                        public void onResponse(JSONObject response) {
                            Log.d(TAG, response.toString());
                            if (responseListener != null) {
                                responseListener.onSuccess(response);
                            }
                        }
                    }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {

                    if (error == null) {
                        Log.d(TAG, "voley error = null");
                    }
                    VolleyLog.d(MyApplication.TAG, "Error: " + error.getMessage());
                    if (responseListener != null) {
                        responseListener.onFailure(error);
                    }
                }
            });
            jsObjRequest.setShouldCache(false);

            // Adding request to request queue
            MyApplication.getInstance().addToRequestQueue(jsObjRequest, "json_obj_req");

        }

        @Override
        public void onRequestStarted() {

        }

        /**
         * A cmd of "error" in any letter case shows errorMsg in a toast. Any other response is
         * stored through setCarsList, which addDynamicMarkersToMap reads back with loadCarRows and
         * getCarRows. Every path clears polling so the background loop can end, and restores the
         * refresh item.
         */
        @Override
        public void onSuccess(JSONObject response) {
            try {
                String cmd = response.getString("cmd");
                if (cmd.toLowerCase().matches("error")) {
                    try {
                        final String mMessage = response.getString("errorMsg");
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(MessageNewActivity.this, mMessage, Toast.LENGTH_LONG).show();
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    polling = false;
                    setRefreshing(false);
                    return;
                }
                MyApplication.setCarsList(response);
                polling = false;
            } catch (Exception e) {
                e.printStackTrace();
                polling = false;
            }
            setRefreshing(false);
        }

        /**
         * When a request fails while polling, this cancels the task and every queued request
         * tagged "json_obj_req", which the send and driver requests share. A cancelled AsyncTask
         * runs onCancelled instead of onPostExecute, which calls onShow too.
         */
        @Override
        public void onFailure(final VolleyError volleyError) {
            if (statusTask != null) {
                if (polling) {
                    statusTask.cancel(true);
                    MyApplication.getInstance().cancelPendingRequests("json_obj_req");
                    polling = false;
                    setRefreshing(false);
                }
            }
            // The toast shows "Unknown Error" when the Volley error carries no message.
            try {
                final String mMessage = volleyError.getMessage();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast toast;
                        if (mMessage == null) {
                            toast = Toast.makeText(MessageNewActivity.this, "Unknown Error", Toast.LENGTH_LONG);
                        } else {
                            toast = Toast.makeText(MessageNewActivity.this, mMessage, Toast.LENGTH_LONG);
                        }
                        toast.show();
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Fetches the driver list when the cached one is empty. onPreExecute calls onHide, and
     * doInBackground waits while loading is true. onSuccess or onFailure clears the flag, and
     * onPostExecute calls onShow.
     */
    private class MyDriversTask extends AsyncTask<Void, Void, Void> implements MyApplication.RequestListener {

        private MyApplication.ScreenListener listener;
        private MyApplication.RequestListener responseListener;

        public MyDriversTask(MyApplication.ScreenListener listener) {
            this.listener = listener;
            this.responseListener = this;
        }

        @Override
        protected Void doInBackground(Void... params) {

            // The loop ends when a callback or onShow clears loading, or on interrupt.
            requestDrivers();
            while (loading) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    loading = false;
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            listener.onShow();
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            listener.onHide();

        }

        private void requestDrivers() {
            if (responseListener != null)
                responseListener.onRequestStarted();
            Map<String, Object> postParams = new HashMap<String, Object>();
            try {
                postParams.put("version", apiVersion);
                postParams.put("session", MyApplication.getStatsResponse().getString("session"));
                postParams.put("cmd", "MyDrivers");
                postParams.put("myId", MyApplication.getStatsResponse().getInt("myId"));
            } catch (JSONException ex) {
                ex.printStackTrace();
            }

            // Overwrites serverUrl with the MyDrivers URL.
            serverUrl = MyApplication.buildServerUrl("MyDrivers");
            JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.POST,
                    serverUrl, new JSONObject(postParams),
                    new Response.Listener<JSONObject>() {

                        @Override
                        public void onResponse(JSONObject response) {
                            Log.d(TAG, response.toString());
                            if (responseListener != null) {
                                responseListener.onSuccess(response);
                            }
                        }
                    }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {

                    if (error == null) {
                        Log.d(TAG, "voley error = null");
                    }
                    VolleyLog.d(MyApplication.TAG, "Error: " + error.getMessage());
                    if (responseListener != null) {
                        responseListener.onFailure(error);
                    }
                }
            });

            jsObjRequest.setShouldCache(false);

            // Adding request to request queue
            MyApplication.getInstance().addToRequestQueue(jsObjRequest, "json_obj_req");

        }

        @Override
        public void onRequestStarted() {

        }

        /**
         * Volley delivers this on the main thread. A new adapter selects position 0, so an empty
         * driverId becomes the first label. An empty list leaves no selection, and the resulting
         * exception is caught.
         */
        @Override
        public void onSuccess(final JSONObject response) {
            try {
                loading = false;
                String cmd = response.getString("cmd");
                if (cmd.toLowerCase().matches("error")) {
                    try {
                        final String mMessage = response.getString("errorMsg");
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(MessageNewActivity.this, mMessage, Toast.LENGTH_LONG).show();
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return;
                }

                // Stores the response, reloads the cached list and rebuilds the spinner adapter,
                // so adapter positions again match list indexes.
                MyApplication.setDrivers(response);
                MyApplication.loadDrivers2();
                drivers = MyApplication.getDrivers2();
                driverAdapter = createDriverAdapter(drivers);
                driverSpinner.setAdapter(driverAdapter);
                if (driverId.matches("")) {
                    driverId = driverSpinner.getSelectedItem().toString();
                }
                driverAdapter.notifyDataSetChanged();
                // Runs selectDriverSpinner to re-select the driver from the extras in the new
                // list.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // This code will always run on the UI thread, therefore is safe to modify UI elements.
                        selectDriverSpinner();
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        /**
         * Clears loading to end the wait, then cancels every queued request tagged "json_obj_req",
         * which includes any pending status or send request. A toast shows the error, or "Unknown
         * Error" when it has no message.
         */
        @Override
        public void onFailure(final VolleyError volleyError) {
            loading = false;
            MyApplication.getInstance().cancelPendingRequests("json_obj_req");
            try {
                final String mMessage = volleyError.getMessage();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast toast;
                        if (mMessage == null) {
                            toast = Toast.makeText(MessageNewActivity.this, "Unknown Error", Toast.LENGTH_LONG);
                        } else {
                            toast = Toast.makeText(MessageNewActivity.this, mMessage, Toast.LENGTH_LONG);
                        }
                        toast.show();
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }
}
