/*
 * Shows the signed-in user's messages in a list and refreshes them from the server. A refresh
 * starts LoadMessagesTask, whose background thread sends a ReadAllMessages request and then waits
 * until the shared loading flag is cleared. The response is stored in MyApplication and parsed
 * into ShiftItem rows, which populateList binds to the ListView. The fragment also acts as the
 * ScreenListener: onHide shows the progress wheel before loading and onShow hides it afterwards.
 * Results from the message screens set uploaded and pendingOpen, which decide whether onResume
 * refreshes and whether onShow opens the first row.
 */
package gr.quaribex.app.utaxi;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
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
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessagesFragment extends Fragment implements MyApplication.ScreenListener {
	private ProgressWheel progressWheel;
	private View rootView;
	private Menu menu;
	/**
	 * Filled in onCreateView from the app's version code and sent as the "version" parameter of
	 * each request.
	 */
	private static int version;
	public final static String TAG = MessagesFragment.class.getSimpleName();
	/**
	 * Set in onCreateView from preferences or a resource string; sendReadAllRequest later
	 * overwrites it with MyApplication.buildServerUrl.
	 */
	private static String serverUrl = null;
	/**
	 * Rebuilt by parseMessages on every reload, so the adapter and the click handler index the
	 * same list.
	 */
	List<ShiftItem> messages;
	ListView listView;
	MessageAdapter2 adapter;
	TextView emptyView;
    Runnable fetchMessages;
    Runnable populateList;
    private AsyncTask<Void, Void, Void> loadTask;
    /**
     * Holds the read state of the last message opened; false makes onResume force a refresh.
     */
    private boolean lastRead = true;
    /**
     * Set in onCreate; until then reloadMessages only parses and does not touch the list view.
     */
    private boolean created = false;
    private boolean uploaded = false;
    /**
     * Set from an activity result when no update was reported; onShow consumes it by clicking the
     * first row.
     */
    private boolean pendingOpen = false;
    /**
     * Shared with the background thread: onHide sets it, response handling clears it, and
     * doInBackground polls it until it is false.
     */
    private boolean loading = false;

    /**
     * Parses the stored message JSON and redraws the list. populateList is null until onCreateView
     * runs, so an early call throws, and the exception is logged.
     */
    private void reloadMessages() {
        parseMessages();
        if (created) {
            try {
                populateList.run();
            } catch (NullPointerException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Turns MyApplication's message JSON into ShiftItem rows. The list is replaced first, so null
     * data or a JSON error leaves it empty or holding only the items parsed before the failure.
     */
    private void parseMessages() {
        messages = new ArrayList<ShiftItem>();

        JSONObject msgData = MyApplication.getMessagesData();
        try {
            JSONArray items = msgData.getJSONArray("items");
            for (int ii = 0; ii < items.length(); ii++) {
                JSONObject oItem = items.getJSONObject(ii);
                ShiftItem item = new ShiftItem();
                // Every row gets the same message icon; ShiftItem fields are reused to carry
                // message data instead of shift data.
                item.index = R.drawable.ic_message_text_white_24dp;
                String dtJson = oItem.getString("datetime");
                //dtJson is in utc
                SimpleDateFormat sdf = new SimpleDateFormat(FormatUtils.dateTimeMinutesPattern());
                // An empty datetime is stored unchanged and is not parsed.
                if (dtJson.matches("")) {
                    item.plate = dtJson;
                } else {
                    try {
                        // The server time is parsed in the device's default zone and then shifted
                        // by hand by the server-supplied "utc" hour offset.
                        Date dtMessageOrig = new SimpleDateFormat("yyyyMMddHHmmss").parse(dtJson);

                        int utcOffset = MyApplication.getStatsResponse().getInt("utc");
                        Calendar cal = Calendar.getInstance();
                        TimeZone tz = cal.getTimeZone();
                        // One extra hour is added when the device's own zone is in daylight time
                        // at that instant.
                        if (tz.inDaylightTime(dtMessageOrig)) {
                            utcOffset += 1;
                        }
                        cal.setTime(dtMessageOrig);
                        int hour = cal.get(Calendar.HOUR_OF_DAY);
                        int newHour = hour + utcOffset;
                        // The hour is corrected by hand: 23 plus an offset of 2 gives 25, which
                        // becomes hour 1 of the next day of the year; 0 minus 1 gives -1, which
                        // becomes hour 23 of the previous day.
                        if (newHour > 23 || newHour < 0) {
                            int day = cal.get(Calendar.DAY_OF_YEAR);
                            if (newHour > 23) {
                                newHour -= 24;
                                day += 1;
                                cal.set(Calendar.DAY_OF_YEAR, day);
                            } else if (newHour < 0) {
                                day -= 1;
                                cal.set(Calendar.DAY_OF_YEAR, day);
                                newHour += 24;
                            }
                        }
                        cal.set(Calendar.HOUR_OF_DAY, newHour);

                        String dstStr = sdf.format(cal.getTime());

                        item.plate = dstStr;
                    } catch (ParseException e) {
                        // An unparseable datetime is shown as the raw server string.
                        item.plate = dtJson;
                    }
                }

                // The mapping is read → hired, title → startDateLabel, callSequence → zone,
                // msgType → category, callState → note, and driverID → shiftTime; the click
                // handler reads these same fields back.
                item.hired = oItem.getBoolean("read");
                item.startDateLabel = oItem.getString("title");
                item.zone = oItem.getInt("callSequence");
                item.category = oItem.getString("msgType");
                item.note = oItem.getString("callState");

                item.driverName = oItem.getString("driverName");
                item.shiftTime = oItem.getString("driverID");

                messages.add(item);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
			e.printStackTrace();
        }
    }

    /**
     * Because lastRead ends up true and uploaded is cleared straight away, the net effect is a
     * call to setRefreshing(true), which starts a new load unless legacy mode is on.
     */
    public void refreshAfterUpload() {
        lastRead = false;
        uploaded = true;
        lastRead = true;
        if (uploaded) {
            uploaded = false;
            setRefreshing(true);
        }
    }

	/**
	 * When refresh is true and legacy mode is off, puts a spinner in the refresh menu item and
	 * starts a LoadMessagesTask. When refresh is false, removes the spinner unless a load is still
	 * running or legacy mode is on. Nothing happens without a menu or refresh item, so no load
	 * starts before onCreateOptionsMenu.
	 */
	public void setRefreshing(boolean refresh) {
		if (menu != null) {
			MenuItem item = menu.findItem(R.id.action_menuRefresh);
			if (item != null) {
                if (!refresh ||  DebugFlags.legacyMode) {
                    if (DebugFlags.legacyMode || loading) {

                    } else {
                        item.setActionView(null);
                    }
                } else {
                    item.setActionView(R.layout.actionbar_indeterminate_progress);
				    loadTask = new LoadMessagesTask(this).execute();
                }
			}
		}
	}

    @Override
    public void onToggle(boolean isOpen) {
    }

    /**
     * Called from onPostExecute and onCancelled on the UI thread; clears loading first so that
     * setRefreshing(false) removes the spinner.
     */
    @Override
    public void onShow() {
        loading = false;
        setRefreshing(false);
        if (progressWheel != null) {
            progressWheel.setVisibility(View.GONE);
            progressWheel.stopSpinning();
            progressWheel.resetCount();
        }

        // Opens the first message by simulating a click on row 0, which goes through the list's
        // normal click handler; any runtime failure is only logged.
        if (pendingOpen) {
            pendingOpen = false;
            try {
                new Runnable() {

                    @Override
                    public void run() {
                        listView.performItemClick(listView.getAdapter().getView(0, null, null), 0, 0);
                    }

                }.run();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Called from onPreExecute, before doInBackground runs, so loading is already true when the
     * background polling loop starts.
     */
    @Override
    public void onHide() {
        loading = true;

        if (progressWheel != null) {
            progressWheel.setVisibility(View.VISIBLE);
            progressWheel.resetCount();
            progressWheel.setText(MyApplication.getAppContext().getResources().getString(R.string.splash_loading));
            progressWheel.startSpinning();
        }
    }

	/**
	 * Runs one load: onPreExecute → onHide, doInBackground sends the request and waits, the Volley
	 * callbacks clear loading, then onPostExecute or onCancelled → onShow. It acts as its own
	 * RequestListener.
	 */
	private class LoadMessagesTask extends AsyncTask<Void, Void,Void> implements MyApplication.RequestListener {
		private MyApplication.ScreenListener listener;
        private MyApplication.RequestListener responseHandler;

		public LoadMessagesTask(MyApplication.ScreenListener listener) {
			this.listener = listener;
            this.responseHandler = this;
		}

        @Override
		protected Void doInBackground(Void... params) {
            // Legacy mode reads the "messages" file saved by onSuccess for demo accounts instead
            // of contacting the server, and clears loading at once so the loop below ends.
            if (DebugFlags.legacyMode) { //use saved messages

                loading = false;
                try {
                    String oldMessages = MyApplication.readFile(getActivity(), "messages");
                    if (oldMessages != null) {
                        MyApplication.setMessagesData(new JSONObject(oldMessages));
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                reloadMessages();
                            }
                        });
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else {
                sendReadAllRequest();
            }
			// Keeps the task alive while the request is outstanding; it polls every 50 ms until
			// onSuccess or onFailure clears loading. An interrupt also ends the wait.
			while (loading) {
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					e.printStackTrace();
                    loading = false;
				}
			}
			return null;
		}

        /**
         * Builds the ReadAllMessages JSON body from the session and user id in the stats response.
         * A JSONException is logged, and the request is still sent with whatever parameters were
         * added.
         */
        private void sendReadAllRequest() {
            if (responseHandler != null) {
                responseHandler.onRequestStarted();
            }

            HashMap<String, Object> params = new HashMap<String,Object>();
            try {
                params.put("session", MyApplication.getStatsResponse().getString("session"));
                params.put("version", version);
                params.put("myId", MyApplication.getStatsResponse().getInt("myId"));
                params.put("cmd", "ReadAllMessages");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            serverUrl = MyApplication.buildServerUrl("ReadAllMessages");
            // Method 1 is POST in Volley's Request.Method constants.
            Request<JSONObject> jsonReq = new JsonObjectRequest(1,
                    serverUrl, new JSONObject(params),
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            Log.d(TAG, response.toString());
                            if (responseHandler != null) {
                                responseHandler.onSuccess(response);
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            if (error == null) {
                                Log.d(TAG, "voley error = null");
                            }
                            VolleyLog.d(TAG, "Error: " + error.getMessage());
                            if (responseHandler != null) {
                                responseHandler.onFailure(error);
                            }
                        }
                    });

            jsonReq.setShouldCache(true);
            // This tag lets onFailure cancel the queued request with cancelPendingRequests.
            MyApplication.getInstance().addToRequestQueue(jsonReq, "json_obj_req_all_messages");
        }

		@Override
		protected void onPostExecute(Void resultIgnored) {
			super.onPostExecute(resultIgnored);
			listener.onShow();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			listener.onHide();
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			listener.onShow();
		}

        @Override
        public void onRequestStarted() {

        }

        /**
         * On a network error during a load, cancels the task so that onCancelled calls onShow,
         * clears loading, and drops the queued request. It then shows the error message or
         * "Unknown Error"; if there is no activity, the exception is logged.
         */
        @Override
        public void onFailure(VolleyError error) {
            if (loadTask != null) {
                if (loading) {
                    loadTask.cancel(true);
                    loading = false;
                    MyApplication.getInstance().cancelPendingRequests("json_obj_req_all_messages");
                }
            }
            setRefreshing(false);
            try{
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
        public void onSuccess(final JSONObject response) {
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // A "cmd" of "error", in any case, shows the server's errorMsg and
                            // leaves the stored messages unchanged.
                            if (response.getString("cmd").toLowerCase().matches("error")) {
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
                                loading = false;
                            } else if (loading) {
                                loading = false;
                                MyApplication.setMessagesData(response);
                                if (MyApplication.isDemoAccount()) {
                                    // Demo accounts keep a copy on disk; the legacy-mode branch of
                                    // doInBackground reads it back.
                                    MyApplication.saveFile(getActivity(), response.toString(), "messages");
                                }

                                reloadMessages();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            loading = false;
                        }
                    }
                });
            }
        }
    }

	public MessagesFragment() {

	}

    /**
     * Saves the flags and the message JSON as a string; onCreateView restores uploaded and the
     * message data from this bundle.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("msg_uploaded", uploaded);
        outState.putBoolean("MSG_STATE", lastRead);
        if (MyApplication.getMessagesData() != null)
            outState.putSerializable("JSON_MESSAGES_DATA", MyApplication.getMessagesData().toString());

    }

    /**
     * Implemented by the hosting Activity; notified once the fragment's view has been created.
     */
    public interface OnMessagesFragmentLoadedListener {
        public void onMessagesLoaded();
    }

    /**
     * Set in onAttach and called at the end of onCreateView.
     */
    MessagesFragment.OnMessagesFragmentLoadedListener listener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets reloadMessages redraw the list from now on.
        created = true;
        setHasOptionsMenu(true);
    }

    /**
     * If the containing Activity does not implement OnMessagesFragmentLoadedListener, an exception
     * will be thrown.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            listener = (MessagesFragment.OnMessagesFragmentLoadedListener) activity;
        } catch (ClassCastException e) {
            // Don't forget to implement the OnMessagesFragmentLoadedListener in the Activity
            throw new ClassCastException(activity.toString()
                    + " must implement OnMessagesFragmentLoadedListener");
        }
    }

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_messages, menu);
		// The menu is kept so setRefreshing and onResume can reach the refresh item later.
		this.menu = menu;
        // If the menu is rebuilt while a load is running, the spinner is put back on the refresh
        // item.
        if (loadTask != null) {
            if (loading) {
                if (menu != null) {
                    MenuItem menuItem = menu.findItem(R.id.action_menuRefresh);
                    if (menuItem != null) {
                        if (!DebugFlags.legacyMode) {
                            menuItem.setActionView(R.layout.actionbar_indeterminate_progress);
                        }
                    }
                }
            }
        }
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Inflate the layout for this fragment
		rootView = inflater.inflate(R.layout.fragment_messages, container, false);

		progressWheel = (ProgressWheel) rootView.findViewById(R.id.progressBar1);

        version = AppVersion.getVersionCode(getActivity());

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
		serverUrl = sp.getString("ServerUrl", "");
		if (serverUrl.matches("")) {
			serverUrl = getResources().getString(R.string.QuaribexUrl);
		}
		
		listView = (ListView) rootView.findViewById(R.id.listViewMessages);
		// Clears the row image when a row is recycled, so a reused row does not keep showing its
		// previous bitmap.
		listView.setRecyclerListener(new AbsListView.RecyclerListener() {
			  
			public void onMovedToScrapHeap(View view) {
				ImageView imgView = (ImageView)view.findViewById(R.id.msg_image);
				imgView.setImageBitmap(null);
			}
		});

        View emptyLayout = inflater.inflate(R.layout.view_empty_list_details, container, false);
        TextView emptyListDetails = (TextView) emptyLayout.findViewById(R.id.empty_view);
        this.emptyView = emptyListDetails;


        // Puts the saved message JSON back into MyApplication so onActivityCreated can reload it
        // without a network request.
        if (savedInstanceState != null) {
            uploaded = savedInstanceState.getBoolean("msg_uploaded");
            try {
                JSONObject messagesData = new JSONObject((String) savedInstanceState.getSerializable("JSON_MESSAGES_DATA"));
                MyApplication.setMessagesData(messagesData);

            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        fetchMessages = new Runnable() {
			
			@Override
			public void run() {
				try {
					// A load starts only with a network connection, or in legacy mode when a saved
					// "messages" file exists.
					if (NetworkUtils.isNetworkAvailable(getActivity())
                            || (DebugFlags.legacyMode && MyApplication.fileExists(getActivity(), "messages"))) {

						loadTask = new LoadMessagesTask(MessagesFragment.this).execute();

					}

				} catch (Exception e) {
					e.printStackTrace();
				}
				
			}
		};

        populateList = new Runnable() {

            @Override
            public void run() {
                // With no messages, the "empty" view is inserted at the top of the list's parent
                // layout and set as the list's empty view.
                if (messages == null || (messages != null && messages.size() == 0)) {
                    if (emptyView != null) {
                        try {
                            LinearLayout parent = (LinearLayout) rootView.findViewById(R.id.layoutMessagesList);
                            if (parent != null) {
                                parent.addView(emptyView, 0);
                                listView.setEmptyView(emptyView);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                adapter = new MessageAdapter2(getActivity(), messages, R.layout.fragment_messages);
                listView.setAdapter(adapter);
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        ShiftItem item = messages.get(position);

                        Intent msg = new Intent(getActivity(), MessageViewActivity.class);
                        msg.putExtra("MSG_TYPE", item.getCategoryIndex());
                        msg.putExtra("CALL_SEQ", item.zone);
                        msg.putExtra("DRIVER_ID", item.shiftTime);
                        msg.putExtra("DRIVER_NAME", item.driverName);

						// Remembers whether the opened message was read; an unread one makes
						// onResume refresh when this screen comes back.
						lastRead = item.hired;
						// Request code 101 is handled in onActivityResult.
						startActivityForResult(msg, 101);
						getActivity().overridePendingTransition(R.anim.slide_in_right,
								R.anim.slide_out_left);

                    }
                });
            }
        };

		try {
			// The title is only set outside the view pager. An "options_number" of 77 selects the
			// messages title, and any other value indexes the drawer title array.
			if (container.getId() != R.id.vpPager) {
                if (getArguments() != null) {
                    int i = getArguments().getInt("options_number");

                    String title = i == 77 ? getString(R.string.messages_title) : getResources().getStringArray(R.array.drawer_options_array_titles)[i];
                    getActivity().setTitle(title);
                }
			}

            // A non-MainActivity host, or a null container, throws here and is only logged, so the
            // title and action bar stay unchanged.
            MainActivity mainActivity = (MainActivity) getActivity();
            //Activity must be MainActivity
            ActionBar ab = mainActivity.getSupportActionBar();
            if (ab != null) {
                ab.setIcon(getResources().getDrawable(R.drawable.ic_message_text_white_24dp));
                ab.setHomeButtonEnabled(true);
                ab.setDisplayShowHomeEnabled(true);
                ab.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
            }
        } catch (Exception e) {
			e.printStackTrace();
		}

		listener.onMessagesLoaded();
		
		return rootView;
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                getActivity().onBackPressed();
                return true;
            case R.id.action_menuRefresh:
                setRefreshing(true);
                return true;
            case R.id.action_menuNewMessage:
                Intent intent = new Intent(getActivity(), MessageNewActivity.class);
                // Request code 100 is handled in onActivityResult.
                startActivityForResult(intent, 100);
                getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// A new fragment fetches from the server; a recreated one redraws from the data restored
		// in onCreateView.
		if (savedInstanceState == null) {

            try {
                fetchMessages.run();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }

		} else {

            reloadMessages();

		}
	
    }

    /**
     * Runs after onActivityResult, so flags set from a returning screen are seen here. While a
     * load runs, only the spinner is restored; otherwise an unread opened message or a reported
     * update triggers one refresh.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (loading) {
            if (menu != null) {
                MenuItem item = menu.findItem(R.id.action_menuRefresh);
                if (item != null) {
                    if (!DebugFlags.legacyMode) {
                        item.setActionView(R.layout.actionbar_indeterminate_progress);
                    }
                }
            }
        } else {
            if (!lastRead) {
                uploaded = true;
                lastRead = true;
            }
            if (uploaded) {
                uploaded = false;
                setRefreshing(true);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Bundle extras;
        switch (requestCode) {
            case 100:
                // -1 is Activity.RESULT_OK; any other result, or a result without extras, leaves
                // the flags as they were.
                if (resultCode != -1) {
                    return;
                }
                extras = data.getExtras();
                if (extras == null)
                    return;
                // UPDATE true makes onResume refresh; false sets pendingOpen so the next onShow
                // opens the first row.
                uploaded = extras.getBoolean("UPDATE");
                pendingOpen = !uploaded;
                break;
            case 101:
                if (resultCode != -1) {
                    return;
                }
                extras = data.getExtras();
                if (extras == null)
                    return;

                uploaded = extras.getBoolean("UPDATE");
                pendingOpen = !uploaded;
                break;
            default:

        }
    }
}
