/*
 * Shows one month of daily income. It requests per-day fares and distances for a month, or reads a
 * cached copy in legacy mode, then draws them as a native chart or in a web view page and lists
 * the best and worst day below. onCreateView starts the load through requestMonthIncome, and the
 * reply returns through onSuccess or onFailure. onSuccess stores the data with
 * MyApplication.setAccountInfo and then builds the chart and the max/min list from it. The static
 * fields requestTag and cancelPending are shared by all instances, so newInstance, onCreateView,
 * onDestroy and the callbacks together decide which page's pending request gets cancelled.
 */
package gr.quaribex.app.utaxi;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.http.SslError;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.achartengine.GraphicalView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import org.achartengine.renderer.XYMultipleSeriesRenderer;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.Request;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.toolbox.JsonObjectRequest;

/**
 * Acts as its own request listener: onCreate sets requestCallbacks to this, so Volley replies from
 * requestMonthIncome reach onSuccess and onFailure below.
 */
public class MonthIncomeFragment extends Fragment implements MyApplication.RequestListener {

    /**
     * Copied from the googleCharts preference in onCreateView; true selects the web view chart and
     * false the native chart. Because it is static, the last created view sets it for every
     * instance.
     */
    private static boolean googleCharts = false;
    /**
     * Set by onRequestStarted and cleared once a reply or cached file is handled. onSuccess builds
     * the chart only while it is true, and onCreateView starts no new request while it is true.
     */
    private boolean loading = false;
    private int monthIndex;


	/**
	 * Results of populateBestAndWorst. The day index fields hold the position in the fare array as
	 * text, which StatsAdapter adds as days to the start date.
	 */
	private double maxValue;
	private String maxDayIndex;
	private double minValue;
	private String minDayIndex;


	private ProgressWheel progressWheel;

	private ListView listView;
    public static final String TAG = MonthIncomeFragment.class.getSimpleName();
    /**
     * Main position of the page whose request is queued, used as the Volley tag; -1 means no page
     * holds it. Shared by every instance.
     */
    private static int requestTag = -1;
    private static String requestUrl = null;
	private String dateString;
	
	/**
	 * Passed to each DailyIncomeChartBuilder and replaced by the builder's renderer afterwards, so
	 * later charts reuse it.
	 */
	private	XYMultipleSeriesRenderer chartState = null;

	private GraphicalView chartView;
	private View rootView;
	/**
	 * Static, so the value read in the latest onCreate applies to the list rows of every instance.
	 */
	private static String currency;
	/**
	 * Power of ten that the raw integer fares are divided by; computed in onCreate from the
	 * decimals count.
	 */
	private int decimalFactor = 1;
	private static int appVersion;
	private MyApplication.RequestListener requestCallbacks;
	private StatsAdapter adapter;
	/**
	 * Holds two entries, maximum first and minimum second, matching the labels StatsAdapter picks
	 * by row position.
	 */
	private List<TaxiSummary> s;
	private WebView webView;
    /**
     * Set by newInstance when a page with another main position already holds requestTag; the next
     * onCreateView cancels that page's requests and clears it.
     */
    private static boolean cancelPending = false;
    /**
     * Kept from onCreateOptionsMenu so updateRefreshIcon can reach the refresh item; it stays null
     * until the menu is created.
     */
    private Menu menu;

	public MonthIncomeFragment() {

    }

    /**
     * View holder stored in each row's tag, so recycled rows skip the findViewById lookups.
     */
    private static class ItemViews {
		TextView label;
		TextView labelSecond;
		TextView value;
		TextView valueSecond;
	}

    public class StatsAdapter extends ArrayAdapter<TaxiSummary> {

		private Context context;
		private List<TaxiSummary> items;

		public StatsAdapter(Context context, List<TaxiSummary> items, int textViewResourceId) {
			super(context, textViewResourceId, items);

			this.context = context;
			this.items = items;
		}

        /**
         * Row 0 is labelled as the maximum and every other row as the minimum. The day shown is
         * the start date plus the entry's code in days, so a start of 20240301000000 with code "4"
         * shows March 5 in FormatUtils.datePattern. Any exception, such as a null code, is
         * printed, and the row is returned with only the fields set before it.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            try{
                ItemViews views;
                if (convertView == null) {
                    LayoutInflater vi;
                    vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    convertView = vi.inflate(MyApplication.getAppContext().getResources()
                            .getLayout(R.layout.list_item_brief_stats), parent, false);

                    views = new ItemViews();

                    views.label = (TextView) convertView.findViewById(R.id.textViewType);
                    views.labelSecond = (TextView) convertView.findViewById(R.id.textViewType2);
                    views.value = (TextView) convertView.findViewById(R.id.textViewTypeValue);
                    views.valueSecond = (TextView) convertView.findViewById(R.id.textViewTypeValue2);

                    convertView.setTag(views);

                } else {
                    views = (ItemViews) convertView.getTag();
                }

                if (position == 0){
                    views.label.setText(MyApplication
                            .getAppContext()
                            .getResources()
                            .getString(R.string.max_income));
                } else {
                    views.label.setText(MyApplication
                            .getAppContext()
                            .getResources()
                            .getString(R.string.min_income));
                }

                SimpleDateFormat df;

                df = new SimpleDateFormat(FormatUtils.datePattern());

                Calendar c = Calendar.getInstance();
                // Same pattern ChartModel uses to parse the Date argument.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
                try{
                    // The code is a day offset from the first day of the selected month
                    c.setTime(sdf.parse(getDateString()));
                    // Setting DAY_OF_YEAR to the old value plus the offset moves the date forward,
                    // and the lenient Calendar carries a sum past the year's end into the next
                    // year. A ParseException skips the day fields, but the amount below is still
                    // set.
                    c.set(Calendar.DAY_OF_YEAR, c.get(Calendar.DAY_OF_YEAR) + Integer.valueOf(items.get(position).getCode()));

                    String value = df.format(c.getTime());

                    views.labelSecond.setText(MyApplication.getAppContext()
                            .getResources()
                            .getString(R.string.day) + ":");
                    views.valueSecond.setText(" " + value);
                } catch(ParseException e){
                    e.printStackTrace();
                }

                // The amount is already divided by decimalFactor; FormatUtils.formatNumber formats
                // it and the static currency follows it.
                views.value.setText(" " + FormatUtils.formatNumber(items.get(position).getAmount()) + " " + currency);

            } catch (Exception e){
                e.printStackTrace();
            }

			return convertView;
		}

	}
	
	/**
	 * Reads the fare and totalKm arrays from the stored account info, divides fares by
	 * decimalFactor and distances by 1000, and keeps the largest and smallest fare with their
	 * indexes. It must run after the account info is stored and after onCreateView has found
	 * listView.
	 */
	private void populateBestAndWorst(){
        JSONObject account = MyApplication.getAccountInfo();

        if (account != null) {
            try {
                double[] values;
                double[] values1;
                String[] labels;
                JSONArray fare = account.getJSONArray("fare");
                JSONArray totalKM = account.getJSONArray("totalKm");

                values = new double[fare.length()];
                values1 = new double[totalKM.length()];

                labels = new String[fare.length()];

                // The loop runs over fare's length, so a totalKm array shorter than fare throws
                // JSONException. The catch below prints it, and the list is still built from the
                // fields' earlier values.
                for (int i = 0; i < fare.length(); i++) {
                    values[i] = fare.getInt(i);
                    values1[i] = totalKM.getInt(i);

                    values[i] /= decimalFactor;
                    values1[i] /= 1000;

                    // The label is the array index as text; the adapter treats it as a day offset
                    // from the start date.
                    labels[i] = String.valueOf(i);
                }

                // Minimum
                if (values.length != 0) {
                    double min = values[0];
                    String dateMinLabel = labels[0];

                    if (min == 0) {
                        for (int i = 0; i < values.length; i++) {
                            if (values[i] != 0) {
                                break;
                            } else {
                                min = values[i];
                                dateMinLabel = labels[i];
                            }
                        }
                    }

                    // When values[0] is non-zero, this keeps the smallest non-zero fare: {5, 0, 3,
                    // 8} ends with min 3 and label "2". A NaN returns from the whole method, so
                    // neither the list nor the adapter is rebuilt.
                    for (int i = 1; i < values.length; i++) {
                        if (Double.isNaN(values[i])) {
                            return;
                        }
                        if(values[i] < min && values[i] != 0){
                            min = values[i];
                            dateMinLabel = labels[i];
                        }
                    }

                    minDayIndex = dateMinLabel;
                    minValue = min;
                }

                // Maximum:
                if (values.length != 0) {
                    // get biggest
                    double max = values[0];
                    String dateMaxLabel = labels[0];
                    int i = 1;
                    // Plain scan for the largest value with zeros included. Ties keep the earliest
                    // index, so {4, 9, 9} gives max 9 with label "1".
                    while (i < values.length) {
                        if (Double.isNaN(values[i])) {
                            return;
                        }
                        if (values[i] > max) {
                            max = values[i];
                            dateMaxLabel = labels[i];
                        }
                        i++;
                    }
                    maxDayIndex = dateMaxLabel;
                    maxValue = max;
                }
            } catch (JSONException e){
                e.printStackTrace();
            }
        }

        // Reached even when the account info is null or parsing failed, so the list then shows the
        // fields' earlier values, which are 0 and null on a new instance.
        s = new ArrayList<TaxiSummary>();

        TaxiSummary statsMax = new TaxiSummary();
        statsMax.code = maxDayIndex;
        statsMax.amount = maxValue;

        TaxiSummary statsMin = new TaxiSummary();
        statsMin.code = minDayIndex;
        statsMin.amount = minValue;

        // add maximum and minimum to the list
        s.add(statsMax);
        s.add(statsMin);

        // Every call replaces the previous adapter with a new one.
        adapter = new StatsAdapter(getActivity(), s, R.layout.fragment_best_driver_tabs);
        listView.setAdapter(adapter);
	}
	
	/**
	 * Creates a page and updates the shared tag. The first page created while the tag is free
	 * claims it, and a page with a different mainPos while the tag is held sets cancelPending.
	 * With requestTag 2, newInstance(..., 3) sets cancelPending; the next onCreateView then
	 * cancels requests tagged "2" and sets requestTag to its own MainPos.
	 */
	public static MonthIncomeFragment newInstance(int index, String dateString, int mainPos){
		MonthIncomeFragment fragment = new MonthIncomeFragment();

        if (mainPos != requestTag && requestTag != -1){
            cancelPending = true;
        } else {
            if(requestTag == -1){
                requestTag = mainPos;
            }
        }

        Bundle args = new Bundle ();
		args.putInt("index", index);
		args.putString("Date", dateString);
		args.putInt("MainPos", mainPos);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Returns the MainPos argument, or -1 when the arguments or the key are missing.
	 */
	public int getMainPos(){
		if (getArguments()!= null){
			return getArguments().getInt("MainPos", -1);
		} 
		return -1;
		
	}
	
	/**
	 * Returns the Date argument in yyyyMMddHHmmss form, as parsed elsewhere in this class, falling
	 * back to an empty string when it is missing.
	 */
	public String getDateString(){
		if (getArguments()!= null){
			dateString = getArguments().getString("Date");
		}
        if (dateString == null){
            dateString = "";
        }
        return dateString;
	}
	/**
	 * Without arguments, this returns the field's previous value, which is 0 on a new instance.
	 */
	public int getIndex(){
		if (getArguments()!= null){
			// Month 11 is the default when the key is missing.
			monthIndex = getArguments().getInt("index",  11)  ;
		} 
		return monthIndex;
	}

    /**
     * Only clears the progress view on the refresh item. With loading true, or in legacy mode, it
     * changes nothing; onCreateOptionsMenu is what sets that progress view.
     */
    public void updateRefreshIcon(boolean loading){
        if (menu != null) {
            MenuItem refresh = menu.findItem(R.id.action_menuRefresh);
            if (refresh != null) {
                if (!DebugFlags.legacyMode && !loading) {
                    refresh.setActionView(null);
                }
            }
        }
    }

    /** Bridge called from JavaScript in the chart web view.
     */
    public class ChartJsBridge {

        /**
         * The same model object setupWebChart creates, so the setters change the day window that
         * later getters return.
         */
        ChartModel model;

        public ChartJsBridge(ChartModel m){
            model = m;
        }

        @JavascriptInterface
        public int getNumCurrentDay(){
            return model.currentDay;
        }

        @JavascriptInterface
        public int getCurrentMin(){
            return model.currentMin;
        }

        @JavascriptInterface
        public void setCurrentMin(int i){
            model.currentMin = i;
        }

        @JavascriptInterface
        public int getCurrentMax(){
            return model.currentMax;
        }

        @JavascriptInterface
        public void setCurrentMax(int i){
            model.currentMax = i;
        }

        /**
         * Moves the window end one day forward, capped at 31: 30 gives 31, and 31 or more gives
         * 31.
         */
        @JavascriptInterface
        public int getCurrentMaxNext(){
            if (model.currentMax >= 31){
                setCurrentMax(31);
            } else {
                setCurrentMax(model.currentMax + 1);
            }
            return getCurrentMax();
        }

        /**
         * Moves the window end one day back with no bound: 1 gives 0.
         */
        @JavascriptInterface
        public int getCurrentMaxPrevious(){
            setCurrentMax(model.currentMax - 1);
            return getCurrentMax();
        }

        /**
         * Moves the window start one day forward with no upper bound.
         */
        @JavascriptInterface
        public int getCurrentMinNext(){
            setCurrentMin(model.currentMin + 1);
            return getCurrentMin();
        }

        /**
         * Moves the window start one day back, never below 0: 5 gives 4, and 1 or less gives 0.
         */
        @JavascriptInterface
        public int getCurrentMinPrevious(){
            int min = model.currentMin <= 1 ? 0 : (model.currentMin - 1);
            setCurrentMin(min);
            return getCurrentMin();
        }

        /**
         * Starts the window four days before the current day and stores it as currentMin: day 10
         * gives 6, and day 4 or earlier gives 0.
         */
        @JavascriptInterface
        public int getNumCurrentDayMinus4(){
            int min = model.currentDay <= 4 ? 0 : (model.currentDay - 4);
            setCurrentMin(min);
            return getCurrentMin();
        }

        /**
         * Ends the window the day after the current day while that stays inside the month, so day
         * 15 of 30 gives 16. On the month's last day it gives that day, and on days 1 to 4 it
         * gives 5, so an early window still reaches day 5.
         */
        @JavascriptInterface
        public int getNumCurrentDayPlus1(){
            int max = 5; // preferred default

            if (model.currentDay > 4
                    && model.currentDay < model.daysInMonth){
                max = model.currentDay + 1;
                setCurrentMax(max);
                return getCurrentMax();
            } else if (model.currentDay == model.daysInMonth){
                max = model.currentDay;
                setCurrentMax(max);
                return getCurrentMax();
            }
            setCurrentMax(max);
            return getCurrentMax();
        }

        @JavascriptInterface
        public int getMonth(){
            return model.currentMonth;
        }
        /**
         * True only for a 29-day month, which in the Gregorian calendar is a leap-year February;
         * every other length gives false.
         */
        @JavascriptInterface
        public boolean getEvery4Years(){
            if (model.daysInMonth == 28){
                return false;
            } else if (model.daysInMonth == 29){
                return true;
            }
            return false;
        }
        /**
         * Returns false every time, and as a side effect hides the progress wheel and the refresh
         * spinner on the UI thread. When the fragment is detached, getActivity is null and the
         * exception is printed.
         */
        @JavascriptInterface
        public boolean getIs3D(){
            try {
                // hide the progress indicator once the chart page asks for this
                getActivity().runOnUiThread(new Runnable() {
                                      @Override
                                      public void run() {
                                          updateRefreshIcon(false);
                                          progressWheel.setVisibility(View.GONE);
                                          progressWheel.stopSpinning();
                                          progressWheel.reset();
                                      }
                                  });
            } catch (Exception e){
                e.printStackTrace();
            }
            return false;
        }
        @JavascriptInterface
        public String getTitle(){
            return MyApplication.getAppContext()
                    .getResources()
                    .getString(R.string.title_daily_incomes);

        }
        @JavascriptInterface
        public String getYAxisTitle(){

            return MyApplication.getAppContext()
                    .getResources()
                    .getString(R.string.rating);
        }
        @JavascriptInterface
        public String getHAxisTitle(){

            return MyApplication.getAppContext()
                    .getResources()
                    .getString(R.string.day_of_month);
        }

        @JavascriptInterface
        public String getString0(){
            return MyApplication.getAppContext()
                    .getResources()
                    .getString(R.string.day_of_month);
        }
        @JavascriptInterface
        public String getString1(){
            return MyApplication.getAppContext()
                    .getResources()
                    .getString(R.string.incomes);
        }
        @JavascriptInterface
        public String getString2(){
            return MyApplication.getAppContext()
                    .getResources()
                    .getString(R.string.distance);
        }
        /**
         * Like the two numeric getters below, an index beyond the data yields an empty value
         * instead of an exception.
         */
        @JavascriptInterface
        public String getStringDate(int i){
            if (i < model.dateLabels.length){
                return model.dateLabels[i];
            } else {
                return "";
            }
        }
        @JavascriptInterface
        public double getNumFare(int i){

            if (i < model.fares.length){
                return model.fares[i];
            } else {
                return (double) 0;
            }
        }
        @JavascriptInterface
        public double getNumKM(int i){

            if (i < model.distances.length){
                return model.distances[i];
            } else {
                return (double) 0;
            }
        }
        /**
         * 1-based month of the Date argument, computed in ChartModel.
         */
        @JavascriptInterface
        public int getSelectedMonth(){
            return model.selectedMonth;
        }

    }


    /**
     * A class to hold data model required for chart calculations
     */
    private class ChartModel {
        /**
         * Today's day of month when the selected month number equals the current one, otherwise 1.
         */
        private int currentDay;
        /**
         * 1-based month of the device's current date.
         */
        private int currentMonth;
        private int daysInMonth;
        /**
         * 1-based month of the Date argument.
         */
        private int selectedMonth;
        private  String[] dateLabels;
        private double[] fares;
        private double[] distances;
        /**
         * Start and end of the day window the page shows. Both start at 0 and change only through
         * the bridge.
         */
        private int currentMin;
        private int currentMax;
        /**
         * Parses the fragment's Date argument and reads the stored account info, so it must be
         * built after onSuccess or the cached file has stored data. A ParseException leaves the
         * month and day fields at 0, and missing account info leaves the arrays null.
         */
        ChartModel(){
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
            Date date = null;
            try {
                date = sdf.parse(getDateString());

                Calendar c = Calendar.getInstance();
                c.getTime();
                currentMonth = c.get(Calendar.MONTH);
                currentMonth += 1;
                // Date.getMonth is 0-based, so adding 1 makes it comparable with currentMonth.
                selectedMonth = date.getMonth();
                selectedMonth += 1;

                if (currentMonth == selectedMonth){
                    currentDay = c.get(Calendar.DAY_OF_MONTH);
                } else {
                    currentDay = 1;
                }
                Calendar c1 = Calendar.getInstance();
                c1.setTime(date);
                // 28 to 31, the length of the month of the Date argument.
                daysInMonth = c1.getActualMaximum(Calendar.DAY_OF_MONTH);

            } catch (ParseException e) {
                e.printStackTrace();
            }

            JSONObject account = MyApplication.getAccountInfo();
            if (account != null) {
                try {
                    JSONArray fare = account.getJSONArray("fare");
                    JSONArray totalKM = account.getJSONArray("totalKm");

                    fares = new double[fare.length()];
                    distances = new double[totalKM.length()];

                    dateLabels = new String[fare.length()];

                    // Same conversion as populateBestAndWorst: with 2 decimals, a fare of 1250
                    // becomes 12.5, and a distance of 3400 becomes 3.4.
                    for (int i = 0; i < fare.length(); i++) {
                        fares[i] = fare.getInt(i);
                        distances[i] = totalKM.getInt(i);

                        fares[i] /= decimalFactor;
                        distances[i] /= 1000;
                        dateLabels[i] = String.valueOf(i);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

	/**
	 * Runs only when DebugFlags.showMonitoring is on. It shows the web view, enables JavaScript
	 * and DOM storage, exposes ChartJsBridge as "Android" and loads the bundled chart page. The
	 * bridge is added before loadUrl because WebView makes injected objects visible only to pages
	 * loaded after the call.
	 */
	private void setupWebChart() {
        ChartModel model = new ChartModel();
		try{
			if (DebugFlags.showMonitoring) {
				webView = (WebView) rootView.findViewById(R.id.web);
				if (webView != null){
					webView.setVisibility(View.VISIBLE);
				}
				webView.getSettings().setJavaScriptEnabled(true);
                webView.getSettings().setDomStorageEnabled(true);
                webView.addJavascriptInterface(new ChartJsBridge(model), "Android");
				webView.loadUrl("file:///android_asset/chart_month_income.html");
				webView.setWebViewClient(new WebViewClient() {

					// Loads every requested URL inside this same web view.
					@Override
					public boolean shouldOverrideUrlLoading(WebView webView,
															String url) {
						webView.loadUrl(url);
						return true;
					}

					@Override
					public void onReceivedSslError(WebView view,
												   final SslErrorHandler handler, SslError error) {
						return;
					}
				});
				webView.setOnTouchListener(new View.OnTouchListener() {

					// Consumes drag moves so they do not reach the web view, while taps and all
					// other actions pass through.
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						return event.getAction() == MotionEvent.ACTION_MOVE;
					}
				});

			} 
		} catch (Exception e){
			e.printStackTrace();
		}


	}
	
	
    /**
     * Reads the currency and decimal places from the stats response before the view is built. It
     * also sets requestCallbacks, through which requestMonthIncome and its Volley listeners route
     * their replies.
     */
    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        Log.d(TAG, "page loaded: " + getIndex());
        requestCallbacks = this;
        this.setHasOptionsMenu(true); // We are creating options menu items
        // The default stays when the stats response or its currency key is missing; a null
        // response raises the NullPointerException caught below.
        currency = "€";

        try {
            currency = MyApplication.getStatsResponse().getString("currency");
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (NullPointerException e){
            e.printStackTrace();
        }
        // decimalFactor is set to 1 only after getInt succeeds. If the stats response or its
        // "decimals" key is missing, the field keeps its old value, which is 1 on a new instance.
        // Zero or negative decimals give a factor of 1, and 3 gives 1000.
        try {
            int decimals = MyApplication.getStatsResponse().getInt("decimals");
            decimalFactor = 1;
            if (decimals > 0) {
                for (int i = 0; i < decimals; i++) {
                    decimalFactor *= 10;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (NullPointerException e){
            e.printStackTrace();
        }
    }
    

    /**
     * Stores the menu for updateRefreshIcon. When a load is already running outside legacy mode,
     * it shows the indeterminate progress in the refresh item.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        inflater.inflate(R.menu.menu_refresh, menu);

        // Indeterminate progress animation, when loading
        this.menu = menu;
        if (menu != null) {
            MenuItem refresh = menu.findItem(R.id.action_menuRefresh);
            if (refresh != null) {
                if (loading && !DebugFlags.legacyMode) {
                    refresh.setActionView(R.layout.actionbar_indeterminate_progress);
                }
            }
        }

        super.onCreateOptionsMenu(menu, inflater);
    }
    
	/**
	 * Inflates the layout, reads the chart type and server URL preferences, and handles a pending
	 * cancel. It then clears old charts and starts the month request when the device is online or,
	 * in legacy mode, a cached file exists. Outside the pager it also sets the activity title.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		rootView = inflater.inflate(MyApplication.getAppContext().getResources()
                                	.getLayout(R.layout.fragment_month_income_graph),
        	                        container, false);



		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(getActivity());

		// Writes the preference into the shared DebugFlags flag, which setupWebChart checks, and
		// mirrors it in googleCharts.
		DebugFlags.showMonitoring = preferences.getBoolean("googleCharts",  false);
		if (DebugFlags.showMonitoring){
			googleCharts = true;
		} else {
			googleCharts = false;
		}
		appVersion = AppVersion.getVersion(getActivity()); 

		// An empty stored URL falls back to the string resource; requestMonthIncome later
		// overwrites requestUrl with MyApplication.buildServerUrl.
		requestUrl = preferences.getString("ServerUrl", "");
        if (requestUrl.matches("")) {
             requestUrl = getResources().getString(R.string.QuaribexUrl);
        }
		
		listView = (ListView) rootView.findViewById(R.id.listStatistics);
		listView.setClickable(false);
		
		progressWheel = (ProgressWheel) rootView
				.findViewById(R.id.progressBar1);
        // Runs for the page created while another page held the tag: it cancels requests tagged
        // with the old main position, then claims the tag for this page.
        if (cancelPending){
            Log.d(TAG, "cancelling request: " + getMainPos());
            MyApplication.getInstance().cancelPendingRequests(Integer.toString(requestTag));
            cancelPending = false;
            requestTag = this.getMainPos();
            progressWheel.setVisibility(View.GONE);
            progressWheel.stopSpinning();
            progressWheel.reset();
        }
		
		// A fresh renderer for each view creation; the chart builders then keep replacing it.
		chartState = new XYMultipleSeriesRenderer();
		try{
            // The Runnable is called directly with run(), so this block executes synchronously on
            // the calling thread.
            new Runnable(){
                public void run() {

                    // Legacy mode can load offline when a file named periodType_index exists,
                    // which is the name onSuccess saves demo replies under.
                    if (NetworkUtils.isConnected(getActivity()) || (DebugFlags.legacyMode
                            && MyApplication.fileExists(getActivity(),
                                    MyApplication.periodType + "_"
                                            + getIndex()
                                    ))) {
                        LinearLayout chartContainer = (LinearLayout) rootView. findViewById(R.id.chart);
                        WebView webView = (WebView) rootView.findViewById(R.id.web);
                        // Native mode hides the web view and removes the previous chart. Web mode
                        // hides both the web view and the chart container until setupWebChart
                        // shows the web view.
                        if (!googleCharts) {
                            if (webView != null) {
                                webView.setVisibility(View.GONE);
                            }
                            if(chartView != null){
                                chartContainer.removeView(chartView);
                            }
                        } else {
                            if (chartView != null && chartContainer != null) {
                                chartContainer.removeView(chartView);
                            }
                            if (webView != null) {
                                webView.setVisibility(View.GONE);
                            }
                            if (chartContainer != null) {
                                chartContainer.setVisibility(View.GONE);
                            }
                        }
                        // A request is sent only when MyApplication has both range dates and a
                        // period type, and no load is running.
                        if (MyApplication.startDate !=null && MyApplication.endDate != null){
                            if (MyApplication.periodType != -1 && !loading) {
                                requestMonthIncome();
                                Log.d(ChartLogTags.VOLLEY_RUNNABLE, "volleyRequest on Runnable");
                            }
                        }
                    }
                }
            }.run();


		} catch (IllegalStateException e){
			e.printStackTrace();
		}
		
		try{
			// A null container makes getId throw, and the catch prints it. Outside the pager, the
			// title comes from the drawer titles at options_number, which is 0 when that key is
			// missing.
			if (container.getId() != R.id.vpPager){
				
				if (getArguments() != null){
					int drawerPos = getArguments().getInt("options_number");
					String[] titles = MyApplication.getAppContext().getResources().getStringArray(R.array.drawer_options_array_titles);
					String title = titles[drawerPos];
                    getActivity().setTitle(title);
				}
			}

		} catch (Exception e){
			e.printStackTrace();
		}

		return rootView;
	}

    /**
     * Frees the shared tag so the next newInstance can claim it without flagging a cancel; queued
     * requests are not cancelled here.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy called!!!!!");
        if (requestTag != -1) {
            Log.d(TAG, "cancelling request: " + getMainPos());
            cancelPending = false;
            requestTag = -1;
        }
    }

    /**
     * Home goes back, and the refresh item is consumed without starting a reload.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                // This is called when the Home (Up) button is pressed
                // in the Action Bar.
                getActivity().onBackPressed();
                return true;
            case R.id.action_menuRefresh:
                return true;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

	/**
	 * Cancels everything under the current tag, frees the tag, and stops the loading indicators.
	 * It then shows the error message, or "Unknown Error" when the message is null.
	 */
	@Override
	public void onFailure(VolleyError error) {
        MyApplication.getInstance().cancelPendingRequests(Integer.toString(requestTag));
        requestTag = -1;
        loading = false;
        updateRefreshIcon(false);
        progressWheel.setVisibility(View.GONE);
        progressWheel.stopSpinning();
        progressWheel.reset();
        try {
            final String message =
                    error.getMessage();
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (message == null){
                        Toast.makeText(getActivity(), "Unknown Error", Toast.LENGTH_LONG).show();
                    } else
                    Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
	}


	/**
	 * Only the native chart needs a repaint on resume.
	 */
	@Override
	public void onResume() {

		super.onResume();
		if (!googleCharts){
			if (chartView != null){
				chartView.repaint();
			}
		}
	}

	/**
	 * Called from requestMonthIncome through requestCallbacks before the request is queued;
	 * setting loading is what lets onSuccess build the chart.
	 */
	@Override
	public void onRequestStarted() {
		Log.d(TAG,  "requestStarted");
		loading = true;

        updateRefreshIcon(true);
        progressWheel.setVisibility(View.VISIBLE);
        progressWheel.reset();
        progressWheel.setText(MyApplication
                .getAppContext()
                .getResources()
                .getString(R.string.splash_loading));
        progressWheel.startSpinning();
	}

	/**
	 * A reply whose cmd is "error" in any letter case shows errorMsg and resets state. Any other
	 * reply is stored as account info, saved to file for demo accounts, and drawn natively or in
	 * the web view with the max/min list if a load was started. A missing cmd key throws
	 * JSONException, which the outer catch prints.
	 */
	@Override
	public void onSuccess(JSONObject response) {
		try {
			// Matching the plain pattern error accepts only that whole lowercased string, so
			// "Error" matches but "error1" does not.
			if (response.getString("cmd").toLowerCase().matches("error")) {
				try {
                    final String msg =
                            response.getString("errorMsg");
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
                        }
                    });

				} catch (Exception e) {
					e.printStackTrace();
				}
				loading = false;
                progressWheel.setVisibility(View.GONE);
                progressWheel.stopSpinning();
                progressWheel.reset();
                updateRefreshIcon(false);
                requestTag = -1;
			} else {
				// Must come before the chart builders and populateBestAndWorst, which read this
				// account info back.
				MyApplication.setAccountInfo(response);
				if (!googleCharts) {
					progressWheel.setVisibility(View.GONE);
                    progressWheel.stopSpinning();
                    progressWheel.reset();
				}
				// The name periodType_index is the one legacy mode reads back in
				// requestMonthIncome.
				if (MyApplication.isDemoAccount()) {
					MyApplication.saveFile(getActivity(),
							response.toString(), MyApplication.periodType + "_" + getIndex());
                }
				progressWheel.setVisibility(View.GONE);
                progressWheel.stopSpinning();
                progressWheel.reset();
                requestTag = -1;
				// loading is true only after onRequestStarted, so the chart is built once per
				// started request.
				if (loading) {
					loading = false;
					try {
                        if (!googleCharts) {
                            LinearLayout chartContainer = (LinearLayout) rootView
                                    .findViewById(R.id.chart);
                            final int tabPosition = getIndex();
                            // The builder receives the previous renderer and hands back the one it
                            // used, which chartState keeps for the next chart.
                            DailyIncomeChartBuilder di = new DailyIncomeChartBuilder(getActivity(), chartState);
                            chartView = di.createChart(tabPosition, getDateString());
                            chartState = di.getRenderer();
                            if (chartView != null) {
                                chartContainer.addView(chartView);
                                chartView.repaint();
                            }
                            updateRefreshIcon(false);
                            populateBestAndWorst();

                        } else {
                            // In web mode the list is filled first, and the chart page then reads
                            // the same account info through ChartModel.
                            populateBestAndWorst();
                            setupWebChart();
                        }
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	
	 /**
	  * In legacy mode the month data comes from a cached file and is drawn at once. Otherwise a
	  * MyIncome POST is queued with requestTag as its tag, and the reply reaches onSuccess or
	  * onFailure through requestCallbacks.
	  */
	 private void requestMonthIncome() {

         Log.d(TAG, "volleyMonthIncomeRequest");
        if (DebugFlags.legacyMode) {
            try {
                String retVal = MyApplication.readFile(getActivity(),
                        MyApplication.periodType + "_"
                                + getIndex()
                );
                // Without a cached file, this clears loading and stops without drawing.
                if (retVal != null) {

                    JSONObject account = new JSONObject(retVal);
                    MyApplication.setAccountInfo(account);
                    progressWheel.setVisibility(View.GONE);
                    progressWheel.stopSpinning();
                    progressWheel.reset();
                    requestTag = -1;
                    loading = false;
                } else {
                    loading = false;
                    return;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                loading = false;
                return;
            } catch (Exception e) {
                e.printStackTrace();
                loading = false;
                return;
            }

			try {
				LinearLayout chartContainer = (LinearLayout) rootView
						.findViewById(R.id.chart);
                final int tabPosition = getIndex();
				DailyIncomeChartBuilder di = new DailyIncomeChartBuilder(getActivity(), chartState);
				chartView = di.createChart(tabPosition, getDateString());
				chartState = di.getRenderer();
				if (chartView != null) {
					chartContainer.addView(chartView);
					chartView.repaint();
				}

                updateRefreshIcon(false);
			} catch (Exception e) {
				e.printStackTrace();
			}

			try {
				populateBestAndWorst();
			} catch (Exception e) {
				e.printStackTrace();
                loading = false;
                return;
			}
			loading = false;
        } else {
             // Shows the progress and sets loading before the request is queued.
             if (requestCallbacks != null) {
                 requestCallbacks.onRequestStarted();
             }

            Map<String, Object> jsonObjectContainer = new HashMap<>();
               // create request data
               try {

                   // Body for the MyIncome command: session and myId come from the stats response,
                   // fromDate is the Date argument, ToDate is MyApplication.getDateLabel for the
                   // page index, and groupBy is the period type.
                   jsonObjectContainer.put("version", appVersion);
                   jsonObjectContainer.put("session", MyApplication.getStatsResponse().getString("session"));
                   jsonObjectContainer.put("cmd", "MyIncome");
                   jsonObjectContainer.put("myId", MyApplication.getStatsResponse().getInt("myId"));
                   jsonObjectContainer.put("fromDate", getDateString());
                   jsonObjectContainer.put("ToDate",MyApplication.getDateLabel(getIndex()));
                   jsonObjectContainer.put("groupBy", MyApplication.periodType);


               } catch (JSONException e) {
                   // A JSONException returns before the request is built. Any other exception,
                   // such as a null stats response, is printed, and the request is sent with the
                   // fields put so far.
                   e.printStackTrace();
                   return;
               } catch (Exception e){
                   e.printStackTrace();
               }
               requestUrl = MyApplication.buildServerUrl("MyIncome");

               // Method 1 is Volley's POST, and the map becomes the JSON body.
               Request<JSONObject> jsonReq = new JsonObjectRequest(
                       1,
                       requestUrl,
                       new JSONObject(jsonObjectContainer),
                       new Listener<JSONObject>() {

                           @Override
                           public void onResponse(JSONObject arg0) {
                               Log.d(MonthIncomeFragment.TAG, arg0.toString());
                               if (requestCallbacks != null) {
                                   requestCallbacks.onSuccess(arg0);
                               }
                           }
                       }, new ErrorListener() {

                   @Override
                   public void onErrorResponse(VolleyError arg0) {
                       if (arg0 == null) {
                           Log.d(MonthIncomeFragment.TAG, "voley error = null");
                       }
                       VolleyLog.e(MyApplication.TAG, "Error: " + arg0.getMessage());
                       if (requestCallbacks != null) {
                           requestCallbacks.onFailure(arg0);
                       }
                   }
               });
               // Adding request to the request queue
               jsonReq.setShouldCache(true);
               // Tagged with requestTag as text so that onCreateView and onFailure can cancel it
               // by that tag.
               MyApplication.getInstance().addToRequestQueue(jsonReq, Integer.toString(requestTag));
           }
        }
}
