/*
 * Shows a driver-monitoring table. A settings dialog picks the driver, period and dates; the
 * fragment then fetches events from the server, or a saved copy, cuts them into per-shift Trip
 * parts and per-day records, and lists them. Control runs dialog → onActivityResult → refreshViews
 * → MonitorLoadTask.sendRequest → onSuccess → startMonitoring, which calls prepareItems and
 * buildMonitorLists (processEvent once per event part) and then, on a worker thread,
 * buildSummaryRows and showRows. Tapping a day row builds that day's detail with buildDetailRows,
 * and the back button rebuilds the summary. The shared fields rows, monitorList, dayList,
 * currentRecord and the dayStart/dayEnd window carry data between these steps, and the loading
 * flag ties the AsyncTask to the response callbacks.
 */
package gr.quaribex.app.utaxi;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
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
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the ScreenListener handed to MonitorLoadTask, which calls onShow before the request and
 * onHide after it finishes.
 */
public class MonitorFragment extends Fragment implements MyApplication.ScreenListener {
	
	ListView listView;
	
	/**
	 * One Trip per shift part, appended when a shift-end event closes currentRecord; its indexes
	 * are what day records store through addFlag and what buildDetailRows and buildSummaryRows
	 * read back from getFlags.
	 */
	ArrayList<Trip> monitorList;
	/**
	 * One Trip per calendar day, matched by addDayRecord with FormatUtils.isSameDayOfDates;
	 * summary row i+1 shows dayList entry i.
	 */
	ArrayList<Trip> dayList;
    /**
     * The running MonitorLoadTask; onFailure cancels it while loading is still true.
     */
    private AsyncTask<Void, Void, Void> loadTask;
    
    /**
     * Non-null while a settings dialog is tracked; onActivityResult clears it, and
     * onOptionsItemSelected opens a new dialog only when it is null.
     */
    private MonitoringConfFragment dialogFragment;
    
    /**
     * Shift part being assembled across processEvent calls. A ShiftStart true event inside the
     * window creates it, other events add legs, and the ShiftStart false event moves it into
     * monitorList and sets it back to null.
     */
    Trip currentRecord = null;
	MonitoringAdapter adapter;
	/**
	 * Set in onCreateView and sent as the version request parameter; being static, it is shared by
	 * all instances.
	 */
	private static int appVersion;
	/**
	 * Rows handed to MonitoringAdapter, each map keyed First to Fifth. Index 0 is the column
	 * header and the last index is the totals row, so item clicks only accept the positions
	 * between them.
	 */
	private ArrayList<HashMap<String, String>> rows = null;
	private String driver, dateFrom, dateTo, period, driverKey, driverId;
	/**
	 * onShow sets loading; onSuccess, onFailure, onHide or an interrupt clear it, and
	 * doInBackground waits while it is true. showDriverKey picks driverKey over driver for the
	 * header and driverId over driver for the request.
	 */
	private boolean loading = false, showDriverKey = false;
	private JSONObject itemsJson;
	/**
	 * Selections passed into MonitoringConfFragment and back, so a reopened dialog starts where
	 * the last one ended.
	 */
	private int radioId, driverSpinnerSel, periodId;
	private TextView driverView, periodView, dateFromDataView, dateToValue;
	private TextView dateFromLabel, dateToLabel, driverKeyLabel;
	private ProgressWheel progressWheel = null;
	
	private Button backButton;
	private Runnable loadRunnable;
	private Runnable detailRunnable;
	private Runnable showRunnable;
	private ProgressDialog progressDialog;
	/**
	 * Clipping window for processEvent. It starts as dateFrom midnight to the midnight after
	 * dateTo, may narrow to a period slice at a shift start, and goes back to the full range after
	 * each shift end.
	 */
	private Date dayStart = null, dayEnd = null;
	private Menu optionsMenu;
	
	private static String serverUrl = null;
	public static final String TAG = MonitorFragment.class.getSimpleName();

    /**
     * Host activity, told through onMonitorReady once onActivityCreated has finished.
     */
    OnMonitorFragmentLoadedListener listener;
	
    public interface OnMonitorFragmentLoadedListener {
        public void onMonitorReady();
    }

	@Override
	public void onAttach(Activity a) {
		super.onAttach(a);
		// The host activity must implement OnMonitorFragmentLoadedListener; otherwise attaching
		// fails with a ClassCastException naming the activity.
		try {
            listener = (OnMonitorFragmentLoadedListener) a;
        } catch (final ClassCastException e) {
            throw new ClassCastException(a.toString() + " must implement OnMonitorFragmentLoadedListener");
        }	
	}
	
	@Override
	public void onCreate(Bundle savedState){
		super.onCreate(savedState);
		
		// Arguments must be set before onCreate. Absent keys give -1 for the driver selection and
		// 0 for the other two.
		driverSpinnerSel = this.getArguments().getInt("driver_spinner_sel", -1);
		radioId = this.getArguments().getInt("radio_id", 0);
		periodId = this.getArguments().getInt("period_id", 0);
		// Needed so that onCreateOptionsMenu and onOptionsItemSelected are called for this
		// fragment.
		this.setHasOptionsMenu(true);
	}
	
	@Override
	public void onResume(){
		super.onResume();
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedState){
		super.onSaveInstanceState(savedState);
		// Header strings and dialog selections are saved so onActivityCreated can redraw the
		// header without a new request.
		savedState.putString("driver", driver);
		savedState.putString("period", period);
		savedState.putString("datefrom", dateFrom);
		savedState.putString("dateto", dateTo);
		savedState.putInt("driver_spinner_sel", driverSpinnerSel);
		savedState.putInt("radio_id", radioId);
		savedState.putInt("period_id", periodId);
		savedState.putString("driver_key", driverKey);
		try{
			// Row maps and Trip lists are stored as Serializable. Any exception is logged, and the
			// keys already written stay in the bundle.
			savedState.putSerializable("jsonList", rows);
			savedState.putSerializable("DAY_LIST", dayList);
			savedState.putSerializable("MONITOR_LIST", monitorList);
			// Back button visibility records whether the detail or the summary table was showing;
			// onActivityCreated uses it to pick the row layout.
			if(backButton != null ) savedState.putInt("btnBackState", backButton.getVisibility());
		} catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Restores the header fields from saved state. With no saved state, the settings dialog opens
	 * with request code 1, which onActivityResult handles. Otherwise the saved lists are shown again, as detail
	 * rows when the back button was visible. onMonitorReady is called in both cases.
	 */
	@Override
	public void onActivityCreated(Bundle savedState){
		super.onActivityCreated(savedState);
		// onCreateView has already run, so the view fields are normally set; each use still checks
		// for null.
		if(savedState != null){
			driver = savedState.getString("driver");
			driverKey = savedState.getString("driver_key");
			if(driverView != null) driverView.setText(showDriverKey ? driverKey : driver);
			period = savedState.getString("period"); 
			if(periodView != null) periodView.setText(period);
			dateFrom =  savedState.getString("datefrom");
			if(dateFromDataView != null) dateFromDataView.setText(dateFrom);
			dateTo =  savedState.getString("dateto");
			// An empty dateTo means a single-day query: the from-label reads as a plain date and
			// both to-fields are hidden. A null dateTo takes the else branch.
			if(dateTo != null && dateTo.matches("")){
				if(dateFromLabel != null) dateFromLabel.setText(MyApplication.getAppContext().getResources().getString(R.string.date));
				if(dateToLabel != null) dateToLabel.setVisibility(View.INVISIBLE);
				if(dateToValue != null) dateToValue.setVisibility(View.INVISIBLE);
			} else {
				if(dateFromLabel != null) dateFromLabel.setText(MyApplication.getAppContext().getResources().getString(R.string.from_date) + ": "); 
				if(dateToLabel != null) dateToLabel.setVisibility(View.VISIBLE); 
				if(dateToValue != null) dateToValue.setText(dateTo); 
			}
			// Read without defaults, so a missing key gives 0.
			driverSpinnerSel = savedState.getInt("driver_spinner_sel");
			radioId = savedState.getInt("radio_id");
			periodId = savedState.getInt("period_id");
		}
		
		// On first creation the dialog opens with the current selections, cannot be cancelled, and
		// reports back with request code 1.
		if(savedState == null) {
			dialogFragment = new MonitoringConfFragment();
			Bundle args = new Bundle();
			args.putInt("driver_spinner_sel", driverSpinnerSel);
			args.putInt("radio_id", radioId);
			args.putInt("period_id", periodId);
			dialogFragment.setArguments(args);
			dialogFragment.setCancelable(false);
			dialogFragment.setTargetFragment(this, 1);
			dialogFragment.show(getParentFragmentManager(),
                    "Dialog Fragment");  

		} else {
			// After recreation, a dialog still showing is found again by tag, so dialogFragment
			// keeps gating the menu.
			dialogFragment = (MonitoringConfFragment) getParentFragmentManager().findFragmentByTag("Dialog Fragment");
			// getInt returns 0 when btnBackState was not saved, and 0 is View.VISIBLE.
			backButton.setVisibility(savedState.getInt("btnBackState"));
			try{
				// Unchecked casts. If one throws, the fields not yet reassigned keep their earlier
				// values.
				rows = (ArrayList<HashMap<String, String>>) savedState.getSerializable("jsonList");
				dayList = (ArrayList<Trip>)savedState.getSerializable("DAY_LIST");
				monitorList =  (ArrayList<Trip>)savedState.getSerializable("MONITOR_LIST");
			} catch(Exception e){
				e.printStackTrace();
			}
			
			try{
				// A visible back button means the detail table was showing, so the saved rows are
				// rebound in detail layout.
				showRunnable = (backButton.getVisibility() == View.VISIBLE ?  createShowTask(true) : createShowTask(false));
				getActivity().runOnUiThread(showRunnable);
			} catch (Exception e){
				e.printStackTrace();
			}
		}
		listener.onMonitorReady();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		// Only the settings dialog's result is handled, meaning request code 1 with RESULT_OK.
		if(requestCode == 1 && resultCode == Activity.RESULT_OK){
			// Locks the screen to its current orientation while data loads. showRows, or the exit
			// branch below, sets it back to SCREEN_ORIENTATION_SENSOR.
			getActivity().setRequestedOrientation((this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) ?  ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
			
			Bundle args = data.getExtras();
			// exit true means the dialog was left without a selection: nothing loads and the lock
			// is released at once.
			boolean exit = args.getBoolean("exit");
			if(!exit){
                // Selections apply only while a dialog is tracked. dialogFragment is cleared first
                // so the menu can open a new one.
                if(dialogFragment != null){
                	dialogFragment = null;
                    driverSpinnerSel = args.getInt("driver_spinner_sel");
                    radioId = args.getInt("radio_id");
                    periodId = args.getInt("period_id");
                    driver = args.getString("driver");
                    period = args.getString("period");
                    dateFrom = args.getString("datefrom");
                    dateTo = args.getString("dateto");
                    driverId = args.getString("driver_ID");
                    driverKey = args.getString("driver_key");
                    // Redraws the header and starts either the online load or the saved-file load.
                    refreshViews(true);       
                }
			} else {
				dialogFragment = null;
				getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
			}
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(MyApplication.getAppContext().getResources().getLayout(R.layout.fragment_monitoring), container, false);
		appVersion = AppVersion.getVersionCode(getActivity());
		SharedPreferences spref = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// The preference defaults to true. It sets the driver label, the header text and which
		// driver value is sent.
		showDriverKey = spref.getBoolean("Insika_2", true);
		
		// An empty ServerUrl preference falls back to a string resource; sendRequest later
		// overwrites serverUrl with MyApplication.buildServerUrl.
		serverUrl = spref.getString("ServerUrl", "");
		if ( serverUrl.matches("")) {
			serverUrl = getResources().getString(R.string.QuaribexUrl);
		}	
		listView = (ListView)  rootView.findViewById(R.id.listview);
		// The list starts empty. Its adapter is built with false as the last argument, the value
		// showRows passes for the summary.
		rows = new ArrayList<HashMap<String ,String>>();
		adapter = new MonitoringAdapter(getActivity(), R.layout.list_item_monitoring, rows, false);
		listView.setAdapter(adapter);
		progressWheel = (ProgressWheel) rootView.findViewById(R.id.progressBar1);		
		backButton = (Button) rootView.findViewById(R.id.btn_back);
		driverKeyLabel = (TextView) rootView.findViewById(R.id.textView1);
		if(showDriverKey){
			driverKeyLabel.setText(getResources().getString(R.string.driver_key));
		}
		driverView = (TextView) rootView.findViewById(R.id.textViewDriver);
		periodView = (TextView) rootView.findViewById(R.id.textViewPeriod);
		dateFromLabel = (TextView) rootView.findViewById(R.id.textViewDateFrom);
		dateFromDataView = (TextView) rootView.findViewById(R.id.textViewDateFromData);
		dateToValue = (TextView) rootView.findViewById(R.id.textViewDateToData);
		dateToLabel = (TextView) rootView.findViewById(R.id.textViewDateTo);
		
		// Returns from a day's detail to the summary without a new request. The header is reset to
		// the whole query range, and the summary is rebuilt from dayList on a new thread.
		backButton.setOnClickListener(new View.OnClickListener() {
			  @Override
			  public void onClick(View v) {
				  loadRunnable = createLoadTask(); 
				  getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() { 
							if(showDriverKey){
								driverView.setText(driverKey);
							} else {
								driverView.setText(driver);
							}
							periodView.setText(period);
							dateFromDataView.setText(dateFrom);
							// dateTo must be non-null here; an empty value hides the to-fields, as
							// in refreshViews.
							if(dateTo.matches("")){
								dateFromLabel.setText(MyApplication.getAppContext().getResources().getString(R.string.date));
								dateToValue.setVisibility(View.INVISIBLE); 
								dateToLabel.setVisibility(View.INVISIBLE); 
							} else {
								dateFromLabel.setText(MyApplication.getAppContext().getResources().getString(R.string.from_date) + ": ");
								dateToValue.setVisibility(View.VISIBLE); 
								dateToLabel.setVisibility(View.VISIBLE); 
								dateToValue.setText(dateTo);
							}
							// createLoadTask's Runnable shows the progress dialog and hides this
							// button, then runs loadAll on this worker thread.
							Thread bt = new Thread(null, loadRunnable, "MonitorToBackground");
							bt.start();
						}
				  });
			  }
		});
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
		    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Clicks on the header, the totals row, or any row while detail is already shown
				// are ignored. With rows of size 5 (header, three days, totals), only positions 1
				// to 3 open a detail.
				if(position < 1 || position >= rows.size() - 1 || backButton.getVisibility() == View.VISIBLE) return;
				// The show task dismisses this once the detail rows are built.
				progressDialog = ProgressDialog.show(getActivity(), "List update", "Please wait...");
				backButton.setVisibility(View.VISIBLE);
				
				if(showDriverKey){
					driverView.setText(driverKey);
				} else {
					driverView.setText(driver);
				}
				periodView.setText(period);
				// The date shown is the First column of the tapped summary row, which
				// buildSummaryRows fills with the day's formatStartDate.
				dateFromDataView.setText(rows.get(position).get("First"));
				dateFromLabel.setText(MyApplication.getAppContext().getResources().getString(R.string.date));
				dateToValue.setVisibility(View.INVISIBLE); 
				dateToLabel.setVisibility(View.INVISIBLE); 
				// The tapped position is passed on; buildDetailRows subtracts one to index
				// dayList.
				detailRunnable = createDetailTask(position); 
				Thread bt = new Thread(null, detailRunnable, "MonitorDetailToBackground");
				bt.start();	
			}
	    });
		
		try {
			// Sets the title from the drawer options array when the fragment is not inside the
			// pager. A null container or a bad index throws here; the catch logs it and the view
			// is still returned.
			if (container.getId() != R.id.vpPager) {
				if (this.getArguments() != null) {
					int option_index = this.getArguments().getInt("options_number");
					String[] opts = getResources().getStringArray(R.array.drawer_options_array_titles);
					String option = opts[option_index];
					getActivity().setTitle(option);
				}
			}
			// Requires the host to be MainActivity; otherwise the cast throws and the action bar
			// is left as it was.
			final ActionBar actionBar = ((MainActivity) getActivity()).getMainActionBar();
			if (actionBar != null) {
				actionBar.setIcon(getResources().getDrawable(2131230941));
				actionBar.setHomeButtonEnabled(true);
				actionBar.setDisplayShowHomeEnabled(true);
				actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}		

		return rootView;
	}
	
	/**
	 * Runnable for a worker thread that builds and shows the detail rows for one list position.
	 */
	private Runnable createDetailTask(final int position){
		return new Runnable() {
			@Override
			public void run() {
				loadDetail(position, true);
			}	
		};
	} 
	
	/**
	 * Runnable for a worker thread. It posts the progress dialog and hides the back button on the
	 * UI thread, then rebuilds the summary with loadAll on the calling thread. The post is not
	 * awaited, so loadAll may start before the dialog appears.
	 */
	private Runnable createLoadTask(){
		return new Runnable() {
			@Override
			public void run() {
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() { 
						progressDialog = ProgressDialog.show(getActivity(), "List update", "Please wait...");	
						backButton.setVisibility(View.GONE);
					}
				});
				loadAll(false); 
			}	
		};
	} 
	
	/**
	 * Dismisses any open progress dialog on the UI thread, then calls showRows on the calling
	 * thread; detail selects the row layout.
	 */
	private Runnable createShowTask(boolean detail){
		final boolean showDetails = detail;
		return new Runnable() {
			@Override
			public void run() {
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() { 
						if(progressDialog != null && progressDialog.isShowing ()) progressDialog.dismiss();
					}
				});
				showRows(showDetails);
			}	
		};
	} 
	 
	
	@Override
	@TargetApi(11)
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
    	// Adds item 9897 with a plus icon, shown in the action bar when there is room; selecting
    	// it opens the settings dialog.
    	menu.add(0, 9897, 0, "Monitor")
        .setTitle(MyApplication.getAppContext().getResources().getString(R.string.new_monitor))
        .setIcon(android.R.drawable.btn_plus)
        .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
    	super.onCreateOptionsMenu(menu, null);
	}
	
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
	}
  
	/**
	 * Item 9897 is the one added in onCreateOptionsMenu. Home acts as back only when no settings dialog is open;
	 * with one open it is consumed. No second dialog is opened while one is showing.
	 */
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	int itemId = item.getItemId();
    	// Item 9897, and home while a dialog is open, fall through to the dialog branch; any other
    	// item goes to the superclass.
    	if (itemId != 9897) {
    		if (itemId != android.R.id.home) {
    			return super.onOptionsItemSelected(item);
    		}
    		if (dialogFragment == null) {
    			getActivity().onBackPressed();
    			return true;
    		}
    	}
    	if(dialogFragment == null){
    		dialogFragment = new MonitoringConfFragment(); 
    		Bundle args = new Bundle();
    		args.putInt("driver_spinner_sel", driverSpinnerSel);
    		args.putInt("radio_id", radioId);
    		args.putInt("period_id", periodId);
    		// Unlike the first open in onActivityCreated, the current dates are passed as well.
    		args.putString("datefrom", dateFrom);
            args.putString("dateto", dateTo);
    		dialogFragment.setArguments(args);
    		dialogFragment.setCancelable(false);
    		dialogFragment.setTargetFragment(this, 1);
    		// Shown under the same tag that onActivityCreated uses to find the dialog after
    		// recreation.
    		dialogFragment.show(getParentFragmentManager().beginTransaction(), "Dialog Fragment");   
    	}
    	return true;
    }
   

	
	/**
	 * Does nothing unless optionsMenu is set and contains action_menuRefresh. true swaps in the
	 * progress action view and calls refreshViews, which redraws the header and starts a load;
	 * false removes the action view.
	 */
	public void setRefreshing(final boolean refreshing) {
        if (optionsMenu != null) {
            final MenuItem refreshItem = optionsMenu.findItem(R.id.action_menuRefresh);
            if (refreshItem != null) {
                if (refreshing) {
                    refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
                    refreshViews(false);
                } else {
                    refreshItem.setActionView(null);
                }
            }
        }
    }

	
	/**
	 * The adapter is replaced only when rows has entries. The orientation lock from onActivityResult is released
	 * either way.
	 */
	private void showRows(final boolean detail){
		try{
			if( rows != null && rows.size() > 0){
				final boolean showDetails = detail;
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() { 
						// The posted Runnable reads the rows field when it runs, not when it is
						// posted, and binds a fresh adapter carrying the detail flag.
						adapter = new MonitoringAdapter(getActivity(), R.layout.list_item_monitoring, rows, showDetails); 
						listView.setAdapter(adapter);  	
					}
				});	
			}
			setRefreshing(false);
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Order matters here. The window is set first because processEvent clips against dayStart and
	 * dayEnd, and prepareItems must fill itemsJson before buildMonitorLists reads it. Only then is
	 * the summary built on a new thread while the progress wheel spins.
	 */
	private void startMonitoring(){
		dayStart = getStartDate();
		dayEnd = getQueryEndDate(); 
		prepareItems();
		buildMonitorLists();
		loadRunnable = createLoadTask();
		// The thread start and wheel calls are posted to the UI thread; the thread runs
		// createLoadTask's Runnable.
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() { 
				Thread bt = new Thread(null, loadRunnable, "MonitorToBackground");
				bt.start();
				progressWheel.resetCount();
				progressWheel.setText(MyApplication.getAppContext().getResources().getString(R.string.splash_loading));
		    	progressWheel.startSpinning();
			}
		});
	}
	
	
	/**
	 * adapter.clear runs only when rows has entries. The back button is hidden in every case,
	 * which brings row clicks back to summary behaviour; exceptions are logged.
	 */
	public void clearRows(){
		try{
			if(rows != null && rows.size() > 0) {
				adapter.clear();
				adapter.notifyDataSetChanged();
			} 
			if(backButton != null) backButton.setVisibility(View.GONE);
		} catch (Exception e){
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Builds detail rows, then runs a detail show task directly on the calling thread. If building
	 * throws, the error is logged and rows is shown as it stands.
	 */
	private void loadDetail(int position, boolean detaill){
		try{
			buildDetailRows(position);
			Log.i(TAG,  "" + rows.size());
		} catch (Exception e){
			e.printStackTrace();
		}
		
		try{
			showRunnable = createShowTask(true);
			showRunnable.run();
		} catch (Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Same pattern as loadDetail for the summary: build, log any failure, then show with the
	 * summary layout on the calling thread.
	 */
	private void loadAll(boolean detaill){
		try{
			buildSummaryRows();
			Log.i(TAG,  "" + rows.size());
		} catch (Exception e){
			e.printStackTrace();
		}
		
		try{
			showRunnable = createShowTask(false);
			showRunnable.run();
		} catch (Exception e){
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Returns the exclusive end of the query window, the midnight after dateTo parsed with
	 * FormatUtils.datePattern(); day D gives D+1 at 00:00. An empty dateTo is first replaced, in
	 * the field itself, by dateFrom. If parsing fails, the Calendar keeps the current time, and
	 * that is returned.
	 */
	private Date getQueryEndDate(){
		Calendar c = Calendar.getInstance();
		SimpleDateFormat format = new SimpleDateFormat(FormatUtils.datePattern());
		try {
			if(dateTo.matches("")){
				dateTo = dateFrom;
			}
			c.setTime(format.parse(dateTo));
			c.add(Calendar.DATE, 1);  // number of days to add
		} catch (Exception e) {
			e.printStackTrace();
		}
		return c.getTime();
	} 
	
	/**
	 * Sets 23:59:59.000 and then adds a day, so day D gives D+1 at 23:59:59. getDateParam uses
	 * this for the request's endDate.
	 */
	public Date getDayEnd(Date dateD){
		Calendar c = Calendar.getInstance();
		c.setTime(dateD);
		c.set(Calendar.HOUR_OF_DAY, 23);
		c.set(Calendar.MINUTE, 59);
		c.set(Calendar.SECOND, 59);
		c.set(Calendar.MILLISECOND, 0);
		c.add(Calendar.DATE, 1);
		return c.getTime();
	}
	
	/**
	 * Moves 15 days back and keeps the time of day: D at 00:00 becomes D-15 at 00:00. The
	 * request's startDate comes from this, so events that began before dateFrom can come back;
	 * processEvent clips them to the window.
	 */
	public Date getRangeStart(Date dateD){
		Calendar c = Calendar.getInstance();
		c.setTime(dateD);
		c.add(Calendar.DATE, -15);  
		return c.getTime();
	}
	
	/**
	 * Returns midnight of the following day as a yyyyMMddHHmmss stamp; D at 21:30 gives D+1 with
	 * time 000000. buildMonitorLists uses it to cut shifts and events at midnight.
	 */
	private String nextDayStamp(Date dateD){
		Calendar c = Calendar.getInstance();
		try {
			c.setTime(dateD);
			c.set(Calendar.HOUR_OF_DAY, 0);
			c.set(Calendar.MINUTE, 0);
			c.set(Calendar.SECOND, 0);
			c.set(Calendar.MILLISECOND, 0);
			c.add(Calendar.DATE, 1);  // number of days to add
		} catch (Exception e) {
			e.printStackTrace();
		}
		Date nextDay = c.getTime();
		
		SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMddHHmmss");
		String s = fmt.format(nextDay);
		return s;
	} 
	
	/**
	 * Turns a UI date into a yyyyMMddHHmmss stamp at time 000000. Text that fails to parse gives
	 * an empty result. It is used to build the saved-response file name.
	 */
	public String formatDateStamp(String dateParam){
		SimpleDateFormat format = new SimpleDateFormat(FormatUtils.datePattern());
		SimpleDateFormat destFmt = new SimpleDateFormat("yyyyMMddHHmmss");
		String result= "";
		try {
			Date formatdate = format.parse(dateParam);
			result = destFmt.format(formatdate);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Builds the request date stamps. The start is dateParam minus 15 days. For the end, an empty
	 * dateParam falls back to dateFrom and getDayEnd is applied. With dateFrom D and an empty
	 * dateTo: start D-15 000000, end D+1 235959. A parse failure gives an empty string.
	 */
	public String getDateParam(String dateParam, boolean startParam){
		String dp = dateParam;
		if(!startParam && dp.matches("")) dp = dateFrom;
		
		SimpleDateFormat format = new SimpleDateFormat(FormatUtils.datePattern());
		SimpleDateFormat destFmt = new SimpleDateFormat("yyyyMMddHHmmss");
		String result= "";
		try {
			Date formatdate = format.parse(dp);
			if(startParam){
				formatdate = getRangeStart(formatdate); 
			} else {
				formatdate = getDayEnd(formatdate);
			}
			result = destFmt.format(formatdate);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * dateFrom as parsed, at midnight; null if it does not parse.
	 */
	public Date getStartDate(){
		SimpleDateFormat format = new SimpleDateFormat(FormatUtils.datePattern());
		Date formatdate = null;
		try {
			formatdate = format.parse(dateFrom);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return formatdate;
	}
	
	/**
	 * Records the part's monitorList index on the existing day entry, then merges the part into it
	 * with mergeWith. set writes the same object back at the same index.
	 */
	private void replaceDayRecord(int foundIndex, int monitorListIndex){
		Trip day = dayList.get(foundIndex);
		day.addFlag(monitorListIndex);  
		
		Trip monitorRecord = monitorList.get(monitorListIndex);
		day.mergeWith(monitorRecord);
		
		dayList.set(foundIndex, day); 
	}
	
	/**
	 * Files monitorList entry monitorListIndex under its calendar day. The first dayList entry
	 * whose start falls on the same day receives it through replaceDayRecord. With no match,
	 * addFlag runs on the part before it is cloned into a new day entry, so days are added in the
	 * order parts close.
	 */
	private void addDayRecord(int monitorListIndex){ 
		if(dayList == null)	dayList = new ArrayList<Trip>();
		Trip monitorRecord = monitorList.get(monitorListIndex);
		boolean foundDay = false;
		int i = 0;
		while( i < dayList.size() ){
			Trip t = dayList.get(i);
			Date dayStart = t.getStartTime(); 
			if(FormatUtils.isSameDayOfDates(dayStart, monitorRecord.getStartTime())){ 
				foundDay = true;
				replaceDayRecord(i,  monitorListIndex);
				break;
			}
			i++;
		}
		if(!foundDay){
			monitorRecord.addFlag(monitorListIndex); 
			Trip added = new Trip(); 
			added = (Trip) monitorRecord.clone();
			dayList.add(added);
		}
	}
	
	/**
	 * Applies one event to currentRecord, clipped to the dayStart/dayEnd window. startDate and
	 * endDate are yyyyMMddHHmmss stamps. A JSON or parse error drops the event after it is logged.
	 */
	private void processEvent(JSONObject listItem){
		String eventType;
		boolean ShiftStart;
		Date st_date,  end_date;
		try {
			SimpleDateFormat destFmt = new SimpleDateFormat("yyyyMMddHHmmss");
			st_date = destFmt.parse(listItem.getString("startDate"));
			end_date = destFmt.parse(listItem.getString("endDate"));
			
			eventType = listItem.getString("eventType");
			
			// Shift events: ShiftStart true opens a record, false closes it.
			if(eventType.matches("shifts")){ 
				ShiftStart =  listItem.getBoolean("ShiftStart");
				if(ShiftStart){ 
					// getPeriodTime gives the period slice around the shift start. The window
					// narrows to it only when the slice lies inside the window. Example: window D
					// 00:00 to D+1 00:00, slice D 20:00 to D+1 00:00, shift 18:00 to 23:00. The
					// window becomes the slice and the record runs 20:00 to 23:00.
					Date periodStart = getPeriodTime(st_date, true), periodEnd = getPeriodTime(st_date, false); 
					if(!(dayStart.compareTo(periodStart) > 0 || dayEnd.compareTo(periodEnd) < 0)){
						dayStart = periodStart;
						dayEnd = periodEnd;
					}
					// A shift that ends at or before dayStart is skipped. The start is raised to
					// dayStart when earlier; a start at or after dayEnd creates no record. The end
					// is lowered to dayEnd.
					if(end_date.compareTo(dayStart) > 0){ 
						if( st_date.compareTo(dayStart) <= 0){
							currentRecord = new Trip();
							currentRecord.setStartTime(dayStart);
							currentRecord.setBeginTime(dayStart);
						} 
						else if(st_date.compareTo(dayEnd) < 0){
							currentRecord = new Trip(); 
							currentRecord.setStartTime(st_date);
							currentRecord.setBeginTime(st_date);
						}
						if(currentRecord != null){						
							if(end_date.compareTo(dayEnd) > 0){
								currentRecord.setEndTime(dayEnd); 
							} else {
								currentRecord.setEndTime(end_date); 
							}
							currentRecord.recalculateDuration();
						}
					}
				} else {
					// A closing event with no open record only resets the window. Otherwise the
					// record is labelled, updateSegmentTime runs, and the record is appended to
					// monitorList and filed under its day by its new last index.
					if( currentRecord !=  null){
	                	currentRecord.setLabel(getResources().getString(R.string.shift_detail_title));
	                	currentRecord.updateSegmentTime();
	                	monitorList.add(currentRecord);  
	                	currentRecord = null;
	                	addDayRecord(monitorList.size() -1 );
					}
                	// Back to the full query range, so the next shift is not clipped by this one's
                	// period slice.
                	dayStart = getStartDate();
            		dayEnd = getQueryEndDate();
				}
			} 
			else{ 
				// Any other event becomes a leg of currentRecord, clipped like shifts; with no
				// open record it is ignored.
				if(end_date.compareTo(dayStart) > 0){ 
					if( st_date.compareTo(dayStart) <= 0){
						if( currentRecord !=  null){
							currentRecord.startLeg();
							String headerLabel  = listItem.getString("eventType");
							currentRecord.getCurrentLeg().setLabel(headerLabel);
							currentRecord.setCurrentLegStart(dayStart);
						}
					} 
					else if(st_date.compareTo(dayEnd) < 0){ 
						if( currentRecord !=  null){
							currentRecord.startLeg();
							String headerLabel  = listItem.getString("eventType");
							currentRecord.getCurrentLeg().setLabel(headerLabel); 
							currentRecord.setCurrentLegStart(st_date);
						}
					}
					if(currentRecord != null && currentRecord.getCurrentLeg() != null){
						if(end_date.compareTo(dayEnd) > 0){
							currentRecord.setCurrentLegEnd(dayEnd); 
						} else {
							currentRecord.setCurrentLegEnd(end_date); 
						}
						eventType = listItem.getString("eventType");
						// Legs of these five types do not increment the trip count; the leg is
						// added to the record in either case.
						if(!eventType.matches("Break") &&
							!eventType.matches("TaximeterLock") &&
							!eventType.matches("EmptyTrip") &&
							!eventType.matches("SpecialTrip") &&
							!eventType.matches("ShiftOff")){
							currentRecord.countTrip();
						}
						currentRecord.addCurrentLeg();
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}
  
	/**
	 * Maps the period string, matched against string resources, to slice bounds on dateParam's
	 * day. monitor_all_day returns the current window. monitor_part_1 runs from 20:00 to the next
	 * midnight, monitor_part_2 from 00:00 to 04:00, and monitor_part_3 from 04:00 to 06:00. With
	 * no match, both bounds equal dateParam.
	 */
	private Date getPeriodTime(Date dateParam, boolean periodStart){
		Date result = dateParam;
		if( period.matches(getResources().getString(R.string.monitor_all_day))){
			if(periodStart){
				result = dayStart; 
			} else {
				result = dayEnd;
			}
		} else if( period.matches(getResources().getString(R.string.monitor_part_1))){ 
			Calendar cl = Calendar.getInstance();
			cl.setTime(dateParam);
			if(!periodStart){
				cl.set(Calendar.HOUR_OF_DAY, 0);
				cl.set(Calendar.MINUTE, 0);
				cl.set(Calendar.SECOND, 0);
				cl.set(Calendar.MILLISECOND, 0);
				cl.add(Calendar.DATE, 1);
			} else {
				cl.set(Calendar.HOUR_OF_DAY, 20);
				cl.set(Calendar.MINUTE, 0);
				cl.set(Calendar.SECOND, 0);
				cl.set(Calendar.MILLISECOND, 0);
			}
			result = cl.getTime();
		} 
		else if( period.matches(getResources().getString(R.string.monitor_part_2))){ 
			Calendar cl = Calendar.getInstance();
			cl.setTime(dateParam);
			if(periodStart){
				cl.set(Calendar.HOUR_OF_DAY, 0);
			} else {
				cl.set(Calendar.HOUR_OF_DAY, 4);
			}
			cl.set(Calendar.MINUTE, 0);
			cl.set(Calendar.SECOND, 0);
			cl.set(Calendar.MILLISECOND, 0);
			result = cl.getTime();
		} 
		else if( period.matches(getResources().getString(R.string.monitor_part_3))){ 
			Calendar cl = Calendar.getInstance();
			cl.setTime(dateParam);
			if(periodStart){
				cl.set(Calendar.HOUR_OF_DAY, 4);
			} else {
				cl.set(Calendar.HOUR_OF_DAY, 6);
			}
			cl.set(Calendar.MINUTE, 0);
			cl.set(Calendar.SECOND, 0);
			cl.set(Calendar.MILLISECOND, 0);
			result = cl.getTime();
		} 
		return result;
	}
	
	/**
	 * Reads the stored response's items from last to first and pairs shift records. A shift with
	 * an endDate is marked ShiftStart false, and that endDate is remembered. A shift with an empty
	 * endDate is marked ShiftStart true and takes the endDate of the nearest later item that has
	 * one. Example: [start(""), end(E)] becomes [end(E,false), start(E,true)]. Because itemsJson
	 * holds the result reversed, buildMonitorLists reads it backwards.
	 */
	private void prepareItems(){ 
		JSONObject items = MyApplication.getTaxiStats(); 
		JSONArray added = new JSONArray();
		String endDate = "";
		try {
			JSONArray arr = items.getJSONArray("items");
			for(int i = arr.length() -1; i >= 0; i--){
				JSONObject listItem = arr.getJSONObject(i);
				String eventType = listItem.getString("eventType");
				if(eventType.matches("shifts")){
					if(!listItem.getString("endDate").matches("")){
						endDate = listItem.getString("endDate");
						listItem.put("ShiftStart", false);
					} else {
						// A start with no later end keeps an empty endDate; buildMonitorLists then
						// fails to parse it and skips that item.
						listItem.put("endDate", endDate);
						listItem.put("ShiftStart", true);
					}
				}
				added.put(listItem);
			}
			itemsJson = new JSONObject();
			itemsJson.put("items", added);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	} 
	
	// Feeds the events to processEvent, cutting shifts and events that run past midnight into per-day parts.
	private void buildMonitorLists(){
		// Both lists are rebuilt from scratch on every run.
		monitorList =  new ArrayList<Trip>(); 
		dayList =  new ArrayList<Trip>(); 
		// State for a shift crossing midnight. shiftItem is the shift's start event, later reused
		// to emit parts, and shiftEnd is its real end. shPt1 and ed1 bound the part that is open.
		// nextItem is true while an open part still awaits its closing event. shiftSplit is true
		// once a later event has cut the shift.
		boolean nextItem = false, shiftSplit = false;
		JSONObject shiftItem = null;
		Date shPt1 = null, ed1 = null, partEnd = null, shiftEnd = null;
		try {
			JSONArray arr = itemsJson.getJSONArray("items");
			// Walking backwards restores the response's original order. Each item has its own try,
			// so a bad item is logged and the loop continues.
			for(int i = arr.length() -1; i >= 0; i--){
				JSONObject listItem = arr.getJSONObject(i);
				try{
					SimpleDateFormat destFmt = new SimpleDateFormat("yyyyMMddHHmmss");
					Date st_date = destFmt.parse(listItem.getString("startDate"));
					Date end_date = destFmt.parse(listItem.getString("endDate"));
					boolean sameDay = FormatUtils.isSameDayOfDates(st_date, end_date);
					// Same-day event. If a split shift's first part is still open and the event
					// falls on a later day than the shift start, that part is closed and new parts
					// are opened up to the event's day before the event goes in.
					if( sameDay ){ 
						if(nextItem && !FormatUtils.isSameDayOfDates(st_date, destFmt.parse(shiftItem.getString("startDate")))){
							SimpleDateFormat destFmtMM = new SimpleDateFormat("yyyyMMddHHmmss");
							String oSS = destFmtMM.format(shPt1);
							String oSE = destFmtMM.format(ed1);
							shiftItem.put("startDate", oSS);
							shiftItem.put("endDate", oSE);
							shiftItem.put("ShiftStart", false);
							processEvent(shiftItem);
							nextItem = false;
							// When the shift end lies beyond the next day, each whole day between
							// the closed part and the event's day gets its own opened and closed
							// midnight-to-midnight part.
							if(!FormatUtils.isSameDayOfDates(ed1, shiftEnd)){
								Date st = ed1;
								while( !FormatUtils.isSameDayOfDates(st, st_date) ){
									destFmtMM = new SimpleDateFormat("yyyyMMddHHmmss");
									String spStart = destFmtMM.format(st);
									String spEnd = nextDayStamp(st);
									JSONObject stArr = new JSONObject();
									stArr.put("eventType", "shifts");
									stArr.put("startDate", spStart);
									stArr.put("endDate", spEnd);
									stArr.put("ShiftStart", true);
									processEvent(stArr); 
									stArr.put("ShiftStart", false);
									processEvent(stArr); 
									st = destFmt.parse(nextDayStamp(st));
								}
								ed1 = st;
								// If the walk reached the shift end's day, the last part runs to
								// shiftEnd. Otherwise a part up to the next midnight is opened and
								// left open through nextItem.
								if(FormatUtils.isSameDayOfDates(st, shiftEnd)){
									String spStart = destFmtMM.format(st);
									String spEnd = destFmtMM.format(shiftEnd);
									shiftItem.put("startDate", spStart);
									shiftItem.put("endDate", spEnd);
									shiftItem.put("ShiftStart", true);
									processEvent(shiftItem); 
									processEvent(listItem);  
								} else {
									shiftItem = new JSONObject();
									shiftItem.put("eventType", "shifts");
									shiftItem.put("ShiftStart", true);
									String spStart = new SimpleDateFormat("yyyyMMddHHmmss").format(st);
									String spEnd = nextDayStamp(st);
									shiftItem.put("startDate", spStart);
									shiftItem.put("endDate", spEnd);
									processEvent(shiftItem); 
									processEvent(listItem);  										
									shiftSplit = true;
									shPt1 = destFmt.parse(shiftItem.getString("startDate")); 
									ed1 = destFmt.parse(shiftItem.getString("endDate")); 
									partEnd = ed1;
									nextItem = true;
								}
							} 
							else {
								// Shift ends the day after its first part: a second part opens at
								// that midnight and runs to shiftEnd, and the event goes into it.
								// Example: shift D 22:00 to D+1 03:00 with a trip D+1 01:00 to
								// 01:30 gives parts 22:00–24:00 and 00:00–03:00, with the trip in
								// the second.
								String spEnd = destFmtMM.format(shiftEnd);
								shiftItem.put("startDate", oSE);
								shiftItem.put("endDate", spEnd);
								shiftItem.put("ShiftStart", true); 
								processEvent(shiftItem);   
								processEvent(listItem); 
							}
							shiftSplit = true;
						} else {
							// Same-day event with no pending split is processed as it is.
							processEvent(listItem);
						}
					} else if(listItem.getString("eventType").matches("shifts")){ 
						// Closing event of a multi-day shift. If a same-day event already split
						// the shift, the remaining part from ed1 to shiftEnd is closed and the
						// split state is cleared.
						if(!listItem.getBoolean("ShiftStart")){
							if(shiftSplit){
								if(nextItem){
									SimpleDateFormat destFmtMM = new SimpleDateFormat("yyyyMMddHHmmss");
									String dpStart = destFmtMM.format(shPt1);
									String dpEnd = destFmtMM.format(ed1);
									shiftItem.put("startDate", dpStart);
									shiftItem.put("endDate", dpEnd);
									shiftItem.put("ShiftStart", false);
									processEvent(shiftItem);
									nextItem = false;
									if(FormatUtils.isSameDayOfDates(ed1, shiftEnd)){
										String spEnd = destFmtMM.format(shiftEnd);
										shiftItem.put("startDate", dpEnd);
										shiftItem.put("endDate", spEnd);
										shiftItem.put("ShiftStart", true);
										processEvent(shiftItem);
										processEvent(listItem);
									}
								}
								partEnd = ed1;
								SimpleDateFormat destFmtMM = new SimpleDateFormat("yyyyMMddHHmmss");
								String spStart = destFmtMM.format(ed1);
								String spEnd = destFmtMM.format(shiftEnd);
								shiftItem.put("startDate", spStart);
								shiftItem.put("endDate", spEnd);
								shiftItem.put("ShiftStart", false);
								shiftSplit = false;
								processEvent(shiftItem);
								nextItem = false;
								shPt1 = null;
								ed1 = null;
								shiftEnd = null;
								partEnd = null;
							} else {
								// A shift never split by an event closes its first part, then
								// emits an open and close pair for each whole day and a last pair
								// from the final midnight to end_date. Example: D 22:00 to D+2
								// 02:00 with no events gives 22:00–24:00, all of D+1, and D+2
								// 00:00–02:00.
								SimpleDateFormat destFmtMM = new SimpleDateFormat("yyyyMMddHHmmss");
								String dpEnd;
								if(!nextItem){
									shiftItem.put("eventType", "shifts");
									String dpStart = destFmtMM.format(st_date);
									dpEnd = nextDayStamp(st_date);
									shiftItem.put("startDate", dpStart);
									shiftItem.put("endDate", dpEnd);
									shiftItem.put("ShiftStart", false);
									processEvent(shiftItem);
								} else {
									String dpStart = destFmtMM.format(shPt1);
									dpEnd = destFmtMM.format(ed1);
									shiftItem.put("startDate", dpStart);
									shiftItem.put("endDate", dpEnd);
									shiftItem.put("ShiftStart", false);
									processEvent(shiftItem);
									nextItem = false;
								}
								shPt1 = null;
								ed1 = null;
								shiftEnd = null;
								partEnd = null;
								Date dStart;
								for(dStart = destFmt.parse(dpEnd); !FormatUtils.isSameDayOfDates(dStart, end_date); dStart = destFmt.parse(nextDayStamp(dStart))){
									shiftItem.put("startDate", destFmtMM.format(dStart));
									shiftItem.put("endDate", nextDayStamp(dStart));
									shiftItem.put("ShiftStart", true);
									processEvent(shiftItem);
									shiftItem.put("ShiftStart", false);
									processEvent(shiftItem);
								}
								SimpleDateFormat lastFmt = new SimpleDateFormat("yyyyMMddHHmmss");
								String spStart = lastFmt.format(dStart);
								String spEnd = lastFmt.format(end_date);
								shiftItem.put("startDate", spStart);
								shiftItem.put("endDate", spEnd);
								shiftItem.put("ShiftStart", true);
								processEvent(shiftItem);
								shiftItem.put("ShiftStart", false);
								processEvent(shiftItem);
							}
						} 
						else {
							// Start of a shift that crosses midnight. Its end goes into shiftEnd,
							// the event is cut at the next midnight and opened, and nextItem marks
							// that part as awaiting its close. shiftItem is listItem itself, so
							// later puts change this item.
							shiftItem = new JSONObject();
							shiftItem = listItem; 
							shiftEnd = end_date;
							listItem.put("endDate", nextDayStamp(st_date));
							processEvent(listItem);
							shPt1 = destFmt.parse(listItem.getString("startDate"));
							ed1 = destFmt.parse(listItem.getString("endDate"));
							partEnd = ed1;
							nextItem = true; 
							shiftSplit = false;
						}
					} 
					else {
						// Non-shift event crossing midnight. Its part before midnight goes into
						// the open shift part, that part is closed, and the rest of the event goes
						// into the next part. If the shift runs past the next day, the new part
						// ends at the following midnight and stays open; otherwise it runs from
						// partEnd to shiftEnd.
						String spStart = nextDayStamp(st_date);
						listItem.put("endDate", spStart);
						processEvent(listItem); 
						SimpleDateFormat destFmtMM = new SimpleDateFormat("yyyyMMddHHmmss");
						String dpStart = destFmtMM.format(shPt1);
						String dpEnd = destFmtMM.format(ed1); 
						shiftItem.put("ShiftStart", false);
						shiftItem.put("startDate", dpStart);
						shiftItem.put("endDate", dpEnd);
						processEvent(shiftItem);
						nextItem = false;
						if(!FormatUtils.isSameDayOfDates(ed1, shiftEnd)){
							shiftItem = new JSONObject();
							shiftItem.put("eventType", "shifts");
							shiftItem.put("ShiftStart", true);
							SimpleDateFormat nextFmt = new SimpleDateFormat("yyyyMMddHHmmss");
							String spStartX = nextFmt.format(ed1);
							String spEndX = nextDayStamp(ed1);
							shiftItem.put("startDate", spStartX);
							shiftItem.put("endDate", spEndX);
							processEvent(shiftItem);
							String spEnd1 = nextFmt.format(end_date);
							listItem.put("startDate", spStart);
							listItem.put("endDate", spEnd1);
							processEvent(listItem);
							shiftSplit = true;
							shPt1 = destFmt.parse(shiftItem.getString("startDate"));
							partEnd = destFmt.parse(shiftItem.getString("endDate"));
							ed1 = partEnd;
							nextItem = true;
						}
						else{
							String spStart1 = destFmtMM.format(partEnd);
							String spEnd1 = destFmtMM.format(shiftEnd);
							shiftItem.put("ShiftStart", true);
							shiftItem.put("startDate", spStart1);
							shiftItem.put("endDate", spEnd1);
							processEvent(shiftItem);
							String spEnd2 = destFmtMM.format(end_date);
							listItem.put("startDate", spStart);
							listItem.put("endDate", spEnd2);
							processEvent(listItem);
							shiftSplit = true;
						}
					}
				}catch(Exception ex){
					ex.printStackTrace();
				}
			} 
		} catch (Exception e) {
            e.printStackTrace();
		} 
	}
	
	/**
	 * Draws the header from the current fields, which requires a non-null dateTo, then starts a
	 * load.
	 */
	private void refreshViews(final boolean startListRequest){ 
		if(showDriverKey){
			driverView.setText(driverKey);
		} else {
			driverView.setText(driver);
		}
		periodView.setText(period);
		dateFromDataView.setText(dateFrom);
		if(dateTo.matches("")){
			dateFromLabel.setText(MyApplication.getAppContext().getResources().getString(R.string.date));
			dateToValue.setVisibility(View.INVISIBLE); 
			dateToLabel.setVisibility(View.INVISIBLE); 
		} else {
			dateFromLabel.setText(MyApplication.getAppContext().getResources().getString(R.string.from_date) + ": "); 
			dateToValue.setVisibility(View.VISIBLE); 
			dateToLabel.setVisibility(View.VISIBLE); 
			dateToValue.setText(dateTo);
		}
		
		try{
			Runnable run = new Runnable() {
				@Override
				public void run() {	
					// Online: MonitorLoadTask sends the request, and its callbacks build the
					// tables.
					if(NetworkUtils.isOnline(getActivity())){ 
						loadTask = new MonitorLoadTask(MonitorFragment.this).execute();
					}
					// offline: load the saved response for this driver and period, if there is one
					else if(DebugFlags.legacyMode && MyApplication.fileExists(getActivity(), driver + 
									"_" + formatDateStamp(dateFrom) + 
									"_" + formatDateStamp(dateTo) + period)){
						clearRows();
						String jsonStr;
						try {
							// Driver, both date stamps and period make up the name, the same name
							// onSuccess saves under for demo accounts. With an empty dateTo the
							// middle stamp is empty, giving driver_stamp_ followed by the period.
							String filename = driver + 
									"_" + formatDateStamp(dateFrom) + 
									"_" + formatDateStamp(dateTo) + period;
							jsonStr = MyApplication.readFile(getActivity(), filename); 
							if (jsonStr != null) {
								JSONObject jsonObject = new JSONObject(jsonStr);
								
								// The file's JSON replaces the stored stats, then the same
								// processing runs as for a network response.
								MyApplication.setTaxiStats(jsonObject);
								
								startMonitoring();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						} catch (Exception e){
							e.printStackTrace();
						}
					}
				}
			};
			// Runs at once on the current thread, not on a new one.
			run.run();
		}catch(IllegalStateException ise){
			ise.printStackTrace();
		}
	}
	
	/**
	 * rowIndex is the summary list position; because of the header row at 0, dayList is read at
	 * rowIndex - 1.
	 */
	public void buildDetailRows(int rowIndex){
		Trip day =  dayList.get(rowIndex - 1);
		long totalDur = 0, totalSSEG = 0;
		Trip monitorRecord;
		// The totals start as the sums of duration and segment time over the day's parts, found
		// through the indexes in getFlags.
		for(int uuu = 0; day != null && uuu < day.getFlags().size(); uuu++) {
			monitorRecord = monitorList.get((Integer) day.getFlags().get(uuu));
			totalDur += monitorRecord.getDuration();
			totalSSEG += monitorRecord.getSegmentTime();
		}
		rows = new ArrayList<HashMap<String, String>>();
		HashMap<String, String> map = new HashMap<String, String>();
		HashMap<String, String> mapSec;
		map.put("First", MyApplication.getAppContext().getResources().getString(R.string.detail_column_1));
		map.put("Second", MyApplication.getAppContext().getResources().getString(R.string.detail_column_2));
		map.put("Third", MyApplication.getAppContext().getResources().getString(R.string.detail_column_3));
		map.put("Fourth", MyApplication.getAppContext().getResources().getString(R.string.detail_column_4));
		map.put("Fifth", MyApplication.getAppContext().getResources().getString(R.string.detail_column_5));
		rows.add(map);
		Trip shRecord;
		// Each part gives a shift-start row, one row per leg, and a shift-end row with its end
		// clock and duration.
		for(int jjj = 0; day != null && jjj < day.getFlags().size(); jjj++) {
			shRecord = monitorList.get((Integer) day.getFlags().get(jjj));
			mapSec = new HashMap<String, String>();
			mapSec.put("First", getResources().getString(R.string.type_shift_start));
			mapSec.put("Second", shRecord.formatBeginClock());
			rows.add(mapSec);
			int i = 0;
			while (shRecord.legs != null && i < shRecord.legs.size()) {
				Trip.Leg leg = shRecord.legs.get(i);
				String eventType = leg.getLabel();
				
				HashMap<String, String> map1 = new HashMap<String, String>();
				map1.put("First", leg.getLabel());
				map1.put("Second", leg.formatLegStart());
				map1.put("Third", leg.formatLegEnd());
				// Break, TaximeterLock and ShiftOff legs appear negative in the fourth column,
				// reduce both totals, and are passed to the part's trimDuration and trimEnd.
				// EmptyTrip and SpecialTrip legs appear in parentheses and reduce only the fifth
				// total and trimEnd. Example: with updateDuration at 30 min for a Break and 20 min
				// for an EmptyTrip, totals of 8 h and 8 h end as 07:30 and 07:10.
				if(eventType.matches("Break") 
						|| eventType.matches("TaximeterLock")
						|| eventType.matches("ShiftOff")){
					map1.put("Fourth", "-" + leg.formatLegDuration());	
					totalDur -= leg.updateDuration(); 
					totalSSEG -= leg.updateDuration(); 
					shRecord.trimDuration(leg.updateDuration());
					shRecord.trimEnd(leg.updateDuration());
				} 
				else if(eventType.matches("EmptyTrip") || eventType.matches("SpecialTrip")){
					map1.put("Fifth", "(" + leg.formatLegDuration() + ")");
					totalSSEG -= leg.updateDuration();
					shRecord.trimEnd(leg.updateDuration());
				} 
				else{
					map1.put("Fifth", leg.formatLegDuration());
				}
				rows.add(map1);
				i++;
			}
			mapSec = new HashMap<String, String>();
			mapSec.put("First", getResources().getString(R.string.type_shift_end));
			mapSec.put("Third", shRecord.formatEndClock());
			mapSec.put("Fourth", shRecord.formatDuration());
			rows.add(mapSec);	
		}
		
		// Totals row, with the second and third columns left empty.
		map = new HashMap<String, String>();
		map.put("First", MyApplication.getAppContext().getResources().getString(R.string.column_totals));
		map.put("Second", "");
		map.put("Third", "");
		map.put("Fourth", formatDuration(totalDur));
		map.put("Fifth", formatTotalDuration(totalSSEG));
		
		rows.add(map);
	}
	
	/**
	 * The totals start as the sums over all day entries, then each leg reduces them by the same
	 * rules as in buildDetailRows.
	 */
	public void buildSummaryRows(){
		long totalDur = 0, totalSSEG = 0;
		Trip day; 
		for(int j = 0; dayList != null && j < dayList.size(); j++){
			day = dayList.get(j);
			totalDur += day.getDuration();
			totalSSEG += day.getSegmentTime();
		}
		rows = new ArrayList<HashMap<String, String>>();
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("First", MyApplication.getAppContext().getResources().getString(R.string.column_1));
		map.put("Second", MyApplication.getAppContext().getResources().getString(R.string.column_2));
		map.put("Third", MyApplication.getAppContext().getResources().getString(R.string.column_3));
		map.put("Fourth", MyApplication.getAppContext().getResources().getString(R.string.column_4));
		map.put("Fifth", MyApplication.getAppContext().getResources().getString(R.string.column_5));
		rows.add(map);
		Trip shRecord;
		for(int i = 0; dayList != null && i < dayList.size(); i++){
			day = dayList.get(i);
			// Runs before this day's trims on every rebuild, including a return through the back
			// button.
			day.clearAdjustments();
			// Every part filed under the day contributes its legs, and the trims go to the day
			// entry, not to the part.
			for(int u= 0; u < day.getFlags().size(); u++){
				shRecord =  monitorList.get((Integer) day.getFlags().get(u)); 
				int j = 0;
				while (shRecord.legs != null && j < shRecord.legs.size()) {
					Trip.Leg leg =  shRecord.legs.get(j);
					String eventType = leg.getLabel();
					if(eventType.matches("Break") 
							|| eventType.matches("TaximeterLock")
							|| eventType.matches("ShiftOff")){
						totalDur -= leg.updateDuration();  
						totalSSEG -= leg.updateDuration(); 
						day.trimDuration(leg.updateDuration());
						day.trimEnd(leg.updateDuration());
					} else if(eventType.matches("EmptyTrip") 
							|| eventType.matches("SpecialTrip")){
						totalSSEG -= leg.updateDuration();
						day.trimEnd(leg.updateDuration());
					}
					j++;
				}
			}
			
			map = new HashMap<String, String>();
			// One row per day: the date, begin and end clocks, then the adjusted duration and
			// segment time.
			map.put("First", day.formatStartDate());
			map.put("Second", day.formatBeginClock());
			map.put("Third", day.formatEndClock());
			map.put("Fourth", day.formatAdjustedDuration());
			map.put("Fifth", day.formatAdjustedSegmentTime());

			rows.add(map);
		}
		
		map = new HashMap<String, String>();
		map.put("First", MyApplication.getAppContext().getResources().getString(R.string.column_totals));
		map.put("Second", "");
		map.put("Third", "");
        map.put("Fourth", formatDuration(totalDur));
		map.put("Fifth", formatTotalDuration(totalSSEG));
		
		rows.add(map);
	}
	
	
	/**
	 * Converts milliseconds to hours:minutes and drops leftover seconds. 27,000,000 ms is 27,000
	 * s, which is 7 h 30 min, shown as 07:30; 450,300,000 ms gives 125:05. %02d is only a minimum
	 * width, so longer hour counts print in full in either branch.
	 */
	public String formatDuration(long duration){
		long hours = TimeUnit.SECONDS.toHours(duration/1000); 
		long minutes = TimeUnit.SECONDS.toMinutes(duration/1000) - (TimeUnit.SECONDS.toHours(duration/1000)*60);
		if(hours > 100) {
			return String.format("%03d", hours) + ":" + String.format("%02d", minutes); 
		} else {
			return String.format("%02d", hours) + ":" + String.format("%02d", minutes);	
		}		
	}
	
	/**
	 * Same computation as formatDuration, used for the fifth-column total.
	 */
	public String formatTotalDuration(long duration){
		long hours = TimeUnit.SECONDS.toHours(duration/1000); 
		long minutes = TimeUnit.SECONDS.toMinutes(duration/1000) - (TimeUnit.SECONDS.toHours(duration/1000)*60);
		if(hours > 100) {
			return String.format("%03d", hours) + ":" + String.format("%02d", minutes); 
		} else {
			return String.format("%02d", hours) + ":" + String.format("%02d", minutes);	
		}
	}
	
	@Override
	public void onShow() {
		// Called from MonitorLoadTask.onPreExecute. Setting loading keeps doInBackground waiting
		// until a callback clears it.
		loading = true;
		progressWheel.setVisibility(View.VISIBLE);
		progressWheel.resetCount();
		progressWheel.setText(MyApplication.getAppContext().getResources().getString(R.string.splash_loading));
		progressWheel.startSpinning();
	}

	@Override
	public void onHide() {
		// Called from onPostExecute, after doInBackground has seen loading go false.
		loading = false;
		progressWheel.setVisibility(View.GONE);
		progressWheel.stopSpinning();
		progressWheel.resetCount();
	}

	@Override
	public void onToggle(boolean hLVisible) {
	}

	/**
	 * Sends one DriverMonitoring request per execute and keeps the task alive until the response
	 * is handled. It is its own RequestListener, so its onSuccess and onFailure receive the
	 * request's outcome.
	 */
	private class MonitorLoadTask extends AsyncTask<Void, Void, Void> implements MyApplication.RequestListener{
		private MyApplication.ScreenListener listener;
		private MyApplication.RequestListener callback;
		
		public MonitorLoadTask(MyApplication.ScreenListener l) {
			this.listener = l;
			this.callback = this;
		}
			
		@Override
		protected Void doInBackground(Void... voids) {
			// sendRequest only enqueues the request. The loop then checks loading every 10 ms
			// until onSuccess, onFailure or an interrupt clears it.
			sendRequest();
			while(loading){
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
					loading = false;
				}
			}
			return null;
		}
		
		@Override 
		protected void onCancelled(){
			// After cancel, AsyncTask calls this instead of onPostExecute, so the wheel is hidden
			// here rather than through onHide.
			progressWheel.setVisibility(View.GONE);
			progressWheel.stopSpinning();
			progressWheel.resetCount();
			super.onCancelled();
		}

	 	@Override
	 	protected void onPreExecute() {
	 		super.onPreExecute();
	 		listener.onShow();
	 	}
		
	 	@Override
	 	protected void onPostExecute(Void  result) {
	 		super.onPostExecute(result);
	 		listener.onHide();
	 	}
	 	
	 	private void sendRequest(){
	 		// Post params to be sent to the server
	 		if(callback != null) callback.onRequestStarted();

	 		// The parameters are cmd, version, myId and session from the stored stats response,
	 		// driverID (driverId when showDriverKey is set, else driver), and stamps from
	 		// getDateParam. A JSONException is logged, and the request goes out with the
	 		// parameters added so far.
	 		HashMap<String, Object> params = new HashMap<String, Object>();
			try {
				params.put("cmd", "DriverMonitoring");
				params.put("version", appVersion);
				params.put("myId", MyApplication.getStatsResponse().getInt("myId"));
				params.put("session",  MyApplication.getStatsResponse().getString("session"));
				params.put("driverID", (showDriverKey ? driverId : driver));
				params.put("startDate", getDateParam(dateFrom, true));
				params.put("endDate", getDateParam(dateTo, false));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			serverUrl = MyApplication.buildServerUrl("DriverMonitoring");
			// Method 1 is Volley's POST; the map is sent as the JSON body.
			Request<JSONObject> jnobjReq = new JsonObjectRequest(
					1,
					serverUrl,
					new JSONObject(params),
					new Response.Listener<JSONObject>() {
						@Override
						public void onResponse(JSONObject response) {
							Log.d(TAG, response.toString());
							if(callback != null) callback.onSuccess(response);
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							if(error == null) Log.d(TAG, "voley error = null");
							VolleyLog.d(MyApplication.TAG, "Error: " + error.getMessage());
							if(callback != null) callback.onFailure(error);
						}
					}); 
			// Caching is off, so every load goes to the server. The tag lets onFailure cancel
			// pending requests.
			jnobjReq.setShouldCache(false);
			MyApplication.getInstance().addToRequestQueue(jnobjReq, "json_obj_req_monitor");
	 	}

		@Override
		public void onSuccess(JSONObject response) {
			try {
				// A response whose cmd equals "error" in any letter case ends the wait and leaves
				// the stored stats and tables untouched.
				if (response.getString("cmd").toLowerCase().matches("error")) {
					loading = false;
					return;
				}

				// Stored first, because prepareItems reads the items through
				// MyApplication.getTaxiStats().
				MyApplication.setTaxiStats(response);
				
				if (MyApplication.isDemoAccount()) {
					// Demo accounts keep the response under the name refreshViews looks for when
					// offline.
					String filename = driver + 
							"_" + formatDateStamp(dateFrom) + 
							"_" + formatDateStamp(dateTo) + period;
					MyApplication.saveFile(getActivity(), 
								response.toString(), 
								filename ); 
				}

				// Processing starts before loading is cleared, so onHide runs only after
				// startMonitoring returns.
				startMonitoring();
				loading = false;
				
			} catch (Exception e) {
				// Any failure still clears loading, so doInBackground can finish.
				e.printStackTrace();
				loading = false;
			}
		}

		@Override
		public void onFailure(VolleyError error) {
			// Cancels the task and the tagged pending requests only while still loading. A toast
			// then shows the error's message, or Unknown Error when it has none.
			if(loadTask != null && loading){
				loading = false;
				loadTask.cancel(true);
				MyApplication.getInstance().cancelPendingRequests("json_obj_req_monitor");
			}
			setRefreshing(false);
			try{
				final String message = error.getMessage();
				getActivity().runOnUiThread(new Runnable() { 
					@Override
					public void run() { Toast.makeText(getActivity(), message == null ? 
						"Unknown Error" :  message,  Toast.LENGTH_LONG).show(); }
				});
			}catch(Exception e){
				e.printStackTrace();
			}
		}

		@Override
		public void onRequestStarted() {
			// Called at the start of sendRequest on the task's worker thread, so clearRows is
			// posted to the UI thread.
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() { clearRows(); }
			});
		} 
	}
	
}
