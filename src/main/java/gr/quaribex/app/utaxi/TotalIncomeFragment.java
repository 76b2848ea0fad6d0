/*
 * Shows income totals for a chosen day, month, year or custom range, with one pager page per
 * period ending at the present. Four toggle buttons set the filter period, whose ordinal becomes
 * pagerId; changing it rebuilds the pager through setupPager and scrolls it to the selected date.
 * Swiping runs moveDate, which shifts the static selected date and passes it to setSelectedDate;
 * that method builds the start and end of the range in updateDateRange, stores them in
 * MyApplication, and refreshes the date label. A date picked in DatePickerFragment comes back
 * through onDateSet and follows the same path, then scrolls the pager. The host activity must
 * implement OnTotalIncomeFragmentListener, and the arguments must carry "incomes_tab" because
 * onCreate reads it.
 */
package gr.quaribex.app.utaxi;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;
import androidx.viewpager.widget.ViewPager.OnPageChangeListener;
import androidx.viewpager.widget.ViewPager.PageTransformer;

import java.util.Calendar;
import java.util.Date;

public class TotalIncomeFragment extends Fragment implements OnDateSetListener {
    public static final String TAG = TotalIncomeFragment.class.getSimpleName();
    /**
     * The selected date is static so the static nested DatePickerFragment can read it as the
     * dialog's starting date. The month is zero-based, like Calendar.MONTH. Every instance of this
     * fragment shares these fields.
     */
    private static int selectedYear = 0;
    private static int selectedMonth = 0;
    private static int selectedDay = 0;
    /**
     * Time of day for the start of a range, read by updateDateRange; setSelectedDate resets all
     * three to zero, so a range starts at midnight.
     */
    private static int hourOfDay = 0;
    private static int minute = 0;
    private static int second = 0;
    private View rootView;
    private ToggleButton dayButton;
    private ToggleButton monthButton;
    private ToggleButton yearButton;
    private ToggleButton rangeButton;
    private TextView dateText;
    private ImageView dateImage;
    private CustomViewPager viewPager;
    //dialogs
    private DialogFragment datePickerFragment;
    //ViewPager adapter
    FragmentStatePagerAdapter adapter;
    /**
     * Pager mode: 0 day, 1 month, 2 year, 3 range. This matches the FilterPeriod ordinal, since
     * the buttons call setPagerId(period.ordinal()). It is also saved under "pager_id".
     */
    private int pagerId;
    /**
     * Page restored from "position_id", used in place of the last page when the view is recreated.
     */
    private int savedPosition;
    /**
     * Initial tab taken from the arguments. onCreateView sets it back to -1 once used, so a later
     * view creation without a new onCreate falls back to the current period.
     */
    private int incomesTab = -1;
    public OnTotalIncomeFragmentListener listener;

    /**
     * The ordinals 0 to 3 double as pagerId values and as the "filter_id" saved in the bundle, so
     * reordering these constants changes both meanings.
     */
    private enum FilterPeriod {

        DAY,
        MONTH,
        YEAR,
        RANGE
    }

    /**
     * Stays null until onCreateView picks a period from saved state, from incomesTab or from the
     * day default.
     */
    private FilterPeriod period = null;
    /**
     * Current pager page. onPageSelected reads it as the old page before overwriting it, so
     * moveDate can tell which way the user swiped.
     */
    private int position;

    /**
     * Implemented by the host activity; called once each time the view is created, after the pager
     * has been set up.
     */
    public interface OnTotalIncomeFragmentListener {
        void onTotalsChanged();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateView, so the date label and icon exist when a restored RANGE filter
        // hides them.
        if (period == FilterPeriod.RANGE) {
            hideDateSelector();
        }

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Fails at attach time with a clear message if the host activity cannot receive
        // onTotalsChanged.
        try {
            listener = (OnTotalIncomeFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnTotalIncomeFragmentListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        pagerId = 0; // The DAILY tab
        // getArguments() must not be null here. A missing key reads as 0, which selects the day
        // tab.
        incomesTab = getArguments().getInt("incomes_tab");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Each new view starts with today as the selected date, replacing any date kept in the
        // static fields.
        Calendar calendar = Calendar.getInstance();

        selectedYear = calendar.get(Calendar.YEAR);
        selectedMonth = calendar.get(Calendar.MONTH);
        selectedDay = calendar.get(Calendar.DAY_OF_MONTH);


        //Get the app resources to inflate the layout
        Resources res = MyApplication.getAppContext().getResources();
        rootView = inflater.inflate(res.getLayout(R.layout.fragment_total_income), container, false);
        //Get the ImageView for the date selection
        dateImage = (ImageView) rootView.findViewById(R.id.imagedate);
        dateText = (TextView) rootView.findViewById(R.id.textViewDate);
        //Get the day TogleButton and define it's actions
        dayButton = (ToggleButton) rootView.findViewById(R.id.button_income_day);
        dayButton.setOnClickListener(new OnClickListener() {
            boolean wasChecked = dayButton.isChecked();

            @Override
            public void onClick(View v) {
                // Acts only when wasChecked is false. It shows the date selector, resets the
                // selected date to today, leaves the day button as the only checked one and
                // switches to period ordinal 0. setPagerId returns early if the pager is already
                // in day mode.
                if (!wasChecked) {
                    //Show the date selector
                    showDateSelector();
                    Calendar calendar = Calendar.getInstance();
                    selectedYear = calendar.get(Calendar.YEAR);
                    selectedMonth = calendar.get(Calendar.MONTH);
                    selectedDay = calendar.get(Calendar.DAY_OF_MONTH);

                    period = FilterPeriod.DAY;
                    //Setup appropriate TogleButtons properties
                    dayButton.setChecked(!wasChecked);
                    monthButton.setChecked(wasChecked);
                    yearButton.setChecked(wasChecked);
                    rangeButton.setChecked(wasChecked);
                    //Setup the appropriate pager id for the wanted time range
                    setPagerId(period.ordinal());
                }
            }
        });

        //Get the month TogleButton and define it's actions
        monthButton = (ToggleButton) rootView.findViewById(R.id.button_income_month);
        monthButton.setOnClickListener(new OnClickListener() {
            boolean wasChecked = monthButton.isChecked();

            @Override
            public void onClick(View v) {
                // Same steps as the day button, for the month period (ordinal 1).
                if (!wasChecked) {
                    //Show the date selector
                    showDateSelector();
                    Calendar calendar = Calendar.getInstance();
                    selectedYear = calendar.get(Calendar.YEAR);
                    selectedMonth = calendar.get(Calendar.MONTH);
                    selectedDay = calendar.get(Calendar.DAY_OF_MONTH);

                    period = FilterPeriod.MONTH;
                    //Setup appropriate TogleButtons properties
                    dayButton.setChecked(wasChecked);
                    monthButton.setChecked(!wasChecked);
                    yearButton.setChecked(wasChecked);
                    rangeButton.setChecked(wasChecked);
                    //Setup the appropriate pager id for the wanted time range
                    setPagerId(period.ordinal());
                }
            }
        });

        //Get the year TogleButton and define it's actions
        yearButton = (ToggleButton) rootView.findViewById(R.id.button_income_year);
        yearButton.setOnClickListener(new OnClickListener() {
            boolean wasChecked = yearButton.isChecked();

            @Override
            public void onClick(View v) {
                // Same steps as the day button, for the year period (ordinal 2).
                if (!wasChecked) {
                    //Show the date selector
                    showDateSelector();
                    Calendar calendar = Calendar.getInstance();
                    selectedYear = calendar.get(Calendar.YEAR);
                    selectedMonth = calendar.get(Calendar.MONTH);
                    selectedDay = calendar.get(Calendar.DAY_OF_MONTH);

                    period = FilterPeriod.YEAR;
                    //Setup appropriate TogleButtons properties
                    dayButton.setChecked(wasChecked);
                    monthButton.setChecked(wasChecked);
                    yearButton.setChecked(!wasChecked);
                    rangeButton.setChecked(wasChecked);
                    //Setup the appropriate pager id for the wanted time range
                    setPagerId(period.ordinal());
                }
            }
        });

        //Get the range TogleButton and define it's actions
        rangeButton = (ToggleButton) rootView.findViewById(R.id.button_income_range);
        rangeButton.setOnClickListener(new OnClickListener() {
            boolean wasChecked = rangeButton.isChecked();

            @Override
            public void onClick(View v) {
                // Range mode hides the date label and icon and keeps the selected date unchanged,
                // since updateDateRange builds no dates for RANGE.
                if (!wasChecked) {
                    //Hide the date selector
                    hideDateSelector();

                    period = FilterPeriod.RANGE;
                    //Setup appropriate TogleButtons properties
                    dayButton.setChecked(wasChecked);
                    monthButton.setChecked(wasChecked);
                    yearButton.setChecked(wasChecked);
                    rangeButton.setChecked(!wasChecked);
                    //Setup the appropriate pager id for the wanted time range
                    setPagerId(period.ordinal());
                }
            }
        });

        //Define the ImageView actions
        dateImage.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                //Set orientation for the dialog according to the app main orientation
                if (MyApplication.getAppContext().getResources()
                        .getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                } else {
                    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                }

                //Show the datePicker Dialog
                datePickerFragment = new DatePickerFragment(TotalIncomeFragment.this);
                datePickerFragment.show(getActivity().getSupportFragmentManager(), "datepicker");
            }
        });

        //Define the TextView actions
        dateText.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                //Set orientation for the dialog according to the app main orientation
                if (MyApplication.getAppContext().getResources()
                        .getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                } else {
                    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                }

                //Show the datePicker Dialog
                datePickerFragment = new DatePickerFragment(TotalIncomeFragment.this);
                datePickerFragment.show(getActivity().getSupportFragmentManager(), "datepicker");
            }
        });

        //Initial setup
        if (savedInstanceState != null) {
            pagerId = savedInstanceState.getInt("pager_id");
            int filter = savedInstanceState.getInt("filter_id");
            savedPosition = savedInstanceState.getInt("position_id");
            switch (filter) {
                case 0:
                    period = FilterPeriod.DAY;
                    break;
                case 1:
                    period = FilterPeriod.MONTH;
                    break;
                case 2:
                    period = FilterPeriod.YEAR;
                    break;
                case 3:
                    period = FilterPeriod.RANGE;
                    break;
            }
        }
        //Setup the filter according to incomes_tab
        if (incomesTab != -1) {
            switch (incomesTab) {
                case 0: {
                    if (period == null) {
                        dayButton.setChecked(true);
                        period = FilterPeriod.DAY;
                    }
                    break;
                }
                case 1: {
                    if (period == null) {
                        monthButton.setChecked(true);
                        period = FilterPeriod.MONTH;
                    }
                    break;
                }
                case 2: {
                    if (period == null) {
                        yearButton.setChecked(true);
                        period = FilterPeriod.YEAR;
                    }
                    break;
                }
            }
            if (savedInstanceState == null) {
                pagerId = incomesTab;
            }
            incomesTab = -1;
        } else if (incomesTab == -1) {
            // With no incomes tab and no restored filter, day mode is the default.
            if (period == null) {
                dayButton.setChecked(true);
                period = FilterPeriod.DAY;
            }
        }

        // The last page is the most recent period. For example, if getCountFor(0) returns 366,
        // page 365 is today. A saved position overrides this after recreation.
        setupPager(pagerId);
        //The position to request to the adapter
        position = ((TabPagerAdapter) viewPager.getAdapter()).getCountFor(pagerId) - 1;
        if (savedInstanceState == null) {
            viewPager.setCurrentItem(position, true);
        } else {
            viewPager.setCurrentItem(savedPosition, true);
        }
        adapter.notifyDataSetChanged();
        // The listener is notified after the pager and its page are set, so it sees the restored
        // or default state.
        listener.onTotalsChanged();
        //Setup the action bar title
        if (getArguments() != null) {
            int optionsNumber = getArguments().getInt("options_number");
            String title = MyApplication.getAppContext().getResources().getStringArray(R.array.drawer_options_array_titles)[optionsNumber];
            getActivity().setTitle(title);
            ActionBar actionBar = ((MainActivity) getActivity()).getSupportActionBar();
            if (actionBar != null) {
                actionBar.setHomeAsUpIndicator(MyApplication.getAppContext().getResources().getDrawable(2131230938));
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setHomeButtonEnabled(true);
                actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
            }
        }
        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The up button acts like the back button; the system back handling decides what
                // is shown next.
                getActivity().onBackPressed();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        //Save the pager state
        outState.putInt("pager_id", pagerId);
        // If period is still null, the NullPointerException is caught and "filter_id" is left out.
        // On restore, getInt then returns 0, which maps to DAY.
        try {
            outState.putInt("filter_id", period.ordinal());
        } catch (NullPointerException e) {
        }
        outState.putInt("position_id", position);
    }

    /**
     * Dialog fragment showing a {@link DatePickerDialog} that reports the picked date
     * to the fragment given as target, which must implement {@link OnDateSetListener}.
     */
    public static class DatePickerFragment extends DialogFragment {
        /**
         * The framework re-creates dialog fragments through this no-argument constructor, and in
         * that case no target fragment is set.
         */
        public DatePickerFragment() {
        }

        /**
         * The target must be a fragment implementing OnDateSetListener; onCreateDialog casts it.
         */
        public DatePickerFragment(Fragment targetFragment) {
            setTargetFragment(targetFragment, 0);
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();
            // Undoes the orientation lock set before the dialog was shown.
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            // Opens the picker on the fragment's current selection. Months are zero-based in both
            // the static field and DatePickerDialog.
            int year = selectedYear;
            int month = selectedMonth;
            int day = selectedDay;

            // The target fragment is cast to OnDateSetListener, so DatePickerDialog reports the
            // picked date to it.
            return new DatePickerDialog(
                    getActivity(),
                    (OnDateSetListener) getTargetFragment(), year, month, day);
        }
    }

    @Override
    public void onDateSet(DatePicker picker, int year, int month, int day) {
        // Ignores the result when the fragment is detached or the date is unchanged. The pager
        // scrolls only if setSelectedDate accepts the date.
        if (getActivity() != null) {
            if (year != selectedYear || month != selectedMonth || day != selectedDay) {
                if (setSelectedDate(day, month, year, -1)) {
                    // Scroll the pager to the expected position
                    scrollToFilterPosition(pagerId);
                }
            }
        }
    }

    /**
     * Accepts a date only if it falls between one year back and today, then stores it and redraws
     * the label. Example: today is the 10th of month 4. Last year month 7 is accepted in every
     * mode. Last year month 4 day 15 is accepted in day mode because 15 is after 10, and day 5 is
     * rejected. Last year month 2 is accepted only in year mode. This year, any day up to the 10th
     * of month 4 is accepted; later days are rejected. curItem -1 asks for the page to be computed
     * from the date.
     */
    private boolean setSelectedDate(int day, int month, int year, int curItem) {
        boolean result;
        Calendar calendar = Calendar.getInstance();
        if (calendar.get(Calendar.YEAR) > year &&
                calendar.get(Calendar.YEAR) - 1 <= year) {
            // Previous year
            if (calendar.get(Calendar.MONTH) + 1 > month) {
                if (calendar.get(Calendar.MONTH) == month && pagerId == 0) {
                    result = calendar.get(Calendar.DAY_OF_MONTH) < day;
                } else {
                    result = pagerId == 2;
                }
            } else {
                result = true;
            }
        } else if (calendar.get(Calendar.YEAR) == year &&
                (calendar.get(Calendar.MONTH) > month ||
                        calendar.get(Calendar.MONTH) == month &&
                                calendar.get(Calendar.DAY_OF_MONTH) >= day)) {
            // Current year, not after today
            result = true;
        }
        else {
            result = false;
        }

        // The new date is stored only if the label exists, so nothing changes before the view is
        // built.
        if (result) {
            if (dateText != null) {
                selectedDay = day;
                selectedMonth = month;
                selectedYear = year;
                hourOfDay = 0;
                minute = 0;
                second = 0;
                // From onDateSet the page is computed from the date; from moveDate the page
                // already reached by the swipe is used.
                if (curItem == -1) {
                    updateDateRange(computePagerPosition(pagerId));
                } else {
                    updateDateRange(curItem);
                }

                // Shows "Month day, year" for DAY, "Month year" for MONTH and "year" for YEAR;
                // range mode hides the label. getMonthName expects 1 to 12, so one is added to the
                // zero-based month.
                switch (period) {
                    case DAY:
                        dateText.setVisibility(View.VISIBLE);
                        dateText.setText(new StringBuilder().append(getMonthName(selectedMonth + 1))
                                .append(" ").append(day).append(",").append(" ").append(year).append(" "));
                        break;
                    case MONTH:
                        dateText.setVisibility(View.VISIBLE);
                        dateText.setText(new StringBuilder().append(getMonthName(selectedMonth + 1))
                                .append(" ").append(year).append(" "));
                        break;
                    case YEAR:
                        dateText.setVisibility(View.VISIBLE);
                        dateText.setText(new StringBuilder().append(year).append(" "));
                        break;
                    default:
                        dateText.setVisibility(View.GONE);
                        break;
                }
            }
        }
        return result;
    }

    /**
     * If the hidden container is in the layout it is made visible again; otherwise an equivalent
     * one is built in code.
     */
    public void showDateSelector() {
        RelativeLayout h = (RelativeLayout) rootView.findViewById(R.id.relativeHidden);
        //Make the date selector visible
        if(h != null) {
            h.setVisibility(View.VISIBLE);

            if(dateText != null) {
                dateText.setClickable(true);
                dateText.setVisibility(View.VISIBLE);
            }

            if (dateImage != null) {
                dateImage.setVisibility(View.VISIBLE);
            }
        }
        //Create the date selector
        if(h == null) {
            // The container is built with the same ids as the layout's views (relativeHidden,
            // textViewDate, imagedate), so later findViewById calls and hideDateSelector find it
            // either way.
            LinearLayout dateSelectorView = (LinearLayout) rootView.findViewById(R.id.dateSelectorView);

            RelativeLayout hideLay = new RelativeLayout(getActivity().getBaseContext());
            RelativeLayout.LayoutParams relparams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            hideLay.setLayoutParams(relparams);
            hideLay.setId(R.id.relativeHidden);
            hideLay.setPadding(2, 2, 2, 2);

            TextView t = new TextView(getActivity().getBaseContext());
            RelativeLayout.LayoutParams textparams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            textparams.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
            t.setLayoutParams(textparams);
            t.setClickable(true);
            t.setTextAppearance(getActivity(), android.R.attr.textAppearanceLarge);
            t.setTextSize(18);
            t.setTextColor(MyApplication.getAppContext().getResources().getColor(R.color.white));
            t.setId(R.id.textViewDate);

            hideLay.addView(t);

            ImageView iv = new ImageView(getActivity().getBaseContext());
            RelativeLayout.LayoutParams iVparams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            iVparams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1);
            iVparams.rightMargin = 10;
            iv.setLayoutParams(iVparams);
            iv.setClickable(true);
            iv.setBackgroundColor(R.drawable.statistics_buttons_selector);
            iv.setBackgroundResource(2131230913);
            iv.setId(R.id.imagedate);

            hideLay.addView(iv);

            dateSelectorView.addView(hideLay);

            ImageView dateImage = (ImageView) rootView.findViewById(R.id.imagedate);
            // dateText is looked up again after addView so that it points to the label just
            // created, which setSelectedDate then writes to.
            dateText = (TextView) rootView.findViewById(R.id.textViewDate);
            //Define the ImageView actions
            dateImage.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    //Set orientation for the dialog according to the app main orientation
                    if (MyApplication.getAppContext().getResources()
                            .getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                    } else {
                        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                    }

                    //Show the datePicker Dialog
                    datePickerFragment = new DatePickerFragment(TotalIncomeFragment.this);
                    datePickerFragment.show(getActivity().getSupportFragmentManager(), "datepicker");
                }
            });

            //Define the TextView actions
            dateText.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    //Set orientation for the dialog according to the app main orientation
                    if (MyApplication.getAppContext().getResources()
                            .getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                    } else {
                        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                    }

                    //Show the datePicker Dialog
                    datePickerFragment = new DatePickerFragment(TotalIncomeFragment.this);
                    datePickerFragment.show(getActivity().getSupportFragmentManager(), "datepicker");
                }
            });
        }
    }

    /**
     * Does nothing when the container was never found or built. Both the container and its views
     * are set to GONE, so they take no space.
     */
    public void hideDateSelector() {
        RelativeLayout h = (RelativeLayout) rootView.findViewById(R.id.relativeHidden);

        if(h != null) {
            LinearLayout dateSelectorView = (LinearLayout) rootView.findViewById(R.id.dateSelectorView);

            h.setVisibility(View.GONE);

            if(dateText != null) {
                dateText.setClickable(false);
                dateText.setVisibility(View.GONE);
            }

            if (dateImage != null) {
                dateImage.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Setup adapter and page transformation for the pager.
     */
    private void setupPager(int id) {
        try {
            viewPager = (CustomViewPager) rootView.findViewById(R.id.vpPager);
            viewPager.setAdapter(null);
            viewPager.removeAllViews();
            adapter = null;
            adapter = new TabPagerAdapter(
                    getChildFragmentManager(),
                    id,
                    daysSincePreviousYear(),
                    12,
                    2
            );
            viewPager.setAdapter(adapter);
            viewPager.setPageTransformer(true, new ZoomOutPageTransformer());

            // Watch for pager swipe
            viewPager.setOnPageChangeListener(new OnPageChangeListener() {

                @Override
                public void onPageScrolled(int position, float positionOffset,
                                           int positionOffsetPixels) {
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                    // Paging is switched off while a swipe settles, and also while dragging in
                    // range mode, then switched on again when idle. This keeps each swipe from
                    // starting before the previous page change has been handled.
                    switch (state) {
                        case ViewPager.SCROLL_STATE_DRAGGING:
                            if (pagerId == 3) {
                                viewPager.setPagingEnabled(false);
                                Log.d(TAG, "disabled now!!");
                            }
                            break;
                        case ViewPager.SCROLL_STATE_SETTLING:
                            viewPager.setPagingEnabled(false);
                            Log.d(TAG, "disabled now!!");
                            break;
                        case ViewPager.SCROLL_STATE_IDLE:
                            viewPager.setPagingEnabled(true);
                            Log.d(TAG, "enabled now!!");
                            break;
                    }
                }

                // The order matters: moveDate needs the old position before it is overwritten, and
                // the adapter gets the start date only after moveDate has updated the range.
                @Override
                public void onPageSelected(int newPosition) {
                    // Move selected date while swiping
                    moveDate(position, newPosition);
                    // Notify adapter for updated data to current page
                    ((TabPagerAdapter) viewPager.getAdapter()).onPageChanged(newPosition, getFromDate());
                    position = newPosition;
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing when the mode is unchanged. Otherwise it clears the stored range, computes the
     * new range and page, rebuilds the pager for the new mode and scrolls to the page for the
     * selected date.
     */
    private void setPagerId(int newPagerId) {
        if (pagerId == newPagerId) {
            return;
        }
        // Reset date range
        MyApplication.startDate = null;
        MyApplication.endDate = null;
        MyApplication.periodType = -1;
        pagerId = newPagerId;
        // Set date range
        updateDateRange(computePagerPosition(pagerId));
        // Reset pager
        setupPager(newPagerId);
        // Scroll the pager to the expected position
        scrollToFilterPosition(pagerId);
    }

    /**
     * Shifts the selected date by the swipe. Going back, it steps one unit per page crossed; going
     * forward, it steps exactly one unit. Day mode rolls over months and years, month mode rolls
     * over years, and year mode moves only between this year and last year. The result goes to
     * setSelectedDate with the new page.
     */
    protected void moveDate(int oldPosition, int newPosition) {
        if (pagerId == 0) {
            if (oldPosition > newPosition) {
                while (oldPosition - newPosition >= 1) {
                    oldPosition--;
                    // Stepping back from the 1st goes to the last day of the previous month.
                    // Example: day 1 of month 0 becomes day 31 of month 11 of the previous year,
                    // and day 1 of month 2 becomes the last day of February from getActualMaximum,
                    // 28 or 29.
                    if (selectedDay == 1) {
                        if (selectedMonth == 0) {
                            selectedYear--;
                            selectedMonth = 11;
                            selectedDay = 31;
                        } else {
                            selectedMonth--;
                            // Months 0, 2, 4, 6, 7, 9 and 11 have 31 days. For the other months,
                            // getActualMaximum finds the length, which is 30, or 28 or 29 for
                            // February.
                            if (selectedMonth == 0 || selectedMonth == 2 || selectedMonth == 4 || selectedMonth == 6 || selectedMonth == 7 || selectedMonth == 9 || selectedMonth == 11) {
                                selectedDay = 31;
                            } else {
                                Calendar calendarTemp = Calendar.getInstance();
                                calendarTemp.set(Calendar.MONTH, selectedMonth);
                                calendarTemp.set(Calendar.YEAR, selectedYear);
                                calendarTemp.set(Calendar.DATE, 1);
                                selectedDay = calendarTemp.getActualMaximum(Calendar.DATE);
                            }
                        }
                    } else selectedDay--;
                }
            } else if (oldPosition < newPosition) {
                // For February the real length of that year decides the rollover; for example day
                // 28 in a 28-day year moves to day 1 of month 2.
                if (selectedMonth == 1) {
                    Calendar calendarTemp = Calendar.getInstance();
                    calendarTemp.set(Calendar.MONTH, 1);
                    calendarTemp.set(Calendar.YEAR, selectedYear);
                    calendarTemp.set(Calendar.DATE, 1);
                    int maxDaysInFebruary = calendarTemp.getActualMaximum(Calendar.DATE);
                    if (selectedDay >= maxDaysInFebruary) {
                        selectedDay = 1;
                        selectedMonth++;
                    } else {
                        selectedDay++;
                    }
                } else if (selectedMonth == 0 || selectedMonth == 2 || selectedMonth == 4 || selectedMonth == 6 || selectedMonth == 7 || selectedMonth == 9 || selectedMonth == 11) {
                    if (selectedDay < 31) {
                        selectedDay++;
                    } else {
                        selectedDay = 1;
                        if (selectedMonth == 11) {
                            selectedMonth = 0;
                            selectedYear++;
                        } else selectedMonth++;
                    }
                } else {
                    // The remaining months, 3, 5, 8 and 10, have 30 days, so day 30 rolls over to
                    // day 1 of the next month.
                    if (selectedDay < 30) {
                        selectedDay++;
                    } else {
                        selectedDay = 1;
                        if (selectedMonth == 11) {
                            selectedMonth = 0;
                            selectedYear++;
                        } else selectedMonth++;
                    }
                }
            }
        } else if (pagerId == 1) {
            if (oldPosition > newPosition) {
                while (oldPosition - newPosition >= 1) {
                    oldPosition--;
                    if (selectedMonth == 0) {
                        selectedYear--;
                        selectedMonth = 11;
                    } else {
                        selectedMonth--;
                    }
                }
            } else if (oldPosition < newPosition) {
                if (selectedMonth != 11) {
                    selectedMonth++;
                } else {
                    selectedMonth = 0;
                    selectedYear++;
                }
            }
        } else if (pagerId == 2) {
            Calendar calendar = Calendar.getInstance();
            if (oldPosition > newPosition) {
                while (oldPosition - newPosition >= 1) {
                    oldPosition--;
                    // Moves back only from the current year, so the selection cannot go earlier
                    // than last year, which matches setSelectedDate's window.
                    if (selectedYear == calendar.get(Calendar.YEAR)) {
                        selectedYear--;
                    }
                }
            } else if (oldPosition < newPosition) {
                if (selectedYear == calendar.get(Calendar.YEAR) - 1) {
                    selectedYear++;
                }
            }
        }
        // The page reached by the swipe is passed as curItem, so the stored range position matches
        // the page now shown.
        setSelectedDate(selectedDay, selectedMonth, selectedYear, newPosition);
    }

    /**
     * Sets both the position field and the pager's page for the selected date, using the same
     * arithmetic as computePagerPosition. In year mode, a year other than this year or last year
     * changes neither.
     */
    protected void scrollToFilterPosition(int targetPagerId) {
        Calendar calendar = Calendar.getInstance();

        if (targetPagerId == 2) { // Filter option 'YEAR' has been selected
            if (selectedYear == calendar.get(Calendar.YEAR)) { // Today's year
                position = ((TabPagerAdapter) viewPager.getAdapter()).getCountFor(targetPagerId) - 1;
                viewPager.setCurrentItem(
                        ((TabPagerAdapter) viewPager.getAdapter()).getCountFor(targetPagerId) - 1, true);
            } else if (selectedYear == calendar.get(Calendar.YEAR) - 1) {
                position = ((TabPagerAdapter) viewPager.getAdapter()).getCountFor(targetPagerId) - 2;
                viewPager.setCurrentItem(
                        ((TabPagerAdapter) viewPager.getAdapter()).getCountFor(targetPagerId) - 2, true);
            }
        } else if (targetPagerId == 1) {
            // check months
            int todayMonth = calendar.get(Calendar.MONTH);
            // A month after today's month belongs to last year and sits near the start. Example,
            // if getCountFor returns 12 and today is month 4: month 4 gives page 11, month 2 gives
            // page 9, and month 7 gives page 2.
            if (selectedMonth > todayMonth) {
                position = (selectedMonth - todayMonth) - 1;
                viewPager.setCurrentItem((selectedMonth - todayMonth) - 1);
            } else {
                position = ((TabPagerAdapter) viewPager.getAdapter()).getCountFor(targetPagerId) -
                        (todayMonth - selectedMonth) - 1;
                viewPager.setCurrentItem(((TabPagerAdapter) viewPager.getAdapter()).getCountFor(targetPagerId) -
                        (todayMonth - selectedMonth) - 1, true);
            }
        } else if (targetPagerId == 0) {
            // Find the number of days to set current item of the viewpager
            Calendar calendarToday = Calendar.getInstance();
            // Both ends are set to midnight so the difference counts whole days. Math.round
            // absorbs a 23- or 25-hour day at a clock change. Example: a date two days back gives
            // days 2 and page count minus 3.
            calendarToday.set(Calendar.HOUR_OF_DAY, 0);
            calendarToday.set(Calendar.MINUTE, 0);
            calendarToday.set(Calendar.SECOND, 0);
            calendarToday.set(Calendar.MILLISECOND, 0);
            Date daysAgo = calendarToday.getTime();

            Calendar calendarSelected = Calendar.getInstance();
            calendarSelected.set(selectedYear, selectedMonth, selectedDay);
            calendarSelected.set(Calendar.HOUR_OF_DAY, 0);
            calendarSelected.set(Calendar.MINUTE, 0);
            calendarSelected.set(Calendar.SECOND, 0);
            calendarSelected.set(Calendar.MILLISECOND, 0);
            Date selected = calendarSelected.getTime();

            Integer days = (int) Math.round((daysAgo.getTime() - selected.getTime()) / (double) (1000 * 60 * 60 * 24));
            position = ((TabPagerAdapter) viewPager.getAdapter()).getCountFor(targetPagerId) - days - 1;
            viewPager.setCurrentItem(((TabPagerAdapter) viewPager.getAdapter()).getCountFor(targetPagerId) - days - 1, true);
        }
    }

    /**
     * Returns the page for the selected date without scrolling. Year mode with a year outside this
     * year or last year, and range mode, return 0.
     */
    private int computePagerPosition(int targetPagerId) {
        Calendar calendar = Calendar.getInstance();
        int position = 0;

        if (targetPagerId == 2) { // Filter option 'YEAR' has been selected
            if (selectedYear == calendar.get(Calendar.YEAR)) { // Today's year
                return ((TabPagerAdapter) viewPager.getAdapter()).getCountFor(targetPagerId) - 1;
            } else if (selectedYear == calendar.get(Calendar.YEAR) - 1) {
                return ((TabPagerAdapter) viewPager.getAdapter()).getCountFor(targetPagerId) - 2;
            }
        } else if (targetPagerId == 1) {
            // check months
            int todayMonth = calendar.get(Calendar.MONTH);
            if (selectedMonth > todayMonth) {
                return (selectedMonth - todayMonth) - 1;
            } else {
                return ((TabPagerAdapter) viewPager.getAdapter()).getCountFor(targetPagerId) -
                        (todayMonth - selectedMonth) - 1;
            }
        } else if (targetPagerId == 0) {
            // Find the number of days to set current item of the viewpager
            Calendar calendarToday = Calendar.getInstance();
            calendarToday.set(Calendar.HOUR_OF_DAY, 0);
            calendarToday.set(Calendar.MINUTE, 0);
            calendarToday.set(Calendar.SECOND, 0);
            calendarToday.set(Calendar.MILLISECOND, 0);
            Date daysAgo = calendarToday.getTime();

            Calendar calendarSelected = Calendar.getInstance();
            calendarSelected.set(selectedYear, selectedMonth, selectedDay);
            calendarSelected.set(Calendar.HOUR_OF_DAY, 0);
            calendarSelected.set(Calendar.MINUTE, 0);
            calendarSelected.set(Calendar.SECOND, 0);
            calendarSelected.set(Calendar.MILLISECOND, 0);
            Date selected = calendarSelected.getTime();

            Integer days = (int) Math.round((daysAgo.getTime() - selected.getTime()) / (double) (1000 * 60 * 60 * 24));
            return ((TabPagerAdapter) viewPager.getAdapter()).getCountFor(targetPagerId) - days - 1;
        }
        return position;
    }

    /**
     * Builds the range for the period. DAY runs from the selected day at the stored time to
     * 23:59:59 of that day. MONTH runs from day 1 to the month's last day. YEAR runs from the
     * first of month 0 to the 31st of month 11. RANGE changes nothing, so both ends stay at the
     * current moment.
     */
    private void updateDateRange(int p) {
        Calendar temp1 = Calendar.getInstance();
        Calendar temp2 = Calendar.getInstance();
        switch (period) {
            case RANGE:
                break;
            case DAY:
                temp1.set(selectedYear, selectedMonth, selectedDay);
                temp1.set(Calendar.HOUR_OF_DAY, hourOfDay);
                temp1.set(Calendar.MINUTE, minute);
                temp1.set(Calendar.SECOND, second);
                temp1.set(Calendar.MILLISECOND, 0);

                temp2.set(selectedYear, selectedMonth, selectedDay);
                break;
            case MONTH:
                temp1.set(selectedYear, selectedMonth, 1);
                temp1.set(Calendar.HOUR_OF_DAY, hourOfDay);
                temp1.set(Calendar.MINUTE, minute);
                temp1.set(Calendar.SECOND, second);
                temp1.set(Calendar.MILLISECOND, 0);

                // temp1 already points at the selected month, so its getActualMaximum gives that
                // month's length, for example 30 for month 3.
                temp2.set(selectedYear, selectedMonth, temp1.getActualMaximum(Calendar.DATE));
                break;
            case YEAR:
                temp1.set(selectedYear, 0, 1);
                temp1.set(Calendar.HOUR_OF_DAY, hourOfDay);
                temp1.set(Calendar.MINUTE, minute);
                temp1.set(Calendar.SECOND, second);
                temp1.set(Calendar.MILLISECOND, 0);

                temp2.set(selectedYear, 11, 31);
                break;
        }
        // The end of the range is the last second of its day; RANGE keeps the unchanged current
        // time.
        if (period != FilterPeriod.RANGE) {
            temp2.set(Calendar.HOUR_OF_DAY, 23);
            temp2.set(Calendar.MINUTE, 59);
            temp2.set(Calendar.SECOND, 59);
            temp2.set(Calendar.MILLISECOND, 0);
        }
        // Store the selected range and pager position
        MyApplication.setPeriod(temp1.getTime(), temp2.getTime(),
                period.ordinal(), p);
        MyApplication.setSelectedCount(p);
        Log.d(TAG, "**********From Date For data is:" +MyApplication.startDate);
        Log.d(TAG, "**********To Date For data is:" +MyApplication.endDate);
        Log.d(TAG, "**********From Date_Previous For data is:" +MyApplication.prevStartDate);
        Log.d(TAG, "**********To Date Previous For data is:" +MyApplication.prevEndDate);
        Log.d(TAG, "**********From Date Next For data is:" +MyApplication.nextStartDate);
        Log.d(TAG, "**********To Date Next For data is:" +MyApplication.nextEndDate);
    }

    /**
     * Returns the start date string kept by MyApplication; setPagerId sets it to null before
     * recomputing it.
     */
    private String getFromDate() {
        return MyApplication.startDate;
    }

    /**
     * Takes a one-based month, 1 to 12; any other value returns null.
     */
    private String getMonthName(int month) {
        Resources res = MyApplication.getAppContext().getResources();
        switch (month) {
            case 1:
                return res.getString(R.string.January);
            case 2:
                return res.getString(R.string.February);
            case 3:
                return res.getString(R.string.March);
            case 4:
                return res.getString(R.string.April);
            case 5:
                return res.getString(R.string.May);
            case 6:
                return res.getString(R.string.June);
            case 7:
                return res.getString(R.string.July);
            case 8:
                return res.getString(R.string.August);
            case 9:
                return res.getString(R.string.September);
            case 10:
                return res.getString(R.string.October);
            case 11:
                return res.getString(R.string.November);
            case 12:
                return res.getString(R.string.December);
        }
        return null;
    }

    /**
     * Counts whole days from the same date last year to today, both at midnight; the division
     * truncates. Example: 365 across a span with no 29 February, 366 across one that includes it.
     */
    private int daysSincePreviousYear() {
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        Date today = calendar.getTime();

        calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, year - 1); // Same day of the previous year
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        Date lastYear = calendar.getTime();

        Integer days = (int) ((today.getTime() - lastYear.getTime()) / (1000 * 60 * 60 * 24));
        return days;
    }

    /**
     * Shrinks and fades pages as they slide away from the center. position is the page offset from
     * the center: 0 centered, -1 one page to the left, 1 one page to the right.
     */
    public static class ZoomOutPageTransformer implements PageTransformer {
        private float scale = 0.85f;

        @Override
        public void transformPage(View view, float position) {
            int pageWidth = view.getWidth();
            int pageHeight = view.getHeight();

            if (position < -1) { // [-Infinity,-1)
                // This page is way off-screen to the left.
                view.setAlpha(0);

            } else if (position <= 1) { // [-1,1]
                // Modify the default slide transition to shrink the page as well
                float scaleFactor = Math.max(scale, 1 - Math.abs(position));
                float vertMargin = pageHeight * (1 - scaleFactor) / 2;
                float horzMargin = pageWidth * (1 - scaleFactor) / 2;
                // The translation pulls a shrunken page back toward the center, so the gap between
                // neighboring pages does not grow as they scale down.
                if (position < 0) {
                    view.setTranslationX(horzMargin - vertMargin / 2);
                } else {
                    view.setTranslationX(-horzMargin + vertMargin / 2);
                }

                // Scale the page down (between scale and 1)
                view.setScaleX(scaleFactor);
                view.setScaleY(scaleFactor);

                // Fade the page relative to its size.
                view.setAlpha(0.5f + (((scaleFactor - scale) / (1 - scale)) * (1 - 0.5f)));

            } else { // (1,+Infinity]
                // This page is way off-screen to the right.
                view.setAlpha(0);
            }
        }

    }
}
