/*
 * Shows the shifts of the app's known taxis as an animated list that the action bar search box can
 * narrow, and reports taps to the hosting activity. loadShifts rebuilds the shift list from the
 * shared shifts response on every call and publishes position pairs to MyApplication. refreshList
 * shows that whole list and installs the click handler. filterShifts either falls back to
 * refreshList for an empty query, or copies matching shifts into filteredShifts and posts
 * refreshRunnable to show them. The search text lives in query, which is saved and restored with
 * the instance state and reset by clearSearch.
 */
package gr.quaribex.app.utaxi;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.nhaarman.listviewanimations.swinginadapters.AnimationAdapter;
import com.nhaarman.listviewanimations.swinginadapters.prepared.SwingBottomInAnimationAdapter;

public class ShiftListFragment extends Fragment {

    /**
     * index and taxiSearch belong to each instance and are also kept in the argument Bundle.
     * newInstance writes the static reverse, so every instance reads it from the most recent call.
     */
    private int index;
    private static boolean reverse;
    private boolean taxiSearch;

    /**
     * Animation wrapper around shiftAdapter; each display resets the previous wrapper and builds a
     * new one, so rows animate in again.
     */
    private AnimationAdapter listAdapter;
    private ListView listView;
    /**
     * shifts is replaced by every loadShifts call. shiftsCopy is only scratch space inside
     * filterShifts and is emptied again afterward. filteredShifts is what refreshRunnable shows;
     * it is cleared and refilled in place.
     */
    private List<ShiftObjectListParams> shifts;
    private List<ShiftObjectListParams> shiftsCopy;
    private List<ShiftObjectListParams> filteredShifts;
    private int currentPos = 0;
    private ShiftAdapter shiftAdapter;
    private SearchManager searchManager;
    private SearchView searchView = null;

    /**
     * Current search text: set by filterShifts, emptied by clearSearch, and saved in
     * onSaveInstanceState.
     */
    private String query = "";


    /**
     * autSel ends up in both the instance's index and the "index" argument.
     */
    public static ShiftListFragment newInstance(int autSel, boolean rev, boolean tSearch) {
        reverse = rev;
        ShiftListFragment slF = new ShiftListFragment();
        slF.index = autSel;
        slF.taxiSearch = tSearch;
        Bundle args = new Bundle();
        args.putInt("index", autSel);
        args.putBoolean("taxiSearch", tSearch);
        slF.setArguments(args);
        return slF;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState != null) {
            // Restore last state for checked position.
            currentPos = savedInstanceState.getInt("current_pos");
        }
    }

    private OnShiftSelectedListener listener;

    /**
     * item is the tapped shift's 1-based position in the full shift list, or 0 if it is not found
     * there; index and taxiSearch are this fragment's own arguments, passed back unchanged.
     */
    public interface OnShiftSelectedListener {
        void onShiftSelected(int item, int index, boolean taxiSearch);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast happens at attach time, so a host without the callback fails here rather than
        // on the first tap.
        try {
            listener = (OnShiftSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnShiftSelectedListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The system recreates fragments through the no-argument constructor and keeps only the
        // arguments, so index and taxiSearch are reread from there instead of relying on the
        // fields set in newInstance.
        Bundle args = getArguments();
        if (args != null) {
            index = args.getInt("index");
            taxiSearch = args.getBoolean("taxiSearch");
        }
        // Make ActionBar aware of this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Without a search item in the menu, searchView stays null; clearSearch and
        // onPrepareOptionsMenu both check for that.
        if (menu.findItem(R.id.action_search) != null) {
            this.searchManager =
                    (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
            searchView =
                    (SearchView) menu.findItem(R.id.action_search).getActionView();
            searchView.setSearchableInfo(
                    searchManager.getSearchableInfo(getActivity().getComponentName()));
            if (taxiSearch) {
                searchView.setQueryHint(getResources().getString(R.string.search_taxi_hint_3));
            } else {
                searchView.setQueryHint(getResources().getString(R.string.driver_query_hint_3));
            }
            
            searchView.setIconifiedByDefault(true); // Do iconify the widget; Don't expand by default
            // Puts back the saved text without submitting it; clearFocus keeps the keyboard from
            // opening.
            searchView.setQuery(query, false);
            searchView.clearFocus();

            // onQueryTextSubmit always returns false. onQueryTextChange reruns filterShifts on every
            // text it gets.
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    return false;
                }
                
                @Override
                public boolean onQueryTextChange(String newText) {
                    filterShifts(newText);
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
        super.onCreateOptionsMenu(menu, null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                              Bundle savedInstanceState) {

        View v = inflater.inflate(MyApplication.getAppContext().getResources().getLayout(R.layout.fragment_shift_list), container, false);

        // Release item images when their views are recycled
        listView = v.findViewById(R.id.listViewShift);
        listView.setRecyclerListener(new AbsListView.RecyclerListener() {
            
            @Override
            public void onMovedToScrapHeap(View view) {
                ImageView imageView = view
                        .findViewById(R.id.shift_image);
                imageView.setImageBitmap(null);
            }
        });

        // Create empty view
        View emptyView = inflater.inflate(MyApplication.getAppContext().getResources().getLayout(R.layout.view_empty_list_details), container, false);
        // The empty view is shown only while it sits in the layout, so it is added as the first
        // child of the list's container before setEmptyView.
        TextView emptyTextView = emptyView.findViewById(R.id.empty_view);
        ((LinearLayout) v.findViewById(R.id.layoutshiftlist)).addView(emptyTextView, 0);
        listView.setEmptyView(emptyTextView);

        // Only reverse and query are restored here. currentPos is restored in onActivityCreated.
        if (savedInstanceState != null) {
            reverse = savedInstanceState.getBoolean("reverse");
            query = savedInstanceState.getString("query");
        }

        // Displays filteredShifts. listAdapter is null by the time of the instanceof check, so a
        // new wrapper is built on every run. The click listener installed by refreshList stays in
        // place.
        refreshRunnable = new Runnable() {
            public void run() {
                if (ShiftListFragment.this.listAdapter != null) {
                    listAdapter.reset();
                    listAdapter = null;
                }
                shiftAdapter = new ShiftAdapter(getActivity(),
                        filteredShifts,
                        R.layout.fragment_shift_list,
                        reverse);
                if (!(listAdapter instanceof SwingBottomInAnimationAdapter)) {
                    listAdapter = new SwingBottomInAnimationAdapter(shiftAdapter);
                    listAdapter.setAbsListView(listView);
                }
                listView.setAdapter(listAdapter);
                listAdapter.notifyDataSetChanged();
            }
        };

        // Both lists must exist before filterShifts below clears and refills them, and
        // refreshRunnable must already be assigned because a non-empty query posts it.
        filteredShifts = new ArrayList<>();
        shiftsCopy = new ArrayList<>();

        // With a restored query, refreshList runs first to install the item click listener, which
        // the filtering path never sets. With an empty query, filterShifts calls refreshList
        // itself.
        if (!query.matches("")) {
            refreshList();
        }
        filterShifts(query);

        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        clearSearch();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        clearSearch();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Pressing Up empties the query and drops the search widget before the default handling
        // runs.
        if (item.getItemId() == android.R.id.home) {
            clearSearch();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // A non-empty query is made visible by expanding the widget.
        if (searchView != null && !searchView.getQuery().toString().matches("")) {
            searchView.setIconified(false);
            searchView.clearFocus();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys are the ones read back in onActivityCreated and onCreateView.
        outState.putInt("current_pos", currentPos);
        outState.putBoolean("reverse", reverse);
        outState.putString("query", query);
    }

    /**
     * Shows the full, unfiltered list and sets the click handler. It works on the ListView
     * directly, on whatever thread calls it.
     */
    private void refreshList() {

        loadShifts();

        try {
            if (ShiftListFragment.this.listAdapter != null) {
                listAdapter.reset();
                listAdapter = null;
            }
            shiftAdapter = new ShiftAdapter(getActivity(),
                    shifts,
                    R.layout.fragment_shift_list,
                    reverse);
            if (!(listAdapter instanceof SwingBottomInAnimationAdapter)) {
                listAdapter = new SwingBottomInAnimationAdapter(shiftAdapter);
                listAdapter.setAbsListView(listView);
            }
            listView.setAdapter(listAdapter);

            // Setting the click listener for item click
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
                    Object selectedItem = listView.getItemAtPosition(pos);
                    // lastIndexOf looks up the tapped object in the full shifts list. The reported
                    // number is therefore its 1-based position there, not its row on screen: a
                    // filtered row that is the fourth shift reports 4. An object that is not found
                    // gives -1 + 1 = 0.
                    int probPos = shifts.lastIndexOf(selectedItem) + 1;
                    listener.onShiftSelected(probPos, index, taxiSearch);
                }
            });
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps only items whose taxiID matches a known taxi id, and records pairs of (position in
     * shifts, index in the items array). For taxi ids [A] and items with taxiIDs A, B, A, shifts
     * gets two entries and the pairs are (0,0) and (1,2). A null response still publishes an empty
     * list. A JSON error partway publishes the pairs gathered so far.
     */
    private void loadShifts() {

        shifts = new ArrayList<>();
        JSONObject entries = MyApplication.getShiftsResponse();
        ArrayList<MyApplication.IntPair> mShiftDates = new ArrayList();
        if (entries != null) {
            try {
                JSONArray items = entries.getJSONArray("items");
                for (int i = 0; i < items.length(); i++) {
                    JSONObject x = items.getJSONObject(i);
                    boolean hasItem = false;
                    for (int j = 0; j < MyApplication.getTaxiIds().size(); j++) {
                        // Each known id is used as a regular expression that must match the whole
                        // taxiID. The first match ends the inner loop, so an item is recorded only
                        // once.
                        if (x.getString("taxiID").matches(MyApplication.getTaxiIds().get(j))) {
                            hasItem = true;
                            // Recorded before the add below, so shifts.size() is the position this
                            // item is about to take.
                            mShiftDates.add(new MyApplication.IntPair(shifts.size(), i));
                            break;
                        }
                    }
                    if (!hasItem) {
                        continue;
                    }

                    ShiftObjectListParams item = new ShiftObjectListParams();
                    // List item icon drawable
                    item.index = 2131230958;
                    String date = x.getString("startDate");
                    // Start and end values are parsed as fourteen-digit yyyyMMddHHmmss text and
                    // reformatted with the app's date-time pattern; an empty start value is left
                    // empty.
                    SimpleDateFormat output = new SimpleDateFormat(FormatUtils.dateTimeMinutesFormat());
                    if (!date.matches("")) {
                        SimpleDateFormat input = new SimpleDateFormat("yyyyMMddHHmmss");
                        try {
                            date = output.format(input.parse(date));
                        } catch (ParseException e) {
                            // Keep the raw value when it cannot be parsed
                        }
                    }
                    item.label = date;
                    date = x.getString("endDate");
                    // An empty endDate stays "". "InProgress" becomes the localized in-progress
                    // text.
                    if (date.matches("InProgress") || date.matches("")) {
                        if (date.matches("InProgress")) {
                            date = MyApplication.getAppContext().getResources().getString(R.string.in_progress);
                        }
                        item.description = date;
                    } else {
                        SimpleDateFormat input = new SimpleDateFormat("yyyyMMddHHmmss");
                        try {
                            date = output.format(input.parse(date));
                        } catch (ParseException e) {
                            // Keep the raw value when it cannot be parsed
                        }
                        item.description = date;
                    }

                    shifts.add(item);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
        MyApplication.setTimeRanges(mShiftDates);
    }

    /**
     * For an empty query, it stores the query and shows the full list through refreshList.
     * Otherwise it reloads the shifts and keeps each one whose label or description contains the
     * trimmed, lowercased query, then posts refreshRunnable to the UI thread. Any exception,
     * including one from a null activity, is printed and swallowed.
     */
    public void filterShifts(String searchQuery) {
        try {
            if (searchQuery.matches("")) {
                query = searchQuery;
                refreshList();
            } else {
                loadShifts();
                shiftsCopy.clear();
                shiftsCopy.addAll(shifts);
                query = searchQuery;
                filteredShifts.clear();
                for (int i = 0; i < shiftsCopy.size(); i++) {
                    // A shift is only considered when its label is at least eight characters
                    // longer than the query. A five-character query needs a label of 13 or more,
                    // and an empty label is never matched.
                    if (searchQuery.length() <= (shiftsCopy.get(i)).label.length() - 8) {
                        // Add all matching elements to the filtered list
                        if ((shiftsCopy.get(i)).label.toLowerCase().contains(searchQuery.toLowerCase().trim())) {
                            filteredShifts.add((shiftsCopy.get(i)));
                        } else if (!(shiftsCopy.get(i)).description.toLowerCase().contains(searchQuery.toLowerCase().trim())) {
                            continue;
                        } else {
                            filteredShifts.add(shiftsCopy.get(i));
                        }
                    }
                }
                getActivity().runOnUiThread(refreshRunnable);
                shiftsCopy.clear();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    Runnable refreshRunnable;

    /**
     * Empties query and the widget's text, then forgets the widget, so any later call only resets
     * query.
     */
    public void clearSearch() {
        query = "";
        if (searchView != null) {
            searchView.setIconifiedByDefault(true);
            searchView.setQuery(query, false);
            searchView.clearFocus();
            // Dropping the reference means the widget set up in onCreateOptionsMenu is no longer
            // reached from here.
            searchView = null;
        }
    }
}
