package gr.quaribex.app.utaxi;

import android.app.Activity;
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
import android.widget.AbsListView;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the RequestListener for the per-taxi shift request through onRequestStarted, onSuccess
 * and onFailure, and as the ScreenListener that TaxiStatusTask drives through onHide and onShow
 * around each status load.
 */
public class ActiveTaxisFragment extends SearchListFragment implements MyApplication.RequestListener, MyApplication.ScreenListener {
    public static final String TAG = ActiveTaxisFragment.class.getSimpleName();
    /**
     * Set in onCreateView from the "ServerUrl" preference, but each request overwrites it with
     * MyApplication.buildServerUrl before sending, so requests use the built value.
     */
    private static String requestUrl = null;
    /**
     * Static, so it outlives this fragment instance. When non-null it is either the fragment
     * placed in R.id.details or a placeholder that selectItem creates before shifts arrive; every
     * removal path sets it back to null.
     */
    private static Fragment detailsFragment = null;

    /**
     * Taxi number of the latest shift load; onSuccess uses it to name the demo file
     * "TaximeterShifts" + number, the same name loadTaxiShifts reads in legacy mode.
     */
    private static String selectedTaxiId = "";

    ExpandableListView.OnChildClickListener childClickListener;
    ExpandableListView.OnGroupClickListener groupClickListener;

    /**
     * Both of these callbacks are cast from the host activity in onAttach.
     */
    MyApplication.IntCallback mapListener;
    MyApplication.StringCallback driverIdListener;
    /**
     * Handle of the running TaxiStatusTask; the task's onFailure cancels it through this field.
     */
    private AsyncTask<Void, Void, Void> loadTask;
    /**
     * Spinner in the list layout; in two-pane mode landscapeProgressWheel is used for status loads
     * instead, while shift loads still use this one.
     */
    private ProgressWheel progressWheel;
    private ProgressWheel landscapeProgressWheel;
    private TextView headerView;
    private TextView emptyView;

    private MyApplication.RequestListener responseListener;

    /**
     * True when the activity's layout has a visible R.id.details frame; decided in
     * onActivityCreated.
     */
    boolean isDualPane;
    /**
     * Every assignment in this class sets it to false; selectItem reads it when deciding whether
     * to start a shift load.
     */
    boolean expandedByUser;

    AnimatedExpandableListView listView;
    /**
     * All taxis with licensePlate "FREE", rebuilt from driverList by buildList and filterByQuery;
     * selectedIndex is an index into this list.
     */
    List<TaxiInfo> freeTaxis;
    /**
     * Subset of the free taxis that matches a non-empty query; the adapter shows this list while a
     * query is active, and callers must create it before calling filterByQuery.
     */
    List<TaxiInfo> filteredTaxis;
    /**
     * Scratch copy filled and cleared inside filterByQuery, so it holds data only during that
     * call.
     */
    List<TaxiInfo> allFreeTaxis;
    HashMap<TaxiInfo, List<TaxiDetailRow>> taxiDetailsMap;
    TaxiExpandableAdapter taxisAdapter;
    /**
     * Set by restoreSelection when nothing is selected; the next two-pane pass through selectItem
     * removes the details fragment and resets it.
     */
    boolean clearPending = false;
    boolean insikaEnabled = false;
    /**
     * -1 means no selection; saved and restored under the key "curChoice".
     */
    int selectedIndex = -1;
    /**
     * Position of the expanded group, or -1 when none is expanded; saved as "group_pos".
     */
    private int expandedGroup = -1;
    private LinearLayout headerLayout;
    /**
     * The map view and the driver-id view are taken from the adapter by the enableClickOn...
     * methods; selectItem attaches listeners only while they are non-null.
     */
    private TextView mapButton = null;
    private TextView driverIdButton = null;
    private LinearLayout firstItemLayout;
    /**
     * Raised by onHide and onRequestStarted and lowered by responses, failures, onPause, onStop
     * and onDestroy; TaxiStatusTask polls it, and two-pane group clicks and shift loads are
     * blocked while it is true.
     */
    private boolean taskRunning = false;

    private View rootView;

    /**
     * Version code of the app, sent as the "version" parameter of both requests.
     */
    private static int apiVersion;

    /**
     * Search term set by setExpandItem; selectMatchingItem uses it once and resets it to "".
     */
    private static String searchQuery = "";


    /**
     * Applies a selection. position is a freeTaxis index, or -1 for a click forwarded from a
     * detail view, which changes nothing but still wires listeners; clickedView is null for
     * programmatic calls. A changed selection first drops the old details. In two-pane mode the
     * method then clears, keeps or reloads the shift pane. It ends by attaching click listeners to
     * the map, driver-id and (single-pane) shifts views.
     */
    private void selectItem(int position, boolean expandedGroup, View clickedView) {
        // A new, real position means any shown details belong to the previous taxi, so they are
        // removed before anything else.
        if (selectedIndex != position && position != -1) {
            if (detailsFragment != null) {
                // Two-pane programmatic calls with the flag true (restoreSelection and
                // filterByQuery pass true with a null view) stop after the removal, so no shift
                // load starts for them.
                if (isDualPane && expandedGroup && clickedView == null) {
                    FragmentManager fm = getFragmentManager();
                    FragmentTransaction ft = fm.beginTransaction();
                    ft.remove(detailsFragment);
                    ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                    ft.commit();
                    detailsFragment = null;
                    headerView.setVisibility(View.VISIBLE);
                    return;
                }
                FragmentManager fm = getFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                ft.remove(detailsFragment);
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                ft.commit();
                detailsFragment = null;
                if (headerView != null)
                    headerView.setVisibility(View.VISIBLE);
            }
        }
        // The position is recorded only while a group is expanded; a collapse click sets
        // expandedGroup to -1 first, so selectedIndex stays at the -1 that onGroupClick already
        // stored.
        if (position != -1 && this.expandedGroup != -1) {
            selectedIndex = position;
            Log.d(TAG, "******mCurCheckPosition set to: " + selectedIndex + " *******************");
        }
        if (isDualPane) {
            listView.setItemChecked(selectedIndex, true);

            // With no group expanded there is nothing to show, so the details go, and the map and
            // driver-id views are forgotten because their row is collapsed.
            if (this.expandedGroup == -1) {
                if (detailsFragment != null) {
                    FragmentManager fm = getFragmentManager();
                    FragmentTransaction ft = fm.beginTransaction();
                    ft.remove(detailsFragment);
                    ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                    ft.commit();
                    detailsFragment = null;
                    mapButton = null;
                    driverIdButton = null;
                    headerView.setVisibility(View.VISIBLE);
                }

            }
            else if (detailsFragment == null && this.expandedGroup != -1) {
                // && binds tighter than ||, so this reads (!expandedByUser && !expandedGroup) ||
                // (expandedGroup && position != -1).
                if (!expandedByUser && !expandedGroup || (expandedGroup && position != -1)) {
                    // An empty driverList is reloaded from MyApplication before any index is used.
                    if (driverList.size() == 0)
                        driverList = MyApplication.getTaxiItems();
                    if (driverList.size() != 0 && selectedIndex != -1 && !taskRunning) {
                        // indexOf returns the first element equal to the one at selectedIndex, so
                        // with no earlier duplicate it equals selectedIndex, e.g. 3 gives 3; the
                        // taxi number is then read from freeTaxis at that index.
                        int realPosition = driverList.indexOf(driverList.get(selectedIndex));
                        // A non-null responseListener marks a shift request in flight, so outside
                        // legacy mode no second load starts until onSuccess, onFailure or onPause
                        // clears it.
                        if (DebugFlags.legacyMode || responseListener == null) {
                            // Placeholder created with -1 so detailsFragment is non-null during
                            // the load; the fragment built with the real item count replaces it
                            // when the data arrives.
                            detailsFragment = ShiftListFragment.newInstance(-1, false, true);
                            responseListener = this;
                            loadTaxiShifts(freeTaxis.get(realPosition).getTaxiNumber());
                        }
                    }
                }
            }
             else if (detailsFragment != null && this.expandedGroup != -1 || (expandedGroup && position != -1)){
                if (driverList.size() == 0)
                    driverList = MyApplication.getTaxiItems();
                if (driverList.size() != 0 && selectedIndex != -1 && !taskRunning) {
                        int realPosition = driverList.indexOf(driverList.get(selectedIndex));
                        if (DebugFlags.legacyMode || responseListener == null) {
                            detailsFragment = ShiftListFragment.newInstance(-1, false, true);
                            responseListener = this;
                            loadTaxiShifts(freeTaxis.get(realPosition).getTaxiNumber());
                        }
                    }

            }

            // restoreSelection asks for a one-time clear when nothing is selected; the flag is
            // reset here whether or not a fragment was removed.
            if (clearPending) {
                if (detailsFragment != null) {
                    FragmentManager fm = getFragmentManager();
                    FragmentTransaction ft = fm.beginTransaction();
                    ft.remove(detailsFragment);
                    ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                    ft.commit();
                    detailsFragment = null;
                    headerView.setVisibility(View.VISIBLE);
                }
                clearPending = false;
            }

            // A new listener replaces the old one on each pass, so the tap always reads the
            // current selectedIndex.
            if (mapButton != null) {
                mapButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (driverList.size() == 0)
                            driverList = MyApplication.getTaxiItems();
                        if (freeTaxis.size() != 0 && selectedIndex != -1) {
                            // Converts the free-list index to the taxi's index in the full
                            // driverList, which is what the map callback receives; e.g. free taxis
                            // at driverList positions 0, 2 and 5 with selectedIndex 1 give 2.
                            int realPosition = driverList.indexOf(freeTaxis.get(selectedIndex));
                            mapListener.onIndex(realPosition);
                        }
                    }
                });
            }
            // Without a driver-id view the method ends here.
            if (driverIdButton == null) return;
            driverIdButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (freeTaxis.size() != 0 && freeTaxis.size() != 0 && selectedIndex != -1) {
                        int realPosition = freeTaxis.indexOf(freeTaxis.get(selectedIndex));
                        // insikaEnabled decides which field the activity gets: the zone when true,
                        // the vehicle model otherwise.
                        if (insikaEnabled)
                            driverIdListener.onResult(freeTaxis.get(realPosition).getZone());
                        else
                            driverIdListener.onResult(freeTaxis.get(realPosition).getVehicleModel());
                    }
                }
            });
        } else {
            // In single-pane mode shifts are not loaded here; tapping the shifts layout passes the
            // index, the current query and the taxi number to the activity's onShiftAction.
            firstItemLayout = taxisAdapter.getShiftsLayout();
            if (firstItemLayout != null) {
                firstItemLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (freeTaxis.size() != 0 && freeTaxis.size() != 0 && selectedIndex != -1) {
                            int realPosition = freeTaxis.indexOf(freeTaxis.get(selectedIndex));
                            callback.onShiftAction(realPosition, query,freeTaxis.get(realPosition).getTaxiNumber());
                        }
                    }
                });
            }
            if (mapButton != null) {
                mapButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (driverList.size() == 0)
                            driverList = MyApplication.getTaxiItems();
                        if (freeTaxis.size() != 0 && selectedIndex != -1) {
                            int realPosition = driverList.indexOf(freeTaxis.get(selectedIndex));
                            mapListener.onIndex(realPosition);
                        }
                    }
                });
            }
            if (driverIdButton == null) return;
            driverIdButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (freeTaxis.size() != 0 && freeTaxis.size() != 0 && selectedIndex != -1) {
                        int realPosition = freeTaxis.indexOf(freeTaxis.get(selectedIndex));
                        if (insikaEnabled)
                            driverIdListener.onResult(freeTaxis.get(realPosition).getZone());
                        else
                            driverIdListener.onResult(freeTaxis.get(realPosition).getVehicleModel());
                    }
                }
            });
        }


    }


    /**
     * Loads the shift list for one taxi. In legacy mode it parses the stored file and shows the
     * fragment at once. Otherwise it posts a TaximeterShifts request whose result reaches this
     * fragment's onSuccess or onFailure through responseListener. selectItem sets responseListener
     * before calling, and a null listener means the response is only logged.
     */
    private void loadTaxiShifts(String taxiNumber) {
        selectedTaxiId = taxiNumber;
        if (DebugFlags.legacyMode) {
            try {
                // File name is the command plus the taxi number, e.g. taxi "12" gives
                // "TaximeterShifts12", matching what onSuccess writes for demo accounts.
                String fileName = "TaximeterShifts"+taxiNumber;
                String jsonString = MyApplication.readFile(getActivity(), fileName);
                // A missing file leaves everything unchanged, including the spinner.
                if (jsonString != null) {
                    MyApplication.setShiftsResponse(new JSONObject(jsonString));
                    if (selectedIndex != -1) {
                        if (headerView != null)
                            headerView.setVisibility(View.GONE);
                        // The shift count comes from the "items" array; a response without it
                        // throws, is caught below, and skips the spinner reset.
                        detailsFragment = ShiftListFragment.newInstance(MyApplication.getShiftsResponse().getJSONArray("items").length(), false, true);
                        FragmentManager fm = getFragmentManager();
                        FragmentTransaction ft = fm.beginTransaction();
                        ft.replace(R.id.details, detailsFragment, "FRAGMENT_DETAILS_SHIFT");
                        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                        ft.commit();
                    }
                    progressWheel.setVisibility(View.GONE);
                    progressWheel.stopSpinning();
                    progressWheel.resetCount();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // onRequestStarted shows the spinner and raises taskRunning on the UI thread.
            if (responseListener != null)
                responseListener.onRequestStarted();
            Request<JSONObject> jsonObjReq;
                Map<String, Object> params = new HashMap<>();
                // Session and myId come from the stored stats response; if a key is missing the
                // error is logged and the request is sent with the parameters put so far.
                try {
                    params.put("version", apiVersion);
                    params.put("session", MyApplication.getStatsResponse().getString("session"));
                    params.put("cmd", "TaximeterShifts");
                    params.put("myId", MyApplication.getStatsResponse().getInt("myId"));
                    params.put("taxiID", taxiNumber);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                requestUrl = MyApplication.buildServerUrl("TaximeterShifts");
            jsonObjReq = new JsonObjectRequest(Request.Method.POST,
                    requestUrl, new JSONObject(params),
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            Log.d(TAG, response.toString());
                            if (responseListener != null)
                                responseListener.onSuccess(response);
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if (error == null) {

                        Log.d(TAG, "voley error = null");
                    }
                    VolleyLog.e(TAG, "Error: " + error.getMessage());
                    if (responseListener != null)
                        responseListener.onFailure(error);


                }
                     });

            // Lets Volley cache this POST response.
            jsonObjReq.setShouldCache(true);

            // The tag lets onPause, onDestroy and onFailure cancel this request through
            // cancelPendingRequests.
            MyApplication.getInstance().addToRequestQueue(jsonObjReq, "json_obj_req_taxi_active_shifts");

        }
    }


    /**
     * Rebuilds the free list from driverList, shows or hides the empty state, writes the count
     * into the header, installs a fresh adapter, and registers the group and child click handlers.
     * A null driverList shows the empty state and returns before any adapter or listener is set,
     * leaving freeTaxis empty.
     */
    private void buildList() {
        freeTaxis = new ArrayList<>();
        if (driverList == null) {
            if (emptyView != null) {
                try {
                    View viewStub = rootView.findViewById(R.id.viewStub1);
                    if (viewStub != null)
                        viewStub.setVisibility(View.VISIBLE);

                    LinearLayout mainLayout = ((LinearLayout) rootView.findViewById(R.id.active_taxis_list_layout));
                    // The empty view is added only when a view with id empty_view is already found
                    // inside the layout.
                    if (mainLayout != null && mainLayout.findViewById(R.id.empty_view) != null) {
                        mainLayout.addView(emptyView, 0);
                        listView.setEmptyView(emptyView);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return;
        }
        for (int i = 0; i < driverList.size(); i++) {
            TaxiInfo tmpTaxiObj = new TaxiInfo();
            try {
                tmpTaxiObj = driverList.get(i);
                // matches with a pattern that has no special characters compares the whole string,
                // so "FREE" is kept and "FREE1" or "free" is not.
                if (tmpTaxiObj.licensePlate.matches("FREE"))
                    freeTaxis.add(tmpTaxiObj);
            }
            catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
            }

        }
        // No free taxis: show the stub and the empty view; otherwise hide the stub and take the
        // empty view out of the layout.
        if (freeTaxis.size() == 0) {
            if (emptyView != null) {
                try {
                    View viewStub = rootView.findViewById(R.id.viewStub1);
                    if (viewStub != null)
                        viewStub.setVisibility(View.VISIBLE);

                    LinearLayout mainLayout = ((LinearLayout) rootView.findViewById(R.id.active_taxis_list_layout));
                    if (mainLayout != null && mainLayout.findViewById(R.id.empty_view) != null) {
                        mainLayout.addView(emptyView, 0);
                        listView.setEmptyView(emptyView);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }
        else {
            if (emptyView != null) {
                try {
                    View viewStub = rootView.findViewById(R.id.viewStub1);
                    if (viewStub != null)
                        viewStub.setVisibility(View.GONE);

                    LinearLayout mainLayout = ((LinearLayout) rootView.findViewById(R.id.active_taxis_list_layout));
                    if (mainLayout != null)
                        mainLayout.removeView(emptyView);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        ((TextView) headerLayout.findViewById(R.id.taxis_header)).setText(getResources().getString(R.string.header_free_cars) + " " + String.valueOf(freeTaxis.size()));
        // Detail rows per taxi come from MyApplication; filterByQuery builds its own map for
        // filtered results.
        taxiDetailsMap = MyApplication.mapTaxiRows();
        taxisAdapter = new TaxiExpandableAdapter(getActivity(), freeTaxis, taxiDetailsMap, sortByName);
        listView.setAdapter(taxisAdapter);
        listView.setTextFilterEnabled(true);

        // Keeps at most one group open: a tap on the open group collapses it, and a tap on another
        // group collapses the open one before expanding the new one.
        groupClickListener = new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                try {
                    expandedByUser = false;
                    // Collapsing clears both expandedGroup and selectedIndex to -1, so selectItem
                    // then sees nothing expanded and removes the details.
                    if (listView.isGroupExpanded(groupPosition)) {
                        listView.collapseGroupWithAnimation(groupPosition);
                        expandedGroup = -1;
                        selectedIndex = expandedGroup;
                    }
                    else {
                        if (expandedGroup != -1) {
                            // In two-pane mode, while a load is running, taps on a different group
                            // are consumed with no change.
                            if (!isDualPane || !taskRunning) {
                                listView.collapseGroupWithAnimation(expandedGroup);
                            }
                            else return true;
                        }
                        else if (isDualPane && taskRunning) {
                            return true;
                        }
                        listView.expandGroupWithAnimation(groupPosition);
                        // Puts the tapped group's top at one sixth of the list height minus half
                        // the row height, e.g. a 1200 px list and a 100 px row give 200 - 50 = 150
                        // px.
                        listView.smoothScrollToPositionFromTop(groupPosition, listView.getHeight() * 1 / 6 - v.getHeight()/2);

                        taxisAdapter.setExpandedGroup(groupPosition);
                        expandedGroup = groupPosition;
                    }

                    Object group = parent.getExpandableListAdapter().getGroup(groupPosition);
                    // getClass() == matches the exact class only, so a subclass of either row type
                    // falls through both branches.
                    if (group.getClass() == TaxiDetailRow.class) {
                        int realPosition = driverList.lastIndexOf(group);
                        if (groupPosition != realPosition) {
                            Log.d(TAG, "realPosition of TaxiObjectExpanded is not the same with the one received from adapter");

                        }
                        selectItem(realPosition, expandedByUser, v);
                    }
                    else if (group.getClass() == TaxiInfo.class) {
                        int realPosition = freeTaxis.indexOf(group);
                        if (groupPosition != realPosition) {
                            Log.d(TAG, "realPosition of TaxiObject is not the same with the one received from adapter");
                            Log.d(TAG, "realPosition =" + realPosition);
                            Log.d(TAG, "groupPosition = " + groupPosition);
                        }
                        // A group missing from freeTaxis gives -1; the items are reloaded and the
                        // group is looked up in the full driverList instead.
                        if (realPosition == -1) {
                            MyApplication.loadTaxiItems();
                            driverList = MyApplication.getTaxiItems();
                            realPosition = driverList.indexOf(group);
                            Log.d(TAG, "New realPosition =" + realPosition);

                        }
                        selectItem(realPosition, expandedByUser, v);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Returning true marks the click as handled, so ExpandableListView does not also
                // expand or collapse the group; the animated calls above do that.
                return true;
            }
        };
        listView.setOnGroupClickListener(groupClickListener);

        // Handles real child taps and the synthetic ones that the enableClickOn... methods send
        // with id -1.
        childClickListener = new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                expandedByUser = false;
                int realPosition;
                Object group = null;
                group = parent.getExpandableListAdapter().getGroup(groupPosition);
                if (group.getClass() == TaxiInfo.class) {
                    realPosition = freeTaxis.lastIndexOf(group);
                    if (realPosition != selectedIndex) {
                        Log.d(TAG, "realPosition in OnChildClick() of TaxiObject is not the same with the one received from adapter");
                    }
                    // An id of -1 marks a click forwarded from a detail view.
                    if (id == -1)
                        realPosition = -1;
                    // A forwarded click in two-pane mode with neither the map nor the driver-id
                    // view captured has nothing to wire, so it is consumed here.
                    if (isDualPane && id == -1 && mapButton == null && driverIdButton == null)
                        return true;

                    selectItem(realPosition, expandedByUser, v);

                    return true;
                }
                else if (group.getClass() == TaxiDetailRow.class) {
                    // Items are reloaded before the lookup because this row type is searched in
                    // the full driverList, not the free list.
                    MyApplication.loadTaxiItems();
                    driverList = MyApplication.getTaxiItems();

                    realPosition = driverList.lastIndexOf(group);
                    if (realPosition != selectedIndex) {
                        Log.d(TAG, "realPosition in OnChildClick() of TaxiObjectExpanded is not the same with the one received from adapter");
                    }
                    if (id == -1)
                        realPosition = -1;
                    if (isDualPane && id == -1 && mapButton == null && driverIdButton == null)
                        return true;

                    selectItem(realPosition, expandedByUser, v);

                    return true;
                }
                else return true;
            }
        };
        listView.setOnChildClickListener(childClickListener);
        // Resets the flag after wiring so the first click starts from false.
        expandedByUser = false;
    }



    /**
     * Finds the first free taxi whose field matches searchQuery as a whole-string regular
     * expression and clicks its list row. When insikaEnabled is true the field is getLastUpdate,
     * otherwise taxiNumber. The header view occupies list position 0, so free index 2 is clicked
     * at position 3. An invalid pattern or any other exception is logged, and searchQuery is
     * cleared in every case, so each term is acted on once.
     */
    private void selectMatchingItem() {
        try {
            if (insikaEnabled) {
                for (ListIterator<TaxiInfo> griditr = freeTaxis.listIterator(); griditr.hasNext(); ) {
                    //noinspection UnusedAssignment
                    TaxiInfo item = new TaxiInfo();
                    item = griditr.next();
                    if (item.getLastUpdate().matches(searchQuery)) {
                        int position = freeTaxis.indexOf(item);
                        // Skip the list header view.
                        position = position + 1;
                        (listView).performItemClick(
                                listView.getAdapter().getView(position, null, null),
                                position,
                                listView.getAdapter().getItemId(position));
                        // Only the first match is clicked.
                        break;
                    }
                }
            }
            else {
                for (ListIterator<TaxiInfo> griditr = freeTaxis.listIterator(); griditr.hasNext(); ) {
                    TaxiInfo item = new TaxiInfo();
                    item = griditr.next();
                    if (item.taxiNumber.matches(searchQuery)) {
                        int position = freeTaxis.indexOf(item);
                        position = position + 1;
                        (listView).performItemClick(
                                listView.getAdapter().getView(position, null, null),
                                position,
                                listView.getAdapter().getItemId(position));
                        break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        searchQuery = "";
    }

    /**
     * Re-applies the stored selection in two-pane mode after the adapter has been replaced. With
     * an empty query it uses the expanded group, else selectedIndex, which is then marked as
     * expanded. With no selection, in either mode, it sets clearPending and calls selectItem(-1,
     * ...) so the details are removed. With an active query it maps selectedIndex in freeTaxis to
     * that taxi's place in filteredTaxis.
     */
    private void restoreSelection() {
        listView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        TaxiInfo group;
        if (query.matches("")) {

            if (expandedGroup != -1) {
                // The cast requires the adapter's groups to be TaxiInfo objects.
                group = (TaxiInfo) listView.getExpandableListAdapter().getGroup(expandedGroup);
            }
            else if (selectedIndex == -1) {
                group = (TaxiInfo) listView.getExpandableListAdapter().getGroup(0);
                clearPending = true;

                selectItem(-1, true, null);
                return;
            } else {
                group = (TaxiInfo) listView.getExpandableListAdapter().getGroup(selectedIndex);
                expandedGroup = selectedIndex;
            }
        }
            else if  (selectedIndex == -1) {
            group = (TaxiInfo) listView.getExpandableListAdapter().getGroup(0);
            clearPending = true;
            selectItem(-1, true, null);
            return;
        }
        else {
            // The bounds check turns an index past the list into null, e.g. selectedIndex 5 with
            // three free taxis; indexOf then gives -1, so no group counts as expanded.
            group = selectedIndex < freeTaxis.size() ? freeTaxis.get(selectedIndex) : null;
            expandedGroup = filteredTaxis.indexOf(group);
        }

        // selectItem gets the taxi's last index in freeTaxis, which equals its first index when
        // the list holds no duplicates.
        selectItem(freeTaxis.lastIndexOf(group), true, null);


    }

    /**
     * TaxiStatusTask.onPostExecute or onCancelled calls this. In dual pane, the details are removed because list
     * positions may have shifted after the reload.
     */
    @Override
    public void onShow() {
        // Lowered first so group clicks and shift loads are allowed again while the list rebuilds.
        taskRunning = false;
        if (isDualPane) {
            landscapeProgressWheel.setVisibility(View.GONE);
            landscapeProgressWheel.stopSpinning();
            landscapeProgressWheel.resetCount();
        }
        else if (progressWheel != null) {
            progressWheel.setVisibility(View.GONE);
            progressWheel.stopSpinning();
            progressWheel.resetCount();
        }
        // Without status data, for example after a failed load, the list is left as it was.
        if (MyApplication.getCarsResponse() != null) {
            MyApplication.loadTaxiItems();
            driverList = MyApplication.getTaxiItems();
            filteredTaxis = new ArrayList<>();
            allFreeTaxis = new ArrayList<>();
            // buildList sets the header and listeners; filterByQuery then recomputes the free list
            // and applies the current query on top.
            buildList();
            filterByQuery(query);
            if (isDualPane) {
                if (detailsFragment != null) {
                    FragmentManager fm = getFragmentManager();
                    FragmentTransaction ft = fm.beginTransaction();
                    ft.remove(detailsFragment);
                    ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                    ft.commit();
                    detailsFragment = null;
                }
            }
            // A term left by setExpandItem is applied once the rebuilt list exists.
            if (!searchQuery.matches(""))
                selectMatchingItem();
        }
    }

    /**
     * Decides the pane mode, starts the first status load when there is neither saved state nor
     * data, restores state, builds the list from any data already present, and in two-pane mode
     * clears stale details before re-applying the selection.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        View detailsFrame = getActivity().findViewById(R.id.details);
        isDualPane = detailsFrame != null && detailsFrame.getVisibility() == View.VISIBLE;
        if (isDualPane)
            landscapeProgressWheel = (ProgressWheel) rootView.findViewById(R.id.progressBarLand);

        // Starts a load only on first creation with no data, and only when online or, in legacy
        // mode, when the demo file exists; run() executes on the calling thread and execute()
        // starts the task.
        if (savedInstanceState == null && MyApplication.getCarsResponse() == null)
            try {

                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        if (NetworkUtils.isOnline(getActivity()) || (DebugFlags.legacyMode && MyApplication.fileExists(getActivity(),"demotaxistatusdetails")))
                            loadTask = new TaxiStatusTask(ActiveTaxisFragment.this).execute();
                    }
                };
                runnable.run();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }


        // Reads back the keys written by onSaveInstanceState; a missing "group_pos" gives 0, the
        // Bundle default.
        if (savedInstanceState != null) {
            selectedIndex = savedInstanceState.getInt("curChoice", -1);
            query = savedInstanceState.getString("query");
            if (query == null) query = "";
            expandedGroup = savedInstanceState.getInt("group_pos");
            sortByName = savedInstanceState.getBoolean("sort_by_name");
        }


        if (MyApplication.getCarsResponse() != null) {
            MyApplication.loadTaxiItems();
            driverList = MyApplication.getTaxiItems();
            filteredTaxis = new ArrayList<>();
            allFreeTaxis = new ArrayList<>();
            buildList();
            filterByQuery(query);
            if (!searchQuery.matches(""))
                selectMatchingItem();
        }

        // With nothing expanded the details are removed here; clearPending is false again by the
        // time selectItem runs, so that call does not repeat the removal.
        if (isDualPane) {
            if (expandedGroup == -1) {
                clearPending = true;
                if (detailsFragment != null) {
                    FragmentManager fm = getFragmentManager();
                    FragmentTransaction ft = fm.beginTransaction();
                    ft.remove(detailsFragment);
                    ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                    ft.commit();
                    detailsFragment = null;
                    if (headerView != null)
                        headerView.setVisibility(View.VISIBLE);
                }
            }
            clearPending = false;
            listView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
            selectItem(selectedIndex, expandedByUser, null);
        }

    }

    /**
     * The host activity must implement ListCallbacks, MyApplication.IntCallback and
     * MyApplication.StringCallback; any missing interface fails attachment with a
     * ClassCastException carrying a message.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            callback = (ListCallbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnChildFragmentLoadedListener");
        }
        try {
            mapListener = (MyApplication.IntCallback) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnShowMapListener");
        }
        try {
            driverIdListener = (MyApplication.StringCallback) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnDriverIDListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without the key, getInt returns 0 here; onCreateView and onActivityCreated read the key
        // again with a default of -1.
        selectedIndex = savedInstanceState == null ? -1 : savedInstanceState.getInt("curChoice");

    }

    @Override
    public void onToggle(boolean e) {

    }


    /**
     * The menu resource depends on insikaEnabled, and the menu is kept for setRefreshing and
     * onRequestStarted. If a status load or a shift request is already running, the refresh item
     * shows the progress view at once, except in legacy mode.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(!insikaEnabled ? R.menu.menu_taxis : R.menu.fragment_overview, menu);
        this.menu = menu;
        if ((loadTask != null && taskRunning) || responseListener != null) {
            if (menu != null) {
                MenuItem refreshItem = menu.findItem(R.id.action_menuRefresh);
                if (refreshItem != null && !DebugFlags.legacyMode)
                    refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
            }
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Layouts are inflated from the application context's resources rather than the
        // fragment's.
        Resources contextThemeWrapper = MyApplication.getAppContext().getResources();
        rootView = inflater.inflate(contextThemeWrapper.getLayout(R.layout.fragment_child_taxis_active), container, false);
        LayoutInflater emptyViewInflater = inflater;
        Resources contextThemeWrapperEmptyView = MyApplication.getAppContext().getResources();
        // The empty view is inflated without attaching to the container; buildList inserts it into
        // or removes it from the list layout.
        emptyView = (TextView) emptyViewInflater.inflate(contextThemeWrapperEmptyView.getLayout(R.layout.view_empty_list_details), container, false).findViewById(R.id.empty_view);
        listView = (AnimatedExpandableListView) rootView.findViewById(R.id.listViewTaxisActive);

        LayoutInflater mInflater = inflater;
        Resources contextThemeWrapperHeader = MyApplication.getAppContext().getResources();
        headerLayout = (LinearLayout) mInflater.inflate(contextThemeWrapperHeader.getLayout(R.layout.taxis_header_view), null);

        // The header becomes list position 0, which is why selectMatchingItem adds 1 to free-list
        // indexes.
        listView.addHeaderView(headerLayout);

        progressWheel = (ProgressWheel) rootView.findViewById(R.id.progressBar1);
        headerView = (TextView) rootView.findViewById(R.id.headerView);
        apiVersion = AppVersion.getVersionCode(getActivity());

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // "Insika_2" defaults to true, and when enabled sorting by name is forced on.
        insikaEnabled = sharedPrefs.getBoolean("Insika_2", true);
        if (insikaEnabled) {
            sortByName = true;
        }
        // An empty or missing "ServerUrl" preference falls back to the bundled URL string.
        requestUrl = sharedPrefs.getString("ServerUrl", "");
        if (requestUrl.matches("")) {
            requestUrl = getResources().getString(R.string.QuaribexUrl);
        }


        // Restores selection, query, sort order, the running flag and the details fragment, then
        // the saved status JSON. A missing or malformed JSON string is caught, and the list is
        // built from whatever getTaxiItems returns.
        if (savedInstanceState != null) {
            selectedIndex = savedInstanceState.getInt("curChoice", -1);
            query = savedInstanceState.getString("query");
            if (query == null) query = "";
            expandedGroup = savedInstanceState.getInt("group_pos");
            sortByName = savedInstanceState.getBoolean("sort_by_name");
            taskRunning = savedInstanceState.getBoolean("TaskOn");
            detailsFragment = getFragmentManager().getFragment(savedInstanceState, "FRAGMENT_DETAILS_SHIFT");
            try {
                MyApplication.setCarsResponse(new JSONObject((String) savedInstanceState.getSerializable("json_taxi_status_detailed")));
                MyApplication.loadTaxiItems();
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (NullPointerException npe) {
                npe.printStackTrace();
            }
            driverList = MyApplication.getTaxiItems();
            filteredTaxis = new ArrayList<>();
            allFreeTaxis = new ArrayList<>();
            buildList();
            filterByQuery(query);
        }

        // The activity's onRefresh runs on every view creation.
        callback.onRefresh();


        try {
            // The title is set only outside the view pager and only when arguments exist;
            // "options_number" indexes the drawer title array, and an out-of-range index or a null
            // container throws and is caught.
            if (!(container.getId() == R.id.vpPager) && getArguments() != null) {
                int i = getArguments().getInt("options_number");
                String options[] = getResources().getStringArray(R.array.drawer_options_array_titles);
                String title = options[i];
                getActivity().setTitle(title);
            }

        }
        catch (Exception e) {
            e.printStackTrace();
        }
setHasOptionsMenu(true);
        return rootView;
    }


    /**
     * Cancels both request tags and lowers the flag, which also ends a running task's polling
     * loop.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy called!!!!!");
        MyApplication.getInstance().cancelPendingRequests("json_obj_req_active_taxis");
        MyApplication.getInstance().cancelPendingRequests("json_obj_req_taxi_active_shifts");
        taskRunning = false;
    }

    /**
     * With refreshing true, outside legacy mode, it shows the progress view and starts a new
     * TaxiStatusTask; false only removes the progress view. Nothing happens until the menu and its
     * refresh item exist.
     */
    public void setRefreshing(boolean refreshing) {
        if (menu != null) {
            MenuItem refreshItem = menu.findItem(R.id.action_menuRefresh);
            if (refreshItem != null) {
                if (refreshing && !DebugFlags.legacyMode) {
                    refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
                    loadTask = new TaxiStatusTask(this).execute();
                } else if (!DebugFlags.legacyMode) {
                    refreshItem.setActionView(null);
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pending requests are dropped; clearing responseListener also lets the next selectItem
        // start a fresh shift load.
        MyApplication.getInstance().cancelPendingRequests("json_obj_req_active_taxis");
        MyApplication.getInstance().cancelPendingRequests("json_obj_req_taxi_active_shifts");
        taskRunning = false;
        responseListener = null;
    }

    /**
     * Called from onPreExecute, so taskRunning is true before doInBackground starts polling; the
     * flag is raised even when the spinner for the current pane does not exist.
     */
    @Override
    public void onHide() {
        taskRunning = true;
        if (isDualPane) {
            if (landscapeProgressWheel == null) return;
            landscapeProgressWheel.setVisibility(View.VISIBLE);
            landscapeProgressWheel.resetCount();
            landscapeProgressWheel.setText(getResources().getString(R.string.splash_loading));
            landscapeProgressWheel.startSpinning();
        }
        else {
            if (progressWheel == null) return;
            progressWheel.setVisibility(View.VISIBLE);
            progressWheel.resetCount();
            progressWheel.setText(getResources().getString(R.string.splash_loading));
            progressWheel.startSpinning();
        }
    }

    /**
     * Refresh clears the header text, removes the details, resets the selection, shows an empty
     * adapter and then starts a reload through setRefreshing. Either sort item sets the sort
     * order, sets the pane-specific search hint, rebuilds the list, re-applies the query and any
     * pending search term. Other items go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();


        switch (id) {

            case R.id.action_menuRefresh:

            {
                ((TextView) headerLayout.findViewById(R.id.taxis_header)).setText("");
                if (isDualPane) {
                    if (detailsFragment != null) {
                        try {
                            FragmentManager fm = getFragmentManager();
                            FragmentTransaction ft = fm.beginTransaction();
                            ft.remove(detailsFragment);
                            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                            ft.commit();
                            detailsFragment = null;
                            headerView.setVisibility(View.VISIBLE);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                selectedIndex = -1;
                expandedGroup = -1;
                taxiDetailsMap = MyApplication.mapTaxiRows();
                // The empty list stays on screen until onShow rebuilds it from the new response.
                freeTaxis = new ArrayList<>();
                taxisAdapter = new TaxiExpandableAdapter(getActivity(), freeTaxis, taxiDetailsMap, sortByName);
                listView.setAdapter(taxisAdapter);
                taxisAdapter.notifyDataSetChanged();
                setRefreshing(true);
                return true;
            }
            case R.id.action_sort_by_id: {
                try {
                    sortByName = false;
                    if (MyApplication.getCarsResponse() != null) {
                        MyApplication.loadTaxiItems();
                        if (searchView != null)
                            searchView.setQueryHint(isDualPane ? getResources().getString(R.string.search_taxi_hint_3) : getResources().getString(R.string.search_taxi_hint));
                        driverList = MyApplication.getTaxiItems();
                        filteredTaxis = new ArrayList<>();
                        allFreeTaxis = new ArrayList<>();
                        buildList();
                        filterByQuery(query);
                        if (!searchQuery.matches(""))
                            selectMatchingItem();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
        }
            case R.id.action_sort_by_name: {
                try {
                    sortByName = true;
                    if (MyApplication.getCarsResponse() != null) {
                        MyApplication.loadTaxiItems();
                        if (searchView != null)
                            searchView.setQueryHint(isDualPane ? getResources().getString(R.string.search_taxi_hint_3) : getResources().getString(R.string.search_taxi_hint_2));
                        driverList = MyApplication.getTaxiItems();
                        filteredTaxis = new ArrayList<>();
                        allFreeTaxis = new ArrayList<>();
                        buildList();
                        filterByQuery(query);
                        if (!searchQuery.matches(""))
                            selectMatchingItem();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            }

        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * The running flag and the stored details reference are cleared, so selectItem treats the
     * details pane as empty afterwards, and the header is shown again.
     */
    @Override
    public void onStop() {
        super.onStop();
        taskRunning = false;
        if (detailsFragment != null) {
            FragmentManager fm = getFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.remove(detailsFragment);
            detailsFragment = null;
        }
        if (headerView != null)
            headerView.setVisibility(View.VISIBLE);
    }

    /**
     * A non-empty query keeps the search field open and showing its text, without keyboard focus.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        if (searchView != null && !searchView.getQuery().toString().matches("")) {
            searchView.setIconified(false);
            searchView.clearFocus();
        }
        super.onPrepareOptionsMenu(menu);
    }


    /**
     * Failure of the shift request: hides the spinner and the header, cancels shift requests, and
     * clears responseListener and taskRunning so the next selection can load. The toast shows the
     * error message, or "Unknown Error" when it is null.
     */
    @Override
    public void onFailure(VolleyError error) {
        progressWheel.setVisibility(View.GONE);
        progressWheel.stopSpinning();
        progressWheel.resetCount();
        headerView.setVisibility(View.GONE);
        MyApplication.getInstance().cancelPendingRequests("json_obj_req_taxi_active_shifts");
        responseListener = null;
        taskRunning = false;
        setRefreshing(false);
        try {
            final String message = error.getMessage();
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getActivity(), (message == null) ? "Unknown Error" : message, Toast.LENGTH_LONG).show();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Saves the details fragment through the FragmentManager only in two-pane mode. The status
     * response is stored as a String under "json_taxi_status_detailed", and onCreateView parses it
     * back.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        try {
            if (isDualPane) {
                if (detailsFragment != null) {
                    FragmentManager fm = getFragmentManager();
                    fm.putFragment(savedInstanceState, "FRAGMENT_DETAILS_SHIFT", detailsFragment);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        savedInstanceState.putInt("curChoice", selectedIndex);
        savedInstanceState.putInt("group_pos", expandedGroup);
        if (MyApplication.getCarsResponse() != null) {
            savedInstanceState.putSerializable("json_taxi_status_detailed", MyApplication.getCarsResponse().toString());
        }
        savedInstanceState.putBoolean("TaskOn",  taskRunning);

        savedInstanceState.putBoolean("sort_by_name", sortByName);

        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Work runs on the UI thread, so taskRunning is raised there, after this call returns. The
     * header is shown only while no details fragment exists.
     */
    @Override
    public void onRequestStarted() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressWheel.setVisibility(View.VISIBLE);
                    progressWheel.resetCount();
                    progressWheel.setText(getResources().getString(R.string.splash_loading));
                    progressWheel.startSpinning();
                    if (detailsFragment == null)
                        headerView.setVisibility(View.VISIBLE);
                    if (menu != null) {
                        MenuItem refreshItem = menu.findItem(R.id.action_menuRefresh);
                        if (refreshItem != null && !DebugFlags.legacyMode)
                            refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
                    }
                    taskRunning = true;
                }
            });
        }
    }

    /**
     * Handles the shift response on the UI thread. A "cmd" of "error" toasts errorMsg and resets
     * the flags. Otherwise, only while taskRunning is still true, the shifts are stored, saved to
     * the demo file for demo accounts, and shown in a fresh ShiftListFragment when a selection
     * exists. A response arriving after onPause or onStop lowered the flag is not shown.
     */
    @Override
    public void onSuccess(final JSONObject response) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // toLowerCase().matches("error") is true for "ERROR" or "Error" but false
                        // for "errors"; a missing "cmd" throws and is caught below, which lowers
                        // the flag.
                        boolean error = response.getString("cmd").toLowerCase().matches("error");
                        if (error) {
                            try {
                                final String errorMsg = response.getString("errorMsg");
                                // This already runs on the UI thread, so runOnUiThread runs the
                                // toast immediately.
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(getActivity(), errorMsg, Toast.LENGTH_LONG).show();
                                    }
                                });
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            progressWheel.setVisibility(View.GONE);
                            progressWheel.stopSpinning();
                            progressWheel.resetCount();
                            taskRunning = false;
                            responseListener = null;
                            setRefreshing(false);
                            return;
                        }
                        else if (taskRunning) {
                            MyApplication.setShiftsResponse(response);
                            if (MyApplication.isDemoAccount())
                                MyApplication.saveFile(getActivity(),response.toString(),"TaximeterShifts"+selectedTaxiId);
                            taskRunning = false;
                            if (selectedIndex != -1) {
                                if (headerView != null) {
                                    headerView.setVisibility(View.GONE);
                                }
                                detailsFragment = ShiftListFragment.newInstance(MyApplication.getShiftsResponse().getJSONArray("items").length(), false, true);
                                FragmentManager fm = getFragmentManager();
                                FragmentTransaction ft = fm.beginTransaction();
                                // The same tag is used as the key in onSaveInstanceState and
                                // onCreateView.
                                ft.replace(R.id.details, detailsFragment, "FRAGMENT_DETAILS_SHIFT");
                                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                                ft.commit();
                            }
                        }
                        progressWheel.setVisibility(View.GONE);
                        progressWheel.stopSpinning();
                        progressWheel.resetCount();
                    } catch (Exception e) {
                        e.printStackTrace();
                        taskRunning = false;
                    }
                    setRefreshing(false);
                    responseListener = null;
                }
            });
        }

    }


    /**
     * Captures the driver-id view from the adapter, then sends a synthetic child click with id -1;
     * selectItem then gets position -1, keeps the selection and attaches the new listener.
     */
    @Override
    public void enableClickOnDriverIdView(View v, int groupPosition, int childPosition) {
        driverIdButton = (TextView) taxisAdapter.getDriverIdValueView();
        listView.setOnChildClickListener(childClickListener);
        childClickListener.onChildClick(listView, v, groupPosition, childPosition, -1);
    }



    /**
     * Same forwarding as the driver-id case, for the shifts layout used in single-pane mode.
     */
    @Override
    public void enableClickOnShiftButton(View v, int groupPosition, int childPosition) {
        firstItemLayout = taxisAdapter.getShiftsLayout();
        listView.setOnChildClickListener(childClickListener);
        childClickListener.onChildClick(listView, v, groupPosition, childPosition, -1);
    }

    /**
     * Same forwarding, for the view that opens the map.
     */
    @Override
    public void enableClickOnShowMapView(View v, int groupPosition, int childPosition) {
        mapButton = (TextView) taxisAdapter.getText2ValueView();
        listView.setOnChildClickListener(childClickListener);
        childClickListener.onChildClick(listView, v, groupPosition, childPosition, -1);
    }

    /**
     * Stored until the next rebuild, where selectMatchingItem consumes it.
     */
    @Override
    public void setExpandItem(String item) {
        searchQuery = item;
    }

    /**
     * Recomputes the free list from driverList and applies newText, which it also stores as the
     * query. An empty query falls back to buildList. Otherwise free taxis are kept whose driver
     * name, or taxi number when sortByName is false, contains the trimmed query ignoring case, and
     * a new adapter shows only those. filteredTaxis and allFreeTaxis must be non-null when this is
     * called.
     */
    @Override
    public void filterByQuery(String newText) {
        freeTaxis = new ArrayList<>();

        // A null driverList returns with an empty freeTaxis and no adapter change.
        if (driverList == null) return;
        for (int i = 0; i < driverList.size(); i++) {
            TaxiInfo tmpTaxiObj = new TaxiInfo();
            try {
                tmpTaxiObj = driverList.get(i);
                if (tmpTaxiObj.licensePlate.matches("FREE"))
                    freeTaxis.add(tmpTaxiObj);
            }
            catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
            }

        }

        allFreeTaxis.clear();
        allFreeTaxis.addAll(freeTaxis);

        query = newText;
        if (newText.matches("")) {
            buildList();
            taxisAdapter.notifyDataSetChanged();
            if (isDualPane) {
                if (freeTaxis.size() != 0) {
                    // In two-pane mode the selection is re-applied only when there is at least one
                    // free taxi.
                    restoreSelection();
                }
            }
            return;
        }

        filteredTaxis.clear();
        if (sortByName) {
            for (int i = 0; i < allFreeTaxis.size(); i++) {
                // The length test uses the untrimmed query, e.g. "ab " (3 characters) against the
                // name "ab" (2) is excluded even though the trimmed text would match.
                if (newText.length() <= allFreeTaxis.get(i).getDriverName().length() &&
                        allFreeTaxis.get(i).getDriverName().toLowerCase().contains(newText.toLowerCase().trim()))
                    filteredTaxis.add(allFreeTaxis.get(i));
            }
        }
        else {
            for (int i = 0; i < allFreeTaxis.size(); i++) {
                if (newText.length() <= allFreeTaxis.get(i).taxiNumber.length() &&
                        allFreeTaxis.get(i).taxiNumber.toLowerCase().contains(newText.toLowerCase().trim()))
                    filteredTaxis.add(allFreeTaxis.get(i));
            }
        }

        taxiDetailsMap = new HashMap<>();
        for (int index = 0; index < filteredTaxis.size(); index++) {
            // Detail rows are loaded by the taxi's index in the full driverList, e.g. a match at
            // driverList position 7 gives loadTaxiRows(7).
            int realPosition = driverList.indexOf(filteredTaxis.get(index));
            taxiDetailsMap.put(filteredTaxis.get(index), MyApplication.loadTaxiRows(realPosition));
        }
        taxisAdapter = new TaxiExpandableAdapter(getActivity(), filteredTaxis, taxiDetailsMap, sortByName);
        listView.setAdapter(taxisAdapter);
        taxisAdapter.notifyDataSetChanged();
        if (isDualPane) {
            if (filteredTaxis.size() != 0) {
                restoreSelection();
            }
            else {
                // No matches in two-pane mode: selectItem with -1 and the flag true drops the
                // details.
                selectItem(-1, true, null);
            }
        }
        // freeTaxis keeps every free taxi while the adapter shows filteredTaxis, so selectedIndex
        // stays a freeTaxis index that restoreSelection maps.
        allFreeTaxis.clear();
    }

    /**
     * Background load of the full taxi status. onPreExecute calls onHide, which raises the
     * fragment's taskRunning. doInBackground either reads the demo file or posts
     * TaxiStatusDetailed, then sleeps until the flag drops. This task's own onSuccess or onFailure
     * lowers it. onPostExecute or onCancelled calls onShow to rebuild the list. As an inner class
     * it shares taskRunning and loadTask with the fragment.
     */
    private class TaxiStatusTask extends AsyncTask<Void, Void, Void> implements MyApplication.RequestListener {
        private MyApplication.ScreenListener listener;
        private MyApplication.RequestListener responseListener;

        public TaxiStatusTask(MyApplication.ScreenListener listener) {
            this.listener = listener;
            // The Volley callbacks go to this task's handlers, not the fragment's; this field
            // hides the fragment's field of the same name.
            responseListener = this;
        }

        /**
         * Same request shape as the shift request, but with cmd TaxiStatusDetailed and the tag
         * json_obj_req_active_taxis. The task's onRequestStarted is empty, so the spinner comes
         * from onHide.
         */
        private void requestStatus() {

                if (responseListener != null)
                    responseListener.onRequestStarted();
                Request<JSONObject> jsonObjReq;
                Map<String, Object> params = new HashMap<>();
                try {
                    params.put("version", apiVersion);
                    params.put("session", MyApplication.getStatsResponse().getString("session"));
                    params.put("cmd", "TaxiStatusDetailed");
                    params.put("myId", MyApplication.getStatsResponse().getInt("myId"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                requestUrl = MyApplication.buildServerUrl("TaxiStatusDetailed");
                jsonObjReq = new JsonObjectRequest(Request.Method.POST,
                        requestUrl, new JSONObject(params),
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                Log.d(TAG, response.toString());
                                if (responseListener != null)
                                    responseListener.onSuccess(response);
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (error == null) {

                            Log.d(TAG, "voley error = null");
                        }
                        VolleyLog.e(TAG, "Error: " + error.getMessage());
                        if (responseListener != null)
                            responseListener.onFailure(error);


                    }
                });

                jsonObjReq.setShouldCache(true);

                MyApplication.getInstance().addToRequestQueue(jsonObjReq, "json_obj_req_active_taxis");

            }



        @Override
        protected Void doInBackground(Void... voids) {
            // Legacy mode parses the demo file and lowers the flag at once, so the wait below ends
            // immediately.
            if (DebugFlags.legacyMode) {
                try {
                    String jsonString = MyApplication.readFile(getActivity(), "demotaxistatusdetails");
                    if (jsonString != null) {
                        MyApplication.setCarsResponse(new JSONObject(jsonString));
                    }
                    taskRunning = false;
                } catch (JSONException e) {
                    e.printStackTrace();
                    taskRunning = false;
                } catch (Exception e) {
                    e.printStackTrace();
                    taskRunning = false;
                }
            }
            else {
                requestStatus();
            }
            // Wait until a response callback clears the running flag.
            while (taskRunning) {
                try {
                    // Polls every 50 ms, e.g. a response after one second takes about 20 passes;
                    // cancel(true) interrupts the sleep, and the catch lowers the flag so the loop
                    // ends.
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    taskRunning = false;
                }
            }
            return null;
        }



        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Runs on the UI thread after the wait, so onShow reads whatever the response handler
            // stored.
            listener.onShow();
        }

        /**
         * If the task is still running it is cancelled, so onCancelled calls onShow instead of
         * onPostExecute, and pending status requests are dropped. The toast falls back to "Unknown
         * Error".
         */
        @Override
        public void onFailure(VolleyError error) {
            if (loadTask != null && taskRunning) {
                loadTask.cancel(true);
                taskRunning = false;
                MyApplication.getInstance().cancelPendingRequests("json_obj_req_active_taxis");
            }
            taskRunning = false;
            setRefreshing(false);
            try {
                final String message = error.getMessage();
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getActivity(), (message == null) ? "Unknown Error" : message, Toast.LENGTH_LONG).show();
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onRequestStarted() {

        }

        /**
         * Runs on the UI thread. An error response toasts errorMsg and lowers the flag. Otherwise,
         * only while the task is still running, the flag is lowered, the status is stored, saved
         * for demo accounts and turned into items. onPostExecute is also delivered on the UI
         * thread, so it runs after this runnable and onShow sees the stored data.
         */
        @Override
        public void onSuccess(final JSONObject response) {
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            boolean error = response.getString("cmd").toLowerCase().matches("error");
                            if (error) {
                                try {
                                    final String errorMsg = response.getString("errorMsg");
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(getActivity(), errorMsg, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                taskRunning = false;
                                setRefreshing(false);
                                return;
                            } else if (taskRunning) {
                                taskRunning = false;
                                MyApplication.setCarsResponse(response);
                                if (MyApplication.isDemoAccount())
                                    MyApplication.saveFile(getActivity(),response.toString(),"demotaxistatusdetails");
                                MyApplication.loadTaxiItems();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            taskRunning = false;
                        }
                        setRefreshing(false);
                    }
                });
            }
        }

        /**
         * A cancelled task still calls onShow, so the spinner is hidden and the list is rebuilt
         * from any stored data.
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();
            listener.onShow();
        }

        /**
         * onHide runs before doInBackground, so the flag the loop waits on is already true when
         * the loop starts.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            listener.onHide();
        }
    }


}
