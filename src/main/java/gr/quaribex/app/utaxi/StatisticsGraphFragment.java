/*
 * Builds the chart for one per-driver statistic and works out its lowest and highest drivers. A
 * page comes from newInstance, whose arguments pick the statistic index, the date range and the
 * data tab. onActivityCreated either draws at once from data already held for the tab or sends a
 * DriverStats POST through Volley. The success path stores the result, computes the min and max
 * drivers, reports them to the parent fragment through onActivityResult and draws the chart. The
 * static activeRequestIndex and cancelPending are shared by all instances and tag the in-flight
 * request, so a newer page or onDestroy can cancel it.
 */
package gr.quaribex.app.utaxi;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;

import org.achartengine.GraphicalView;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows one per-driver statistic chart for a tab and reports the best and worst driver to the
 * parent fragment. Tabs 0 to 2 keep their results in MyApplication, or in the "stat_week",
 * "stat_month" and "stat_year" files in legacy mode.
 */
public class StatisticsGraphFragment extends Fragment implements MyApplication.RequestListener {
	public static final String tag = StatisticsGraphFragment.class.getSimpleName();
	
	/**
	 * Driver ids with the lowest and highest statistic found by loadStatistics; which of them is
	 * reported as best depends on the index.
	 */
	private String minDriverId;
	private String maxDriverId;
	
	private String startDate;
	private String endDate;
	private int index;
	private double minValue;
	private double maxValue;
	private View rootView;
	
	private ProgressWheel progressWheel;

	/**
	 * Static and refreshed on each onCreateView; sent as the version parameter of every request.
	 */
	private static int appVersion;
	private int tabIndex;
	
	private static String serverUrl = null;
	/**
	 * Set to this fragment in onCreate, so request callbacks come back to onRequestStarted,
	 * onSuccess and onFailure here.
	 */
	private MyApplication.RequestListener listener;
	
	/**
	 * Divisor that turns fare numbers from the server into currency units: 10 to the power of the
	 * decimals value in the stats response. For example, decimals 2 gives 100, so a fare of 1250
	 * becomes 12.5. It stays 1 when the value is absent.
	 */
	private int decimalScale = 1;
	/**
	 * Static Volley tag of the page whose request is in flight, or -1 when there is none; it is
	 * shared by every instance, so a new page can cancel the old page's request.
	 */
	private static int activeRequestIndex = -1;
	/**
	 * Set by newInstance when a page with another index is created while a request is active; the
	 * next onCreateView cancels the tagged request and clears the flag.
	 */
	private static boolean cancelPending = false;
	private XYMultipleSeriesRenderer chartCache = null; //Cache for the chart of graphFragment

	/**
	 * True from onRequestStarted until onSuccess or onFailure finishes; onActivityCreated does
	 * nothing while it is set.
	 */
	private boolean requestInProgress = false;

	/**
	 * Added to the R.id.chart layout once built; onActivityCreated removes it before a new
	 * request, and onResume repaints it.
	 */
	private GraphicalView chartView;
	
	public void setLoading(boolean b) {
		// No-op in this fragment.
	}

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(tag, "page loaded: " + getIndex());
		listener = this;
		setHasOptionsMenu(true);
		try {
			// A missing response or key lands in one of the catches and leaves decimalScale at 1.
			int decimals = MyApplication.getStatsResponse().getInt("decimals");
			if (decimals > 0) {
				decimalScale = 1;
				for (int i = 0; i < decimals; i++) {
					decimalScale *= 10;
				}
			} else {
				decimalScale = 1;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup root, Bundle savedInstanceState) {
		
		Resources res = MyApplication.getAppContext().getResources();
		rootView = inflater.inflate(res.getLayout(R.layout.fragment_statistics_graph), root, false);

		appVersion = AppVersion.getVersionCode(getActivity());
		serverUrl = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("ServerUrl", "");
		// An empty stored preference falls back to the URL string resource; sendStatisticsRequest
		// later overwrites the field with buildServerUrl.
		if (serverUrl.matches("")) {
			serverUrl = getResources().getString(R.string.QuaribexUrl);
		}
		progressWheel = (ProgressWheel) rootView.findViewById(R.id.progressBar1);

		// A page with a different index was created while another request was active, so that
		// request is cancelled by its tag and this page becomes the active one.
		if (cancelPending) {
			Log.d(tag, "cancelling request: " + getIndex());

			MyApplication.getInstance().cancelPendingRequests(
					Integer.toString(activeRequestIndex));
			cancelPending = false;
			activeRequestIndex = getIndex();
			progressWheel.setVisibility(View.GONE);
			progressWheel.stopSpinning();
			progressWheel.resetCount();
		}

		// Each new view starts with an empty renderer, which is handed to StatisticsChartBuilder
		// and replaced by the renderer it returns.
		chartCache = new XYMultipleSeriesRenderer();

		try {
			// Only when hosted outside the view pager does the fragment set the activity title,
			// taken from the drawer titles array at options_number; a bad index is caught and
			// logged.
			if (root.getId() != R.id.vpPager && getArguments() != null) {
				int optionsNumber = getArguments().getInt("options_number");
				String title = getResources()
						.getStringArray(R.array.drawer_options_array_titles)[optionsNumber];
				getActivity().setTitle(title);
			}
		} catch (Exception e){
			e.printStackTrace();
		}
		return rootView;
	}

	
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_menuRefresh:
			// Consumed without any action, so the refresh item does nothing on this page.
			return true;
		case android.R.id.home:
		      getActivity().onBackPressed();
		      return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	@Override
	public void onActivityCreated(Bundle arg0) {
		super.onActivityCreated(arg0);
		MyApplication.setReportData(null,null,null);
		try {
				// run() is called directly, so the body runs at once on the calling thread; the
				// IllegalStateException catch covers failures inside it.
				new Runnable() {
					public void run() {
						if (NetworkUtils.isNetworkAvailable(getActivity())||DebugFlags.legacyMode) {
							LinearLayout chartParent = (LinearLayout) rootView.findViewById(R.id.chart);
							if (!requestInProgress) {
								// Legacy mode never sends a request: with data missing it does
								// nothing, and otherwise it draws from the saved files.
								if (isDataMissing() && !DebugFlags.legacyMode) {
									sendStatisticsRequest();
									if (chartView != null) {
										chartParent.removeView(chartView);
									}
									Log.d(ChartLogTags.TAG,
											"volleyRequest on Runnable");
								} else if (!isDataMissing()) {
									try {
										loadStatistics(getTabIndex());
										Intent i = new Intent();
										// For index 4 a lower value counts as better, so the
										// minimum is reported as best; for every other index the
										// maximum is best.
										if (getIndex() == 4) {
											i.putExtra("fragment_best_driver", minDriverId);
											i.putExtra("fragment_best_driver_value", minValue);
											i.putExtra("fragment_worst_driver", maxDriverId);
											i.putExtra("fragment_worst_driver_value", maxValue);
										} else {
											i.putExtra("fragment_best_driver", maxDriverId);
											i.putExtra("fragment_best_driver_value", maxValue);
											i.putExtra("fragment_worst_driver", minDriverId);
											i.putExtra("fragment_worst_driver_value", minValue);
										}
										// Hands the result to the parent with request code 1; an
										// exception here is only logged, and the chart is still
										// drawn.
										getParentFragment()
												.onActivityResult(1,
										Activity.RESULT_OK, i);
									} catch (Exception e) {
										e.printStackTrace();
									}
									try {
										// The chart is built only once. Later passes call repaint() on
										// the existing view.
										if (chartView == null) {

											chartParent = (LinearLayout) rootView
													.findViewById(R.id.chart);
											int option = getIndex();
											StatisticsChartBuilder chart = new StatisticsChartBuilder(
													getActivity(), chartCache);
											chartView = chart.createGraph(option, getStartDate(),
													getEndDate(), getTabIndex());
											chartCache = chart.getRenderer();
											if (chartView != null) {
												chartParent.addView(chartView);
												chartView.repaint();
											}

										} else {
											chartView.repaint();
										}
										setLoading(false);

									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							}
						}
					}
				}.run();


		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
	}
	

	
	/**
	 * Tells whether the source for the current tab is absent: the cached JSON in MyApplication
	 * normally, or the saved file in legacy mode. Tabs other than 0 to 3 count as present, so they
	 * never trigger a request.
	 */
	private boolean isDataMissing() {
    	switch (getTabIndex()) {
		case 0:
			if (!DebugFlags.legacyMode) {
				return (MyApplication.getTripHistory() == null);
			} else {
				return (!MyApplication.fileExists(getActivity(), "stat_week"));
			}
		case 1:
			if (!DebugFlags.legacyMode) {
				return (MyApplication.getVehicles() == null);
			} else {
				return (!MyApplication.fileExists(getActivity(), "stat_month"));
			}
		case 2:
			if (!DebugFlags.legacyMode) {
				return (MyApplication.getDriverList() == null);
			} else {
				return (!MyApplication.fileExists(getActivity(), "stat_year"));
			}
		case 3:
			if (!DebugFlags.legacyMode) {
				return (MyApplication.getReportJson() == null);
			} else {
				return (!MyApplication.fileExists(getActivity(), "stat_range"));
			}
		default:
			return false;
		}
    }
	
	/**
	 * Reads the tab's JSON, from the cache or from a file, and computes one value for each entry
	 * of its items array according to getIndex, then finds the minimum and maximum. Results go
	 * only into minDriverId, minValue, maxDriverId and maxValue. An index outside 1 to 5 leaves
	 * every value at 0.
	 */
	private void loadStatistics(int currentTab) throws JSONException {
		JSONArray driversArray;
		JSONObject driverJson;
		double[] statValues;
		String[] statDrivers;
		String driver;
		double value;
		double fare;
	
		JSONObject jsonResult = null;
		switch (currentTab) {
		case 0:
			if (!DebugFlags.legacyMode) {
				jsonResult = MyApplication.getTripHistory();
			} else {
				jsonResult = new JSONObject(MyApplication.readFile(getActivity(),
						"stat_week"));
			}
			break;
		case 1:
			if (!DebugFlags.legacyMode) {
				jsonResult = MyApplication.getVehicles();
			} else {
				jsonResult = new JSONObject(MyApplication.readFile(getActivity(),
						"stat_month"));
			}
			break;
		case 2:
			if (!DebugFlags.legacyMode) {
				jsonResult = MyApplication.getDriverList();
			} else {
				jsonResult = new JSONObject(MyApplication.readFile(getActivity(),
						"stat_year"));
			}
			break;
		case 3:
			if (!DebugFlags.legacyMode) {
				jsonResult = MyApplication.getReportJson();
			} else {
				jsonResult = new JSONObject(MyApplication.readFile(getActivity(),
						"stat_range"));
			}
			break;
		default:
			break;
		}
		
		// An unknown tab leaves jsonResult null, so the fields keep their previous values.
		if (jsonResult != null) {
			try {
				driversArray = jsonResult.getJSONArray("items");
				int driversCount = driversArray.length();
				statValues = new double[driversCount];
				statDrivers = new String[driversArray.length()];

				for (int i = 0; i < driversArray.length(); i++) {
					driverJson = driversArray.getJSONObject(i);
					driver = driverJson.getString("driverID");
					statDrivers[i] = driver;
					if (getIndex() == 1) {
						// Distances are divided by 1000 before use, and a zero divisor gives 0
						// rather than Infinity or NaN. For example, fare 2500 at scale 100 with
						// totalKm 5000 gives 25 / 5 = 5.0.
						double totalKM = driverJson.getDouble("totalKm") / 1000d;
						fare = driverJson.getDouble("fare") / decimalScale;
						if (totalKM != 0) {
							value = MathUtils.roundToCents((fare / totalKM));
						} else {
							value = 0d;
						}
						statValues[i] = value;
					} else if (getIndex() == 2) {
						double occKm = driverJson.getDouble("occKm") / 1000d;
						fare = driverJson.getDouble("fare") / decimalScale;
						if (occKm != 0) {
							value = MathUtils.roundToCents((fare / occKm));
						} else {
							value = 0d;
						}
						statValues[i] = value;
					} else if (getIndex() == 3) {
						double occKm = driverJson.getDouble("occKm") / 1000d;
						double totalKm = driverJson.getDouble("totalKm") / 1000d;
						if (totalKm != 0) {
							value = MathUtils.roundToCents((occKm / totalKm));
						} else {
							value = 0d;
						}
						statValues[i] = value;
					} else if (getIndex() == 4) {
						double freeKm = driverJson.getDouble("freeKm") / 1000d;
						double totalKm = driverJson.getDouble("totalKm") / 1000d;
						if (totalKm !=  0) {
							value = MathUtils.roundToCents(freeKm / totalKm);
						} else {
							value = 0d;
						}
						statValues[i] = value;
					} else if (getIndex() == 5) {
						fare = driverJson.getDouble("fare") / decimalScale;
						// The duration is divided by 60 before use; for example, fare 12.0 and
						// duration 600 give 12 / 10 = 1.2.
						double durationMinutes = driverJson.getDouble("duration") / 60;
						if (durationMinutes != 0) {
							value = MathUtils.roundToCents((fare / durationMinutes));
						} else {
							value = 0d;
						}
						statValues[i] = value;
					}
				}
				
				int arraySize = statValues.length;
				
				if (arraySize != 0) {
					double min = statValues[0];
					String bestDriver = statDrivers[0];
					// Skip leading zero values so the minimum starts at a non-zero entry
					if (min == 0) {
						// Trace for [0, 0, 3, 2]: index 0 is zero, so min becomes values[1] = 0;
						// index 1 is zero, so min becomes 3 with driver 2; index 2 stops the loop.
						// The main loop then lowers min to 2. If every value is zero, min stays 0
						// with the last driver.
						for (int i = 0; i < (arraySize-1); i++) {
							if (statValues[i] == 0) {
								min = statValues[i + 1];
								bestDriver = statDrivers[i + 1];
							}  else {
								break;
							}
						}
					}
					for (int i = 1; i < arraySize; i++) {
						// A NaN at index 1 or later returns before any field is written, so both
						// min and max keep their earlier values.
						if (Double.isNaN(statValues[i])) {
							return;
						}
						// Zero values are left out of the minimum, so entries set to 0 by the
						// guards above cannot win it.
						if (statValues[i] < min && statValues[i] != 0) {
							min = statValues[i];
							bestDriver = statDrivers[i];
						}
					}
					minDriverId = bestDriver;
					minValue = min;
				}

				if (arraySize != 0) {
					double max = statValues[0];
					String worstDriver = statDrivers[0];
					// Zeros count here, and on a tie the first driver with the maximum is kept.
					for (int i = 1; i < arraySize; i++) {
						if (Double.isNaN(statValues[i])) {
							return;
						}
						if (statValues[i] > max) {
							max = statValues[i];
							worstDriver = statDrivers[i];
						}
					}
					maxDriverId = worstDriver;
					maxValue = max;
				}
				
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
	}
	
	
	/**
	 * Creates a page and updates the shared request state. If a request is active for another
	 * index it sets cancelPending; if none is active it claims activeRequestIndex for this index.
	 * For example, active 2 with new index 3 sets cancelPending, and active -1 with new index 3
	 * sets the active index to 3.
	 */
	public static StatisticsGraphFragment newInstance(int index, String startDate, String endDate, int titleIndex) {
		StatisticsGraphFragment f = new StatisticsGraphFragment();
		int current = activeRequestIndex;
		if (index != current && current != -1) {
			cancelPending = true;
		} else if (current == -1) {
			activeRequestIndex = index;
		}
		Bundle args = new Bundle();
		args.putInt("index", index);
		args.putString("start_date", startDate);
		args.putString("end_date", endDate);
		args.putInt("TAB_INDEX", titleIndex);
		f.setArguments(args);
		return f;
	}
	
	
	/**
	 * Re-reads the argument on every call and never returns null: a missing value becomes an empty
	 * string. getStartDate does the same for start_date.
	 */
	public String getEndDate() {
		if (getArguments() != null)
			endDate = getArguments().getString("end_date");
		if (endDate == null)
			endDate = "";
		return endDate;
	}

	/**
	 * Returns 0 when the argument is absent, and the last value read when there are no arguments.
	 */
	public int getIndex() {
		if (getArguments() != null)
			index = getArguments().getInt("index", 0);
		return index;
	}


	public String getStartDate() {
		if (getArguments() != null)
			startDate = getArguments().getString("start_date");
		if (startDate == null)
			startDate = "";
		return startDate;
	}

	/**
	 * Returns -1 when the argument is absent, and isDataMissing and onSuccess treat that as an
	 * unknown tab.
	 */
	public int getTabIndex() {
		if (getArguments() != null)
			tabIndex = getArguments().getInt("TAB_INDEX", -1);
		return tabIndex;
	}

	/**
	 * Calls onRequestStarted before building the body, then posts a DriverStats command tagged
	 * with the current activeRequestIndex; the response reaches onSuccess or onFailure through
	 * listener.
	 */
	private void sendStatisticsRequest() {
  	  Log.d(MonthIncomeFragment.TAG, "volleyStatisticsRequest");

		if (listener != null) {
			listener.onRequestStarted();
		}

  	  Map<String, Object> params = new HashMap<String, Object>();
  	  try {
	  	  params.put("version", appVersion);
	  	  params.put("cmd", "DriverStats");
	  	  // A JSONException here returns without sending; any other exception is logged and the
	  	  // request is sent with the parameters put so far.
	  	  params.put("myId", MyApplication.getStatsResponse().getInt("myId"));
	  	  params.put("session", MyApplication.getStatsResponse().getString("session"));
	  	  params.put("startDate", getStartDate());
	  	  params.put("endDate", getEndDate());
  	  } catch (JSONException e) {
  		  e.printStackTrace();
		  return;
  	  } catch (Exception e1) {
		  e1.printStackTrace();
	  }
  	  serverUrl = MyApplication.buildServerUrl("DriverStats");

		// Method 1 is POST
		Request<JSONObject> myRequest = new JsonObjectRequest(1, serverUrl, new JSONObject(params), new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				Log.d(tag, response.toString());
				if (listener != null) {
					listener.onSuccess(response);
				}
			}

		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				if (error == null)
					Log.d(tag, "voley error = null");
				VolleyLog.e(tag, "Error: " + error.getMessage());

				if (listener != null) {
					listener.onFailure(error);
				}
			}
		});

		myRequest.setShouldCache(true);
		// Adding request to request queue.
		MyApplication.getInstance().addToRequestQueue(myRequest, Integer.toString(activeRequestIndex));
	}

	/**
	 * Cancels the request that carries the active tag and resets the shared state, so the next
	 * newInstance starts with no active index.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d(tag, "onDestroy called!!!!!");
		if (activeRequestIndex != -1) {
			Log.d(tag, "cancelling request: " + getIndex());
			MyApplication.getInstance().cancelPendingRequests(
					Integer.toString(activeRequestIndex));
			cancelPending = false;
			activeRequestIndex = -1;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (chartView != null) {
			chartView.repaint();
		}
	}


	/**
	 * Resets the shared active index to -1, so the next newInstance claims it afresh; the toast
	 * runs through runOnUiThread, and any failure in reaching the activity is caught.
	 */
	@Override
	public void onFailure(final VolleyError error) {
		MyApplication.getInstance().cancelPendingRequests(
				Integer.toString(activeRequestIndex));
		activeRequestIndex = -1;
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
	public void onRequestStarted() {
		Log.d(tag, "requestStarted");
		requestInProgress = true;
		setLoading(true);
		progressWheel.setVisibility(View.VISIBLE);
		progressWheel.resetCount();
		Resources res = MyApplication.getAppContext().getResources();
		progressWheel.setText(res.getString(R.string.splash_loading));
		progressWheel.startSpinning();
	}

	@Override
	public void onSuccess(final JSONObject result) {
		try {
			// matches takes a regular expression, so only a cmd exactly equal to "error" takes
			// this branch.
			if (result.getString("cmd").matches("error")) {
				try {
					final String errorMsg = result.getString("errorMsg");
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
				activeRequestIndex = -1;
				return;
			}
			// Tab 3 also stores its range. Demo accounts also write the result to the file legacy
			// mode reads back.
			switch (getTabIndex()) {
				case 0:
					MyApplication.setTripHistory(result);
					if (MyApplication.isDemoAccount())
						MyApplication.saveFile(getActivity(), result.toString(), "stat_week");
					break;
				case 1:
					MyApplication.setVehicles(result);
					if (MyApplication.isDemoAccount())
						MyApplication.saveFile(getActivity(), result.toString(), "stat_month");
					break;
				case 2:
					MyApplication.setDriverList(result);
					if (MyApplication.isDemoAccount())
						MyApplication.saveFile(getActivity(), result.toString(), "stat_year");
					break;
				case 3:
					// Tab 3 dates must be in this 14-digit form; a parse failure jumps to the
					// outer catch, which skips both the report to the parent and the chart.
					SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
					MyApplication.setReportData(result, sdf.parse(getStartDate()), sdf.parse(getEndDate()));
					if (MyApplication.isDemoAccount())
						MyApplication.saveFile(getActivity(), result.toString(), "stat_range");
					break;
				default:
					break;
			}

			try {
				loadStatistics(getTabIndex());
				Intent i = new Intent();
				if (getIndex() == 4) {
					i.putExtra("fragment_best_driver", minDriverId);
					i.putExtra("fragment_best_driver_value", minValue);
					i.putExtra("fragment_worst_driver", maxDriverId);
					i.putExtra("fragment_worst_driver_value", maxValue);
				} else {
					i.putExtra("fragment_best_driver", maxDriverId);
					i.putExtra("fragment_best_driver_value", maxValue);
					i.putExtra("fragment_worst_driver", minDriverId);
					i.putExtra("fragment_worst_driver_value", minValue);
				}
				getParentFragment().onActivityResult(1,
						Activity.RESULT_OK, i);
			} catch (Exception e) {
				e.printStackTrace();
			}

			requestInProgress = false;
			progressWheel.setVisibility(View.GONE);
			progressWheel.stopSpinning();
			progressWheel.resetCount();
			// Clearing the shared index here means a later newInstance claims it again instead of
			// flagging a cancel.
			activeRequestIndex = -1;
			try {
				LinearLayout chartParent = (LinearLayout) rootView.findViewById(R.id.chart);
				int option = getIndex();
				StatisticsChartBuilder chart = new StatisticsChartBuilder(getActivity(), chartCache);
				chartView = chart.createGraph(option, getStartDate(), getEndDate(), getTabIndex());
				chartCache = chart.getRenderer();


				if (chartView != null) {
					chartParent.addView(chartView);
					chartView.repaint();
				}
				setLoading(false);

			} catch (Exception e) {
				e.printStackTrace();
			}


		} catch (Exception e) {
			e.printStackTrace();
		}


	}

}
