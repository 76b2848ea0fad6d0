/*
 * Shows taxi statistics for one chosen measure under a week, month, year or range filter picked
 * with four toggle buttons. Each choice replaces the child fragment in content_frame_stat: a
 * StatisticsGraphFragment given a start and end time string for the first three, or a
 * DriverStatsFragment for range. The child's result comes back through onActivityResult and fills
 * a two-row best and worst driver list. The filter and radioId fields are shared by the click
 * handlers, selectRadio and the save and restore code. The menu items and selectRadio switch views
 * only by calling performClick on a button, so every change runs through the same click handlers.
 * onCreateView puts the action bar into list navigation, and onDestroyView puts it back to
 * standard mode.
 */
package gr.quaribex.app.utaxi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

public class StatisticsFragment extends Fragment {

    public static final String TAG = StatisticsFragment.class
            .getSimpleName();

    private static StatisticsFragment instance;

    private View rootView;

    private ListView statsListView;
    private DriverAdapter driverAdapter;
    private List<TaxiSummary> drivers;
    private ArrayAdapter<CharSequence> spinnerAdapter;
    /**
     * Set in onAttach, which runs before onCreateView, so it is non-null when onCreateView calls
     * onStatisticsLoaded.
     */
    OnStatisticsLoadedListener listener;
    /**
     * Static, so it is shared by every instance. onCreate sets it to true whenever there is no
     * saved state.
     */
    private static boolean firstLaunch = false;
    private CharSequence[] radioTitles;
    /**
     * A power of ten built in onCreate from the "decimals" value of the statistics response.
     */
    private int decimalFactor = 1;
    private ToggleButton weekButton;
    private ToggleButton monthButton;
    private ToggleButton yearButton;
    private ToggleButton rangeButton;
    // expandable list for radio stats
    HashMap<String, List<String>> statsMap;
    AnimatedExpandableListView expandableList;

    /**
     * The ordinals 0 to 3 are what onSaveInstanceState writes under "filter_id", what the child
     * fragments receive, and what the switches in onCreateView map back. Reordering the constants
     * would change all three.
     */
    private enum StatsFilter {WEEK, MONTH, YEAR, RANGE}

    /**
     * Stays null until onCreateView picks a filter. selectRadio switches on it, and a switch on a
     * null enum throws NullPointerException, so selectRadio must only run after the view is
     * created.
     */
    private StatsFilter filter = null;

    /**
     * -1 means no filter is waiting. Values 0 to 3 are read in onCreateView as the StatsFilter
     * ordinals.
     */
    private int pendingFilter = -1;

    /**
     * When true, onDestroyView cancels any network requests tagged with requestTag.
     */
    private boolean requestPending = false;

    /**
     * The tag passed to cancelPendingRequests in onDestroyView.
     */
    private final String requestTag = "json_obj_req_statistics";

    // Container Activity must implement this interface
    public interface OnStatisticsLoadedListener {
        void onStatisticsLoaded();
    }

    /**
     * Fails at attach time with a ClassCastException if the host does not implement
     * OnStatisticsLoadedListener, so a wrong host is caught before any view is built.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Verify that the host activity implements the callback interface
        try {
            // Keep the host as listener so we can send events to it
            listener = (OnStatisticsLoadedListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString()
                    + " must implement OnStatisticsFragmentLoadedListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        if (savedInstanceState == null)
            firstLaunch = true;

        // Without this the framework would not call onCreateOptionsMenu or onOptionsItemSelected
        // for this fragment.
        setHasOptionsMenu(true);
        // A retained fragment keeps this object, and with it filter, radioId and pendingFilter,
        // across activity recreation. onCreate does not run again on such a re-attach.
        setRetainInstance(true);
        try {
            // decimalFactor becomes 10 to the power of "decimals", e.g. 2 gives 100; zero or a
            // negative value gives 1. If the response is null or lacks the key, the exception is
            // logged and decimalFactor keeps its old value, 1 on a new instance.
            int decimals = MyApplication.getStatsResponse()
                    .getInt("decimals");
            // Reset before the loop so the factor is not multiplied again on top of an old value.
            // For example, decimals 3 gives 10, then 100, then 1000.
            decimalFactor = 1;
            if (decimals > 0) {
                for (int i = 0; i < decimals; i++) {
                    decimalFactor *= 10;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_statistics, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflates from the application context's resources rather than the inflater's own.
        Resources r = MyApplication.getAppContext().getResources();
        View view = inflater.inflate(
                r.getLayout(R.layout.fragment_statistics), container,
                false);
        rootView = view;
        statsListView = (ListView) view
                .findViewById(R.id.listStatistics);
        statsListView.setClickable(false);

        expandableList = (AnimatedExpandableListView) rootView.findViewById(R.id.listViewRadioStats);
        ArrayList<String> child = new ArrayList<>();
        String dummy = "0";
        child.add(dummy);
        statsMap = new HashMap<>();
        statsMap.put("test", child);
        ArrayList<String> parents = new ArrayList<String>();
        parents.add("test");

        // radioId comes back from the "radio_id" key that onSaveInstanceState writes. Without
        // saved state it starts at 1, the first case in selectRadio.
        if (savedInstanceState != null) {
            radioId = savedInstanceState.getInt("radio_id");
        } else
            radioId = 1;
        weekButton = (ToggleButton) rootView.findViewById(R.id.button_stat_week);
        weekButton.setOnClickListener(new View.OnClickListener() {
            // Captured once, when the listener object is created.
            boolean wasChecked = weekButton.isChecked();

            @Override
            public void onClick(View v) {
                if (!wasChecked) {
                    filter = StatsFilter.WEEK;
                    weekButton.setChecked(!wasChecked);
                    monthButton.setChecked(wasChecked);
                    yearButton.setChecked(wasChecked);
                    rangeButton.setChecked(wasChecked);
                    // change fragment to reflect filter change
                    try {
                        // Both bounds are local times in the yyyyMMddHHmmss format built by the
                        // helper methods below.
                        String from = getLastWeekStart();
                        String to = getTodayEnd();
                        Fragment fragment = StatisticsGraphFragment.newInstance(
                                radioId, from, to, filter.ordinal());
                        Bundle args = fragment.getArguments();
                        // Copies this fragment's "options_number" into the child's arguments. If
                        // this fragment had no arguments, the resulting exception is caught and
                        // printed below, and no transaction is made.
                        args.putInt("options_number", getArguments().getInt("options_number"));
                        fragment.setArguments(args);
                        // The child hands its best and worst driver to this fragment's
                        // onActivityResult, with request code 1.
                        FragmentTransaction ft = getChildFragmentManager()
                                .beginTransaction();
                        // replace removes whatever child is in content_frame_stat, so only one
                        // filter view is shown at a time.
                        ft.replace(R.id.content_frame_stat,
                                fragment);
                        // commit schedules the transaction, so the child is attached later on the
                        // main thread and not at this point.
                        ft.commit();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        });
        monthButton = (ToggleButton) rootView.findViewById(R.id.button_stat_month);
        monthButton.setOnClickListener(new View.OnClickListener() {
            boolean wasChecked = monthButton.isChecked();

            @Override
            public void onClick(View v) {
                if (!wasChecked) {
                    filter = StatsFilter.MONTH;
                    weekButton.setChecked(wasChecked);
                    monthButton.setChecked(!wasChecked);
                    yearButton.setChecked(wasChecked);
                    rangeButton.setChecked(wasChecked);
                    // change fragment to reflect filter change
                    try {
                        // The month view runs from midnight one month back to the end of today.
                        String from = getLastMonthStart();
                        String to = getTodayEnd();
                        Fragment fragment = StatisticsGraphFragment.newInstance(
                                radioId, from, to, filter.ordinal());
                        Bundle args = fragment.getArguments();
                        args.putInt("options_number", getArguments().getInt("options_number"));
                        fragment.setArguments(args);
                        FragmentTransaction ft = getChildFragmentManager()
                                .beginTransaction();
                        ft.replace(R.id.content_frame_stat,
                                fragment);
                        ft.commit();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        });
        yearButton = (ToggleButton) rootView.findViewById(R.id.button_stat_year);
        yearButton.setOnClickListener(new View.OnClickListener() {
            boolean wasChecked = yearButton.isChecked();

            @Override
            public void onClick(View v) {
                if (!wasChecked) {
                    filter = StatsFilter.YEAR;
                    weekButton.setChecked(wasChecked);
                    monthButton.setChecked(wasChecked);
                    yearButton.setChecked(!wasChecked);
                    rangeButton.setChecked(wasChecked);
                    // change fragment to reflect filter change
                    try {
                        // The year view runs from midnight on the same date one year back to the
                        // end of today.
                        String from = getLastYearStart();
                        String to = getTodayEnd();
                        Fragment fragment = StatisticsGraphFragment.newInstance(
                                radioId, from, to, filter.ordinal());
                        Bundle args = fragment.getArguments();
                        args.putInt("options_number", getArguments().getInt("options_number"));
                        fragment.setArguments(args);
                        FragmentTransaction ft = getChildFragmentManager()
                                .beginTransaction();
                        ft.replace(R.id.content_frame_stat,
                                fragment);
                        ft.commit();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        });

        rangeButton = (ToggleButton) rootView.findViewById(R.id.button_stat_range);
        rangeButton.setOnClickListener(new View.OnClickListener() {
            boolean wasChecked = rangeButton.isChecked();

            @Override
            public void onClick(View v) {
                if (!wasChecked) {
                    filter = StatsFilter.RANGE;
                    weekButton.setChecked(wasChecked);
                    monthButton.setChecked(wasChecked);
                    yearButton.setChecked(wasChecked);
                    rangeButton.setChecked(!wasChecked);
                    // change fragment to reflect filter change
                    try {
                        // The range view needs no date bounds, so it gets only the radio id and
                        // the filter ordinal.
                        Fragment fragment = DriverStatsFragment.newInstance(radioId, filter.ordinal());
                        Bundle args = fragment.getArguments();
                        args.putInt("options_number", getArguments().getInt("options_number"));
                        fragment.setArguments(args);
                        FragmentTransaction ft = getChildFragmentManager()
                                .beginTransaction();
                        ft.replace(R.id.content_frame_stat, fragment);
                        ft.commit();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        // restore the saved filter, unknown ids leave the current one
        if (savedInstanceState != null) {
            // onSaveInstanceState writes "filter_id" only when filter is non-null, but getInt
            // returns 0 for a missing key. A bundle saved with no filter therefore restores WEEK.
            switch (savedInstanceState.getInt("filter_id")) {
                case 0:
                    filter = StatsFilter.WEEK;
                    break;
                case 1:
                    filter = StatsFilter.MONTH;
                    break;
                case 2:
                    filter = StatsFilter.YEAR;
                    break;
                case 3:
                    filter = StatsFilter.RANGE;
                    break;
            }
        }
        // A pending filter is applied only while filter is still null, so a filter restored from
        // the bundle or kept by the retained instance takes precedence. pendingFilter is cleared
        // afterwards so it is used once.
        if (pendingFilter != -1) {
            switch (pendingFilter) {
                case 0:
                    if (filter == null) {
                        weekButton.setChecked(true);
                        filter = StatsFilter.WEEK;
                    }
                    break;
                case 1:
                    if (filter == null) {
                        monthButton.setChecked(true);
                        filter = StatsFilter.MONTH;
                    }
                    break;
                case 2:
                    if (filter == null) {
                        yearButton.setChecked(true);
                        filter = StatsFilter.YEAR;
                    }
                    break;
                case 3:
                    if (filter == null) {
                        rangeButton.setChecked(true);
                        filter = StatsFilter.RANGE;
                    }
                    break;

            }
            pendingFilter = -1;
        } else if (filter == null) {
            radioId = 1;
            weekButton.setChecked(true);
            filter = StatsFilter.WEEK;
        }
        // Runs every time the view is created, including after recreation, and not just the first
        // time.
        listener.onStatisticsLoaded();

        if(getArguments() != null) {
            int statsId = getArguments().getInt("options_number");
            // statsId indexes the drawer titles array. It defaults to 0 when the key is absent,
            // and an index past the array's end throws.
            String statsTitle = getResources().getStringArray(R.array.drawer_options_array_titles)[statsId];
            getActivity().setTitle(statsTitle);
            // The host must be a MainActivity here. onAttach only checks for the listener
            // interface.
            ActionBar bar = ((MainActivity) getActivity()).getMainActionBar();
            if (bar != null) {
                bar.setIcon(getResources().getDrawable(R.drawable.ic_down_dark));
                bar.setDisplayShowTitleEnabled(false);
                bar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
                // Must run before the adapter is built, because the adapter takes radioTitles as
                // its data.
                loadRadioTitles();
                spinnerAdapter = new ArrayAdapter<CharSequence>(getActivity(),
                        android.R.layout.simple_spinner_dropdown_item, radioTitles);
                bar.setListNavigationCallbacks(spinnerAdapter, ((MainActivity) getActivity()).
                        createNavigationListener(bar));
            }
        }
        return rootView;
    }

    /**
     * Builds a two-item list: the best driver first and the worst second, which is the order
     * DriverAdapter labels by position. A missing value extra gives 0 and a missing code gives
     * null. A new adapter replaces the old one on each result.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 1 is the request code the child fragments pass with their results.
        if (requestCode == 1) {

            if (resultCode == Activity.RESULT_OK && data != null) {
                // show the best and worst driver returned by the child fragment
                drivers = new ArrayList<TaxiSummary>();
                TaxiSummary tx = new TaxiSummary();
                tx.code = data
                        .getStringExtra("fragment_best_driver");
                tx.amount = data.getDoubleExtra(
                        "fragment_best_driver_value", 0);
                drivers.add(tx);
                tx = new TaxiSummary();
                tx.code = data
                        .getStringExtra("fragment_worst_driver");
                tx.amount = data.getDoubleExtra(
                        "fragment_worst_driver_value", 0);
                drivers.add(tx);
                driverAdapter = new DriverAdapter(getActivity(),
                        drivers, R.layout.fragment_best_driver_tabs);
                statsListView.setAdapter(driverAdapter);

            }

        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    private int radioId = -1;

    /**
     * Gives the fragment an empty argument bundle, so getArguments() is non-null and
     * getInt("options_number") reads 0 unless the key is added later.
     */
    public static StatisticsFragment newInstance(int sectionNumber, String s) {
        StatisticsFragment fragment = new StatisticsFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        // instance holds the most recently created fragment.
        instance = fragment;
        return fragment;
    }

    /**
     * Undoes the action bar changes made in onCreateView: it clears the subtitle, shows the title
     * again and leaves list navigation. The host is again assumed to be a MainActivity.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (requestPending) {
            Log.d(TAG, "cancelling request");
            MyApplication.getInstance().cancelPendingRequests(requestTag);
        }
        requestPending = false;
        ActionBar bar = ((MainActivity) getActivity()).getMainActionBar();
        if (bar != null) {
            bar.setSubtitle(null);
            bar.setHomeButtonEnabled(true);
            bar.setDisplayShowTitleEnabled(true);
            bar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        }
    }

        /**
         * Each filter entry clicks the matching toggle button, so the menu and the buttons share
         * one code path. The null checks cover a menu selection that arrives before onCreateView
         * has found the buttons.
         */
        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            switch (item.getItemId()) {
                case android.R.id.home:
                    getActivity().onBackPressed();

                    return true;
                case R.id.menu_week:
                    if (weekButton != null) {
                        weekButton.performClick();
                    }
                    return true;
                case R.id.menu_month:
                    if (monthButton != null) {
                        monthButton.performClick();
                    }
                    return true;
                case R.id.menu_year:
                    if (yearButton != null) {
                        yearButton.performClick();
                    }
                    return true;
                case R.id.menu_range:
                    if (rangeButton != null) {
                        rangeButton.performClick();
                    }
                    return true;
                default:
                    return super.onOptionsItemSelected(item);
            }
        }

        /**
         * Saves the filter ordinal and radioId, which onCreateView reads back under the same keys.
         */
        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            if (filter != null)
                outState.putInt("filter_id", filter.ordinal());
            // save the current radio id
            outState.putInt("radio_id", radioId);
        }

        /**
         * Renders the best and worst rows built in onActivityResult. getResources() here resolves
         * to the enclosing fragment, so rows can only be drawn while the fragment is attached.
         */
        public class DriverAdapter extends ArrayAdapter<TaxiSummary> {

            private Context context;
            private List<TaxiSummary> drivers;

            public DriverAdapter(Context context, List<TaxiSummary> drivers, int resource) {
                super(context, resource, drivers);
                this.context = context;
                this.drivers = drivers;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                ViewHolder viewHolder = null;
                try {

                    // Standard view-holder reuse: a new row is inflated and its four text views
                    // are looked up once, then stored as the tag. Recycled rows read the holder
                    // back from that tag.
                    if (convertView == null) {
                        LayoutInflater inflater = (LayoutInflater) this.context
                                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        Resources r = MyApplication.getAppContext().getResources();
                        convertView = inflater.inflate(
                                r.getLayout(R.layout.list_item_brief_stats), parent,
                                false);
                        // start of block to create view holders
                        viewHolder = new ViewHolder();
                        viewHolder.typeLabel = (TextView) convertView
                                .findViewById(R.id.textViewType);
                        viewHolder.secondLabel = (TextView) convertView
                                .findViewById(R.id.textViewType2);
                        viewHolder.typeValue = (TextView) convertView
                                .findViewById(R.id.textViewTypeValue);
                        viewHolder.secondValue = (TextView) convertView
                                .findViewById(R.id.textViewTypeValue2);
                        convertView.setTag(viewHolder);
                        // end of block to create view holders
                    } else {
                        viewHolder = (StatisticsFragment.ViewHolder) convertView.getTag();
                    }

                    // Row labels depend only on position, so the list must keep the best driver
                    // first.
                    if (position == 0) {
                        // first item is the best driver
                        viewHolder.typeLabel.setText(getResources().getString(
                                R.string.best_ratio));
                    } else {
                        // other items show the worst driver
                        viewHolder.typeLabel.setText(getResources().getString(
                                R.string.worst_ratio));
                    }
                    // The amount is formatted by FormatUtils.formatNumber and, like the code
                    // below, prefixed with a space to separate it from its label.
                    viewHolder.typeValue.setText(" " + FormatUtils.formatNumber(drivers.get(position).getAmount()));
                    viewHolder.secondLabel.setText(getResources().getString(
                            R.string.shift_driver_id));
                    viewHolder.secondValue.setText(" " + drivers.get(position).getCode());


                } catch (Exception ex) {
                    // Any exception while binding is printed, and the possibly half-filled row is
                    // still returned.
                    ex.printStackTrace();
                }
                return convertView;
            }

        }

        private class ViewHolder {
            public TextView typeLabel;
            public TextView typeValue;
            public TextView secondLabel;
            public TextView secondValue;

        }

        /**
         * Returns 23:59:59 of the current local day as 14 digits, so the string always ends in
         * 235959. The millisecond field does not appear in the format.
         */
        public String getTodayEnd() {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.HOUR_OF_DAY, 23);
            calendar.set(Calendar.MINUTE, 59);
            calendar.set(Calendar.SECOND, 59);
            calendar.set(Calendar.MILLISECOND, 0);
            return sdf.format(calendar.getTime());
        }

        /**
         * The month field is set to one less than now. In January that gives -1, which the lenient
         * Calendar rolls to December of the previous year. The day of month is kept, so day 31
         * with a 30-day previous month overflows into the first day of the next month.
         */
        public String getLastMonthStart() {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
            int month = Calendar.getInstance().get(Calendar.MONTH);
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.MONTH, month - 1);
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            return sdf.format(calendar.getTime());
        }

        /**
         * Steps back exactly seven days with add, which carries across month and year boundaries,
         * then moves the time to 00:00:00 of that day.
         */
        public String getLastWeekStart() {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
            int week = Calendar.getInstance().get(Calendar.WEEK_OF_YEAR);
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.WEEK_OF_YEAR, -1);
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            return sdf.format(calendar.getTime());

        }

        /**
         * Keeps today's month and day in the previous year at 00:00:00. On 29 February the lenient
         * Calendar turns the missing day into 1 March.
         */
        public String getLastYearStart() {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
            int year = Calendar.getInstance().get(Calendar.YEAR);
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.YEAR, year - 1);
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            return sdf.format(calendar.getTime());
        }

        /**
         * Loads the titles shown in the action bar's list navigation spinner.
         */
        private void loadRadioTitles() {
            radioTitles = getResources().getStringArray(R.array.old_radio_buttons);
        }

        /**
         * Selects the given radio statistic, updates the list title and
         * reloads the statistics for the current filter.
         *
         * @param view     view
         * @param position position of item in the list
         * @param row      radio id
         */
        public void selectRadio(View view, int position, int row) {
            // The new id is read by the click handlers, which pass it to the child fragment they
            // create.
            radioId = row;
            // The cast result is assigned to a TextView, so CustomFont is a TextView subclass.
            TextView tv = (CustomFont) rootView
                    .findViewById(R.id.list_title);
            tv.setText("");
            // change header title
            switch (row) {
                case 1:
                    tv
                            .append(getResources().getString(
                                    R.string.income_total_km));
                    break;
                case 2:
                    tv
                            .append(getResources().getString(
                                    R.string.income_occup_km));
                    break;
                case 3:
                    tv
                            .append(getResources().getString(
                                    R.string.occup_total_km));
                    break;
                case 4:
                    tv
                            .append(getResources().getString(
                                    R.string.free_total_km));
                    break;
                case 5:
                    tv
                            .append(getResources().getString(
                                    R.string.income_duration));
                    break;
            }
            // Reloads the current filter by clicking its button again, so the new radioId reaches
            // a fresh child fragment. Sound effects are turned off first so the click makes no
            // sound.
            switch (filter) {
                case WEEK:
                    weekButton.setSoundEffectsEnabled(false);
                    weekButton.performClick();
                    break;
                case MONTH:
                    monthButton.setSoundEffectsEnabled(false);
                    monthButton.performClick();
                    break;
                case YEAR:
                    yearButton.setSoundEffectsEnabled(false);
                    yearButton.performClick();
                    break;
                case RANGE:
                    rangeButton.setSoundEffectsEnabled(false);
                    rangeButton.performClick();
                    break;
            }
        }

        /**
         * Posts to the UI thread because selectRadio changes views. If the fragment is detached,
         * getActivity() returns null, and the exception is caught and printed.
         */
        public void selectRadioOnUi(final int which) {
            try {

                getActivity().runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // Passes a null view and position 0; only the row argument is used as the
                        // radio id.
                        selectRadio(null, 0, which);
                    }
                });
            } catch (Exception ex) {
                ex.printStackTrace();
            }

        }
    }
