/*
 * Shows the trips of one taxi shift in a ViewPager, with driver, taxi and summary totals above it.
 * On first creation, onActivityCreated starts TripsLoader when a network is available, or in
 * legacy mode when a cached file exists. onPreExecute calls onHide, which sets loading and spins
 * the wheel. doInBackground either reads the cached profile or sends a Volley request, then polls
 * loading until a callback clears it, after which onPostExecute calls onShow to build the pages
 * from MyApplication.getProfile(). On recreation, the saved page index and texts are restored and
 * the adapter is rebuilt from the profile already held, without reloading.
 */
package gr.quaribex.app.utaxi;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TripPagerFragment extends Fragment implements MyApplication.ScreenListener {

    /**
     * Rebuilt by onShow after each load and by the restore path in onActivityCreated. The page
     * count is the length of the profile's "items" array.
     */
    TripPagerAdapter pagerAdapter;
    ViewPager pager;

    CustomPagerTabStripFont titleStrip;
    TextView driverIdText;
    TextView driverNameText;
    TextView taxiText;
    TextView specialTripsKmText;
    TextView distanceCostText;
    TextView waitTimeCostText;
    TextView initialFeesText;
    private ProgressWheel progressWheel;
    /**
     * Static and set in onCreateView. fetchTrips sends it as the "version" parameter.
     */
    private static int appVersion;
    private boolean showDriverLabel = false;

    /**
     * Set true by onHide and cleared by the legacy read, onSuccess, onFailure or an interrupt.
     * doInBackground polls it, and onCreateOptionsMenu reads it to show the spinner on a menu
     * created during a load.
     */
    private boolean loading = false;
    /**
     * Null until onCreateOptionsMenu runs, which is why every use checks it first.
     */
    private Menu menu;

    public static final String TAG =
            TripPagerFragment.class.getSimpleName();

    /**
     * Filled from preferences in onCreateView, then overwritten by fetchTrips with
     * MyApplication.buildServerUrl before each request.
     */
    private static String serverUrl = null;

    /**
     * Handle to the running loader, which onFailure uses to cancel it.
     */
    private AsyncTask<Void, Void, Void> tripsLoader;

    /**
     * Points at the fragment most recently made by newInstance. That fragment is not necessarily
     * attached.
     */
    private static TripPagerFragment sInstance = null;

    /**
     * True from onCreate until onDestroy. onShow checks it so that a load finishing after
     * destruction does not rebuild the pager.
     */
    private boolean active = false;

    /**
     * Current pager page, saved under "current_sel". The search action is visible only while this
     * is 0.
     */
    private int selectedPage = 0;

    /**
     * Ten raised to the configured decimals and used to divide the money totals. For example,
     * decimals 2 gives 100, so a total of 1250 is shown as 12.5.
     */
    private int decimalDivisor = 1;
    private String currency;

    /**
     * Returns the static set by newInstance. It is null until the first call to newInstance.
     */
    public static TripPagerFragment getInstance() {
        return sInstance;
    }

    /**
     * The index is 1-based: getTaxiId reads shift item index - 1, so index 1 selects item 0.
     */
    public static TripPagerFragment newInstance(int index, String taxiID, String shiftID) {
        TripPagerFragment f = new TripPagerFragment();
        Bundle args = new Bundle();
        args.putInt("index", index);
        args.putString("taxiID", taxiID);
        args.putString("shiftID", shiftID);
        f.setArguments(args);
        sInstance = f;
        return f;
    }

    public int getSelectedPage() {
        return selectedPage;
    }

    @Override
    public void onShow() {
        if (getActivity() == null) return;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loading = false;
                progressWheel.setVisibility(View.GONE);
                progressWheel.stopSpinning();
                progressWheel.resetCount();
                if (!active) return;
                try {
                    // One page per entry in the profile's "items" array. The taxi id comes from
                    // the shifts response, not from the taxiID argument.
                    pagerAdapter = new TripPagerAdapter(getChildFragmentManager(), MyApplication.getProfile().getJSONArray("items").length(), getTaxiId());
                    pager.setAdapter(pagerAdapter);
                    setRefreshing(false);
                    JSONObject settings = MyApplication.getProfile();
                    driverIdText.setText(settings.getString("driverId"));
                    taxiText.setText(showDriverLabel ? settings.getString("taxiSerial") : settings.getString("taxiSerial"));
                    // Divided by 1000 for display, so 12500 is shown as 12.5.
                    specialTripsKmText.setText(FormatUtils.formatNumber(settings.getDouble("totalSpecialTripsKm") / 1000));
                    // Each money total is divided by decimalDivisor and followed by the currency
                    // symbol read in onCreate.
                    waitTimeCostText.setText(FormatUtils.formatNumber(settings.getDouble("totalWaitTimeCost") / decimalDivisor) + " " + currency);
                    distanceCostText.setText(FormatUtils.formatNumber(settings.getDouble("totalDistanceCost") / decimalDivisor) + " " + currency);
                    initialFeesText.setText(FormatUtils.formatNumber(settings.getDouble("totalInitialFees") / decimalDivisor) + " " + currency);
                    // Keeps the adapter's current position and selectedPage in step with the
                    // visible page, and shows the search action only on page 0.
                    pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                        @Override
                        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                        }

                        @Override
                        public void onPageSelected(int position) {
                            ((TripPagerAdapter) pager.getAdapter()).setCurrentPosition(position);
                            selectedPage = position;
                            if (TripPagerFragment.this.menu != null) {
                                MenuItem search = TripPagerFragment.this.menu.findItem(R.id.action_search);
                                if (search != null) {
                                    search.setVisible(selectedPage == 0);
                                }
                            }
                        }

                        @Override
                        public void onPageScrollStateChanged(int state) {
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (NullPointerException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                    setRefreshing(false);
                }
            }
        });
    }

    //Loads the trips of the shift from the server or from the local file
    private class TripsLoader extends AsyncTask<Void, Void, Void> implements MyApplication.RequestListener {

        private MyApplication.ScreenListener loadCallback;
        private MyApplication.RequestListener selfRequestCallback;

        public TripsLoader(MyApplication.ScreenListener activity) {
            loadCallback = activity;
            // Keeps this instance as the request callback that fetchTrips and its response
            // listeners call.
            selfRequestCallback = this;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The legacy path reads the profile cached under "__" plus the shift id. When no file
            // exists, the previous profile stays in place.
            if (DebugFlags.legacyMode) {
                try {
                    String object = MyApplication.readFile(getActivity(), "__" + getShiftId());
                    if (object != null) {
                        MyApplication.setProfile(new JSONObject(object));
                    }
                    loading = false;
                } catch (JSONException e) {
                    e.printStackTrace();
                    loading = false;
                } catch (Exception e) {
                    e.printStackTrace();
                    loading = false;
                }
            } else {
                fetchTrips();
            }
            // Blocks the background thread until a callback clears loading, so onPostExecute and
            // onShow never run before the response has been stored. For the request path this
            // relies on onHide having set loading to true in onPreExecute; otherwise the loop
            // would end at once. An interrupt also ends the wait.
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

        /**
         * A JSON or number error while building the parameters is only printed, and the request is
         * still sent with the parameters put so far. For example, a non-numeric shift id leaves
         * shiftID out of the request.
         */
        private void fetchTrips() {
            if (selfRequestCallback != null) {
                selfRequestCallback.onRequestStarted();
            }

            String tag_json_obj = "json_obj_req";

            Map<String, Object> jsonParams = new HashMap<>();

            try {
                jsonParams.put("session", MyApplication.getCurrencySettings().getString("session"));
                jsonParams.put("version", appVersion);
                jsonParams.put("cmd", "TaximeterTrips");
                jsonParams.put("myId", MyApplication.getCurrencySettings().getInt("myId"));
                jsonParams.put("taxiID", getTaxiId());
                jsonParams.put("shiftID", Long.valueOf(getShiftId()));
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }

            serverUrl = MyApplication.buildServerUrl("TaximeterTrips");

            //Create a new request
            Request<JSONObject> req = new JsonObjectRequest(1, serverUrl, new JSONObject(jsonParams),
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            Log.d(TAG, response.toString());
                            if (selfRequestCallback != null) {
                                selfRequestCallback.onSuccess(response);
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if (error == null) {
                        Log.d(TAG, "voley error = null");
                    }
                    VolleyLog.d(MyApplication.TAG, "Error: " + error.getMessage());
                    if (selfRequestCallback != null) {
                        selfRequestCallback.onFailure(error);
                    }
                }
            });
            // Caching is off, so every load reaches the server.
            req.setShouldCache(false);
            // Adding request to request queue
            MyApplication.getInstance().addToRequestQueue(req, tag_json_obj);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread before doInBackground, and onHide sets loading to true, which
            // the wait loop depends on.
            loadCallback.onHide();
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            loadCallback.onShow();
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        public void onRequestStarted() {
        }

        @Override
        public void onSuccess(JSONObject response) {
            try {
                if (response.getString("cmd").toLowerCase().matches("error")) {
                    try {
                        final String errorMsg = response.getString("errorMsg");
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getActivity(),
                                        errorMsg, Toast.LENGTH_LONG).show();
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    loading = false;
                    return;
                }
                MyApplication.setProfile(response);
                if (MyApplication.isDemoAccount())
                    MyApplication.saveFile(getActivity(), response.toString(), "__" + getShiftId());
                loading = false;
            } catch (Exception e) {
                e.printStackTrace();
                loading = false;
            }
        }

        @Override
        public void onFailure(VolleyError error) {
            // Cancels only while a load is still pending. After a successful cancel, onCancelled
            // runs instead of onPostExecute, so onShow is not called. That is why the refresh
            // state and the wheel are reset directly here.
            if (tripsLoader != null && loading) {
               loading = false;
               tripsLoader.cancel(true);
                MyApplication.getInstance().cancelPendingRequests("json_obj_req");
                progressWheel.setVisibility(View.GONE);
                progressWheel.stopSpinning();
                progressWheel.resetCount();
            }
            setRefreshing(false);
            try {
            final String message = error.getMessage();
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getActivity(), message == null ? "Unknown Error" : message, Toast.LENGTH_LONG).show();
                }
            });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns 0 when no index was given. getTaxiId then asks for item -1, which fails and makes
     * getTaxiId return an empty string.
     */
    public int getIndex() {
        return getArguments().getInt("index", 0);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    /**
     * Looks up the taxi in the shifts response by position. A missing array or an out-of-range
     * index ends in the catch and returns an empty string.
     */
    public String getTaxiId() {
        try {
            return MyApplication.getShiftsResponse().getJSONArray("items").getJSONObject(getIndex() - 1).getString("taxiID");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Returns an empty string instead of null, so the "__" file name and the Long.valueOf parse in
     * fetchTrips always get a string.
     */
    public String getShiftId() {
        String shiftID = getArguments().getString("shiftID");
        if(shiftID == null) return "";
        return shiftID;
    }

    public String getTaxiIdArg() {
        String taxiID = getArguments().getString("taxiID");
        if(taxiID == null) return "";
        return taxiID;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Loads only on fresh creation. The Runnable is run directly on the calling thread, not
        // posted anywhere.
        if(savedInstanceState == null) {
            try {
                new Runnable() {
                    @Override
                    public void run() {
                        if(NetworkUtils.isNetworkAvailable(getActivity())|| (DebugFlags.legacyMode && MyApplication.fileExists(getActivity(), "__" + getShiftId()))) {
                            tripsLoader = new TripsLoader(TripPagerFragment.this).execute();
                        }
                    }
                }.run();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        } else {
            selectedPage = savedInstanceState.getInt("current_sel");
            if(TripPagerFragment.this.menu != null) {
                MenuItem search = TripPagerFragment.this.menu.findItem(R.id.action_search);
                if (search != null) {
                    search.setVisible(selectedPage == 0);
                }
            }
            if(getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            pagerAdapter = new TripPagerAdapter(getChildFragmentManager(), MyApplication.getProfile().getJSONArray("items").length(), getTaxiId());
                            pager.setAdapter(pagerAdapter);
                            pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                                @Override
                                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                                }

                                @Override
                                public void onPageSelected(int position) {
                                    ((TripPagerAdapter) pager.getAdapter()).setCurrentPosition(position);
                                    selectedPage = position;
                                    if (TripPagerFragment.this.menu != null) {
                                        MenuItem search = TripPagerFragment.this.menu.findItem(R.id.action_search);
                                        if (search != null) {
                                            search.setVisible(selectedPage == 0);
                                        }
                                    }
                                }

                                @Override
                                public void onPageScrollStateChanged(int state) {
                                }
                            });
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } catch (NullPointerException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request codes 1001 and 2002 have no break, so they fall into the 2001 case and call
        // onBackPressed twice. Request code 2001 calls it once.
        switch (requestCode) {
            case 1001:
            case 2002:
                getActivity().onBackPressed();
            case 2001:
                getActivity().onBackPressed();
        }
    }

    /**
     * Swaps the refresh item's action view between the progress layout and none. It does nothing
     * before the menu exists or in legacy mode.
     */
    public void setRefreshing(boolean refreshing) {
        if (menu != null) {
            MenuItem refreshMenuItem = menu.findItem(R.id.action_menuRefresh);
            if (refreshMenuItem != null) {
                if (refreshing) {
                    if (!DebugFlags.legacyMode) {
                        refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
                    }
                } else {
                    if (!DebugFlags.legacyMode) {
                        refreshMenuItem.setActionView(null);
                    }
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        active = true;
        currency = "\u20AC"; //set default in case we don't have the currency symbol
        try {
            currency = MyApplication.getCurrencySettings().getString("currency");
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        // The loop multiplies by ten once per decimal place, so zero or negative decimals leave
        // the divisor at 1. Missing settings leave the previous value, which starts at 1.
        int decimals;
        try {
            decimals = MyApplication.getCurrencySettings().getInt("decimals");
            decimalDivisor = 1;
            if (decimals > 0)
                for (int i = 0; i < decimals; i++)
                    decimalDivisor *= 10;
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onToggle(boolean active) {

    }


    @Override
    public void onHide() {
        loading = true;
        progressWheel.setVisibility(View.VISIBLE);
        progressWheel.resetCount();
        progressWheel.setText(MyApplication.getAppContext().getResources().getString(R.string.splash_loading));
        progressWheel.spin();
        setRefreshing(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_refresh, menu);
        this.menu = menu;
        // A menu created while a load is running shows the spinner at once, instead of waiting for
        // the next setRefreshing call.
        if(loading) {
            MenuItem refreshMenuItem = menu.findItem(R.id.action_menuRefresh);
            if (refreshMenuItem != null) {
                if (!DebugFlags.legacyMode) {
                    refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
                }
            }
        }
        super.onCreateOptionsMenu(menu, null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Resources res = MyApplication.getAppContext().getResources();

        // Inflate the layout for this fragment
        final View v = inflater.inflate(res.getLayout(R.layout.trip_pager), container, false);

        pager = (ViewPager) v.findViewById(R.id.vpPager);
        titleStrip = (CustomPagerTabStripFont) pager.findViewById(R.id.pager_header_trip_titleStrip);
        driverNameText = (TextView) v.findViewById(R.id.textView1);
        driverIdText = (TextView) v.findViewById(R.id.textViewDriver);
        taxiText = (TextView) v.findViewById(R.id.textViewTaxi);
        specialTripsKmText = (TextView) v.findViewById(R.id.textViewSpecialTripsKMData);
        distanceCostText = (TextView) v.findViewById(R.id.textViewDistanceCostData);
        waitTimeCostText = (TextView) v.findViewById(R.id.textViewWaitTimeCostData);
        initialFeesText = (TextView) v.findViewById(R.id.textViewInitialFeesData);

        progressWheel = (ProgressWheel) v.findViewById(R.id.progressBar1);
        // Stored in the static read by fetchTrips, so the view must be created before a request is
        // sent.
        appVersion = AppVersion.getVersionCode(getActivity());
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // The preference defaults to true. When it is set, the driver label text is shown.
        showDriverLabel = settings.getBoolean("Insika_2", true);
        if (showDriverLabel) driverNameText.setText(getResources().getString(R.string.driver_key));

        //prepare server url.
        serverUrl = settings.getString("ServerUrl", "");

        // An empty preference falls back to the URL resource.
        if (serverUrl.matches("")) {
            serverUrl = getResources().getString(R.string.QuaribexUrl);
        }

        try {
            // The activity title is set from the drawer titles at "options_number" only when this
            // fragment is not hosted inside the pager view itself.
            if (container.getId() != R.id.vpPager) {
                if (getArguments() != null) {
                    int pos = getArguments().getInt("options_number");
                    String[] choices = MyApplication.getAppContext().getResources().getStringArray(R.array.drawer_options_array_titles);
                    String text = choices[pos];

                    getActivity().setTitle(text);
                }
            }

            ActionBar actionBar = (((MainActivity) getActivity()).getSupportActionBar());

            if (actionBar != null) {
                actionBar.setHomeAsUpIndicator(getResources().getDrawable(R.drawable.actionbar_back));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Refills the text views from the keys written in onSaveInstanceState. Any missing key
        // ends in the catch, leaving the remaining views unfilled.
        if ((savedInstanceState != null)) {
            try {
                if (driverNameText != null) driverNameText.setText(savedInstanceState.get("driverIdView").toString());
                if (driverIdText != null) driverIdText.setText(savedInstanceState.get("driverid").toString());
                if (taxiText != null) taxiText.setText(savedInstanceState.get("taxiid").toString());
                if (specialTripsKmText != null) specialTripsKmText.setText(savedInstanceState.get("specialtripskm").toString());
                if (distanceCostText != null) distanceCostText.setText(savedInstanceState.get("totaldistancecost").toString());
                if (waitTimeCostText != null) waitTimeCostText.setText(savedInstanceState.get("totalwaittimecost").toString());
                if (initialFeesText != null) initialFeesText.setText(savedInstanceState.get("initialfees").toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Keeps a late onShow from touching the pager after destruction.
        active = false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // Refresh and item 8888 are consumed without any action. Home acts as back.
            case R.id.action_menuRefresh:
                return true;
            case 8888:
                return true;
            case android.R.id.home:
                getActivity().onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        if (menu != null) {
            // Shows search only on the first page, matching the pager listener.
            MenuItem search = this.menu.findItem(R.id.action_search);
            if (search != null) {
                search.setVisible(selectedPage == 0);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedState) {
        super.onSaveInstanceState(savedState);

        // Stored so that onActivityCreated can restore the page and the search visibility.
        savedState.putInt("current_sel", selectedPage);

        if (driverNameText != null) savedState.putString("driverIdView", driverNameText.getText().toString());
        if (driverIdText != null) savedState.putString("driverid", driverIdText.getText().toString());
        if (taxiText != null) savedState.putString("taxiid", taxiText.getText().toString());
        if (specialTripsKmText != null) savedState.putString("specialtripskm", specialTripsKmText.getText().toString());
        if (distanceCostText != null) savedState.putString("totaldistancecost", distanceCostText.getText().toString());
        if (waitTimeCostText != null) savedState.putString("totalwaittimecost", waitTimeCostText.getText().toString());
        if (initialFeesText != null) savedState.putString("initialfees", initialFeesText.getText().toString());
    }

    /**
     * Jumps to the page without animation. It does nothing before the view exists.
     */
    public void setPage(int page) {
        try {
            if (pager != null)
                pager.setCurrentItem(page, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
