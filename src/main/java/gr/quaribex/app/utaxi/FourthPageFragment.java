/*
 * Lets the user pick a first and a last day, then charts the income between them. Both date fields
 * open the same date picker. onDateSet stores the picked day in the calendar of the tapped field,
 * writes it into that field and calls loadRange. Once both days exist, loadRange checks their
 * order, stretches them to whole days and sends MyIncome through ChartLogTags.requestIncome. The
 * answer returns through the RequestListener callbacks, and onSuccess draws the
 * HourlyDailyChartBuilder chart from the two field texts and the stored chartType.
 */
package gr.quaribex.app.utaxi;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.android.volley.VolleyError;

import org.achartengine.GraphicalView;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * The range page of the income pager (page type 3 of TabPagerAdapter, always one page). The user
 * picks a first and a last day; the page asks the server for the income of that range
 * ("MyIncome") and draws it with HourlyDailyChartBuilder: hour by hour for a single day, day by
 * day for a longer range.
 */
public class FourthPageFragment extends Fragment implements MyApplication.RequestListener,
        DatePickerDialog.OnDateSetListener {

    private View rootView;
    /**
     * pickerTarget is the date field tapped last. onDateSet writes into it and compares it by
     * identity with fromDateView to choose which calendar to set.
     */
    private TextView fromDateView, toDateView, messageView, pickerTarget;
    private ProgressWheel progressWheel;
    private GraphicalView chartView;
    /**
     * Each stays null until its day is picked, and loadRange waits for both.
     */
    private Calendar fromCalendar, toCalendar;
    /**
     * 0 for a single-day range and 1 otherwise. It is set in loadRange and read again in
     * onSuccess, so it always reflects the most recent request.
     */
    private int chartType;

    public static FourthPageFragment newInstance(int position) {
        FourthPageFragment fragment = new FourthPageFragment();
        Bundle args = new Bundle();
        args.putInt("position", position);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(MyApplication.getAppContext().getResources()
                .getLayout(R.layout.fragment_custom_date_statistics_graph), container, false);
        fromDateView = (TextView) rootView.findViewById(R.id.textViewFromDate);
        toDateView = (TextView) rootView.findViewById(R.id.textViewToDate);
        messageView = (TextView) rootView.findViewById(R.id.textViewMsg);
        progressWheel = (ProgressWheel) rootView.findViewById(R.id.progressBar1);
        View.OnClickListener pick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickerTarget = (TextView) v;
                // The picker reports back to this fragment's onDateSet.
                new TotalIncomeFragment.DatePickerFragment(FourthPageFragment.this)
                        .show(getParentFragmentManager(), "datepicker");
            }
        };
        fromDateView.setOnClickListener(pick);
        toDateView.setOnClickListener(pick);
        return rootView;
    }

    @Override
    public void onDateSet(DatePicker picker, int year, int month, int day) {
        if (getActivity() == null || pickerTarget == null) {
            return;
        }
        Calendar picked = Calendar.getInstance();
        // The month is zero-based, as DatePicker gives it; the time of day stays the current one
        // until loadRange overrides it.
        picked.set(year, month, day);
        if (pickerTarget == fromDateView) {
            fromCalendar = picked;
        } else {
            toCalendar = picked;
        }
        // The field shows the day in FormatUtils.datePattern(), and onSuccess later passes these
        // texts to the chart builder.
        pickerTarget.setText(new SimpleDateFormat(FormatUtils.datePattern()).format(picked.getTime()));
        loadRange();
    }

    /** Sends the request once both days are picked; a first day after the last shows date_error. */
    private void loadRange() {
        if (fromCalendar == null || toCalendar == null) {
            return;
        }
        // The old chart is removed first, so an invalid range shows no stale chart.
        removeChart();
        // Picks on the same day never count as an error, even though both calendars still hold
        // clock times from onDateSet that may put "from" later than "to".
        if (fromCalendar.after(toCalendar) && !FormatUtils.isSameDay(fromCalendar, toCalendar)) {
            messageView.setVisibility(View.VISIBLE);
            messageView.setText(MyApplication.getAppContext().getResources().getString(R.string.date_error));
            return;
        }
        messageView.setVisibility(View.INVISIBLE);
        // Stretches the range to whole days, from 00:00:00 on the first day to 23:59:59 on the
        // last. The calendars are changed in place, so a later pick of the other day keeps these
        // times.
        fromCalendar.set(Calendar.HOUR_OF_DAY, 0);
        fromCalendar.set(Calendar.MINUTE, 0);
        fromCalendar.set(Calendar.SECOND, 0);
        toCalendar.set(Calendar.HOUR_OF_DAY, 23);
        toCalendar.set(Calendar.MINUTE, 59);
        toCalendar.set(Calendar.SECOND, 59);
        // One day is shown by hour (chart type and groupBy 0), a longer range by day.
        chartType = fromCalendar.get(Calendar.YEAR) == toCalendar.get(Calendar.YEAR)
                && fromCalendar.get(Calendar.DAY_OF_YEAR) == toCalendar.get(Calendar.DAY_OF_YEAR) ? 0 : 1;
        // Both bounds go out as 14-digit local time, the same layout the day page sends.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        // A multi-day range is sent with groupBy 3; a single day is sent with groupBy 0.
        ChartLogTags.requestIncome(this, sdf.format(fromCalendar.getTime()), sdf.format(toCalendar.getTime()),
                chartType == 0 ? 0 : 3);
    }

    private void removeChart() {
        if (chartView != null) {
            ((LinearLayout) rootView.findViewById(R.id.chart)).removeView(chartView);
            chartView = null;
        }
    }

    private void hideWheel() {
        progressWheel.setVisibility(View.GONE);
        progressWheel.stopSpinning();
        progressWheel.resetCount();
    }

    @Override
    public void onRequestStarted() {
        progressWheel.setVisibility(View.VISIBLE);
        progressWheel.resetCount();
        progressWheel.setText(MyApplication.getAppContext().getResources().getString(R.string.splash_loading));
        progressWheel.startSpinning();
    }

    @Override
    public void onSuccess(JSONObject response) {
        hideWheel();
        // The wheel is hidden first, so it stops even when the activity is gone.
        if (getActivity() == null) {
            return;
        }
        // optString returns an empty string for a missing cmd, so such an answer is treated as a
        // success and drawn.
        if (response.optString("cmd").equalsIgnoreCase("error")) {
            Toast.makeText(getActivity(), response.optString("errorMsg"), Toast.LENGTH_LONG).show();
            return;
        }
        // The answer becomes the app's account info before the chart is built, replacing what
        // another page stored.
        MyApplication.setAccountInfo(response);
        removeChart();
        HourlyDailyChartBuilder builder = new HourlyDailyChartBuilder(getActivity(), new XYMultipleSeriesRenderer());
        // Built from the texts shown in the two fields and the chartType of the last request sent.
        chartView = builder.createChart(fromDateView.getText().toString(), toDateView.getText().toString(), chartType);
        if (chartView != null) {
            ((LinearLayout) rootView.findViewById(R.id.chart)).addView(chartView);
            chartView.repaint();
        }
    }

    @Override
    public void onFailure(VolleyError error) {
        hideWheel();
        if (getActivity() != null) {
            // Falls back to "Unknown Error" when the error or its message is null.
            String message = error == null ? null : error.getMessage();
            Toast.makeText(getActivity(), message == null ? "Unknown Error" : message, Toast.LENGTH_LONG).show();
        }
    }
}
