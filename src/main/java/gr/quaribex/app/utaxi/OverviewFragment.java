/*
 * Runs the overview screen: a paging, auto-scrolling set of stats pages built from the stored
 * stats response and kept current by refreshes. A refresh starts from the menu item, from
 * autoRefreshTask every refreshIntervalMs while the fragment is resumed, or once in
 * onActivityCreated, and passes through refreshTask, refreshFromCache and fetchData. Outside
 * legacy mode, FetchDataTask sends a tagged Volley "MyInfoUpdate" request and polls a done flag on
 * its background thread, and its callbacks store the new stats and rebuild the pager. The
 * refreshing flag shared by all of these keeps autoRefreshTask from starting overlapping refreshes
 * and decides whether onDestroy cancels pending work; setRefreshing toggles the menu's progress
 * view.
 */
package gr.quaribex.app.utaxi;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class OverviewFragment extends Fragment implements MyApplication.RequestListener {
    public static final String TAG = OverviewFragment.class.getSimpleName();
    // Tag used to cancel the request
    private final String requestTag = "json_obj_req_overview";

    private static String serverUrl = null;

    /**
     * Read in onCreateView and sent as "version" with every request; it is static, so all
     * instances share the last value read.
     */
    private static int appVersion;
    /**
     * This is also the delay before the first automatic refresh after onResume. It is static, so all
     * instances share it.
     */
    private static int refreshIntervalMs = 300000; // 5 minutes
    /**
     * Bound to the main looper, so autoRefreshTask runs on the UI thread and all of its posts can
     * be removed in onPause.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Set when a refresh is requested and cleared by a response, an error or onDestroy. autoRefreshTask
     * starts no new refresh while it is set.
     */
    private boolean refreshing = false;
    /**
     * Assigned in onAttach; onCreateView calls refreshOverview on it each time the view is built.
     */
    public OnOverviewFragmentListener listener;

    /**
     * Stored by onCreateOptionsMenu; setRefreshing does nothing while it is still null.
     */
    private Menu optionsMenu;
    /**
     * Kept so setupViewPager can rebuild the pager in the same view after each successful update.
     */
    private View rootView;

    //ViewPager
    AutoScrollViewPager viewPager;
    CirclePageIndicator pageIndicator;
    androidx.fragment.app.FragmentStatePagerAdapter pagerAdapter;

    MyApplication.RequestListener requestListener;

    /**
     * 10 to the power of the response's "decimals", used to scale raw amounts. It stays 1 until onCreate
     * manages to read it.
     */
    private int decimalFactor = 1;

    private Runnable autoRefreshTask;
    /**
     * Created in onActivityCreated; setRefreshing(true) runs it, so it must exist before the menu
     * triggers a refresh.
     */
    private Runnable refreshTask;
    /**
     * Written by each task on its background thread once its work starts and read on the UI thread
     * in onDestroy; volatile makes that write visible across threads.
     */
    private volatile FetchDataTask fetchTask;


    public OverviewFragment() {
    }

    private void refreshFromCache() {
        // Legacy mode reloads the last saved response from the "refreshdata" file, stores it as
        // the current stats and rebuilds the pager; a missing file changes nothing and a malformed
        // one is caught.
        if (DebugFlags.legacyMode) {
            try {
                String data = MyApplication.readFile(getActivity(), "refreshdata");
                if (data != null) {
                    JSONObject json = new JSONObject(data);
                    MyApplication.storeStats(json);
                    setupViewPager(rootView);

                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
           fetchData();
        }
    }

    private void fetchData() {
        try {
            // run() executes synchronously on the calling thread, so the online check and
            // execute() happen at once; only the task's doInBackground moves off that thread.
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    if (NetworkUtils.isOnline(getActivity())) {
                        // A new task is built for each refresh because an AsyncTask can be
                        // executed only once.
                        FetchDataTask mTask = new FetchDataTask(getActivity());
                        mTask.execute();
                    }
                }
            };
            r.run();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    private void setupViewPager(@NonNull View rootView) {
        viewPager = rootView.findViewById(R.id.vpPager);

        // Each call builds a new adapter and replaces the previous one on the same ViewPager.
        pagerAdapter = new OptionsPagerAdapter(getChildFragmentManager(), 0, null);

        viewPager.setAdapter((OptionsPagerAdapter)pagerAdapter);

        pageIndicator = rootView.findViewById(R.id.indicator);
        pageIndicator.setViewPager(viewPager);
        // Set the time interval for auto scroll
        viewPager.setInterval(6000);
        viewPager.setScrollDurationFactor(1);
        viewPager.setBorderAnimation(true);
        // Page changes are observed through the indicator and passed to the adapter's
        // onPageSelected.
        pageIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int i) {
                ((OptionsPagerAdapter) viewPager.getAdapter()).onPageSelected(i);
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
    }

    /**
     * true shows the progress view in the refresh item and runs refreshTask. false removes it and
     * clears refreshing, but only when isVisible() holds. Nothing happens before onCreateOptionsMenu
     * has stored the menu, while the item is missing, or in legacy mode.
     */
    public void setRefreshing(boolean state) {
        if (optionsMenu != null) {
            MenuItem refreshItem = optionsMenu.findItem(R.id.action_menuRefresh);
            if (refreshItem != null) {
                if (state && !DebugFlags.legacyMode) {
                    refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
                    // Runs refreshTask on the caller's thread; in network mode that ends in
                    // fetchData, which starts the AsyncTask.
                    refreshTask.run();
                } else {
                    if (!DebugFlags.legacyMode) {
                        // When the fragment is not visible, the progress view and refreshing are
                        // both left as they are, and while refreshing stays true autoRefreshTask
                        // skips its refresh.
                        if (isVisible()) {
                            refreshItem.setActionView(null);
                            refreshing = false;
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Online, it refreshes in the current mode; offline, only legacy mode with a saved
        // "refreshdata" file refreshes, so offline network mode does nothing.
        refreshTask = new Runnable() {
            @Override
            public void run() {
                if (NetworkUtils.isOnline(getActivity())) {
                    refreshFromCache();
                } else if (DebugFlags.legacyMode) {
                    if (MyApplication.fileExists(getActivity(), "refreshdata")) {
                        refreshFromCache();
                    }
                }
            }
        };
        // With stored stats, refresh once only while "autoUpdate" is still true; with none, always
        // refresh. Both paths then store false, which makes onResume start auto-scroll.
        try {
            if (MyApplication.getStatsResponse() != null) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                boolean autoupdate = prefs.getBoolean("autoUpdate", true);
                SharedPreferences.Editor editor;
                if (autoupdate) {
                    refreshing = true;
                    refreshTask.run();
                    editor = prefs.edit();
                    editor.putBoolean("autoUpdate", false);
                    editor.apply();
                }
            } else {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                SharedPreferences.Editor editor;
                refreshing = true;
                refreshTask.run();
                editor = prefs.edit();
                editor.putBoolean("autoUpdate", false);
                editor.apply();
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        // Reposts itself every refreshIntervalMs whether or not it started a refresh. The cycle
        // ends only when onPause clears the handler.
        autoRefreshTask = new Runnable() {
            @Override
            public void run() {
                if (NetworkUtils.isOnline(getActivity())) {
                    // setRefreshing(true) starts refreshTask only when the menu holds the refresh
                    // item and legacy mode is off.
                    if(!refreshing) {
                        refreshing = true;
                        setRefreshing(true);
                    }
                }
                handler.postDelayed(autoRefreshTask, refreshIntervalMs);
            }
        };
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            listener = (OnOverviewFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnOverviewFragmentListener");
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Makes onCreateOptionsMenu run, which is where optionsMenu is stored.
        setHasOptionsMenu(true);
        try {
            JSONObject response = MyApplication.getStatsResponse();
            // Example: "decimals" 3 gives 1000; a missing value or a null response leaves the
            // field at its default of 1.
            int decimals = response.getInt("decimals");
            decimalFactor = 1;
            if (decimals > 0)
                for (int i = 0; i < decimals; ++i) {
                    decimalFactor *= 10;
                }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        optionsMenu = menu;
        // Inflate the menu items
        inflater.inflate(R.menu.fragment_overview, menu);
        // A refresh started in onActivityCreated runs before the menu exists, so its progress view is shown here.
        if (refreshing) {
            MenuItem refreshItem = optionsMenu.findItem(R.id.action_menuRefresh);
            if (refreshItem != null) {
                if (DebugFlags.legacyMode == false) {
                    refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
                    refreshing = true;
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(MyApplication.getAppContext().getResources().getLayout(R.layout.fragment_overview_pager),
                container, false);

        requestListener = this;
        appVersion = AppVersion.getVersionCode(getActivity());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        serverUrl = prefs.getString("ServerUrl", "");
        // matches("") is true only for an empty string, so a missing or empty "ServerUrl"
        // preference falls back to R.string.QuaribexUrl.
        if (serverUrl.matches("")) {
            serverUrl = getResources().getString(R.string.QuaribexUrl);
        }
        // Builds the pager from whatever stats are stored now, before any refresh has finished.
        setupViewPager(rootView);

        try {
            Bundle args = getArguments();
            // Any arguments bundle, even an empty one, sets the title to app_name.
            if (args != null) {
                String title = getResources().getString(R.string.app_name);
                getActivity().setTitle(title);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // listener is assigned in onAttach, which must run before this.
        listener.refreshOverview();
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pending work is cancelled only while a refresh is marked in progress: Volley requests
        // tagged requestTag, and the last task that began its background work; cancel(false) lets
        // that task's polling loop see isCancelled and return without being interrupted.
        if (refreshing == true)
        {
            Log.d(TAG, "cancelling request");
            MyApplication.getInstance().cancelPendingRequests(requestTag);
            if (fetchTask != null) {
                fetchTask.cancel(false);
            }
        }
        refreshing = false;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_menuRefresh:
                // refreshing is not checked first, so a manual refresh can start while an earlier
                // one is still running.
                refreshing = true;
                setRefreshing(true);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Removes every pending autoRefreshTask post; onResume posts a new one.
        handler.removeCallbacksAndMessages(null);
        // viewPager is set by setupViewPager from onCreateView, so it is non-null by the first
        // onPause.
        viewPager.stopAutoScroll();
        viewPager.setPagingEnabled(true);
    }

    /**
     * Implemented by the host activity and called once per onCreateView.
     */
    public interface OnOverviewFragmentListener {
        public void refreshOverview();
    }

    /**
     * FetchDataTask's requests report to the task itself, not to these fragment-level callbacks.
     */
    @Override
    public void onFailure(VolleyError error) {
        Log.d(TAG, "requestEndedWithError!!!!!");
        refreshing = false;
        setRefreshing(false);
        viewPager.setPagingEnabled(true);
        try {
            final String errorMessage = error.getMessage();
            // getActivity() returns null once the fragment is detached; the resulting exception is
            // caught, so no toast is shown.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A null error message shows the fallback text.
                    Toast.makeText(getActivity(), errorMessage != null ? errorMessage : "Unknown Error", Toast.LENGTH_LONG).show();
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // After onActivityCreated has stored false, every resume starts auto-scroll; the stored
        // default of true applies only when nothing was ever written.
        boolean autoupdate = prefs.getBoolean("autoUpdate", true);
        if (!autoupdate) {
            viewPager.startAutoScroll();
            viewPager.setPagingEnabled(true);
        }
        // Posted on every resume and removed on every pause, so only one refresh chain is pending
        // at a time.
        handler.postDelayed(autoRefreshTask, refreshIntervalMs);
    }

    @Override
    public void onRequestStarted() {
        Log.d(TAG, "requestStarted!!!!!");
        viewPager.setPagingEnabled(true);
        refreshing = true;
    }

    @Override
    public void onSuccess(JSONObject jsonObject) {
        Log.d(TAG, "requestCompleted!!!!!");
        viewPager.setPagingEnabled(true);
        try {
            // matches with a plain word is a whole-string, case-sensitive comparison: "error"
            // matches, "Error" does not.
            String cmd = jsonObject.getString("cmd");
            if (cmd.matches("error")) {
                setRefreshing(false);
                refreshing = false;
                final String errorMessage = jsonObject.getString("errorMsg");
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_LONG).show();
                    }
                });
                // The early return skips the final setRefreshing and request cancellation below.
                return;
            } else if (cmd.matches("MyInfoUpdate")) {
                refreshing = false;
                MyApplication.storeStats(jsonObject);
                // Only demo accounts save the response to "refreshdata", the file refreshFromCache
                // reads in legacy mode.
                if (MyApplication.isDemoAccount()) {
                    MyApplication.saveFile(getActivity(), jsonObject.toString(), "refreshdata");
                }
                setupViewPager(rootView);
            }


        } catch (Exception e) {
            // Any failure, including a missing "cmd", clears refreshing and falls through to the
            // cleanup below.
            e.printStackTrace();
            refreshing = false;
        }
        setRefreshing(false);
        // Once a response has been handled, any other requests still queued under the same tag are
        // dropped.
        MyApplication.getInstance().cancelPendingRequests(requestTag);
    }

    /**
     * Sends one MyInfoUpdate request, then keeps its background thread alive polling every 10 ms
     * until a callback sets done or the task is cancelled; onPostExecute then shows a toast for a
     * failure. It is its own RequestListener, so Volley's callbacks update this task's flags as
     * well as the fragment's pager and menu state.
     */
    private class FetchDataTask extends AsyncTask<Void, Void, Void> implements MyApplication.RequestListener {
        private Context context;
        private String message = "";
        private String errorMessage;
        /**
         * Assigned only here, so the null checks on it always pass.
         */
        private MyApplication.RequestListener listener = this;
        /**
         * Set by the callbacks and read by the polling loop in doInBackground.
         */
        private boolean done;
        private boolean failed = false;

        public FetchDataTask(Context c) {
            super();
            this.context = c;
        }

        private void sendRequest() {
            if (listener != null) {
                // Clears done and failed before the request is queued, so stale values cannot end
                // the wait early.
                listener.onRequestStarted();
            }
            JSONObject params = new JSONObject();
            try {
                params.accumulate("version", appVersion);
                params.accumulate("cmd", "MyInfoUpdate");
                try {
                    if (MyApplication.getStatsResponse() != null) {
                        params.accumulate("myId", MyApplication.getStatsResponse().getInt("myId"));
                        params.accumulate("session", MyApplication.getStatsResponse().getString("session"));
                    } else {
                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                        String myId = prefs.getString("myId", "");
                        params.accumulate("myId", myId);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    setRefreshing(false);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
            String params1 = params.toString();
            // The request body is built from this map. Without stored stats "myId" and "session" are
            // left out; if they cannot be read, the progress view is cleared.
            Map<String, Object> p = new HashMap<String, Object>();
            p.put("cmd", "MyInfoUpdate");
            p.put("version", appVersion);
            try {
                if (MyApplication.getStatsResponse() != null) {
                    p.put("myId", MyApplication.getStatsResponse().getString("myId"));
                    p.put("session", MyApplication.getStatsResponse().getString("session"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
                setRefreshing(false);
            }
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            String serverUrl = prefs.getString("ServerUrl", "");
            if (serverUrl.matches("")) {
                serverUrl = MyApplication.getInstance().getResources().getString(R.string.QuaribexUrl);
            }
            final String strReqUrl = MyApplication.buildServerUrl("MyInfoUpdate");
            // Method 1 is Volley's Request.Method.POST, so the map is sent as the JSON body.
            Request<JSONObject> req = new JsonObjectRequest(1, strReqUrl, new JSONObject(p),
                    new Response.Listener<JSONObject>() {

                        @Override
                        public void onResponse(JSONObject response) {
                            if (listener != null) {
                                listener.onSuccess(response);
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    VolleyLog.e(MyApplication.TAG, "Error: " + error.getMessage());
                    if (listener != null) {
                        listener.onFailure(error);
                    }
                }
            });
            req.setShouldCache(true);
            // Add the request to the RequestQueue.
            MyApplication.getInstance().addToRequestQueue(req, requestTag);
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            // The field is set on the background thread only once work starts, so onDestroy sees
            // the most recently started task.
            fetchTask = this;
            sendRequest();
            // Wait until a response or an error has arrived
            while (!isCancelled()) {
                try {
                    Thread.sleep(10);
                    if (done) {
                        break;
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Runs on the UI thread and only when the task was not cancelled; a cancelled task
            // gets onCancelled instead.
            if (failed) {
                Toast.makeText(context, errorMessage, Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public void onFailure(VolleyError error) {
            viewPager.setPagingEnabled(true);
            setRefreshing(false);
            failed = true;
            done = true;
            // Example: an error with a null message gives "MyInfoUpdate-null", since string
            // concatenation turns null into "null".
            errorMessage = "MyInfoUpdate" + "-" + error.getMessage();
        }

        @Override
        public void onRequestStarted() {
            done = false;
            failed = false;
        }

        @Override
        public void onSuccess(JSONObject jsonObject) {
            setRefreshing(false);
            viewPager.setPagingEnabled(true);
            try {
                String cmd = jsonObject.getString("cmd");
                // Lower-casing first makes "ERROR" or "Error" count as an error as well.
                if (cmd.toLowerCase().matches("error")) {
                    failed = true;
                    done = true;
                    try {
                        errorMessage = "MyInfoUpdate-" + jsonObject.getString("errorMsg");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                } else {
                    if (cmd.matches("MyInfoUpdate")) {
                        refreshing = false;
                        MyApplication.storeStats(jsonObject);
                        if (MyApplication.isDemoAccount()) {
                            MyApplication.saveFile(getActivity(), jsonObject.toString(), "refreshdata");
                        }
                        // The pager is rebuilt through runOnUiThread, so it happens on the UI
                        // thread whichever thread delivered the callback.
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                setupViewPager(rootView);
                            }
                        });

                    }
                    // Any cmd other than an error or MyInfoUpdate ends the wait as a failure, with
                    // errorMessage left unset.
                    if (cmd.matches("MyInfoUpdate") == false) {
                        failed = true;
                    }
                    done = true;
                }
            } catch (Exception e) {
                // Exceptions, such as a missing "cmd" or a null activity, also end the wait as a
                // failure.
                e.printStackTrace();
                failed = true;
                done = true;
            }

        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }
}
