/*
 * Shows the taxis whose licensePlate is "HIRED" in an expandable list, filtered by driver name or
 * taxi number, and in a two-pane layout shows the expanded taxi's shift list in a child fragment.
 * StatusLoadTask fetches the status response (a POST, or a stored file in legacy mode), then waits
 * on taskRunning before onShow rebuilds the list through loadTaxiItems, updateTaxiList,
 * filterByQuery and performPendingSelect. Group and child clicks turn adapter positions into
 * driverList indexes and pass them to selectPosition, which swaps the details fragment, starts
 * loadShiftDetails and wires the map, driver-id and shift views to the host activity's callbacks.
 * taskRunning is shared by the UI callbacks and the task thread: it gates two-pane clicks and ends
 * the task's wait loop. callback2 is set while a shift request is pending.
 */
package gr.quaribex.app.utaxi;

import static android.widget.AdapterView.INVALID_POSITION;

import android.app.Activity;
import android.content.SharedPreferences;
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
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.ExpandableListView.OnGroupClickListener;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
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

/*************************************************************************
 * All Taxis Fragment
 *************************************************************************/
public class TaxisAllFragment extends SearchListFragment implements MyApplication.RequestListener,
        MyApplication.ScreenListener {

    public static final String TAG = TaxisAllFragment.class.getSimpleName();
    /**
     * Static, so it outlives this instance; loadShiftDetails sets it and onSuccess uses it to name
     * the demo file "TaximeterShifts" plus the id, which is the same name legacy mode reads back.
     */
    private static String selectedTaxiId = "";
    /**
     * Set through setExpandItem and applied by performPendingSelect after the next list rebuild,
     * which resets it to empty whether or not a taxi matched.
     */
    private static String pendingQuery = "";
    /**
     * onCreateView fills it from the "ServerUrl" preference or a resource, and each request then
     * overwrites it with buildServerUrl's result.
     */
    private static String requestUrl = null;
    /**
     * Static, shared by every instance; null means no details pane is shown, and selectPosition
     * chooses between creating and replacing the pane on this.
     */
    private static Fragment detailsFragment = null; // Holds the current Shift List/Details Fragment
    /**
     * Read in onCreateView and sent as "version" in both the status request and the shift request.
     */
    private static int appVersion;

    private View rootView;

    /**
     * Inflated from its own layout and inserted at index 0 of all_taxis_list_layout when there are
     * no hired taxis, then removed again once some exist.
     */
    private TextView emptyView; //  Empty list view
    AnimatedExpandableListView taxiList;
    private LinearLayout headerLayout;
    private LinearLayout footerLayout;

    /**
     * The running StatusLoadTask; onDestroyView cancels it, and so does the task's own onFailure.
     */
    private AsyncTask<Void, Void, Void> loadTask;
    /**
     * Set to this just before a shift load starts and cleared on success, failure or
     * onDestroyView. While it is non-null, selectPosition starts no new shift load (except in
     * legacy mode), and onCreateOptionsMenu shows the progress action.
     */
    private MyApplication.RequestListener callback2;
    private ProgressWheel progressWheel;
    /**
     * Looked up only when twoPane is true in onActivityCreated, so it stays null in single-pane
     * layouts; the two-pane paths of onShow and onCancelled use it without a null check.
     */
    private ProgressWheel landscapeProgressWheel;

    private TextView headerText;

    /**
     * True when the host activity has a visible R.id.details view; computed once in
     * onActivityCreated.
     */
    boolean twoPane;
    /**
     * Every click handler sets this to false before calling selectPosition, where it arrives as
     * the reOpen argument.
     */
    boolean reOpenOnClick;
    /**
     * Set by selectDefaultTaxi when the saved selection is not among the adapter's groups;
     * selectPosition then drops the details pane and clears the flag.
     */
    boolean pendingSelectFirst = false;

    /**
     * From the "Insika_2" preference (default true). It forces sort by name and picks the options
     * menu. It also makes the driver-id callback send the zone instead of the vehicle model, and
     * makes performPendingSelect match on lastUpdate instead of taxiNumber.
     */
    boolean useAltLabel = false;

    /**
     * Rebuilt on every update from the driverList entries whose licensePlate is exactly "HIRED".
     */
    List<TaxiInfo> hiredTaxis;
    /**
     * The query matches that back the adapter while a search is active; callers create it before
     * the first filterByQuery call, which only clears it.
     */
    List<TaxiInfo> filteredTaxis;
    /**
     * Scratch copy of hiredTaxis that filterByQuery fills before filtering and empties afterwards;
     * it must be non-null before filterByQuery runs.
     */
    List<TaxiInfo> hiredTaxisCopy;
    /**
     * Maps each shown taxi to its child rows. updateTaxiList takes the full map from mapTaxiRows,
     * while filterByQuery builds one that covers only the filtered taxis.
     */
    HashMap<TaxiInfo, List<TaxiDetailRow>> taxiDetailsMap;

    TaxiExpandableAdapter adapter;
    /**
     * An index into driverList, not an adapter group position; groupPositionOf converts it to a
     * group position. It is saved under "curChoice".
     */
    int selectedPosition = INVALID_POSITION;
    /**
     * The adapter group position of the single expanded group, or INVALID_POSITION when all groups
     * are collapsed; it is saved under "group_pos".
     */
    private int expandedPosition = INVALID_POSITION;
    /**
     * The two views are taken from the adapter by enableClickOnShowMapView and
     * enableClickOnDriverIdView; selectPosition attaches click listeners to them and forgets them
     * when the details pane is dropped because no group is expanded.
     */
    private TextView mapButton = null;
    private TextView driverIdButton = null;

    OnChildClickListener childClickListener;
    OnGroupClickListener groupClickListener;
    MyApplication.IntCallback showMapListener;
    MyApplication.StringCallback driverIdListener;
    /**
     * Set in onHide and onRequestStarted and cleared when loads end or the fragment stops. It is
     * also read in StatusLoadTask.doInBackground, whose wait loop runs until it turns false.
     */
    private boolean taskRunning = false;

    public TaxisAllFragment() {

    }

    /**
     * Makes the driverList index position the selection and brings the details pane in line with
     * it. INVALID_POSITION keeps the old selection, which is how programmatic calls re-sync
     * without changing the selection. In two-pane mode it removes, keeps or reloads the shift
     * details; in single-pane mode it only attaches the footer, map and driver-id listeners.
     */
    private void selectPosition(int position, boolean reOpen, View view) {

        // A change to another valid index removes the old details first, so the previous taxi's
        // shifts never stay visible. A two-pane call with reOpen and no view stops right after
        // this removal.
        if (!(selectedPosition == position) && position != INVALID_POSITION && detailsFragment != null) {
            if (twoPane && reOpen && view == null) {
                getChildFragmentManager().beginTransaction().remove(detailsFragment).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).commit();
                detailsFragment = null;
                headerText.setVisibility(View.VISIBLE);
                return;
            } else {
                getChildFragmentManager().beginTransaction().remove(detailsFragment).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).commit();
                detailsFragment = null;
                if (headerText != null)
                    headerText.setVisibility(View.VISIBLE);
            }
        }

        // The selection moves only while some group is expanded; the group click handler has
        // already set selectedPosition to INVALID_POSITION when it collapses a group.
        if (position != INVALID_POSITION) {
            if (expandedPosition != INVALID_POSITION) {
                selectedPosition = position;
                Log.d(TAG, "******mCurCheckPosition set to: " + selectedPosition + " *******************");
            }
        }

        if (twoPane) {
            taxiList.setItemChecked(selectedPosition, true);

            // With every group collapsed the pane is removed, and the button views are forgotten
            // because they belong to children that are no longer shown.
            if (expandedPosition == INVALID_POSITION) {
                if (detailsFragment != null) {
                    getChildFragmentManager().beginTransaction().remove(detailsFragment).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).commit();
                    detailsFragment = null;
                    driverIdButton = null;
                    mapButton = null;
                    headerText.setVisibility(View.VISIBLE);
                }
            } else {
                if (detailsFragment == null && expandedPosition != INVALID_POSITION) {
                    // A new load runs when neither reOpen flag is set, or when reOpen comes with a
                    // valid position. For example, selectDefaultTaxi's call with reOpen true and
                    // index 4 loads; a call with reOpen true and INVALID_POSITION does not.
                    if ((!reOpenOnClick && !reOpen) || (reOpen && position != INVALID_POSITION)) {
                        // driverList is refilled from the application's taxi items when empty, so
                        // the index lookups below have data.
                        if (driverList.size() == 0)
                            driverList = MyApplication.getTaxiItems();
                        if (driverList.size() != 0 && selectedPosition != INVALID_POSITION) {
                            // No shift load starts while a status or shift load is running; the
                            // pane stays as it is until the next call.
                            if (!taskRunning) {
                                // Create fragment
                                int index = driverList.indexOf(driverList.get(selectedPosition));
                                // The -1 instance is assigned but not committed, so
                                // detailsFragment is non-null while the request is pending.
                                // loadShiftDetails (legacy) or onSuccess later replaces it with
                                // one sized by the response's items count.
                                if (DebugFlags.legacyMode || callback2 == null) { // Async Load
                                    detailsFragment = ShiftListFragment.newInstance(-1, false, true);
                                    callback2 = this; // Listen
                                    loadShiftDetails(driverList.get(index).getTaxiNumber()); // Start load
                                }
                            }
                        }
                    }

                } else if ((detailsFragment != null && expandedPosition != INVALID_POSITION) || (reOpen && position != INVALID_POSITION)) {

                    if (driverList.size() == 0)
                        driverList = MyApplication.getTaxiItems();
                    if (driverList.size() != 0 && selectedPosition != INVALID_POSITION) {
                        if (!taskRunning) {
                            // Create fragment
                            int index = driverList.indexOf(driverList.get(selectedPosition));
                            if (DebugFlags.legacyMode || callback2 == null) { // Async Load
                                detailsFragment = ShiftListFragment.newInstance(-1, false, true);
                                callback2 = this; // Listen
                                loadShiftDetails(driverList.get(index).getTaxiNumber()); // Start load
                            }
                        }
                    }
                }
            }
            // A failed default selection leaves no taxi to show, so any pane is dropped and the
            // flag is consumed here.
            if (pendingSelectFirst) {
                if (detailsFragment != null) {
                    getChildFragmentManager().beginTransaction().remove(detailsFragment).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).commit();
                    detailsFragment = null;
                    headerText.setVisibility(View.VISIBLE);
                }
                pendingSelectFirst = false;
            }
            // Button click handling
            if (mapButton != null) {
                // The listeners read selectedPosition when clicked, not when attached, so they act
                // on whichever taxi is selected at that moment.
                mapButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (driverList.size() == 0)
                            driverList = MyApplication.getTaxiItems();
                        if (driverList.size() != 0 && selectedPosition != INVALID_POSITION) {
                            int index = driverList.indexOf(driverList.get(selectedPosition));
                            // The host receives a driverList index, not an adapter group position.
                            showMapListener.onIndex(index);
                        }
                    }
                });
            }

            if (driverIdButton != null) {
                driverIdButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        if (driverList.size() == 0)
                            driverList = MyApplication.getTaxiItems();
                        if (driverList.size() != 0 && selectedPosition != INVALID_POSITION) {
                            int index = driverList.indexOf(driverList.get(selectedPosition));
                            // useAltLabel picks the zone; otherwise the vehicle model is sent.
                            driverIdListener.onResult(useAltLabel ? driverList
                                    .get(index).getZone() : driverList.get(index).getVehicleModel());
                        }
                    }
                });
            }
        } else {
            // Single-pane has no details pane, so the adapter's shifts layout instead hands the
            // index, the current query and the taxi number to the host through onShiftAction.
            footerLayout = adapter.getShiftsLayout();
            // Button click handling
            if (footerLayout != null) {
                footerLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (driverList.size() == 0)
                            driverList = MyApplication.getTaxiItems();
                        if (driverList.size() != 0 && selectedPosition != INVALID_POSITION) {
                            int index = driverList.indexOf(driverList.get(selectedPosition));
                            callback.onShiftAction(index, query, driverList.get(index).getTaxiNumber());
                        }
                    }
                });
            }

            if (mapButton != null) {
                mapButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (driverList.size() == 0)
                            driverList = MyApplication.getTaxiItems();
                        if (driverList.size() != 0 && selectedPosition != INVALID_POSITION) {
                            int index = driverList.indexOf(driverList.get(selectedPosition));
                            showMapListener.onIndex(index);
                        }
                    }
                });
            }

            if (driverIdButton != null) {
                driverIdButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (driverList.size() == 0)
                            driverList = MyApplication.getTaxiItems();
                        if (driverList.size() != 0 && selectedPosition != INVALID_POSITION) {
                            int index = driverList.indexOf(driverList.get(selectedPosition));
                            driverIdListener.onResult(useAltLabel ? driverList
                                    .get(index).getZone() : driverList.get(index).getVehicleModel());
                        }
                    }
                });
            }
        }

    }

    /**
     * Loads the shifts of one taxi. In legacy mode it reads the stored file synchronously and
     * shows it at once; a missing file leaves everything as it was. Otherwise it posts a
     * TaximeterShifts request whose result goes to callback2, so a response that arrives after
     * callback2 has been cleared is dropped.
     */
    private void loadShiftDetails(String taxiId) {
        selectedTaxiId = taxiId;
        if (DebugFlags.legacyMode) {
            try {
                // Same name that onSuccess writes for demo accounts, so a demo run can be replayed
                // offline.
                String fileName = "TaximeterShifts" + taxiId;
                String resp = MyApplication.readFile(getActivity(), fileName);
                if (resp != null) {
                    MyApplication.setShiftsResponse(new JSONObject(resp));
                    if (selectedPosition != INVALID_POSITION) {

                        if (headerText != null)
                            headerText.setVisibility(View.GONE);
                        // The fragment is sized by the length of the "items" array; a response
                        // without it throws, and the exception is printed.
                        detailsFragment = ShiftListFragment.newInstance(MyApplication
                                .getShiftsResponse().getJSONArray("items").length(), false, true);
                        getChildFragmentManager().beginTransaction().replace(R.id.details, detailsFragment, "FRAGMENT_DETAILS_SHIFT")
                                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                                .commit();
                    }
                    progressWheel.setVisibility((View.GONE));
                    progressWheel.stopSpinning();
                    progressWheel.resetCount();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // Through callback2 this reaches onRequestStarted, which shows the spinner and sets
            // taskRunning; onSuccess applies the response only while that flag is set.
            if (callback2 != null)
                callback2.onRequestStarted();


            Map<String, Object> reqMap = new HashMap<>();
            // A missing "session" or "myId" in the stats response is printed, and the request is
            // still sent with the keys filled up to that point.
            try {
                reqMap.put("version", appVersion);
                reqMap.put("session", MyApplication.getStatsResponse().getString("session"));
                reqMap.put("cmd", "TaximeterShifts");
                reqMap.put("myId", MyApplication.getStatsResponse().getInt("myId"));
                reqMap.put("taxiID", taxiId);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            requestUrl = MyApplication.buildServerUrl("TaximeterShifts");
            Request<JSONObject> jsonObjReq = new JsonObjectRequest(Request.Method.POST,
                    requestUrl, new JSONObject(reqMap), new Response.Listener<JSONObject>() {

                @Override
                public void onResponse(JSONObject response) {
                    Log.d(TAG, response.toString());
                    if (callback2 != null)
                        callback2.onSuccess(response);
                }

            }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    if (error == null)
                        Log.d(TAG, "voley error = null");

                    VolleyLog.d(TAG, "Error: " + error.getMessage());
                    if (callback2 != null)
                        callback2.onFailure(error);

                }
            });
            // The request is queued under the tag json_obj_req_taxi_all_shifts; onDestroy, onDestroyView and
            // onFailure cancel by that exact string.
            jsonObjReq.setShouldCache(true);
            // Adding request to request queue
            MyApplication.getInstance().addToRequestQueue(jsonObjReq,
                    "json_obj_req_taxi_all_shifts");
        }
    }

    /**
     * Rebuilds the full hired list and installs a new adapter with fresh group and child click
     * listeners, then shows or hides the empty view and writes the count into the header. With a
     * null driverList it only shows the empty view and returns, leaving the previous adapter in
     * place.
     */
    private void updateTaxiList() {
        hiredTaxis = new ArrayList<>();
        if (driverList == null) {
            if (emptyView != null) {
                try {
                    rootView.findViewById(R.id.viewStub1).setVisibility(View.VISIBLE);
                    LinearLayout l = (LinearLayout) rootView.findViewById(R.id.all_taxis_list_layout);
                    if (l != null && l.findViewById(R.id.empty_view) != null) {
                        l.addView(emptyView, 0);
                        taxiList.setEmptyView(emptyView);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return;
        }
        for (int i = 0; i < driverList.size(); i++) {
            TaxiInfo item = new TaxiInfo();
            try {
                item = driverList.get(i);

                // matches treats the argument as a whole-string regular expression, so only a
                // plate of exactly "HIRED" counts; "hired" or "HIRED " do not.
                if (item.licensePlate.matches("HIRED"))
                    hiredTaxis.add(item);
            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
            }
        }
        if (hiredTaxis.size() == 0) {
            if (emptyView != null) {

                try {
                    View view = rootView.findViewById(R.id.viewStub1);
                    if (view != null)
                        view.setVisibility(View.VISIBLE);
                    LinearLayout l = (LinearLayout) rootView.findViewById(R.id.all_taxis_list_layout);
                    if (l != null && l.findViewById(R.id.empty_view) != null) {
                        l.addView(emptyView, 0);
                        taxiList.setEmptyView(emptyView);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if (emptyView != null) {
            try {
                View view = rootView.findViewById(R.id.viewStub1);
                if (view != null)
                    view.setVisibility(View.GONE);
                LinearLayout l = (LinearLayout) rootView.findViewById(R.id.all_taxis_list_layout);
                if (l != null) {
                    l.removeView(emptyView);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        TextView title = headerLayout.findViewById(R.id.taxis_header);
        // With four hired taxis the header reads the header_hired_cars string followed by " 4".
        title.setText(getResources().getString(R.string.header_hired_cars) + " " + String.valueOf(hiredTaxis.size()));
        taxiDetailsMap = MyApplication.mapTaxiRows();
        adapter = new TaxiExpandableAdapter(getActivity(), hiredTaxis, taxiDetailsMap, sortByName);
        taxiList.setAdapter(adapter);
        taxiList.setTextFilterEnabled(true);
        // Only one group is expanded at a time. In two-pane mode, while a load runs, expanding
        // another group is refused: with group 2 open and taskRunning true, a click on group 5
        // returns at once and group 2 stays open.
        groupClickListener = new OnGroupClickListener() {

            @Override
            public boolean onGroupClick(ExpandableListView parent, View v,
                                        int groupPosition, long id) {
                try {
                    reOpenOnClick = false;
                    if (taxiList.isGroupExpanded(groupPosition)) {
                        taxiList.collapseGroupWithAnimation(groupPosition);
                        expandedPosition = INVALID_POSITION;
                        selectedPosition = expandedPosition;
                    } else {
                        if (expandedPosition != INVALID_POSITION) {
                            if (!twoPane || !taskRunning) {
                                taxiList.collapseGroupWithAnimation(expandedPosition);
                            } else {
                                return true;
                            }
                        } else {
                            if (twoPane && taskRunning) {
                                return true;
                            }
                        }
                        taxiList.expandGroupWithAnimation(groupPosition);
                        // Puts the tapped row about a sixth of the way down; for a 1200 px list
                        // and a 100 px row the offset is 1200*1/6 - 50 = 150 px from the top.
                        taxiList.smoothScrollToPositionFromTop(groupPosition, taxiList.getHeight() * 1 / 6 - v.getHeight() / 2);
                        adapter.setExpandedGroup(groupPosition);
                        expandedPosition = groupPosition;
                    }
                    Object item = parent.getExpandableListAdapter().getGroup(groupPosition);

                    // getClass is compared exactly, so a subclass instance matches neither branch
                    // and the click changes only the expansion.
                    if (item.getClass() == TaxiDetailRow.class) {
                        int realPosition = driverList.lastIndexOf(item);

                        if (groupPosition != realPosition) {
                            Log.d(TAG, "realPosition of TaxiObjectExpanded is not the same with the one received from adapter");
                        }
                        selectPosition(realPosition, reOpenOnClick, v);
                    } else if (item.getClass() == TaxiInfo.class) {
                        int realPosition = driverList.indexOf(item);

                        if (groupPosition != realPosition) {
                            Log.d(TAG, "realPosition of TaxiObject is not the same with the one received from adapter");
                            Log.d(TAG, "realPosition =" + realPosition);
                            Log.d(TAG, "groupPosition = " + groupPosition);

                        }
                        // fix if error
                        if (realPosition == -1) {
                            MyApplication.loadTaxiItems();
                            driverList = MyApplication.getTaxiItems();
                            realPosition = driverList.indexOf(item);
                            Log.d(TAG, "New realPosition =" + realPosition);
                        }
                        selectPosition(realPosition, reOpenOnClick, v);
                    }
                    // Every path returns true, so the list's own expand toggle never runs; the
                    // animated calls above do the expanding instead.
                    return true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            }
        };
        taxiList.setOnGroupClickListener(groupClickListener);
        // The enableClickOn methods call this with id -1. That turns the position into
        // INVALID_POSITION, so selectPosition only wires the new button views and keeps the
        // selection. In two-pane mode, with neither a map view nor a driver-id view yet, there is
        // nothing to wire and the call ends early.
        childClickListener = new OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView expandableListView, View view, int groupPos, int childPos, long id) {
                reOpenOnClick = false;
                Object groupItem = expandableListView.getExpandableListAdapter().getGroup(groupPos);

                if (groupItem.getClass() == TaxiInfo.class) {
                    int position = driverList.indexOf(groupItem);
                    if (position != selectedPosition)
                        Log.d(TAG, "realPosition in OnChildClick() of TaxiObject is not the same with the one received from adapter");
                    // A real tap (id 3) keeps the driverList index, e.g. 7; a call from the
                    // enableClickOn methods (id -1) turns it into INVALID_POSITION.
                    position = id != -1 ? position : INVALID_POSITION;
                    if (twoPane) {
                        if (id == -1 && mapButton == null && driverIdButton == null)
                            return true;
                    }
                    selectPosition(position, reOpenOnClick, view);
                } else if (groupItem.getClass() == TaxiDetailRow.class) {
                    int position = driverList.indexOf(groupItem);

                    if (position != selectedPosition)
                        Log.d(TAG, "realPosition in OnChildClick() of TaxiObjectExpanded is not the same with the one received from adapter");
                    position = id != -1 ? position : INVALID_POSITION;
                    if (twoPane) {
                        if (id == -1 && mapButton == null && driverIdButton == null)
                            return true;
                    }
                    selectPosition(position, reOpenOnClick, view);
                }

                return true;
            }
        };
        taxiList.setOnChildClickListener(childClickListener);

        reOpenOnClick = false;
        // Reports the rebuilt list to the host with fixed arguments after every rebuild.
        callback.onItemClicked(2, 3, 5);
    }

    /**
     * Finds the first hired taxi whose lastUpdate (alternative label) or taxiNumber fully matches
     * pendingQuery as a regular expression, then clicks its row as though the user had tapped it.
     * pendingQuery is emptied afterwards even if nothing matched.
     */
    private void performPendingSelect() {
        try {
            if (useAltLabel) {
                ListIterator<TaxiInfo> i = hiredTaxis.listIterator();
                TaxiInfo taxi = new TaxiInfo();
                while (i.hasNext()) {
                    taxi = i.next();
                    if (taxi.getLastUpdate().matches(pendingQuery)) {
                        // The header view added in onCreateView occupies flat position 0, so the
                        // taxi at list index 0 sits at position 1.
                        int position = hiredTaxis.indexOf(taxi) + 1;
                        taxiList.performItemClick(taxiList.getAdapter().getView(
                                position, null, null), position, taxiList.getAdapter().getItemId(position));
                        break;
                    }
                }
            } else {
                ListIterator<TaxiInfo> i = hiredTaxis.listIterator();
                TaxiInfo taxi = new TaxiInfo();
                while (i.hasNext()) {
                    taxi = i.next();
                    if (taxi.taxiNumber.matches(pendingQuery)) {
                        int position = hiredTaxis.indexOf(taxi) + 1;
                        taxiList.performItemClick(taxiList.getAdapter().getView(
                                position, null, null), position, taxiList.getAdapter().getItemId(position));
                        break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        pendingQuery = "";
    }

    /**
     * Picks the group that drives the two-pane details after a rebuild. With an empty query and an
     * expanded group, that group wins; otherwise the group holding selectedPosition is used. If
     * that taxi is not shown, the first-group flag is set and the details are cleared. For
     * example, the query "12" leaves taxis 12 and 120, so a saved selection on taxi 5 clears the
     * pane.
     */
    private void selectDefaultTaxi() {
        taxiList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        TaxiInfo groupItem;
        if (query.matches("")) {
            if (expandedPosition != INVALID_POSITION) {
                // The cast holds because this adapter's groups are TaxiInfo objects.
                groupItem = (TaxiInfo) taxiList.getExpandableListAdapter().getGroup(expandedPosition);
            } else {
                int groupPosition = groupPositionOf(selectedPosition);
                if (groupPosition == INVALID_POSITION) {
                    groupItem = (TaxiInfo) taxiList.getExpandableListAdapter().getGroup(0);
                    pendingSelectFirst = true;
                    selectPosition(INVALID_POSITION, true, null);
                    return;
                }
                groupItem = (TaxiInfo) taxiList.getExpandableListAdapter().getGroup(groupPosition);
                expandedPosition = groupPosition;
            }
        } else {
            int groupPosition = groupPositionOf(selectedPosition);
            if (groupPosition == INVALID_POSITION) {
                groupItem = (TaxiInfo) taxiList.getExpandableListAdapter().getGroup(0);
                pendingSelectFirst = true;
                selectPosition(INVALID_POSITION, true, null);
                return;
            }

            groupItem = (TaxiInfo) taxiList.getExpandableListAdapter().getGroup(groupPosition);
            expandedPosition = groupPosition;
        }

        // lastIndexOf turns the group object back into a driverList index, so selectPosition
        // receives the same kind of index that the click handlers pass.
        selectPosition(driverList.lastIndexOf(groupItem), true, null);
    }

    /**
     * Returns the adapter group position of the taxi at a driverList index, or INVALID_POSITION.
     */
    private int groupPositionOf(int driverIndex) {
        // INVALID_POSITION (-1) and any stale index past the end of a reloaded list both fall
        // here.
        if (driverIndex < 0 || driverIndex >= driverList.size())
            return INVALID_POSITION;
        Object item = driverList.get(driverIndex);
        // A linear scan comparing with equals, because the adapter may hold only the filtered
        // subset and driverList indexes do not line up with group positions.
        for (int g = 0; g < taxiList.getExpandableListAdapter().getGroupCount(); g++) {
            if (item.equals(taxiList.getExpandableListAdapter().getGroup(g)))
                return g;
        }
        return INVALID_POSITION;
    }

    @Override
    public void onToggle(boolean enabled) {

    }

    /**
     * Decides twoPane, starts the first status load on a fresh start, restores the saved selection
     * and rebuilds the list from any cached status response. In two-pane mode it then re-applies
     * the selection so the details pane matches it.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        twoPane = getActivity().findViewById(R.id.details) != null
                && getActivity().findViewById(R.id.details).getVisibility() == View.VISIBLE;

        // Load progressWheel element
        if (twoPane)
            landscapeProgressWheel = (ProgressWheel) rootView.findViewById(R.id.progressBarLand);

        // Loads only on a fresh start with no cached status response; a restored instance relies
        // on the data saved in onSaveInstanceState.
        if ((savedInstanceState == null)) {
            if (MyApplication.getCarsResponse() == null) {
                try {
                    // run is called directly, so this executes at once on the calling thread
                    // rather than being posted.
                    new Runnable() {

                        @Override
                        public void run() {
                            // Offline outside legacy mode nothing loads, and in legacy mode a load
                            // starts only if the demo status file exists.
                            if (NetworkUtils.isConnected(getActivity())) // start download data from server
                                loadTask = new StatusLoadTask(TaxisAllFragment.this).execute();
                            else if (DebugFlags.legacyMode) { // demo load data from internal storage
                                if (MyApplication.fileExists(getActivity(), "demotaxistatusdetails")) {// read file to fill taxi list
                                    loadTask = new StatusLoadTask(TaxisAllFragment.this).execute();
                                }
                            }
                        }
                    }.run();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            }
        }

        // The same keys are read again in onCreateView. A missing group_pos gives 0, not INVALID_POSITION.
        if (savedInstanceState != null) {
            selectedPosition = savedInstanceState.getInt("curChoice", INVALID_POSITION);

            query = savedInstanceState.getString("query");
            if (query == null) {
                query = "";
            }
            expandedPosition = savedInstanceState.getInt("group_pos");
            sortByName = savedInstanceState.getBoolean("sort_by_name");
        }
        // A cached response, restored or left from earlier, lets the list appear at once without
        // waiting for the task.
        if (MyApplication.getCarsResponse() != null) {
            MyApplication.loadTaxiItems();
            driverList = MyApplication.getTaxiItems();

            filteredTaxis = new ArrayList<>();
            hiredTaxisCopy = new ArrayList<>();
            updateTaxiList();
            filterByQuery(query);
            if (!pendingQuery.matches("")) {
                performPendingSelect();
            }
        }

        if (twoPane) {
            if (expandedPosition == INVALID_POSITION) {
                pendingSelectFirst = true;
                if (detailsFragment != null) {
                    getChildFragmentManager().beginTransaction().remove(detailsFragment).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).commit();
                    detailsFragment = null;
                    if (headerText != null)
                        headerText.setVisibility(View.VISIBLE);
                }
            }

            pendingSelectFirst=false;
            taxiList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            // reOpenOnClick is false here unless a click set it, so this call can start a shift
            // load for a restored selection.
            selectPosition(selectedPosition, reOpenOnClick, null);
        }
    }

    /**
     * The host activity must implement the list callbacks, the map callback and the driver-id
     * callback; if any cast fails, the rethrown ClassCastException aborts the attach.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Verify that the host activity implements the callback interface
        try {
            callback = (SearchListFragment.ListCallbacks) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString()
                    + " must implement OnChildFragmentLoadedListener");
        }

        try {
            showMapListener = (MyApplication.IntCallback) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString() + " must implement OnShowMapListener");
        }

        try {
            driverIdListener = (MyApplication.StringCallback) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString() + " must implement OnDriverIDListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fresh start clears the selection, while a restored one keeps the value read later from
        // "curChoice".
        if (savedInstanceState == null) {
            selectedPosition = INVALID_POSITION;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menum, MenuInflater inflater) {
        // The menu reference is kept because setRefreshing, onResume and onRequestStarted change
        // the refresh item through it.
        inflater.inflate((!useAltLabel) ? R.menu.menu_taxis : R.menu.fragment_overview, menum);
        this.menu = menum;
        // A status or shift load that is still running when the menu is rebuilt keeps the progress
        // action on the refresh item, except in legacy mode.
        if ((loadTask != null && taskRunning) || callback2 != null) {
            if (menu != null) {
                MenuItem refreshItem = menu.findItem(R.id.action_menuRefresh);
                if (refreshItem != null) {
                    if (!DebugFlags.legacyMode) {
                        refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
                    }
                }
            }
        }

        super.onCreateOptionsMenu(menum, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                                    ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(MyApplication.getAppContext()
                        .getResources().getLayout(R.layout.fragment_child_taxis_all), container,
                false);

        // Load empty list element
        View empty = inflater.inflate(MyApplication.getAppContext()
                .getResources().getLayout(R.layout.view_empty_list_details), container,
                false);

        emptyView = (TextView) empty.findViewById(R.id.empty_view);
        taxiList = (AnimatedExpandableListView) rootView.findViewById(R.id.listViewTaxisAll);
        headerLayout = (LinearLayout) inflater.inflate(MyApplication.getAppContext()
                .getResources().getLayout(R.layout.taxis_header_view), null);

        // The header is added before any adapter is set, which older ListView versions require; it
        // also shifts every flat list position by one.
        taxiList.addHeaderView(headerLayout);

        // Load progressWheel element
        progressWheel = (ProgressWheel) rootView.findViewById(R.id.progressBar1);
        headerText = (TextView) rootView.findViewById(R.id.headerView);

        appVersion = AppVersion.getVersion(getActivity());
        // Load Preferences
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // The alternative label mode forces name sorting; a restored sort_by_name read below can
        // still override this.
        useAltLabel = settings.getBoolean("Insika_2", true);
        if (useAltLabel)
            sortByName = true;

        // A stored empty value falls back to the QuaribexUrl string resource.
        requestUrl = settings.getString("ServerUrl",
                "");

        if (requestUrl.matches("")) {
            requestUrl = getResources().getString(R.string.QuaribexUrl);
        }

        if ((savedInstanceState != null)) {
            selectedPosition = savedInstanceState.getInt("curChoice", INVALID_POSITION);

            query = savedInstanceState.getString("query");
            if (query == null) {
                query = "";
            }
            expandedPosition = savedInstanceState.getInt("group_pos");
            sortByName = savedInstanceState.getBoolean("sort_by_name");
            // Restoring TaskOn keeps two-pane group changes blocked and the refresh spinner shown
            // if a load was running when the state was saved.
            taskRunning = savedInstanceState.getBoolean("TaskOn");

            // Uses the tag FRAGMENT_DETAILS_SHIFT that onSaveInstanceState passes with detailsFragment; the two
            // must match.
            detailsFragment = getChildFragmentManager().getFragment(savedInstanceState,
                    "FRAGMENT_DETAILS_SHIFT");

            // The status response comes back from the JSON text saved in onSaveInstanceState; a
            // parse failure or null is printed, and the list is built from whatever items are
            // already loaded.
            try {
                MyApplication.setCarsResponse(new JSONObject(
                        (String) savedInstanceState
                                .getSerializable("json_taxi_status_detailed")));
                MyApplication.loadTaxiItems();
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
            driverList = MyApplication.getTaxiItems();
            filteredTaxis = new ArrayList<>();
            hiredTaxisCopy = new ArrayList<>();
            updateTaxiList();
            filterByQuery(query);
        }
        // Called on every view creation, restored or fresh.
        callback.onRefresh();
        try {
            // The title comes from the drawer titles array only outside the vpPager container and
            // only when arguments exist; an out-of-range index is caught.
            if (container.getId() != R.id.vpPager && getArguments() != null) {
                int pos = getArguments().getInt("options_number");

                String[] options_array = getResources().getStringArray(
                        R.array.drawer_options_array_titles);

                String title = options_array[pos];
                getActivity().setTitle(title);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        setHasOptionsMenu(true);
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy called!!!!!");
        // The tags must equal those passed to addToRequestQueue; clearing taskRunning also ends a
        // running task's wait loop.
        MyApplication.getInstance().cancelPendingRequests("json_obj_req_all_taxis");
        MyApplication.getInstance().cancelPendingRequests("json_obj_req_taxi_all_shifts");
        taskRunning = false;

    }

    /**
     * With true (outside legacy mode) it shows the progress action and starts a new
     * StatusLoadTask; with false it clears the action only when no load is running. Nothing
     * happens without a menu or refresh item, and in legacy mode true starts no load.
     */
    public void setRefreshing(boolean refreshing) {
        if (menu != null) {
            MenuItem refreshItem = menu.findItem(R.id.action_menuRefresh);
            if (refreshItem != null) {
                if (!refreshing || DebugFlags.legacyMode) {
                    if (!taskRunning && !DebugFlags.legacyMode) {
                        refreshItem.setActionView(null);
                    }
                } else {
                    refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
                    loadTask = new StatusLoadTask(this).execute();
                }
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (loadTask != null) {
            loadTask.cancel(true);
        }
        MyApplication.getInstance().cancelPendingRequests("json_obj_req_all_taxis");
        MyApplication.getInstance().cancelPendingRequests("json_obj_req_taxi_all_shifts");
        taskRunning = false;
        // Clearing callback2 makes a shift response that arrives later do nothing, since the
        // Volley listener forwards only to a non-null callback2.
        callback2 = null;
    }

    /**
     * Called from the task's onPostExecute once loading has stopped. It hides the wheel and
     * rebuilds the list from the current status response. In two-pane mode it drops the details,
     * which belonged to the old data, then notifies the host and applies any pending query.
     */
    @Override
    public void onShow() {
        taskRunning = false;

        if (twoPane) {
            landscapeProgressWheel.setVisibility((View.GONE));
            landscapeProgressWheel.stopSpinning();
            landscapeProgressWheel.resetCount();
        } else if (progressWheel != null) {
            progressWheel.setVisibility((View.GONE));
            progressWheel.stopSpinning();
            progressWheel.resetCount();
        }

        if (MyApplication.getCarsResponse() != null) {
            MyApplication.loadTaxiItems();
            driverList = MyApplication.getTaxiItems();

            filteredTaxis = new ArrayList<>();
            hiredTaxisCopy = new ArrayList<>();
            updateTaxiList();
            filterByQuery(query);
            if (twoPane && detailsFragment != null) {
                getChildFragmentManager().beginTransaction().remove(detailsFragment).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).commit();
                detailsFragment = null;
            }
            callback.onRefresh();
            if (!pendingQuery.matches("")) {
                performPendingSelect();
            }
        }
    }

    @Override
    public void onHide() {
        // Set before doInBackground starts, so the task's wait loop holds until a response,
        // failure or lifecycle stop clears it.
        taskRunning = true;

        if (twoPane) {
            if (landscapeProgressWheel == null)
                return;
            landscapeProgressWheel.setVisibility((View.VISIBLE));
            landscapeProgressWheel.resetCount();
            landscapeProgressWheel
                    .setText(getResources().getString(R.string.splash_loading));
            landscapeProgressWheel.startSpinning();
        } else {
            if (progressWheel == null)
                return;
            progressWheel.setVisibility((View.VISIBLE));
            progressWheel.resetCount();
            progressWheel.setText(getResources().getString(R.string.splash_loading));
            progressWheel.startSpinning();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item1) {

        switch (item1.getItemId()) {
            // Both sort options rebuild from a reloaded item list and keep the current query, so
            // the filter is reapplied under the new sort key.
            case R.id.action_sort_by_name: {
                try {

                    sortByName = true;
                    if (MyApplication.getCarsResponse() != null) {
                        MyApplication.loadTaxiItems();
                        if (searchView != null) {
                            searchView.setQueryHint(twoPane ? getResources().getString(
                                    R.string.search_taxi_hint_3) : getResources().getString(
                                    R.string.search_taxi_hint_2));
                        }
                        driverList = MyApplication.getTaxiItems();

                        filteredTaxis = new ArrayList<>();
                        hiredTaxisCopy = new ArrayList<>();
                        updateTaxiList();
                        filterByQuery(query);
                        if (!pendingQuery.matches("")) {
                            performPendingSelect();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            }

            case R.id.action_sort_by_id: {
                try {
                    sortByName = false;
                    if (MyApplication.getCarsResponse() != null) {
                        MyApplication.loadTaxiItems();
                        if (searchView != null) {
                            searchView.setQueryHint(twoPane ? getResources().getString(
                                    R.string.search_taxi_hint_3) : getResources()
                                    .getString(R.string.search_taxi_hint));
                        }
                        driverList = MyApplication.getTaxiItems();
                        filteredTaxis = new ArrayList<>();
                        hiredTaxisCopy = new ArrayList<>();
                        updateTaxiList();
                        filterByQuery(query);
                        if (!pendingQuery.matches("")) {
                            performPendingSelect();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            }

            // Clears the header count and both positions, installs an adapter over an empty list
            // so the old rows vanish, then starts the status load through setRefreshing.
            case R.id.action_menuRefresh:
                TextView title = headerLayout.findViewById(R.id.taxis_header);
                title.setText("");
                if (twoPane && detailsFragment != null) {
                    try {
                        getChildFragmentManager().beginTransaction().remove(detailsFragment).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).commit();
                        detailsFragment = null;
                        headerText.setVisibility(View.VISIBLE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                selectedPosition = INVALID_POSITION;
                expandedPosition = INVALID_POSITION;

                taxiDetailsMap = MyApplication.mapTaxiRows();
                hiredTaxis = new ArrayList<>();

                adapter = new TaxiExpandableAdapter(getActivity(), hiredTaxis, taxiDetailsMap, sortByName);
                taxiList.setAdapter(adapter);
                adapter.notifyDataSetChanged();
                setRefreshing(true);
                return true;
            default:
                return super.onOptionsItemSelected(item1);
        }
    }

    /**
     * Clearing taskRunning ends a running task's wait loop; the pane is removed without a
     * transition, and onResume recreates it if a selection remains.
     */
    @Override
    public void onPause() {
        super.onPause();
        taskRunning = false;
        if (detailsFragment != null) {
            getChildFragmentManager().beginTransaction().remove(detailsFragment).commit();
            detailsFragment = null;
        }
        if (headerText != null)
            headerText.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // A non-empty search stays expanded after the menu is rebuilt, but without keyboard focus.
        if (searchView != null && !searchView.getQuery().toString().matches("")) {
            searchView.setIconified(false);
            searchView.clearFocus();
        }
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilds the pane that onPause removed, for the selection that survived.
        if (twoPane && detailsFragment == null && selectedPosition != INVALID_POSITION)
            selectPosition(selectedPosition, true, null);
        if (taskRunning) {
            if (menu != null) {
                MenuItem refreshItem = menu.findItem(R.id.action_menuRefresh);
                if (refreshItem != null) {
                    if (!DebugFlags.legacyMode) {
                        refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
                    }
                }
            }
        }
    }

    /**
     * Keys written here are read back in onCreateView and onActivityCreated. The status response is
     * stored as JSON text so it can be rebuilt without a new request.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        try {
            // Only a two-pane layout with a details pane saves the fragment; any exception is
            // printed and the other keys are still written.
            if (twoPane && detailsFragment != null)
                getChildFragmentManager().putFragment(outState, "FRAGMENT_DETAILS_SHIFT", detailsFragment);
        } catch (Exception e) {
            e.printStackTrace();
        }
        outState.putInt("curChoice", selectedPosition);
        outState.putInt("group_pos", expandedPosition);
        // Saved as text so onCreateView can rebuild the response without a new request.
        if (MyApplication.getCarsResponse() != null)
            outState.putSerializable("json_taxi_status_detailed", MyApplication.getCarsResponse().toString());

        outState.putBoolean("TaskOn", taskRunning);
        outState.putBoolean("sort_by_name", sortByName);
        super.onSaveInstanceState(outState);
    }

    /**
     * Runs the UI changes on the main thread and sets taskRunning there; onSuccess for the shift
     * request checks that flag before applying a response.
     */
    @Override
    public void onRequestStarted() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressWheel.setVisibility((View.VISIBLE));
                    progressWheel.resetCount();
                    progressWheel
                            .setText(getResources().getString(R.string.splash_loading));
                    progressWheel.startSpinning();

                    if (detailsFragment == null)
                        headerText.setVisibility(View.VISIBLE);
                    if (menu != null) {
                        MenuItem refreshItem = menu.findItem(R.id.action_menuRefresh);
                        if (refreshItem != null) {
                            if (!DebugFlags.legacyMode) {
                                refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
                            }
                        }
                    }

                    taskRunning = true;
                }
            });
        }
    }

    /**
     * Handles a TaximeterShifts response. A cmd equal to "error" in any case shows errorMsg,
     * clears callback2 and returns. Otherwise the response is applied only while taskRunning is
     * true, so one arriving after a stop or cancel is dropped, and callback2 is cleared at the
     * end.
     */
    @Override
    public void onSuccess(final JSONObject response) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {

                        if (response.getString("cmd").toLowerCase().matches("error")) {
                            // Handle server error
                            try {
                                final String errorMsg = response.getString("errorMsg");
                                // Already on the UI thread here, so runOnUiThread shows the toast
                                // at once.
                                getActivity().runOnUiThread(new Runnable() { // error-message thread
                                    @Override
                                    public void run() {
                                        Toast.makeText(getActivity(), errorMsg,
                                                Toast.LENGTH_LONG).show();
                                    }
                                });
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            progressWheel.setVisibility(View.GONE);
                            progressWheel.stopSpinning();
                            progressWheel.resetCount();
                            taskRunning = false;
                            callback2 = null;
                            setRefreshing(false);
                            return;
                        }

                        if (taskRunning) {
                            MyApplication.setShiftsResponse(response);
                            // Demo accounts save the response under the name that legacy mode
                            // reads in loadShiftDetails.
                            if (MyApplication.isDemoAccount())
                                MyApplication.saveFile(getActivity(), response.toString(),
                                        "TaximeterShifts" + selectedTaxiId);
                            taskRunning = false;
                            if (selectedPosition != INVALID_POSITION) {
                                if (headerText != null)
                                    headerText.setVisibility(View.GONE);
                                detailsFragment = ShiftListFragment.newInstance(MyApplication.getShiftsResponse().getJSONArray("items").length(), false, true);
                                // The tag FRAGMENT_DETAILS_SHIFT matches the key that
                                // onSaveInstanceState and onCreateView use.
                                FragmentTransaction fm = getChildFragmentManager().beginTransaction().replace(R.id.details, detailsFragment, "FRAGMENT_DETAILS_SHIFT");
                                fm.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).commit();
                            }
                        }
                        progressWheel.setVisibility(View.GONE);
                        progressWheel.stopSpinning();
                        progressWheel.resetCount();
                    } catch (Exception e) {
                        e.printStackTrace();
                        taskRunning = false;
                    }
                    // Runs after both the applied and the dropped case, so the refresh spinner and
                    // callback2 are reset either way.
                    setRefreshing(false);
                    callback2 = null;
                }
            });
        }

    }

    @Override
    public void onFailure(VolleyError error) {
        // Stops the spinner, hides the header text, cancels any other queued shift requests and
        // clears callback2 so a new load can start. A null message shows "Unknown Error".
        progressWheel.setVisibility(View.GONE);
        progressWheel.stopSpinning();
        progressWheel.resetCount();
        headerText.setVisibility(View.GONE);
        MyApplication.getInstance().cancelPendingRequests(
                "json_obj_req_taxi_all_shifts");
        setRefreshing(false);
        taskRunning = false;
        callback2 = null;
        try {
            final String mess = error.getMessage();
            getActivity().runOnUiThread(new Runnable() { // error-message thread
                @Override
                public void run() {
                    Toast.makeText(getActivity(),
                            mess != null ? mess : "Unknown Error",
                            Toast.LENGTH_LONG).show();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adapter callback that caches the driver-id view, then simulates a child click with id -1, so
     * selectPosition attaches its listener without moving the selection.
     */
    @Override
    public void enableClickOnDriverIdView(View v, int groupPosition, int childPosition) {
        driverIdButton = (TextView) adapter.getDriverIdValueView();
        taxiList.setOnChildClickListener(childClickListener);
        childClickListener.onChildClick(taxiList, v, groupPosition, childPosition, -1);
    }

    /**
     * Same pattern for the shifts footer; in single-pane mode selectPosition then attaches the
     * onShiftAction listener.
     */
    @Override
    public void enableClickOnShiftButton(View v, int groupPosition, int childPosition) {
        footerLayout = adapter.getShiftsLayout();
        taxiList.setOnChildClickListener(childClickListener);
        childClickListener.onChildClick(taxiList, v, groupPosition, childPosition, -1);
    }

    /**
     * Same pattern for the map view, whose listener passes the driverList index to
     * showMapListener.
     */
    @Override
    public void enableClickOnShowMapView(View v, int groupPosition, int childPosition) {
        mapButton = (TextView) adapter.getText2ValueView();
        taxiList.setOnChildClickListener(childClickListener);
        childClickListener.onChildClick(taxiList, v, groupPosition, childPosition, -1);
    }

    @Override
    public void setExpandItem(String query) {
        // Stored only; it takes effect after the next rebuild through performPendingSelect.
        pendingQuery = query;
    }

    /**
     * Rebuilds hiredTaxis and applies the query. An empty query goes through updateTaxiList with
     * every hired taxi. Any other query keeps taxis whose driver name (sorted by name) or taxi
     * number contains the trimmed query, case-insensitively, and installs an adapter over just
     * those. It requires filteredTaxis and hiredTaxisCopy to be non-null.
     */
    @Override
    public void filterByQuery(String query) {
        hiredTaxis = new ArrayList<>();
        if (driverList == null) {
            return;
        }
        for (int i = 0; i < driverList.size(); i++) {
            TaxiInfo item = new TaxiInfo();
            try {
                item = driverList.get(i);
                if (item.licensePlate.matches("HIRED"))
                    hiredTaxis.add(item);
            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
            }
        }

        hiredTaxisCopy.clear();
        hiredTaxisCopy.addAll(hiredTaxis);

        boolean emptyQuery = query.matches("");
        // The query is stored before rebuilding, so later rebuilds and the single-pane shift
        // action use this value.
        this.query = query;
        if (emptyQuery) {
            updateTaxiList();
            adapter.notifyDataSetChanged();
            if (twoPane && hiredTaxis.size() != 0)
                selectDefaultTaxi();
        } else {
            filteredTaxis.clear();
            if (sortByName) {
                for (int i = 0; i < hiredTaxisCopy.size(); i++) {
                    // The length check uses the untrimmed query. The query "ab " (length 3) still
                    // matches the name "Nab" (length 3), but "  x" (length 3) is rejected for the
                    // name "x" (length 1), although "x" contains the trimmed query.
                    if (query.length() <= hiredTaxisCopy.get(i)
                            .getDriverName().length() &&
                            hiredTaxisCopy.get(i)
                                    .getDriverName().toLowerCase()
                                    .contains(query.toLowerCase().trim()))
                        filteredTaxis.add(hiredTaxisCopy.get(i));
                }

            } else {
                for (int i = 0; i < hiredTaxisCopy.size(); i++) {
                    if (query.length() <= hiredTaxisCopy.get(i)
                            .taxiNumber.length() &&
                            hiredTaxisCopy.get(i)
                                    .taxiNumber.toLowerCase()
                                    .contains(query.toLowerCase().trim()))
                        filteredTaxis.add(hiredTaxisCopy.get(i));
                }

            }

            taxiDetailsMap = new HashMap<>();
            for (int h = 0; h < filteredTaxis.size(); h++) {
                // Child rows are loaded by driverList index, because the filtered list's positions
                // differ from driverList's.
                int realPosition = driverList.indexOf(filteredTaxis.get(h));
                taxiDetailsMap.put(filteredTaxis.get(h), (MyApplication.loadTaxiRows(realPosition)));
            }

            adapter = new TaxiExpandableAdapter(getActivity(), filteredTaxis, taxiDetailsMap, sortByName);
            taxiList.setAdapter(adapter);
            adapter.notifyDataSetChanged();

            if (twoPane) {
                if (filteredTaxis.size() != 0)
                    selectDefaultTaxi();
                else
                    selectPosition(INVALID_POSITION, true, null);
            }

            // Only the copy is emptied; filteredTaxis stays as the adapter's backing list until
            // the next filter.
            hiredTaxisCopy.clear();
        }
    }

    /**
     * Loads the taxi status in the background. The fragment's onHide runs before and onShow after;
     * the response is stored by this class's onSuccess, and doInBackground waits until taskRunning
     * turns false.
     */
    private class StatusLoadTask extends AsyncTask<Void, Void, Void> implements MyApplication.RequestListener {

        /**
         * The fragment itself, passed in as a ScreenListener; the task uses it only for onHide and
         * onShow.
         */
        private MyApplication.ScreenListener owner;
        private MyApplication.RequestListener resultCallback;

        public StatusLoadTask(MyApplication.ScreenListener caller) {
            owner = caller;
            resultCallback = this;
        }

        /**
         * Called from doInBackground on the worker thread. It queues an uncached
         * TaxiStatusDetailed POST whose result comes back to this task's onSuccess or onFailure.
         * The onRequestStarted called here is empty, so the spinner comes from onHide.
         */
        private void requestStatus() {
            if (resultCallback != null)
                resultCallback.onRequestStarted();

            Map<String, Object> reqMap = new HashMap<>();
            try {
                reqMap.put("version", appVersion);
                reqMap.put("session", MyApplication.getStatsResponse().getString("session"));
                reqMap.put("cmd", "TaxiStatusDetailed");
                reqMap.put("myId", MyApplication.getStatsResponse().getInt("myId"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            requestUrl = MyApplication.buildServerUrl("TaxiStatusDetailed");
            Request<JSONObject> jsonObjReq = new JsonObjectRequest(Request.Method.POST,
                    requestUrl, new JSONObject(reqMap), new Response.Listener<JSONObject>() {

                @Override
                public void onResponse(JSONObject response) {
                    Log.d(TAG, response.toString());
                    if (resultCallback != null)
                        resultCallback.onSuccess(response);
                }

            }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    if (error == null)
                        Log.d(TAG, "voley error = null");

                    VolleyLog.d(TAG, "Error: " + error.getMessage());
                    if (resultCallback != null)
                        resultCallback.onFailure(error);

                }
            });
            jsonObjReq.setShouldCache(false);
            // onDestroy, onDestroyView and onFailure cancel by this tag, so the strings must stay the same.
            MyApplication.getInstance().addToRequestQueue(jsonObjReq, "json_obj_req_all_taxis");
        }

        @Override
        protected Void doInBackground(Void... context) {

            boolean legacy = DebugFlags.legacyMode;
            // Legacy mode reads the demo file and clears taskRunning straight away, so the wait
            // loop below is skipped and onShow follows at once.
            if (legacy) {
                try {
                    String json = "demotaxistatusdetails";
                    String resp = MyApplication.readFile(getActivity(), json);
                    if (resp != null) {
                        MyApplication.setCarsResponse(new JSONObject(resp));
                    }
                    taskRunning = false;
                } catch (JSONException e) {
                    e.printStackTrace();
                    taskRunning = false;
                } catch (Exception e) {
                    e.printStackTrace();
                    taskRunning = false;
                }
            } else if (!isCancelled()) {
                requestStatus(); // request remote info from the server
            } else {
                taskRunning = false; // explicit cancel
            }

            // doInBackground ends only once taskRunning is false. onSuccess or onFailure clear it
            // on the UI thread, as do onDestroyView, onDestroy and onPause, and the cancellation
            // check below clears it too. Only then does onPostExecute, and with it onShow, run on
            // the loaded data.
            while (taskRunning) {
                try {
                    Thread.sleep(50); // wait 50ms in background thread, check taskRunning
                    if (this.isCancelled()) // Thread was canceled explicitly
                        taskRunning = false;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    taskRunning = false;
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            owner.onShow(); // Main Load finished response
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            owner.onHide(); // Main Load started response
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onCancelled(Void result) {
            super.onCancelled(result);
            // Runs instead of onPostExecute after cancel, so onShow does not run and the list
            // keeps its old contents; only the wheel is stopped.
            taskRunning = false;

            if (twoPane) {
                landscapeProgressWheel.setVisibility((View.GONE));
                landscapeProgressWheel.stopSpinning();
                landscapeProgressWheel.resetCount();
            } else {
                if (progressWheel == null)
                    return;
                progressWheel.setVisibility((View.GONE));
                progressWheel.stopSpinning();
                progressWheel.resetCount();
            }
        }

        @Override
        public void onRequestStarted() {

        }

        /**
         * Cancels the task and clears taskRunning. Because cancel comes first, the ended wait loop
         * leads to onCancelled rather than onShow, and the old list stays. A null message shows
         * "Unknown Error".
         */
        @Override
        public void onFailure(VolleyError error) {
            if (loadTask != null && taskRunning) {
                loadTask.cancel(true);
                taskRunning = false;
                MyApplication.getInstance().cancelPendingRequests("json_obj_req_all_taxis");
            }
            setRefreshing(false);
            try {
                final String mess = error.getMessage();
                getActivity().runOnUiThread(new Runnable() { // error-message thread
                    @Override
                    public void run() {
                        Toast.makeText(getActivity(),
                                mess != null ? mess : "Unknown Error",
                                Toast.LENGTH_LONG).show();
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * An error cmd shows errorMsg and clears taskRunning without storing anything, so onShow
         * rebuilds from the previous response. Otherwise the flag is cleared first, which releases
         * the wait loop, and the new response is stored and its items loaded before onPostExecute
         * calls onShow.
         */
        @Override
        public void onSuccess(final JSONObject response) {
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (response.getString("cmd").toLowerCase().matches("error")) {
                                // Handle server error
                                try {
                                    final String errorMsg = response.getString("errorMsg");
                                    getActivity().runOnUiThread(new Runnable() { // error-message thread
                                        @Override
                                        public void run() {
                                            Toast.makeText(getActivity(), errorMsg,
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    });
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                taskRunning = false;
                                setRefreshing(false);
                                return;
                            }


                            if (taskRunning) {
                                taskRunning = false;

                                MyApplication.setCarsResponse(response);
                                // Demo accounts save the response under the file name that
                                // doInBackground reads in legacy mode.
                                if (MyApplication.isDemoAccount())
                                    MyApplication.saveFile(getActivity(), response.toString(),
                                            "demotaxistatusdetails");

                                MyApplication.loadTaxiItems();
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                            taskRunning = false;
                        }
                        // stop refresh indicator
                        setRefreshing(false);
                    }
                });
            }
        }
    }
}
