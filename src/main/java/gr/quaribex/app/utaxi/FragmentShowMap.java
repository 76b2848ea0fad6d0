/*
 * Shows taxis on a Google map, with one marker for each record that has a valid fix, and an
 * action-bar spinner that lists the same taxis followed by a trailing prompt entry. A static
 * BriefStatusTask gets fresh data: in legacy mode it reads the cached "brief_cars" file, and
 * otherwise it posts a TaxiStatusBrief request through Volley. When the task completes it calls
 * onShow, which redraws the markers and the spinner through setUpMapWhenReady, setUpMap and
 * addDynamicMarkersToMap. Marker titles are newline-separated "label:value" lines, and most
 * lookups parse them back by splitting on "\n" and ":". State is shared through static fields
 * (taskOn, onDemand, routeMode, googleMap, zoom, the map centre) and through instance fields
 * (markerInfo, selectedPosition, spinnerSelection), which are saved to and restored from a bundle.
 * Tapping a marker offers a route mode, which joins successive positions of one taxi with a red
 * polyline, or a details mode that selects and bounces the marker.
 */
package gr.quaribex.app.utaxi;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.BounceInterpolator;
import android.view.animation.Interpolator;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the map, marker, camera and Play services callbacks itself, so every listener
 * registered on googleMap or apiClient is this instance. The connection, navigation and toggle
 * callbacks have empty bodies.
 */
public class FragmentShowMap extends Fragment
        implements OnMapReadyCallback,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        GoogleMap.OnMarkerClickListener,
        GoogleMap.OnInfoWindowClickListener,
        GoogleMap.OnMapLoadedCallback,
        MyApplication.ScreenListener,
        GoogleMap.OnCameraChangeListener,
        GoogleMap.OnMapClickListener,
        ActionBar.OnNavigationListener
{

    public static final String TAG = FragmentShowMap.class.getSimpleName();
    /**
     * Set in onAttach from the host activity. onCreateView calls onMapDataReady on it, and
     * onInfoWindowClick calls showDriverDetails on it.
     */
    public OnShowMapFragmentListener mListener;
    /**
     * Static so the static BriefStatusTask can read and write them. taskOn is true from onHide
     * until onSuccess, onFailure or onShow clears it, and doInBackground polls it. routeMode makes
     * refreshes extend the route instead of opening the info window.
     */
    private static boolean taskOn = false, onDemand = false, routeMode = false;
    /**
     * Static so the static setProgressVisible can swap the refresh item's action view from inside
     * the task callbacks.
     */
    private static Menu optionsmenu;
    private static final LocationRequest REQUEST = LocationRequest.create()
            .setInterval(5000)
            .setFastestInterval(16)
            .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    /**
     * The most recently started status task. onFailure cancels it, and onCreateOptionsMenu checks
     * it together with taskOn so that the progress indicator reappears when the menu is rebuilt
     * during a fetch.
     */
    private static AsyncTask<Void, Void, Void> briefDataTask;
    /**
     * Read in onCreateView and sent as "version" with every status request.
     */
    private static int appVersionCode;
    /**
     * Set from the "ServerUrl" preference in onCreateView, falling back to a string resource, and
     * then overwritten by buildServerUrl on each fetch.
     */
    private static String serverUrl = null;
    /**
     * Static, so it outlives the fragment instance. It is set in onMapReady only when location
     * permission is held and set to null in onDestroyView; setUpMapWhenReady treats null as a cue
     * to request the map again.
     */
    private static GoogleMap googleMap;
    /**
     * Mean position of the markers, computed in addDynamicMarkersToMap. setUpMap moves the camera
     * here when no position is selected.
     */
    private static double centerLatitude;
    private static double centerLongitude;
    /**
     * Static, and also saved under "zoom", so it survives fragment recreation. onCameraChange
     * keeps it equal to the camera's current zoom.
     */
    private static float zoom = -1f;
    /**
     * Delay between the repeated fetches of refreshRunnable. Its first delayed post happens in
     * onResume.
     */
    private static int refreshIntervalMs = 15000;
    /**
     * True until setUpMap has done its one fit-to-all-markers zoom. It is saved and restored under
     * "initState".
     */
    private boolean needsInitialZoom = true;
    /**
     * While false, the next spinner selection that matches a taxi only adjusts the spinner, sets
     * this back to true and returns without moving the camera. refreshMap, addDynamicMarkersToMap
     * and the sort menu items set it to false after resetting the spinner.
     */
    private boolean ignoreSpinnerEvent = true;
    /**
     * -1 means no selection has been made yet. A value equal to the adapter count means the
     * prompt: for 3 taxis the list holds 4 items, getCount() returns 3, and index 3 is the prompt.
     */
    private int spinnerSelection = -1;
    /**
     * Index of the last taxi chosen in the spinner. Picking a different index clears the route.
     */
    private int previousSelection = -1;
    /**
     * Index into taxis taken from the "TaxiToShow" argument. onMapReady and onMapLoaded reset it
     * to -1 once handled, and after that markerInfo drives the selection.
     */
    private int taxiToShow = -1;
    private long updateIntervalMs = 10000;
    private long fastestUpdateIntervalMs = 2000;
    private String selectedItemName;
    private String selectedStatus = "";
    /**
     * Built in startDataRefresh. It runs a fetch and reposts itself only while the device is
     * online, so going offline ends the chain until onResume posts it again.
     */
    private Runnable refreshRunnable;
    private Spinner taxiSpinner;
    private LocationManager locationManager;
    /**
     * Bound to the main looper. onPause removes every pending callback by passing a null token,
     * which also stops the refresh chain.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private SupportMapFragment mapFragment;
    /**
     * Serial and shift id of the selected taxi. Refreshes use it to find the same taxi's marker
     * again, and it is parcelled under "markerInfo" in the "options" bundle.
     */
    private MarkerInfo markerInfo;
    private GoogleApiClient apiClient;
    /**
     * One label per taxi with a valid fix, with the prompt string added last. PromptSpinnerAdapter
     * hides that last entry from the dropdown.
     */
    List<String> spinnerItems;
    private PromptSpinnerAdapter spinnerAdapter;
    List<TaxiRecord> taxis;
    /**
     * One marker per taxi with a valid fix, in the order of taxis. Each title's first line carries
     * the serial and its second line the shift id.
     */
    List<Marker> taxiMarkers;
    FusedLocationProviderClient locationClient;
    LocationCallback locationCallback = new LocationCallback() {};
    /**
     * When not null, onMapReady and onMapLoaded centre the camera on it, zooming to 17 if the
     * current zoom is below 4.
     */
    Marker focusMarker;
    /**
     * Plain marker placed on the first route point when a taxi reports the same position twice in
     * a row.
     */
    private Marker routeMarker;
    /**
     * Red route polyline. addPointToRoute removes it and adds a new one each time it redraws the
     * route.
     */
    private Polyline routeLine;
    /**
     * useInsika comes from the "Insika_2" preference, which defaults to true. It picks the options
     * menu and the marker title labels, and onCreateView also forces sortByName when it is set.
     */
    private boolean useInsika = false, sortByName = false;
    /**
     * True when onCreateView found no taxis loaded yet. addDynamicMarkersToMap then skips
     * re-enabling spinner events once and clears the flag.
     */
    private boolean initialLoad = false;
    /**
     * Kept across onCreateView calls. It is detached from its old parent before a new view is
     * inflated.
     */
    private View rootView = null;
    /**
     * Position of the last selected marker or map tap. setUpMap zooms to it, and onMapClick
     * ignores a tap exactly on it.
     */
    private LatLng selectedPosition = null;

    /**
     * Created in onResume. onMapClick and onMarkerClick also call it directly with position
     * getCount() to reset the spinner to the prompt.
     */
    AdapterView.OnItemSelectedListener spinnerListener;
    /**
     * Null until route mode or a spinner selection creates it. setUpMap moves the camera to the
     * selection or the centre only while it is null.
     */
    ArrayList<LatLng> routePoints;

    /**
     * The keys "initState" and "options" are written as literals in onSaveInstanceState, and the
     * restore code uses literals equal to these constants.
     */
    private static final String KEY_TASK_ON = "TaskOn", KEY_ON_DEMAND = "OnDemand", KEY_SCREEN_ZOOM = "zoom",
            KEY_SPINNER_SELECTED = "spinner_selection", KEY_SPINNER_SELECTED_NAME = "spinner_item_name";

    /**
     * Requests the map again, clears and redraws the markers through resetMapSetup, then finds the
     * marker whose title serial equals markerInfo.taxiId. In route mode that marker extends the
     * route; otherwise its info window opens.
     */
    public void refreshMap(){
            Log.d(TAG, "refreshMap");
            ignoreSpinnerEvent = false;
            mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
            mapFragment.getMapAsync(this);
            // The map must be redrawn before the lookup, because the loop below searches the
            // taxiMarkers list that resetMapSetup rebuilds.
            resetMapSetup();
            if (markerInfo != null) {
                String selectedId = markerInfo.taxiId;
                Marker selectedMarker = null;
                boolean matchFound = false;
                for (int i = 0; i < taxis.size(); i++) {
                    try {
                        TaxiRecord taxi = new TaxiRecord();
                        taxi = taxis.get(i);
                        // Only taxis with a valid fix have markers, so the others cannot match.
                        if (taxi.getFix().valid) {
                            // String.matches treats selectedId as a regular expression over the
                            // whole serial. Plain alphanumeric ids therefore behave as equality.
                            if (taxi.getSerial().matches(selectedId)) {
                                for (int j = 0; j < taxiMarkers.size(); j++) {
                                    taxiMarkers.get(j).getTitle().indexOf("\n");
                                    try {
                                        // The first title line is split at colons, and info[1] is
                                        // the text after the first colon: "ID:123\nCar:45\n..."
                                        // gives "ID:123", then "123". A line without a colon makes
                                        // info[1] throw, and the catch moves on to the next
                                        // marker.
                                        String[] info = (taxiMarkers.get(j)).getTitle().substring(0, taxiMarkers.get(j).getTitle().indexOf("\n")).split(":");
                                        String taxiIdMarker = info[1].isEmpty() ? "" : info[1];
                                        if (taxiIdMarker.matches(taxi.getSerial())) {
                                            selectedMarker = taxiMarkers.get(j);
                                            matchFound = true;
                                            break;
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();

                                    }

                                }

                            }
                        }
                        // Stops the outer loop once the inner loop has found the marker.
                        if (matchFound) break;

                    } catch (Exception e) {
                        e.printStackTrace();

                    }
                }

                if (selectedMarker != null && matchFound) {
                    if (routeMode) {
                        addPointToRoute(selectedMarker);
                    }
                    else {
                        selectedMarker.showInfoWindow();

                    }
                }
            }
    }
    /**
     * Runs one status fetch at once, builds the self-reposting refreshRunnable, asks the user to
     * enable location when the GPS or network provider is off, and requests the map so that
     * onMapReady follows.
     */
    public void startDataRefresh()
    {

        try {
            // The Runnable is invoked with run() directly, so the first fetch starts synchronously
            // on the calling thread rather than through the handler.
            new Runnable() {
                @Override
                public void run() {

                    // Legacy mode with a cached "brief_cars" file lets the fetch run while
                    // offline, because doInBackground then reads the file.
                    if (NetworkUtils.isOnline(getActivity()) || (DebugFlags.legacyMode && MyApplication.fileExists(getActivity(), "brief_cars"))) {
                        setProgressVisible(true);
                        // execute() runs onPreExecute first, which calls onHide and sets taskOn.
                        // The task then waits in doInBackground until the response arrives.
                        briefDataTask = new BriefStatusTask(FragmentShowMap.this).execute();
                    }
                }
            }.run();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        refreshRunnable = new Runnable() {
            @Override
            public void run() {
                if (NetworkUtils.isOnline(getActivity())) {
                    setProgressVisible(true);
                    briefDataTask = new BriefStatusTask(FragmentShowMap.this).execute();
                    // The repost happens only inside the online branch, so one offline check ends
                    // the periodic refresh.
                    handler.postDelayed(refreshRunnable, refreshIntervalMs);

                }
            }
        };

        LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);

        /* If Location Services & GPS is not active - prompt user to turn it on */
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
        {
            try
            {
                // The dialog is shown when either provider is off. Its OK button opens the system
                // location settings, and touches outside it do not dismiss it.
                AlertDialog.Builder diag = new AlertDialog.Builder(getActivity());

                diag.setTitle("Location Services Not Active");
                diag.setMessage("Please enable Location Services and GPS");
                diag.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int j) {
                        Intent gpsOptionsIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivity(gpsOptionsIntent);
                    }
                });

                Dialog diaDialog = diag.create();
                diaDialog.setCanceledOnTouchOutside(false);
                diaDialog.show();
            }
            catch (Exception e){  e.printStackTrace();   }
        }

        // getMapAsync delivers the map to onMapReady on this fragment.
        mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);

    }
    /**
     * Only coarse location is checked and requested, with request code 1000, which
     * onRequestPermissionsResult matches.
     */
    private boolean hasLocationPermission() {

        int permissionState = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION);
        return permissionState == PackageManager.PERMISSION_GRANTED;
    }
    /**
     * Math.max(2000, 1) evaluates to 2000, so every camera move routed here lasts 2 seconds. Any
     * exception, including one from a null googleMap, is printed and swallowed.
     */
    private void animateCamera(CameraUpdate update, GoogleMap.CancelableCallback callback) {
        try {
            googleMap.animateCamera(update,
                    Math.max(2000, 1), callback);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
    private void requestLocationPermission() {
        requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                1000);
    }
    /**
     * Parcelable pair of the selected taxi's serial (taxiId) and shift id (carId). It lets the
     * selection survive in the saved-state bundle.
     */
    static class MarkerInfo implements Parcelable
    {

      String taxiId , carId;

        /**
         * Reads the strings in the same order writeToParcel writes them; swapping either side
         * would exchange the two ids.
         */
        private MarkerInfo(Parcel in) {
            taxiId = in.readString();
            carId = in.readString();

        }
        public MarkerInfo(String taxiId,String carId)
        {
            this.taxiId = taxiId;
            this.carId = carId;
        }
        /**
         * Bundle.getParcelable uses this creator to rebuild the object from the "options" bundle.
         */
        public static final Parcelable.Creator<MarkerInfo> CREATOR = new Parcelable.Creator<MarkerInfo>() {
            @Override
            public MarkerInfo createFromParcel(Parcel in) {
                return new MarkerInfo(in);
            }

            @Override
            public MarkerInfo[] newArray(int size) {
                return new MarkerInfo[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(taxiId);
            dest.writeString(carId);

        }



    }

    /**
     * Static AsyncTask that performs one status fetch. It reaches the fragment only through the
     * ScreenListener owner (onHide before the fetch, onShow after it) and through the static
     * fields, and it registers itself as its own request callback.
     */
    private static class BriefStatusTask extends AsyncTask<Void, Void, Void> implements MyApplication.RequestListener {
        private MyApplication.ScreenListener owner;
        private MyApplication.RequestListener statusCallback;
        public BriefStatusTask(MyApplication.ScreenListener owner){
            this.owner = owner;
            statusCallback = this;

        }
        /**
         * Builds a JSON body with session, version, cmd and myId, posts it with method 1 (Volley's
         * POST) to the TaxiStatusBrief URL, and routes the answer to onSuccess or onFailure.
         */
        private void fetchBriefStatus()
        {
            {
                if (statusCallback != null)
                    statusCallback.onRequestStarted();
                String tag_json_obj = "json_obj_req";

                Map<String,Object> jsonParams = new HashMap<String,Object>();
                try {
                    // If the stats response lacks "session" or "myId", the JSONException is
                    // printed and the request is still sent with the parameters gathered so far.
                    jsonParams.put("session",MyApplication.getStatsResponse().getString("session"));
                    jsonParams.put("version",appVersionCode);
                    jsonParams.put("cmd" , "TaxiStatusBrief");
                    jsonParams.put("myId",MyApplication.getStatsResponse().getInt("myId"));

                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
                serverUrl = MyApplication.buildServerUrl("TaxiStatusBrief");
                Request<JSONObject> jsObjectRequest = new JsonObjectRequest(
                        1, serverUrl, new JSONObject(jsonParams),
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                Log.d(TAG, response.toString());
                                if (statusCallback != null)
                                    statusCallback.onSuccess(response);
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        if (error == null)
                            Log.d(TAG, "voley error = " + "null");

                        VolleyLog.d(MyApplication.TAG, "Error: " + error.getMessage());
                        if (statusCallback != null)
                            statusCallback.onFailure(error);
                    }
                }
                );
                // Caching is off, so each periodic poll reaches the server.
                jsObjectRequest.setShouldCache(false);
                // Adding request to request queue
                MyApplication.getInstance().addToRequestQueue(jsObjectRequest,tag_json_obj);

            }

        }
        /**
         * In legacy mode it loads the cached file into the cars list; otherwise it queues the
         * network request. It then sleeps in 10 ms steps while taskOn is set, so onPostExecute,
         * and with it owner.onShow, runs only after onSuccess or onFailure has cleared the flag.
         */
        @Override
        protected Void doInBackground(Void... params) {
            if (DebugFlags.legacyMode)
            {

                // Cleared before reading the file because no network callback will clear it in
                // legacy mode, so the wait loop below ends at once.
                taskOn = false;
                JSONObject carsList = null;
                try {
                    String json = MyApplication.readFile(MyApplication.getAppContext(), "brief_cars");
                    if (json != null) {
                        carsList = new JSONObject(json);
                        MyApplication.setCarsList(carsList);
                    }
                } catch (JSONException jsone) {
                    jsone.printStackTrace();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            else
            {
                fetchBriefStatus();
            }

            // onHide set taskOn to true in onPreExecute, before this method started, so in network
            // mode the loop waits for a callback.
            while (taskOn)
            {
                try
                {
                    Thread.sleep(10);
                }
                catch (InterruptedException e)
                {
                    // cancel(true) from onFailure interrupts this sleep, and clearing the flag
                    // ends the loop.
                    e.printStackTrace();
                    taskOn = false;
                }

            }


            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // Runs on the main thread, where onShow redraws the map from the newly stored cars
            // list.
            owner.onShow();
        }

        /**
         * Cancels the task with an interrupt, drops pending requests tagged "json_obj_req" and
         * clears taskOn. Because the task is cancelled, onPostExecute does not run and the map
         * keeps its previous markers.
         */
        @Override
        public void onFailure(VolleyError error) {
            if (briefDataTask != null && taskOn)
            {
                briefDataTask.cancel(true);
                MyApplication.getInstance().cancelPendingRequests("json_obj_req");
                taskOn = false;
            }
            setProgressVisible(false);

        }

        @Override
        public void onRequestStarted() {

        }

        /**
         * A response whose cmd is "error" in any letter case only clears taskOn. Any other
         * response becomes the cars list, and demo accounts also save it to "brief_cars", the file
         * legacy mode reads.
         */
        @Override
        public void onSuccess(JSONObject response) {
            JSONObject carsList = response;
            try {
                if (response.getString("cmd").toLowerCase().matches("error")) {
                    taskOn = false;
                    return;
                }
                MyApplication.setCarsList(carsList);
                if (MyApplication.isDemoAccount())
                    MyApplication.saveFile(MyApplication.getAppContext(), response.toString(), "brief_cars");
                taskOn = false;
            } catch (Exception e) {
                e.printStackTrace();
                taskOn = false;
            }
            // Hides the progress here only for on-demand fetches. For periodic ones, onShow hides
            // it after the redraw.
            if (onDemand)
            {
                setProgressVisible(false);
                onDemand = false;
            }

        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Sets taskOn through onHide on the main thread before doInBackground starts its wait.
            owner.onHide();

        }
    }
    /**
     * Array adapter whose last element is a prompt string. The rest of the fragment selects index
     * getCount() to mean "no taxi"; with items [A, B, prompt], getCount() is 2 and index 2 is the
     * prompt.
     */
    public static class PromptSpinnerAdapter extends ArrayAdapter<String> {

        public PromptSpinnerAdapter(Context context, List<String> objects, int textres) {
            super(context, textres, objects);
        }

        // the last item is the prompt and is not listed
        @Override
        public int getCount() {
            int count = super.getCount();
            // An empty list stays at 0, which is the case when no prompt was added because there
            // were no taxis.
            return  count>0 ? count-1 : count;
        }

    }
    /**
     * Shows or removes the indeterminate progress view on the refresh menu item. It does nothing
     * until onCreateOptionsMenu has stored the menu.
     */
    public static void setProgressVisible(boolean  enabled)
    {
        if (optionsmenu !=null) {
            MenuItem menuItem = optionsmenu.findItem(R.id.action_menuRefresh);
            if (menuItem != null) {
                if (enabled) {
                    menuItem.setActionView(R.layout.actionbar_indeterminate_progress);

                } else {
                    menuItem.setActionView(null);

                }
            }
        }

    }
    public interface OnShowMapFragmentListener {
        void showDriverDetails(String taxiId,String state);
        void onMapDataReady();
    }


    /**
     * Play services connection results are received but not acted on.
     */
    @Override
    public void onConnectionFailed(ConnectionResult result) {

    }

    @Override
    public void onConnectionSuspended(int cause) {

    }

    @Override
    public boolean onNavigationItemSelected(int itemPosition, long itemId) {
        return false;
    }

    @Override
    public void onToggle(boolean state) {

    }

    /**
     * Stores the map and registers listeners only when location permission is held, and asks for
     * it otherwise. It then reconnects apiClient, reloads taxis and picks a marker: the one
     * matching markerInfo, or the taxiToShow record. Finally it centres the camera on that marker
     * and syncs the spinner.
     */
    @Override
    public void onMapReady(GoogleMap map) {
        if (hasLocationPermission()) {
            googleMap = map;
            map.setOnMapClickListener(this);
            googleMap.setOnCameraChangeListener(this);
            // setUpMap runs here only for an explicit taxi argument. Other redraws come through
            // onShow.
            if (taxiToShow != -1)
                setUpMap(true);
            setUpCustomInfoWindow();
        } else {
            requestLocationPermission();
        }
        connectApiClient();
        MyApplication.loadCarRows();
        // Reloaded on each call so the lookup below sees the latest records.
        taxis = MyApplication.getCarRows();
        Marker marker = null;

        if (markerInfo != null && taxiToShow == -1) {
            String selectedId;
            if (sortByName)
                selectedId = markerInfo.carId;
            else
                selectedId = markerInfo.taxiId;
            PreferenceManager.getDefaultSharedPreferences(getActivity());
            boolean foundTaxi = false;
            for (int i = 0; i < taxis.size(); i++) {
                TaxiRecord taxi = new TaxiRecord();
                taxi = taxis.get(i);
                // With sortByName the shift id is compared; otherwise the serial is.
                if (taxi.getFix().valid && (sortByName ? taxi.getShiftId() : taxi.getSerial()).matches(selectedId)) {
                    for (int j = 0; j < taxiMarkers.size(); j++) {
                        // The title holds the serial on line one and the shift id on line two. For
                        // "ID:123\nCar:45\nDriver:7", rest is "Car:45\nDriver:7", and its first
                        // line gives "45".
                        int idx = taxiMarkers.get(j).getTitle().indexOf("\n");
                        if (!sortByName) {
                            String[] info = taxiMarkers.get(j).getTitle().substring(0, taxiMarkers.get(j).getTitle().indexOf("\n")).split(":");
                            if (!(info[1].isEmpty() ? "" : info[1]).matches(selectedId))
                                continue;
                        } else {
                            String rest = taxiMarkers.get(j).getTitle().substring(idx + 1);
                            String[] info = rest.substring(0, rest.indexOf("\n")).split(":");
                            if (!(info[1].isEmpty() ? "" : info[1]).matches(selectedId))
                                continue;
                        }
                        marker = taxiMarkers.get(j);
                        foundTaxi = true;
                        break;
                    }
                }
                if (foundTaxi) break;
            }
            if (marker != null && foundTaxi)
                marker.showInfoWindow();
        } else if (taxiToShow != -1) {
            try {
                TaxiRecord taxi = new TaxiRecord();
                // taxiToShow indexes all records, including those without a valid fix. An
                // out-of-range index throws and is caught here.
                taxi = taxis.get(taxiToShow);
                for (int j = 0; j < taxiMarkers.size(); j++) {
                    try {
                        String[] info = taxiMarkers.get(j).getTitle().substring(0, taxiMarkers.get(j).getTitle().indexOf("\n")).split(":");
                        String taxiIdMarker = info[1].isEmpty() ? "" : info[1];
                        if (taxiIdMarker.matches(taxi.getSerial())) {
                            marker = taxiMarkers.get(j);
                            marker.showInfoWindow();
                            // Records the selection so that later refreshes reselect this taxi
                            // through markerInfo.
                            markerInfo = new MarkerInfo("", "");
                            markerInfo.taxiId = taxi.getSerial();
                            markerInfo.carId = taxi.getShiftId();
                            break;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (googleMap != null && marker != null) {
            CameraUpdate center;
            // Zooms in to 12 only when the current zoom is below 12 and the info window is open;
            // otherwise the zoom is kept. For example, zoom 8 becomes 12 and zoom 15 stays 15.
            if (googleMap.getCameraPosition().zoom < 12.0 && marker.isInfoWindowShown())
                center = CameraUpdateFactory.newLatLngZoom(marker.getPosition(), 12);
            else
                center = CameraUpdateFactory.newLatLng(marker.getPosition());
            try {
                animateCamera(center, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
            selectedPosition = marker.getPosition();
            // Takes the text after the first colon of each spinner label, removes spaces, compares
            // it with the id for the current sort mode and selects the first match.
            for (int i = 0; i < taxiSpinner.getCount(); i++) {
                String[] parts = taxiSpinner.getItemAtPosition(i).toString().split(":");
                parts[1] = parts[1].replace(" ", "");
                if (sortByName ? parts[1].matches(markerInfo.carId) : parts[1].matches(markerInfo.taxiId)) {
                    taxiSpinner.setSelection(i);
                    break;
                }
            }
        }
        if (focusMarker != null) {
            try {
                CameraUpdate defaultCenter;
                // Below zoom 4 the camera goes to 17 around the focus marker; otherwise only the
                // centre changes.
                if (googleMap.getCameraPosition().zoom < 4.0)
                    defaultCenter = CameraUpdateFactory.newLatLngZoom(focusMarker.getPosition(), 17);
                else
                    defaultCenter = CameraUpdateFactory.newLatLng(focusMarker.getPosition());
                try {
                    animateCamera(defaultCenter, null);
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }

        // Cleared so that later callbacks select through markerInfo instead of the argument index.
        taxiToShow = -1;
        // The progress stays visible while a fetch is still in flight.
        if (!taskOn)
            setProgressVisible(false);
    }

    @Override
    public void onMapLoaded() {
        Log.d(TAG,"OnMapLoaded");
        MyApplication.loadCarRows();
        taxis = MyApplication.getCarRows();
        Marker marker = null ;

        // taxiToShow of -1 means the selection comes from markerInfo; any other value means the
        // index argument.
        if (markerInfo != null && taxiToShow == -1) {
            String selectedId;
            if (sortByName)
            {
                selectedId = markerInfo.carId;

            }
            else
            {
                selectedId = markerInfo.taxiId;
            }
            boolean foundTaxi = false;
            for (int i = 0; i < taxis.size(); i++) {
                try {
                    TaxiRecord taxi = new TaxiRecord();
                    taxi = taxis.get(i);
                    if (taxi.getFix().valid) {
                        String toCompare;
                        if (sortByName)
                        {
                            toCompare = taxi.getShiftId();
                        }
                        else
                        {
                            toCompare = taxi.getSerial();
                        }
                        if (toCompare.matches(selectedId)) {
                            for (int j = 0; j < taxiMarkers.size(); j++) {
                                // idx marks the end of the first title line, so rest starts at the
                                // shift-id line.
                                int idx = (taxiMarkers.get(j)).getTitle().indexOf("\n");
                                try {
                                    String[] info = (taxiMarkers.get(j)).getTitle().substring(0, taxiMarkers.get(j).getTitle().indexOf("\n")).split(":");
                                    String taxiIdMarker = info[1].isEmpty() ? "" : info[1];
                                    String rest = (taxiMarkers.get(j)).getTitle().substring(idx + 1);
                                    info = rest.substring(0, rest.indexOf("\n")).split(":");
                                    String shiftMarker = info[1].isEmpty() ? "" : info[1];
                                    // Either title field may match. An empty toCompare is
                                    // rejected, so a taxi without that id cannot match a marker
                                    // whose field is also empty.
                                    if ((shiftMarker.matches(toCompare) || taxiIdMarker.matches(toCompare))
                                            && !toCompare.matches(""))
                                    {
                                        marker = taxiMarkers.get(j);
                                        foundTaxi = true;
                                        break;

                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();

                                }
                            }
                        }
                    }
                    // Stops at the first matching taxi once its marker is found.
                    if (foundTaxi) break;

                } catch (Exception e) {
                    // skip this taxi
                }
            }
            if (marker != null && foundTaxi) {
                if (routeMode) {
                    addPointToRoute(marker);
                }
                else {
                    marker.showInfoWindow();
                }
            }
        } else {
            try {
                if (taxiToShow != -1) {
                    TaxiRecord taxi = new TaxiRecord();
                    // Index into all records. A bad index throws and the outer catch ends the
                    // lookup with no marker.
                    taxi = taxis.get(taxiToShow);
                    for (int j = 0; j < taxiMarkers.size(); j++) {
                        taxiMarkers.get(j).getTitle().indexOf("\n");
                        try {
                            String[] info = (taxiMarkers.get(j)).getTitle().substring(0, taxiMarkers.get(j).getTitle().indexOf("\n")).split(":");
                            String taxiIdMarker = info[1].isEmpty() ? "" : info[1];
                            if (taxiIdMarker.matches(taxi.getSerial())) {
                                marker = taxiMarkers.get(j);
                                if (routeMode)
                                {
                                    addPointToRoute(marker);
                                }
                                else
                                {
                                    marker.showInfoWindow();
                                }
                                // Stores the taxi as the selection so later refreshes keep showing
                                // it.
                                markerInfo = new MarkerInfo("","");
                                markerInfo.taxiId = taxi.getSerial();
                                markerInfo.carId = taxi.getShiftId();
                                break;
                            }

                        } catch (Exception e) {
                            e.printStackTrace();

                        }
                    }

                }


            } catch (Exception e) {


            }
        }
        if (googleMap!=null && marker!=null) {
            CameraUpdate center;
            CameraPosition position = googleMap.getCameraPosition();

            // Same rule as in onMapReady, with a threshold of 16. For example, zoom 14 becomes 16 and
            // zoom 18 is kept.
            if (position.zoom < 16.0 && marker.isInfoWindowShown() )
                center =
                        CameraUpdateFactory.newLatLngZoom(marker.getPosition(), 16);
            else
                center = CameraUpdateFactory.newLatLng(marker.getPosition());

            try {


                animateCamera(center,null);
            } catch (Exception e) {
                e.printStackTrace();

            }
            selectedPosition = marker.getPosition();
            // Here the whole spinner label is compared with the id, while onMapReady compares only
            // the text after the colon.
            for (int i = 0; i < taxiSpinner.getCount(); i++) {
                if (sortByName) {
                    String opa = taxiSpinner.getItemAtPosition(i).toString();
                    if (opa.matches(markerInfo.carId)) {
                        taxiSpinner.setSelection(i);
                        break;
                    }
                } else {
                    String opa = taxiSpinner.getItemAtPosition(i).toString();
                    if (opa.matches(markerInfo.taxiId)) {
                        taxiSpinner.setSelection(i);
                        break;
                    }
                }
            }

        }
        if (focusMarker != null) {
            try {
                CameraUpdate defaultCenter;
                CameraPosition position = googleMap.getCameraPosition();
                if (position.zoom < 4.0)
                    defaultCenter =
                            CameraUpdateFactory.newLatLngZoom(focusMarker.getPosition(), 17);
                else
                    defaultCenter = CameraUpdateFactory.newLatLng(focusMarker.getPosition());
                try {

                    animateCamera(defaultCenter,null);

                } catch (Exception e1) {
                    e1.printStackTrace();

                }
            } catch (Exception e1) {
                e1.printStackTrace();
            }




        }

        // Cleared so later callbacks fall back to markerInfo.
        taxiToShow = -1;
            if (!taskOn)
            setProgressVisible(false);

    }
    @Override
    public void onMapClick(LatLng point) {
        // Removed before any other check, so even an ignored tap clears the route marker.
        if (routeMarker!=null)
            routeMarker.remove();
        if (selectedPosition!=null) {
            if ((point.latitude==selectedPosition.latitude) && (point.longitude==selectedPosition.longitude) ) return;
            if (routePoints!=null) {
                routePoints.clear();
                if (routeLine!=null)
                    routeLine.remove();
                if (routeMarker!=null)
                    routeMarker.remove();
            }
            // Recorded before the early returns below, so the tap becomes the selected position
            // even when there is no spinner or no selection to reset.
            selectedPosition = point;
            markerInfo = null;
            taxiToShow=-1;
            if (taxiSpinner==null) return;
            if (spinnerSelection == -1) return;
            // The prompt name is set before the listener is called, so the listener's prompt
            // checks see "no taxi" for this call.
            selectedItemName = MyApplication.getAppContext().getResources().getString(R.string.car_prompt);
            // Calls the listener directly with the prompt index getCount() and id -1, then moves
            // the spinner there as well.
            spinnerListener.onItemSelected(taxiSpinner, taxiSpinner.getSelectedView(), taxiSpinner.getCount(), -1L);
            spinnerSelection = taxiSpinner.getCount();
            taxiSpinner.setSelection(taxiSpinner.getCount());


        }
        else
        {
            if (routePoints!=null) {
                routePoints.clear();
                if (routeLine!=null)
                    routeLine.remove();
                if (routeMarker!=null)
                    routeMarker.remove();
            }
            selectedPosition = point;
            markerInfo = null;
            taxiToShow = -1;
            if (taxiSpinner == null) return;
            if (spinnerSelection == -1) return;
            selectedItemName = MyApplication.getAppContext().getResources().getString(R.string.car_prompt);
            spinnerListener.onItemSelected(taxiSpinner, taxiSpinner.getSelectedView(), taxiSpinner.getCount(), -1L);
            spinnerSelection = taxiSpinner.getCount();
            taxiSpinner.setSelection(taxiSpinner.getCount());
        }

    }

    /**
     * Location.bearingTo returns the initial bearing in degrees east of true north.
     */
    private float bearingBetween(LatLng latLng1, LatLng latLng2) {
        return toLocation(latLng1).bearingTo(toLocation(latLng2));
    }

    private Location toLocation(LatLng latLng) {
        // The provider string is only a label; it is needed here just to build a Location for
        // bearingTo.
        Location location = new Location("someLoc");
        location.setLatitude(latLng.latitude);
        location.setLongitude(latLng.longitude);
        return location;
    }

    /**
     * Centres the camera on the newest route point with a 45-degree tilt at the current zoom. With
     * two or more points, the bearing points from the previous point to this one, so the map turns
     * toward the direction of travel.
     */
    private void displayPointsOnMap(LatLng center) {
        Log.d(TAG, "displayPointsOnMap");

        // A null centre leaves the camera unchanged.
        if (center==null) return;
        CameraPosition.Builder builder = null;
        if(routePoints.size()>1)
        {
            LatLng temp = new LatLng(center.latitude,center.longitude);
            // The previous point is the entry just before the first occurrence of center in
            // routePoints.
            LatLng last = new LatLng(routePoints.get(routePoints.indexOf(center)-1).latitude,routePoints.get(routePoints.indexOf(center)-1).longitude);

           builder = new CameraPosition.Builder()
                    .target(center)
                .tilt(45f).bearing(bearingBetween(last,temp));
        }
        else
        {
            builder = new CameraPosition.Builder()
                    .target(center)
                    .tilt(45f);
        }
        CameraPosition cameraPosition = builder.
                zoom(googleMap.getCameraPosition().zoom)
                .build();

        try {
            // Animate the change in camera view over 1 second
            googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition),
                    1000, null);
        } catch (Exception e) {
            e.printStackTrace();
        }



    }
    /**
     * Works only in route mode with an existing list. A position different from the last point is
     * appended and the camera recentred; a repeated position instead places a plain marker on the
     * route's first point. The polyline is then redrawn from all points.
     */
    private void addPointToRoute(Marker marker)
    {
        try {
         LatLng center = marker.getPosition();
            // addPointToRoute is also called from the info-window adapter and the refresh paths,
            // so this guard keeps them from drawing outside route mode.
            if ((routePoints == null) || (!routeMode)) return;

            if (routePoints.size()>0) {
                // do not allow duplicate geopoints
                if ((routePoints.get(routePoints.size() - 1).latitude == center.latitude) && (routePoints.get(routePoints.size() - 1).longitude == center.longitude)) {
                    MarkerOptions markerOptions = new MarkerOptions();
                    markerOptions.position(routePoints.get(0));
                    if (routeMarker != null)
                        routeMarker.remove();
                    // Adding Marker on the Google Map
                    routeMarker = googleMap.addMarker(markerOptions);

                } else {

                    routePoints.add(center);
                    displayPointsOnMap(center);
                }
            }
            else
            {
                // The first point also gets a plain marker, which no field keeps, so only
                // googleMap.clear() removes it.
                routePoints.add(center);
                displayPointsOnMap(center);
                MarkerOptions markerOptions = new MarkerOptions();
                markerOptions.position(center);
                // Adding Marker on the Google Map
                googleMap.addMarker(markerOptions);
            }

            // Each call replaces the old polyline with a new 3-pixel red line through every point,
            // so the drawing always matches routePoints.
            PolylineOptions options = new PolylineOptions();
            options.color(Color.RED);
            options.width(3);
            options.addAll(routePoints);
            if (routeLine != null)
                routeLine.remove();
            routeLine = googleMap.addPolyline(options);

        }
        catch (NullPointerException npe) {
            npe.printStackTrace();
        }


        catch (Exception e){
            e.printStackTrace();

        }
    }
    @Override
    public boolean onMarkerClick(final Marker marker) {

        // clean previous road
        if (routeMarker!=null)
            routeMarker.remove();
        // Clearing the selection first means the dialog's buttons rebuild markerInfo from this
        // marker's title.
        markerInfo = null;
        taxiToShow=-1;
        if (taxiSpinner!=null)
        {
            // clean spinner selection
            if (spinnerSelection != -1) {
                // Resets the spinner to the prompt in the same way onMapClick does.
                selectedItemName = MyApplication.getAppContext().getResources().getString(R.string.car_prompt);
                spinnerListener.onItemSelected(taxiSpinner, taxiSpinner.getSelectedView(), taxiSpinner.getCount(), -1L);
                spinnerSelection = taxiSpinner.getCount();
                taxiSpinner.setSelection(taxiSpinner.getCount());
            }
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getResources().getString(R.string.sel_menu))
                .setNegativeButton(getResources().getString(R.string.driver_route), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {

                        if (routePoints!=null) {
                            routePoints.clear();
                            if (routeLine!=null)
                                routeLine.remove();
                            if (routeMarker!=null)
                                routeMarker.remove();
                        }
                        else
                        {
                            routePoints = new ArrayList<LatLng>();
                        }
                        selectedPosition = marker.getPosition();
                        // Must be set before addPointToRoute, which returns at once outside route
                        // mode.
                        routeMode = true;
                        addPointToRoute(marker);
                        if (markerInfo == null)
                            markerInfo = new MarkerInfo("","");
                        try {

                            // Line one of the title carries the serial and line two the shift id;
                            // each value is the text after the first colon.
                            String[] infoString = marker.getTitle().split("\n");
                            String info[] = infoString[0].split(":");
                            markerInfo.taxiId = info[1];
                            markerInfo.taxiId.replace(" ", "");

                            info = infoString[1].split(":");
                            // A second line without a colon leaves the shift id empty.
                            if (info.length > 1)
                                markerInfo.carId = info[1];
                            else
                                markerInfo.carId = "";
                            markerInfo.carId.replace(" ", "");
                            selectedPosition = marker.getPosition();
                            try {
                                googleMap.animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
                            } catch (Exception e) {
                                e.printStackTrace();

                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Finds the record with this serial, then the spinner label that, after a
                        // fixed number of leading characters for each sort mode, matches the id. A
                        // label shorter than that throws, and the catch ends the search for that
                        // record.
                        for (int j = 0; j < taxis.size(); j++) {
                            try {
                                if (taxis.get(j).getFix().valid) {
                                    TaxiRecord rec = new TaxiRecord();
                                    try {
                                        rec = taxis.get(j);
                                        if (rec.getSerial().matches(markerInfo.taxiId)) {
                                            for (int k = 0; k < taxiSpinner.getCount(); k++) {
                                                if (sortByName) {
                                                    String opa = taxiSpinner.getItemAtPosition(k).toString();
                                                    if (opa.substring(7).matches(markerInfo.carId)) {
                                                        taxiSpinner.setSelection(k);
                                                        break;
                                                    }
                                                } else {
                                                    String opa = taxiSpinner.getItemAtPosition(k).toString();
                                                    if (opa.substring(9).matches(markerInfo.taxiId)) {
                                                        taxiSpinner.setSelection(k);
                                                        break;
                                                    }
                                                }
                                            }
                                        }

                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                    }
                })
                .setPositiveButton(getResources().getString(R.string.driver_details), new DialogInterface.OnClickListener() {


                    // Leaves route mode, clears the route, stores the marker as the selection,
                    // syncs the spinner and then plays a bounce animation on the marker.
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        if (routePoints!=null) {
                            routePoints.clear();
                            if (routeLine!=null)
                                routeLine.remove();
                            if (routeMarker!=null)
                                routeMarker.remove();
                        }
                        routeMode = false;
                        Log.d(TAG, "onMarkerClick");

                        if (markerInfo == null)
                            markerInfo = new MarkerInfo("","");
                        try {

                            String[] infoString = marker.getTitle().split("\n");
                            String info[] = infoString[0].split(":");
                            markerInfo.taxiId = info[1];
                            markerInfo.taxiId.replace(" ", "");

                            info = infoString[1].split(":");
                            if (info.length > 1)
                                markerInfo.carId = info[1];
                            else
                                markerInfo.carId = "";
                            markerInfo.carId.replace(" ", "");
                            selectedPosition = marker.getPosition();
                            try {
                                googleMap.animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
                            } catch (Exception e) {
                                e.printStackTrace();

                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        for (int j = 0; j < taxis.size(); j++) {
                            try {
                                if (taxis.get(j).getFix().valid) {
                                    TaxiRecord rec = new TaxiRecord();
                                    try {
                                        rec = taxis.get(j);
                                        if (rec.getSerial().matches(markerInfo.taxiId)) {
                                            for (int k = 0; k < taxiSpinner.getCount(); k++) {
                                                if (sortByName) {
                                                    String opa = taxiSpinner.getItemAtPosition(k).toString();
                                                    if (opa.substring(7).matches(markerInfo.carId)) {
                                                        taxiSpinner.setSelection(k);
                                                        break;
                                                    }
                                                } else {
                                                    String opa = taxiSpinner.getItemAtPosition(k).toString();
                                                    if (opa.substring(9).matches(markerInfo.taxiId)) {
                                                        taxiSpinner.setSelection(k);
                                                        break;
                                                    }
                                                }
                                            }
                                        }

                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        // Re-runs every 16 ms for 1500 ms. z falls from 1 to 0 along a
                        // BounceInterpolator, and the anchor's vertical value 1 + 2z lifts the
                        // icon up to two icon heights above its point. At 0 ms the anchor is 3.0;
                        // at 1500 ms z is 0, the anchor is back at 1.0 (bottom centre) and no
                        // further post is made.
                        final Handler handler1 = new Handler();
                        final long startTime = SystemClock.uptimeMillis();
                        final long duration = 1500;
                        final Interpolator interpolator = new BounceInterpolator();
                        handler1.post(new Runnable() {
                            @Override
                            public void run() {
                                long elapsed = SystemClock.uptimeMillis() - startTime;
                                // Math.max clamps z at 0 once elapsed time passes the duration,
                                // which also ends the reposting.
                                float z = Math.max(1
                                        - interpolator.getInterpolation(
                                        (float) elapsed / duration),
                                        0);
                                marker.setAnchor(0.5f, 1.0f + 2 * z);

                                // Post again 16ms later.
                                if (z > 0.0) {
                                    handler1.postDelayed(this, 16);
                                }
                            }
                        });


                    }
                });


        builder.create().show();
        return true;
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        Log.d(TAG, "onInfoWindowClick");

        String state;
        if (markerInfo == null)
        {
            markerInfo = new MarkerInfo("","");
            String[] infoString = marker.getTitle().split("\n");
            String info[] = infoString[0].split(":");
            markerInfo.taxiId = info[1];
            markerInfo.taxiId.replace(" ","");

            info = infoString[1].split(":");
            if (info.length>1)
                markerInfo.carId = info[1];
            else
                markerInfo.carId = "";
            markerInfo.carId.replace(" ","");

            // The state is the snippet text after the first colon up to the first newline:
            // "Status:Free\nUpdate:..." splits into "Free\nUpdate", whose first line is "Free".
            info = marker.getSnippet().split(":");
            state = info[1].split("\n")[0];
            state.replace(" ","");

        }
        else
        {
            String[] info = marker.getSnippet().split(":");
            state = info[1].split("\n")[0];
            state.replace(" ", "");
        }
            try {

                // If the stats response has no "language" key, this throws, the mapping below is
                // skipped, and state stays as the localized text.
                MyApplication.getStatsResponse().getString("language");

                // Maps the localized closed and free strings back to the codes "CLOSED" and
                // "FREE". Every other text, including the unknown label, becomes "HIRED".
                if (state.matches(MyApplication.getAppContext().getString(R.string.taxi_state_closed))) {
                    state = "CLOSED";
                } else if (state.matches(MyApplication.getAppContext().getString(R.string.taxi_state_free))) {
                    state = "FREE";
                } else {
                    state = "HIRED";
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

        mListener.showDriverDetails(markerInfo.taxiId,state);
    }

    @Override
    public void onConnected(Bundle data) {
    }

    @Override
    public void onShow() {
        taskOn = false;
        try {
            setUpMapWhenReady();
            connectApiClient();
            apiClient.connect();
            setProgressVisible(false);

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void onHide() {
        taskOn = true;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode,permissions,grantResults);
        // Matches the request code used by requestLocationPermission. An empty result, as when the
        // request is interrupted, is ignored.
        if (requestCode == 1000 && grantResults != null && grantResults.length > 0) {
            if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(getActivity(),
                        getResources().getString(R.string.permission_denied_location),
                        Toast.LENGTH_SHORT).show();
            }
            else
            {
                // The first grant starts the fetch cycle, which onActivityCreated skipped while
                // permission was missing.
                startDataRefresh();
            }
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        locationClient = LocationServices.getFusedLocationProviderClient(getActivity());
        setHasOptionsMenu(true);
        // Retaining the instance keeps fields such as taxis, spinnerItems and rootView across
        // configuration changes.
        setRetainInstance(true);
        // getArguments() is used without a null check, so the fragment must be created with
        // arguments.
        taxiToShow = getArguments().getInt("TaxiToShow", -1);
        if (savedInstanceState != null) {
            // Reads the nested "options" bundle written by onSaveInstanceState.
            markerInfo = savedInstanceState.getBundle("options").getParcelable("markerInfo");
        }
        if (!hasLocationPermission())
            requestLocationPermission();
    }

    @Override
    public void onActivityCreated(Bundle instance) {
        super.onActivityCreated(instance);

        try {
            // Keeps the screen on while the map is shown. The flag is cleared again in onDestroyView.
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // Only when starting
        if (instance == null)
        {
            // Without permission the fetch waits for onRequestPermissionsResult to call
            // startDataRefresh.
            if (hasLocationPermission())
            startDataRefresh();
        }

        if (instance==null)
        {
            // Also retains the child map fragment on first creation.
            if (mapFragment!=null)
                mapFragment.setRetainInstance(true);
        }
        else {
            // These keys must equal the KEY_ constants used by onSaveInstanceState.
            taskOn = instance.getBoolean("TaskOn");
            onDemand = instance.getBoolean("OnDemand");
            Bundle options = instance.getBundle("options");
            // Restores the selection so that onMapReady can reselect its marker.
            markerInfo = options.getParcelable("markerInfo");


            // On recreation the map is requested again, and onMapReady reselects the saved taxi.
            if (mapFragment!=null)
                mapFragment.getMapAsync(this);
            needsInitialZoom = instance.getBoolean("initState");
        }

        Bundle args = getArguments();

        if (args != null) {
            // "options_number" indexes the drawer titles array, and the value sets the activity
            // title. The host must be a MainActivity for the action-bar cast.
            int i =  args.getInt("options_number");
            String title = FragmentShowMap.this.getResources().getStringArray(R.array.drawer_options_array_titles)[i];
            getActivity().setTitle(title);
            androidx.appcompat.app.ActionBar actionBar = ((MainActivity) getActivity()).getSupportActionBar();
            if (actionBar != null) {
                actionBar.setIcon(getActivity().getApplicationContext().getDrawable(R.drawable.ic_marker_icon_car));

            }

        }
        new Runnable() {
            @Override
            public void run() {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                    }
                }, 500);
            }
        }.run();
    }
    // option menu creator and manager
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu resource depends on useInsika. The menu is stored so setProgressVisible can
        // find the refresh item later.
        inflater.inflate((useInsika)? R.menu.fragment_overview : R.menu.menu_map, menu);
        optionsmenu = menu;

        // Restores the progress view when the menu is rebuilt while a fetch is still running.
        if ((briefDataTask != null) && (taskOn))
        {
            if (menu !=null)
            {
                MenuItem menuItem = optionsmenu.findItem(R.id.action_menuRefresh);
                if (menuItem != null) {
                        menuItem.setActionView(R.layout.actionbar_indeterminate_progress);

                }
            }
        }
        super.onCreateOptionsMenu(menu,inflater);


    }

    /**
     * Installs an adapter that keeps the default window frame, since getInfoWindow returns null,
     * and fills the contents from info_window_layout using the marker's title, snippet and
     * position.
     */
    private void setUpCustomInfoWindow()
    {
        Log.d(TAG,"setUpCustomInfoWindow");
      googleMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
            @Override
            public View getInfoWindow(Marker marker) {
                return null;
            }

            @Override
            public View getInfoContents(Marker marker) {
                View v = null;
                try {
                    Log.d(TAG, "getInfoContents");
                    LayoutInflater mInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    v = mInflater.inflate(MyApplication.getAppContext().getResources().getLayout(R.layout.info_window_layout), null);
                    LatLng info = marker.getPosition();
                    // Opening an info window in route mode also adds the marker's position to the
                    // route.
                    if (routeMode)
                        addPointToRoute(marker);
                    ((TextView) v.findViewById(R.id.tv_Title)).setText(marker.getTitle());


                    TextView stat = (TextView) v.findViewById(R.id.tv_Status);
                    stat.setText(marker.getSnippet());

                    TextView date = (TextView) v.findViewById(R.id.tv_Date);
                    // The snippet's first line is the status and its second line is
                    // "label:timestamp". With exactly two parts after the colon split, the second
                    // part is the compact timestamp.
                    String toks[] = marker.getSnippet().split("\n");
                    stat.setText(toks[0]);

                    toks = toks[1].split(":");
                    String timeString = "";
                    if (toks.length == 2) {
                        timeString = toks[1];
                    }
                    // The label keeps its colon, and the converted time is appended to it below.
                    String temp = toks[0] + ":";
                    date.setText(temp);
                    SimpleDateFormat dfs = new SimpleDateFormat(FormatUtils.dateTimeSecondsPattern());
                    if (!timeString.matches("")) {
                        Date receivedDate;


                        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
                        try {
                            // The timestamp uses the compact yyyyMMddHHmmss pattern and is parsed
                            // in the device's default time zone.
                            receivedDate = new SimpleDateFormat("yyyyMMddHHmmss").parse(timeString);
                            // "utc" from the stats response is an hour offset added to the
                            // received hour.
                            int offset = MyApplication.getStatsResponse().getInt("utc");
                            Calendar c = Calendar.getInstance();
                            c.setTime(receivedDate);
                            // Daylight saving is judged by the device's default time zone for the
                            // received time, and it adds one more hour to the offset.
                            boolean isDST = c.getTimeZone().inDaylightTime(receivedDate);

                            String countryCode = sp.getString("ip_address_server", "");
                            boolean insika = sp.getBoolean("Insika_2", true);
                            int urlServerId = sp.getInt("URL_SERVER_ID", 1);

                            // no daylight saving correction for these servers
                            if ((countryCode.matches("TR")) || (insika && urlServerId == 3)) {
                                isDST = false;
                            }

                            if (isDST) {
                                offset += 1;
                            }

                            // Shifts the hour by hand and moves the day when it wraps: hour 22
                            // with offset 2 plus daylight saving gives 25, which becomes hour 1 on
                            // the next day of the year. The lenient Calendar rolls a day past the
                            // year's end into the next year.
                            int hour = c.get(Calendar.HOUR_OF_DAY);
                            int newhour = hour + offset;
                            if ((newhour > 23) || (newhour < 0)) {
                                int day = c.get(Calendar.DAY_OF_YEAR);
                                if (newhour > 23) {
                                    newhour -= 24;
                                    c.set(Calendar.DAY_OF_YEAR, day + 1);
                                } else if (newhour < 0) {
                                    c.set(Calendar.DAY_OF_YEAR, day - 1);
                                    newhour += 24;

                                }

                            }
                            c.set(Calendar.HOUR_OF_DAY, newhour);
                            timeString = dfs.format(c.getTime());
                            date.setText(temp + timeString);
                        } catch (ParseException e) {
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    TextView lat = (TextView) v.findViewById(R.id.tv_lat);
                    TextView lng = (TextView) v.findViewById(R.id.tv_lng);

                    // Latitude and longitude are appended to their localized labels as raw
                    // doubles.
                    lat.setText(MyApplication.getAppContext().getResources().getString(R.string.latitude) + info.latitude);
                    lng.setText(MyApplication.getAppContext().getResources().getString(R.string.longitude) + info.longitude);

                } catch (Exception e) {
                    e.printStackTrace();
                }

                return v;
            }
        });

    }
    private void setUpMapWhenReady() {

        // A null map, for example after onDestroyView, makes the fragment request it again instead of setting
        // it up.
        if (googleMap == null)
            mapFragment.getMapAsync(this);
        else
        {
            // With a map and permission, the listeners are registered again and setUpMap(true)
            // rebuilds the markers and spinner.
            if (hasLocationPermission())
            {
                googleMap.setOnCameraChangeListener(this);
                googleMap.setOnMapClickListener(this);
                setUpMap(true);
            }
            else
            {
                requestLocationPermission();
            }
        }
        // The info window adapter is installed again on every call that has a map.
        if (googleMap != null) {
            try {
                setUpCustomInfoWindow();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Like setUpMapWhenReady, but it clears the map first and does nothing when the map is null,
     * without requesting it again.
     */
    private void resetMapSetup() {

        if (googleMap != null)
        {
            // clear() removes every marker and polyline, the route drawing included. setUpMap then
            // rebuilds the taxi markers.
            googleMap.clear();

            if (hasLocationPermission())
            {
                googleMap.setOnCameraChangeListener(this);
                googleMap.setOnMapClickListener(this);
                setUpMap(true);
            }
            else
            {
                requestLocationPermission();
            }
        }
        if (googleMap != null) {
            try {
                setUpCustomInfoWindow();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Enables zoom controls and the compass, optionally rebuilds markers and spinner, and
     * registers the marker, info window and map-loaded callbacks. It then places the camera: the
     * first time with no selection it fits all markers; otherwise, while no route list exists, it
     * zooms to the selection or the centre.
     */
    private void setUpMap(boolean doDataRefresh)
    {
        Log.d(TAG, "setUpMap");

        googleMap.getUiSettings().setZoomControlsEnabled(true);
        googleMap.getUiSettings().setCompassEnabled(true);

        if (doDataRefresh)
        {
            addDynamicMarkersToMap();
        }

        googleMap.setOnMarkerClickListener(this);
        googleMap.setOnInfoWindowClickListener(this);
        // onMapLoaded therefore runs when the map finishes loading and performs the marker
        // selection and zoom.
        googleMap.setOnMapLoadedCallback(this);

        if ((needsInitialZoom)&&(selectedPosition ==null)) {
            // only do initial zoom once after startup
            needsInitialZoom = false;
            // The fit waits for a global layout pass, because a bounds update needs the map view
            // to have a size.
            final View root = mapFragment.getView();
            if (root.getViewTreeObserver().isAlive()) {
                root.getViewTreeObserver().addOnGlobalLayoutListener(
                        new ViewTreeObserver.OnGlobalLayoutListener() {
                            @SuppressLint("NewApi")
                            @Override
                            public void onGlobalLayout() {
                                // With no marker list the listener stays registered and tries
                                // again on the next layout.
                                if (taxiMarkers != null) {
                                    LatLngBounds.Builder builder = new LatLngBounds.Builder();
                                    for (int i = 0; i < taxiMarkers.size(); i++) {
                                        builder.include(taxiMarkers.get(i).getPosition());
                                    }
                                    LatLngBounds bounds = null;
                                    try {

                                        // build() throws when no position was included. The catch
                                        // then leaves the listener registered, so the fit is
                                        // retried on a later layout.
                                        bounds = builder.build();
                                        root.getViewTreeObserver()
                                                .removeOnGlobalLayoutListener(this);

                                        {
                                            if (taxiMarkers.size() > 0) {
                                                bounds = builder.build();
                                                animateCamera(
                                                        CameraUpdateFactory
                                                                .newLatLngBounds(bounds, 50), null);
                                            } else {
                                                animateCamera(CameraUpdateFactory
                                                        .newLatLngBounds(bounds, 50), null);

                                            }
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        });
            }
        }
        else if ((routePoints == null)) {
            if (selectedPosition!=null) {
                // A zoom of -1 means no zoom has been recorded yet. The first move uses 14, and
                // later moves reuse the value kept up to date by onCameraChange.
                if (zoom==-1f) {
                    animateCamera(
                            CameraUpdateFactory.newLatLngZoom(selectedPosition,
                                    14), null);
                    zoom = 14f;
                    return;
                }
                // With no taxi argument and no selected taxi, the camera stays where the user left
                // it.
                if (( taxiToShow == -1) && (markerInfo ==null))
                    return;
                animateCamera(
                        CameraUpdateFactory.newLatLngZoom(selectedPosition,
                                zoom), null);
            }
            else if (zoom == -1f) {
                // Centre of the markers. The first move uses zoom 14 and records it so later moves
                // reuse the tracked zoom.
                LatLng center = new LatLng(centerLatitude, centerLongitude);
                animateCamera(
                        CameraUpdateFactory.newLatLngZoom(center,
                                14), null);
                zoom = 14f;
            }
            else
                animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(centerLatitude, centerLongitude),zoom),null);

        }
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int itemId = item.getItemId();
        switch (itemId) {

            case R.id.action_sort_by_id:
                try {
                    sortByName = false;

                    if (MyApplication.getCarsList() != null) {
                        MyApplication.loadCarRows();
                        taxis = MyApplication.getCarRows();
                        spinnerItems.clear();
                        for (int i = 0; i < taxis.size(); i++) {
                            if (taxis.get(i).getFix().valid) {
                                    // Labels in id mode are the taxi_id string, a space and the
                                    // serial.
                                    spinnerItems.add(
                                            (MyApplication.getAppContext().
                                                    getResources().getString(R.string.taxi_id) + " " + (
                                                    taxis.get(i).getSerial().toString())));


                            }
                        }
                        // add prompt must be last
                        if (spinnerItems.size() != 0)
                            spinnerItems.add(MyApplication.getAppContext().getResources().getString(R.string.car_prompt));

                        int selection = taxiSpinner != null ? taxiSpinner.getSelectedItemPosition() : -1;
                        spinnerAdapter =
                                new PromptSpinnerAdapter(getActivity(), spinnerItems, R.layout.my_spinner_item);
                        spinnerAdapter.setDropDownViewResource(R.layout.my_spinner_dropdown_item);

                        taxiSpinner.setAdapter(spinnerAdapter);


                        // With nothing selected the spinner moves to the prompt index, which
                        // equals the adapter count: 3 taxis give count 3, and index 3 is the
                        // prompt.
                        if (selection == -1) {
                            spinnerSelection = spinnerAdapter.getCount();
                            Log.d("ILIAS-selection", "" + spinnerSelection);
                            taxiSpinner.setSelection(spinnerSelection);
                        } else {
                            // Otherwise the stored spinnerSelection index, not the spinner's own
                            // position, is reapplied unless it points at the prompt.
                            selectedItemName = (String) taxiSpinner.getItemAtPosition(spinnerSelection);

                            if (!selectedItemName.matches(MyApplication.getAppContext().getResources().getString(R.string.car_prompt))) {
                                taxiSpinner.setSelection(spinnerSelection);
                            }

                        }
                        selectedItemName = (String) taxiSpinner.getItemAtPosition(spinnerSelection);
                        // Re-enabling spinner events only when the prompt is shown leaves a
                        // restored taxi selection without a camera move.
                        if (selectedItemName.matches(MyApplication.getAppContext().getResources().getString(R.string.car_prompt)))
                            ignoreSpinnerEvent = false;
                        initialLoad = false;

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            case R.id.action_sort_by_name:
                try {
                    sortByName = true;
                    if (MyApplication.getCarsList() != null) {
                        MyApplication.loadCarRows();
                        taxis = MyApplication.getCarRows();
                        spinnerItems.clear();
                        for (int i = 0; i < taxis.size(); i++) {
                            if (taxis.get(i).getFix().valid) {
                                // In name mode the label resource depends on useInsika, and the
                                // shift id follows it directly without a space.
                                if (useInsika)
                                    spinnerItems.add(
                                            (MyApplication.getAppContext().
                                                    getResources().getString(R.string.car_id_3) + (
                                                    taxis.get(i).getShiftId()).toString()));
                                else
                                    spinnerItems.add(
                                            (MyApplication.getAppContext().
                                                    getResources().getString(R.string.car_id_2) + (
                                                    taxis.get(i).getShiftId()).toString()));


                            }
                        }
                        // add prompt must be last
                        if (spinnerItems.size() != 0)
                            spinnerItems.add(MyApplication.getAppContext().getResources().getString(R.string.car_prompt));

                        int selection = taxiSpinner != null ? taxiSpinner.getSelectedItemPosition() : -1;
                        spinnerAdapter =
                                new PromptSpinnerAdapter(getActivity(), spinnerItems, R.layout.my_spinner_item);
                        spinnerAdapter.setDropDownViewResource(R.layout.my_spinner_dropdown_item);

                        taxiSpinner.setAdapter(spinnerAdapter);


                        if (selection == -1) {
                            spinnerSelection = spinnerAdapter.getCount();
                            Log.d("ILIAS-selection", "" + spinnerSelection);
                            taxiSpinner.setSelection(spinnerSelection);
                        } else {
                            selectedItemName = (String) taxiSpinner.getItemAtPosition(spinnerSelection);

                            if (!selectedItemName.matches(MyApplication.getAppContext().getResources().getString(R.string.car_prompt))) {
                                taxiSpinner.setSelection(spinnerSelection);
                            }

                        }
                        selectedItemName = (String) taxiSpinner.getItemAtPosition(spinnerSelection);
                        if (selectedItemName.matches(MyApplication.getAppContext().getResources().getString(R.string.car_prompt)))
                            ignoreSpinnerEvent = false;
                        initialLoad=false;

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            case R.id.action_menuRefresh:
                return true;
            case android.R.id.home:
                getActivity().onBackPressed();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }

    }

    @Override
    public void onCameraChange(CameraPosition cameraPosition) {
        // Tracks the latest zoom so setUpMap can reuse it and onSaveInstanceState can save it.
        zoom = cameraPosition.zoom;
    }
    @Override
    public void onPause() {
        super.onPause();
        // Disconnects the client and removes all handler callbacks, which stops the periodic
        // refresh until onResume posts it again.
        if (apiClient!=null) {
            apiClient.disconnect();
            apiClient.unregisterConnectionCallbacks(this);
        }
        handler.removeCallbacksAndMessages(null);

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        try {
            // Clears the keep-screen-on flag set in onCreateView and onActivityCreated.
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        SupportMapFragment frag = (SupportMapFragment)  getChildFragmentManager().findFragmentById(R.id.map);
        if (frag != null) {
            // Only a resumed map fragment is removed. The map is then cleared and the static
            // reference set to null, so setUpMapWhenReady requests a new map next time.
            if (frag.isResumed()) {
                FragmentTransaction ft = getChildFragmentManager().beginTransaction();
                ft.remove(frag);
                ft.commit();
                if (googleMap != null)
                    googleMap.clear();
                googleMap = null;
            }
        }

        androidx.appcompat.app.ActionBar actionBar = ((MainActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setSubtitle(null);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
            // Hides the spinner container that onCreateView installed as the action bar's custom
            // view; getCustomView() is used without a null check.
            actionBar.getCustomView().setVisibility(View.GONE);
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement OnShowMapFragmentListener; otherwise attaching fails
        // with a ClassCastException that names the activity.
        try {
            mListener = (OnShowMapFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnShowMapFragmentListener");
        }
    }
    private void addDynamicMarkersToMap()
    {
        Log.d(TAG, "addDynamicMarkersToMap");
        MyApplication.loadCarRows();
        taxis = MyApplication.getCarRows();
        if (spinnerItems== null)
        {
            spinnerItems = new ArrayList<String>();
        }
        else
            spinnerItems.clear();
        for (int i = 0; i < taxis.size(); i++) {
            try {
                // A record that throws while its label is built is skipped silently.
                if (taxis.get(i).getFix().valid) {
                    if (sortByName)
                        spinnerItems.add(
                                (MyApplication.getAppContext().
                                        getResources().getString(R.string.car_id) + " " + (
                                        taxis.get(i).getShiftId()).toString()));
                    else
                        spinnerItems.add(
                                (MyApplication.getAppContext().
                                        getResources().getString(R.string.taxi_id) + " " + (
                                        taxis.get(i).getSerial()).toString()));

                }
            }
            catch (Exception e)
            {
            }
        }
        // add prompt must be last
        spinnerItems.add(MyApplication.getAppContext().getResources().getString(R.string.car_prompt));

        if (taxiMarkers != null) {
            for (int i = 0; i < taxiMarkers.size(); i++) {
                // Old markers are removed one by one, which leaves the route drawing on the map.
                taxiMarkers.get(i).remove();

            }

        }
        taxiMarkers = new ArrayList<Marker>();
        double sumLat = 0;
        double sumLon = 0;
        int addedToCenterCount = 0;
        for (int i = 0; i < taxis.size(); i++) {
            try {

                TaxiRecord tr = new TaxiRecord();
                tr = taxis.get(i);

                if (tr.getFix().valid) {
                    String statusInfo = "";
                    String status = tr.getDriverId();
                    // The state code comes from getDriverId(): CLOSED, FREE and HIRED map to
                    // localized strings, and anything else shows the unknown label.
                    if (status.matches("CLOSED")) {

                        statusInfo = MyApplication.getAppContext().getString(R.string.taxi_state_closed);
                    } else if (status.matches("FREE")) {

                        statusInfo = MyApplication.getAppContext().getString(R.string.taxi_state_free);
                    } else if (status.matches("HIRED")) {
                        statusInfo = MyApplication.getAppContext().getString(R.string.taxi_state_hired);

                    } else {
                        statusInfo = MyApplication.getAppContext().getString(R.string.unknown);
                    }

                    // The two branches differ only in the labels and in the third title line:
                    // getPlate() when useInsika is set, getTaxiId() otherwise. Both keep the
                    // serial on line one and the shift id on line two, which every title parser
                    // relies on.
                    if (useInsika) {
                        Marker marker = googleMap.addMarker(new MarkerOptions().position(
                                new LatLng(tr.getFix().latitude, tr.getFix().longitude))
                                .title(MyApplication.getAppContext().getString(R.string.taxiserial_id) + tr.getSerial() + "\n" + MyApplication.getAppContext().getString(R.string.car_id) + tr.getShiftId() + "\n" + MyApplication.getAppContext().getString(R.string.driver_key) + tr.getPlate())
                                .snippet(
                                        MyApplication.getAppContext().
                                                getString(R.string.status) + statusInfo + "\n" + MyApplication.getAppContext().
                                                getString(R.string.update) + tr.getFix().utcDate.toString()
                                ).icon(BitmapDescriptorFactory.fromResource(tr.getId()))

                        );
                        taxiMarkers.add(marker);
                        sumLat += tr.getFix().latitude;
                        sumLon += tr.getFix().longitude;
                        addedToCenterCount++;
                    } else {
                        Marker marker = googleMap.addMarker(new MarkerOptions().position(
                                new LatLng(tr.getFix().latitude, tr.getFix().longitude))
                                .title(MyApplication.getAppContext().getString(R.string.taximeter_id) + tr.getSerial() + "\n" + MyApplication.getAppContext().getString(R.string.car_id) + tr.getShiftId() + "\n" + MyApplication.getAppContext().getString(R.string.driver_id) + tr.getTaxiId())
                                .snippet(
                                        MyApplication.getAppContext().
                                                getString(R.string.status) + statusInfo + "\n" + MyApplication.getAppContext().
                                                getString(R.string.update) + tr.getFix().utcDate
                                ).icon(BitmapDescriptorFactory.fromResource(tr.getId()))

                        );
                        taxiMarkers.add(marker);
                        sumLat += tr.getFix().latitude;
                        sumLon += tr.getFix().longitude;
                        addedToCenterCount++;
                    }


                }
            } catch (Exception e) {
            }

        }
        // Plain average over the markers added: two taxis at latitudes 37.9 and 38.1 give 38.0.
        // With no markers, both the sums and the count are zero and the result is NaN.
        centerLatitude = (sumLat / addedToCenterCount);
        centerLongitude = (sumLon / addedToCenterCount);
        int selection = taxiSpinner != null ? taxiSpinner.getSelectedItemPosition() : -1;
        spinnerAdapter =
                new PromptSpinnerAdapter(getActivity(), spinnerItems, R.layout.my_spinner_item);
        spinnerAdapter.setDropDownViewResource(R.layout.my_spinner_dropdown_item);

        taxiSpinner.setAdapter(spinnerAdapter);


        // The prompt index equals the adapter count, so with nothing selected the spinner shows
        // the prompt.
        if (selection == -1) {
            spinnerSelection = spinnerAdapter.getCount();
            Log.d("ILIAS-selection", "" + spinnerSelection);
            taxiSpinner.setSelection(spinnerSelection);
        } else {
            selectedItemName = (String) taxiSpinner.getItemAtPosition(spinnerSelection);

            if (!selectedItemName.matches(MyApplication.getAppContext().getResources().getString(R.string.car_prompt))) {
                taxiSpinner.setSelection(spinnerSelection);
            }

        }
        selectedItemName = (String) taxiSpinner.getItemAtPosition(spinnerSelection);
        // After the first load, and with no taxi argument pending, spinner events are re-enabled,
        // and the progress is hidden if the prompt is shown.
        if (taxiToShow == -1)
        {
            if (!initialLoad)
            {
                ignoreSpinnerEvent = false;
                if (selectedItemName.matches(MyApplication.getAppContext().getResources().getString(R.string.car_prompt)))
                    setProgressVisible(false);

            }

        }
                // Cleared on every call, so only the first rebuild after an empty start skips
                // re-enabling spinner events.
                initialLoad = false;
    }
    private void connectApiClient()
    {
        // A new client is built and connected on every call. The previous one is disconnected first.
        if (apiClient != null) {
            // Callbacks are removed before the disconnect so the old client stops calling this
            // fragment.
            apiClient.unregisterConnectionCallbacks(this);
            apiClient.disconnect();
        }
        // The client uses the location API and reports connection events to this fragment.
        apiClient = new

                GoogleApiClient.Builder(getActivity())
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();


        apiClient.connect();
        apiClient.registerConnectionCallbacks(this);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        try {
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        //inflate view for the first time or reuse the existing view
        if (rootView != null) {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null)
                parent.removeView(rootView);
        }

        try {
            rootView = inflater.inflate(MyApplication.getAppContext().getResources().getLayout(R.layout.fragment_show_map), container, false);
            appVersionCode = AppVersion.getVersionCode(getActivity());
            // grab system preferences
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
            // "Insika_2" defaults to true, and when set the list is sorted by shift id.
            useInsika = (sp.getBoolean("Insika_2",true));
            if (useInsika)
                sortByName = true;
            serverUrl = sp.getString("ServerUrl","");
            // An empty "ServerUrl" preference falls back to a string resource.
            if (serverUrl.matches(""))
                serverUrl = getResources().getString(R.string.QuaribexUrl);
            if (savedInstanceState!=null)
            {
                // These literals equal the KEY_ constants written by onSaveInstanceState.
                taskOn = savedInstanceState.getBoolean("TaskOn");
                onDemand = savedInstanceState.getBoolean("OnDemand");
                zoom = savedInstanceState.getFloat("zoom");

                Bundle options = savedInstanceState.getBundle("options");
                markerInfo = options.getParcelable("markerInfo");
                spinnerSelection = options.getInt("spinner_selection");
                selectedItemName = options.getString("spinner_item_name");

            }
            ((MainActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            ((MainActivity) getActivity()).getSupportActionBar().setDisplayShowCustomEnabled(true);
            LayoutInflater inflater2 = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View spinnerContainer = inflater2.inflate(R.layout.spinner_actionbar, null);
            taxiSpinner = (Spinner)spinnerContainer.findViewById(R.id.spin);

            try {
                // A retained instance keeps its taxis; a new one starts empty and flags the
                // initial load.
                if (taxis ==null) {
                    taxis = new ArrayList<TaxiRecord>();
                    initialLoad = true;
                }
                else
                    initialLoad = false;
                if (spinnerItems== null)
                {
                    spinnerItems = new ArrayList<String>();
                }
                else
                    spinnerItems.clear();



                for (int i = 0; i < taxis.size(); i++) {
                    if (taxis.get(i).getFix().valid) {
                        if (sortByName)
                            spinnerItems.add(
                                    (MyApplication.getAppContext().
                                            getResources().getString(R.string.car_id) + " " + (
                                            taxis.get(i).getShiftId()).toString()));
                        else
                            spinnerItems.add(
                                    (MyApplication.getAppContext().
                                            getResources().getString(R.string.taxi_id) + " " + (
                                            taxis.get(i).getSerial()).toString()));

                    }
                }


                // add prompt must be last
                if (spinnerItems.size() != 0)
                    spinnerItems.add(MyApplication.getAppContext().getResources().getString(R.string.car_prompt));

                // When the restored selection equals the list size (for example 3 with two taxis
                // plus the prompt), both lists are emptied, so the spinner starts empty.
                if (spinnerSelection == spinnerItems.size())
                {
                    taxis.clear();
                    spinnerItems.clear();
                }

                spinnerAdapter =
                        new PromptSpinnerAdapter(getActivity(), spinnerItems, R.layout.my_spinner_item);
                spinnerAdapter.setDropDownViewResource(R.layout.my_spinner_dropdown_item);
                taxiSpinner.setAdapter(spinnerAdapter);

                if (selectedItemName != null)
                {
                    // A saved prompt name with a saved index is replaced by the label now at that
                    // index. The spinner then moves there only when that label is not the prompt.
                    if ((spinnerSelection != -1) && (selectedItemName.matches(MyApplication.getAppContext().getResources().getString(R.string.car_prompt))))
                    {
                        selectedItemName = (String) taxiSpinner.getItemAtPosition(spinnerSelection);

                    }
                    if (selectedItemName!=null) {
                        if ((!selectedItemName.matches(MyApplication.getAppContext().getResources().getString(R.string.car_prompt))))
                        {

                            taxiSpinner.setSelection(spinnerSelection);

                        }
                    }

                }
            }
             catch (Exception e) {
                e.printStackTrace();
            }

            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

            // -1 is RelativeLayout.TRUE, so the spinner container is aligned to the bottom and
            // right of its parent.
            lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, -1);
            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1);
            spinnerContainer.setLayoutParams(lp);
            ((MainActivity) getActivity()).getSupportActionBar().setCustomView(spinnerContainer);
            // Tells the host that the spinner and action bar are in place.
            mListener.onMapDataReady();
            Bundle args = getArguments();

            if (args != null) {
                int i =  args.getInt("options_number");
                String title = FragmentShowMap.this.getResources().getStringArray(R.array.drawer_options_array_titles)[i];
                getActivity().setTitle(title);
                androidx.appcompat.app.ActionBar actionBar = ((MainActivity) getActivity()).getSupportActionBar();
                if (actionBar != null) {
                    actionBar.setIcon(getActivity().getApplicationContext().getDrawable(R.drawable.ic_marker_icon_car));
                    actionBar.setHomeButtonEnabled(true);
                    actionBar.setDisplayShowHomeEnabled(true);
                    actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return rootView;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
    @Override
    public void onResume() {
        super.onResume();
        // Builds the spinner listener and registers it. It also schedules the next periodic
        // refresh, which runs once refreshIntervalMs has passed.
        spinnerListener = new AdapterView.OnItemSelectedListener() {

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }

            @Override
            public void onItemSelected(AdapterView<?> adapter, View v, int position, long id) {

                boolean matchFoundFirst = false;
                Marker markerSelected = null;
                for (int m = 0; m < taxis.size(); m++) {
                    TaxiRecord tr;
                    try {
                        // Records without a valid fix have no label or marker and are skipped.
                        if (!taxis.get(m).getFix().valid)
                            continue;
                        tr = new TaxiRecord();
                        tr = taxis.get(m);
                        String toCompare = taxiSpinner.getItemAtPosition(position).toString();
                        if (sortByName) {
                            toCompare = toCompare.substring(7);
                        } else
                            toCompare = toCompare.substring(9);

                        if (!toCompare.matches((sortByName) ? tr.getShiftId() : tr.getSerial()))
                            continue;
                    } catch (Exception e) {
                        continue;
                    }
                    try {
                        for (int j = 0; j < taxiMarkers.size(); j++) {
                            int idx = (taxiMarkers.get(position)).getTitle().indexOf("\n");
                            String[] info = (taxiMarkers.get(position)).getTitle().substring(0, taxiMarkers.get(position).getTitle().indexOf("\n")).split(":");
                            String taxiIdMarker = info[1].isEmpty() ? "" : info[1];
                            String rest = (taxiMarkers.get(position)).getTitle().substring(idx + 1);
                            info = rest.substring(0, rest.indexOf("\n")).split(":");
                            String shiftMarker = info[1].isEmpty() ? "" : info[1];
                            // The marker is accepted when its serial or shift id equals the taxi's
                            // non-empty id. It is rejected whenever the prompt is the current name
                            // and nothing was ever selected.
                            if (!(((taxiIdMarker.matches(tr.getSerial())) && !( tr.getSerial().matches(""))) || ((shiftMarker.matches(tr.getShiftId())) && !(tr.getShiftId().matches(""))))
                                    || ((selectedItemName.matches(MyApplication.getAppContext().getResources().
                                    getString(R.string.car_prompt))) && (spinnerSelection == -1)))
                                continue;

                            markerSelected = taxiMarkers.get(position);
                            // Choosing the prompt entry selects no taxi.
                            if (( taxiSpinner.getItemAtPosition(position).toString().matches(MyApplication.getAppContext().getResources().getString(R.string.car_prompt)) ))
                                continue;

                            spinnerSelection = position;
                            // Switching to a different taxi clears the route drawn for the
                            // previous one. The very first choice, with previousSelection still
                            // -1, does not clear it.
                            if ((spinnerSelection!=previousSelection) && (previousSelection!=-1)) {
                                if (routePoints!=null)
                                    routePoints.clear();
                                if (routeLine!=null)
                                    routeLine.remove();
                                if (routeMarker!=null)
                                    routeMarker.remove();
                            }
                            previousSelection=spinnerSelection;
                            matchFoundFirst = true;
                            break;
                        }

                        if (matchFoundFirst) {
                            // With events enabled and the prompt as the current name, the spinner
                            // is sent back to the prompt index. With events enabled and the prompt
                            // index chosen, the prompt name is stored. With events ignored and a
                            // taxi chosen, the selection is applied without firing again.
                            if ((!ignoreSpinnerEvent)&&(selectedItemName.matches(MyApplication.getAppContext().getResources().
                                    getString(R.string.car_prompt)))) {
                                spinnerSelection = taxiSpinner.getCount();
                                taxiSpinner.setSelection(taxiSpinner.getCount(), false);
                            } else if ((spinnerSelection == taxiSpinner.getCount())&&(!ignoreSpinnerEvent) ) {
                                selectedItemName = MyApplication.getAppContext().getResources().
                                        getString(R.string.car_prompt);
                                taxiSpinner.setSelection(taxiSpinner.getCount(), false);
                            }
                            else if ((ignoreSpinnerEvent)&&(spinnerSelection != taxiSpinner.getCount()))
                            {
                                taxiSpinner.setSelection(spinnerSelection, false);
                                selectedItemName = (String) taxiSpinner.getItemAtPosition(spinnerSelection);
                            }
                            // When events were enabled, this call only resets the flag and
                            // returns, so the camera does not move.
                            if (!ignoreSpinnerEvent)
                            {
                                ignoreSpinnerEvent = true;
                                return;
                            }

                            ignoreSpinnerEvent = true;

                            if (markerInfo == null)
                                markerInfo = new MarkerInfo("","");

                            // The title's first two lines give the serial and the shift id, as in
                            // onMarkerClick.
                            String[] infoString = markerSelected.getTitle().split("\n");
                            String[] parts = infoString[0].split(":");
                            markerInfo.taxiId = parts[1];
                            markerInfo.taxiId.replace(" ", "");

                            parts = infoString[1].split(":");
                            if (parts.length>1)
                                markerInfo.carId = parts[1];
                            else
                                markerInfo.carId = "";
                            markerInfo.carId.replace(" ", "");
                            selectedPosition = markerSelected.getPosition();
                            try {
                                googleMap.animateCamera(CameraUpdateFactory.newLatLng(markerSelected.getPosition()));
                                // A route list must exist before onMapLoaded runs, because
                                // setUpMap moves the camera to the centre only while it is null.
                                if (routePoints == null)
                                    routePoints =  new ArrayList<LatLng>();
                                // onMapLoaded then highlights the selected marker, zooms to at
                                // least 16 and syncs the spinner.
                                FragmentShowMap.this.onMapLoaded();

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            break;
                        }
                    } catch (Exception e) {
                        // move on to the next taxi
                    }
                }

                // With no match and an empty selected name, the stored selection falls back to the
                // prompt index.
                if (!matchFoundFirst && (selectedItemName != null) && (selectedItemName.matches("")) ) {
                        spinnerSelection = taxiSpinner.getCount();
                }

            }
        };
        taxiSpinner.setOnItemSelectedListener(spinnerListener);
        // Starts the periodic refresh, which onPause cancels by clearing the handler.
        handler.postDelayed(refreshRunnable, refreshIntervalMs);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(KEY_TASK_ON,taskOn);
        outState.putBoolean(KEY_ON_DEMAND,onDemand);
        outState.putFloat(KEY_SCREEN_ZOOM,zoom);
        outState.putBoolean("initState",needsInitialZoom);
        Bundle options = new Bundle();
        options.putInt(KEY_SPINNER_SELECTED,this.spinnerSelection);
        options.putString(KEY_SPINNER_SELECTED_NAME,this.selectedItemName);
        options.putParcelable("markerInfo", markerInfo);
        outState.putBundle("options", options);
    }

}
