/*
 * Shows the drivers held by MyApplication in an expandable list, with a search box that filters
 * them. When the activity shows a details frame, a second pane holds a ShiftListFragment for the
 * chosen driver. Drivers are loaded by LoadDriversTask, either from a demo file in legacy mode or
 * by a "MyDrivers" POST; the task calls onHide before it runs and onShow after it ends, and onShow
 * rebuilds the list from MyApplication.getDrivers2(). Group and child clicks feed
 * updateDetailsPane, which tracks checkedPosition and expandedPosition, requests the checked
 * driver's shifts and wires the adapter's button views. Several fields are static, so every
 * instance of the class shares them.
 */
package gr.quaribex.app.utaxi;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;

import analytics.AnalyticsTracker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;

import org.json.JSONException;
import org.json.JSONObject;

public class DriversFragment extends Fragment implements MyApplication.RequestListener, MyApplication.ScreenListener {

    public static final String TAG = DriversFragment.class.getSimpleName();

    /**
     * Set in onCreateView; onActivityCreated and refreshList look up their child views through it.
     */
    private View rootView;
    /**
     * Inflated from its own layout rather than found in rootView; refreshList adds it to
     * drivers_list_layout when the list is empty and removes it otherwise.
     */
    private TextView emptyView;
    /**
     * Inflated without a parent; refreshList writes the driver count into its taxis_header text,
     * and onDestroyView removes it from the list.
     */
    private LinearLayout taxisHeaderView;


    /**
     * Stored in onCreateOptionsMenu and null before that, so setLoadingIndicator and onResume
     * leave the refresh item alone until the menu exists.
     */
    private Menu optionsMenu;

    /**
     * Required by MyApplication.ScreenListener; switching legacy mode has no effect on this
     * fragment.
     */
    @Override
    public void onToggle(boolean isLegacyMode) {
    }

    private SearchManager searchManager;
    private SearchView searchView;


    /**
     * Computed in onActivityCreated from whether the activity has a visible details_drivers frame;
     * when true, shifts are loaded into the second pane instead of being shown through the host
     * activity.
     */
    boolean isDualPane;

    /**
     * Static and set in onCreateView, then sent as "version" with every drivers and shifts
     * request.
     */
    private static int appVersion;

    private static String requestUrl = null;

    DriversFragmentListener driversListener;

    /**
     * Latest LoadDriversTask started; the task's onFailure cancels it, and onCreateOptionsMenu
     * checks it to decide whether to show the spinner.
     */
    private AsyncTask<Void,Void,Void> currentTask;

    private ProgressWheel progressWheel;
    private ProgressWheel landProgressWheel;
    private TextView headerView;

    /**
     * Set by filterDrivers and onActivityCreated after the list is rebuilt; the next dual-pane
     * updateDetailsPane removes the details fragment, hides the wheel and clears the flag.
     */
    boolean reloadPending = false;

    /**
     * Static, so it outlives this instance and is shared by all instances; null means the details
     * pane is empty and headerView is shown.
     */
    private static Fragment detailsFragment = null;
    /**
     * Name of the driver whose shifts were last requested, kept so onSuccess can name the demo
     * file after the reply arrives.
     */
    private static String selectedDriverId = "";
    /**
     * Non-null while a shifts request is in flight: set before requestShifts, cleared by
     * onSuccess, onFailure and onDestroy. Outside legacy mode updateDetailsPane starts no new
     * request while it is set.
     */
    private MyApplication.RequestListener shiftsCallback;

    /**
     * Set to false by setDriverFilter for a non-empty filter; with the Insika list
     * selectMatchingDriver searches only while it is true, so every caller sets it to true just
     * before calling.
     */
    private boolean showAllDrivers = true;
    /**
     * Static; used by selectMatchingDriver as a regular expression that must match a driver's
     * whole phone (Insika list) or whole name. It is cleared after each search, so it is applied
     * once.
     */
    private static String pendingDriverQuery = "";
    int checkedPosition = AdapterView.INVALID_POSITION; /* keeps track of last selected ListView position (for double pane layout) */
    /**
     * Each click listener and refreshList set it to false before it reaches updateDetailsPane as
     * trulyNewDetails.
     */
    boolean keepDetailsOpen;
    /**
     * Selects the field filterDrivers matches (start time when true, driver name when false) and
     * is passed to each DriverListAdapter; it is forced on with the Insika list and restored from
     * saved state.
     */
    private boolean sortByName = false;

    /**
     * Index of the single expanded group, or INVALID_POSITION; onGroupClick collapses the previous
     * group before it expands another, so at most one is open.
     */
    private int expandedPosition = AdapterView.INVALID_POSITION;

    /**
     * Captured by clickShowCarButton from the adapter; while set, updateDetailsPane attaches a
     * handler that sends the checked driver's taxi id to showCarListener.
     */
    private TextView showCarView = null;

    /**
     * Callbacks the host activity must implement; onAttach fails at once if it does not.
     */
    public interface  DriversFragmentListener {

        public void onDriversFragmentReady();
        public void onShowDetails(final int position, final String firstName, final int tripCount);
        public void onShowRoute(final int position, final String phone, final String firstName );
        public void onCall( final int position );
    }

    /**
     * The host activity itself, cast in onAttach; it receives the taxi id through onPair.
     */
    MyApplication.TwoStringCallback  showCarListener;

    /**
     * True while drivers load; onHide and the task's onRequestStarted set it, and doInBackground
     * waits until a reply, failure, interrupt or onDestroy clears it.
     */
    private boolean isLoading = false;
    /**
     * True from onRequestStarted until the shifts reply is handled; onSuccess stores a reply only
     * while it is set, and setLoadingIndicator keeps the spinner while it or isLoading is true.
     */
    private boolean isShiftsLoading = false;


    /**
     * The list that checkedPosition indexes, refetched from MyApplication.getDrivers2() before use
     * in many places; an empty list is refetched before a button click uses it.
     */
    List<ShiftInfo> drivers;
    /**
     * Drivers matching the current query; while the query is non-empty the adapter shows this list
     * instead of drivers.
     */
    List<ShiftInfo> filteredDrivers;
    /**
     * Scratch copy filled and emptied inside each filterDrivers call.
     */
    List<ShiftInfo> allDrivers;
    /**
     * Child rows for each driver, passed to DriverListAdapter; refreshList uses MyApplication's
     * map for the full list, filterDrivers builds one for the filtered list.
     */
    HashMap<ShiftInfo, List<DriverDetailRow>> shiftsByDriver;

    DriverListAdapter driversAdapter;
    AnimatedExpandableListView listView;

    private LinearLayout routeButtonLayout;
    private LinearLayout detailsButtonLayout;
    private LinearLayout callButtonLayout;

    /**
     * Kept as fields so the click*Button methods can invoke the child listener directly.
     */
    ExpandableListView.OnGroupClickListener groupClickListener;
    ExpandableListView.OnChildClickListener childClickListener;

    /**
     * Current search text; "" means no filter. It is saved, restored and pushed back into the
     * search view when the menu is built.
     */
    String query;

    /**
     * Read from the "Insika_2" preference (default true); it selects the menu resource, forces
     * sortByName and makes selectMatchingDriver match phones instead of names.
     */
    private boolean useInsikaList = false;


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Both casts fail at attach time, so later calls to driversListener and showCarListener
        // need no checks; the rethrown exception names the interface the activity lacks.
        try {
            driversListener = (DriversFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnDriversFragmentListener");
        }

        try {
            showCarListener = (MyApplication.TwoStringCallback) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnShowCarListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() must not be null here. "driver_ID" preselects a driver, and a missing
        // value becomes "" so the later matches("") tests are safe to call.
        pendingDriverQuery = getArguments().getString("driver_ID");
        if (pendingDriverQuery == null) {
            pendingDriverQuery = "";
        }
        // A fresh start clears the selection and query; on recreation only "curChoice" is read
        // here, and the rest is restored in onCreateView and onActivityCreated.
        if (savedInstanceState == null) {
            checkedPosition = AdapterView.INVALID_POSITION;
            query = "";
        } else {
            checkedPosition = savedInstanceState.getInt("curChoice");
        }
        setHasOptionsMenu(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Drops the shifts reply MyApplication holds before any details pane is built for this
        // instance.
        MyApplication.setShiftsResponse(null);

        // The details frame is looked up in the activity, not in rootView, because it belongs to
        // the activity's layout.
        View detailsFrame = getActivity().findViewById(R.id.details_drivers);
        isDualPane = detailsFrame != null && detailsFrame.getVisibility() == View.VISIBLE;
        if (isDualPane) {
            landProgressWheel = (ProgressWheel) rootView.findViewById(R.id.progressBarLand);
        }

        // A load starts only on a fresh start with no drivers cached, and only with a network or,
        // in legacy mode, the saved demo file. The Runnable runs at once on this thread, which is
        // the UI thread AsyncTask.execute requires.
        if (savedInstanceState == null && MyApplication.getDrivers() == null) {
            try {
                new Runnable(){
                    @Override
                    public void run() {
                        if (NetworkUtils.isNetworkAvailable(getActivity()) || (DebugFlags.legacyMode && MyApplication.fileExists(getActivity(), "demodriversdetails"))) {
                            currentTask =  new LoadDriversTask(DriversFragment.this).execute();
                        }
                    }
                }.run();
            } catch (IllegalStateException ex) {
                ex.printStackTrace();
            }
        }

        // Restores the selection, query and expanded group again, since onCreateView may have read
        // them before this point.
        if (savedInstanceState != null) {
            // Restore last state for checked position
            checkedPosition = savedInstanceState.getInt("curChoice", AdapterView.INVALID_POSITION);

            query = savedInstanceState.getString("query");
            if (query == null) query = "";
            expandedPosition = savedInstanceState.getInt("group_pos");
        } else {
            // Screen tracking fires only on a fresh start, not on rotation.
            AnalyticsTracker.trackScreen(getActivity(), "demo-driver-fragment");
        }

        new Runnable () {
            @Override
            public void run() {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                    }
                }, 500L);
            }
        }.run();

        try {
            // With drivers already cached (rotation or return), the list is rebuilt without a
            // network call: loadDrivers2 re-derives the list, refreshList installs the adapter,
            // filterDrivers reapplies the saved query, and the pending driver is selected last
            // because it clicks through the adapter just built.
            if (MyApplication.getDrivers() != null) {
                MyApplication.loadDrivers2();
                drivers = MyApplication.getDrivers2();
                filteredDrivers = new ArrayList<>();
                allDrivers = new ArrayList<>();
                refreshList();
                filterDrivers(query);
                if (!pendingDriverQuery.matches("")) {
                    showAllDrivers = true;
                    selectMatchingDriver();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Forces the options menu to be rebuilt, so the search view picks up the restored query.
        getActivity().invalidateOptionsMenu();

        // With no group expanded, the static details fragment left from an earlier instance is
        // removed; with a group expanded the query is cleared instead. Either way the pane is then
        // brought in line with checkedPosition.
        if (isDualPane) {
            if (expandedPosition == AdapterView.INVALID_POSITION) {
                reloadPending = true;
                if (detailsFragment != null) {
                    FragmentTransaction fft = getChildFragmentManager().beginTransaction();
                    fft.remove(detailsFragment);
                    fft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                    fft.commit();
                    detailsFragment = null;
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                }

            }
            else {
                query = "";
            }
            reloadPending = false;
            // Single choice mode lets the list mark exactly one checked row in the two-pane
            // layout.
            listView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
            updateDetailsPane(checkedPosition, keepDetailsOpen, null);

        }
        else if (query != null && query.matches("")){
            // Single pane with no query only refreshes the drivers reference; nothing is rebuilt
            // here.
            if (drivers != null && drivers.size() != 0) {
                drivers = MyApplication.getDrivers2();
            }
        }

    }

    /**
     * Central handler for a selection change. newPosition is an index into drivers or
     * INVALID_POSITION; trulyNewDetails is false from clicks and true from restoreSelection and
     * filterDrivers; clickedView is the clicked row, or null from code. It removes an old details
     * fragment when another row is chosen, records checkedPosition, requests shifts in dual pane,
     * and in both modes wires the button views the adapter exposes.
     */
    private void updateDetailsPane(int newPosition, final boolean trulyNewDetails, final View clickedView) {
        // A different valid row while details are shown removes the old details fragment. When
        // called from code with trulyNewDetails in dual pane, the method returns right after the
        // removal, so no request is started and checkedPosition is left as it was.
        if (checkedPosition != newPosition && newPosition != AdapterView.INVALID_POSITION &&
                detailsFragment != null) {
            if (isDualPane && trulyNewDetails && clickedView == null) {
                FragmentTransaction fft = getChildFragmentManager().beginTransaction();
                fft.remove(detailsFragment);
                fft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                fft.commit();
                detailsFragment = null;
                if (headerView != null) {
                    headerView.setVisibility(View.VISIBLE);
                }
                return;
            }
            FragmentTransaction fft = getChildFragmentManager().beginTransaction();
            fft.remove(detailsFragment);
            fft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            fft.commit();
            detailsFragment = null;
            if (headerView != null) {
                headerView.setVisibility(View.VISIBLE);
            }
        }
        // checkedPosition moves here only while a group is expanded; on collapse onGroupClick sets
        // it to INVALID_POSITION itself.
        if (newPosition != ExpandableListView.INVALID_POSITION && expandedPosition != ExpandableListView.INVALID_POSITION) {
            checkedPosition = newPosition;
            Log.d(TAG, "******mCurCheckPosition set to: " + checkedPosition + " *******************");
        }

        if (isDualPane) {
            // No group expanded: the pane is emptied and showCarView is forgotten, so the car
            // handler below is not attached again.
            if (expandedPosition == ExpandableListView.INVALID_POSITION) {
                if (detailsFragment != null) {

                    FragmentTransaction fft = getChildFragmentManager().beginTransaction();
                    fft.remove(detailsFragment);
                    fft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                    fft.commit();
                    detailsFragment = null;
                    showCarView = null;
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                }
            }
            else if (detailsFragment == null && expandedPosition != ExpandableListView.INVALID_POSITION) {

                // The branch is skipped only when keepDetailsOpen and trulyNewDetails are both
                // true, which keeps the current details.
                if (!keepDetailsOpen || !trulyNewDetails) {
                    // load the checked driver's shifts
                    if (drivers.size() == 0) {
                        drivers = MyApplication.getDrivers2();
                    }
                    if (drivers.size() != 0
                            && checkedPosition !=  ExpandableListView.INVALID_POSITION &&
                            !isLoading) {
                        try {

                            // indexOf returns checkedPosition unless an equal ShiftInfo appears
                            // earlier in the list; a checkedPosition out of range throws and is
                            // caught below, so no request is made.
                            int realPosition = drivers.indexOf(drivers.get(checkedPosition));
                            String id;
                            // Outside legacy mode a pending request (shiftsCallback set) blocks a
                            // new one; legacy mode reads a local file synchronously and proceeds
                            // without that check.
                            if (!DebugFlags.legacyMode) {
                                // skip while a shifts request is still pending
                                if (shiftsCallback == null) {
                                    detailsFragment = ShiftListFragment.newInstance(-1, false, false);
                                    shiftsCallback = this;
                                    id = drivers.get(realPosition).getDriverName();
                                    requestShifts(id);
                                }
                            }
                            else {
                                detailsFragment = ShiftListFragment.newInstance(-1, false, false);
                                shiftsCallback = this;
                                id = drivers.get(realPosition).getDriverName();
                                requestShifts(id);

                            }


                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            else if (detailsFragment != null && expandedPosition != ExpandableListView.INVALID_POSITION && trulyNewDetails) {
                // load new driver's shifts
                if (drivers.size() == 0) {
                    drivers = MyApplication.getDrivers2();
                }
                if (drivers.size() != 0
                        && checkedPosition !=  ExpandableListView.INVALID_POSITION &&
                        !isLoading) {
                    try {

                        int realPosition = drivers.indexOf(drivers.get(checkedPosition));
                        String id;
                        if (!DebugFlags.legacyMode) {
                            if (shiftsCallback == null) {
                                detailsFragment = ShiftListFragment.newInstance(-1, false, false);
                                shiftsCallback = this;
                                id = drivers.get(realPosition).getDriverName();
                                requestShifts(id);
                            }

                        }
                        else {
                            detailsFragment = ShiftListFragment.newInstance(-1, false, false);
                            shiftsCallback = this;
                            id = drivers.get(realPosition).getDriverName();
                            requestShifts(id);

                        }


                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            // drivers list loading
            if (reloadPending) {
                // no details are displayed

                if (detailsFragment != null) {

                    FragmentTransaction fft = getChildFragmentManager().beginTransaction();
                    fft.remove(detailsFragment);
                    fft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                    fft.commit();
                    detailsFragment = null;
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                }
                if (progressWheel != null) {
                    progressWheel.setVisibility(View.GONE);
                    progressWheel.stopSpinning();
                    progressWheel.reset();
                }
                reloadPending = false;
            } // end if (reloadPending)

            // Handlers are reattached on each call, and each reads checkedPosition when clicked,
            // not when attached, so it acts on the row selected last. Dual pane wires the details,
            // call and show-car views; the route view is wired only in single pane.
            try {
                detailsButtonLayout = driversAdapter.getEditLayout();
                if (detailsButtonLayout != null) {
                    detailsButtonLayout.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // An empty list is refetched from MyApplication first; if it is still
                            // empty the click does nothing, and an invalid checkedPosition throws
                            // and is caught.
                            if (drivers.size() == 0) {
                                drivers = MyApplication.getDrivers2();
                            }
                            if (drivers.size() != 0) {
                                try {
                                    int realPosition = drivers.indexOf(drivers.get(checkedPosition));
                                    driversListener.onShowDetails(realPosition, drivers.get(realPosition).getDriverName(), drivers.get(realPosition).getTripCount());

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                    });
                }
            } catch(Exception e){
            }
            try {
                callButtonLayout = driversAdapter.getMonitorLayout();
                if (callButtonLayout != null) {
                    callButtonLayout.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            if (drivers.size() == 0) {
                                drivers = MyApplication.getDrivers2();
                            }
                            if (drivers.size() != 0) {
                                try {
                                    int realPosition = drivers.indexOf(drivers.get(checkedPosition));
                                    driversListener.onCall(realPosition);

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                    });
                }
            } catch(Exception e){
                e.printStackTrace();
            }

            try {
                if (showCarView != null) {
                    showCarView.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            if (drivers.size() == 0) {
                                drivers = MyApplication.getDrivers2();
                            }
                            if (drivers.size() != 0) {
                                try {
                                    // The checked driver's taxi id is sent as the first argument
                                    // of onPair, with an empty second argument.
                                    String currency = drivers.get(checkedPosition).getTaxiId();
                                    showCarListener.onPair(currency, "");

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                    });
                }
            } catch(Exception e){
                e.printStackTrace();
            }

        } // end if (isDualPane)
        else { // single pane
            // Single pane: the same handlers as dual pane plus the route view.
            try {
                detailsButtonLayout = driversAdapter.getEditLayout();
                if (detailsButtonLayout != null) {
                    detailsButtonLayout.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            if (drivers.size() == 0) {
                                drivers = MyApplication.getDrivers2();
                            }
                            if (drivers.size() != 0) {
                                try {
                                    int realPosition = drivers.indexOf(drivers.get(checkedPosition));
                                    driversListener.onShowDetails(realPosition, drivers.get(realPosition).getDriverName(), drivers.get(realPosition).getTripCount());

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                    });
                }
            } catch(Exception e){
                e.printStackTrace();
            }

            try {
                callButtonLayout = driversAdapter.getMonitorLayout();
                if (callButtonLayout != null) {
                    callButtonLayout.setOnClickListener(new View.OnClickListener(){

                        @Override
                        public void onClick(View v) {
                            if (drivers.size() == 0) {
                                drivers = MyApplication.getDrivers2();
                            }
                            if (drivers.size() != 0) {
                                try {
                                    int realPosition = drivers.indexOf(drivers.get(checkedPosition));
                                    driversListener.onCall(realPosition);

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                    });
                }
            } catch(Exception e){
                e.printStackTrace();
            }

            try {
                routeButtonLayout = driversAdapter.getShiftsLayout();
                if (routeButtonLayout != null) {
                    routeButtonLayout.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            if (drivers.size() == 0) {
                                drivers = MyApplication.getDrivers2();
                            }
                            if (drivers.size() != 0) {
                                // The route view requires a checked row before indexing; the other
                                // handlers rely on the catch when checkedPosition is invalid.
                                if (checkedPosition != ListView.INVALID_POSITION) {
                                    try {
                                        int realPosition = drivers.indexOf(drivers.get(checkedPosition));
                                        // onShowRoute receives the current search text in its
                                        // phone argument and the driver's name.
                                        driversListener.onShowRoute(realPosition, query, drivers.get(realPosition).getDriverName());

                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }

                    });
                }
            } catch(Exception e){
                e.printStackTrace();
            }

            try {
                if (showCarView != null) {
                    showCarView.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            if (drivers.size() == 0) {
                                drivers = MyApplication.getDrivers2();
                            }
                            if (drivers.size() != 0) {
                                try {
                                    String currency = drivers.get(checkedPosition).getTaxiId();
                                    showCarListener.onPair(currency, "");

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                    });
                }
            } catch(Exception e){
                e.printStackTrace();
            }
        } //end else (Single pane)
    }

    /**
     * Loads the shifts of the driver whose name is id and shows them in the details pane. Legacy
     * mode reads "demodrivershifts_" plus id synchronously and places the fragment at once;
     * otherwise a TaximeterDriverShifts POST is queued and its reply reaches shiftsCallback.
     */
    private void requestShifts(String id) {

        selectedDriverId = id;
        String cmd;
        if (DebugFlags.legacyMode) {
            // read from saved shift details
            String cID = "demodrivershifts_" + id;
            try {
                String jsonString = MyApplication.readFile(getActivity(), cID);
                // A missing demo file (null) leaves the pane and the wheel untouched.
                if (jsonString != null) {
                    MyApplication.setShiftsResponse(new JSONObject(jsonString));
                    if (checkedPosition != ListView.INVALID_POSITION) {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        // The fragment is built with the number of entries in the reply's "items"
                        // array, and placed only while a row is checked.
                        detailsFragment = ShiftListFragment.newInstance(MyApplication.getShiftsResponse().getJSONArray("items").length(), false, false);
                        FragmentTransaction ft = getChildFragmentManager().beginTransaction();

                        ft.replace(R.id.details_drivers, detailsFragment, "FRAGMENT_DETAILS_SHIFT");
                        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                        ft.commit();

                    }

                    progressWheel.setVisibility(View.GONE);
                    progressWheel.stopSpinning();
                    progressWheel.reset();

                }
            } catch (JSONException ex) {
                ex.printStackTrace();
            } catch (Exception ex) {
                ex.printStackTrace();
            }

        }
        else {
            Log.d(TAG, "volleyShiftsRequest called");

            // onRequestStarted shows the wheel and sets isShiftsLoading, which onSuccess needs
            // before it stores the reply.
            if (shiftsCallback != null) {
                shiftsCallback.onRequestStarted();
            }


            cmd = "TaximeterDriverShifts";


            HashMap<String, Object> params = new HashMap<String, Object>();
            // session and myId come from the stats reply held by MyApplication; a missing key
            // throws JSONException, the puts after it are skipped, and the request is sent with
            // only the parameters added before the failure.
            try {

                params.put("version", appVersion);
                params.put("session", MyApplication.getStatsResponse().getString("session"));

                params.put("myId", MyApplication.getStatsResponse().getInt("myId"));
                params.put("cmd", cmd);

                params.put("driverID", id);


            } catch (JSONException e) {
                e.printStackTrace();
            }

            // requestUrl is static and is overwritten for every request, replacing the value read
            // from preferences in onCreateView.
            requestUrl = MyApplication.buildServerUrl(cmd);

            // Volley delivers both listeners on the main thread; each forwards to shiftsCallback,
            // and a reply arriving after it was cleared by onFailure or onDestroy is ignored.
            Request<JSONObject> myReq = new JsonObjectRequest(Request.Method.POST, requestUrl, new JSONObject(params), new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    Log.d(TAG, response.toString());
                    if (shiftsCallback != null) {
                        shiftsCallback.onSuccess(response);
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if (error == null) {
                        Log.d(TAG, "voley error = null");
                    }
                    VolleyLog.d(TAG, "Error: " + error.getMessage());
                    if (shiftsCallback != null) {
                        shiftsCallback.onFailure(error);
                    }
                }
            });
            myReq.setShouldCache(true);
            // This tag lets onDestroy and onError cancel the shifts request. LoadDriversTask uses a
            // separate tag, so cancelling one leaves the other running.
            MyApplication.getInstance().addToRequestQueue(myReq, "json_obj_req_driver_shifts");
        }
    }

    /**
     * Inflates the layouts, reads preferences and restores saved state. Drivers restored from the
     * saved JSON go back into MyApplication here, before onActivityCreated builds the list from
     * them.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        try {

            rootView = inflater.inflate(MyApplication.getAppContext().getResources().getLayout(R.layout.fragment_drivers), container, false);

            emptyView = ((TextView) inflater.inflate(MyApplication.getAppContext().getResources()
                    .getLayout(R.layout.view_empty_list_details), container, false).findViewById(R.id.empty_view));

            listView = (AnimatedExpandableListView) rootView.findViewById(R.id.listViewDrivers);


            // Not attached when inflated; refreshList writes the driver count into it later.
            taxisHeaderView = (LinearLayout) inflater.inflate(MyApplication.getAppContext().getResources()
                    .getLayout(R.layout.taxis_header_view), null);



            progressWheel  = (ProgressWheel) rootView.findViewById(R.id.progressBar1);
            headerView =  (TextView) rootView.findViewById(R.id.headerView);



            appVersion = AppVersion.getVersionCode(getActivity());

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            // The Insika list defaults to on, and with it the list sorts by name.
            useInsikaList =  prefs.getBoolean("Insika_2", true);
            if (useInsikaList) {
                sortByName = true;
            }
            // An empty ServerUrl preference falls back to the QuaribexUrl string resource.
            requestUrl = prefs.getString("ServerUrl", "");
            if (requestUrl.matches(""))
                requestUrl = getResources().getString(R.string.QuaribexUrl);

            if (savedInstanceState != null) {
                // Restore last state for checked position
                checkedPosition = savedInstanceState.getInt("curChoice", AdapterView.INVALID_POSITION);

                query = savedInstanceState.getString("query");
                if (query == null) query = "";
                expandedPosition = savedInstanceState.getInt("group_pos");
                isLoading  = savedInstanceState.getBoolean("TaskOn");
                sortByName  = savedInstanceState.getBoolean("sort_by_name");

                // Restores the details fragment that onSaveInstanceState stored in dual pane; it
                // is written to the static field shared by all instances.
                detailsFragment = getChildFragmentManager().getFragment(savedInstanceState,  "FRAGMENT_DETAILS_SHIFT");
                try {
                    // The saved drivers reply is parsed back into MyApplication so getDrivers2
                    // returns the same list as before recreation; malformed JSON leaves
                    // MyApplication as it was.
                    if (savedInstanceState.getString("json_my_drivers") != null) {
                        MyApplication.setDrivers(new JSONObject(savedInstanceState.getString("json_my_drivers")));
                        MyApplication.loadDrivers2();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (NullPointerException ex) {
                    ex.printStackTrace();
                }
                drivers = MyApplication.getDrivers2();
                filteredDrivers = new ArrayList<>();
                allDrivers = new ArrayList<>();

            } // end if restoring




            try {
                // Inside the vpPager the title is left alone; elsewhere "options_number" selects
                // the title from drawer_options_array_titles. A null container throws here, and
                // the catch skips both the title and the action bar setup.
                if (container.getId()!= R.id.vpPager && getArguments() != null) {
                    int selectedIndex = getArguments().getInt("options_number");
                    String menuTitle = getResources().getStringArray(R.array.drawer_options_array_titles)[selectedIndex];
                    getActivity().setTitle(menuTitle);
                }

                // Requires MainActivity as the host; any other activity falls into the catch and
                // the action bar is left as it is.
                ActionBar actionBar = ((MainActivity) getActivity()).getSupportActionBar();
                if (actionBar != null) {
                    actionBar.setIcon(getResources().getDrawable(2131230918));
                    actionBar.setHomeButtonEnabled(true);
                    actionBar.setDisplayShowHomeEnabled(true);
                    actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // Called even when the title or action bar setup failed, but not when inflation itself
            // threw.
            driversListener.onDriversFragmentReady();
        } catch (Exception ex) {
            ex.printStackTrace();
        }



        return rootView;
    }

    /**
     * Rebuilds the list from drivers: toggles the empty view, writes the header count, fetches
     * child rows, installs a new DriverListAdapter and creates new click listeners. drivers must
     * not be null, since the count line reads drivers.size().
     */
    private void refreshList() {

        // An empty list shows viewStub1 and puts emptyView at the top of drivers_list_layout; a
        // non-empty list hides and removes them. Failures are only logged, so the adapter is still
        // built.
        if (drivers != null && drivers.size() == 0) {
            try {
                rootView.findViewById(R.id.viewStub1).setVisibility(View.VISIBLE);
                ((LinearLayout) rootView.findViewById(R.id.drivers_list_layout)).addView(emptyView, 0);
                listView.setEmptyView(emptyView);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        else {
            try {
                rootView.findViewById(R.id.viewStub1).setVisibility(View.GONE);
                ((LinearLayout) rootView.findViewById(R.id.drivers_list_layout)).removeView(emptyView);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        TextView headerView = (TextView) taxisHeaderView.findViewById(R.id.taxis_header);
        // The header is the header_total_drivers string, a space and the count; with 12 drivers it
        // ends in " 12".
        String headerText = MyApplication.getAppContext().getResources().getString(R.string.header_total_drivers) + " " + String.valueOf(drivers.size());
        headerView.setTextColor(getActivity().getResources().getColor(R.color.white));
        headerView.setText(headerText);

        // Child rows come from MyApplication for the whole list; filterDrivers builds its own map
        // for a filtered one.
        shiftsByDriver = MyApplication.mapDriverRows();

        driversAdapter = new DriverListAdapter(getActivity(), drivers, shiftsByDriver, sortByName);
        listView.setAdapter(driversAdapter);
        listView.setTextFilterEnabled(true);

        // Keeps at most one group open: clicking the open group collapses it and clears both
        // positions, clicking another collapses the previous one first. In dual pane clicks are
        // ignored while drivers load. Returning true stops the list's own expand handling, since
        // expansion is animated here.
        groupClickListener = new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {

                try {

                    keepDetailsOpen = false;
                    if (listView.isGroupExpanded(groupPosition)) {
                        Log.d(TAG, "GroupExpanded: groupPosition=" + groupPosition);
                        listView.collapseGroupWithAnimation(groupPosition);// close parent
                        expandedPosition = ListView.INVALID_POSITION;

                        checkedPosition = expandedPosition;

                    } else { //Expand the Group(parent).
                        if (expandedPosition != ExpandableListView.INVALID_POSITION) {
                            if (isDualPane && isLoading) {
                                return true; // ignore clicks while loading in dual pane
                            }
                            listView.collapseGroupWithAnimation(expandedPosition); // close previously opened parent
                        }
                        else if (isDualPane && isLoading) {
                            return true; // ignore clicks while loading in dual pane
                        }

                        listView.expandGroupWithAnimation(groupPosition);
                        // Scrolls so the group's centre sits about a sixth of the way down the
                        // list: with a 1200 px list and a 100 px row the offset is 200 - 50 = 150
                        // px.
                        listView.smoothScrollToPositionFromTop(groupPosition, listView.getHeight()*(1)/6 - v.getHeight()/2);

                        driversAdapter.setExpandedGroup(groupPosition);
                        expandedPosition = groupPosition;

                    }

                    // The adapter's group is mapped back to its index in drivers; with a filtered
                    // adapter the group position and that index differ, which is only logged.
                    Object group = parent.getExpandableListAdapter().getGroup(groupPosition);
                    if (group.getClass() == DriverDetailRow.class) {
                        int realPosition = drivers.lastIndexOf(group);
                        if (groupPosition != realPosition) {
                            Log.d(TAG, "realPosition of DriverObjectExpanded is not the same with the one received from adapter");
                        }


                        updateDetailsPane(realPosition, keepDetailsOpen, v);
                    }
                    else if (group.getClass() == ShiftInfo.class) {
                        int realPosition = drivers.indexOf(group);
                        if (groupPosition != realPosition) {
                            Log.d(TAG, "realPosition of DriverObject is not the same with the one received from adapter");
                            Log.d(TAG, "realPosition =" + realPosition);
                            Log.d(TAG, "groupPosition = " + groupPosition);
                        }



                        // A group not found in drivers triggers a reload from MyApplication and
                        // one more lookup; if it is still missing, INVALID_POSITION is passed on
                        // and checkedPosition is not changed.
                        if (realPosition == AdapterView.INVALID_POSITION) {
                            // group no longer in the list: reload the drivers and look it up again
                            MyApplication.loadDrivers2();
                            drivers =  MyApplication.getDrivers2();

                            realPosition = drivers.indexOf(group);
                            Log.d(TAG, "New realPosition =" + realPosition);



                        }
                        updateDetailsPane(realPosition, keepDetailsOpen, v);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            }

        };
        listView.setOnGroupClickListener(groupClickListener);


        // Children are handled through their parent group, which is located in drivers and passed
        // to updateDetailsPane. An id of -1 marks a call from clickDetailsButton, clickCallButton
        // or clickShowCarButton; such calls pass INVALID_POSITION, so checkedPosition stays as it
        // is while the button handlers are attached again.
        childClickListener = new ExpandableListView.OnChildClickListener() {

            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
                                        int childPosition, long id) {

                keepDetailsOpen = false;
                Object item = parent.getExpandableListAdapter().getGroup(groupPosition);
                if (item.getClass() == ShiftInfo.class) {
                    int realPosition = drivers.lastIndexOf(item);
                    if (realPosition != checkedPosition) {
                        Log.d(TAG, "realPosition in OnChildClick() of DriverObject is not the same with the one received from adapter");
                        Log.d(TAG, "*** realposition =" + realPosition);
                        Log.d(TAG, "*** mCurCheckPosition =" + checkedPosition);
                    }
                    if (id == -1) {
                        realPosition = ListView.INVALID_POSITION; // synthetic click from one of the click*Button methods
                    }
                    if (isDualPane) {
                        // In dual pane a synthetic click is dropped when no button view has been
                        // captured yet.
                        if (id == -1 && showCarView == null && callButtonLayout == null && detailsButtonLayout == null) {
                            return true;
                        }
                    }

                    updateDetailsPane(realPosition, keepDetailsOpen, v);
                    return true;
                }
                else if(item.getClass() == DriverDetailRow.class) {
                    int realPosition = drivers.lastIndexOf(item);
                    if (realPosition != checkedPosition) {
                        Log.d(TAG, "realPosition in OnChildClick() of DriverObjectExpanded is not the same with the one received from adapter");

                    }


                    if (id == -1) {
                        realPosition = ListView.INVALID_POSITION; // synthetic click from one of the click*Button methods
                    }
                    if (isDualPane) {
                        if (id == -1 && showCarView == null && callButtonLayout == null && detailsButtonLayout == null) {
                            return true;
                        }
                    }

                    updateDetailsPane(realPosition, keepDetailsOpen, v);
                    return true;

                }
                else {
                    return true;
                }
            }

        };
        listView.setOnChildClickListener(childClickListener);

        keepDetailsOpen = false;

    }



    /**
     * Finds the first driver whose phone (Insika list) or name fully matches pendingDriverQuery as
     * a regular expression and taps its row, so the normal click path selects it. With the Insika
     * list the search runs only while showAllDrivers is true; in every case the query is cleared
     * afterwards.
     */
    private void selectMatchingDriver() {

        if (useInsikaList) {
            if (showAllDrivers) {
                try {

                    ListIterator<ShiftInfo> listIterator = drivers.listIterator();
                    ShiftInfo nextDriver = new ShiftInfo();
                    while (listIterator.hasNext()) {
                        nextDriver = listIterator.next();
                        if (nextDriver.getPhone().matches(pendingDriverQuery)) {

                            int indexfound = drivers.indexOf(nextDriver);
                            // The row view is built by the list adapter and passed to
                            // performItemClick, which ExpandableListView routes to the group click
                            // listener set in refreshList.
                            listView.performItemClick(listView.getAdapter().getView(indexfound, null, null), indexfound, listView.getAdapter().getItemId(indexfound));
                            break;
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            }
        }
        else {
            try {

                ListIterator<ShiftInfo> listIterator = drivers.listIterator();
                ShiftInfo nextDriver = new ShiftInfo();
                while (listIterator.hasNext()) {
                    nextDriver = listIterator.next();
                    if (nextDriver.driverName.matches(pendingDriverQuery)) {

                        int indexfound = drivers.indexOf(nextDriver);
                        listView.performItemClick(listView.getAdapter().getView(indexfound, null, null), indexfound, listView.getAdapter().getItemId(indexfound));
                        break;
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

        }

        pendingDriverQuery = ""; // clear;


    }



    /**
     * Re-selects the checked driver after the list or filter changed, then calls updateDetailsPane
     * with trulyNewDetails true. If nothing was selected, nextDriver stays null and
     * lastIndexOf(null) gives -1 as long as drivers holds no null, so the pane receives
     * INVALID_POSITION.
     */
    private void restoreSelection() {

        ShiftInfo nextDriver = null;
        listView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);

        // Without a query, positions index drivers directly, so expandedPosition is aligned to
        // checkedPosition whenever one is checked.
        if (query.matches("")) {
            if (expandedPosition != ListView.INVALID_POSITION && checkedPosition != ListView.INVALID_POSITION) {
                expandedPosition = checkedPosition;
                nextDriver = (ShiftInfo)listView.getExpandableListAdapter().getGroup(expandedPosition);
            }
            else if (expandedPosition != ListView.INVALID_POSITION && checkedPosition == ListView.INVALID_POSITION) {
                nextDriver = (ShiftInfo)listView.getExpandableListAdapter().getGroup(expandedPosition);
            }
            else if (expandedPosition == ListView.INVALID_POSITION && checkedPosition != ListView.INVALID_POSITION) {
                expandedPosition = checkedPosition;
                nextDriver = (ShiftInfo)listView.getExpandableListAdapter().getGroup(expandedPosition);

            }
        }
        else {
            // With a query, expandedPosition becomes the checked driver's index in
            // filteredDrivers: for drivers [Ben, Anna, Dan], query "an" and checkedPosition 2,
            // filteredDrivers is [Anna, Dan] and expandedPosition becomes 1. A driver not in the
            // filter leaves nextDriver null.
            if (checkedPosition != ListView.INVALID_POSITION && checkedPosition < drivers.size()) {
                ShiftInfo checkedDriver = drivers.get(checkedPosition);
                // With a query the adapter shows filteredDrivers.
                expandedPosition = filteredDrivers.indexOf(checkedDriver);
                if (expandedPosition != ListView.INVALID_POSITION)
                    nextDriver = checkedDriver;
            }
        }
        updateDetailsPane(drivers.lastIndexOf(nextDriver), true, null);

    }

    @Override
    public void onResume() {
        super.onResume();


        // If a drivers load is still running when the screen returns, the refresh item shows the
        // progress view again, except in legacy mode.
        if (isLoading) {
            if (optionsMenu != null) {
                MenuItem item = optionsMenu.findItem(R.id.action_menuRefresh);
                if (item != null) {
                    if (!DebugFlags.legacyMode) {
                        item.setActionView(R.layout.actionbar_indeterminate_progress);
                    }
                }
            }

        }
    }

    /**
     * Saves what onCreateView restores: "curChoice", "group_pos", "TaskOn" and "sort_by_name". The whole
     * drivers reply is saved as a string under "json_my_drivers", and "query" is saved only when
     * not empty. The details fragment is saved only in dual pane, under the tag that onCreateView looks up.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) { // allow saving list details fragment when paused
        if (isDualPane && detailsFragment != null) {
            try {
                getChildFragmentManager().putFragment(outState, "FRAGMENT_DETAILS_SHIFT", detailsFragment);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        if (searchView != null) {
            // The search view's live text replaces the field before saving, and an empty query is
            // left out, so onCreateView reads null and falls back to "".
            query = searchView.getQuery().toString();
            if (!TextUtils.isEmpty(query)) {
                outState.putString("query", query);
            }
        }
        try {
            JSONObject myJSon = MyApplication.getDrivers();
            if (myJSon != null) {
                String jsonString = myJSon.toString();
                // Written with putSerializable as a String; onCreateView reads it back with
                // getString.
                outState.putSerializable("json_my_drivers", jsonString);
            }
        } catch (NullPointerException ex) {
            ex.printStackTrace();
        }

        outState.putInt("curChoice", checkedPosition);
        outState.putInt("group_pos", expandedPosition );
        outState.putBoolean("TaskOn", isLoading);
        outState.putBoolean("sort_by_name", sortByName);
        super.onSaveInstanceState(outState);

    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {

        // The Insika list uses the main2 menu; either menu must contain action_search, since its
        // action view is used without a null check.
        int menuResId = R.menu.menu_drivers;
        if (useInsikaList) {
            menuResId = R.menu.main2;
        }

        inflater.inflate(menuResId, menu);


        searchManager =  (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);

        searchView = (SearchView) menu.findItem(R.id.action_search)
                .getActionView();

        searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
        String hint = MyApplication.getAppContext().getResources().getString(R.string.driver_query_hint);
        searchView.setQueryHint(hint);
        searchView.setIconifiedByDefault(true);
        // Puts the restored query back without submitting it; clearFocus keeps the keyboard
        // closed.
        searchView.setQuery(query, false);
        searchView.clearFocus();

        optionsMenu = menu;


        // Shows the spinner if a drivers load or a shifts request is still in flight when the menu
        // is rebuilt.
        if ((currentTask != null && isLoading) || shiftsCallback != null) {
            MenuItem item = menu.findItem(R.id.action_menuRefresh);
            if (item != null) {
                if (!DebugFlags.legacyMode) {
                    item.setActionView(R.layout.actionbar_indeterminate_progress);
                }
            }
        }


        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String s) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // Each change of text refilters the list; returning false from submit leaves the
                // SearchView's default handling in place.
                if (s != null) filterDrivers(String.valueOf(s));
                return true;
            }
        });

        searchView.setOnCloseListener(new SearchView.OnCloseListener() {

            @Override
            public boolean onClose() {
                // Returning false lets the SearchView clear and collapse itself.
                return false;
            }

        });

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {


            // Clears the header count, the details pane and both positions, and swaps in an
            // adapter over a new empty list so the old rows disappear at once;
            // setLoadingIndicator(true) then starts a new LoadDriversTask whose onShow refills the
            // list. In legacy mode, or before the menu exists, no task starts and the list stays
            // empty.
            case R.id.action_menuRefresh: {
                TextView headerView = (TextView) taxisHeaderView.findViewById(R.id.taxis_header);

                headerView.setText("");


                if (isDualPane) {
                    if (detailsFragment != null) {
                        try {

                            FragmentTransaction fft = getChildFragmentManager().beginTransaction();
                            fft.remove(detailsFragment);
                            fft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                            fft.commit();
                            detailsFragment = null;
                            this.headerView.setVisibility(View.VISIBLE);


                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
                checkedPosition = ListView.INVALID_POSITION;
                expandedPosition = ListView.INVALID_POSITION;


                shiftsByDriver = MyApplication.mapDriverRows();
                drivers = new ArrayList<>();
                driversAdapter = new DriverListAdapter(getActivity(), drivers, shiftsByDriver, sortByName);
                listView.setAdapter(driversAdapter);

                driversAdapter.notifyDataSetChanged();


                setLoadingIndicator(true);// load everything again

                return true;
            } // end of menu refresh
            // Both sort items re-derive drivers from MyApplication and rebuild the list with the
            // new sortByName, which DriverListAdapter receives and which decides the field
            // filterDrivers matches; the search hint changes to match. Nothing happens before
            // drivers have been loaded.
            case R.id.action_sort_by_id: {
                // this case will sort by id
                try {
                    sortByName = false;

                    if ( MyApplication.getDrivers() != null) {
                        MyApplication.loadDrivers2();

                        if (searchView != null) {
                            String hint = isDualPane ? MyApplication.getAppContext().getResources().getString(R.string.driver_query_hint_3) :  MyApplication.getAppContext().getResources().getString(R.string.driver_query_hint);
                            searchView.setQueryHint(hint);
                        }

                        drivers = MyApplication.getDrivers2();
                        filteredDrivers = new ArrayList<>();
                        allDrivers = new ArrayList<>();

                        refreshList();


                        filterDrivers(query);
                        if (!pendingDriverQuery.matches("")) {
                            showAllDrivers = true;
                            selectMatchingDriver();
                        }


                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

                return true;



            } // end sort_by_id
            // Same steps as sorting by id, with sortByName true and the name hint outside dual
            // pane.
            case R.id.action_sort_by_name: {
                //this case will sort by name

                try {
                    sortByName = true;

                    if ( MyApplication.getDrivers() != null) {
                        MyApplication.loadDrivers2();

                        if (searchView != null) {
                            String hint = isDualPane ? MyApplication.getAppContext().getResources().getString(R.string.driver_query_hint_3) : MyApplication.getAppContext().getResources().getString(R.string.driver_query_hint_2);
                            searchView.setQueryHint(hint);
                        }

                        drivers = MyApplication.getDrivers2();
                        filteredDrivers = new ArrayList<>();
                        allDrivers = new ArrayList<>();


                        refreshList();


                        filterDrivers(query);
                        if (!pendingDriverQuery.matches("")) {
                            showAllDrivers = true;
                            selectMatchingDriver();
                        }


                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

                return true;
            } // end sort_by_name
            case android.R.id.home: {
                // The home item acts as the back button.
                getActivity().onBackPressed();
                return true;
            } // end android.R.id.home
        } // end switch

        return super.onOptionsItemSelected(item);
    } // end onOptionsItemSelected

    @Override
    public void onPrepareOptionsMenu(Menu menu) {

        String cHint = getResources().getString(R.string.driver_query_hint_3);
        // searchView is null after clearSearch, so it is taken again from the menu.
        if (searchView == null) {
            searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        }
        // A dual-pane hint (driver_query_hint_3) left on a single-pane layout means the search
        // view must be set up again with the single-pane hint and listeners; the hint is compared
        // with matches, so it must equal the resource text as a regular expression.
        if (searchView.getQueryHint().toString().matches(cHint) && !isDualPane) {
            searchManager =  (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);


            searchView = (SearchView) menu.findItem(R.id.action_search)
                    .getActionView();

            searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
            final String hint = MyApplication.getAppContext().getResources().getString(R.string.driver_query_hint);
            searchView.setQueryHint(hint);
            searchView.setIconifiedByDefault(true);
            searchView.setQuery(query, false);
            searchView.clearFocus();

            optionsMenu = menu;


            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

                @Override
                public boolean onQueryTextSubmit(String s) {
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String s) {
                    if (s != null) filterDrivers(String.valueOf(s));
                    return true;
                }
            });

            searchView.setOnCloseListener(new SearchView.OnCloseListener() {

                @Override
                public boolean onClose() {
                    return false;
                }

            });

        }
        // A non-empty query keeps the search view expanded without keyboard focus.
        if (!searchView.getQuery().toString().matches("")) {
            searchView.setIconified(false);

            searchView.clearFocus();
        }


        super.onPrepareOptionsMenu(menu);


    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy called!!!!!");

        // Cancels both request tags and clears the flags, so a reply arriving later finds
        // shiftsCallback null or isLoading false and is dropped, and a waiting doInBackground loop
        // ends.
        MyApplication.getInstance().cancelPendingRequests("json_obj_req_driver");
        MyApplication.getInstance().cancelPendingRequests("json_obj_req_driver_shifts");
        shiftsCallback = null;
        isLoading = false;
        isShiftsLoading = false;

    }

    /**
     * Empties the query in the search view and drops the searchView reference, which
     * onPrepareOptionsMenu fetches again.
     */
    public void  clearSearch () {
        if (searchView != null) {
            try {
                query = "";
                searchView.setIconifiedByDefault(true);
                searchView.setQuery(query, false);
                searchView.clearFocus();
                searchView = null;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

    }

    /**
     * A non-empty value also discards the drivers cached in MyApplication and the current list, so
     * the next onActivityCreated without saved state loads them again and selectMatchingDriver
     * then picks the row. showAllDrivers false holds the Insika-list search until a caller sets it
     * true, as onShow and the sort items do.
     */
    public void setDriverFilter (String value) {
        pendingDriverQuery = value;
        if (!pendingDriverQuery.matches("")) {
            showAllDrivers = false;
            MyApplication.setDrivers(null);
            if (drivers != null ) drivers.clear();

        }
        else {
            showAllDrivers = true;
        }

    }

    @Override
    public void onDestroyView() {

        super.onDestroyView();
        if (listView != null){
            listView.removeHeaderView(taxisHeaderView);
        }
    }


    /**
     * true swaps the refresh item for a progress view and starts a new LoadDriversTask; false
     * restores the plain item only when neither load flag is set. With no menu yet, or in legacy
     * mode, true does nothing and no task starts.
     */
    public void setLoadingIndicator(boolean active) {
        if (optionsMenu != null) {
            MenuItem item = optionsMenu.findItem(R.id.action_menuRefresh);
            if (item != null) {
                if (active && !DebugFlags.legacyMode) {
                    item.setActionView(R.layout.actionbar_indeterminate_progress);
                    currentTask = new LoadDriversTask(this).execute();
                }
                else if (!isLoading && !DebugFlags.legacyMode && !isShiftsLoading) {
                    item.setActionView(null);
                }
            }
        }
    }

    @Override
    public void onHide() {
        // Called from the task's onPreExecute; isLoading is set before doInBackground runs, so its
        // wait loop holds until a reply or failure clears the flag. With no wheel the method
        // returns after setting the flag.
        isLoading = true;
        ProgressWheel wheel;
        if (isDualPane) {
            if (landProgressWheel == null) {
                return;
            }
            landProgressWheel.setVisibility(View.VISIBLE);
            landProgressWheel.reset();
            landProgressWheel.setText(MyApplication.getAppContext().getResources().getString(R.string.splash_loading));
            wheel = landProgressWheel;
        } else {
            if (progressWheel == null) {
                return;
            }
            progressWheel.setVisibility(View.VISIBLE);
            progressWheel.reset();
            progressWheel.setText(MyApplication.getAppContext().getResources().getString(R.string.splash_loading));
            wheel = progressWheel;
        }
        wheel.startSpinning();
    }

    @Override
    public void onShow() {
        // Called when the task finishes or is cancelled. If MyApplication holds drivers, the list
        // is rebuilt, the query reapplied, the dual-pane details dropped and a pending driver
        // selected; if the load failed before any drivers were stored, only the wheel is hidden.
        isLoading = false;
        if (isDualPane) {
            landProgressWheel.setVisibility(View.GONE);
            landProgressWheel.stopSpinning();
            landProgressWheel.reset();
        } else if (progressWheel != null) {
            progressWheel.setVisibility(View.GONE);
            progressWheel.stopSpinning();
            progressWheel.reset();
        }
        if (MyApplication.getDrivers() != null) {
            MyApplication.loadDrivers2();
            drivers = MyApplication.getDrivers2();
            filteredDrivers = new ArrayList<>();
            allDrivers = new ArrayList<>();
            try {
                refreshList();
            } catch (Exception e) {
                e.printStackTrace();
            }
            filterDrivers(query);
            if (isDualPane && detailsFragment != null) {
                FragmentTransaction fft = getChildFragmentManager().beginTransaction();
                fft.remove(detailsFragment);
                fft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                fft.commit();
                detailsFragment = null;
            }
            if (!pendingDriverQuery.matches("")) {
                showAllDrivers = true;
                selectMatchingDriver();
            }
        }
    }

    /**
     * One drivers load. onPreExecute calls onHide, which sets isLoading; doInBackground reads the
     * demo file or sends the MyDrivers request and then polls isLoading every 50 ms; onSuccess or
     * onFailure clears the flag, which ends the loop, and onPostExecute or onCancelled calls
     * onShow to rebuild the list.
     */
    private class LoadDriversTask extends AsyncTask<Void, Void, Void> implements MyApplication.RequestListener {

        private MyApplication.ScreenListener listener;
        private MyApplication.RequestListener callback;

        public LoadDriversTask(MyApplication.ScreenListener listener) {
            this.listener = listener;
            // The task answers its own request; the fragment's RequestListener methods handle only
            // shifts.
            this.callback = this;
        }

        private void requestDrivers() {
            if (callback != null) {
                // Sets isLoading again, which onSuccess requires before it stores the reply.
                callback.onRequestStarted();
            }

            HashMap<String, Object> params = new HashMap<String, Object>();
            try {
                params.put("version", appVersion);
                params.put("session", MyApplication.getStatsResponse().getString("session"));
                params.put("cmd", "MyDrivers");
                params.put("myId", MyApplication.getStatsResponse().getInt("myId"));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // The request is queued from the background thread; Volley delivers the reply to the
            // listeners on the main thread.
            requestUrl = MyApplication.buildServerUrl("MyDrivers");

            Request<JSONObject> myReq = new JsonObjectRequest(Request.Method.POST, requestUrl, new JSONObject(params), new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    Log.d(TAG, response.toString());
                    if (callback != null) {
                        callback.onSuccess(response);
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if (error == null) {
                        Log.d(TAG, "voley error = null");
                    }
                    VolleyLog.d(MyApplication.TAG, "Error: " + error.getMessage());
                    if (callback != null) {
                        callback.onFailure(error);
                    }
                }
            });
            myReq.setShouldCache(true);
            // The tag lets onDestroy and the task's onFailure cancel this request.
            MyApplication.getInstance().addToRequestQueue(myReq, "json_obj_req_driver");
        }

        @Override
        protected Void doInBackground(Void... params) {
            // In legacy mode isLoading is cleared whether or not the file was read, so the wait
            // below ends at once and onPostExecute rebuilds the list from whatever MyApplication
            // holds.
            if (DebugFlags.legacyMode) {
                try {
                    String jsonString = MyApplication.readFile(getActivity(), "demodriversdetails");
                    if (jsonString != null) {
                        MyApplication.setDrivers(new JSONObject(jsonString));
                    }
                    isLoading = false;

                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                isLoading = false;

            }
            else {
                requestDrivers();
            }


            // wait until the response handler clears the loading flag
            while (isLoading)
            {

                try {
                    // cancel(true) from onFailure interrupts this sleep; the catch clears the flag
                    // so the loop ends.
                    Thread.sleep(50);
                } catch (InterruptedException e)
                {
                    e.printStackTrace();
                    isLoading = false;
                }

            }
            return null;
        }

        @Override
        protected void onPostExecute(final Void success) {
            super.onPostExecute(success);
            // Runs on the UI thread after the wait ends, and hands control back to the fragment
            // through onShow.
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

        /**
         * The task and its request are cancelled only if the load is still marked running.
         * Clearing isLoading also ends the wait in doInBackground. Because the task is cancelled,
         * onCancelled runs after an error instead of onPostExecute, and calls onShow too.
         */
        @Override
        public void onFailure(final VolleyError error) {
            if (currentTask != null && isLoading) {
                currentTask.cancel(true);
                isLoading = false;
                MyApplication.getInstance().cancelPendingRequests("json_obj_req_driver");
            }

            // The message comes from the Volley error; the toast falls back to "Unknown Error"
            // when it is null.
            final String cMessage = error.getMessage();

            try {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getActivity(), cMessage != null ? cMessage : "Unknown Error", Toast.LENGTH_LONG).show();
                    }
                });
            } catch (Exception ex) {
                ex.printStackTrace();

            }

            // Restores the plain refresh item once neither load flag is set.
            setLoadingIndicator(false);

        }

        @Override
        public void onRequestStarted() {
            isLoading = true;
        }

        /**
         * The reply is stored only while isLoading is still true, so a reply that arrives after
         * onError or onDestroy has cleared the flag is dropped. Clearing the flag here is what releases
         * doInBackground. The "cmd" check uses matches(), which must match the whole lowercased
         * string, so only exactly "error" counts as a failure.
         */
        @Override
        public void onSuccess(final JSONObject response) {
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        try {

                            // Parsing json object response
                            if (response.getString("cmd").toLowerCase().matches("error")) {
                                final String errorMsg = response.getString("errorMsg");
                                getActivity().runOnUiThread(new Runnable() {
                                    public void run() {
                                        Toast.makeText(getActivity(), errorMsg, Toast.LENGTH_LONG).show();

                                    }
                                });
                                isLoading = false;
                                setLoadingIndicator(false);
                                return;
                            } else {
                                if (isLoading) {
                                    isLoading = false;
                                    // loadDrivers2 derives the list that getDrivers2 returns,
                                    // which onShow uses when onPostExecute runs.
                                    MyApplication.setDrivers(response);
                                    // Demo accounts save the reply as "demodriversdetails", the
                                    // file that legacy mode and onActivityCreated look for.
                                    if (MyApplication.isDemoAccount()) {
                                        MyApplication.saveFile(getActivity(), response.toString(), "demodriversdetails");
                                    }
                                    MyApplication.loadDrivers2();
                                }

                            }

                        } catch (Exception e) {
                            e.printStackTrace();

                            isLoading = false;

                        }

                        // Runs for both the stored reply and a caught exception; the spinner
                        // clears only if no shifts request is still pending.
                        setLoadingIndicator(false);

                        return;
                    }
                });
            }



        } // end onResponse()

    } // end LoadDriversTask

    /**
     * Handles the shifts reply on the UI thread. ShiftListFragment is created with the length of
     * the reply's "items" array, so 12 shifts give 12. It is added under "FRAGMENT_DETAILS_SHIFT",
     * the tag that onSaveInstanceState saves and onCreateView restores. For demo accounts the reply
     * is also saved under "demodrivershifts_" plus selectedDriverId, which is the file legacy mode
     * reads back.
     */
    @Override
    public void onSuccess(JSONObject response) {

        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {

                        String cCommand = response.getString("cmd");


                        // An error reply hides the wheel, shows errorMsg and ends the request
                        // without touching the details pane.
                        if (cCommand.toLowerCase().matches("error")) {
                            progressWheel.setVisibility(View.GONE);
                            progressWheel.stopSpinning();
                            progressWheel.reset();
                            final String cErrorMsg = response.getString("errorMsg");
                            getActivity().runOnUiThread(new Runnable() {
                                public void run() {
                                    Toast.makeText(getActivity(), cErrorMsg, Toast.LENGTH_LONG).show();
                                }
                            });

                            isShiftsLoading = false;
                            shiftsCallback = null;
                            setLoadingIndicator(false);
                            return;
                        } else {
                            // A reply arriving after onFailure or onDestroy cleared
                            // isShiftsLoading is neither stored nor shown.
                            if (isShiftsLoading) {
                                MyApplication.setShiftsResponse(response);
                                if (MyApplication.isDemoAccount()) {
                                    String cID = "demodrivershifts_" + selectedDriverId;
                                    MyApplication.saveFile(getActivity(),  response.toString(), cID);
                                }
                                isShiftsLoading = false;


                                if (checkedPosition != ListView.INVALID_POSITION) {
                                    if (headerView != null) {
                                        headerView.setVisibility(View.GONE);
                                    }
                                    detailsFragment = ShiftListFragment.newInstance(MyApplication.getShiftsResponse().getJSONArray("items").length(), false, false);
                                    FragmentTransaction ft = getChildFragmentManager().beginTransaction();

                                    ft.replace(R.id.details_drivers, detailsFragment, "FRAGMENT_DETAILS_SHIFT");
                                    ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                                    ft.commit();

                                }

                            }
                        }


                        // The wheel is hidden on every path that reaches here, including a reply
                        // that was dropped.
                        progressWheel.setVisibility(View.GONE);
                        progressWheel.stopSpinning();
                        progressWheel.reset();

                    } catch (Exception e) {
                        e.printStackTrace();
                        progressWheel.setVisibility(View.GONE);
                        progressWheel.stopSpinning();
                        progressWheel.reset();

                        isShiftsLoading = false;
                    }



                    setLoadingIndicator(false);
                    // shiftsCallback is cleared last, which lets updateDetailsPane start the next
                    // shifts request.
                    shiftsCallback = null;
                }
            });
        }
    }

    @Override
    public void onRequestStarted() {
        // Called from requestShifts before the POST is queued: shows the wheel, shows headerView
        // when no details are displayed, and switches the refresh item to a spinner outside legacy
        // mode.
        progressWheel.setVisibility(View.VISIBLE);
        progressWheel.reset();
        String headerText = MyApplication.getAppContext().getResources().getString(R.string.splash_loading);
        progressWheel.setText(headerText);
        progressWheel.startSpinning();

        if (detailsFragment == null) {
            if (headerView != null) {
                headerView.setVisibility(View.VISIBLE);
            }
        }
        if (optionsMenu != null) {

            MenuItem item = optionsMenu.findItem(R.id.action_menuRefresh);
            if (item != null && !DebugFlags.legacyMode) {
                item.setActionView(R.layout.actionbar_indeterminate_progress);
            }
        }
        isShiftsLoading = true;

    } //end onPrepare

    @Override
    public void onFailure(VolleyError error) {
        // Shifts failure: cancels any queued shifts request and clears both loading flags and
        // shiftsCallback, so a new selection can request again. Clearing isLoading also ends a
        // drivers-load wait if one is running.
        progressWheel.setVisibility(View.GONE);
        progressWheel.stopSpinning();
        progressWheel.reset();
        if (headerView != null) {
            headerView.setVisibility(View.GONE);
        }
        final String cMessage = error.getMessage();
        //cancel req
        MyApplication.getInstance().cancelPendingRequests("json_obj_req_driver_shifts");

        isShiftsLoading = false;
        setLoadingIndicator(false);
        isLoading = false;
        shiftsCallback = null;

        try {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getActivity(), cMessage != null ? cMessage : "Unknown Error", Toast.LENGTH_LONG).show();

                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();

        }

    }




    /**
     * Entry points for the adapter's buttons: each captures the adapter view the button belongs
     * to, then fires the child listener with id -1, and updateDetailsPane attaches the click
     * handler to that view.
     */
    public void clickDetailsButton(View view, int groupPosition, int childPosition) {

        detailsButtonLayout = driversAdapter.getEditLayout();
        if (isDualPane) {
            routeButtonLayout = driversAdapter.getShiftsLayout();
        }
        listView.setOnChildClickListener( childClickListener );
        childClickListener.onChildClick(listView, view, groupPosition, childPosition, -1); // synthetic child click with id -1
    }

    public void clickCallButton(final View view, final int groupPosition, final int childPosition) {

        // Same as clickDetailsButton, for the call view.
        callButtonLayout = driversAdapter.getMonitorLayout();
        if (isDualPane) {

            routeButtonLayout = driversAdapter.getShiftsLayout();
        }
        listView.setOnChildClickListener( childClickListener );
        childClickListener.onChildClick(listView, view, groupPosition, childPosition, -1); // synthetic child click with id -1

    }

    public void clickShowCarButton(View view, final int groupPosition, final int childPosition) {

        // Same pattern for the show-car view, which is captured from the adapter's text view.
        showCarView = (TextView) driversAdapter.getValueText5();
        listView.setOnChildClickListener( childClickListener );
        childClickListener.onChildClick(listView, view, groupPosition, childPosition, -1); // synthetic child click with id -1

    }

    /**
     * Applies driverQuery to the drivers in MyApplication and rebuilds the adapter. A driver
     * matches when the lowercased, trimmed query is contained in its start time (sortByName) or
     * name; the length test uses the untrimmed query, so "an" (2 ≤ 4) matches "Anna" but "Anna "
     * (5 > 4) does not.
     */
    public void filterDrivers(String driverQuery) {

        drivers = MyApplication.getDrivers2();
        // allDrivers is null when filterDrivers runs before onActivityCreated or onShow has
        // created it.
        if (allDrivers == null) {
            allDrivers = new ArrayList<>();
        }

        // Filled fresh on each call and emptied at the end, so it holds nothing between calls.
        allDrivers.clear();
        allDrivers.addAll(drivers);

        query = driverQuery;
        if (driverQuery.matches("")) {

            try {
                // An empty query rebuilds the full list in single pane; in dual pane the current
                // adapter is kept and only the selection is restored.
                if (!isDualPane) {
                    refreshList();
                    driversAdapter.notifyDataSetChanged();
                }
            } catch (Exception ex) {
                ex.printStackTrace();

            }
            if (isDualPane && drivers.size() != 0 ) {

                restoreSelection();

            }
            return;
        }
        else { // search term entered


            filteredDrivers.clear(); // clear

            if (sortByName) {
                // next part is the actual filtering
                for(int x = 0; x<allDrivers.size(); x++) {
                    if (driverQuery.length() <=  allDrivers.get(x).getStartTime().length()) {
                        if ((allDrivers.get(x).getStartTime()).toLowerCase().contains(driverQuery.toLowerCase().trim())) {
                            filteredDrivers.add(allDrivers.get(x));
                        }
                    }

                }
            }
            else {
                // next part is the actual filtering
                for(int x = 0; x<allDrivers.size(); x++) {
                    if (driverQuery.length() <=  allDrivers.get(x).getDriverName().length()) {
                        if ((allDrivers.get(x).driverName).toLowerCase().contains(driverQuery.toLowerCase().trim())) {
                            filteredDrivers.add(allDrivers.get(x));
                        }
                    }

                }
            }

            // Child rows for the filtered list are looked up by each driver's index in drivers,
            // since loadDriverRows takes that index; a failure for one driver leaves it without
            // rows.
            shiftsByDriver = new HashMap<>();
            for (int t = 0; t < filteredDrivers.size(); ++t) {
                try {
                    int realPosition = drivers.indexOf(filteredDrivers.get(t));
                    shiftsByDriver.put(filteredDrivers.get(t), MyApplication.loadDriverRows(realPosition));
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }

            }

            driversAdapter = new DriverListAdapter(getActivity(), filteredDrivers, shiftsByDriver, sortByName);
            listView.setAdapter(driversAdapter);

            driversAdapter.notifyDataSetChanged();
            reloadPending = true; // this activates details pane clearance in updateDetailsPane method
            if (isDualPane) {

                // No match in dual pane clears the pane through updateDetailsPane with
                // INVALID_POSITION.
                if (filteredDrivers.size() != 0) {
                    restoreSelection();
                }
                else {
                    updateDetailsPane(ListView.INVALID_POSITION, true, null);
                }

            }
        } // end else search term entered

        allDrivers.clear();

    } // end filterDrivers

}
