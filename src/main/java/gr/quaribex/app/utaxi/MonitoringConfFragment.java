/*
 * Shows a dialog where the user picks a driver, a period, daily or from-to mode and dates, then
 * hands the choices back to its target fragment's onActivityResult in an Intent. The driver list
 * comes from MyApplication's cache. When the cache is empty, DriversLoadTask fills it, either from
 * a Volley POST with the "MyDrivers" command or, in legacy mode, from the local "monitor_drivers"
 * file. onHide and onShow spin and stop the progress wheel and set the loading flag, which the
 * task's background loop polls. Tapping a date view opens DatePickerFragment, which calls back
 * onDateSet; that method fills the text and sets wrongDate, and wrongDate blocks the Monitor
 * button.
 */
package gr.quaribex.app.utaxi;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MonitoringConfFragment extends DialogFragment implements MyApplication.ScreenListener, DatePickerDialog.OnDateSetListener {
    public static final String TAG = MonitoringConfFragment.class.getSimpleName();

    /**
     * Both stay null until the user picks that date in the picker; the prefilled text of today's
     * date does not set them.
     */
    private Calendar fromCalendar;
    private Calendar toCalendar;

    private Spinner driverSpinner;
    private Spinner periodSpinner;
    private Menu optionsMenu;
    private ProgressWheel progressWheel;
    private RadioGroup radioGroup;
    private ArrayAdapter<String> driverAdapter;
    private  AsyncTask<Void, Void, Void> loadTask;
    // Static like the picked date, so a picker shown again after its activity is recreated still
    // knows its field.
    private static DateField dateField = null;

    /**
     * Static so the static DatePickerFragment can read them as the picker's starting date.
     * onCreateView resets them to today, and each onDateSet overwrites them.
     */
    private static int selectedYear;
    private static int selectedMonth;
    private static int selectedDay;

    /**
     * Read from preferences in onCreateView, then overwritten by buildServerUrl("MyDrivers")
     * whenever a network load runs.
     */
    private static String serverUrl = null;
    private List<ShiftInfo> drivers;
    /**
     * Sent as the "version" field of the drivers request.
     */
    private static int appVersion;

    private String driverName;
    private String periodName;
    private String driverId;
    private String driverKey;

    private DialogFragment datePickerFragment;
    private TextView fromDateView, toDateView;

    private TextView stableFromDateView, stableToDateView;

    /**
     * Set by onDateSet when a picked date is a later day than today, or when from is a later day
     * than to. While it is set, the Monitor button only shows a toast.
     */
    private boolean wrongDate = false;
    /**
     * Chooses the spinner label in createDriverAdapter: startTime when true, driverName when
     * false.
     */
    private boolean insikaEnabled = false;

    /**
     * Indexes restored from the arguments and updated by the listeners. -1 means nothing was
     * passed.
     */
    private int driverSelection,periodSelection,radioSelection;
    private String dateFromText, dateToText;

    /**
     * True from onHide until the load ends. The background loop in DriversLoadTask waits on it,
     * and the cancel button checks it.
     */
    private boolean loading = false;

    /**
     * Called from DriversLoadTask.onPostExecute after the background wait ends. It clears loading
     * and hides the wheel again.
     */
    @Override
    public void onShow(){
        this.loading = false;
        progressWheel.setVisibility(View.GONE);
        progressWheel.stopSpinning();
        progressWheel.resetCount();
    }

    /**
     * Loads the driver list and refills driverSpinner. onPreExecute calls owner.onHide,
     * doInBackground starts the load and then waits for loading to clear, and onPostExecute calls
     * owner.onShow. listener is the task itself, so the Volley callbacks end up in this class's
     * onSuccess and onFailure.
     */
    private class DriversLoadTask extends AsyncTask<Void, Void, Void> implements MyApplication.RequestListener{

        private MyApplication.ScreenListener owner;
        private MyApplication.RequestListener listener;

        public DriversLoadTask(MyApplication.ScreenListener listener) {
            this.owner = listener;
            this.listener = this;
        }


        /**
         * Builds the request body from the app version and the session and myId of the stats
         * response. If reading those fields throws a JSONException, the fields already put stay in
         * the map and the request is still sent.
         */
        private void loadDrivers(){
            if(listener != null)
                listener.onRequestStarted();

            HashMap<String, Object> data = new HashMap<>();
            try {
                data.put("version", appVersion);
                data.put("session", MyApplication.getStatsResponse().getString("session"));
                data.put("cmd", "MyDrivers");
                data.put("myId", MyApplication.getStatsResponse().getInt("myId"));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Overwrites the static serverUrl, so the value read from preferences in onCreateView
            // is not used for this request.
            serverUrl = MyApplication.buildServerUrl("MyDrivers");

            JSONObject json = new JSONObject(data);

            // Making json object request
            Request<JSONObject> jsonReq = new JsonObjectRequest(Request.Method.POST,
                    serverUrl, json, new Response.Listener<JSONObject>() {

                @Override
                public void onResponse(JSONObject response) {
                    Log.d(TAG, response.toString());
                    if(listener != null)
                        listener.onSuccess(response);
                }
            }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    if (error == null)
                        Log.d(TAG, "voley error = null");
                    VolleyLog.d(MyApplication.TAG, "Error: " + error.getMessage());
                    if(listener != null)
                        listener.onFailure(error);

                }
            });

            // Disables caching so every load reaches the server instead of returning an earlier
            // list.
            jsonReq.setShouldCache(false);

            // The "json_obj_req" tag is the same one onFailure and the cancel button pass to
            // cancelPendingRequests.
            MyApplication.getInstance().addToRequestQueue(jsonReq, "json_obj_req");
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // In legacy mode no request is made. The drivers come from the "monitor_drivers" file,
            // which onSuccess writes for demo accounts. The spinner update is posted with
            // runOnUiThread because this code runs on the background thread.
            if (DebugFlags.legacyMode) {
                try {
                    String data = MyApplication.readFile(getActivity(), "monitor_drivers");

                    if(data != null) {
                        MyApplication.setDrivers(new JSONObject(data));
                        MyApplication.loadDrivers2();

                        drivers = MyApplication.getDrivers2();

                        driverAdapter = createDriverAdapter(new ArrayList<>(drivers));

                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                driverSpinner.setAdapter(driverAdapter);
                                driverAdapter.notifyDataSetChanged();

                                // Restores the saved index only when it is inside the new list.
                                // For example, index 2 with 3 drivers selects the third; index 2
                                // with 2 drivers is skipped.
                                if ((driverSelection != -1) && (drivers.size() != 0) && (drivers.size() > driverSelection)) {
                                    try {
                                        driverSpinner.setSelection(driverSelection);
                                        driverId = drivers.get(driverSelection).getDriverName();
                                        driverKey = drivers.get(driverSelection).getPhone();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }

                                progressWheel.setVisibility(View.GONE);
                                progressWheel.stopSpinning();
                                progressWheel.resetCount();
                            }
                        });


                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The legacy path queues no request, so it clears loading itself, letting the wait
                // loop below end at once.
                loading = false;
                updateRefreshAction(false);
            }
            else
                loadDrivers();

            // Polls every 10 ms and ends only when loading turns false (cleared after the legacy
            // load, in onSuccess or onFailure) or the sleep is interrupted. Only after that does
            // onPostExecute call onShow.
            while(loading) {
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
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            owner.onShow();
        }


        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            owner.onHide();
        }

        @Override
        public void onRequestStarted() {

        }

        @Override
        public void onFailure(VolleyError error) {
            // Clearing the flag first lets doInBackground's wait loop end even if the toast below
            // fails.
            loading = false;

            // Cancel all in queue requests with this tag
            MyApplication.getInstance().cancelPendingRequests("json_obj_req");

            // getActivity() can be null once the fragment is detached; the catch keeps that from
            // escaping the callback.
            try {
                final String message = error.getMessage();
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getActivity(), message == null ? "Unknown Error" : message, Toast.LENGTH_LONG).show();
                    }
                });
            }
            catch (Exception e){
                e.printStackTrace();
            }
            updateRefreshAction(false);

        }

        @Override
        public void onSuccess(JSONObject object) {
            try {
                loading = false;

                final String command = object.getString("cmd");

                // After lowercasing, matches("error") only accepts the whole string "error", so
                // "ERROR" counts but "error2" does not. Such a reply shows its errorMsg and
                // returns without touching the drivers.
                if (command.toLowerCase().matches("error")) {
                    try {
                        final String mes = object.getString("errorMsg");
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getActivity(), mes, Toast.LENGTH_LONG).show();
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return;
                } else {
                    MyApplication.setDrivers(object);

                    // For demo accounts the reply is saved to the same file the legacy and offline
                    // paths read back.
                    if (MyApplication.isDemoAccount())
                        MyApplication.saveFile(getActivity(), object.toString(), "monitor_drivers");

                    MyApplication.loadDrivers2();

                    drivers =MyApplication.getDrivers2();

                    driverAdapter = createDriverAdapter(new ArrayList<>(drivers));

                    driverSpinner.setAdapter(driverAdapter);
                    driverAdapter.notifyDataSetChanged();

                    // Same range check as the legacy path, so a saved index past the new list's
                    // end is ignored.
                    if ((driverSelection != -1) && (drivers.size() != 0) && (drivers.size()>driverSelection)){
                        try {
                            driverSpinner.setSelection(driverSelection);
                            driverId = drivers.get(driverSelection).getDriverName();
                            driverKey = drivers.get(driverSelection).getPhone();
                        }
                        catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            updateRefreshAction(false);

        }
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Expects an arguments Bundle, because getArguments() is used without a null check. Missing
     * keys fall back to -1 for indexes and "" for dates.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setHasOptionsMenu(true);

        driverSelection = this.getArguments().getInt("driver_spinner_sel", -1);
        periodSelection = this.getArguments().getInt("period_id", -1);
        radioSelection = this.getArguments().getInt("radio_id", -1);
        dateFromText = this.getArguments().getString("datefrom", "");
        dateToText = this.getArguments().getString("dateto", "");
    }

    @Override
    public void onToggle(boolean state) {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Resources resources = MyApplication.getAppContext().getResources();

        final View rootView = inflater.inflate(resources.getLayout(R.layout.fragment_monitoring_conf), container, false);

        // Removes the title and makes the dialog window background transparent (color 0), so only
        // the inflated layout is drawn.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0));

        progressWheel = (ProgressWheel) rootView.findViewById(R.id.progressBar1);
        radioGroup = (RadioGroup) rootView.findViewById(R.id.radioGroupData);

        RadioButton radioDaily = (RadioButton)rootView.findViewById(R.id.radioDaily);
        RadioButton radioFromTo = (RadioButton)rootView.findViewById(R.id.radioFromTo);
        Typeface myTypeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/OpenSans-Regular.ttf");
        radioDaily.setTypeface(myTypeface);
        radioFromTo.setTypeface(myTypeface);
        // Index 0 means daily and 1 means from-to, the same mapping used when radioSelection is
        // restored further down. The null checks matter because this listener is registered before
        // the date views are looked up.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                if (i == R.id.radioDaily)
                {
                    radioSelection = 0;

                    if(fromDateView != null)
                        fromDateView.setHint(MyApplication.getAppContext().getString(R.string.select_date));

                    if(stableFromDateView != null) {
                        Resources resources = MyApplication.getAppContext().getResources();
                        stableFromDateView.setText(resources.getString(R.string.date) + " ");
                    }


                    // INVISIBLE rather than GONE, so the to-date views keep their place in the
                    // layout while hidden.
                    if(toDateView != null)
                        toDateView.setVisibility(View.INVISIBLE);

                    if(stableToDateView != null)
                        stableToDateView.setVisibility(View.INVISIBLE);


                    return;

                }
                if (i == R.id.radioFromTo)
                {
                    radioSelection = 1;

                    if(fromDateView != null) {
                        Resources resources = MyApplication.getAppContext().getResources();
                        fromDateView.setHint(resources.getString(R.string.from_date));
                    }

                    if(stableFromDateView != null) {
                        Resources resources = MyApplication.getAppContext().getResources();
                        stableFromDateView.setText(resources.getString(R.string.from_date) + ": ");
                    }


                    if(toDateView != null) {
                        toDateView.setVisibility(View.VISIBLE);
                        Resources resources = MyApplication.getAppContext().getResources();
                        toDateView.setHint(resources.getString(R.string.to_date));
                    }

                    if(stableToDateView != null) {
                        stableToDateView.setVisibility(View.VISIBLE);
                        Resources resources = MyApplication.getAppContext().getResources();
                        stableToDateView.setText(resources.getString(R.string.to_date) + ": ");
                    }

                }
            }
        });

        Button b = (Button) rootView.findViewById(R.id.buttonMonitor);

        Button c = (Button) rootView.findViewById(R.id.buttonCancel);

        b.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v){

                if(wrongDate){
                    Toast.makeText(
                            getActivity(),
                            MyApplication.getAppContext().getResources().getString(R.string.wrong_date_message), Toast.LENGTH_SHORT).show();
                    return;
                }

                if(fromDateView.getText().toString().matches("")) {
                    Toast.makeText(
                            getActivity(),
                            MyApplication.getAppContext().getResources().getString(R.string.pick_date_message), Toast.LENGTH_SHORT).show();
                    return;
                }

                Intent returnIntent = new Intent();
                returnIntent.putExtra("exit", false);
                returnIntent.putExtra("driver_spinner_sel", driverSelection);
                returnIntent.putExtra("period_id", periodSelection);
                returnIntent.putExtra("radio_id", radioSelection);
                returnIntent.putExtra("driver", driverName);
                returnIntent.putExtra("period", periodName);
                // The dates are passed as the views' CharSequence text, formatted with
                // FormatUtils.datePattern().
                returnIntent.putExtra("datefrom", fromDateView.getText());
                returnIntent.putExtra("driver_key", driverKey);
                returnIntent.putExtra("driver_ID", driverId);

                if(radioGroup.getCheckedRadioButtonId() == R.id.radioFromTo) {
                    if(toDateView.getText().toString().matches("")) {
                        Toast.makeText(
                                getActivity(),
                                                MyApplication.getAppContext().getResources().getString(R.string.pick_date_message), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    else {
                        returnIntent.putExtra("dateto", toDateView.getText());
                    }
                }
                else {
                    // Daily mode always sends an empty "dateto", whatever the hidden to-date view
                    // still shows.
                    returnIntent.putExtra("dateto", "");
                }
                // Needs a target fragment, because getTargetFragment() is used directly. Results
                // go with the target request code and RESULT_OK.
                getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, returnIntent);
                MonitoringConfFragment.this.dismiss();
            }
        });

        c.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v){

                // Stops a running load and drops queued "json_obj_req" requests, so no response
                // arrives after the dialog is dismissed.
                if(loadTask != null)
                    if(loading) {
                        loadTask.cancel(true);
                        MyApplication.getInstance().cancelPendingRequests("json_obj_req");
                    }

                Intent returnIntent = new Intent();
                returnIntent.putExtra("exit", true);
                // Cancel also reports RESULT_OK, so the target tells the two buttons apart only by
                // the "exit" extra.
                getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK,returnIntent);
                MonitoringConfFragment.this.dismiss();
            }
        });

        //load the app versionCode
        appVersion = AppVersion.getVersionCode(getActivity());

        SharedPreferences prefs_private = PreferenceManager.getDefaultSharedPreferences(getActivity());
        insikaEnabled = prefs_private.getBoolean("Insika_2", true);
        serverUrl = prefs_private.getString("ServerUrl", "");

        // An empty stored URL falls back to the QuaribexUrl string resource.
        if (serverUrl.matches(""))
            serverUrl = getResources().getString(R.string.QuaribexUrl);

        MyApplication.loadDrivers2();

        drivers = MyApplication.getDrivers2();

        // The server or file is only contacted when the cached list is empty; a non-empty cache is
        // used as it is.
        if (drivers.size() == 0) {
            try {
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        // When online, the task starts asynchronously. When offline, drivers are
                        // read from the local file, and only in legacy mode; otherwise the list
                        // stays empty.
                        if (NetworkUtils.isOnline(getActivity())) {
                            loadTask = new DriversLoadTask(MonitoringConfFragment.this).execute();
                        } else {
                            // no network -> try to load drivers from local file
                            if(DebugFlags.legacyMode) {
                                if (MyApplication.fileExists(getActivity(), "monitor_drivers")) {

                                    try {
                                        String data = MyApplication.readFile(getActivity(), "monitor_drivers");

                                        if (data != null) {
                                            MyApplication.setDrivers(new JSONObject(data));
                                            MyApplication.loadDrivers2();

                                            drivers = MyApplication.getDrivers2();

                                            driverAdapter = createDriverAdapter(new ArrayList<>(drivers));

                                            getActivity().runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    driverSpinner.setAdapter(driverAdapter);
                                                    driverAdapter.notifyDataSetChanged();

                                                    progressWheel.setVisibility(View.GONE);
                                                    progressWheel.stopSpinning();
                                                    progressWheel.resetCount();
                                                }
                                            });
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                }
                            }
                        }
                    }
                };
                // run() executes on the calling thread, so this block is synchronous and the
                // Runnable only groups the code.
                runnable.run();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }

        driverSpinner = (Spinner) rootView.findViewById(R.id.spinner_driver);
        // Built from whatever drivers holds now: the cache, the file contents, or an empty list
        // while the network load is still pending, which onSuccess later replaces.
        driverAdapter = createDriverAdapter(new ArrayList<>(drivers));
        driverSpinner.setAdapter(driverAdapter);

        driverSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Relies on the adapter's item order matching drivers, so index i picks the same
                // entry in both.
                driverName = driverSpinner.getSelectedItem().toString();
                driverSelection = i;
                driverId = drivers.get(i).getDriverName();
                driverKey = drivers.get(i).getPhone();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        if ((driverSelection != -1) && (drivers.size() != 0) && (drivers.size()>driverSelection)){
            try {
                driverSpinner.setSelection(driverSelection);
                driverId = drivers.get(driverSelection).getDriverName();
                driverKey = drivers.get(driverSelection).getPhone();
            }
            catch (Exception e){
                e.printStackTrace();
            }
        }

        periodSpinner = (Spinner) rootView.findViewById(R.id.spinner_period);
        // periodSelection indexes into the R.array.spinner_period resource.
        ArrayAdapter periodAdapter = ArrayAdapter.createFromResource(getActivity(), R.array.spinner_period, R.layout.my_monitor_spinner_item);
        periodAdapter.setDropDownViewResource(R.layout.my_spinner_dropdown_item);
        periodSpinner.setAdapter(periodAdapter);
        periodSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                periodName = periodSpinner.getSelectedItem().toString();
                periodSelection = i;
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        if (periodSelection != -1) {
            try {
                periodSpinner.setSelection(periodSelection);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The picker opens on today's date until a date is picked.
        Calendar today = Calendar.getInstance();
        selectedYear = today.get(Calendar.YEAR);
        selectedMonth = today.get(Calendar.MONTH);
        selectedDay = today.get(Calendar.DAY_OF_MONTH);

        fromDateView = (TextView) rootView.findViewById(R.id.textViewFromDate);
        toDateView = (TextView) rootView.findViewById(R.id.textViewToDate);

        stableFromDateView = (TextView)rootView.findViewById(R.id.textViewStableFromDate);
        stableToDateView = (TextView)rootView.findViewById(R.id.textViewStableToDate);

        Calendar cal = Calendar.getInstance();
        // The same pattern updateDateText uses, so the prefilled and picked dates look alike.
        SimpleDateFormat sdf = new SimpleDateFormat(FormatUtils.datePattern());


        String time = sdf.format(cal.getTime());

        // Both views start as today's date, so the Monitor button's empty-text check passes unless
        // the text is replaced.
        fromDateView.setText(time);
        toDateView.setText(time);

        fromDateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dateField = DateField.FROM_DATE;

                // Locks the activity to the current orientation family (portrait or landscape,
                // with sensor flips allowed) while the picker is shown. onResume applies the same
                // rule.
                if(getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE)
                    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                else
                    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);

                // dateField was set just before, so onDateSet knows which view to fill.
                // setCancelable(false) means the picker can't be dismissed by tapping outside it
                // or pressing back.
                datePickerFragment = new DatePickerFragment(MonitoringConfFragment.this);
                datePickerFragment.setCancelable(false);
                datePickerFragment.show(getActivity().getSupportFragmentManager(), "datePicker");
            }
        });

        toDateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dateField = DateField.TO_DATE;

                if(getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE)
                    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                else
                    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);

                datePickerFragment = new DatePickerFragment(MonitoringConfFragment.this);
                datePickerFragment.setCancelable(false);
                datePickerFragment.show(getActivity().getSupportFragmentManager(), "datePicker");
            }
        });

        // check() fires the radio listener, which sets the hints and the to-date visibility. It
        // runs after the views are found, so those updates apply.
        if (radioSelection != -1)
                radioGroup.check(radioSelection == 0 ? R.id.radioDaily : R.id.radioFromTo);

        // Comes after the defaults above, so dates passed in the arguments replace today's date.
        // The to-date is only restored when a radio choice was also passed.
        if (!dateFromText.matches("") && (fromDateView != null)) {
            fromDateView.setText(dateFromText);
        }

        if (!dateToText.matches("") && (toDateView != null) && (radioSelection!=-1)) {
            toDateView.setText(dateToText);
        }

        return rootView;
    }

    @Override
    public void onHide(){
        this.loading = true;
        progressWheel.setVisibility(View.VISIBLE);
        progressWheel.resetCount();
        progressWheel.setText(MyApplication.getAppContext().getString(R.string.splash_loading));
        progressWheel.spin();
    }

    @Override
    public void onPause() {
        super.onPause();

    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();
        if(getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE)
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        else
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
    }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        // Does nothing when getActivity() is null.
        if (getActivity() != null) {
            selectedYear = year;
            selectedMonth = monthOfYear;
            selectedDay = dayOfMonth;
            updateDateText(dateField);
            wrongDate = false;

            // Calendar.getInstance() keeps the current time of day, so a pick of today can come
            // out milliseconds after current. The isSameDay check keeps today from counting as a
            // future date.
            Calendar currentDate = Calendar.getInstance();
            Date current = currentDate.getTime();

            if (dateField == DateField.FROM_DATE) {
                fromCalendar = Calendar.getInstance();
                fromCalendar.set(year, monthOfYear, dayOfMonth);
                Date date = fromCalendar.getTime();

                if (!FormatUtils.isSameDay(currentDate, fromCalendar) && date.after(current)) {
                    Log.d(TAG, "Wrong set of date in class :" + this.getClass().getSimpleName());
                    wrongDate = true;
                }
            } else {
                toCalendar = Calendar.getInstance();
                toCalendar.set(year, monthOfYear, dayOfMonth);
                Date date = toCalendar.getTime();
                if (!FormatUtils.isSameDay(currentDate, toCalendar) && date.after(current)) {
                    Log.d(TAG, "Wrong set of date in class :" + this.getClass().getSimpleName());
                    wrongDate = true;
                }
            }

            // In daily mode only the from-date matters, so any earlier to-date is dropped before
            // the order check.
            if (radioGroup.getCheckedRadioButtonId() == R.id.radioDaily)
                toCalendar = null;

            Date fromDate = fromCalendar!=null?fromCalendar.getTime():null;
            Date toDate = toCalendar!=null?toCalendar.getTime():null;

            // Only checked once both calendars exist. For example, from the 5th and to the 3rd
            // sets wrongDate; two picks on the same day never do.
            if (fromCalendar != null && toCalendar != null && !FormatUtils.isSameDay(fromCalendar, toCalendar) && fromDate.after(toDate))
                wrongDate = true;
        }
    }

    /**
     * Builds a DatePickerDialog that opens on the static selected date and reports to the target
     * fragment. That target must implement DatePickerDialog.OnDateSetListener because of the cast
     * in onCreateDialog.
     */
    public static class DatePickerFragment extends DialogFragment {

        public DatePickerFragment(){}

        /**
         * Request code 0 is not checked anywhere; the target is only used as the date listener.
         */
        public DatePickerFragment(Fragment target){
            setTargetFragment(target, 0);
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();

        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the last selected date as the default date in the picker
            int year = selectedYear;
            int month = selectedMonth;
            int day = selectedDay;

            // Create a new instance of DatePickerDialog and return it
            return new DatePickerDialog(getActivity(), (DatePickerDialog.OnDateSetListener)getTargetFragment(), year, month, day);
        }
    }

    /**
     * Adds one label per entry, in list order, so spinner positions line up with indexes in
     * drivers. If an entry throws, the items added before it stay and the rest are skipped.
     */
    public ArrayAdapter<String> createDriverAdapter(List<ShiftInfo> shiftInfoList){

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.my_monitor_spinner_item);
        adapter.setDropDownViewResource(R.layout.my_spinner_dropdown_item);

        try{
            for (int i = 0; i < shiftInfoList.size(); i++)
                adapter.add(insikaEnabled?shiftInfoList.get(i).startTime.toString():shiftInfoList.get(i).driverName.toString());
        }
        catch (Exception e){
            e.printStackTrace();
        }
        return adapter;
    }

    /**
     * Does nothing until optionsMenu is set. With animate true and legacy mode off, it shows the
     * progress action view and starts a new DriversLoadTask. With false, it clears the action
     * view, except in legacy mode.
     */
    public void updateRefreshAction(boolean animate){
        if(optionsMenu == null)
            return;

        MenuItem item = optionsMenu.findItem(R.id.action_menuRefresh);

        if(item != null) {
            if (animate && !DebugFlags.legacyMode) {
                item.setActionView(R.layout.actionbar_indeterminate_progress);
                loadTask = new DriversLoadTask(this).execute();
            } else {
                if (!DebugFlags.legacyMode)
                    item.setActionView(null);
            }
        }
    }


    /**
     * Looks the text views up again from getView() when a view exists, so the date goes into the
     * current layout. If either view can't be found, it logs and returns. The text is the static
     * selected date in FormatUtils.datePattern().
     */
    public void updateDateText(DateField field){

        View rootView = getView();
        if(rootView != null){
            fromDateView = (TextView) rootView.findViewById(R.id.textViewFromDate);
            toDateView = (TextView) rootView.findViewById(R.id.textViewToDate);
        }

        if((fromDateView == null) || (toDateView == null)){
            Log.d(TAG, "TextViews are null in class :" + this.getClass().getSimpleName());
            return;
        }
        TextView view = null;

        Calendar calendar = Calendar.getInstance();
        calendar.set(selectedYear, selectedMonth, selectedDay);

        SimpleDateFormat sdf = new SimpleDateFormat(FormatUtils.datePattern());

        String dateString = sdf.format(calendar.getTime());
        switch (field){
            case FROM_DATE:
                view = fromDateView;
                break;
            case TO_DATE:
                view = toDateView;
                break;
            default:
                return;
        }
        view.setText(dateString);
    }


    /**
     * Records which text view an open date picker fills; set by the two click listeners and read
     * by onDateSet.
     */
    private enum DateField{
        FROM_DATE,
        TO_DATE
    }



}
