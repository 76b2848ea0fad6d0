/*
 * Shows fleet statistics for the hosting activity, read from the stats JSON that
 * MyApplication.getStatsResponse() holds. onCreateView picks one of two layouts from
 * DebugFlags.showAllPages. In chart mode, three WebViews load local HTML charts that read their
 * values through ChartBridge, and two three-row lists show incomes and best drivers. Otherwise a
 * PieGraph gets one equal slice per non-zero fleet count, and a three-row fleet list is shown;
 * onResume then animates the slices to the real counts. onCreate has to run first because it sets
 * decimalFactor and slicesEnabled, which the views and the slice mapping read. Taps go to the
 * activity through listener.
 */
package gr.quaribex.app.utaxi;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.echo.holographlibrary.PieGraph;
import com.echo.holographlibrary.PieSlice;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONException;

public class FleetFragment extends Fragment implements Animation.AnimationListener {

	/**
	 * Static, so every instance shares it. onCreateView resets it to false, and the first slice
	 * click sets it to true. Only one slice click per created view reaches the listener.
	 */
	private static boolean sliceClicked;
	/**
	 * One flag per category in the order hired, forHire, closed. It is true only when onCreateView
	 * added a pie slice for that category, and findSliceIndex reads it.
	 */
	private boolean[] slicesEnabled;
	/**
	 * Turns a pie slice index back into a category position (0 hired, 1 forHire, 2 closed). Slices
	 * exist only for non-zero counts, so slice indices skip the disabled categories. With one
	 * slice enabled, its category is returned whatever slice is. With two, the enabled categories
	 * are counted in order: if forHire is zero, slice 1 passes i=0 (x becomes 1), skips i=1, and
	 * returns 2 at i=2. With zero or three slices enabled, slice is returned as it is.
	 */
	private int findSliceIndex(int slice)
	{
		int count = 0;
		int desiredSlice = 0;
		
		for (int i = 0; i < 3; i++)
			if(slicesEnabled[i])
				count++;
		
		if (count == 1)
		{
			for (int i = 0; i < 3; i++)
				if(slicesEnabled[i])
					return i;
		}
		else if (count == 2)
		{
			int x = 0;
			
			for (int i = 0; i < 3; i++)
			{
				if (slicesEnabled[i])
				{
					if (slice == 0)
					{
						if (x == 0)
						{
							desiredSlice = i;
							break;
						}
					}
					else
						if(x == 1)
						{
							desiredSlice = i;
							break;
						}
					x++;
				}
			}
		}
		else
			desiredSlice = slice;

		return desiredSlice;
	}
	
	
    /**
     * Set in onAttach from the hosting activity. Every click and animation callback in this
     * fragment reports through it.
     */
    public IncomesFragment.IncomeListener listener;
    /**
     * Built only in list mode; onResume uses it only when isChartMode is false.
     */
    private PieGraph pieGraph;
    /**
     * hired, forHire and closed are written by onCreate, onCreateView and FleetAdapter.getView, each
     * time from the current stats response.
     */
    private int hired;
    private int forHire;
    private int closed;
    private int total;
    ListView fleetListView;
    FleetAdapter fleetAdapter;
    ListView incomesListView;
    IncomesAdapter incomesAdapter;
    ListView bestDriverListView;
    BestDriverAdapter bestDriverAdapter;
    private TextView totalDataView;
    private ImageView mapImage;
    /**
     * Set from the tapped fleet row and read in onAnimationEnd once the slide animation has
     * finished. Position 3 is the footer row.
     */
    private int selectedPosition;
    /**
     * One Animation object shared by all fleet rows, with this fragment as its listener.
     */
    private Animation slideAnimation;
    /**
     * The three counts in row order (hired, forHire, closed), handed to FleetAdapter.
     */
    List<Integer> fleetCounts = null;
    /**
     * Ten raised to the response's "decimals" value; income amounts are divided by it. For example
     * decimals 2 gives 100, and a raw 12345 shows as 123.45. It stays 1 when decimals is zero or
     * negative, or when it cannot be read.
     */
    private int decimalFactor = 1;
    /**
     * Currency shown in chart titles and returned to the chart pages. It is set in
     * loadIncomeStats.
     */
    private String currency;

    //Chart Variables    
    WebView fleetChartView;
    WebView incomesChartView;
    WebView bestDriverChartView;
    /**
     * The counts the fleet chart page reads through getNum1 to getNum3. They are copied from
     * hired, forHire and closed only in chart mode.
     */
    int hiredCountCopy;
    int forHireCountCopy;
    int closedCountCopy;

  //Incomes
    private String todayTitle = "", monthTitle = "", yearTitle = "";
    /**
     * Chart-mode income values, filled by loadIncomeStats and read only by the ChartBridge
     * getters.
     */
    private double todayAmount = 0, monthAmount = 0, yearAmount = 0;
    private double todayKm = 0, monthKm = 0, yearKm = 0;
    private int todayTrips = 0, monthTrips = 0, yearTrips = 0;
    private String incomesAxisTitle = "";
        
    //BestDriver
    private String bestWeekTitle = "", bestMonthTitle = "", bestYearTitle = "";
    /**
     * Chart-mode best-driver values, filled by loadBestDriverStats and read by the ChartBridge
     * getters.
     */
    private String bestWeekName = "", bestMonthName = "", bestYearName = "";
    private double bestWeekAmount = 0, bestMonthAmount = 0, bestYearAmount = 0;
    private String bestDriverAxisTitle = "";
    
	String textKey1 = "text1", textKey2 = "text2", textKey3 = "text3", textKey4 = "text4", textKey5 = "text5";
	
    /**
     * First taken from the display, then overwritten by the fleet WebView's size when that view
     * exists. The fleet chart reads them through getWidth and getHeight.
     */
    int screenWidth;
    int screenHeight;
    /**
     * Set to true in chart mode and reported to the fleet chart through getIs3D.
     */
    boolean is3D = false;
    
    /**
     * Static and shared across instances. Each onCreateView sets it and onResume reads it.
     */
    private static boolean isChartMode;

    /**
     * Fills the chart-mode income fields for today, this month and this year. Incomes are divided
     * by decimalFactor and distances by 1000, so a dayKm of 15300 becomes 15.3. An exception
     * partway through stops the rest, so fields set earlier keep their new values and later ones
     * keep their old ones.
     */
    private void loadIncomeStats(){
		// Default currency, kept when the response has no "currency" or is null.
		currency = "€";    	
		try {
			currency = MyApplication.getStatsResponse().getString("currency");
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}	

		// Axis label built from two localized strings plus a fixed " - KM".
		incomesAxisTitle = MyApplication.getAppContext().getResources().getString(R.string.incomes) + " - " + 
				           MyApplication.getAppContext().getResources().getString(R.string.trips) + " - KM";

		// Calendar months are zero-based, so MONTH + 1 is passed to getMonthName, which expects 1
		// to 12.
		Calendar cal = Calendar.getInstance();

		//Incomes list
		try {
			Double dayIncome = MyApplication.getStatsResponse().getJSONObject("stat").getDouble("dayIncome") / decimalFactor;
			Double dayKm = MyApplication.getStatsResponse().getJSONObject("stat").getDouble("dayKm") / 1000;
			
			todayTitle = 	MyApplication.getAppContext().getResources().getString(R.string.today) + " " + 
							String.valueOf(cal.get(Calendar.DAY_OF_MONTH))+" "+ getMonthName(cal.get(Calendar.MONTH) + 1) + " ";
			todayAmount = dayIncome; 
			todayTrips = MyApplication.getStatsResponse().getJSONObject("stat").getInt("dayTrips");
			todayKm = dayKm;
			
			
			Double monthIncome = MyApplication.getStatsResponse().getJSONObject("stat").getDouble("monthIncome") / decimalFactor;
			Double monthKm = MyApplication.getStatsResponse().getJSONObject("stat").getDouble("monthKm") / 1000;
			
			monthTitle = 	getMonthName(cal.get(Calendar.MONTH) + 1) + " " + String.valueOf(cal.get(Calendar.YEAR));	
							
			monthAmount = monthIncome;
			monthTrips = MyApplication.getStatsResponse().getJSONObject("stat").getInt("monthTrips");
			this.monthKm = monthKm;
			
			
			Double yearIncome = MyApplication.getStatsResponse().getJSONObject("stat").getDouble("yearIncome") / decimalFactor;
			Double yearKm = MyApplication.getStatsResponse().getJSONObject("stat").getDouble("yearKm") / 1000;
			
			yearTitle = String.valueOf(cal.get(Calendar.YEAR));	
			yearAmount = yearIncome;
			yearTrips = MyApplication.getStatsResponse().getJSONObject("stat").getInt("yearTrips");
			this.yearKm = yearKm;
		}
		catch (Exception e) {
			e.printStackTrace();
		}		
    }
    
  /**
   * Fills the chart-mode best-driver fields for week, month and year, with incomes divided by
   * decimalFactor. The axis title uses currency, so loadIncomeStats has to run first, as it does
   * in onCreateView.
   */
  private void loadBestDriverStats(){
  			    
		try {
			bestDriverAxisTitle = MyApplication.getAppContext().getResources().getString(R.string.incomes) + " (" + currency + " )";
						
			Double weekIncome = MyApplication.getStatsResponse().getJSONObject("stat").getDouble("bestDriverWeekIncome") / decimalFactor;
						
			bestWeekTitle = 	MyApplication.getAppContext().getResources().getString(R.string.week);
			bestWeekName = 		MyApplication.getStatsResponse().getJSONObject("stat").getString("bestDriverWeekName");
			bestWeekAmount = 	weekIncome;
			
			Double monthIncome = MyApplication.getStatsResponse().getJSONObject("stat").getDouble("bestDriverMonthIncome") / decimalFactor;
			
			bestMonthTitle = 	MyApplication.getAppContext().getResources().getString(R.string.month);
			bestMonthName = 	MyApplication.getStatsResponse().getJSONObject("stat").getString("bestDriverMonthName");
			bestMonthAmount = 	monthIncome;
			
			Double yearIncome = MyApplication.getStatsResponse().getJSONObject("stat").getDouble("bestDriverYearIncome") / decimalFactor;
			
			bestYearTitle = 	MyApplication.getAppContext().getResources().getString(R.string.year);
			bestYearName = 		MyApplication.getStatsResponse().getJSONObject("stat").getString("bestDriverYearName");
			bestYearAmount = 	yearIncome;

			}catch (Exception e) {
				e.printStackTrace();
		}
  }
    
    /**
     * Sets the list height to the total height of its items.
     */
    public static void fitListViewHeight(ListView myListView){
        // No adapter means nothing to measure, and the list height is left as it is.
        ListAdapter myListAdapter = myListView.getAdapter();
        if (myListAdapter == null) {
            return;
        }
        //measure every item to get the total height
        int totalHeight = 0;
        // The width is taken from the list's current width but marked UNSPECIFIED, so items are
        // measured without a width limit.
        final int widthSpec = View.MeasureSpec.makeMeasureSpec(myListView.getWidth(), View.MeasureSpec.UNSPECIFIED);
        View listItem = null;
        for (int size = 0, count = myListAdapter.getCount(); size < count; size++) {
            // Passing the previous item back as convertView lets the adapter reuse one view for
            // every measurement instead of inflating one per row.
            listItem = myListAdapter.getView(size, listItem, myListView);
            if (size == 0) {
                // Gives the reused item view layout params before its first measure.
                listItem.setLayoutParams(new ViewGroup.LayoutParams(widthSpec, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            listItem.measure(widthSpec, View.MeasureSpec.UNSPECIFIED);
            totalHeight += listItem.getMeasuredHeight();
        }
        //apply the total height including the dividers
        ViewGroup.LayoutParams prms = myListView.getLayoutParams();
        // Adds one divider between each pair of rows. Three rows of 100 px with 2 px dividers give
        // 300 + 2 × 2 = 304 px.
        prms.height = totalHeight + (myListView.getDividerHeight() * (myListAdapter.getCount() - 1));
        myListView.setLayoutParams(prms);
        myListView.requestLayout();
    }
    
    /**
     * Maps 1 to 12 to a localized month name and returns null for any other value. It uses the
     * fragment's getResources, so the fragment has to be attached.
     */
    private String getMonthName(int i){
    	String month ="";

    	  switch (i) {
    	    case 1:	month = getResources().getString(R.string.January); break;
    	    case 2: month = getResources().getString(R.string.February); break;
    	    case 3: month = getResources().getString(R.string.March); break;
    	    case 4: month = getResources().getString(R.string.April); break;
    	    case 5: month = getResources().getString(R.string.May); break;
    	    case 6: month = getResources().getString(R.string.June); break;
    	    case 7: month = getResources().getString(R.string.July); break;
    	    case 8: month = getResources().getString(R.string.August); break;
    	    case 9: month = getResources().getString(R.string.September); break;
    	    case 10: month = getResources().getString(R.string.October); break;
    	    case 11: month = getResources().getString(R.string.November ) ; break;
    	    case 12: month = getResources().getString(R.string.December); break;
    	    default: return null;
    	  }
    	  
    	  return month;
    }
    
    @Override
    public void onAttach(@SuppressWarnings("deprecation")
    Activity activity) {
        super.onAttach(activity);
        
        try
        {
        	// The host activity has to implement IncomesFragment.IncomeListener. Otherwise the
        	// cast fails and is rethrown with the activity's name in the message.
        	listener = (IncomesFragment.IncomeListener) activity;
        }
        catch(ClassCastException e)
        {
        	throw new ClassCastException(activity.toString() + " must implement OnLiveStatusFragmentListener");
        }
    	    
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // All flags start false. They become true only as pie slices are added in onCreateView.
        slicesEnabled = new boolean[3];
        for (int i = 0; i < 3; i++)
        	slicesEnabled[i] = false;
        
        try {
        	
            // Multiplies by 10 once per decimal. For example decimals 3 gives 1000.
            int decimals = MyApplication.getStatsResponse().getInt("decimals");
            this.decimalFactor = 1;

            if(decimals > 0){

	            for (int i = 0; i < decimals; i++) 
	            {
	            	decimalFactor *= 10;
	            }
            }
            
        } catch (JSONException e) {
            e.printStackTrace();
            // An unreadable "decimals" falls back to no scaling. A null response raises
            // NullPointerException before decimalFactor is reassigned, so it keeps its initial 1.
            decimalFactor = 1;
        }catch (NullPointerException e) {
			e.printStackTrace();
		}      
        
        try {
    		// A failure leaves the counts that were already read. total is recomputed only if all
    		// three reads succeed.
    		hired = MyApplication.getStatsResponse().getJSONObject("stat").getInt("hired");
			forHire = MyApplication.getStatsResponse().getJSONObject("stat").getInt("forHire");
			closed = MyApplication.getStatsResponse().getJSONObject("stat").getInt("closed");
			total = hired + forHire + closed;
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
        
        
        // Makes the fragment receive onOptionsItemSelected, used for the home item.
        setHasOptionsMenu(true);
     
        
    }
    
    /**
     * Javascript Interface
     */
    public class ChartBridge {
    	/**
    	 * ChartBridge is exposed to each chart page as "Android". Every getter returns a field's
    	 * value at the moment of the call, so it reflects whatever loadIncomeStats,
    	 * loadBestDriverStats or onCreateView last wrote. The resource-string getters go through
    	 * getActivity(), so they need the fragment to be attached.
    	 */
    	@JavascriptInterface
        public String get_chart_fleet_title() {
            return getActivity().getResources().getString(R.string.chart_title_fleet);
        }
    	
    	@JavascriptInterface
        public String get_chart_incomes_title() {
            return getActivity().getResources().getString(R.string.chart_title_incomes);
        }
    	
    	@JavascriptInterface
        public String get_chart_bestdriver_title() {
            return getActivity().getResources().getString(R.string.chart_title_bestdriver);
        }
    	
        @JavascriptInterface
        public String get_chart_axis_trips() {
            return getActivity().getResources().getString(R.string.chart_axis_trips);
        }
        
        @JavascriptInterface
        public String get_chart_axis_incomes() {
            return getActivity().getResources().getString(R.string.chart_axis_incomes);
        }        
        
        @JavascriptInterface
        public double get_month_amount() {
            // Income values are already divided by decimalFactor.
            return monthAmount;
        }
        

      @JavascriptInterface
      public double get_today_amount() {
          return todayAmount;
      }
      
      @JavascriptInterface
      public double get_year_amount() {
          return yearAmount;
      }
        
      
      @JavascriptInterface
      public double get_month_km() {
          // Distance values are already divided by 1000.
          return monthKm;
      }
      

    @JavascriptInterface
    public double get_today_km() {
        return todayKm;
    }
    
    @JavascriptInterface
    public double get_year_km() {
        return yearKm;
    }
      
      
      @JavascriptInterface
      public String get_month_title() {
          return monthTitle;
      }
      

    @JavascriptInterface
    public String get_today_title() {
        return todayTitle;
    }
    
    @JavascriptInterface
    public String get_year_title() {
        return yearTitle;
    }
      
    
    @JavascriptInterface
    public int get_month_trips() {
        return monthTrips;
    }
    

  @JavascriptInterface
  public int get_today_trips() {
      return todayTrips;
  }
  
  @JavascriptInterface
  public int get_year_trips() {
      return yearTrips;
  }
    
    @JavascriptInterface
    public String get_currency() {
        // The currency loadIncomeStats read, or its default.
        return currency;
    }
    
    @JavascriptInterface 
    public String get_incomes_v_axis() {
        return incomesAxisTitle;
    }
    
    @JavascriptInterface
    public String get_best_driver_month() {
        return bestMonthName;
    }
    

  @JavascriptInterface
  public String get_best_driver_week() {
      return bestWeekName;
  }
  
  @JavascriptInterface
  public String get_best_driver_year() {
      return bestYearName;
  }
    
  
  /**
   * Returns the best driver's month income amount, despite the _km suffix; the week and year
   * versions below do the same.
   */
  @JavascriptInterface
  public double get_best_driver_month_km() {
      return bestMonthAmount;
  }
  

@JavascriptInterface
public double get_best_driver_week_km() {
    return bestWeekAmount;
}

@JavascriptInterface
public double get_best_driver_year_km() {
    return bestYearAmount;
}
    
  
  @JavascriptInterface
  public String get_best_driver_month_title() {
      return bestMonthTitle;
  }
  

@JavascriptInterface
public String get_best_driver_week_title() {
  return bestWeekTitle;
}

@JavascriptInterface
public String get_best_driver_year_title() {
  return bestYearTitle;
}
    
  
  @JavascriptInterface
  public String get_best_driver_v_axis() {
	    return bestDriverAxisTitle;
	}
	


		//For 3 pies
	  		@JavascriptInterface
            public int getWidth() {
	  			return screenWidth;
            }
	  		
	  		@JavascriptInterface
            public int getHeight() {
	  			return screenHeight;
            }
	  		
	  		/**
	  		 * Labels for the three fleet categories, in the same order as getNum1 to getNum3.
	  		 */
	  		@JavascriptInterface
            public String getString1() {
	  			return getActivity().getResources().getString(R.string.tab_taxis_all);
            }
	  		
	  		@JavascriptInterface
            public String getString2() {
	  			return getActivity().getResources().getString(R.string.tab_taxis_active);
            }
	  		
	  		@JavascriptInterface
            public String getString3() {
	  			return getActivity().getResources().getString(R.string.tab_taxis_closed);
            }
	  		
	  		/**
	  		 * Counts copied in chart mode from hired, forHire and closed.
	  		 */
	  		@JavascriptInterface
            public int getNum1() {
	  			return hiredCountCopy;
            }
	  		
	  		@JavascriptInterface
            public int getNum2() {
	  			return forHireCountCopy;
            }
	  		
	  		@JavascriptInterface
            public int getNum3() {
	  			return closedCountCopy;
            }
	  		
	  		@JavascriptInterface
            public boolean getIs3D() {
	  			return is3D;
            }
	  		
    }

    
    @SuppressLint({ "SetJavaScriptEnabled", "InflateParams" })
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {    	
    	
		// The preference only sets DebugFlags.showMonitoring. The chart or list layout is chosen by
		// DebugFlags.showAllPages below.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// Read on every view creation, so a changed preference takes effect the next time the view
		// is built.
		DebugFlags.showMonitoring = prefs.getBoolean("googleCharts", false);

			
		View rootView = null;
		
		// Chart mode also makes onResume skip the pie animation, through isChartMode.
		if(DebugFlags.showAllPages)
		{
			isChartMode = true;
			// This layout has to contain the list ids pageIncomes_listview2 and
			// pagebestdriver_listview, which are used without null checks further down.
			rootView = inflater.inflate(MyApplication.getAppContext().getResources().getLayout(R.layout.fragment_page_fleet_new), container, false);
			fleetChartView = (WebView) rootView.findViewById(R.id.web);
			incomesChartView = (WebView) rootView.findViewById(R.id.web_2);
			bestDriverChartView = (WebView) rootView.findViewById(R.id.web_3);
			
			//Screen size
			Display display = getActivity().getWindowManager().getDefaultDisplay();    
			// These Display methods return the whole display size in pixels.
			screenWidth = display.getWidth();
			screenHeight = display.getHeight();


			
			//////////////Fleet webview
			if(fleetChartView!=null){
			screenWidth = fleetChartView.getWidth();
			screenHeight = fleetChartView.getHeight();
					 
			// JavaScript has to be enabled for the chart page to run and to call the bridge.
			fleetChartView.getSettings().setJavaScriptEnabled(true);		
			// Each WebView gets its own ChartBridge, but all of them read the same fragment
			// fields.
			fleetChartView.addJavascriptInterface(new ChartBridge(), "Android");			
			fleetChartView.loadUrl("file:///android_asset/chart_fleet_status.html");
			// Loads every navigated URL in the same WebView and returns true, so links stay inside
			// the chart view.
			fleetChartView.setWebViewClient(new WebViewClient() {			   
			    @Override public boolean shouldOverrideUrlLoading(WebView view, String url) {
			        view.loadUrl(url);
			        return true;
			    }
			});
			
	    	fleetChartView.setOnTouchListener(new View.OnTouchListener() {
	        @Override
	        public boolean onTouch(View view, MotionEvent motionEvent) {
	            // Consumes move events so dragging does not scroll or pan the chart, while down
	            // and up events still reach the page.
	            return (motionEvent.getAction() == MotionEvent.ACTION_MOVE);
	        }
	    });
			}

			
			/////////////Incomes webview
			if(incomesChartView!=null){
				
			// Set up the same way as the fleet view, but loads the incomes chart page.
			incomesChartView.getSettings().setJavaScriptEnabled(true);		
			incomesChartView.addJavascriptInterface(new ChartBridge(), "Android");			
			incomesChartView.loadUrl("file:///android_asset/chart_incomes.html");
			incomesChartView.setWebViewClient(new WebViewClient() {
			    @Override public boolean shouldOverrideUrlLoading(WebView view, String url) {
			        view.loadUrl(url);
			        return true;
			    }
			});
			
	    	incomesChartView.setOnTouchListener(new View.OnTouchListener() {
	        @Override
	        public boolean onTouch(View view, MotionEvent motionEvent) {
	            return (motionEvent.getAction() == MotionEvent.ACTION_MOVE);
	        }
	    	});	
				
			}

			/////////////BestDriver webview		
			if(bestDriverChartView!=null){
				
			// Set up the same way as the fleet view, but loads the best-driver chart page.
			bestDriverChartView.getSettings().setJavaScriptEnabled(true);		
			bestDriverChartView.addJavascriptInterface(new ChartBridge(), "Android");			
			bestDriverChartView.loadUrl("file:///android_asset/chart_best_driver.html");
			bestDriverChartView.setWebViewClient(new WebViewClient() {
			    @Override public boolean shouldOverrideUrlLoading(WebView view, String url) {
			        view.loadUrl(url);
			        return true;
			    }
			});
			
	    	bestDriverChartView.setOnTouchListener(new View.OnTouchListener() {
	        @Override
	        public boolean onTouch(View view, MotionEvent motionEvent) {
	            return (motionEvent.getAction() == MotionEvent.ACTION_MOVE);
	        }
	    	});				
			}

		
		}
		else{
		isChartMode = false;
			// List layout; it has to contain piegraph, pagefleet_listview, imageViewMap and
			// textViewTotalData.
			rootView = inflater.inflate(MyApplication.getAppContext().getResources().getLayout(R.layout.fragment_page_fleet), container, false);
		}
        
    	//Fleet Status
        try {
    		// Counts are read again here so this view reflects the response at the time it is
    		// created, not only what onCreate read.
    		hired = MyApplication.getStatsResponse().getJSONObject("stat").getInt("hired");
			forHire = MyApplication.getStatsResponse().getJSONObject("stat").getInt("forHire");
			closed = MyApplication.getStatsResponse().getJSONObject("stat").getInt("closed");
			total = hired + forHire + closed;
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
        
        // Re-enables slice clicks for the new view. Because the flag is static, this also affects
        // other instances.
        sliceClicked = false;
        
        ListView lv;
        AdapterView.OnItemClickListener onItemClickListener;
		
		if(isChartMode){
			
			//Charts
			hiredCountCopy = hired;
			forHireCountCopy = forHire;
			closedCountCopy = closed;
			is3D = true;
			
			// loadIncomeStats sets currency, which loadBestDriverStats puts into its axis title,
			// so the order matters.
			loadIncomeStats();
			loadBestDriverStats();
			
			//Incomes & BestDriver list views
	        incomesListView = (ListView) rootView.findViewById(R.id.pageIncomes_listview2);
	        bestDriverListView = (ListView) rootView.findViewById(R.id.pagebestdriver_listview);
	        incomesAdapter = new IncomesAdapter(getActivity());
	        bestDriverAdapter = new BestDriverAdapter(getActivity());
	        // Both adapters always report three rows and read the stats response when each row is
	        // drawn.
	        incomesListView.setAdapter(incomesAdapter);
	        bestDriverListView.setAdapter(bestDriverAdapter);

	        //Fit lists to their content
	        fitListViewHeight(bestDriverListView);	
	        fitListViewHeight(incomesListView);	
	        
	        incomesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	            public void onItemClick(AdapterView<?> parent, View view, int position,   long id) {
	            	// An incomes row tap passes its row position (0 today, 1 month, 2 year) to the
	            	// activity.
	            	listener.onItemClicked(position);		  	  
	            }
	        });
	        
	        
	    	// lv and onItemClickListener are picked per mode and attached once after the branch.
	    	lv = bestDriverListView;
	        onItemClickListener = new AdapterView.OnItemClickListener() {
	            public void onItemClick(AdapterView<?> parent, View view, int position,  long id) {
	            	// A best-driver row tap is reported with the constant 3 and the row position
	            	// (0 week, 1 month, 2 year).
	            	listener.onFirstAction(3,position);		  	  
	            }
	        };			
			
		}
		else 
		{		
			//Pie Chart
			try {
				Resources resources = this.getResources();
	
				// populate graph
	
				pieGraph = (PieGraph) rootView.findViewById(R.id.piegraph);
				// Reused for the first slice only; each later slice gets a new PieSlice.
				PieSlice slice = new PieSlice();
				// Zero counts get no slice, which shifts the slice indices. findSliceIndex undoes
				// that shift using slicesEnabled.
				if (hired != 0) 
				{
					slicesEnabled[0] = true;
					// first slice
					slice.setColor(resources.getColor(R.color.red));
					slice.setSelectedColor(resources.getColor(R.color.transparent_orange));
					// All slices start at 1, so they look equal until onResume animates them to
					// the real counts.
					slice.setValue(1f);
					// onResume matches the values "1", "2" and "3" from each slice to choose hired,
					// forHire or closed, so these strings must stay in step with that code.
					slice.setTitle(String.valueOf(1));
					
					pieGraph.addSlice(slice);
				}
	
				if (forHire != 0) 
				{
					slicesEnabled[1] = true;
					// Fresh object so the hired slice is not changed. The same holds for the
					// closed slice.
					slice = new PieSlice();
					slice.setColor(resources.getColor(R.color.green_light));
					slice.setValue(1f);
					slice.setTitle(String.valueOf(2));
					
					pieGraph.addSlice(slice);
				}
	
				if (closed != 0) 
				{
					slicesEnabled[2] = true;
					slice = new PieSlice();
					slice.setColor(resources.getColor(R.color.nav_drawer_image));
					slice.setValue(1f);
					slice.setTitle(String.valueOf(3));
					
					pieGraph.addSlice(slice);
				}
				
				// Background image decoded from a numeric resource id.
				Bitmap bm = BitmapFactory.decodeResource(this.getResources(), 2131230924);
				pieGraph.setBackgroundBitmap(bm);
				pieGraph.setClickable(false);
				// Only the first slice click per view creation is reported, with the slice index
				// mapped to its category.
				pieGraph.setOnSliceClickedListener(new PieGraph.OnSliceClickedListener(){
	
					@Override
					public void onClick(int index) {
						if (!sliceClicked)
						{
							listener.onSliceSelected(findSliceIndex(index));
							sliceClicked = true;
						}
					}
				});
				
				
			} catch (Exception e) {
				// Any failure while building the pie is only logged, and the rest of the view is
				// still set up.
				e.printStackTrace();
			}
			
	        fleetListView = (ListView) rootView.findViewById(R.id.pagefleet_listview);
	
	        // The footer is inflated without a parent and then added to the list, where it becomes
	        // row position 3.
	        LinearLayout m_FooterLayout = (LinearLayout) inflater.inflate(MyApplication.getAppContext().getResources().getLayout(R.layout.list_page_fleet_footer_view), null);
	        mapImage = (ImageView) m_FooterLayout.findViewById(R.id.imageViewMap);
	        // Added before setAdapter, since older ListView versions reject a footer added after
	        // an adapter is set.
	        fleetListView.addFooterView(m_FooterLayout);
	
	        // Replaces the footer reference with the view found under the same id in rootView; the
	        // click listener is attached to this one.
	        mapImage = (ImageView) rootView.findViewById(R.id.imageViewMap);
	        totalDataView = (TextView) rootView.findViewById(R.id.textViewTotalData);
	        // Appends the sum of the three counts to the label's existing text.
	        totalDataView.append(" " + String.valueOf(total));
	
	        fleetCounts = new ArrayList<Integer>();
	        fleetCounts.add(hired);
	        fleetCounts.add(forHire);
	        fleetCounts.add(closed);
	
	        fleetAdapter = new FleetAdapter(getActivity(),fleetCounts);
	        fleetListView.setAdapter(fleetAdapter);
	        slideAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.sequential);
	        // The fragment's onAnimationEnd reports the row tap only after the slide has finished.
	        slideAnimation.setAnimationListener(this);
	
	
	        mapImage.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View v) {
	            	// Map image taps are reported as the action pair (2, -1), the same pair
	            	// onAnimationEnd sends for the footer row.
	            	listener.onSecondAction(2,-1);
	            }
	
	        });
	
	        
	    	lv = fleetListView;
	        onItemClickListener = new AdapterView.OnItemClickListener() {
	            public void onItemClick(AdapterView<?> parent, View view, int position,   long id) {
	
	            	// Starts the shared slide animation on the tapped row. Position 3 is the
	            	// footer.
	            	view.startAnimation(slideAnimation);
	
	            	// Recorded so onAnimationEnd knows which row was tapped.
	            	selectedPosition = position;	
	    			
	            }
	        };	        
		}
		
	       lv.setOnItemClickListener(onItemClickListener);
		
		
	
	    //load action bar title
		try 
		{
			// The title is set only when the container is not R.id.vpPager and getArguments() is non-null. An
			// options_number outside the titles array, or a null container, ends up in the catch
			// and is only logged.
			if(container.getId() != R.id.vpPager && getArguments()!=null){
		        // options_number indexes drawer_options_array_titles. A missing key gives 0, the
		        // first title.
		        int options = getArguments().getInt("options_number");
		        String titles[] = getResources().getStringArray(R.array.drawer_options_array_titles);
		        String title = titles[options];      

		        getActivity().setTitle(title);      

		        
			}
		} catch (Exception e) 
		{
			e.printStackTrace();
		} 
        
        return rootView;
    }


  /**
   * Draws three fixed rows (hired, forHire, closed), each with an icon, a label, the count and a
   * progress bar against the total.
   */
  public class FleetAdapter extends BaseAdapter {
        private Context context;
      
        public FleetAdapter(Context context, List<Integer> listArray) {
            this.context = context;
        }

        /**
         * Always three rows; the footer added to the list is not counted here.
         */
        public int getCount() {
            return 3;
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return 0;
        }


        private class FleetHolder {
            public TextView typeLabel;

			public TextView dataLabel;
			public ProgressBar progressBar;
            public ImageView carImage;

        }

        /**
         * Reuses convertView through its FleetHolder tag, then fills the row for the given
         * position. Each call reads the counts again from the stats response and writes them into
         * the fragment's fields.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            FleetHolder holder = null;
            try {
                if (convertView == null) {
                    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    convertView = inflater.inflate(MyApplication.getAppContext().getResources().getLayout(R.layout.list_item_page_fleet), parent, false);
                    holder = new FleetHolder();

                    holder.typeLabel = (TextView) convertView.findViewById(R.id.textViewType);
                    holder.dataLabel = (TextView) convertView.findViewById(R.id.textViewData);
                    // Text size is 34 for every row; the position 0 branch sets it again.
                    holder.dataLabel.setTextSize(34);
                    holder.carImage = (ImageView) convertView.findViewById(R.id.car_image);
                    holder.progressBar = (ProgressBar) convertView.findViewById(R.id.progressBar_22);
                   
                    convertView.setTag(holder);
                } else {
                    holder = (FleetHolder) convertView.getTag();
                }

                // Writes the fragment's fields, so onResume's pie goals use the counts of the last
                // row drawn.
                hired = MyApplication.getStatsResponse().getJSONObject("stat").getInt("hired");
				forHire = MyApplication.getStatsResponse().getJSONObject("stat").getInt("forHire");
				closed = MyApplication.getStatsResponse().getJSONObject("stat").getInt("closed");
				total = hired + forHire + closed;
				
			 	if (position == 0) {
		                holder.carImage.setImageResource(2131230971);
		               
		                holder.typeLabel.setText(context.getResources().getString(R.string.tab_taxis_all));
		               
		                holder.dataLabel.setText(String.valueOf(MyApplication.getStatsResponse().getJSONObject("stat").getInt("hired")));
		              
		                holder.dataLabel.setTextSize(34);
		                
		                // Each row's progress is its own count out of total. For example hired 3
		                // of total 10 fills 30%.
		                holder.progressBar.setProgress(hired);
		                
		            } else if (position == 1) {
		                holder.carImage.setImageResource(2131230969);
		                
		                holder.typeLabel.setText(context.getResources().getString(R.string.tab_taxis_active));
		               
		                holder.dataLabel.setText(String.valueOf( MyApplication.getStatsResponse().getJSONObject("stat").getInt("forHire")));
		              
		                holder.progressBar.setProgress(forHire);
		            } else if (position == 2) {
		                holder.carImage.setImageResource(2131230965);
		                
		                holder.typeLabel.setText(context.getResources().getString(R.string.tab_taxis_closed));
		               
		                holder.dataLabel.setText(String.valueOf( MyApplication.getStatsResponse().getJSONObject("stat").getInt("closed")));
		              
		                holder.progressBar.setProgress(closed);
                }
             
			 	// Applied for every row, so all three bars share the same maximum.
			 	holder.progressBar.setMax(total);

                return convertView;
            } catch (Exception e) {
                // On failure show at least the icon and the label of the row
                if (position == 0) {
                    holder.carImage.setImageResource(2131230971);
                    holder.typeLabel.setText(context.getResources().getString(R.string.tab_taxis_all));
                } else if (position == 1) {
                    holder.carImage.setImageResource(2131230969);
                    holder.typeLabel.setText(context.getResources().getString(R.string.tab_taxis_active));
                } else if (position == 2) {
                    holder.carImage.setImageResource(2131230965);
                    holder.typeLabel.setText(context.getResources().getString(R.string.tab_taxis_closed));
                }
                return convertView;
            }
        }

      }

/**
 * Runs after the slide animation started by a row tap. The footer (position 3) sends the same pair
 * as a map tap. Rows 0 to 2 are sent to onValueAction with the constant 4.
 */
@Override
public void onAnimationEnd(Animation animation) {
	if (selectedPosition == 3)
		listener.onSecondAction(2,-1);
	else
		listener.onValueAction(4,selectedPosition);
	
}

@Override
public void onAnimationRepeat(Animation animation) {
	
}

	@Override
	public void onAnimationStart(Animation animation) {
		
	}
	
/**
 * Draws three fixed income rows for today, this month and this year, read from the stats response
 * each time a row is drawn.
 */
public class IncomesAdapter extends BaseAdapter {
    private Context context;

    public IncomesAdapter(Context context) {
        this.context = context;
    }

    public int getCount() {
    	return 3;
    }

    public Object getItem(int position) {
        return null;
    }

    public long getItemId(int position) {
        return 0;
    }


    private class IncomesHolder {
        public ImageView moneyIcon;
      
        	public TextView incomeTitle;
            public TextView incomeSum;
            public TextView incomeAmount;            
            public TextView tripsLabel;
            public TextView kmLabel;
            public TextView tripsValue;
            public TextView kmValue;
    }

    /**
     * Reuses convertView through its IncomesHolder tag. Any exception is logged, and the row comes
     * back as filled up to that point.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        IncomesHolder holder;
        try {
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(MyApplication.getAppContext().getResources().getLayout(R.layout.list_item_page_incomes), parent, false);
                
                holder = new IncomesHolder();
                
                holder.incomeTitle = (TextView) convertView.findViewById(R.id.textViewIncome_Title);
                
                holder.incomeSum = (TextView) convertView.findViewById(R.id.textViewIncome_Sum);
                
                holder.incomeAmount = (TextView) convertView.findViewById(R.id.textViewIncome_amount);
                
                holder.tripsLabel = (TextView) convertView.findViewById(R.id.textViewIncome_Trips);
                
                holder.tripsValue = (TextView) convertView.findViewById(R.id.textViewIncome_Trips_value);
                
                holder.kmLabel = (TextView) convertView.findViewById(R.id.textViewIncome_KM);
                
                holder.kmValue = (TextView) convertView.findViewById(R.id.textViewIncome_KM_value);

                holder.moneyIcon = (ImageView) convertView.findViewById(R.id.imageViewMoney);
                
                convertView.setTag(holder);
            } else {
                holder = (IncomesHolder) convertView.getTag();
            }  
            
            // A local currency read again for each row, separate from the fragment field; the
            // default stays if reading fails.
            String currency = "€";
    		
           		try {
           			currency = MyApplication.getStatsResponse().getString("currency");
           		} catch (JSONException e) {
           			e.printStackTrace();
           		} catch (NullPointerException e) {
           			e.printStackTrace();
           		}
            
            	// getMonthName gets MONTH + 1 because Calendar months start at 0.
            	Calendar cal = Calendar.getInstance();
                if (position == 0) {
                	holder.moneyIcon.setImageResource(2131230940);
                	
                	//Todays Income
                	Double todayIncome = MyApplication.getStatsResponse().getJSONObject("stat").getDouble("dayIncome") / decimalFactor;
                	// Divided by 1000 before formatting, so 15300 shows as 15.3.
                	Double todayKm = MyApplication.getStatsResponse().getJSONObject("stat").getDouble("dayKm") / 1000;
                    	
                	holder.incomeTitle.setText(MyApplication.getAppContext().getResources().getString(R.string.today) + " " + 
                							String.valueOf(cal.get(Calendar.DAY_OF_MONTH))+" "+ getMonthName(cal.get(Calendar.MONTH) + 1) + " ");
                    
                	holder.incomeSum.setText(MyApplication.getAppContext().getResources().getString(R.string.page_total_income));
                    
                    holder.incomeAmount.setText(String.valueOf( MyApplication.getStatsResponse().getJSONObject("stat").getDouble("dayIncome") / decimalFactor) + " " + currency);
                    // The formatted amount is the one left in the view.
                    holder.incomeAmount.setText(FormatUtils.formatNumber(todayIncome) + " " + currency); 
                                        
                    holder.tripsLabel.setText(MyApplication.getAppContext().getResources().getString(R.string.page_trips) + " ");
                  
                    holder.tripsValue.setText(Integer.toString( MyApplication.getStatsResponse().getJSONObject("stat").getInt("dayTrips")));
                    
                    holder.kmLabel.setText(MyApplication.getAppContext().getResources().getString(R.string.page_km) + " ");
                    holder.kmValue.setText(FormatUtils.formatNumber(todayKm));                    
                    

                } else if (position == 1) {
                	
                	// Month row: income divided by decimalFactor and distance by 1000, titled with
                	// month name and year.
                	Double monthIncome = MyApplication.getStatsResponse().getJSONObject("stat").getDouble("monthIncome") / decimalFactor;
                	Double monthKm = MyApplication.getStatsResponse().getJSONObject("stat").getDouble("monthKm") / 1000;
                	holder.incomeTitle.setText(getMonthName(cal.get(Calendar.MONTH) + 1) + " " + 
                			String.valueOf(cal.get(Calendar.YEAR)) + " ");
                	holder.moneyIcon.setImageResource(2131230940);

                	holder.incomeSum.setText(MyApplication.getAppContext().getResources().getString(R.string.page_total_income));
              
                    holder.incomeAmount.setText(FormatUtils.formatNumber(monthIncome) + " " + currency);
                 
                    holder.tripsLabel.setText(MyApplication.getAppContext().getResources().getString(R.string.page_trips) + " ");
                    holder.tripsValue.setText(Integer.toString( MyApplication.getStatsResponse().getJSONObject("stat").getInt("monthTrips")));
                    
                    holder.kmLabel.setText(MyApplication.getAppContext().getResources().getString(R.string.page_km) + " ");
                    holder.kmValue.setText(FormatUtils.formatNumber(monthKm));  
                    
                } else if (position == 2) {
                	
                	// Year row: the same scaling, titled with the year only.
                	Double yearIncome = MyApplication.getStatsResponse().getJSONObject("stat").getDouble("yearIncome") / decimalFactor;
                	Double yearKm = MyApplication.getStatsResponse().getJSONObject("stat").getDouble("yearKm") / 1000;
                	
                	holder.incomeTitle.setText(String.valueOf(cal.get(Calendar.YEAR)) + " ");
                	
                	holder.moneyIcon.setImageResource(2131230940);

                	holder.incomeSum.setText(MyApplication.getAppContext().getResources().getString(R.string.page_total_income));
              
                    holder.incomeAmount.setText(FormatUtils.formatNumber(yearIncome) + " " + currency);
                  
                    holder.tripsLabel.setText(MyApplication.getAppContext().getResources().getString(R.string.page_trips) + " ");
                    holder.tripsValue.setText(Integer.toString( MyApplication.getStatsResponse().getJSONObject("stat").getInt("yearTrips")));
                    
                    holder.kmLabel.setText(MyApplication.getAppContext().getResources().getString(R.string.page_km) + " ");
                    holder.kmValue.setText(FormatUtils.formatNumber(yearKm));  
                }

            return convertView;
        } catch (Exception e) {
            e.printStackTrace();
            return convertView;
        }
    }

  }

/**
 * Draws three fixed best-driver rows for week, month and year, each with name, income and
 * currency. Values are read from the stats response each time a row is drawn.
 */
public class BestDriverAdapter extends BaseAdapter {
    private Context context;

    public BestDriverAdapter(Context context) {
        this.context = context;
    }

    public int getCount() {
    	return 3;
    }

    public Object getItem(int position) {
        return null;
    }

    public long getItemId(int position) {
        return 0;
    }


    private class BestDriverHolder {
		public TextView driverTitle;
        public TextView driverName;
    	public TextView incomeLabel;
        public TextView incomeValue;
        public ImageView cupImage;

    }

    /**
     * Reuses convertView through its BestDriverHolder tag. Any exception is logged, and the row
     * comes back as filled up to that point.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
    	BestDriverHolder holder;
        try {
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(MyApplication.getAppContext().getResources().getLayout(R.layout.list_item_page_best_driver), parent, false);
                
                holder = new BestDriverHolder();
                
                holder.driverTitle = (TextView) convertView.findViewById(R.id.textViewDriver_Title);
                holder.driverName = (TextView) convertView.findViewById(R.id.textViewdriver_name);
                // The label view is found under the id textViewIncome_amount within the
                // best-driver row layout.
                holder.incomeLabel = (TextView) convertView.findViewById(R.id.textViewIncome_amount);
                
                holder.incomeValue = (TextView) convertView.findViewById(R.id.textViewIncome_amount_value);
                holder.cupImage = (ImageView) convertView.findViewById(R.id.imageViewCup);
             
                convertView.setTag(holder);
            } else {
                holder = (BestDriverHolder) convertView.getTag();
            }
            
            String currency = "€";
    		
           		try {
           			currency = MyApplication.getStatsResponse().getString("currency");
           		} catch (JSONException e) {
           			e.printStackTrace();
           		} catch (NullPointerException e) {
           			e.printStackTrace();
           		}
            

            if (position == 0) {

				// Week row: income divided by decimalFactor, shown with the name from
				// bestDriverWeekName.
				Double bestWeekIncome = MyApplication.getStatsResponse().getJSONObject("stat").getDouble("bestDriverWeekIncome") / decimalFactor;
                
                holder.driverTitle.setText(context.getResources().getString(R.string.driver_week_title));
               
                holder.driverName.setText(MyApplication.getStatsResponse().getJSONObject("stat").getString("bestDriverWeekName"));               
                
                holder.incomeLabel.setText(context.getResources().getString(R.string.driver_incomes) + " ");
              
                holder.incomeValue.setText(FormatUtils.formatNumber(bestWeekIncome) + " " + currency);
                
                holder.cupImage.setImageResource(2131230911);
                
            } else if (position == 1) {
            	
				// Month row, built the same way from the month keys.
				Double bestMonthIncome = MyApplication.getStatsResponse().getJSONObject("stat").getDouble("bestDriverMonthIncome") / decimalFactor;
                
            	holder.driverTitle.setText(context.getResources().getString(R.string.driver_month_title));
               
				holder.driverName.setText(MyApplication.getStatsResponse().getJSONObject("stat").getString("bestDriverMonthName"));      

                holder.incomeLabel.setText(context.getResources().getString(R.string.driver_incomes) + " ");                
                
                holder.incomeValue.setText(FormatUtils.formatNumber(bestMonthIncome) + " " + currency);
                
                holder.cupImage.setImageResource(2131230911);
                
            } else if (position == 2) {
            	
				// Year row, built the same way from the year keys.
				Double bestYearIncome = MyApplication.getStatsResponse().getJSONObject("stat").getDouble("bestDriverYearIncome") / decimalFactor;
                
            	holder.driverTitle.setText(context.getResources().getString(R.string.driver_year_title));
               
				holder.driverName.setText(MyApplication.getStatsResponse().getJSONObject("stat").getString("bestDriverYearName"));

                holder.incomeLabel.setText(context.getResources().getString(R.string.driver_incomes) + " ");
                
                holder.incomeValue.setText(FormatUtils.formatNumber(bestYearIncome) + " " + currency);
                holder.cupImage.setImageResource(2131230911);
            }

            return convertView;
        } catch (Exception e) {
            e.printStackTrace();
            return convertView;
        }
    }

  }

  @Override
public boolean onOptionsItemSelected(MenuItem item) {
	// The home item triggers onBackPressed on getActivity(). Other items are passed to
	// super.onOptionsItemSelected.
	switch (item.getItemId())
	{
	case android.R.id.home:
			getActivity().onBackPressed();
			return true;
	default:
			return super.onOptionsItemSelected(item);

	}
}
  
  
  /**
   * Returns a listener whose four callbacks do nothing. onResume passes it to
   * pieGraph.setAnimationListener.
   */
  @TargetApi(12)
	public Animator.AnimatorListener createEmptyAnimatorListener() {
        return new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {  }

            @Override
            public void onAnimationEnd(Animator animator) {  }

            @Override
            public void onAnimationCancel(Animator animator) {   }

            @Override
            public void onAnimationRepeat(Animator animator) {   }
        };
	}

  @Override
  public void onResume() {
      super.onResume();
	  // Only list mode has a pieGraph to animate. In chart mode nothing beyond super.onResume
	  // runs.
	  if(!isChartMode)
	  {
		  for (PieSlice slice : pieGraph.getSlices()) 
		  {
				// Finds each slice's category by the title onCreateView gave it. As regexes, the
				// single digits match only themselves.
				if(slice.getTitle().matches(String.valueOf(1)))
					slice.setGoalValue(hired);
				else if(slice.getTitle().matches(String.valueOf(2)))
					slice.setGoalValue(forHire);
				else if(slice.getTitle().matches(String.valueOf(3)))
					slice.setGoalValue(closed);
		  }
		  
		  // Slices move from their starting value of 1 to the counts over 1500 ms with ease-in-out
		  // timing.
		  pieGraph.setDuration(1500);
		  pieGraph.setInterpolator(new AccelerateDecelerateInterpolator());
		  pieGraph.setAnimationListener(createEmptyAnimatorListener());
		  
		  // Runs on every resume, so the counts last stored in hired, forHire and closed are
		  // animated in again.
		  pieGraph.animateToGoalValues();
	  }
  }
}
