/*
 * Shows a per-driver statistics chart for a chosen date range and reports the best and worst
 * driver to the parent fragment. Tapping a date text opens DatePickerFragment. Its onDateSet
 * stores the day, writes the text, checks the range and calls loadChartData. loadChartData then
 * either draws from the JSON that MyApplication caches for the tab, or calls sendStatsRequest,
 * whose Volley callbacks come back through onRequestStarted, onSuccess and onFailure. onSuccess
 * stores the response in the tab's cache slot, then runs computeDriverRanking and builds the chart
 * with StatisticsChartBuilder. The static requestId, cancelPending and picker fields are shared by
 * all instances, so newInstance, onCreateView and onDestroy together decide which queue tag gets
 * cancelled.
 */
package gr.quaribex.app.utaxi;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.achartengine.GraphicalView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import org.achartengine.renderer.XYMultipleSeriesRenderer;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.Request;

/**
 * onCreate sets listener to this instance, so the Volley callbacks created in sendStatsRequest
 * arrive back in this fragment's own RequestListener methods.
 */
public class DriverStatsFragment extends Fragment implements MyApplication.RequestListener, DatePickerDialog.OnDateSetListener {
    public static final String TAG = DriverStatsFragment.class.getSimpleName();
    /**
     * Selects which date text a picker result is written into; the current choice lives in the
     * static pickerTarget.
     */
    private enum DatePickerTarget{
        FROM_DATE,TO_DATE
    }
    private View rootView;
    TextView fromDateView;
    TextView toDateView;
    TextView messageView;
    /**
     * Equals 10 raised to the "decimals" value of the stats response, computed in onCreate. Fares
     * are divided by it, so decimals 2 gives 100 and a fare of 1250 becomes 12.5. It stays 1 when
     * the value is missing or not positive.
     */
    private int decimalFactor = 1;
    /**
     * Driver with the highest ratio from the last completed computeDriverRanking, and that ratio.
     */
    private String bestDriver;
    private double bestDriverValue;
    /**
     * Driver with the lowest nonzero ratio from the last completed computeDriverRanking, and that
     * ratio.
     */
    private String worstDriver;
    private double worstDriverValue;
    /**
     * These are static, so every instance and the static DatePickerFragment share them. The picker
     * opens on these values, which onCreateView resets to today on each inflation.
     */
    private static int pickerYear;
    private static int pickerMonth;
    private static int pickerDay;
    /**
     * Sent as "version" in every stats request; refreshed on each onCreateView.
     */
    private static int appVersion;
    /**
     * onCreateView fills this from the "ServerUrl" preference or a string resource, but
     * sendStatsRequest overwrites it with MyApplication.buildServerUrl before each request, and
     * only that value is posted to.
     */
    private static String serverUrl = null;
    /**
     * Radio id of the tracked request, or -1 when none is tracked. Its decimal string is also the
     * Volley queue tag, so newInstance, onCreateView, onDestroy and onFailure all cancel through
     * it.
     */
    private static int requestId = -1;
    /**
     * Set by newInstance when a fragment for another radio id is created while a request is
     * tracked. The cancellation itself is deferred until onCreateView inflates the next layout.
     */
    private static boolean cancelPending = false;
    /**
     * The most recently created instance. Date pickers report to the instance whose date field
     * was clicked, not to this one.
     */
    private static DriverStatsFragment activeFragment;
    private ProgressWheel progressWheel;

    private Date fromDate, toDate;
    private GraphicalView chartView;
    /**
     * Renderer handed to StatisticsChartBuilder and replaced by the builder's renderer after each
     * graph; onCreateView and loadChartData start over with a new one.
     */
    private XYMultipleSeriesRenderer chartState = null;
    private DialogFragment datePickerDialog;
    // Static like the picker fields, so a picker shown again after its activity is recreated
    // still knows its field.
    private static DatePickerTarget pickerTarget = null;
    /**
     * True from onRequestStarted until onSuccess or onFailure clears it. While true,
     * onActivityCreated and loadChartData draw nothing from the cache and wait for the response.
     */
    private boolean requestInProgress = false;
    private int radioId, tabId;
    /**
     * Set by onDateSet, or parsed back from the date texts in onActivityCreated. loadChartData
     * moves them to the start and end of their days to get fromDate and toDate.
     */
    private Calendar fromCalendar, toCalendar;

    private MyApplication.RequestListener listener;
    /**
     * Reads the "items" array of the tab's cached JSON and computes one ratio per driver, chosen
     * by radio id. Radio 1 is fare per total km, 2 fare per occupied km, 3 occupied share of total
     * km, 4 free share of total km, 5 fare per minute. Km come from meters divided by 1000,
     * minutes from seconds divided by 60. Example for radio 1: totalKm 50000 and fare 2500 with
     * decimalFactor 100 give 25 / 50 = 0.5. A zero divisor gives 0, and an unknown tab id leaves
     * json null and the fields unchanged.
     */
    private void computeDriverRanking(int tabId) {
        JSONObject json = null;
        switch (tabId) {
            case 0:
                json = MyApplication.getTripHistory();
                break;
            case 1:
                json = MyApplication.getVehicles();
                break;
            case 2:
                json = MyApplication.getDriverList();
                break;
            case 3:
                json = MyApplication.getReportJson();
                break;
        }
        if (json != null) {
            JSONArray values;
            try {
                // A missing "items" key or driverID throws JSONException, and the catch at the end
                // leaves the previous ranking in place.
                values = json.getJSONArray("items");
                double[] results = new double[values.length()];
                String[] drivers = new String[values.length()];
                for (int i = 0; i < values.length(); i++) {
                    JSONObject object = values.getJSONObject(i);
                    drivers[i] = object.getString("driverID");
                    // A radio id outside 1 to 5 leaves the driver's result at its default 0.
                    if (getRadioId() == 1) {
                        double km = object.getDouble("totalKm") / 1000;
                        double fare = object.getDouble("fare") / decimalFactor;
                        if (km != 0)
                            results[i] = MathUtils.roundToCents(fare / km);
                        else
                            results[i] = 0;
                    } else if (getRadioId() == 2) {
                        double km = object.getDouble("occKm") / 1000;
                        double fare = object.getDouble("fare") / decimalFactor;
                        if (km != 0)
                            results[i] = MathUtils.roundToCents(fare / km);
                        else
                            results[i] = 0;
                    } else if (getRadioId() == 3) {
                        double occupied = object.getDouble("occKm") / 1000;
                        double total = object.getDouble("totalKm") / 1000;
                        if (total != 0)
                            results[i] = MathUtils.roundToCents(occupied / total);
                        else
                            results[i] = 0;
                    } else if (getRadioId() == 4) {
                        double free = object.getDouble("freeKm") / 1000;
                        double total = object.getDouble("totalKm") / 1000;
                        if (total != 0)
                            results[i] = MathUtils.roundToCents(free / total);
                        else
                            results[i] = 0;
                    } else if (getRadioId() == 5) {
                        double fare = object.getDouble("fare") / decimalFactor;
                        double minutes = object.getDouble("duration") / 60;
                        if (minutes != 0)
                            results[i] = MathUtils.roundToCents(fare / minutes);
                        else
                            results[i] = 0;
                    }
                }
                // Zero counts as "no value" here. The search starts at the first nonzero result
                // and skips later zeros. Example: for {0, 3, 1, 0} the start moves to 3 at index
                // 1, then 1 replaces it, so the driver at index 2 is worst with 1. If every result
                // is 0, the last driver is kept with value 0.
                if (!(results.length == 0)) {
                    double minVal = results[0];
                    String minDriver = drivers[0];
                    if (minVal == 0) {
                        int j = 0;
                        while (minVal == 0 && j < results.length - 1) {
                            j++;
                            minVal = results[j];
                            minDriver = drivers[j];
                        }
                    }
                    for (int i = 1; i < results.length; i++) {
                        // A NaN result returns before either field pair is written, so both keep
                        // the values of the previous call.
                        if (Double.isNaN(results[i]))
                            return;
                        if (results[i] < minVal) {
                            if (results[i] != 0) {
                                minVal = results[i];
                                minDriver = drivers[i];
                            }
                        }
                    }
                    worstDriver = minDriver;
                    worstDriverValue = minVal;
                }
                // Plain maximum, zeros included. Only a strictly greater value replaces the
                // current one, so ties keep the earlier driver.
                if (!(results.length == 0)) {
                    double maxVal = results[0];
                    String driver = drivers[0];
                    for (int i = 1; i < results.length; i++) {
                        if (Double.isNaN(results[i]))
                            return;
                        if (results[i] > maxVal) {
                            maxVal = results[i];
                            driver = drivers[i];
                        }
                    }
                    bestDriver = driver;
                    bestDriverValue = maxVal;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * True only when the tab's cache slot in MyApplication is null. Tab ids outside 0 to 3 count
     * as not missing.
     */
    private boolean isDataMissing() {
        boolean missing = false;
        switch (getTabId()) {
            case 0:
                if (MyApplication.getTripHistory() == null)
                    missing = true;
                break;
            case 1:
                if (MyApplication.getVehicles() == null)
                    missing = true;
                break;
            case 2:
                if(MyApplication.getDriverList() == null)
                    missing = true;
                break;
            case 3:
                if(MyApplication.getReportJson() == null)
                    missing = true;
                break;
            default:
                break;
        }
        return missing;
    }

    /**
     * With a request tracked for another radio id, this only sets cancelPending; the old id stays
     * tracked until onCreateView cancels its tag and takes the new id. Example: requestId 2 and
     * newInstance(3, t) set cancelPending and leave requestId at 2. With nothing tracked (-1), the
     * new radio id is tracked at once, and the same id changes nothing.
     */
    public static DriverStatsFragment newInstance(int radioId, int tabId) {
        DriverStatsFragment fragment = new DriverStatsFragment();
        if (radioId != requestId && requestId != -1) {
            cancelPending = true;
        } else if (requestId == -1)
            requestId = radioId;
        Bundle args = new Bundle();
        args.putInt("radio_id", radioId);
        args.putInt("tab_id", tabId);
        fragment.setArguments(args);
        activeFragment = fragment;
        return fragment;
    }

    /**
     * Calls onRequestStarted through listener first, so the wheel spins before the request is
     * queued. It then posts session and myId from MyApplication.getStatsResponse, and the fromDate
     * and toDate fields that loadChartData set, formatted as yyyyMMddHHmmss.
     */
    private void sendStatsRequest() {
        Log.d(MonthIncomeFragment.TAG, "volleyStatisticsRequest");
        if (listener != null) {
            listener.onRequestStarted();
        }
        Map<String, Object> params = new HashMap<>();
        try {
            params.put("version", appVersion);
            params.put("session", MyApplication.getStatsResponse().getString("session"));
            params.put("cmd", "DriverStats");
            params.put("myId", MyApplication.getStatsResponse().getInt("myId"));
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
            params.put("startDate", sdf.format(fromDate));
            params.put("endDate", sdf.format(toDate));
        } catch (JSONException e1) {
            e1.printStackTrace();
            return;
        } catch (Exception e) {
            e.printStackTrace();
        }
        serverUrl = MyApplication.buildServerUrl("DriverStats");
        // Method 1 is Volley's Request.Method.POST; the parameter map becomes the JSON request
        // body.
        Request<JSONObject> req = new JsonObjectRequest(1, serverUrl,
                new JSONObject(params), new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                // Volley delivers responses and errors on the main thread, so onSuccess and
                // onFailure can touch views directly.
                Log.d(TAG, response.toString());
                if (listener != null) {
                    listener.onSuccess(response);
                }

            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                if (error == null)
                    Log.d(TAG, "voley error = null");
                VolleyLog.e(TAG, "Error: " + error.getMessage());
                if (listener != null) {
                    listener.onFailure(error);
                }
            }
        });

// Adding request to request queue
        req.setShouldCache(true);
        // The tag must stay Integer.toString(requestId), because onFailure, onDestroy and onCreateView cancel by
        // the same string. Changing it in one place leaves the others cancelling nothing.
        MyApplication.getInstance().addToRequestQueue(req, Integer.toString(requestId));
    }


    /**
     * With saved state and a request in flight or no cached data, the date texts are restored and
     * the chart is re-requested through loadChartData. Otherwise the ranking and chart come from
     * the cache. This relies on the views that onCreateView assigns.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState != null) {
            if(requestInProgress || isDataMissing()) {
                fromDateView.setText(savedInstanceState.getString("FromDate"));
                toDateView.setText(savedInstanceState.getString("ToDate"));
                SimpleDateFormat formatter = new SimpleDateFormat(FormatUtils.datePattern());
                try {
                    // An empty text means that date was never chosen, so its calendar is left as
                    // it was.
                    if (!(fromDateView.getText().toString().matches(""))) {
                        fromCalendar = Calendar.getInstance();
                        fromCalendar.setTime(formatter.parse(fromDateView.getText().toString()));
                    }
                    if (!(toDateView.getText().toString().matches(""))) {
                        toCalendar = Calendar.getInstance();
                        toCalendar.setTime(formatter.parse(toDateView.getText().toString()));
                    }
                    loadChartData();
                } catch (ParseException e) {
                    e.printStackTrace();
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
            }else {
                try {
                    computeDriverRanking(getTabId());
                    Intent intent = new Intent();
                    // For radio 4, the free-km share, the pairs are swapped, so the lowest nonzero
                    // share is reported as best and the highest as worst.
                    if (getRadioId() == 4) {
                        intent.putExtra("fragment_best_driver", worstDriver);
                        intent.putExtra("fragment_best_driver_value", worstDriverValue);
                        intent.putExtra("fragment_worst_driver", bestDriver);
                        intent.putExtra("fragment_worst_driver_value", bestDriverValue);
                    } else {
                        intent.putExtra("fragment_best_driver", bestDriver);
                        intent.putExtra("fragment_best_driver_value", bestDriverValue);
                        intent.putExtra("fragment_worst_driver", worstDriver);
                        intent.putExtra("fragment_worst_driver_value", worstDriverValue);
                    }
                    // The parent receives the ranking as an Intent through onActivityResult with
                    // request code 1 and the four fragment_* extras. If there is no parent
                    // fragment, the exception is printed and chart building still runs below.
                    getParentFragment().onActivityResult(1, Activity.RESULT_OK, intent);
                } catch (Exception e) {
                    try {
                        e.printStackTrace();
                    } catch (Exception k) {
                        k.printStackTrace();
                        return;
                    }
                }
                try {
                    LinearLayout chartLayout = rootView.findViewById(R.id.chart);
                    int radioId = getRadioId();
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
                    StatisticsChartBuilder builder;
                    builder = new StatisticsChartBuilder(getActivity(), chartState);
                    // This cached branch takes the chart range from MyApplication.reportStart and
                    // reportEnd, because the fromDate and toDate fields are only set by
                    // loadChartData.
                    chartView = builder.createGraph(radioId, sdf.format(MyApplication.reportStart), sdf.format(MyApplication.reportEnd), getTabId());
                    chartState = builder.getRenderer();
                    if (!(chartView == null)) {
                        chartLayout.addView(chartView);
                        chartView.repaint();
                    }
                    setLoading(false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            // On a first creation with a request running or nothing cached, no chart is drawn
            // here. One appears only after onSuccess or after the user picks dates.
            if(requestInProgress || isDataMissing()){
                return;
            } else {
                try {
                    computeDriverRanking(getTabId());
                    Intent intent = new Intent();
                    if (getRadioId() == 4) {
                        intent.putExtra("fragment_best_driver", worstDriver);
                        intent.putExtra("fragment_best_driver_value", worstDriverValue);
                        intent.putExtra("fragment_worst_driver", bestDriver);
                        intent.putExtra("fragment_worst_driver_value", bestDriverValue);
                    } else {
                        intent.putExtra("fragment_best_driver", bestDriver);
                        intent.putExtra("fragment_best_driver_value", bestDriverValue);
                        intent.putExtra("fragment_worst_driver", worstDriver);
                        intent.putExtra("fragment_worst_driver_value", worstDriverValue);
                    }
                    getParentFragment().onActivityResult(1, Activity.RESULT_OK, intent);
                } catch (Exception e) {
                    try {
                        e.printStackTrace();
                    } catch (Exception k) {
                        k.printStackTrace();
                        return;
                    }
                }
                try {
                    LinearLayout chartLayout = rootView.findViewById(R.id.chart);
                    int radioId = getRadioId();
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
                    StatisticsChartBuilder builder;
                    builder = new StatisticsChartBuilder(getActivity(), chartState );
                    chartView = builder.createGraph(radioId, sdf.format(MyApplication.reportStart), sdf.format(MyApplication.reportEnd), getTabId());
                    chartState = builder.getRenderer();
                    if (!(chartView == null)) {
                        chartLayout.addView(chartView);
                        chartView.repaint();
                    }
                    setLoading(false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Puts the tracked id saved by onSaveInstanceState back into the shared static field.
        if(savedInstanceState != null){
            requestId = savedInstanceState.getInt("request_radio_id");
        }
        Log.d(TAG, "radioIndex loaded: " + getRadioId());
        setHasOptionsMenu(true);
        listener = this;
        try {
            // If getStatsResponse returns null, the NullPointerException is caught below and
            // decimalFactor stays 1.
            int decimals = MyApplication.getStatsResponse().getInt("decimals");
            decimalFactor = 1;
            if (decimals > 0) {
                for (int i = 0; i < decimals; i++) {
                    decimalFactor *= 10;
                }
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the "radio_id" argument on every call, defaulting to 0. Without arguments it returns
     * the last value cached in the field.
     */
    public int getRadioId() {
        if(getArguments()!= null)
            radioId = getArguments().getInt("radio_id", 0);
        return radioId;
    }
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }
    /**
     * Defaults to -1, which matches no case in the tab switches, so nothing is cached or ranked
     * for it.
     */
    public int getTabId() {
        if(getArguments() != null)
            tabId = getArguments().getInt("tab_id", -1);
        return tabId;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(MyApplication.getAppContext().getResources().getLayout(R.layout.fragment_custom_date_statistics_graph), container, false);
        Calendar calendar = Calendar.getInstance();
        // Resets the shared picker fields to today, so a newly opened picker starts on the current
        // date.
        pickerYear = calendar.get(Calendar.YEAR);
        pickerMonth = calendar.get(Calendar.MONTH);
        pickerDay = calendar.get(Calendar.DAY_OF_MONTH);
        fromDateView = (TextView) rootView.findViewById(R.id.textViewFromDate);
        toDateView = (TextView) rootView.findViewById(R.id.textViewToDate);
        messageView = (TextView) rootView.findViewById(R.id.textViewMsg);
        appVersion = AppVersion.getVersion(getActivity());
        serverUrl = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("ServerUrl", "");
        if (serverUrl.matches("")) {
            serverUrl = getResources().getString(R.string.QuaribexUrl);
        }

        progressWheel = (ProgressWheel) rootView.findViewById(R.id.progressBar1);
        // Performs the cancellation deferred by newInstance: it drops the old tag's queued
        // requests, starts tracking this fragment's radio id, and hides the wheel.
        if(cancelPending){
            Log.d(TAG, "cancelling request: " + getRadioId());
            MyApplication.getInstance().cancelPendingRequests(Integer.toString(requestId));
            cancelPending = false;
            requestId = getRadioId();
            progressWheel.setVisibility(View.GONE);
            progressWheel.stopSpinning();
            progressWheel.resetCount();
        }

        // A new renderer for each inflation, so a recreated view does not keep the previous
        // layout's series.
        chartState = new XYMultipleSeriesRenderer();
        fromDateView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                pickerTarget = DatePickerTarget.FROM_DATE;
                // The orientation is locked to the current one while the picker is open.
                // DatePickerFragment sets SCREEN_ORIENTATION_SENSOR again in onDestroyView.
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                } else {
                    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                }
                // The picker is shown in the parent's child fragment manager with this fragment as
                // target, so its onDateSet reaches this instance.
                datePickerDialog = new DatePickerFragment(DriverStatsFragment.this);
                datePickerDialog.show(getParentFragment().getChildFragmentManager(), "datePicker");

            }
        });

        toDateView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                pickerTarget = DatePickerTarget.TO_DATE;
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                } else {
                    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                }
                datePickerDialog = new DatePickerFragment(DriverStatsFragment.this);
                datePickerDialog.show(getParentFragment().getChildFragmentManager(), "datePicker");

            }
        });

        try {
            // Outside the view pager the activity title is taken from the "options_number"
            // argument. newInstance never sets that key, so getInt returns 0 and the first title
            // is used.
            if (container.getId() != R.id.vpPager) {
                if (getArguments() != null) {
                    int optionsNumber = getArguments().getInt("options_number");
                    String s = getResources().getStringArray(R.array.drawer_options_array_titles)[optionsNumber];
                    getActivity().setTitle(s);
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return rootView;
    }

    @Override
    public void onDestroy(){
        // Because requestId is static, this cancels the tracked request whoever started it, and
        // clears tracking and any pending cancel.
        super.onDestroy();
        Log.d(TAG, "onDestroy called!!!!!");
        if(requestId != -1) {
            Log.d(TAG, "cancelling request: " + getRadioId());
            MyApplication.getInstance().cancelPendingRequests(Integer.toString(requestId));
            cancelPending = false;
            requestId = -1;
        }
    }

    public void setLoading(boolean loading) {
    }

    /**
     * The text is built from the static picker fields. The same FormatUtils.datePattern() must
     * parse it back in loadChartData and onActivityCreated.
     */
    public void updateDateText(DatePickerTarget target){
        // Looks the views up again from getView when one exists, so the texts of the current
        // layout are updated rather than ones from an earlier inflation.
        View view = getView();
        if (view != null){
            fromDateView = (TextView) view.findViewById(R.id.textViewFromDate);
            toDateView = (TextView) view.findViewById(R.id.textViewToDate);
            messageView = (TextView) view.findViewById(R.id.textViewMsg);
        }
        if (fromDateView != null && toDateView != null && messageView != null) {
            Calendar calendar = Calendar.getInstance();
            // pickerMonth is zero-based as Calendar.set expects, so 0 is January. The time of day
            // stays that of the moment of the call.
            calendar.set(pickerYear, pickerMonth, pickerDay);
            SimpleDateFormat sdf = new SimpleDateFormat(FormatUtils.datePattern());
            String text = sdf.format(calendar.getTime());
            TextView textView = null;
            switch (target) {
                case FROM_DATE:
                    textView = fromDateView;
                    break;
                case TO_DATE:
                    textView = toDateView;
                    break;
                default:
                    return;
            }
            textView.setText(text);
        }else {
            Log.d(TAG, "TextViews are null in class :"+ getClass().getSimpleName());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.action_menuRefresh:
                return true;
            // The toolbar home button is handled as a back press by the activity.
            case android.R.id.home:
                getActivity().onBackPressed();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }
    @Override
    public void onFailure(VolleyError error) {
        MyApplication.getInstance().cancelPendingRequests(Integer.toString(requestId));
        requestId = -1;
        requestInProgress = false;
        setLoading(false);
        progressWheel.setVisibility(View.GONE);
        progressWheel.stopSpinning();
        progressWheel.resetCount();
        try {
            final String message = error.getMessage();
            getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    Toast.makeText(getActivity(), message == null ? "Unknown Error" : message, Toast.LENGTH_LONG).show();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onResume(){
        super.onResume();
        if (chartView != null)
            chartView.repaint();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The date texts are saved so that onActivityCreated can restore them and parse them back
        // into the calendars.
        outState.putString("FromDate", fromDateView.getText().toString());
        outState.putString("ToDate", toDateView.getText().toString());
        // Read back in onCreate, where it restores the tracked id.
        outState.putInt("request_radio_id", requestId);
    }
    @Override
    public void onRequestStarted() {
        Log.d(TAG, "requestStarted");
        // Setting this makes onActivityCreated and the runnable in loadChartData skip drawing from
        // the cache until the response arrives.
        requestInProgress = true;
        setLoading(true);
        progressWheel.setVisibility(View.VISIBLE);
        progressWheel.resetCount();
        progressWheel.setText(MyApplication.getAppContext().getResources().getString(R.string.splash_loading));
        progressWheel.startSpinning();
    }

    @Override
    public void onSuccess(JSONObject response) {
        String cmd = null;
        try {
            // A response without "cmd" throws here, and the outer catch leaves the wheel and
            // requestInProgress as they are.
            cmd = response.getString("cmd");
            // A server-side error is shown as a toast with "errorMsg". The cache is left untouched
            // and tracking is cleared, so a later range pick sends a new request.
            if (cmd.matches("error")) {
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
                requestInProgress = false;
                progressWheel.setVisibility(View.GONE);
                progressWheel.stopSpinning();
                progressWheel.resetCount();
                setLoading(false);
                requestId = -1;
                return;
            }
            // The response is cached in the slot for this tab. Tab 3 also stores the requested
            // range with it, and other tab ids cache nothing.
            switch (getTabId()) {
                case 0:
                    MyApplication.setTripHistory(response);
                    break;
                case 1:
                    MyApplication.setVehicles(response);
                    break;
                case 2:
                    MyApplication.setDriverList(response);
                    break;
                case 3:
                    MyApplication.setReportData(response, fromDate, toDate);
                    break;
                default:
                    break;
            }
            try {
                computeDriverRanking(getTabId());
                Intent intent = new Intent();
                if (getRadioId() == 4) {
                    intent.putExtra("fragment_best_driver", worstDriver);
                    intent.putExtra("fragment_best_driver_value", worstDriverValue);
                    intent.putExtra("fragment_worst_driver", bestDriver);
                    intent.putExtra("fragment_worst_driver_value", bestDriverValue);
                } else {
                    intent.putExtra("fragment_best_driver", bestDriver);
                    intent.putExtra("fragment_best_driver_value", bestDriverValue);
                    intent.putExtra("fragment_worst_driver", worstDriver);
                    intent.putExtra("fragment_worst_driver_value", worstDriverValue);
                }
                getParentFragment().onActivityResult(1, Activity.RESULT_OK, intent);
            } catch (Exception e) {
                try {
                    e.printStackTrace();
                } catch (Exception k) {
                    k.printStackTrace();
                    return;
                }
            }
            try
            {
                requestInProgress = false;
                progressWheel.setVisibility(View.GONE);
                progressWheel.stopSpinning();
                progressWheel.resetCount();
                // Tracking is cleared only after a successful response, so a later onDestroy has
                // no tag to cancel.
                requestId = -1;
                try {
                    LinearLayout chartLayout = rootView.findViewById(R.id.chart);
                    int radioId = getRadioId();
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
                    StatisticsChartBuilder builder;
                    builder = new StatisticsChartBuilder(getActivity(), chartState);
                    // Unlike the cached branch of onActivityCreated, the chart range here is the
                    // fromDate and toDate fields set by loadChartData for this request.
                    chartView = builder.createGraph(radioId, sdf.format(fromDate), sdf.format(toDate), getTabId());
                    chartState = builder.getRenderer();
                    if (!(chartView == null))
                    {
                        chartLayout.addView(chartView);
                        chartView.repaint();
                    }
                    setLoading(false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        if (getActivity() != null) {
            // The shared picker fields are written before updateDateText, which reads them rather
            // than the parameters.
            pickerYear = year;
            pickerMonth = month;
            pickerDay = day;
            updateDateText(pickerTarget);
            Date today = Calendar.getInstance().getTime();
            boolean errorDate = false;
            if (pickerTarget == DatePickerTarget.FROM_DATE) {
                fromCalendar = Calendar.getInstance();
                fromCalendar.set(year, month, day);
                // Only a later day counts as an error. Calendar.set keeps the current time of day,
                // so today's calendar can fall a few milliseconds after now, and isSameDay keeps
                // today valid.
                if (!FormatUtils.isSameDay(Calendar.getInstance(), fromCalendar) && fromCalendar.getTime().after(today)) {
                    Log.d(TAG, "Wrong set of date in class :" + getClass().getSimpleName());
                    errorDate = true;
                }
            } else {
                toCalendar = Calendar.getInstance();
                toCalendar.set(year, month, day);
                if (!FormatUtils.isSameDay(Calendar.getInstance(), toCalendar) && toCalendar.getTime().after(today)) {
                    Log.d(TAG, "Wrong set of date in class :" + getClass().getSimpleName());
                    errorDate = true;
                }
            }
            if(!(fromCalendar == null && toCalendar == null)){
                // With only one of the two dates chosen there is no range to check yet
                if((fromCalendar != null && toCalendar == null) || (toCalendar != null && fromCalendar == null)) {
                    errorDate = false;
                }
            } else {
                errorDate = true;
            }

            try {
                // The old chart is removed first, so a redraw or the error message never shows
                // next to a stale graph.
                LinearLayout chartLayout = getView().findViewById(R.id.chart);
                if (chartView != null)
                    chartLayout.removeView(chartView);
                if (!errorDate) {
                    loadChartData();
                } else {
                    if (chartView != null)
                        chartLayout.removeView(chartView);
                    messageView.setVisibility(View.VISIBLE);
                    messageView.setText("Date Range Error!");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The dialog opens on the static picker fields. targetFragment must implement
     * DatePickerDialog.OnDateSetListener, or the cast in onCreateDialog throws.
     */
    public static class DatePickerFragment extends DialogFragment {
        /**
         * The framework re-creates fragments through a public no-argument constructor, for example
         * after the activity is recreated.
         */
        public DatePickerFragment(){}

        public DatePickerFragment(Fragment targetFragment) {
            setTargetFragment(targetFragment, 0);
        }
        @Override
        public void onDestroyView(){
            super.onDestroyView();
            // Gives back free rotation, which the date click handlers locked to the current
            // orientation before showing the dialog.
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            int year = pickerYear;
            int month = pickerMonth;
            int day = pickerDay;

            // Create a new instance of DatePickerDialog and return it
            return new DatePickerDialog(getActivity(), (DatePickerDialog.OnDateSetListener) getTargetFragment(), year, month, day);
        }
    }

    /**
     * Both date texts must be non-empty and parse with FormatUtils.datePattern(), or nothing
     * happens. A start after the end shows date_error and sends nothing. This method also needs
     * fromCalendar and toCalendar set, either by onDateSet or by onActivityCreated from saved state.
     */
    public void loadChartData(){
        LinearLayout chartLayout = getView().findViewById(R.id.chart);
        SimpleDateFormat formatter = new SimpleDateFormat(FormatUtils.datePattern());
        try {
            Date fromDate = null, toDate = null;
            // Empty texts stay null, and a text that does not match the pattern throws
            // ParseException, which the outer catch prints.
            if (!(fromDateView.getText().toString().matches("")))
                fromDate = formatter.parse(fromDateView.getText().toString());
            if (!(toDateView.getText().toString().matches("")))
                toDate = formatter.parse(toDateView.getText().toString());

            if (fromDate == null || toDate == null){
                return;
            }
            if (fromDate.after(toDate)) {
                // The message is set only when it is not already shown, so a repeated invalid
                // range does not rewrite it.
                chartLayout.removeView(chartView);
                if(!messageView.isShown()) {
                    messageView.setVisibility(View.VISIBLE);
                    messageView.setText(MyApplication.getAppContext().getResources().getString(R.string.date_error));
                }
            } else {
                // Example: picking the same day for both dates gives a range from 00:00:00.000 to
                // 23:59:59.000 of that day, which sendStatsRequest then formats as yyyyMMddHHmmss.
                fromCalendar.set(Calendar.HOUR_OF_DAY, 0);  //Start of day
                fromCalendar.set(Calendar.MINUTE,0);
                fromCalendar.set(Calendar.SECOND,0);
                fromCalendar.set(Calendar.MILLISECOND,0);
                toCalendar.set(Calendar.HOUR_OF_DAY, 23); //End of day
                toCalendar.set(Calendar.MINUTE, 59);
                toCalendar.set(Calendar.SECOND, 59);
                toCalendar.set(Calendar.MILLISECOND, 0);
                this.fromDate = fromCalendar.getTime();
                this.toDate = toCalendar.getTime();
                // A newly picked range is fetched anew, not drawn from the previous range's answer,
                // and drawn on a new renderer, which holds one series per chart.
                MyApplication.setReportData(null, null, null);
                chartState = new XYMultipleSeriesRenderer();
                messageView.setVisibility(View.INVISIBLE);
                messageView.setText("");
                try {
                    // proc.run() runs this on the calling thread right away; the runnable is not
                    // posted to any queue.
                    Runnable proc = new Runnable() {
                        @Override
                        public void run() {
                            // When offline, nothing is drawn or requested and the chart area stays
                            // empty.
                            if (NetworkUtils.isOnline(getActivity())) {
                                LinearLayout chartLayout = rootView.findViewById(R.id.chart);
                                if (chartView != null)
                                    chartLayout.removeView(chartView);
                                // Three cases. With a request in flight nothing happens, and
                                // onSuccess draws when it returns. With cached data the ranking
                                // and chart are rebuilt from it. Otherwise a new request is sent.
                                if (requestInProgress || (!requestInProgress && !isDataMissing())) {
                                    if(!requestInProgress && !isDataMissing()) {
                                        try {
                                            computeDriverRanking(getTabId());
                                            Intent intent = new Intent();
                                            if (getRadioId() == 4) {
                                                intent.putExtra("fragment_best_driver", worstDriver);
                                                intent.putExtra("fragment_best_driver_value", worstDriverValue);
                                                intent.putExtra("fragment_worst_driver", bestDriver);
                                                intent.putExtra("fragment_worst_driver_value", bestDriverValue);
                                            } else {
                                                intent.putExtra("fragment_best_driver", bestDriver);
                                                intent.putExtra("fragment_best_driver_value", bestDriverValue);
                                                intent.putExtra("fragment_worst_driver", worstDriver);
                                                intent.putExtra("fragment_worst_driver_value", worstDriverValue);
                                            }
                                            getParentFragment().onActivityResult(1, Activity.RESULT_OK, intent);
                                        } catch (Exception e) {
                                            try {
                                                e.printStackTrace();
                                            } catch (Exception k) {
                                                k.printStackTrace();
                                                return;
                                            }
                                        }
                                        try {
                                            int radioId = getRadioId();
                                            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
                                            StatisticsChartBuilder builder;
                                            builder = new StatisticsChartBuilder(getActivity(), chartState);
                                            chartView = builder.createGraph(radioId, sdf.format(DriverStatsFragment.this.fromDate), sdf.format(DriverStatsFragment.this.toDate), getTabId());
                                            chartState = builder.getRenderer();
                                            if (!(chartView == null)) {
                                                chartLayout.addView(chartView);
                                                chartView.repaint();
                                            }
                                            setLoading(false);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                } else {
                                    sendStatsRequest();
                                    Log.d(ChartLogTags.TAG, "volleyRequest on Runnable");
                                }
                            }
                        }
                    };
                    proc.run();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }
}
