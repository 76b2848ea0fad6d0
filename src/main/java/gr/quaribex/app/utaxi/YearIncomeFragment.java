/*
 * Shows one year's income per month for one page of a pager. It fetches the data with a Volley
 * POST, or in legacy mode reads a saved file, and stores the result with
 * MyApplication.setAccountInfo. It then draws either an achartengine chart in the chart layout, or
 * a local HTML chart in a WebView that reads the data through the ChartJsBridge object.
 * showMinMaxStats reads the same stored "fare" array to list the best and worst month in a two-row
 * list. The fragment is its own RequestListener, so Volley results arrive in onRequestStarted,
 * onSuccess and onFailure, and onSuccess draws only while isLoading, set by onRequestStarted, is
 * still true. The static pendingRequestId and cancelPending are shared by all instances, so that a
 * new page can cancel the tagged request of the page before it.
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class YearIncomeFragment extends Fragment implements MyApplication.RequestListener{

   public static final String TAG = YearIncomeFragment.class.getSimpleName();
   /**
    * Cached copy of the "index" argument, refreshed on every getIndex call.
    */
   private int selectedIndex;

   private org.achartengine.GraphicalView chartView;

   private List<TaxiSummary> items;
   private org.achartengine.renderer.XYMultipleSeriesRenderer chartDataset = null;
   private ListView statisticsList;
   /**
    * Set from the "googleCharts" preference in onCreateView; true selects the WebView chart, false
    * the achartengine chart.
    */
   private static boolean useGoogleCharts = false;
   private BriefStatsAdapter adapter;
   /**
    * Filled by showMinMaxStats; if account info is missing or the JSON fails, they keep the values
    * of an earlier call (0 and null on a fresh instance).
    */
   private double minFare, maxFare;
   private String minFareDate, maxFareDate;
   /**
    * Static so the static BriefStatsAdapter can append it to amounts; the last instance to run
    * onCreate decides it for all pages.
    */
   private static String currency;
   /**
    * Divisor that turns the integer fares from the server into currency units, computed in
    * onCreate.
    */
   private int decimalFactor = 1;
   private String date;
   private static int appVersion;
   private ProgressWheel progressWheel;
   private View rootView;
   /**
    * Holds the preference or resource URL from onCreateView until requestYearIncome overwrites it
    * with MyApplication.buildServerUrl.
    */
   private static String requestUrl = null;
   /**
    * Menu position whose request is in flight, or -1 for none; its string form is the Volley tag
    * used to send and to cancel requests.
    */
   private static int pendingRequestId = -1;
   /**
    * Set by newInstance when another position still has a request pending; onCreateView then
    * cancels that request and clears the flag.
    */
   private static boolean cancelPending = false;
   private Menu menu;
   /**
    * True from onRequestStarted until a response is handled; onSuccess skips drawing when it is
    * false.
    */
   private boolean isLoading = false;
   private MyApplication.RequestListener listener; 
   private WebView webView;

   /**
    * Finds the months with the highest and the lowest income and shows them in the list.
    */
   private void showMinMaxStats() {
      // The account info holds the parallel arrays "fare" and "totalKm", one entry per month
      // starting at 0; each fare is divided by decimalFactor and each distance by 1000, e.g. fare
      // 12345 with decimalFactor 100 becomes 123.45.
      JSONObject acInfo = MyApplication.getAccountInfo();
      if(acInfo != null)
      {
         try {
		    JSONArray jsonFares = acInfo.getJSONArray("fare");
		    JSONArray jsonKM    = acInfo.getJSONArray("totalKm");
		    double[] fares = new double[jsonFares.length()];
	        double[] distances = new double[jsonKM.length()];
	        String dates[] = new String[jsonFares.length()];
	        for (int i = 0; i < jsonFares.length(); i++) {
	           fares[i] = jsonFares.getInt(i);
	           distances[i] = jsonKM.getInt(i);
	           fares[i] /= decimalFactor;
	           distances[i] /= 1000.0;
	           // The month index as text, turned back into a month name by getMonthName in the
	           // adapter.
	           dates[i] = String.valueOf(i);
		    }

	      double minVal = 0,maxVal = 0;
	      String minDate = "", maxDate = "";
	      
	      if (fares.length != 0) {
	         minVal = fares[0];
	         minDate = dates[0];;
	         // When the first month is zero, this scan stops at the last of the leading zero
	         // months, so minVal stays 0 and minDate points to that month; e.g. fares {0, 0, 50,
	         // 30} give minDate "1", and the loop below then replaces 0 only with a non-zero value
	         // smaller than it.
	         if (minVal == 0) {
	            for (int i = 0; i < fares.length; i++) {
	               if (fares[i] == 0) {
	                  minVal = fares[i];
	                  minDate = dates[i];
	               } 
	               else {
	                  break;
	               }
	            }
		     }
	         // Zero months are skipped, so fares {40, 0, 25} give the minimum 25 at "2"; a NaN
	         // ends the method before the list is rebuilt, which leaves the earlier fields and
	         // rows on screen.
	         for (int i = 1; i < fares.length; i++) {
	            if (Double.isNaN(fares[i]) == true) {
	               return;
	            }
	            else if ((fares[i] < minVal) && (fares[i] != 0)) {
	               minVal = fares[i];
	               minDate = dates[i];
		        }
		     }
	         minFareDate = minDate;
	         minFare = minVal;
		    }
	      if (fares.length != 0) {
         maxVal = fares[0];
         maxDate = dates[0];
         // A strict greater-than keeps the earliest month on ties, so fares {40, 0, 40} give the
         // maximum at "0".
         for (int i = 1; i < fares.length; i++) {
            if (Double.isNaN(fares[i]) == true) {
               return;
            }
            else if (fares[i] > maxVal) {
               maxVal = fares[i];
               maxDate = dates[i];
            }
         }
         maxFareDate = maxDate;
         maxFare = maxVal;
      }
         } catch (JSONException e) {
		    e.printStackTrace();
	     }
	  }
	  // Two rows are always added, maximum first and minimum second; BriefStatsAdapter.getView
	  // picks the row title by position and relies on this order.
	  items = new ArrayList<TaxiSummary>();
	  
      { // the month with the highest income
         TaxiSummary fs = new TaxiSummary();
         fs.code = maxFareDate;
         fs.amount = maxFare;
         items.add(fs);
      }
   
      { // the month with the lowest income
         TaxiSummary fs = new TaxiSummary();
         fs.code = minFareDate;
         fs.amount = minFare;
         items.add(fs);
      }

      adapter = new BriefStatsAdapter(getActivity(), items, R.layout.fragment_best_driver_tabs);
      statisticsList.setAdapter(adapter);
   }
   
   public YearIncomeFragment(){}
   
   
   /**
    * Create a new instance of Fragment
    * */
   public static YearIncomeFragment newInstance(int index, String date, int menuPosition) {
      // The name only suggests drivers; this is a YearIncomeFragment.
      YearIncomeFragment taxiDriversFragment = new YearIncomeFragment();
      
      // With position 3 pending, a new instance for 5 sets cancelPending; with nothing pending
      // (-1) it claims 5; for the same position 3 nothing changes.
      if((menuPosition != pendingRequestId) && (pendingRequestId != -1))
	      cancelPending = true;
      else if(pendingRequestId == -1)
    	  pendingRequestId = menuPosition;

      // getIndex, getDate and getMainPos read these keys back.
      Bundle args = new Bundle();
      args.putInt("index", index);
      args.putString("date", date);
      args.putInt("MainPos", menuPosition);
      taxiDriversFragment.setArguments(args);
      return taxiDriversFragment;
   }

   /**
    * This method returns the name of month, given its number. We start
    * count months with 0.
    * */
   private static String getMonthName(int month) {
      // Months count from 0, so 0 gives the January string and 11 December; any other value gives
      // null.
      switch (month) {
         case (0):
            return MyApplication.getAppContext().getResources().getString(R.string.January);
         case (1):
            return MyApplication.getAppContext().getResources().getString(R.string.February);
         case (2):
            return MyApplication.getAppContext().getResources().getString(R.string.March);
         case (3):
            return MyApplication.getAppContext().getResources().getString(R.string.April);
         case (4):
            return MyApplication.getAppContext().getResources().getString(R.string.May);
         case (5):
            return MyApplication.getAppContext().getResources().getString(R.string.June);
         case (6):
            return MyApplication.getAppContext().getResources().getString(R.string.July);
         case (7):
            return MyApplication.getAppContext().getResources().getString(R.string.August);
         case (8):
            return MyApplication.getAppContext().getResources().getString(R.string.September);
         case (9):
            return MyApplication.getAppContext().getResources().getString(R.string.October);
         case (10):
            return MyApplication.getAppContext().getResources().getString(R.string.November);
         case (11):
            return MyApplication.getAppContext().getResources().getString(R.string.December);
         default:
            return null;
      }
   }

   private void requestYearIncome() {
      Log.d(MonthIncomeFragment.TAG, "volleyYearIncomeRequest");
      // Legacy mode reads the file "<periodType>_<index>", e.g. "2_5" for periodType 2 and index
      // 5; onSuccess saves under the same name for demo accounts.
      if (DebugFlags.legacyMode) {
          try {
              String filename = String.valueOf(MyApplication.periodType) + "_" + getIndex();
              String json = MyApplication.readFile(getActivity(), filename);
              // Without a saved file, loading ends quietly and nothing is drawn.
              if (json == null) {
                  isLoading = false;
                  return;
              }
              JSONObject jObservableAll = new JSONObject(json);
              MyApplication.setAccountInfo(jObservableAll);

              //now not more loading, we got stuff!!
              progressWheel.setVisibility(View.GONE);
              progressWheel.stopSpinning();
              progressWheel.resetCount();
              // Clearing the id means onDestroy has no request to cancel.
              pendingRequestId = -1;

              isLoading = false;
              try {
                  // This path always builds the achartengine chart, whatever useGoogleCharts says.
                  LinearLayout linearLay = (LinearLayout) rootView.findViewById(R.id.chart);

                  int index = getIndex();
                  // The builder starts from the current renderer and hands back the one it filled,
                  // which the next build reuses.
                  MonthlyChartBuilder chartBuilder = new MonthlyChartBuilder(getActivity(), chartDataset);
                  chartView = chartBuilder.createChart(index, getDate());
                  chartDataset = chartBuilder.getChart();
                  
                  if (chartView != null) {
                     linearLay.addView(chartView);
                     chartView.repaint();
                  }
                  
                  updateRefreshItem(false);
              } catch (Exception e) {
                  e.printStackTrace();
              }
              // A separate try, so a chart failure does not prevent the min/max list.
              try {
                  showMinMaxStats();
              } catch (Exception e) {
                  e.printStackTrace();
              }
              
              isLoading = false;
        
          } catch (JSONException e) {
              e.printStackTrace();
              isLoading = false;
              return;
          } catch (Exception e) {
              e.printStackTrace();
              isLoading = false;
              return;
          }
      } else {

         // onRequestStarted sets isLoading to true, which onSuccess needs before it will draw.
         if(listener != null)
        	 listener.onRequestStarted();
         
         HashMap<String, Object> params = new HashMap<String, Object>();
         try {
				
				// A JSONException while reading the stats response stops the request; any other
				// exception is logged and the request is still sent with the parameters added so
				// far.
				params.put("version", appVersion);
		        params.put("cmd", "MyIncome");
				params.put("myId", MyApplication.getStatsResponse().getInt("myId"));
				params.put("session", MyApplication.getStatsResponse().getString("session"));		
				params.put("fromDate", getDate());				
		        // The range runs from this page's date argument to the label that MyApplication
		        // gives for this page's index.
		        params.put("ToDate", MyApplication.getDateLabel(getIndex()));		        
		        params.put("groupBy", MyApplication.periodType);		        
				
	         } catch (JSONException e) {
				e.printStackTrace(); return;
	         } catch (Exception e){
					e.printStackTrace();
			 }

         requestUrl = MyApplication.buildServerUrl("MyIncome");

         // the POST parameters:
         JSONObject postdata = new JSONObject(params);

         // Method 1 is Volley's Request.Method.POST; both callbacks only forward to the listener,
         // which is this fragment.
         com.android.volley.Request<JSONObject> jsObjRequest = new com.android.volley.toolbox.JsonObjectRequest
                 (1,
                         requestUrl, postdata,
                         new com.android.volley.Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                Log.d(YearIncomeFragment.TAG, response.toString());
                                if (listener != null)
                            	    listener.onSuccess(response);
                            }
                         }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(com.android.volley.VolleyError error) {
               if (error == null) {
                  Log.d(YearIncomeFragment.TAG, "voley error = null");
               }
               com.android.volley.VolleyLog.d(YearIncomeFragment.TAG, "Error: " + error.getMessage());

               if (listener != null) {
                   listener.onFailure(error);
               }
            }
         });
         
         // The tag is the current pendingRequestId, e.g. "3", the same string that onCreateView,
         // onDestroy and onFailure pass to cancelPendingRequests.
         jsObjRequest.setShouldCache(true);
         // requests are tagged with the menu position so they can be cancelled later
         MyApplication.getInstance().addToRequestQueue(jsObjRequest, Integer.toString(pendingRequestId));
      }
   }

   private void setupWebView()
   {
		// Takes a snapshot of the stored account info and this page's date; the bridge serves
		// every chart value from it.
		YearIncomeData viewData = new YearIncomeData();
		try {
			// DebugFlags.showMonitoring holds the "googleCharts" preference that onCreateView
			// copies into it.
			if(DebugFlags.showMonitoring) {
				webView = (WebView)rootView.findViewById(R.id.web);
				
				if(webView != null)
					webView.setVisibility(View.VISIBLE);
				
				webView.getSettings().setJavaScriptEnabled(true);
				webView.getSettings().setDomStorageEnabled(true);
				// The bridge is added before the asset page loads, so the page's scripts can reach
				// it under the name "Android".
				webView.addJavascriptInterface(new ChartJsBridge(viewData), "Android");
				webView.loadUrl("file:///android_asset/chart_year_income.html");
							
			   // Returns true after loading the link itself, so links open inside this WebView
			   // rather than in another app.
			   webView.setWebViewClient(new WebViewClient() {
				      @Override
				      public boolean shouldOverrideUrlLoading(WebView view, String url) {
				         view.loadUrl(url);
				         return true;
				      }

				      @Override
				      public void onReceivedSslError(WebView view,
				            SslErrorHandler handler, SslError error) {
				      }
				   });
			   
               // block scrolling of the chart page
               webView.setOnTouchListener(new View.OnTouchListener() {
              	 @Override
              	public boolean onTouch(View v, MotionEvent event) {
              	 // Only move events are consumed; down and up events still reach the WebView, so
              	 // taps keep working.
              	 if (event.getAction() == MotionEvent.ACTION_MOVE) {
              	   return true;
              	  }
              	 return false;
              	}
              	});
			}
		}catch (Exception e) {
	    e.printStackTrace();
		}		
   }
   
   public int getMainPos() {
      // Returns -1 when there are no arguments or no "MainPos" key.
      if(getArguments() != null)
         return getArguments().getInt("MainPos", -1);
      
      return -1;
   }
   
   public String getDate() {
      if (getArguments() != null) {
         // A null date becomes "", so callers always get a string; an empty string makes the date
         // parse in YearIncomeData throw ParseException.
         date = getArguments().getString("date");
      }

      if (date == null) {
         date = "";
      }

      return date;
   }
   
   public int getIndex() {
      
      if (getArguments() != null) {
         // Defaults to 0; without arguments the last cached value is returned.
         selectedIndex = getArguments().getInt("index", 0);
      }
      
      return selectedIndex;
   }   
   
   public void updateRefreshItem(boolean isLoading) {
      
    if(menu != null) {
    	
    	MenuItem refreshButton = menu.findItem(R.id.action_menuRefresh);
    	if(refreshButton != null) {
    		// This method only ever clears the progress action view; it does so when either flag
    		// is false and not in legacy mode, so a call with true while a request runs changes
    		// nothing.
    		if ((isLoading == false || this.isLoading == false) && !DebugFlags.legacyMode) {
    			refreshButton.setActionView(null);
    		}
       	}
    }
   }
   
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
   
      Log.d(TAG, "page loaded: " + getIndex());
      // Volley callbacks reach onSuccess and onFailure through this reference.
      listener = this;
      
      setHasOptionsMenu(true);
	  // The euro sign stays unless the stats response supplies a "currency".
	  currency = "\u20AC";
	  
	  try {
		currency = MyApplication.getStatsResponse().getString("currency");
		
	} catch (JSONException e) {
		e.printStackTrace();
	}
	catch (NullPointerException e) {
		e.printStackTrace();
	}
	
    try {
 	   // decimalFactor becomes 10^decimals: 2 gives 100, and 0 or a negative value gives 1. If the
 	   // lookup throws, the field keeps its previous value, which is 1 on a fresh instance.
 	   int decimals = MyApplication.getStatsResponse().getInt("decimals");
 	   decimalFactor = 1;
 	   if (decimals > 0) {
 	      for( int i = 0; i < decimals; i++) {
 		     decimalFactor *= 10;
 	      }
 	   }
    } catch (JSONException e) {
 	   e.printStackTrace();
    } catch (NullPointerException e) {
 	   e.printStackTrace();
    }

   }

   @Override
   public void onCreateOptionsMenu(Menu mn, MenuInflater inflater) {
      inflater.inflate(R.menu.menu_refresh, mn);
      // Kept so that updateRefreshItem can find the refresh item later.
      menu = mn;
      
      if(menu != null) {
      	
     	MenuItem refreshButton = menu.findItem(R.id.action_menuRefresh);
     	if(refreshButton != null) {
     		// The spinner is set here only if a request is already running when the menu is built;
     		// updateRefreshItem removes it.
     		if (isLoading == true && !DebugFlags.legacyMode) {
     		    refreshButton.setActionView(R.layout.actionbar_indeterminate_progress);
     		}
        	}
      }
      
      super.onCreateOptionsMenu(mn, inflater);
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      
      rootView = inflater.inflate(MyApplication.getAppContext().getResources().getLayout(R.layout.fragment_year_income_graph), container, false);
      
      SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
      // The preference is also written to the global DebugFlags.showMonitoring, which setupWebView
      // checks.
      DebugFlags.showMonitoring = sharedPrefs.getBoolean("googleCharts",false);
      
      if(DebugFlags.showMonitoring)
         useGoogleCharts = true;
      else
    	 useGoogleCharts = false;

	   appVersion = AppVersion.getVersionCode(getActivity());
	   requestUrl = sharedPrefs.getString("ServerUrl", "");
       // An empty or missing preference falls back to the URL string resource.
       if (requestUrl.matches(""))
           requestUrl = getResources().getString(R.string.QuaribexUrl);
       statisticsList = (ListView)rootView.findViewById(R.id.listStatistics);
       statisticsList.setClickable(false);
       progressWheel = (ProgressWheel)rootView.findViewById(R.id.progressBar1);    
   
       // Cancels the request tagged with the old position, then claims this fragment's position
       // for the next request.
       if(cancelPending){
    	  Log.d(TAG, "cancelling request: " + getMainPos());
    	  MyApplication.getInstance().cancelPendingRequests(Integer.toString(pendingRequestId));
    	  cancelPending = false;
    	  pendingRequestId = getMainPos();
    	  progressWheel.setVisibility(View.GONE);
     	  progressWheel.stopSpinning();
     	  progressWheel.resetCount();
       }
    	  
  	   // A fresh renderer for each new view, so the chart is built from empty.
  	   chartDataset = new org.achartengine.renderer.XYMultipleSeriesRenderer();
  	   try {
  	       // run() is called directly, so this body executes at once on the calling thread and is
  	       // not posted.
  	       new Runnable() {

  		      @Override
  	          public void run() {
  		         // Goes on only if the network is up, or if in legacy mode a saved file exists for
  		         // this page.
  		         if (!(NetworkUtils.isNetworkAvailable(getActivity()) || DebugFlags.legacyMode && MyApplication.fileExists(getActivity(), String.valueOf(MyApplication.periodType) + "_" + getIndex())))
  		             return;

  		         LinearLayout linearLay = (LinearLayout)rootView.findViewById(R.id.chart);
  		         WebView web = (WebView) rootView.findViewById(R.id.web);

  	             // achartengine path: hide the WebView and remove any old chart. WebView path:
  	             // hide both views; setupWebView shows the WebView once data arrives.
  	             if (!useGoogleCharts) {
  	         	    if(web != null)
  	         	        web.setVisibility(View.GONE);
  		            if(chartView != null)
   	    	           linearLay.removeView(chartView);
  	             }
  	             else {
  		            if (chartView != null) {
						if(linearLay != null)
						    linearLay.removeView(chartView);
					}
  	         
  	         		if(web != null)
  	         			web.setVisibility(View.GONE);
  	         	
  	         		if(linearLay != null)
  	         			linearLay.setVisibility(View.GONE);
  	             }
             
                 // A request starts only when the global date range and period type are set and
                 // this fragment is not already loading.
                 if ((MyApplication.startDate != null) && (MyApplication.endDate != null) && (MyApplication.periodType != -1) && (isLoading == false)) {
                    requestYearIncome();
                    Log.d(ChartLogTags.TAG, "volleyRequest on Runnable");
  	             }
  	          }
  	       }.run();    	    
  	    } catch (IllegalStateException e) {
  	    	e.printStackTrace();
  	    }
      try
      {
    	  // Outside the pager the activity title comes from the drawer titles; newInstance stores
    	  // no "options_number", so getInt returns 0 and the first title is used.
    	  if(container.getId() != R.id.vpPager)
	      {

	         if (getArguments() != null) {
	            int i = getArguments().getInt("options_number");
	            String menu = MyApplication.getAppContext().getResources().getStringArray(R.array.drawer_options_array_titles)[i];
	            getActivity().setTitle(menu);
	         }
	      }
      } catch (Exception v) {
   	     v.printStackTrace();
      }

      return rootView;
   }
   
   @Override
   public void onDestroy() {
       super.onDestroy();
       Log.d(TAG, "onDestroy called!!!!!");
       // Cancels the request this page's position still has in flight and clears the shared state,
       // so the next newInstance can claim a position.
       if (pendingRequestId != -1) {
            Log.d(TAG, "cancelling request: " + getMainPos());
            MyApplication.getInstance().cancelPendingRequests(Integer.toString(pendingRequestId));
            cancelPending = false;
            pendingRequestId = -1;
        }
    }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      switch (item.getItemId()) {
      case android.R.id.home:
          getActivity().onBackPressed();
          return true;

      // Refresh is consumed without starting a new request.
      case R.id.action_menuRefresh:
            return true;
         
      default:
         return super.onOptionsItemSelected(item);
      }
   }

   // Exposes the chart data to the JavaScript of the chart page
   public class ChartJsBridge {
	   
	    /**
	     * Bridge methods read and change this snapshot; JavascriptInterface calls arrive on a
	     * WebView thread, not the UI thread.
	     */
	    YearIncomeData chartData;
	    
	    public ChartJsBridge(YearIncomeData chartData){
	    	this.chartData = chartData;
	    }
	   
	    @JavascriptInterface
	    public void setCurrentMax(int value)
	    {
	    	chartData.currentMax = value;
	    }
	  
	    @JavascriptInterface
	    public void setCurrentMin(int value)
	    {
	    	chartData.currentMin = value;
	    }
	   
	    @JavascriptInterface
	    public int getCurrentMax()
	    {
	    	return chartData.currentMax;
	    }
	    
	    @JavascriptInterface
	    public int getCurrentMaxPrevious()
	    {
	    	// No lower bound, so repeated calls can go below zero.
	    	setCurrentMax((getCurrentMax() - 1));
	    	return getCurrentMax();
	    }
	    
	    @JavascriptInterface
	    public int getCurrentMaxNext()
	    {
	    	// Clamped at 12: 11 gives 12, and 12 or 15 give 12.
	    	if(getCurrentMax() >= 12)
	    		setCurrentMax(12);
	    	else
	    		setCurrentMax((getCurrentMax() + 1));
	    	
	    	return getCurrentMax();
	    }
	   
	    @JavascriptInterface
	    public int getNumCurrentDayPlus1()
	    {
	    	// Stores and returns the upper bound: 5 when currentDay is 4 or less or 12 or more,
	    	// otherwise currentDay + 1, e.g. 7 gives 8.
	    	if((chartData.currentDay <= 4) || (chartData.currentDay >= 12))
	    	{
	    	  setCurrentMax(5);
	    	  return 5;    		
	    	}
	    	else
	    	{
	    		setCurrentMax((chartData.currentDay + 1));
	    		return getCurrentMax();
	    	}
	    }
	   
	    @JavascriptInterface
	    public int getCurrentMin()
	    {
	    	return chartData.currentMin;
	    }
	   
	    @JavascriptInterface
	    public int getCurrentMinPrevious()
	    {
	    	int current = 0;
	    	
	    	// Values of 1 or less become 0, e.g. 3 gives 2 and 1 gives 0.
	    	if(getCurrentMin() <= 1)
	    		setCurrentMin(current);
	    	else
	    	    setCurrentMin((getCurrentMin() - 1));
	    	
	    	return getCurrentMin();    	
	    }
	    
	    @JavascriptInterface
	    public int getCurrentMinNext()
	    {
	    	// No upper bound is applied.
	    	setCurrentMin((getCurrentMin() + 1));
	    	return getCurrentMin();    	
	    }
	    
	    @JavascriptInterface
	    public int getNumCurrentDayMinus4()
	    {
	    	int current = 0;
	    	
	    	// Stores and returns the lower bound: currentDay 10 gives 6, and 4 or less gives 0.
	    	if(chartData.currentDay <= 4)
	    		setCurrentMin(current);
	    	else
	    	    setCurrentMin((chartData.currentDay - 4));
	    	
	    	return getCurrentMin();    	
	    }
	    
	    @JavascriptInterface
	    public double getNumKM(int i)
	    {
	    	// Indices at or beyond the end of the array return 0, and getStringDate returns "" for
	    	// them.
	    	if(i < chartData.distances.length)
	    		return chartData.distances[i];
	    	else
	    	    return 0;
	    }
	    
	    @JavascriptInterface
	    public double getNumFare(int i)
	    {
	    	if(i < chartData.fares.length)
	    		return chartData.fares[i];
	    	else
	    	    return 0;
	    }
	   
	    @JavascriptInterface
	    public String getStringDate(int i)
	    {
	    	if(i < chartData.dates.length)
	    		return chartData.dates[i];
	    	else
	    	    return "";
	    }
	    
	    @JavascriptInterface
	    public boolean getIs3D()
	    {
	    	// Always returns false; the call also hides the progress wheel and clears the refresh
	    	// spinner, through runOnUiThread because bridge calls are not on the UI thread.
	    	try {
				getActivity().runOnUiThread(new Runnable() {
				    public void run() {
	                   updateRefreshItem(false);
	      		       progressWheel.setVisibility(View.GONE);
	      			   progressWheel.stopSpinning();
	      			   progressWheel.resetCount();
				    }
				});
				
			} catch (Exception e) {
				e.printStackTrace();
			}
	    	
	    	return false;
	    }
	    
	    @JavascriptInterface
	    public int getSelectedMonth()
	    {
	    	return chartData.selectedMonth;
	    }

	    @JavascriptInterface
	    public int getMonth()
	    {
	    	   return chartData.currentMonth;

	    }
	    
	    @JavascriptInterface
	    public int getNumCurrentDay()
	    {
		   return chartData.currentDay;
	    }   
	    
	    @JavascriptInterface
	    public String getTitle()
	    {
		    return MyApplication.getAppContext().getResources().getString(R.string.title_monthly_incomes);
	    }
	    
	    @JavascriptInterface
	    public String getHAxisTitle()
	    {
		    return MyApplication.getAppContext().getResources().getString(R.string.month_of_year);
	    }
	    
	    @JavascriptInterface
	    public String getYAxisTitle()
	    {
		    return MyApplication.getAppContext().getResources().getString(R.string.rating);
	    }
	
	    @JavascriptInterface
	    public String getString0()
	    {
		    return MyApplication.getAppContext().getResources().getString(R.string.month_of_year);
	    }
	    
	    @JavascriptInterface
	    public String getString1()
	    {
		    return MyApplication.getAppContext().getResources().getString(R.string.incomes);
	    }
	    
	    @JavascriptInterface
	    public String getString2()
	    {
		    return MyApplication.getAppContext().getResources().getString(R.string.distance);
	    }
	}
   

   /**
    * Built by setupWebView; the values are fixed at construction and the bridge changes only
    * currentMin and currentMax afterwards.
    */
   private class YearIncomeData {
	   private String[] dates;
	   private double fares[];
	   private double distances[];
	   private int daysInMonth;
	   private int currentDay;
	   private int currentMin;
	   private int currentMax;
	   private int currentMonth;
	   private int selectedMonth;
	   
	   YearIncomeData()
	   {
		   Date selectedDate = null;
		   // The date argument must match this 14-digit pattern; on ParseException the month and
		   // day fields stay 0.
		   SimpleDateFormat sdf=new SimpleDateFormat("yyyyMMddHHmmss");
		   try {
				selectedDate = sdf.parse(getDate());
				Calendar ca=Calendar.getInstance();
				Date currentDate = ca.getTime();
				// Both months are 1-based. currentDay is today's day when the selected month
				// matches the current month (years are not compared), otherwise 1.
				currentMonth = ca.get(Calendar.MONTH) + 1;
				selectedMonth = selectedDate.getMonth() + 1;
			   	if(currentMonth == selectedMonth)
					currentDay = ca.get(Calendar.DAY_OF_MONTH);
			   	else
			   		currentDay = 1;
				
	            Calendar calendar = Calendar.getInstance();
	            calendar.setTime(selectedDate);
	            daysInMonth = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
				
			} catch (ParseException e) {
				e.printStackTrace();
			} 
		   
		   // The same conversion as in showMinMaxStats: fares divided by decimalFactor, distances
		   // divided by 1000, and dates as month indices.
		   JSONObject acInfo = MyApplication.getAccountInfo();
		   if(acInfo != null)
		   {
			   try {
			    JSONArray jsonFares = acInfo.getJSONArray("fare");
			    JSONArray jsonKM    = acInfo.getJSONArray("totalKm");
			    fares = new double[jsonFares.length()];
		        distances = new double[jsonKM.length()];
		        dates = new String[jsonFares.length()];
		        for (int i = 0; i < jsonFares.length(); i++) {
		           fares[i] = jsonFares.getInt(i);
		           distances[i] = jsonKM.getInt(i);
		           fares[i] /= decimalFactor;
		           distances[i] /= 1000.0;
		           dates[i] = String.valueOf(i);
	 	       }
			   } 
			   catch (JSONException e) {
				e.printStackTrace();
			   }
			   catch (Exception e){
				e.printStackTrace();
			   } 
		   }
	   }
   }   
   /**
    * Caches the four text views of a row in the view's tag, so recycled rows skip findViewById.
    */
   private static class BriefStatsHolder {
      public TextView titleText;
      public TextView subtitleText;
      public TextView valueText;
      public TextView subvalueText;
   }

   public static class BriefStatsAdapter extends ArrayAdapter<TaxiSummary> {
      private List<TaxiSummary> items;
      private Context context;
      
      /**
       * listItemViewId goes only to the superclass; getView inflates list_item_brief_stats itself.
       */
      public BriefStatsAdapter(Context context, List<TaxiSummary> items, int listItemViewId) {
         super(context, listItemViewId, items);
         this.context = context;
         this.items = items;     
      }
      
      @Override
      public View getView(int position, View convertView, ViewGroup parent) {
         View v = convertView;
         
         try {
            BriefStatsHolder holder = null;
            
            // A new row is inflated and given a holder only when there is no view to recycle.
            if (v == null) {
               LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
               v = vi.inflate(MyApplication.getAppContext().getResources().getLayout(R.layout.list_item_brief_stats), parent, false);
               holder = new BriefStatsHolder();
            
               holder.titleText = (TextView) v.findViewById(R.id.textViewType);
               holder.subtitleText = (TextView) v.findViewById(R.id.textViewType2);
               holder.valueText = (TextView) v.findViewById(R.id.textViewTypeValue);
               holder.subvalueText = (TextView) v.findViewById(R.id.textViewTypeValue2);
               v.setTag(holder);
            }
            else {
               holder = (BriefStatsHolder) v.getTag();
            } 
            
            // Position 0 is the highest-income row and every other position the lowest, matching
            // the order set in showMinMaxStats.
            if(position == 0) {
               holder.titleText.setText(MyApplication.getAppContext().getResources().getString(R.string.max_income));
            } else {
               holder.titleText.setText(MyApplication.getAppContext().getResources().getString(R.string.min_income));
            }
            
            holder.subtitleText.setText(MyApplication.getAppContext().getResources().getString(R.string.month) + ":");
            // The code is a month index as text, e.g. "2" shows the March string; a failed parse
            // is caught below and the row keeps its old text.
            holder.subvalueText.setText(" " + getMonthName(Integer.valueOf(items.get(position).getCode())));
            holder.valueText.setText(" " + FormatUtils.formatNumber(items.get(position).getAmount()) + " " + currency);
            
         } catch (Exception e) {
            e.printStackTrace();
         }
         
         return v;
      }
   }


  @Override
  public void onResume() {
      super.onResume();
      // Only the achartengine chart needs a repaint; the WebView draws itself.
      if (!useGoogleCharts && chartView != null) {
         chartView.repaint();
      }
  }


@Override
public void onRequestStarted() {

  Log.d(TAG, "requestStarted");
  // onSuccess draws only while this flag is true.
  isLoading = true;
  updateRefreshItem(true);
     
  progressWheel.setVisibility(View.VISIBLE);
  progressWheel.resetCount();
  progressWheel.setText(MyApplication.getAppContext().getResources().getString(R.string.splash_loading));
  progressWheel.spin();
}

@Override
public void onSuccess(JSONObject response) {
   try {
      String resCmd = response.getString("cmd");
      

      // A "cmd" of "error" in any letter case shows the server's errorMsg as a toast and resets
      // the loading state without storing the response.
      if (resCmd.toLowerCase().matches("error")) {
         try {
            final String errorMsg = response.getString("errorMsg");
    	    getActivity().runOnUiThread(new Runnable() {
                   public void run() {
                      Toast.makeText(getActivity(), errorMsg, Toast.LENGTH_LONG).show();
                   }
    	    });
         } 
         catch (Exception e) {
            e.printStackTrace();
         }
         
         isLoading = false;
         progressWheel.setVisibility(View.GONE);
         progressWheel.stopSpinning();
         progressWheel.resetCount();
         updateRefreshItem(false);
         pendingRequestId = -1;
         return;
      } 
       
      // Stored before drawing, because the chart builder, showMinMaxStats and YearIncomeData all
      // read the account info from MyApplication.
      MyApplication.setAccountInfo(response);
      
      if (!useGoogleCharts) {
   	    progressWheel.setVisibility(View.GONE);
  		progressWheel.stopSpinning();
  		progressWheel.resetCount();
      }
      
      // Demo accounts keep the response under the file name that legacy mode reads.
      if(MyApplication.isDemoAccount()) {
     	  String filename = String.valueOf(MyApplication.periodType) + "_" +  getIndex();
    	  MyApplication.saveFile(getActivity(), response.toString(), filename);
      } 
      progressWheel.setVisibility(View.GONE);
      progressWheel.stopSpinning();
      progressWheel.resetCount();

      
      pendingRequestId = -1;
      
      // Without a prior onRequestStarted the data is stored, but nothing is drawn.
      if (!isLoading) {
          return;
      }

      isLoading = false;

      try {
      	// The achartengine path builds the chart and the list; the WebView path fills the list and
      	// then loads the chart page, which reads the newly stored data.
      	if (!useGoogleCharts)
      	{
	         LinearLayout linearLay = (LinearLayout)rootView.findViewById(R.id.chart);
	         
	         int index = getIndex();
	         MonthlyChartBuilder chartBuilder = new MonthlyChartBuilder(getActivity(), chartDataset);
	         chartView = chartBuilder.createChart(index, getDate());
	         chartDataset = chartBuilder.getChart();
	         if(chartView != null) {
                linearLay.addView(chartView);
 		        chartView.repaint();
	         }
	         
	         updateRefreshItem(false);
         
	         showMinMaxStats();
      	} 
      	else
      	{
      	  showMinMaxStats();
      	  setupWebView();
      	}
      	
      } 
      catch (Exception e) {
         e.printStackTrace();
      }

   } 
   catch (Exception e) {
      e.printStackTrace();
   }
}


@Override
public void onFailure(com.android.volley.VolleyError response) {
	// Cancels any other request with the same tag and clears all loading state before the message
	// is shown.
	MyApplication.getInstance().cancelPendingRequests(Integer.toString(pendingRequestId));
    pendingRequestId = -1;       
    isLoading = false;
    updateRefreshItem(false);
	progressWheel.setVisibility(View.GONE);
	progressWheel.stopSpinning();
	progressWheel.resetCount();

	try {
	  final String errorMsg = response.getMessage();      	
      getActivity().runOnUiThread(new Runnable() {
              public void run() {
            	  // A failure without a message shows the fixed text "Unknown Error".
            	  if (errorMsg == null) {
					 Toast.makeText(getActivity(), "Unknown Error", Toast.LENGTH_LONG).show();
            	  }
            	  else {
					 Toast.makeText(getActivity(), errorMsg, Toast.LENGTH_LONG).show();
            	  }
              }
      });
	}
	catch (Exception e) {
		e.printStackTrace();
	}
}

}
