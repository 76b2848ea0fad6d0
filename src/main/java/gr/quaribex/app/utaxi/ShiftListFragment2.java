/*
 * Shows a pager of shift pages for either a taxi or a driver, chosen by the "caller" argument, and
 * loads the shift data before building the pager. When no shifts response is cached,
 * onActivityCreated starts a ShiftsLoadTask: onPreExecute calls onHide to set loading and show the
 * spinner, doInBackground reads a stored file or posts a Volley request and waits for the
 * callbacks to clear loading, and onPostExecute calls onShow, which builds a ShiftPagerAdapter.
 * The loading flag is shared by the UI thread, the background task and the Volley callbacks. Page
 * changes update selectedPage and show the reverse and search menu items only on page 0, and the
 * host activity is told the starting page through ShiftPageListener.
 */
package gr.quaribex.app.utaxi;

import android.app.Activity;
import android.content.res.Resources;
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
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ShiftListFragment2 extends Fragment implements MyApplication.ScreenListener {


	public final static String TAG = ShiftListFragment2.class.getSimpleName();
	/**
	 * Set by newInstance, so getInstance returns the most recently created fragment.
	 */
	private static ShiftListFragment2 instance = null;

	/**
	 * Static and shared by all instances. onCreateView sets it from preferences and fetchShifts overwrites
	 * it before each request.
	 */
	private static String serverUrl = null;
	/**
	 * Filled from the app version code in onCreateView and sent as "version" with each shifts
	 * request.
	 */
	private static int apiVersion;
	androidx.fragment.app.FragmentStatePagerAdapter pagerAdapter;
	ViewPager viewPager ;
	CustomPagerTabStripFont tabStrip;
	ShiftPageListener listener;
	private ProgressWheel progressWheel;
	/**
	 * Set true by onHide and cleared by the request callbacks or the file read; doInBackground
	 * polls it, and onCreateOptionsMenu uses it to put the progress view on the refresh item.
	 */
	private boolean loading = false;
	/**
	 * Passed to each ShiftPagerAdapter built here, flipped by menu item 7777 and kept across
	 * recreation in "reverse_order".
	 */
	private boolean reverseOrder;
	private AsyncTask<Void, Void, Void> loadTask;
	/**
	 * Set in onCreate; onShow builds the adapter only while it is true.
	 */
	private boolean pendingLoad = false;
	private Menu menu;
	private int selectedPage = 0;
	/**
	 * Page requested through selectPage before the ViewPager existed.
	 */
	private int initialPage = 0;

	public static ShiftListFragment2 getInstance() {
		return instance;
	}

	public static ShiftListFragment2 newInstance(int drawerOptionIndex, String taxiId, boolean shiftsTask, boolean caller) {
		ShiftListFragment2 myFragment = new ShiftListFragment2();

		Bundle args = new Bundle();
		args.putInt("index", drawerOptionIndex);
		args.putString("taxiID", taxiId);
		args.putBoolean("shifts_task", shiftsTask);
		args.putBoolean("caller", caller);


		myFragment.setArguments(args);

		instance = myFragment;

		return myFragment;
	}

	public int getSelectedPage() {
		return selectedPage;
	}

	public boolean isCaller() {
		// True selects taxi shifts (TaximeterShifts with taxiID); false selects driver shifts
		// (TaximeterDriverShifts with driverID).
		return getArguments().getBoolean("caller");
	}

	public boolean isShiftsTask() {
		return getArguments().getBoolean("shifts_task", false);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// The host activity must implement ShiftPageListener; page selection is reported to it
			// in onCreateView.
			listener = (ShiftPageListener) activity;
		} catch (ClassCastException castException) {
			// The activity doesn't implement the interface, throw exception
			throw new ClassCastException(activity.toString()
					+ " must implement OnFragmentShiftPageViewerListener");
		}
	}

	@Override
	public void onToggle(boolean visible) {

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setHasOptionsMenu(true);
		reverseOrder = false;

		pendingLoad = true;

	}

	@Override
	public void onHide() {
		// Runs from onPreExecute on the UI thread, so loading is already true when doInBackground
		// starts polling it.
		loading = true;

		progressWheel.setVisibility(View.VISIBLE);
		progressWheel.resetProgress();
		progressWheel.setText(MyApplication.getAppContext().getResources().getString(R.string.splash_loading));
		progressWheel.startSpinning();

		showRefreshProgress(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_shiftlist, menu);

		this.menu = menu;

		Resources resources = MyApplication.getAppContext().getResources();
		// Id 7777 is the reverse item handled in onOptionsItemSelected. Its visibility follows the
		// selected page, so it shows only on page 0.
		MenuItem reverseMenuItem = menu.add(Menu.NONE, 7777, Menu.NONE, "action_reverse");
		reverseMenuItem.setTitle(resources.getString(R.string.menu_item_reverse));
		reverseMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

		// showRefreshProgress from onHide does nothing while menu is null, so a menu created
		// during a load sets the progress view here instead.
		if (loading) {
			MenuItem refreshItem = this.menu.findItem(R.id.action_menuRefresh);
			if (refreshItem != null) {
				refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
			}
		}

		super.onCreateOptionsMenu(menu, null);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		Resources resources = MyApplication.getAppContext().getResources();
		View view = inflater.inflate(resources.getLayout(R.layout.pager_wait), container, false);

		viewPager = (ViewPager) view.findViewById(R.id.vpPager);
		tabStrip = (CustomPagerTabStripFont) viewPager.findViewById(R.id.pager_header_titleStrip);
		progressWheel = (ProgressWheel) view.findViewById(R.id.progressBar1);

		apiVersion = AppVersion.getVersionCode(getActivity());
		serverUrl = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("ServerUrl", "");
		// An empty preference falls back to the URL resource.
		if (serverUrl.matches("")) {
			serverUrl = getResources().getString(R.string.QuaribexUrl);
		}
		try {
			// The title is changed only when the fragment is not hosted inside the pager itself.
			if (container.getId() != R.id.vpPager) {
				if (getArguments() != null) {
					int optionNumber = getArguments().getInt("options_number");

					String title = MyApplication.getAppContext().getResources().getStringArray(R.array.drawer_options_array_titles)[optionNumber];
					String exportTitle;
					if (isCaller()) {
						exportTitle = MyApplication.getAppContext().getResources().getString(R.string.taxi_list_exp_shifts);
					}else {
						exportTitle = MyApplication.getAppContext().getResources().getString(R.string.driver_list_exp_shifts);
					}


					getActivity().setTitle(exportTitle);
				}
			}
			final androidx.appcompat.app.ActionBar mActionBar = ((MainActivity) getActivity()).getSupportActionBar();
			if (mActionBar != null) {
				mActionBar.setHomeAsUpIndicator(getResources().getDrawable(R.drawable.car_status));
			}
		}catch (Exception e){
			e.printStackTrace();
		}


		// Drivers and taxis report to different listener methods; a saved "current_sel" takes
		// precedence over initialPage.
		if (!isCaller()) {
			if (savedInstanceState != null){
				listener.selectDriverPage((savedInstanceState.getInt("current_sel")));
			}else {
				listener.selectDriverPage(initialPage);
			}
			return view;
		}

		if (savedInstanceState != null){
			listener.selectTaxiPage((savedInstanceState.getInt("current_sel")));
		}else {
			listener.selectTaxiPage(initialPage);
		}
		return view;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {


		switch (menuItem.getItemId()) {

			case android.R.id.home:
				getActivity().onBackPressed();
				return true;
			case R.id.action_menuRefresh:
				return true;
			case 9999:
				return true;
			case 7777:

				try {
					// The adapter is built with the opposite order first; the field is flipped
					// only if this succeeds, otherwise break falls through to the superclass
					// handler.
					pagerAdapter = new ShiftPagerAdapter(getChildFragmentManager(), MyApplication.countTrips(), getTaxiId(), !reverseOrder, isCaller());

					viewPager.setAdapter(pagerAdapter);

				} catch (Exception e) {
					e.printStackTrace();
					break;
				}

				reverseOrder = !reverseOrder;
				return true;
		}

		return super.onOptionsItemSelected(menuItem);
	}

	public String getTaxiId() {
		String param = getArguments().getString("taxiID");
		return param != null ? param : "";
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The network load runs only on first creation of a shifts task with no cached response;
		// otherwise the pager is built straight from the existing data.
		if (savedInstanceState == null && isShiftsTask() && MyApplication.getShiftsResponse() == null) {
			try {
				// run() is called directly, so this runs synchronously on the calling thread.
				new Runnable() {
					@Override
					public void run() {
						String param;
						if (isCaller()) {
							param = "TaximeterShifts" + getTaxiId();
						} else {
							param = "TaximeterDriverShifts" + getTaxiId();
						}
						// If there is no network and no stored legacy file, no task starts and
						// onShow is never reached.
						if (NetworkUtils.isNetworkAvailable(getActivity()) || (DebugFlags.legacyMode && MyApplication.fileExists(getActivity(), param))) {
							loadTask = new ShiftsLoadTask(ShiftListFragment2.this).execute();
						}
					}
				}.run();

			} catch (IllegalStateException e) {
				e.printStackTrace();
			}

		} else {
			if (savedInstanceState != null) {
				selectedPage = savedInstanceState.getInt("current_sel");
				reverseOrder = savedInstanceState.getBoolean("reverse_order");
			}

			// The menu may not be inflated yet, so both visibility updates depend on it being
			// present.
			if (menu != null) {
				MenuItem menuItem = menu.findItem(7777);
				if (menuItem != null) {
					menuItem.setVisible(selectedPage == 0);
				}
				menuItem = menu.findItem(R.id.action_search);
				if (menuItem != null) {
					menuItem.setVisible(selectedPage == 0);
				}
			}

			if (getActivity() != null) {
				getActivity().runOnUiThread(new Runnable() {
							  @Override
							  public void run() {
								  try {
									  // Uses the restored reverseOrder, so a recreated fragment
									  // keeps the order the user chose.
									  pagerAdapter = new ShiftPagerAdapter(getChildFragmentManager(), MyApplication.countTrips(), getTaxiId(), reverseOrder, isCaller());
									  viewPager.setAdapter(pagerAdapter);
									  viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
										  @Override
										  public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

										  }

										  @Override
										  public void onPageScrollStateChanged(int position) {

										  }

										  @Override
										  public void onPageSelected(int position) {

											  ShiftPagerAdapter adapter = (ShiftPagerAdapter) viewPager.getAdapter();
											  adapter.setCurrentPosition(position);
											  selectedPage = position;

											  if (menu != null) {
												  MenuItem menuItem = menu.findItem(7777);
												  if (menuItem != null) {
													  menuItem.setVisible(position == 0);
												  }
												  menuItem = menu.findItem(R.id.action_search);
												  if (menuItem != null) {
													  menuItem.setVisible(position == 0);
												  }
											  }

										  }
									  });
									  // Jumps to the page requested through selectPage before the
									  // view was built.
									  if (initialPage != 0) {
										  viewPager.setCurrentItem(initialPage);
									  }
								  } catch (NullPointerException e) {
									  e.printStackTrace();
								  }

							  }
						  }
				);
			}
		}
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		if (menu != null) {
			MenuItem menuItem = menu.findItem(7777);
			if (menuItem != null) {
				menuItem.setVisible(selectedPage == 0);
			}
			menuItem = this.menu.findItem(R.id.action_search);
			if (menuItem != null) {
				menuItem.setVisible(selectedPage == 0);
			}
		}
	}

	@Override
	public void onShow() {

		if (getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					loading = false;

					progressWheel.setVisibility(View.GONE);
					progressWheel.stopSpinning();
					progressWheel.resetProgress();

					// The spinner is hidden whether or not pendingLoad is set; only the adapter
					// rebuild depends on it.
					if (pendingLoad) {
						try {
							showRefreshProgress(false);
							pagerAdapter = new ShiftPagerAdapter(getChildFragmentManager(), MyApplication.countTrips(), getTaxiId(), reverseOrder, isCaller());
							viewPager.setAdapter(pagerAdapter);
							viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
								@Override
								public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

								}

								@Override
								public void onPageScrollStateChanged(int position) {

								}

								@Override
								public void onPageSelected(int position) {

									ShiftPagerAdapter adapter = (ShiftPagerAdapter) viewPager.getAdapter();
									adapter.setCurrentPosition(position);
									selectedPage = position;
									if (menu != null) {
										MenuItem menuItem = menu.findItem(7777);
										if (menuItem != null) {
											menuItem.setVisible(position == 0);
										}
										menuItem = menu.findItem(R.id.action_search);
										if (menuItem != null) {
											menuItem.setVisible(position == 0);
										}
									}

								}
							});
						} catch (NullPointerException e) {
							e.printStackTrace();
						}catch (Exception e){
							e.printStackTrace();
						}
					}

				}
			});
		}

	}

	/**
	 * Shows or clears the progress view on the refresh item; does nothing before the menu is
	 * inflated.
	 */
	public void showRefreshProgress(boolean show) {
		if (menu != null) {
			MenuItem refreshItem = menu.findItem(R.id.action_menuRefresh);
			if (refreshItem != null) {
				if (show)
					refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
				else
					refreshItem.setActionView(null);
			}
		}
	}

	/**
	 * Before the view exists, the page is stored in initialPage. onCreateView reports it and the adapter
	 * setup jumps to it.
	 */
	public void selectPage(int page) {
		try {
			if (viewPager != null) {
				viewPager.setCurrentItem(page, false);
			} else {
				initialPage = page;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// These keys are read back in onCreateView and onActivityCreated after recreation.
		outState.putBoolean("reverse_order", reverseOrder);
		outState.putInt("current_sel", selectedPage);
	}

	public interface ShiftPageListener {
		void selectTaxiPage(int page);

		void selectDriverPage(int page);

	}

	/**
	 * The task is its own RequestListener (callback is this), so Volley results arrive in
	 * onSuccess and onFailure, which clear loading and end the wait in doInBackground.
	 */
	private class ShiftsLoadTask extends AsyncTask<Void, Void, Void> implements MyApplication.RequestListener {
		private MyApplication.ScreenListener listener;
		private MyApplication.RequestListener callback;

		public ShiftsLoadTask(MyApplication.ScreenListener listener) {
			this.listener = listener;
			this.callback = this;
		}

		/**
		 * Called from doInBackground; session and myId come from the cached stats response, and a
		 * JSONException there still sends the request with whatever params were added.
		 */
		private void fetchShifts() {
			if (callback != null) {
				callback.onRequestStarted();
			}
			HashMap<String, Object> params = new HashMap<String, Object>();

			try {
				String session = MyApplication.getStatsResponse().getString("session");
				params.put("session", session);
				params.put("version", apiVersion);
				params.put("myId", MyApplication.getStatsResponse().getInt("myId"));
				String paramName;
				String paramValue;
				if (isCaller()) {
					params.put("cmd", "TaximeterShifts");
					paramName = "taxiID";
					paramValue = getTaxiId();
				} else {
					params.put("cmd", "TaximeterDriverShifts");
					paramName = "driverID";
					paramValue = getTaxiId();
				}
				params.put(paramName, paramValue);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			// Overrides the preference URL from onCreateView with the URL built for this command.
			serverUrl = isCaller() ? MyApplication.buildServerUrl("TaximeterShifts") : MyApplication.buildServerUrl("TaximeterDriverShifts");

			// 1 = POST
			Request<JSONObject> statsRequest = new JsonObjectRequest(1, serverUrl,
					new JSONObject(params),
					new Response.Listener<JSONObject>() {

						@Override
						public void onResponse(JSONObject response) {
							Log.d(ShiftListFragment2.TAG, response.toString());
							if (callback != null) {
								callback.onSuccess(response);
							}
						}
					}, new Response.ErrorListener() {

				@Override
				public void onErrorResponse(VolleyError error) {
					if (error == null) {
						Log.d(ShiftListFragment2.TAG, "voley error = null");
					}
					VolleyLog.d(MyApplication.TAG, "Error: " + error.getMessage());
					if (callback != null) {
						callback.onFailure(error);
					}
				}
			});

			// Caching is off, so each load goes to the server.
			statsRequest.setShouldCache(false);

// Adding request to request queue
			MyApplication.getInstance().addToRequestQueue(statsRequest, "json_obj_req");
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Legacy mode reads the file named by command plus id; every outcome clears loading,
			// so the wait below ends at once.
			if (DebugFlags.legacyMode) {
				try {
					String param;
					if (isCaller()) {
						param = "TaximeterShifts" + getTaxiId();
					} else {
						param = "TaximeterDriverShifts" + getTaxiId();
					}
					String res = MyApplication.readFile(getActivity(), param);
					if (res != null) {
						MyApplication.setShiftsResponse(new JSONObject(res));
						loading = false;
					} else {
						loading = false;
					}
				} catch (JSONException e) {
					e.printStackTrace();
					loading = false;
				} catch (Exception e1) {
					e1.printStackTrace();
					loading = false;
				}
			} else {
				fetchShifts();
			}

			// Wait until the request callbacks clear the loading flag
			while (loading) {
				try {
					// Polls every 10 ms; an interruption also ends the wait.
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
					loading = false;
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void v) {

			super.onPostExecute(v);
			// The listener is the fragment (ShiftListFragment2.this), so onShow hides the spinner
			// and builds the pager.
			listener.onShow();
		}

		@Override
		public void onFailure(VolleyError error) {
			// Tears down the spinner only while a load is running; cancel(true) makes AsyncTask
			// call onCancelled instead of onPostExecute, so onShow is not called after a failure.
			if (loadTask != null && loading) {
				progressWheel.setVisibility(View.GONE);
				progressWheel.stopSpinning();
				progressWheel.resetProgress();
				loading = false;
				loadTask.cancel(true);
				MyApplication.getInstance().cancelPendingRequests("json_obj_req");
			}
			showRefreshProgress(false);
			try {
				String msg = error.toString();
				getActivity().runOnUiThread(new Runnable() {

					@Override
					public void run() {

						if (msg == null) {
							Toast.makeText(getActivity(), "Unknown Error", Toast.LENGTH_LONG).show();
						} else {
							Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
						}
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		@Override
		public void onRequestStarted() {
		}

		@Override
		public void onSuccess(JSONObject response) {
			try {
				// The server signals errors with cmd "error" in any letter case; errorMsg is shown
				// and the response is not stored.
				if (response.getString("cmd").toLowerCase().matches("error")) {

					try {
						final String msg = response.getString("errorMsg");
						getActivity().runOnUiThread(new Runnable() {

							@Override
							public void run() {
								Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
							}
						});
					} catch (Exception e1) {
						e1.printStackTrace();
					}
					loading = false;
				} else {

					loading = false;
					// Demo accounts also save the response under the same file name that legacy
					// mode reads back in doInBackground.
					MyApplication.setShiftsResponse(response);
					if (isCaller()) {
						if (MyApplication.isDemoAccount()) {
							MyApplication.saveFile(getActivity(), response.toString(), "TaximeterShifts" + getTaxiId());
						}
					} else {
						if (MyApplication.isDemoAccount()) {
							MyApplication.saveFile(getActivity(), response.toString(), "TaximeterDriverShifts" + getTaxiId());
						}
					}

					loading = false;
				}

			} catch (Exception e) {
				e.printStackTrace();
				loading = false;
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Runs on the UI thread before doInBackground, so the spinner is showing and loading
			// is true before polling begins.
			listener.onHide();
		}

	}

}
