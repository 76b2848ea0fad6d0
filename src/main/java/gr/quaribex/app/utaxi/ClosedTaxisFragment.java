/*
 * Shows, in an expandable list, only the taxis from the application-wide taxi list whose
 * licensePlate is exactly "CLOSED", with a search filter and, on wide layouts, a side pane listing
 * the selected taxi's shifts. Taxi status comes from TaxiStatusTask. It posts a TaxiStatusDetailed
 * request through Volley, or reads a saved demo file in legacyMode. It then polls the isLoading
 * flag in the background until the response handler clears it, and finishes by calling onShow,
 * which rebuilds the list through setupList and filterByQuery. Group and child clicks go to
 * showDetails, which in two-pane mode starts loadShifts; the TaximeterShifts response reaches
 * onSuccess, which puts a ShiftListFragment into the details container. State is shared through
 * fields rather than arguments: isLoading and loadListener gate new requests, the static
 * detailsFragment marks whether the details pane is occupied, and selectedPosition and
 * expandedGroupPosition carry the selection through rebuilds, pauses and saved state.
 */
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
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ListView;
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
 * Uses driverList, query, sortByName, callback, menu and searchView from its superclass. It acts
 * as its own RequestListener for shift requests and as the ScreenListener that TaxiStatusTask
 * calls before and after loading.
 */
public class ClosedTaxisFragment extends SearchListFragment implements MyApplication.RequestListener, MyApplication.ScreenListener {

    //TAG for logging
    public final static String TAG = ClosedTaxisFragment.class.getSimpleName();

    /**
     * Static, so it outlives this instance. setExpandItem fills it, and selectSearchedItem uses it
     * as a whole-string pattern and then resets it to "".
     */
    private static String searchQuery = "";

    /**
     * Set in onCreateView from the app version code and sent as "version" with both the status
     * request and the shift request.
     */
    private static int protocolVersion;
    /**
     * Filled from preferences in onCreateView, then replaced by buildServerUrl each time a request
     * is built.
     */
    private static String requestUrl = null;
    /**
     * The fragment currently in the details container, or null when the pane shows the placeholder
     * header instead. It is static, so it survives recreation of this fragment, and onCreateView
     * also restores it from the saved state under "FRAGMENT_DETAILS_SHIFT".
     */
    private static Fragment detailsFragment = null;
    /**
     * Taxi number passed to the last loadShifts call; onSuccess uses it to name the demo file it
     * saves the shift response to.
     */
    private static String selectedTaxiId = "";

    private View rootView;

    /**
     * Index of the group currently expanded, or ListView.INVALID_POSITION (-1) when none is.
     * showDetails records a new selection only while this is valid.
     */
    private int expandedGroupPosition = -1;

    private LinearLayout headerLayout;

    /**
     * The shifts button area of the expanded child, taken from the adapter. In single-pane mode
     * showDetails binds it to callback.onShiftAction.
     */
    private LinearLayout footerLayout;
    /**
     * Null until the adapter reports the view through enableClickOnShowMapView; showDetails
     * attaches a listener only when it is non-null, and clears it when the details pane is removed
     * with no group expanded.
     */
    private TextView mapButton = null;
    /**
     * Null until enableClickOnDriverIdView supplies it; like mapButton, it is cleared together
     * with the details pane.
     */
    private TextView driverIdButton = null;


    //callback listener for the details fragment and the list view
    MyApplication.IntCallback mapListener;
    /**
     * Both listeners are the hosting activity, cast in onAttach.
     */
    MyApplication.StringCallback driverIdListener;

    /**
     * progressWheel serves the list in single-pane mode. progressWheelLand is looked up only when
     * isTwoPane is true, so it stays null otherwise.
     */
    private ProgressWheel progressWheel;
    private ProgressWheel progressWheelLand;
    private TextView headerTextView;
    private TextView emptyView;

    /**
     * The running TaxiStatusTask; the task's onFailure cancels it while isLoading is still true.
     */
    private AsyncTask<Void, Void, Void> loadTask;
    /**
     * Shared between the UI thread and TaxiStatusTask's background loop. onHide and
     * onRequestStarted set it, and response, failure, pause and destroy paths clear it. While it
     * is true, showDetails starts no shift load, and in two-pane mode group clicks are ignored.
     */
    private boolean isLoading = false;

    /**
     * Set to this when a shift load starts and nulled once its response or failure is handled.
     * While it is non-null, showDetails starts no further shift load unless legacyMode is on, and
     * Volley callbacks that arrive after onDestroyView nulls it are dropped.
     */
    private MyApplication.RequestListener loadListener;


    /**
     * True when the activity shows a visible R.id.details container; decided in onActivityCreated.
     */
    boolean isTwoPane;
    boolean selectFirstOnLoad = false;
    /**
     * Passed to showDetails as its fromUser argument; every assignment in this class sets it to
     * false.
     */
    boolean reopenDetails;
    /**
     * Read from the "Insika_2" preference, which defaults to true. It chooses the menu, which taxi
     * field the driver-id button reports and the search compares, and it forces name sorting.
     */
    boolean useAlternateId = false;
    //save the position of the selected item
    int selectedPosition = ListView.INVALID_POSITION;
    AnimatedExpandableListView taxisListView;
    /**
     * closedTaxis holds every closed taxi and is rebuilt by setupList and filterByQuery.
     * filteredTaxis holds the ones matching the current query. allClosedTaxis is a working copy
     * that filterByQuery fills and clears again before returning.
     */
    List<TaxiInfo> closedTaxis;
    List<TaxiInfo> filteredTaxis;
    List<TaxiInfo> allClosedTaxis;
    /**
     * Child rows shown under each taxi group, keyed by taxi; filled from mapTaxiRows, or per
     * filtered taxi by filterByQuery.
     */
    HashMap<TaxiInfo, List<TaxiDetailRow>> taxiDetailsMap;
    /**
     * Reports the selected closed taxi's zone when useAlternateId is set, otherwise its vehicle
     * model, to the activity's StringCallback. Nothing happens with an empty list or no selection.
     */
    private View.OnClickListener listenerOnDriverIdButton = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (closedTaxis.size() != 0) {
                if (closedTaxis.size() != 0) { //can click only on selected list item
                    if (selectedPosition != ListView.INVALID_POSITION) {
                        // indexOf of the element at selectedPosition gives back selectedPosition,
                        // unless an equal taxi sits earlier in the list; for example, if the taxi
                        // at 3 equals the one at 1, the result is 1.
                        int index = closedTaxis.indexOf(closedTaxis.get(selectedPosition));
                        if (useAlternateId)
                            driverIdListener.onResult(closedTaxis.get(index).getZone());
                        else
                            driverIdListener.onResult(closedTaxis.get(index).getVehicleModel());
                    }
                }
            }
        }
    };
    /**
     * Both click listeners are created in setupList each time the adapter is rebuilt.
     */
    ExpandableListView.OnGroupClickListener groupClickListener;
    TaxiExpandableAdapter taxisAdapter;
    ExpandableListView.OnChildClickListener childClickListener;

    public ClosedTaxisFragment() {
        // Empty constructor required for fragment subclasses
    }

    /**
     * Toggling gives this fragment nothing to do.
     */
    @Override
    public void onToggle(boolean isMainFragment) {
        return;
    }


    /**
     * Moves the details pane to match a selection. position indexes the closed-taxi list, or is
     * INVALID_POSITION to keep the current selection; childView is null when no list row triggered
     * the call. First, a pane belonging to an earlier selection is removed. Then, in two-pane
     * mode, a shift load is started for the new selection, or the pane is cleared if no group is
     * expanded. Finally, click listeners are bound to whichever child buttons the adapter has
     * reported.
     */
    private void showDetails(int position, boolean fromUser, View childView) {

        // Runs only when the selection really changes and a pane is showing; INVALID_POSITION
        // calls such as those from the child-button callbacks leave the pane alone.
        if (selectedPosition != position && position != ListView.INVALID_POSITION && detailsFragment != null) {
            // A two-pane call with fromUser set and no row view only drops the pane and stops,
            // without recording the new position or binding any buttons.
            if (isTwoPane && fromUser && childView == null) {
                //remove the previous fragment
                FragmentTransaction loadFragment = getFragmentManager().beginTransaction();
                loadFragment.remove(detailsFragment);
                loadFragment.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                loadFragment.commit();
                detailsFragment = null;
                headerTextView.setVisibility(View.VISIBLE);
                return;
            }
            FragmentTransaction loadFragment = getFragmentManager().beginTransaction();
            loadFragment.remove(detailsFragment);
            loadFragment.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            loadFragment.commit();
            detailsFragment = null;
            //add a placeholder text
            if (headerTextView != null)
                headerTextView.setVisibility(View.VISIBLE);
        }

        // The position is stored only while a group is expanded, so after a collapse, when the
        // group click listener has already reset both fields to -1, the old selection is not
        // restored.
        if (position != ListView.INVALID_POSITION && expandedGroupPosition != ListView.INVALID_POSITION) {
            selectedPosition = position;
            Log.d(TAG, "******mCurCheckPosition set to: " + selectedPosition + " *******************");
        }

        // Get details on the taxi selected.
        if (isTwoPane) {

            // Keeps the checked row in step with selectedPosition under CHOICE_MODE_SINGLE.
            taxisListView.setItemChecked(selectedPosition, true);

            // Collapsing the last open group removes the pane and forgets the button views,
            // because they belonged to the collapsed child.
            if (expandedGroupPosition == ListView.INVALID_POSITION) {
                // If no item is expanded, the details fragment is removed
                if (detailsFragment != null) {
                    FragmentTransaction loadFragment = getFragmentManager().beginTransaction();
                    loadFragment.remove(detailsFragment);
                    loadFragment.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                    loadFragment.commit();
                    detailsFragment = null;
                    mapButton = null;
                    driverIdButton = null;
                    headerTextView.setVisibility(View.VISIBLE);
                }


            } else if (detailsFragment == null && expandedGroupPosition != ListView.INVALID_POSITION) {
                // && binds tighter than ||, so this reads (!reopenDetails && !fromUser) ||
                // (fromUser && position is valid).
                if (!reopenDetails && !fromUser || fromUser && position != ListView.INVALID_POSITION) {
                    //add a fragment in framelayout details
                    int realPosition;
                    // If the list is still empty, it is refilled from MyApplication before it is
                    // indexed.
                    if (driverList.size() == 0)
                        driverList = MyApplication.getTaxiItems();
                    // All three conditions are needed: a list to index, a selection to index it
                    // with, and no load already running.
                    if (driverList.size() != 0 && selectedPosition != ListView.INVALID_POSITION && isLoading == false) {
                        // indexOf of the element at selectedPosition normally equals
                        // selectedPosition; the result is then used to index closedTaxis to get
                        // the taxi number.
                        realPosition = driverList.indexOf(driverList.get(selectedPosition));

                        if (DebugFlags.legacyMode || loadListener == null) {
                            // A placeholder with an INVALID_POSITION count is stored in
                            // detailsFragment so that the pane counts as occupied while the
                            // request runs. loadShifts or onSuccess replaces it with a fragment
                            // sized to the real shift count.
                            ShiftListFragment fragment = ShiftListFragment.newInstance(ListView.INVALID_POSITION, false, true);
                            detailsFragment = fragment;
                            // Routing the Volley callbacks to this fragment also blocks a second
                            // load until onSuccess or onFailure nulls loadListener again.
                            loadListener = this;
                            loadShifts(closedTaxis.get(realPosition).getTaxiNumber());
                        }


                    }
                }

            } else if (expandedGroupPosition != ListView.INVALID_POSITION && detailsFragment != null
                    || (fromUser && position != ListView.INVALID_POSITION)) {
                int realPosition;
                if (driverList.size() == 0)
                    driverList = MyApplication.getTaxiItems();
                if (driverList.size() != 0 && selectedPosition != ListView.INVALID_POSITION && isLoading == false) {
                    realPosition = driverList.indexOf(driverList.get(selectedPosition));
                    if (DebugFlags.legacyMode || loadListener == null) {
                        ShiftListFragment fragment = ShiftListFragment.newInstance(ListView.INVALID_POSITION, false, true);
                        detailsFragment = fragment;
                        loadListener = this;
                        loadShifts(closedTaxis.get(realPosition).getTaxiNumber());
                    }

                }
            }

            // selectFirstOnLoad is set when selectDefaultItem found no selection; the pane is
            // cleared rather than filled, and the flag is used once.
            if (selectFirstOnLoad) { // launched at start up

                if (detailsFragment != null) { // this is true if current state
                    // is two panel and the first view
                    // must be loaded in details fragment.

                    FragmentTransaction loadFragment = getFragmentManager().beginTransaction();
                    loadFragment.remove(detailsFragment);
                    loadFragment.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                    loadFragment.commit();
                    detailsFragment = null;
                    headerTextView.setVisibility(View.VISIBLE);
                }
                selectFirstOnLoad = false;

            }

            // The listener is rebound on every call, so it always reads the selectedPosition
            // current at click time.
            if (mapButton != null) {
                mapButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        int realPosition;
                        if (driverList.size() == 0) {
                            driverList = MyApplication.getTaxiItems();
                        }
                        if (closedTaxis.size() != 0) {
                            if (selectedPosition != ListView.INVALID_POSITION) {
                                // Converts the closed-taxi selection into its index in the full
                                // driverList, because the map callback works on that list; a taxi
                                // missing from driverList gives -1.
                                realPosition = driverList.indexOf(closedTaxis.get(selectedPosition));
                                mapListener.onIndex(realPosition);
                            }
                        }
                    }
                });
            }
            // Without a driver-id view there is nothing more to bind.
            if (driverIdButton == null) {
                return;
            }

            driverIdButton.setOnClickListener(listenerOnDriverIdButton);

        } else {

            // In single-pane mode shifts are not shown here; tapping the shifts area hands the
            // selection, the current query and the taxi number to the activity.
            footerLayout = taxisAdapter.getShiftsLayout();
            if (footerLayout != null) {
                footerLayout.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        int realPosition;
                        if (closedTaxis.size() != 0) {
                            if (selectedPosition != ListView.INVALID_POSITION) {
                                realPosition = closedTaxis.indexOf(closedTaxis.get(selectedPosition));
                                callback.onShiftAction(realPosition, query, closedTaxis.get(realPosition).getTaxiNumber());
                            }
                        }
                    }
                });
            }

            if (mapButton != null) {
                mapButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        int realPosition;
                        if (driverList.size() == 0) {
                            driverList = MyApplication.getTaxiItems();
                        }

                        if (closedTaxis.size() != 0) {
                            if (selectedPosition != ListView.INVALID_POSITION) {
                                realPosition = driverList.indexOf(closedTaxis.get(selectedPosition));
                                mapListener.onIndex(realPosition);
                            }
                        }
                    }
                });
            }
            if (driverIdButton == null) {
                return;
            }

            driverIdButton.setOnClickListener(listenerOnDriverIdButton);
        }
    }

    /**
     * Fetches the shifts of one taxi. In legacyMode it reads a saved file named "TaximeterShifts"
     * plus the taxi number and shows the result at once. Otherwise it posts a TaximeterShifts
     * request, and loadListener receives the response in onSuccess or the error in onFailure.
     */
    private void loadShifts(String carId) {

        selectedTaxiId = carId;

        // check if we are in demo mode
        if (DebugFlags.legacyMode) {

            try {

                // A missing demo file returns null, which leaves the pane and the progress wheel
                // unchanged.
                String datafile = MyApplication.readFile(getActivity(), "TaximeterShifts" + carId);
                if (datafile != null) {

                    MyApplication.setShiftsResponse(new JSONObject(datafile));

                    if (selectedPosition != ListView.INVALID_POSITION) {

                        if (headerTextView != null)
                            headerTextView.setVisibility(View.GONE);
                        // The new fragment is created with the number of entries in the response's
                        // "items" array. For example, three shifts give a count of 3.
                        detailsFragment = ShiftListFragment.newInstance(MyApplication.getShiftsResponse().getJSONArray("items").length(), false, true);
                        FragmentTransaction loadFragment = getFragmentManager().beginTransaction();
                        // The tag matches the key used by onSaveInstanceState and by
                        // onCreateView's getFragment call.
                        loadFragment.replace(R.id.details, detailsFragment, "FRAGMENT_DETAILS_SHIFT");
                        loadFragment.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                        loadFragment.commit();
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

            // onRequestStarted shows the spinner and sets isLoading on the UI thread, which blocks
            // duplicate loads until the reply arrives.
            if (loadListener != null)
                loadListener.onRequestStarted();

            Map<String, Object> jsonParams;

            // params to send to server
            jsonParams = new HashMap<String, Object>();

            // Parameters: protocol version, session and myId from the user settings, the command
            // name, and the taxi number as taxiID.
            try {
                //add protocol version
                jsonParams.put("version", protocolVersion);
                //add session
                jsonParams.put("session", MyApplication.getUserSettings().getString("session"));

                jsonParams.put("cmd", "TaximeterShifts");
                jsonParams.put("myId", MyApplication.getUserSettings().getInt("myId"));

                jsonParams.put("taxiID", carId);

            } catch (JSONException e) {
                e.printStackTrace();
            }

            // The URL comes from the command name, so the preference value kept in requestUrl is
            // not used for this request.
            requestUrl = MyApplication.buildServerUrl("TaximeterShifts");

            Request<JSONObject> docReq = new JsonObjectRequest(Request.Method.POST, requestUrl,
                    new JSONObject(jsonParams), new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    Log.d(TAG, response.toString());
                    if (loadListener != null)
                        loadListener.onSuccess(response);

                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if (error == null) {
                        Log.d(TAG, "voley error = null");
                    }
                    VolleyLog.e(TAG, "Error: " + error.getMessage());
                    if (loadListener != null)
                        loadListener.onFailure(error);


                }
            });
            // Adding request to request queue
            docReq.setShouldCache(true);

            // This tag lets onDestroy, onDestroyView and onFailure cancel a shift request that is
            // still pending.
            MyApplication.getInstance().
                    addToRequestQueue(docReq, "json_obj_req_taxi_closed_shifts");

        }

    }

    /**
     * Rebuilds closedTaxis from driverList, shows or hides the empty-state views, updates the
     * header count, installs a new adapter and attaches the group and child click listeners. With
     * driverList null it only shows the empty state and returns. A NullPointerException anywhere
     * stops the rest of the rebuild without any further handling.
     */
    private void setupList() {

        try {
            closedTaxis = new ArrayList<TaxiInfo>();

            if (driverList == null) {
                // the list is not yet loaded

                View stub = rootView.findViewById(R.id.viewStub1);
                if (stub != null) {
                    stub.setVisibility(View.VISIBLE);
                }

                // Without an inflated empty view there is nothing to display, so the method
                // returns without building an adapter.
                if (emptyView == null)
                    return;

                try {

                    LinearLayout listLayout = (LinearLayout) rootView.findViewById(R.id.closed_taxis_list_layout);
                    if (listLayout != null) {
                        // The empty view is added only when the layout already contains a view
                        // with R.id.empty_view.
                        if (listLayout.findViewById(R.id.empty_view) != null) {
                            listLayout.addView(emptyView, 0);

                            taxisListView.setEmptyView(emptyView);
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

                return;
            }

            // The IndexOutOfBoundsException catch skips the entry; with an index kept below size()
            // it is not expected to fire.
            for (int i = 0; i < driverList.size(); i++) {
                TaxiInfo taxi = new TaxiInfo();
                try {
                    taxi = driverList.get(i);
                } catch (IndexOutOfBoundsException e) { //sanity check .. just in case
                    e.printStackTrace();
                    continue;
                }
                // matches tests the whole string against the pattern, so only a licensePlate equal
                // to "CLOSED" passes; "CLOSED 1" or "closed" does not.
                if (taxi.licensePlate.matches("CLOSED")) {
                    closedTaxis.add(taxi);
                }
            }


            // The stub and the empty view take turns: visible when no closed taxi exists, hidden
            // and removed otherwise.
            if (closedTaxis.size() == 0) {
                if (emptyView != null) {
                    try {
                        View stub = rootView.findViewById(R.id.viewStub1);
                        if (stub != null) {
                            stub.setVisibility(View.VISIBLE);
                        }

                        LinearLayout listLayout = (LinearLayout) rootView.findViewById(R.id.closed_taxis_list_layout);
                        if (listLayout != null) {
                            if (listLayout.findViewById(R.id.empty_view) != null) {
                                listLayout.addView(emptyView, 0);
                                taxisListView.setEmptyView(emptyView);
                            }
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                if (emptyView != null) {
                    try {

                        View stub = rootView.findViewById(R.id.viewStub1);
                        if (stub != null) {
                            stub.setVisibility(View.GONE);
                        }
                        LinearLayout listLayout = (LinearLayout) rootView.findViewById(R.id.closed_taxis_list_layout);
                        if (listLayout != null) {
                            listLayout.removeView(emptyView);
                        }


                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            TextView header = (TextView) headerLayout.findViewById(R.id.taxis_header);
            // For three closed taxis the header reads the header_closed_cars string followed by "
            // 3".
            header.setText(getResources().getString(R.string.header_closed_cars) + " " + String.valueOf(closedTaxis.size()));
            taxiDetailsMap = MyApplication.mapTaxiRows();

            //create expandable adapter for every taxiObject
            taxisAdapter = new TaxiExpandableAdapter(getActivity(), closedTaxis, taxiDetailsMap, sortByName);

            // Setting the adapter when the data is ready
            taxisListView.setAdapter(taxisAdapter);
            taxisListView.setTextFilterEnabled(true);

            // Click listeners
            groupClickListener = new ExpandableListView.OnGroupClickListener() {


                // Expands one group at a time with animation and turns the click into a selection
                // for showDetails. Tapping the open group collapses it and clears both positions.
                // In two-pane mode, taps on another group are ignored while a load is running.
                @Override
                public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {

                    try {

                        reopenDetails = false;

                        if (taxisListView.isGroupExpanded(groupPosition)) {

                            taxisListView.collapseGroupWithAnimation(groupPosition);
                            expandedGroupPosition = ListView.INVALID_POSITION;
                            selectedPosition = expandedGroupPosition;
                        } else {
                            if (expandedGroupPosition != ListView.INVALID_POSITION) {
                                if (isTwoPane == true && isLoading) {
                                    return true;
                                }
                                // Collapsing the previously open group keeps at most one group
                                // expanded.
                                taxisListView.collapseGroupWithAnimation(expandedGroupPosition);

                            } else if (isTwoPane == true && isLoading) {
                                return true;

                            }
                            taxisListView.expandGroupWithAnimation(groupPosition);
                            // Scrolls so that the tapped row's centre sits about a sixth of the
                            // way down the list. For a 1200-pixel list and a 100-pixel row, the
                            // offset is 200 - 50 = 150.
                            taxisListView.smoothScrollToPositionFromTop(groupPosition, taxisListView.getHeight() * 1 / 6 - v.getHeight() / 2);
                            taxisAdapter.setExpandedGroup(groupPosition);
                            expandedGroupPosition = groupPosition;
                        }

                        // The adapter's groups are taxis, so the group object is looked up again
                        // in this fragment's lists to get the index that showDetails expects.
                        Object item = parent.getExpandableListAdapter().getGroup(groupPosition);
                        if (item.getClass() == TaxiDetailRow.class) {
                            int realPosition = driverList.lastIndexOf(item); // showDetails expects list index not expandable list
                            if (groupPosition != realPosition) {
                                Log.d(TAG, "realPosition of TaxiObjectExpanded is not the same with the one received from adapter");
                            }

                            showDetails(realPosition, reopenDetails, v);
                        } else if (item.getClass() == TaxiInfo.class) {
                            int realPosition = closedTaxis.indexOf(item); // showDetails expects list index not expandable list

                            if (groupPosition != realPosition) { // index mismatch might be an indication that the list has changed since the first time loaded
                                Log.d(TAG, "realPosition of TaxiObject is not the same with the one received from adapter");
                                Log.d(TAG, "realPosition =" + realPosition);
                                Log.d(TAG, "groupPosition = " + groupPosition);
                            }

                            // An index of -1 means the list changed under the adapter; the taxi
                            // list is reloaded and the index is taken from the fresh driverList
                            // instead.
                            if (realPosition == -1) { // handle change in list content
                                MyApplication.loadTaxiItems();
                                driverList = MyApplication.getTaxiItems();
                                realPosition = driverList.indexOf(item);
                                Log.d(TAG, "New realPosition =" + realPosition);
                            }

                            showDetails(realPosition, reopenDetails, v);
                        }

                        // Returning true marks the click as handled, so ExpandableListView does
                        // not also run its own expand or collapse on top of the animated one.
                        return true;

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return true;
                }
            };
            taxisListView.setOnGroupClickListener(groupClickListener);

            // Handles taps inside an expanded child, including the synthetic calls from the
            // enableClick* callbacks, which pass id -1L. For those, the position becomes
            // INVALID_POSITION, so showDetails keeps the current selection and only binds the
            // newly reported button views.
            childClickListener = new ExpandableListView.OnChildClickListener() {

                @Override
                public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                    reopenDetails = false;
                    Object item = parent.getExpandableListAdapter().getGroup(groupPosition);
                    if (item.getClass() == TaxiInfo.class) {
                        int realPosition = closedTaxis.lastIndexOf(item); // showDetails expects list index only

                        if (realPosition != selectedPosition) {
                            Log.d(TAG, "realPosition in OnChildClick() of TaxiObject is not the same with the one received from adapter");
                        }

                        // -1L marks a call from an enableClick* method rather than a real tap on a
                        // row.
                        if (id == -1L) {

                            realPosition = ListView.INVALID_POSITION;
                        }

                        if (isTwoPane) {
                            // In two-pane mode, a plain row tap starts showDetails only once a
                            // button view has been reported, so tapping an inert child row does
                            // nothing.
                            if (id != -1L || mapButton != null || driverIdButton != null) { // child button was clicked
                                showDetails(realPosition, reopenDetails, v);

                            }
                            return true;
                        }

                        showDetails(realPosition, reopenDetails, v);

                        return true;
                    } else if (item.getClass() == TaxiDetailRow.class) {
                        int realPosition = driverList.lastIndexOf(item); // showDetails expects list index only

                        if (realPosition != selectedPosition) {
                            Log.d(TAG, "realPosition in OnChildClick() of TaxiObjectExpanded is not the same with the one received from adapter");
                        }

                        if (id == -1L) {

                            realPosition = ListView.INVALID_POSITION;
                        }

                        if (isTwoPane) {
                            if (id != -1L || mapButton != null || driverIdButton != null) { // child button was clicked
                                showDetails(realPosition, reopenDetails, v);

                            }
                            return true;
                        }

                        showDetails(realPosition, reopenDetails, v);
                    }
                    return true;
                }
            };
            taxisListView.setOnChildClickListener(childClickListener);

            // Resets the flag after a rebuild, so the next showDetails call acts as a non-user
            // call.
            reopenDetails = false;
        } catch (NullPointerException e) {
            e.printStackTrace();
            return;
        }
    }

    /**
     * Clicks the first closed taxi whose lastUpdate (with useAlternateId) or taxiNumber matches
     * searchQuery as a whole-string pattern. It adds 1 to the index because the header view
     * occupies adapter position 0; the third closed taxi, index 2, is clicked at position 3.
     * Failures are printed, and the query is reset either way.
     */
    private void selectSearchedItem() {
        if (useAlternateId) {
            try {
                TaxiInfo stInstance = new TaxiInfo();
                for (ListIterator<TaxiInfo> it = closedTaxis.listIterator(); it.hasNext(); ) {
                    stInstance = it.next();
                    if (stInstance.getLastUpdate().matches(searchQuery)) {
                        //select the iterated item
                        int index = closedTaxis.indexOf(stInstance) + 1; //the header is at position 0
                        taxisListView.performItemClick(taxisListView.getAdapter().getView(index, null, null)
                                , index, taxisListView.getAdapter().getItemId(index));
                        break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            try {
                TaxiInfo stInstance = new TaxiInfo();
                for (ListIterator<TaxiInfo> it = closedTaxis.listIterator(); it.hasNext(); ) {
                    stInstance = it.next();
                    if (stInstance.taxiNumber.matches(searchQuery)) {
                        //select the iterated item
                        int index = closedTaxis.indexOf(stInstance) + 1; //the header is at position 0
                        taxisListView.performItemClick(taxisListView.getAdapter().getView(index, null, null)
                                , index, taxisListView.getAdapter().getItemId(index));
                        break;
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        //reset the search query
        searchQuery = "";
    }

    /**
     * Chooses which taxi the two-pane details should show after a rebuild. With no query it takes
     * the expanded group, then the selected position, and failing both it clears the pane through
     * selectFirstOnLoad. With a query it keeps the previous selection when one exists and maps it
     * to its place in filteredTaxis.
     */
    private void selectDefaultItem() {
        //true means that it was called from handle response and not from a user click event

        taxisListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        TaxiInfo clickedItem;

        // matches("") is true only for the empty string.
        if (query.matches("")) {

            if (expandedGroupPosition != ListView.INVALID_POSITION) {

                clickedItem = (TaxiInfo) taxisListView.getExpandableListAdapter().getGroup(expandedGroupPosition);

            } else if (selectedPosition != ListView.INVALID_POSITION) {

                // The selected taxi is treated as the expanded group, so showDetails records the
                // selection.
                clickedItem = (TaxiInfo) taxisListView.getExpandableListAdapter().getGroup(selectedPosition);
                expandedGroupPosition = selectedPosition;

            } else { // get first list item
                clickedItem = (TaxiInfo) taxisListView.getExpandableListAdapter().getGroup(0);

                selectFirstOnLoad = true;
                // With INVALID_POSITION and no view, showDetails leaves the selection alone, and
                // the selectFirstOnLoad branch removes any pane.
                showDetails(ListView.INVALID_POSITION, true, null);

                return;
            }

        } else {

            if (selectedPosition == ListView.INVALID_POSITION) { // get first list item

                clickedItem = (TaxiInfo) taxisListView.getExpandableListAdapter().getGroup(0);

                selectFirstOnLoad = true;
                showDetails(ListView.INVALID_POSITION, true, null);

                return;
            }

            // closedTaxis still holds every closed taxi at this point, because filterByQuery does
            // not narrow it. A selectedPosition past its end gives null, and indexOf then returns
            // -1, so nothing counts as expanded.
            clickedItem = selectedPosition < closedTaxis.size() ? closedTaxis.get(selectedPosition) : null;
            expandedGroupPosition = filteredTaxis.indexOf(clickedItem);
        }
        //add a fragment in framelayout details

        showDetails(closedTaxis.lastIndexOf(clickedItem), true, null);
    }

    /**
     * Called by TaxiStatusTask when it finishes or is cancelled. It stops the spinner, and then,
     * only if a cars response exists, reloads the taxi list, rebuilds and refilters it, empties
     * the two-pane details and selects any pending search.
     */
    @Override
    public void onShow() {
        isLoading = false;

        if (isTwoPane) {
            progressWheelLand.setVisibility(View.GONE);

            progressWheelLand.stopSpinning();
            progressWheelLand.resetCount();
        } else if (progressWheel != null) {
            progressWheel.setVisibility(View.GONE);

            progressWheel.stopSpinning();
            progressWheel.resetCount();
        }

        // A null response means the load failed or was cancelled; the list is left as it was.
        if (MyApplication.getCarsResponse() == null)
            return; //no answer from server

        MyApplication.loadTaxiItems();
        driverList = MyApplication.getTaxiItems();

        filteredTaxis = new ArrayList<TaxiInfo>();
        allClosedTaxis = new ArrayList<TaxiInfo>();

        setupList();

        filterByQuery(query);

        // The rebuild invalidates the old pane, because positions may have moved.
        if (isTwoPane && detailsFragment != null) {
            FragmentTransaction loadFragment = getFragmentManager().beginTransaction();
            loadFragment.remove(detailsFragment);
            loadFragment.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            loadFragment.commit();
            detailsFragment = null;
        }

        if (!searchQuery.matches("")) {
            selectSearchedItem();
        }
    }

    /**
     * Decides between one and two panes, starts the first status load when neither saved state nor
     * data exists, restores saved positions and the query, builds the list if data is already
     * present, and in two-pane mode refreshes the details for the saved selection.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        //check if two panes fragment
        isTwoPane = getActivity().findViewById(R.id.details) != null && getActivity().findViewById(R.id.details).getVisibility() == View.VISIBLE
                ? true : false;


        if (isTwoPane) {

            progressWheelLand = (ProgressWheel) rootView.findViewById(R.id.progressBarLand);
        }

        //load the taxi status when there is no saved state yet
        if (savedInstanceState == null && MyApplication.getCarsResponse() == null) {
            try {


                // run() is called directly, so this executes synchronously on the calling thread;
                // the background work lives in the task it starts.
                new Runnable() {
                    @Override
                    public void run() {
                        //when the user starts the client for the first time
                        //a reply from the server is prioritized
                        //thus we must wait until the response is received before proceeding
                        //to the next step

                        if (NetworkUtils.isConnected(getActivity()) || (DebugFlags.legacyMode
                                && MyApplication.fileExists(getActivity(), "demotaxistatusdetails")))
                            loadTask = new TaxiStatusTask(ClosedTaxisFragment.this).execute();
                    }
                }.run();


            } catch (IllegalStateException illegalStateException) {
                illegalStateException.printStackTrace();
            }
        }


        if (savedInstanceState != null) {
            //Set the current item
            selectedPosition = savedInstanceState
                    .getInt("curChoice", ListView.INVALID_POSITION);

            query = savedInstanceState.getString("query");
            // A saved null query is replaced by "" because filterByQuery and selectDefaultItem
            // call matches on it.
            if (query == null)
                query = "";
            // With no "group_pos" key, getInt returns 0, which makes the first group count as
            // expanded.
            expandedGroupPosition = savedInstanceState
                    .getInt("group_pos");

            sortByName = savedInstanceState.getBoolean("sort_by_name");
        }

        if (MyApplication.getCarsResponse() != null) {

            MyApplication.loadTaxiItems();
            driverList = MyApplication.getTaxiItems();

            filteredTaxis = new ArrayList<TaxiInfo>();
            allClosedTaxis = new ArrayList<TaxiInfo>();

            setupList();

            filterByQuery(query);

            if (!searchQuery.matches("")) {
                selectSearchedItem();
            }
        }


        // With nothing expanded, any leftover pane is removed. selectFirstOnLoad is set here and
        // reset to false again before showDetails runs.
        if (isTwoPane) {

            if (expandedGroupPosition == ListView.INVALID_POSITION) {
                //set to select the first item when the results are loaded
                selectFirstOnLoad = true;

                if (detailsFragment != null) { // this is true if current state
                    // is two panel and the first view
                    // must be loaded in details fragment.

                    FragmentTransaction loadFragment = getFragmentManager().beginTransaction();
                    loadFragment.remove(detailsFragment);
                    loadFragment.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                    loadFragment.commit();
                    detailsFragment = null;
                    if (headerTextView != null)
                        headerTextView.setVisibility(View.VISIBLE);
                }
            }

            selectFirstOnLoad = false;

            taxisListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

            showDetails(selectedPosition, reopenDetails, null);
        }
    }

    /**
     * The hosting activity must implement three interfaces; each failed cast is rethrown as a
     * ClassCastException naming the missing listener.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {

            callback = (ListCallbacks) activity;

        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnChildFragmentLoadedListener");
        }

        try {
            mapListener = (MyApplication.IntCallback) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnShowMapListener");
        }
        try {
            driverIdListener = (MyApplication.StringCallback) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnDriverIDListener");
        }


    }


    /**
     * Without a saved state, nothing is selected; with one, getInt without a default yields 0 when
     * "curChoice" is absent.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //rotate or user leaves the activity and then returns
        selectedPosition = (savedInstanceState == null) ? ListView.INVALID_POSITION
                : savedInstanceState.getInt("curChoice");

    }

    /**
     * Picks the menu by useAlternateId and keeps it in menu for updateRefreshIndicator. If a load
     * is running, the refresh item shows a spinning action view, except in legacyMode.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        if (!useAlternateId)
            inflater.inflate(R.menu.menu_taxis, menu);
        else
            inflater.inflate(R.menu.fragment_overview, menu);

        this.menu = menu;

        //populate the menu with actionbar buttons
        if ((loadTask != null && isLoading || loadListener != null) && menu != null) {
            // turn on refresh indicator in action bar
            MenuItem actionItem = menu.findItem(R.id.action_menuRefresh);
            if (actionItem != null) {
                if (!DebugFlags.legacyMode) // not need to show on demo mode
                    actionItem.setActionView(R.layout.actionbar_indeterminate_progress);
            }

        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Inflates the list, the empty view and the header row, reads the version code and
     * preferences, and restores the list from saved state when available. It also tells the
     * activity to refresh and, outside the view pager, sets the activity title from the drawer
     * titles array.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        Resources res = MyApplication.getAppContext().getResources();
        rootView = inflater.inflate(res.getLayout(R.layout.fragment_child_taxis_closed),
                container, false);

        emptyView = (TextView) inflater.inflate(res.
                getLayout(R.layout.view_empty_list_details), container, false)
                .findViewById(R.id.empty_view);

        taxisListView = (AnimatedExpandableListView) rootView.findViewById(R.id.listViewTaxisClosed);
        headerLayout = (LinearLayout) inflater.inflate(res.getLayout(R.layout.taxis_header_view)
                , null);
        // The header becomes adapter position 0, which is why selectSearchedItem adds 1 to each
        // taxi index.
        taxisListView.addHeaderView(headerLayout);

        progressWheel = (ProgressWheel) rootView.findViewById(R.id.progressBar1);
        headerTextView = (TextView) rootView.findViewById(R.id.headerView);

        //put protocol version in global variable to use from async task
        protocolVersion = AppVersion.getVersionCode(getActivity());

        //check application settings to see if old or new api keys are used
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        useAlternateId = sharedPref.getBoolean("Insika_2", true);


        // The alternate identifiers are always searched and sorted by name.
        if (useAlternateId)
            sortByName = true;


        requestUrl = sharedPref.getString("ServerUrl", "");
        // An empty ServerUrl preference falls back to the QuaribexUrl string resource.
        if (requestUrl.matches(""))
            requestUrl = getResources().getString(R.string.QuaribexUrl);


        if (savedInstanceState != null) {
            //Set the current item
            selectedPosition = savedInstanceState
                    .getInt("curChoice", ListView.INVALID_POSITION);

            query = savedInstanceState.getString("query");
            if (query == null)
                query = "";
            expandedGroupPosition = savedInstanceState
                    .getInt("group_pos");
            sortByName = savedInstanceState.getBoolean("sort_by_name");
            // isLoading is restored from "TaskOn" as saved by onSaveInstanceState.
            isLoading = savedInstanceState.getBoolean("TaskOn");

            detailsFragment = getFragmentManager().getFragment(savedInstanceState, "FRAGMENT_DETAILS_SHIFT");

            try {
                // The cars response is saved as a string under "json_taxi_status_detailed". A
                // parse failure or a missing entry is printed and leaves the previous response in
                // MyApplication unchanged.
                MyApplication.setCarsResponse(new JSONObject((String) savedInstanceState.getSerializable("json_taxi_status_detailed")));
                //create the list view from the response received
                MyApplication.loadTaxiItems();
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }


            driverList = MyApplication.getTaxiItems();

            filteredTaxis = new ArrayList<TaxiInfo>();
            allClosedTaxis = new ArrayList<TaxiInfo>();

            setupList();

            filterByQuery(query);
        }


        // Called on every view creation, restored or not.
        callback.onRefresh();


        try {
            if (container.getId() != R.id.vpPager && getArguments() != null) {
                int optionsNumber = getArguments().getInt("options_number");
                String[] optionsTitles = getResources().
                        getStringArray(R.array.drawer_options_array_titles);

                // The "options_number" argument indexes the drawer titles array; an out-of-range
                // value is caught below and only printed.
                String title = optionsTitles[optionsNumber];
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
        // Both request tags are cancelled so that no callback reaches a destroyed fragment.
        Log.d(TAG, "onDestroy called!!!!!");

        // Cancel pending requests
        MyApplication.getInstance().
                cancelPendingRequests("json_obj_req_closed_taxis");
        MyApplication.getInstance().
                cancelPendingRequests("json_obj_req_taxi_closed_shifts");
        isLoading = false;

    }

    /**
     * Update refresh indicator
     */
    public void updateRefreshIndicator(boolean set) {

        // Does more than toggle the indicator: with set true it also starts a new TaxiStatusTask.
        // Nothing happens without a created menu or refresh item, or in legacyMode.
        if (menu != null) {
            // turn on loading progress indicator in action bar
            MenuItem actionItem = menu.findItem(R.id.action_menuRefresh);
            if (actionItem != null) {
                if (set && !DebugFlags.legacyMode) {
                    actionItem.setActionView(R.layout.actionbar_indeterminate_progress);
                    //reload the taxi status
                    loadTask = new TaxiStatusTask(this).execute();

                } else if (!DebugFlags.legacyMode) //if not DemoAccount
                    actionItem.setActionView(null);
            }
        }
    }


    @Override
    public void onDestroyView() {
        // Besides cancelling both request tags, nulling loadListener makes any shift response that
        // still arrives skip this fragment.
        super.onDestroyView();
        // Cancel pending requests
        MyApplication.getInstance().
                cancelPendingRequests("json_obj_req_closed_taxis");
        MyApplication.getInstance().
                cancelPendingRequests("json_obj_req_taxi_closed_shifts");
        isLoading = false;
        loadListener = null;

    }

    /**
     * Called by TaxiStatusTask.onPreExecute before the background work. Setting isLoading here is
     * what keeps doInBackground's wait loop running until a response clears it.
     */
    @Override
    public void onHide() {
        isLoading = true;

        if (isTwoPane) {
            if (progressWheelLand == null)
                return;

            progressWheelLand.setVisibility(View.VISIBLE);
            progressWheelLand.resetCount();

            progressWheelLand.setText(getResources().getString(R.string.splash_loading));
            progressWheelLand.spin();

        } else {
            if (progressWheel == null)
                return;
            progressWheel.setVisibility(View.VISIBLE);

            progressWheel.resetCount();

            progressWheel.setText(getResources().getString(R.string.splash_loading));

            progressWheel.spin();
        }

    }


    /**
     * Refresh clears the header text, the details pane, both positions and the adapter, then
     * starts a new status load through updateRefreshIndicator(true). The two sort items switch
     * sortByName, update the search hint, and rebuild and refilter the list from the current cars
     * response.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_menuRefresh:

                // Reset selected item
                TextView header = (TextView) headerLayout.findViewById(R.id.taxis_header);
                header.setText("");

                if (isTwoPane && detailsFragment != null) {
                    try {
                        FragmentTransaction loadFragment = getFragmentManager().beginTransaction();
                        loadFragment.remove(detailsFragment);
                        loadFragment.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                        loadFragment.commit();
                        detailsFragment = null;

                        headerTextView.setVisibility(View.VISIBLE);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                selectedPosition = ListView.INVALID_POSITION;
                expandedGroupPosition = ListView.INVALID_POSITION;


                //create expandable adapter for every taxiObject
                taxiDetailsMap = MyApplication.mapTaxiRows();

                closedTaxis = new ArrayList<TaxiInfo>();
                // An adapter over an empty list blanks the view while the new load runs.
                taxisAdapter = new TaxiExpandableAdapter(getActivity(), closedTaxis, taxiDetailsMap, sortByName);

                // Setting the adapter when the data is ready
                taxisListView.setAdapter(taxisAdapter);


                updateRefreshIndicator(true);

                return true;

            case R.id.action_sort_by_name:

                try {
                    sortByName = true;

                    if (MyApplication.getCarsResponse() != null) {
                        MyApplication.loadTaxiItems();
                        // In two-pane mode both sort orders use the same hint.
                        if (searchView != null) {
                            searchView.setQueryHint(isTwoPane ?
                                    getResources().getString(R.string.search_taxi_hint_3)
                                    : getResources().getString(R.string.search_taxi_hint_2));
                        }


                        driverList = MyApplication.getTaxiItems();

                        filteredTaxis = new ArrayList<TaxiInfo>();
                        allClosedTaxis = new ArrayList<TaxiInfo>();

                        setupList();

                        filterByQuery(query);

                        if (!searchQuery.matches("")) {
                            selectSearchedItem();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            case R.id.action_sort_by_id:
                try {
                    sortByName = false;

                    if (MyApplication.getCarsResponse() != null) {

                        MyApplication.loadTaxiItems();
                        if (searchView != null)
                            searchView.setQueryHint(isTwoPane ?
                                    getResources().getString(R.string.search_taxi_hint_3)
                                    : getResources().getString(R.string.search_taxi_hint));

                        driverList = MyApplication.getTaxiItems();
                        filteredTaxis = new ArrayList<TaxiInfo>();
                        allClosedTaxis = new ArrayList<TaxiInfo>();

                        setupList();

                        filterByQuery(query);

                        if (!searchQuery.matches("")) {
                            selectSearchedItem();
                        }

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Drops the details pane and clears isLoading, so a shift response that arrives while paused
     * is not shown; onResume rebuilds the pane.
     */
    @Override
    public void onPause() {
        super.onPause();

        isLoading = false;
        if (detailsFragment != null) {
            FragmentManager fmDetails = getFragmentManager();
            FragmentTransaction fragmentTransaction = fmDetails.beginTransaction();
            fragmentTransaction.remove(detailsFragment);
            fragmentTransaction.commit();
            detailsFragment = null;
        }

        if (headerTextView != null)
            headerTextView.setVisibility(View.VISIBLE);
    }

    /**
     * Only two-pane mode with a built list has a pane to restore.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (isTwoPane && taxisListView != null)
            showDetails(selectedPosition, reopenDetails, null);
    }

    /**
     * When the search field already holds text, it is expanded and has its focus removed.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        if (searchView != null && !searchView.getQuery().toString().matches("")) { //is not empty show the keyboard
            searchView.setIconified(false);
            searchView.clearFocus();
        }

        super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles a failed shift request: it stops the spinner, hides the placeholder header, cancels
     * pending shift requests and resets the loading state. It then shows the error message, or
     * "Unknown Error" when the message is null.
     */
    @Override
    public void onFailure(VolleyError error) {

        progressWheel.setVisibility(View.GONE);

        progressWheel.stopSpinning();
        progressWheel.resetCount();
        headerTextView.setVisibility(View.GONE);

        MyApplication.getInstance().
                cancelPendingRequests("json_obj_req_taxi_closed_shifts");

        updateRefreshIndicator(false);

        isLoading = false;
        // Nulling loadListener lets showDetails start a new shift load on the next selection.
        loadListener = null;
        final String message;
        try {
            message = error.getMessage();
            //Display error message to the user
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
     * Keys written here are read back by onCreate, onActivityCreated and onCreateView: curChoice,
     * group_pos, json_taxi_status_detailed, TaskOn and sort_by_name, plus the details fragment
     * under FRAGMENT_DETAILS_SHIFT.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {

        try {
            if (isTwoPane && detailsFragment != null)
                getFragmentManager().putFragment(outState, "FRAGMENT_DETAILS_SHIFT", detailsFragment);

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Save the current item selection
        outState.putInt("curChoice", selectedPosition);
        outState.putInt("group_pos", expandedGroupPosition);

        if (MyApplication.getCarsResponse() != null)
            outState.putSerializable("json_taxi_status_detailed", MyApplication.getCarsResponse().toString());

        outState.putBoolean("TaskOn", isLoading);
        outState.putBoolean("sort_by_name", sortByName);

        super.onSaveInstanceState(outState);
    }

    /**
     * Called by loadShifts when a shift request is queued. The UI changes and isLoading are posted
     * to the UI thread, and nothing happens once the fragment is detached.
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
                    progressWheel.spin();
                    // The placeholder header shows only while no details fragment fills the pane.
                    if (detailsFragment == null)
                        headerTextView.setVisibility(View.VISIBLE);

                    if (menu != null) {
                        // turn on loading progress indicator in action bar
                        MenuItem actionItem = menu.findItem(R.id.action_menuRefresh);
                        if (actionItem != null) {
                            if (!DebugFlags.legacyMode)
                                actionItem.setActionView(R.layout.actionbar_indeterminate_progress);

                        }
                    }
                    isLoading = true;
                }
            });
        }
    }

    /**
     * Handles a shift response on the UI thread. A "cmd" equal to "error", in any letter case,
     * shows errorMsg and resets the loading state. Otherwise the response is stored and shown only
     * while isLoading is still true, so a reply that arrives after onPause or an error has cleared
     * it is dropped.
     */
    @Override
    public void onSuccess(JSONObject response) {
        if (getActivity() != null) {
            final JSONObject result = response;
            getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {

                    try {
                        // toLowerCase makes "Error" and "ERROR" match too; matches then requires
                        // the whole string to be "error".
                        String cmdResult = result.getString("cmd").toLowerCase();
                        String errorMsg;
                        if (cmdResult.matches("error")) {
                            //show message
                            try {
                                errorMsg = result.getString("errorMsg");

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

                            isLoading = false;
                            updateRefreshIndicator(false);
                            loadListener = null;
                            return;
                        }


                        if (isLoading) {

                            MyApplication.setShiftsResponse(result);

                            // For demo accounts the reply is saved under the same file name that
                            // loadShifts reads in legacyMode.
                            if (MyApplication.isDemoAccount()) {
                                MyApplication.saveFile(getActivity(),
                                        result.toString(), "TaximeterShifts" + selectedTaxiId);
                            }
                            isLoading = false;

                            if (selectedPosition != ListView.INVALID_POSITION) {

                                if (headerTextView != null)
                                    headerTextView.setVisibility(View.GONE);
                                // The fragment is given the number of items in the stored response
                                // and replaces the placeholder under the shared tag.
                                detailsFragment = ShiftListFragment.newInstance(MyApplication.getShiftsResponse().getJSONArray("items").length(), false, true);
                                FragmentTransaction loadFragment = getFragmentManager().beginTransaction();
                                loadFragment.replace(R.id.details, detailsFragment, "FRAGMENT_DETAILS_SHIFT");
                                loadFragment.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                                loadFragment.commit();
                            }

                        }


                        progressWheel.setVisibility(View.GONE);

                        progressWheel.stopSpinning();
                        progressWheel.resetCount();

                    } catch (Exception e) {
                        e.printStackTrace();
                        isLoading = false;
                    }
                    // Runs after both the success path and a caught exception, so the indicator is
                    // cleared and loadListener released either way.
                    updateRefreshIndicator(false);

                    loadListener = null;
                }
            });


        }

    }


    @Override
    public void enableClickOnDriverIdView(View view, int groupPosition, int childPosition) {

        // Takes the driver-id view the adapter has just created, then runs the child listener with
        // id -1L. That call keeps the selection and lets showDetails bind listenerOnDriverIdButton
        // to the new view.
        driverIdButton = (TextView) taxisAdapter.getDriverIdValueView();
        taxisListView.setOnChildClickListener(childClickListener);
        childClickListener.onChildClick(taxisListView, view, groupPosition, childPosition, -1L);

    }


    @Override
    public void enableClickOnShiftButton(View view, int groupPosition, int childPosition) {

        // Takes the shifts area the adapter has just created; the synthetic child click with id
        // -1L lets showDetails bind it.
        footerLayout = taxisAdapter.getShiftsLayout();
        taxisListView.setOnChildClickListener(childClickListener);
        childClickListener.onChildClick(taxisListView, view, groupPosition, childPosition, -1L);

    }

    @Override
    public void enableClickOnShowMapView(View view, int groupPosition, int childPosition) {

        // Takes the map view the adapter has just created; the synthetic child click with id -1L
        // lets showDetails attach the map listener.
        mapButton = (TextView) taxisAdapter.getText2ValueView();
        taxisListView.setOnChildClickListener(childClickListener);
        childClickListener.onChildClick(taxisListView, view, groupPosition, childPosition, -1L);

    }

    @Override
    public void setExpandItem(String name) {
        // Stored for later: the next onShow, onActivityCreated or sort choice selects the matching
        // taxi and resets the query.
        searchQuery = name;
    }

    /**
     * Rebuilds closedTaxis as every closed taxi and records newText as the current query. An empty
     * query restores the full list. Otherwise it keeps the taxis whose driver name (sortByName) or
     * taxi number contains the trimmed query in any letter case, builds their child rows and
     * installs a new adapter over them. Callers in this class allocate filteredTaxis and
     * allClosedTaxis just before calling.
     */
    @Override
    public void filterByQuery(String newText) {
        closedTaxis = new ArrayList<TaxiInfo>();

        if (driverList == null)
            return;
        //filter the list with only the closed taxis
        for (int i = 0; i < driverList.size(); i++) {
            TaxiInfo taxi = new TaxiInfo();
            try {
                taxi = driverList.get(i);
            } catch (IndexOutOfBoundsException e) { //sanity check .. just in case
                e.printStackTrace();
                continue;
            }
            if (taxi.licensePlate.matches("CLOSED")) {
                closedTaxis.add(taxi);
            }
        }

        allClosedTaxis.clear();
        allClosedTaxis.addAll(closedTaxis);

        query = newText; // remember query to use when view pager changes fragments

        // The empty query goes back to the full adapter from setupList; in two-pane mode with
        // closed taxis present, a default selection is made.
        if (newText.matches("")) {

            //reset list to default
            setupList();

            taxisAdapter.notifyDataSetChanged();


            if (isTwoPane && closedTaxis.size() != 0) {
                selectDefaultItem();

            }

            return;
        }

        filteredTaxis.clear();

        if (sortByName) {
            for (int i = 0; i < allClosedTaxis.size(); i++) {
                // The length check uses the untrimmed query. For example, " ab " (length 4) is
                // skipped for the number "ab" (length 2), although the trimmed "ab" is contained
                // in it.
                if (newText.length() <= allClosedTaxis.get(i).getDriverName().length()
                        && allClosedTaxis.get(i).getDriverName().toLowerCase().contains(newText.toLowerCase().trim())) {

                    filteredTaxis.add(allClosedTaxis.get(i));
                }
            }

        } else /* sort by id */ {
            for (int i = 0; i < allClosedTaxis.size(); i++) {
                if (newText.length() <= allClosedTaxis.get(i).taxiNumber.length()
                        && allClosedTaxis.get(i).taxiNumber.toLowerCase().contains(newText.toLowerCase().trim())) {

                    filteredTaxis.add(allClosedTaxis.get(i));
                }
            }

        }


        //filteredTaxis are closed taxis based on search query

        taxiDetailsMap = new HashMap<TaxiInfo, List<TaxiDetailRow>>();
        for (int i = 0; i < filteredTaxis.size(); i++) {
            // loadTaxiRows is indexed by the taxi's position in the full driverList, not by its
            // place in the filtered list.
            int realPosition = driverList.indexOf(filteredTaxis.get(i));
            taxiDetailsMap.put(filteredTaxis.get(i), MyApplication.loadTaxiRows(realPosition));
        }

        taxisAdapter = new TaxiExpandableAdapter(getActivity(), filteredTaxis, taxiDetailsMap, sortByName);
        taxisListView.setAdapter(taxisAdapter);

        taxisAdapter.notifyDataSetChanged();

        if (isTwoPane) {
            // With no match, showDetails(INVALID_POSITION, true, null) removes any pane.
            if (filteredTaxis.size() != 0) {
                selectDefaultItem();
            } else {
                showDetails(ListView.INVALID_POSITION, true, null);

            }
        }
        // The working copy is emptied again before returning.
        allClosedTaxis.clear();

    }

    /**
     * Loads the detailed taxi status and waits in the background
     * until the response has been handled.
     */
    private class TaxiStatusTask extends AsyncTask<Void, Void, Void> implements MyApplication.RequestListener {

        /**
         * The fragment, notified with onHide before loading and onShow afterwards.
         */
        private MyApplication.ScreenListener callback;
        private MyApplication.RequestListener responseListener;

        public TaxiStatusTask(MyApplication.ScreenListener ll) {
            this.callback = ll;
            // The task is its own response listener, so status replies go to its onSuccess and
            // onFailure and not to the fragment's shift handlers.
            this.responseListener = this;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // onHide sets isLoading before doInBackground starts, so the wait loop below does not
            // exit at once.
            callback.onHide();
        }

        //this runs in a background thread therefore network activities are allowed!
        @Override
        protected Void doInBackground(Void... params) {

            // In legacyMode the status comes from the saved demo file, and isLoading is cleared
            // directly because no reply is awaited.
            if (DebugFlags.legacyMode) {
                try {
                    //load data
                    String datafile = MyApplication.readFile(getActivity(), "demotaxistatusdetails");
                    if (datafile != null) {

                        //create an json response object from the file
                        MyApplication.setCarsResponse(new JSONObject(datafile));

                    }

                    //when demo only one request needed
                    //no network call involved
                    isLoading = false;

                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                isLoading = false;
            } else
                requestDetailedStatus();

            // Busy wait for data
            while (isLoading) {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    isLoading = false;
                }
            }

            return null;
        }

        /**
         * Called only if the task was not cancelled; onFailure cancels it, and onCancelled calls
         * onShow instead.
         */
        @Override
        protected void onPostExecute(Void result) {
            // onShow runs on the UI thread and rebuilds the list from the cars response stored by
            // onSuccess.
            super.onPostExecute(result);

            // Callback updates the UI
            callback.onShow();
        }

        /**
         * Posts TaxiStatusDetailed with the protocol version, session and myId. The task's own
         * onRequestStarted is empty, so the spinner shown here is the one from onHide.
         */
        private void requestDetailedStatus() {
            if (responseListener != null)
                responseListener.onRequestStarted();

            Map<String, Object> jsonParams;

            // params to send to server
            jsonParams = new HashMap<String, Object>();

            try {
                //add protocol version
                jsonParams.put("version", protocolVersion);
                //add session
                jsonParams.put("session", MyApplication.getUserSettings().getString("session"));
                jsonParams.put("cmd", "TaxiStatusDetailed");
                jsonParams.put("myId", MyApplication.getUserSettings().getInt("myId"));


            } catch (JSONException e) {
                e.printStackTrace();
            }

            requestUrl = MyApplication.buildServerUrl("TaxiStatusDetailed");


            Request<JSONObject> docReq = new JsonObjectRequest(Request.Method.POST, requestUrl,
                    new JSONObject(jsonParams), new Response.Listener<JSONObject>() {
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
            // Adding request to request queue
            docReq.setShouldCache(true);

            // The tag matches the one cancelled in onDestroy, onDestroyView and the task's
            // onFailure.
            MyApplication.getInstance().addToRequestQueue(docReq, "json_obj_req_closed_taxis");

        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            callback.onShow();
        }

        /**
         * The task needs no start notification.
         */
        @Override
        public void onRequestStarted() {

        }

        //called from volley tasks thus in main ui thread
        @Override
        public void onSuccess(JSONObject response) {

            // Posts to the UI thread. An "error" reply shows errorMsg and clears isLoading, which
            // ends the wait loop so onPostExecute still calls onShow. Other replies are stored
            // only while isLoading is true, so a reply to a task already ended by onFailure
            // changes nothing.
            if (getActivity() != null) {
                final JSONObject result = response;
                getActivity().runOnUiThread(new Runnable() {

                    @Override
                    public void run() {

                        try {
                            String cmdResult = result.getString("cmd").toLowerCase();
                            String errorMsg;
                            if (cmdResult.matches("error")) {
                                //show message
                                try {
                                    errorMsg = result.getString("errorMsg");

                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {

                                            Toast.makeText(getActivity(), errorMsg, Toast.LENGTH_LONG).show();

                                        }
                                    });

                                } catch (Exception e) {

                                    e.printStackTrace();
                                }

                                isLoading = false;
                                updateRefreshIndicator(false);
                                return;
                            }

                            if (isLoading) {
                                // Clearing isLoading first releases the background loop; onShow
                                // then reads the response stored just after.
                                isLoading = false;

                                MyApplication.setCarsResponse(result);

                                // For demo accounts the reply is saved under the file name that
                                // the legacyMode branch reads.
                                if (MyApplication.isDemoAccount())
                                    MyApplication.saveFile(getActivity(),
                                            result.toString(), "demotaxistatusdetails");

                                MyApplication.loadTaxiItems();

                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                            isLoading = false;
                        }

                        // Runs on every path except the error return, which clears the indicator
                        // itself.
                        updateRefreshIndicator(false);

                    }
                });


            }

        }

        /**
         * Cancels the task only while it is still waiting; the cancelled task calls onShow from
         * onCancelled. The error message, or "Unknown Error", is shown either way.
         */
        @Override
        public void onFailure(VolleyError error) {
            //if network error is produced, task monitor immediately ends
            if (loadTask != null && isLoading == true) {
                // cancel(true) interrupts the sleeping background thread; the cancelled task then
                // calls onShow through onCancelled. A failure that arrives after isLoading was
                // already cleared skips this block.
                loadTask.cancel(true);
                isLoading = false;

                MyApplication.getInstance().
                        cancelPendingRequests("json_obj_req_closed_taxis");

            }
            updateRefreshIndicator(false);

            final String message;
            try {
                message = error.getMessage();
                //Display error message to the user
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
    }


}
