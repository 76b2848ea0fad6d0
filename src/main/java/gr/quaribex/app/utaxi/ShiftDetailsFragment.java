/*
 * Shows one shift's details as a list of label–value rows, built from the cached shifts response
 * held by MyApplication. onAttach binds the host activity as the trip and map listener, and
 * onCreate reads the money scale from the stats response. onCreateView builds the list, its empty
 * view and a footer image. onActivityCreated then calls populateDetails, which needs both listView
 * and decimalFactor to be set first. A row click or a footer image click passes the page index,
 * the taxi id and the shift id to the host via onShowTrip.
 */
package gr.quaribex.app.utaxi;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShiftDetailsFragment extends Fragment
{
    /**
     * index mirrors the "index" argument; decimalFactor is 10 raised to the stats "decimals" value
     * and divides raw money amounts.
     */
    private int index, decimalFactor = 1;
    private CircularImageView imageView;
    ListView listView;
    TextView emptyView;
    List<TextPair> details;
    OnTripButtonListener tripListener;
    MyApplication.IntCallback mapListener;


    /**
     * Builds details only if the selected shift's taxiID matches one of MyApplication's taxi ids;
     * otherwise details stays as it was, or empty, and the list shows its empty view.
     */
    private void populateDetails() {
        int inProg = 0;
        JSONObject shiftsJSObj = MyApplication.getShiftsResponse();
        JSONArray shiftsArray;
        try {
            shiftsArray = shiftsJSObj.getJSONArray("items");

            int i = getIndex();
            // Index i maps to a position in "items" through findShiftId(i - 1), so page 3 looks up
            // the time range whose first value is 2.
            JSONObject oneShift = shiftsArray.getJSONObject(findShiftId(i - 1 ));

            boolean found = false;
            for (int k = 0; k < MyApplication.getTaxiIds().size(); k++) {
                // Each known taxi id is applied as a regular expression to the whole taxiID
                // string, not compared as plain text.
                if (oneShift.getString("taxiID").matches(MyApplication.getTaxiIds().get(k))) {
                    found = true;
                    break;
                }
            }

            if (found) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                // The "Insika_2" preference defaults to true and only changes the label of the
                // driver row.
                boolean ikaIsSelected = prefs.getBoolean("Insika_2", true);
                details = new ArrayList<>();

                TextPair tp = new TextPair();

                Resources res = MyApplication.getAppContext().getResources();

                tp.setFirst(res.getString(R.string.shift_id));
                tp.setSecond(Long.toString(oneShift.getLong("shiftID")));

                // The shift id row must stay first, because the click handlers read
                // details.get(0).getSecond() as the shift id.
                details.add(tp);

                tp = new TextPair();
                if (ikaIsSelected) {
                    tp.setFirst(res.getString(R.string.driver_key));
                } else {
                    tp.setFirst(res.getString(R.string.shift_driver_id));
                }
                tp.setSecond(oneShift.getString("driverID"));
                details.add(tp);
                tp = new TextPair();
                tp.setFirst(res.getString(R.string.item_date_start));
                String str = oneShift.getString("startDate");
                SimpleDateFormat sdf_main = new SimpleDateFormat(FormatUtils.datePattern());
                // startDate is a 14-digit yyyyMMddHHmmss stamp; an empty string is shown as is,
                // and text that fails to parse is also shown unchanged.
                if (!str.matches("")) {
                    SimpleDateFormat sdf_prepend = new SimpleDateFormat("yyyyMMddHHmmss");
                    try {
                        str = sdf_main.format(sdf_prepend.parse(str));
                    } catch (ParseException e) {
                        // keep the raw value
                    }
                }
                tp.setSecond(str);
                details.add(tp);

                tp = new TextPair();
                tp.setFirst(res.getString(R.string.item_time_start));
                str = oneShift.getString("startDate");
                // The same start stamp is formatted a second time for the time row: a stamp ending
                // in 083000 shows as 08:30.
                sdf_main = new SimpleDateFormat("HH:mm");
                if (!str.matches("")) {
                    SimpleDateFormat sdf_prepend = new SimpleDateFormat("yyyyMMddHHmmss");
                    try {
                        str = sdf_main.format(sdf_prepend.parse(str));
                    } catch (ParseException e) {
                        // keep the raw value
                    }
                }
                tp.setSecond(str);
                details.add(tp);

                tp = new TextPair();
                tp.setFirst(res.getString(R.string.item_date_end));
                str = oneShift.getString("endDate");
                sdf_main = new SimpleDateFormat(FormatUtils.datePattern());
                // The literal "InProgress" end date is shown unchanged and sets inProg, which
                // replaces most of the totals below with the in_progress text.
                if (!str.matches("InProgress")) {
                    SimpleDateFormat sdf_prepend = new SimpleDateFormat("yyyyMMddHHmmss");
                    try {
                        str = sdf_main.format(sdf_prepend.parse(str));
                    } catch (ParseException e) {
                        // keep the raw value
                    }
                } else {
                    inProg = 1;
                }
                tp.setSecond(str);
                details.add(tp);

                tp = new TextPair();
                tp.setFirst(res.getString(R.string.item_time_end));
                str = oneShift.getString("endDate");
                sdf_main = new SimpleDateFormat("HH:mm");
                if (!str.matches("InProgress")) {
                    SimpleDateFormat sdf_prepend = new SimpleDateFormat("yyyyMMddHHmmss");
                    try {
                        str = sdf_main.format(sdf_prepend.parse(str));
                    } catch (ParseException e) {
                        // keep the raw value
                    }
                }
                tp.setSecond(str);
                details.add(tp);

                // Falls back to the euro sign when the stats response is missing or has no
                // "currency" field.
                String currency = "\u20ac";
                try {
                    JSONObject statsJSObj = MyApplication.getStatsResponse();
                    currency = statsJSObj.getString("currency");
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }

                tp = new TextPair();
                tp.setFirst(res.getString(R.string.shift_total_fare));
                // Money values are divided by decimalFactor; with decimals = 2, a totalFare of
                // 1250 shows as formatNumber(12.5) followed by the currency.
                tp.setSecond(inProg == 1 ? res.getString(R.string.in_progress) : FormatUtils.formatNumber(oneShift.getDouble("totalFare") / decimalFactor) + " " + currency);
                details.add(tp);

                tp = new TextPair();
                tp.setFirst(res.getString(R.string.shift_total_supplements));
                tp.setSecond(inProg == 1 ? res.getString(R.string.in_progress) : FormatUtils.formatNumber(oneShift.getDouble("totalSupplements") / decimalFactor) + " " + currency);
                details.add(tp);

                tp = new TextPair();
                tp.setFirst(res.getString(R.string.shift_total_trips));
                tp.setSecond(inProg == 1 ? res.getString(R.string.in_progress) : Integer.toString(oneShift.getInt("totalTrips")));
                details.add(tp);

                tp = new TextPair();
                tp.setFirst(res.getString(R.string.item_total_km));
                // Distances are divided by 1000.0, so 12345 is passed to formatNumber as 12.345.
                tp.setSecond(inProg == 1 ? res.getString(R.string.in_progress) : FormatUtils.formatNumber(oneShift.getDouble("totalDistance") / 1000.0));
                details.add(tp);

                tp = new TextPair();
                tp.setFirst(res.getString(R.string.shift_total_between_km));
                // The free-km-between-shifts row is shown even while the shift is in progress.
                tp.setSecond(FormatUtils.formatNumber(oneShift.getDouble("freeKmBetweenShifts") / 1000.0));
                details.add(tp);

                tp = new TextPair();
                tp.setFirst(res.getString(R.string.shift_total_hired_km));
                tp.setSecond(inProg == 1 ? res.getString(R.string.in_progress) : FormatUtils.formatNumber(oneShift.getDouble("totalOccKm") / 1000.0));
                details.add(tp);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        try {
            if (details == null)
                details = new ArrayList<>();

            // The adapter gets a copy of details, so removing the shift id row inside the adapter
            // leaves details.get(0) intact for the click handlers.
            listView.setAdapter(new DetailsAdapter(getActivity(), new ArrayList<>(details), R.layout.fragment_shift));
            listView.setClickable(false);

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {
                    // Every row click reports the same trip, whichever position was tapped.
                    tripListener.onShowTrip(index, getTaxiId(), details.get(0).getSecond());
                }
            });


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Caches a row's two text views on the recycled view through setTag, so they are not looked up
     * again on each bind.
     */
    static class ViewHolder {
        TextView titleView;
        TextView valueView;
    }

    private class DetailsAdapter extends ArrayAdapter<TextPair> {

        private Context context;
        private List<TextPair> items;

        public DetailsAdapter(Context context, List<TextPair> objects, int layout)
        {
            super(context, layout, objects);
            this.context = context;
            this.items = objects;
            // the shift id row is not listed
            for (int i = 0; i < items.size(); i++) {
                // The shift id row is found by its label text and removed, and only the first
                // match is removed.
                if (items.get(i).getFirst().matches(getResources().getString(R.string.shift_id))) {
                    this.items.remove(i);
                    break;
                }
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            try {
                ViewHolder holder;
                if (convertView == null) {
                    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    convertView = inflater.inflate(MyApplication.getAppContext().getResources().getLayout(R.layout.list_item_shift_details), parent, false);
                    holder = new ViewHolder();
                    holder.titleView = convertView.findViewById(R.id.textViewType);
                    holder.valueView = convertView.findViewById(R.id.textViewData);
                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }

                TextPair one = items.get(position);
                // A row whose title equals the show_map text is made non-clickable, and every
                // other row is made clickable again, because views are recycled.
                if (position >= 0)
                    if (items.get(position).first.matches(MyApplication.getAppContext().getResources().getString(R.string.show_map)))
                        convertView.setClickable(false);
                    else
                        convertView.setClickable(true);

                holder.titleView.setText(one.getFirst());
                if (one.getSecond().matches(MyApplication.getAppContext().getResources().getString(R.string.show_map)))
                    holder.valueView.setTextColor(Color.BLUE);
                holder.valueView.setText(one.getSecond());
            } catch (Exception e) {
                e.printStackTrace();
            }
            return convertView;
        }

    }

    public interface OnTripButtonListener {
        void onShowTrip(int index, String taxiId, String id);
    }

    /**
     * Returns the second value of the first time range whose first value equals i; if nothing
     * matches, or the lookup throws, it returns 0, the first shift.
     */
    private int findShiftId (int i) {
        ArrayList<MyApplication.IntPair> times = MyApplication.getTimeRanges();

        try {
            for (int k = 0; k < times.size(); k++)
                if (times.get(k).getFirst() == i)
                    return times.get(k).getSecond();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    public static ShiftDetailsFragment newInstance(int index, String taxiID) {
        ShiftDetailsFragment f = new ShiftDetailsFragment();
        Bundle args = new Bundle();
        args.putInt("index", index);
        args.putString("taxiID", taxiID);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        populateDetails();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement both callback interfaces; if it does not, attaching
            // throws a ClassCastException naming the activity.
            tripListener = (OnTripButtonListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnTripBtnListener");
        }
        try {
            mapListener = (MyApplication.IntCallback) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnShowMapListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no saved state, index starts at 0; getIndex later overwrites it from the arguments.
        if (savedInstanceState == null) {
            index = 0; // First time
        }
        try {
            JSONObject statsJSObj = MyApplication.getStatsResponse();
            // If the stats response is missing or has no "decimals" field, decimalFactor keeps its
            // initial 1 and amounts are shown unscaled; a value of 3 gives 1000.
            int decimals = statsJSObj.getInt("decimals");
            decimalFactor = 1;
            if (decimals > 0)
                for (int i = 0; i < decimals; i++)
                    decimalFactor *= 10;
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(MyApplication.getAppContext().getResources().getLayout(R.layout.fragment_shift), container, false);
        View view2 = inflater.inflate(MyApplication.getAppContext().getResources().getLayout(R.layout.view_empty_list_details), container, false);
        listView = v.findViewById(R.id.listViewShiftDetails);
        emptyView = view2.findViewById(R.id.empty_view);
        LinearLayout layout = v.findViewById(R.id.shift_details_layout);
        // The empty view is added at the top of the same layout as the list, so the list can show
        // it when it has no rows.
        layout.addView(emptyView, 0);
        listView.setEmptyView(emptyView);
        // The footer holds the image that also opens the trip; it is attached through
        // addFooterView and is not an adapter row.
        LinearLayout ll = (LinearLayout) inflater.inflate(MyApplication.getAppContext().getResources().getLayout(R.layout.list_shifts_details_footer_view), null);
        imageView = ll.findViewById(R.id.imageView_shift_details);
        listView.addFooterView(ll);
        imageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View t) {
                tripListener.onShowTrip(index, getTaxiId(), details.get(0).getSecond());
            }
        });

        getIndex();

        return v;
    }

    /**
     * Refreshes index from the "index" argument, defaulting to 0, and returns it.
     */
    public int getIndex() {
        if (getArguments() != null)
            index = getArguments().getInt("index", 0);
        return index;
    }

    /**
     * Returns the "taxiID" argument, or "" when there are no arguments or no such key.
     */
    public String getTaxiId() {
        String id = "";
        Bundle b = getArguments();
        if (b != null) {
            String str = getArguments().getString("taxiID");
            if (str != null)
                id = str;
        }
        return id;
    }
}
