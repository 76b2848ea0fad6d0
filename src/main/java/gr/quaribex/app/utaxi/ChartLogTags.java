/*
 * Shows one day's income as an hourly chart on a pager page, and provides the MyIncome request
 * that other pages share. onCreateView inflates the page and starts loading when the device is
 * online, or when legacy mode has a saved answer for this period type and index. In legacy mode
 * the saved JSON is read back and drawn at once. Otherwise requestIncome posts MyIncome through
 * the app's Volley queue and reports back through the RequestListener callbacks. onSuccess stores
 * the answer as the account info, keeps a copy for demo accounts, and drawChart swaps in a new
 * HourlyIncomeChart graph.
 */
package gr.quaribex.app.utaxi;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;

import org.achartengine.GraphicalView;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * The day page of the income pager (page type 0 of TabPagerAdapter), one page per day, and the
 * log tags the income pages share. The page asks the server for the day's income ("MyIncome",
 * grouped by the current period type) and draws it hour by hour with HourlyIncomeChart.
 */
public class ChartLogTags extends Fragment implements MyApplication.RequestListener {
    /**
     * Used for Volley's error log and as the queue tag of every request that requestIncome sends.
     */
    public static final String TAG = ChartLogTags.class.getSimpleName();
    /**
     * Logcat tag for the request message written in onCreateView.
     */
    public static final String VOLLEY_RUNNABLE = "VolleyRunnable";

    private View rootView;
    private ProgressWheel progressWheel;
    private GraphicalView chartView;
    private XYMultipleSeriesRenderer renderer;
    /**
     * Set by onRequestStarted and cleared by hideWheel, so a new view of this same instance skips
     * a request while one is still in flight.
     */
    private boolean loading = false;

    /**
     * Same arguments as MonthIncomeFragment.newInstance: the page index, its start date string and
     * the pager position selected when the page was made.
     */
    public static ChartLogTags newInstance(int index, String dateString, int mainPos) {
        ChartLogTags fragment = new ChartLogTags();
        Bundle args = new Bundle();
        args.putInt("index", index);
        args.putString("Date", dateString);
        args.putInt("MainPos", mainPos);
        fragment.setArguments(args);
        return fragment;
    }

    public int getIndex() {
        // Missing arguments give index 0.
        return getArguments() != null ? getArguments().getInt("index", 0) : 0;
    }

    public String getDateString() {
        String date = getArguments() != null ? getArguments().getString("Date") : null;
        // Never null, so it can go straight to requestIncome and HourlyIncomeChart.
        return date != null ? date : "";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(MyApplication.getAppContext().getResources()
                .getLayout(R.layout.fragment_month_income_graph), container, false);
        progressWheel = (ProgressWheel) rootView.findViewById(R.id.progressBar1);
        // A fresh renderer for each view; drawChart replaces it with the one HourlyIncomeChart
        // returns, so later redraws reuse that one.
        renderer = new XYMultipleSeriesRenderer();
        // Same gate as the month and year pages: online, or legacy mode with a saved answer.
        if (NetworkUtils.isConnected(getActivity()) || (DebugFlags.legacyMode
                && MyApplication.fileExists(getActivity(), MyApplication.periodType + "_" + getIndex()))) {
            // The shared start and end dates must also be set, or the page stays empty until a new
            // view is created.
            if (MyApplication.startDate != null && MyApplication.endDate != null && !loading) {
                requestDayIncome();
                Log.d(VOLLEY_RUNNABLE, "volleyRequest for day " + getIndex());
            }
        }
        return rootView;
    }

    private void requestDayIncome() {
        if (DebugFlags.legacyMode) {
            try {
                // The file name is periodType_index; for example period type 2 on page 5 gives
                // 2_5, the same name onSuccess writes for demo accounts.
                String saved = MyApplication.readFile(getActivity(), MyApplication.periodType + "_" + getIndex());
                if (saved != null) {
                    MyApplication.setAccountInfo(new JSONObject(saved));
                    // This path never shows the wheel or contacts the server, and a missing file
                    // or bad JSON leaves the page empty.
                    drawChart();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return;
        }
        // The page's date string is sent as fromDate and getDateLabel(index) as ToDate, grouped by
        // the current period type.
        requestIncome(this, getDateString(), MyApplication.getDateLabel(getIndex()), MyApplication.periodType);
    }

    /**
     * Sends MyIncome for the period from fromDate to toDate (yyyyMMddHHmmss) grouped by groupBy, as
     * the day and range pages ask for it; the answer, or the failure, goes to the page.
     */
    static void requestIncome(Fragment page, String fromDate, String toDate, int groupBy) {
        // The page must implement RequestListener, or this cast throws ClassCastException.
        final MyApplication.RequestListener listener = (MyApplication.RequestListener) page;
        // Called before the parameters are built, so each early failure below is still paired with
        // onFailure, which hides the wheel again.
        listener.onRequestStarted();
        Map<String, Object> params = new HashMap<>();
        try {
            params.put("version", AppVersion.getVersionCode(page.getActivity()));
            // A null stats response throws NullPointerException here, which is reported below as
            // "No session".
            params.put("session", MyApplication.getStatsResponse().getString("session"));
            params.put("cmd", "MyIncome");
            params.put("myId", MyApplication.getStatsResponse().getInt("myId"));
            params.put("fromDate", fromDate);
            // The key is sent as ToDate with a capital T, unlike fromDate.
            params.put("ToDate", toDate);
            params.put("groupBy", groupBy);
        } catch (JSONException e) {
            e.printStackTrace();
            listener.onFailure(new VolleyError(e.getMessage()));
            return;
        } catch (NullPointerException e) {
            e.printStackTrace();
            listener.onFailure(new VolleyError("No session"));
            return;
        }
        // Method 1 is Volley's POST, and the parameter map becomes the JSON body.
        Request<JSONObject> request = new JsonObjectRequest(1, MyApplication.buildServerUrl("MyIncome"),
                new JSONObject(params),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        listener.onSuccess(response);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        VolleyLog.e(TAG, "Error: " + (error == null ? null : error.getMessage()));
                        listener.onFailure(error);
                    }
                });
        request.setShouldCache(true);
        // Queued under TAG, so every request from the income pages can be cancelled together by
        // that tag.
        MyApplication.getInstance().addToRequestQueue(request, TAG);
    }

    private void drawChart() {
        // The answer can arrive after the view or the activity is gone, and then nothing is drawn.
        if (rootView == null || getActivity() == null) {
            return;
        }
        LinearLayout chartContainer = (LinearLayout) rootView.findViewById(R.id.chart);
        // The previous graph is removed so that a second answer replaces it instead of stacking
        // below it.
        if (chartView != null) {
            chartContainer.removeView(chartView);
        }
        HourlyIncomeChart hourly = new HourlyIncomeChart(getActivity(), renderer);
        chartView = hourly.createGraph(getIndex(), getDateString());
        // Keeps the renderer the chart used, for the next redraw.
        renderer = hourly.getRenderer();
        if (chartView != null) {
            chartContainer.addView(chartView);
            chartView.repaint();
        }
    }

    private void hideWheel() {
        // Clearing the flag lets a recreated view request again.
        loading = false;
        if (progressWheel != null) {
            progressWheel.setVisibility(View.GONE);
            progressWheel.stopSpinning();
            progressWheel.resetCount();
        }
    }

    @Override
    public void onRequestStarted() {
        loading = true;
        if (progressWheel != null) {
            progressWheel.setVisibility(View.VISIBLE);
            progressWheel.resetCount();
            progressWheel.setText(MyApplication.getAppContext().getResources().getString(R.string.splash_loading));
            progressWheel.startSpinning();
        }
    }

    @Override
    public void onSuccess(JSONObject response) {
        hideWheel();
        try {
            // A cmd of "error" shows errorMsg and leaves the chart and account info unchanged; a
            // missing cmd key throws and the answer is dropped.
            if (response.getString("cmd").equalsIgnoreCase("error")) {
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), response.optString("errorMsg"), Toast.LENGTH_LONG).show();
                }
                return;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        MyApplication.setAccountInfo(response);
        // Only demo accounts keep the answer on disk, under the periodType_index name that the
        // legacy path reads.
        if (MyApplication.isDemoAccount() && getActivity() != null) {
            MyApplication.saveFile(getActivity(), response.toString(), MyApplication.periodType + "_" + getIndex());
        }
        drawChart();
    }

    @Override
    public void onFailure(VolleyError error) {
        hideWheel();
        if (getActivity() != null) {
            String message = error == null ? null : error.getMessage();
            // Falls back to "Unknown Error" when the error or its message is null.
            Toast.makeText(getActivity(), message == null ? "Unknown Error" : message, Toast.LENGTH_LONG).show();
        }
    }
}
