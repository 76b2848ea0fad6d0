/*
 * Shows the trip history from the profile's items array as an animated list, one row per item in
 * array order, and lets the host activity react to taps and open a break editor by long press.
 * onCreateView inflates the list, adds an empty-state view and calls loadTrips, which turns each
 * item's tripType into a label, an icon and enabled/selected flags, then wraps the row adapter in
 * a swing-in animation adapter. A long press on an approved break row stores its position in
 * selectedIndex and opens the context menu; choosing edit reads that same index back from the
 * profile, so rows and items must stay aligned.
 */
package gr.quaribex.app.utaxi;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.nhaarman.listviewanimations.swinginadapters.AnimationAdapter;
import com.nhaarman.listviewanimations.swinginadapters.prepared.SwingBottomInAnimationAdapter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TripListFragment extends Fragment {

    private AnimationAdapter listAdapter;
    TripAdapter tripAdapter;
    List<TripObjectItem> trips;
    ListView tripListView;

    TripSelectionListener listener;
    private final int editMenuId = 1;
    private int selectedIndex =-1;


    /**
     * Stores the taxi id under taxiID, the key getTaxiId reads back.
     */
    public static TripListFragment newInstance(int index, String taxiId) {

        TripListFragment fragment = new TripListFragment();
        Bundle args = new Bundle();
        args.putInt("index", index);
        args.putString("taxiID",taxiId);

        fragment.setArguments(args);
        return fragment;
    }



    public interface TripSelectionListener {
        void onTripSelected(int index);
    }

    /**
     * The host activity must implement TripSelectionListener; any other activity fails here with a
     * ClassCastException naming it.
     */
    @Override
    public void onAttach(Activity a) {
        super.onAttach(a);
        try {
            listener = (TripSelectionListener) a;
        } catch (ClassCastException e) {
            throw new ClassCastException(a.toString() + " must implement OnTripSelectedListener");
        }
    }


    /**
     * Rebuilds trips from scratch on each call. A null profile, a missing items array or a missing
     * tripType or payedFare key aborts the whole load into the catch blocks below, and since the
     * adapter is built only after the loop, the list then keeps whatever adapter it had before.
     */
    private void loadTrips(){
        trips = new ArrayList<TripObjectItem>();
        JSONObject tripArray = MyApplication.getProfile();
        Resources res = MyApplication.getAppContext().getResources();
        try {
            JSONArray tripItems = tripArray.getJSONArray("items");

            for (int i = 0; i < tripItems.length(); i++) {
                JSONObject item = tripItems.getJSONObject(i);

                TripObjectItem trip = new TripObjectItem();

                String label = null;
                // "position" holds the drawable resource id of the row icon
                trip.position = 2131230958;
                // matches compares whole strings here because the literals hold no pattern
                // symbols. With payedFare 1 the flat-extra text is appended and the row is enabled
                // only if payedFareLocked is 1; payedFare 1 with payedFareLocked 0 gives a
                // disabled row. ShiftStart, ShiftEnd and unknown types keep the default icon set
                // above.
                if(item.getString("tripType").matches("trips") || item.getString("tripType").matches("Trip")){
                    trip.position = 2131230973;
                    label = res.getString(R.string.type_trip);
                    if (item.getInt("payedFare") == 1){
                        label += " "+ res.getString(R.string.type_trip_extra_flat);
                        if (item.getInt("payedFareLocked") == 1){
                            trip.enabled = true;
                        }else{
                            trip.enabled = false;
                        }
                    }
                }else if(item.getString("tripType").matches("EmptyTrip")){
                    label = res.getString(R.string.type_empty);
                    trip.position = 2131230921;
                }else if(item.getString("tripType").matches("EmptyTripBS")){
                    label = res.getString(R.string.type_empty_bs);
                    trip.position = 2131230921;
                }else if(item.getString("tripType").matches("SpecialTrip")){
                    label = res.getString(R.string.type_special);
                    trip.position = 2131230921;
                }else if(item.getString("tripType").matches("PowerFail")){
                    label = res.getString(R.string.type_power_fail);
                    trip.position = 2131230954;
                }else if(item.getString("tripType").matches("CustomTrip")){
                    label = res.getString(R.string.type_custom_trip);
                    trip.position = 2131230973;
                    trip.enabled = true;
                }else if(item.getString("tripType").matches("Break")){
                    label = res.getString(R.string.type_break);
                    trip.position = 2131230912;
                    try {
                        // opt returns null only for an absent key, so such breaks keep default
                        // flags; nonzero marks the row selected and disabled, zero leaves it
                        // enabled, and a JSON null fails getInt and is caught below.
                        if (item.opt("breakApproved") != null) {
                            trip.setSelected(item.getInt("breakApproved") != 0);
                            trip.enabled = item.getInt("breakApproved") == 0;
                        }
                    }catch (JSONException e){
                        e.printStackTrace();
                    }catch (Exception e){
                        // other failures are ignored, the item is still listed
                    }
                }else if(item.getString("tripType").matches("BreakAuto") || item.getString("tripType").matches("Auto Break")){
                    label = res.getString(R.string.type_break_auto);
                    trip.position = 2131230912;
                }else if(item.getString("tripType").matches("TaximeterLock")){
                    label = res.getString(R.string.type_lock);
                    trip.position = 2131230972;
                }else if(item.getString("tripType").matches("ShiftStart")) {
                    label = res.getString(R.string.type_shift_start);
                }else if(item.getString("tripType").matches("ShiftEnd")){
                    label = res.getString(R.string.type_shift_end);
                }else if(item.getString("tripType").matches("ShiftOff")) {
                    label = res.getString(R.string.type_shift_off);
                    trip.position = 2131230957;
                }else { label = item.getString("tripType"); }
                trip.label = label;
                trips.add(trip);

            }
            try {
                tripAdapter = new TripAdapter(getActivity(), trips, R.layout.fragment_trip_list);
                // Each load binds a new binder to the new adapter and list view.
                if (listAdapter != null) {
                    listAdapter.reset();
                    listAdapter = null;
                }
                // listAdapter is always null here, so a new wrapper is built on every load;
                // setAbsListView runs before setAdapter so the animation adapter is tied to this
                // list.
                if (!(listAdapter instanceof SwingBottomInAnimationAdapter)) {
                    listAdapter = new SwingBottomInAnimationAdapter(tripAdapter);
                    listAdapter.setAbsListView(tripListView);
                }
                tripListView.setAdapter(listAdapter);
            }catch (Exception e){
                e.printStackTrace();
            }

            // Taps are forwarded as index + 1, so the first row reports 1.
            tripListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
                @Override
                public void onItemClick(AdapterView<?> arg0, View arg1, int index, long arg3) {
                    listener.onTripSelected(index + 1);
                }
            });
            tripListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                    // Returning true consumes the press and no menu opens. Only a row whose label
                    // matches the break text and whose selected flag is set, meaning breakApproved
                    // was nonzero, falls through.
                    if (!(trips.get(position).label.matches(getString(R.string.type_break))) || !(trips.get(position).selected)) {

                        return true;
                    }
                    else{
                        // Returning false lets the list go on to open the context menu just
                        // registered.
                        selectedIndex = position;
                        registerForContextMenu(tripListView);
                        return false;
                    }
                }

            });

        }catch (JSONException e){
            e.printStackTrace();
        }catch (NullPointerException e){
            e.printStackTrace();
        }
        catch (Exception e){
            e.printStackTrace();
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                   Bundle savedInstanceState) {

        View rootView = inflater.inflate(MyApplication.getAppContext().getResources().getLayout(R.layout.fragment_trip_list), container, false);
        tripListView = (ListView)rootView.findViewById(R.id.listViewTrip);
        // Clears the image of each row sent to the scrap heap, so a recycled view does not keep
        // showing the previous bitmap.
        tripListView.setRecyclerListener(new AbsListView.RecyclerListener() {
            @Override
            public void onMovedToScrapHeap(View view) {
                ImageView triplistPhoto = (ImageView) view.findViewById(R.id.trip_image);
                triplistPhoto.setImageBitmap(null);
            }
        });
        View pl = inflater.inflate(MyApplication.getAppContext().getResources().getLayout(R.layout.view_empty_list_details), container, false);
        TextView empty_view = (TextView) pl.findViewById(R.id.empty_view);

        RelativeLayout tripLayout = (RelativeLayout)rootView.findViewById(R.id.layouttriplist);
        // Inserted at child index 0 so later children draw above it; setEmptyView shows it only
        // while the adapter has no rows.
        tripLayout.addView(empty_view, 0);

        tripListView.setEmptyView(empty_view);
        // Runs after tripListView is assigned, because loadTrips binds the adapter and listeners
        // to it.
        loadTrips();

        return rootView;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        menu.setHeaderTitle(MyApplication.getAppContext().getResources().getString(R.string.fragment_trip_list_context_title));
        // The single entry carries editMenuId, the id onContextItemSelected checks.
        menu.add(0,editMenuId,0,MyApplication.getAppContext().getResources().getString(R.string.fragment_trip_list_context_edit));
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getItemId() == editMenuId) {
            try {
                // The Runnable is called directly on the current thread, not posted, so the intent
                // is built synchronously.
                new Runnable() {
                    @Override
                    public void run() {
                        JSONObject item2 = MyApplication.getProfile();
                        try {
                            JSONArray event = item2.getJSONArray("items");
                            // Indexes the profile items directly, valid because loadTrips adds one
                            // row per item in order; if the profile changed since loading, a
                            // different item is read.
                            JSONObject data = event.getJSONObject(selectedIndex);
                            Intent intent = new Intent(getActivity(), EditBreakActivity.class);
                            // A missing key such as breakComment or tripID throws JSONException
                            // and no editor is started.
                            intent.putExtra("comments", data.getString("breakComment"));
                            intent.putExtra("tripId", data.getString("tripID"));
                            intent.putExtra("startDate", data.getString("startDate"));
                            intent.putExtra("endDate", data.getString("endDate"));
                            intent.putExtra("breakApproved", data.getInt("breakApproved"));
                            intent.putExtra("breakTime", data.getString("breakTime"));
                            intent.putExtra("taxiId", getTaxiId());
                            // Started through the host activity, so the 2001 result is delivered
                            // to the activity's onActivityResult.
                            getActivity().startActivityForResult(intent, 2001);

                        }catch (JSONException e) {
                            e.printStackTrace();

                        }catch (Exception e){
                            e.printStackTrace();

                        }
                    }
                }.run();
            }catch (IllegalStateException e) {
                e.printStackTrace();

            }catch (Exception e){
                e.printStackTrace();

            }
        }
        // Returns the base class result even after the edit entry was handled.
        return super.onContextItemSelected(item);
    }

    /**
     * Returns an empty string, not null, when arguments are absent or lack taxiID.
     */
    public String getTaxiId(){
        Bundle arg = getArguments();
        String taxiId = "";
        if(arg != null)
            taxiId = getArguments().getString("taxiID") != null ? getArguments().getString("taxiID"): "";
        return taxiId;
    }

}
