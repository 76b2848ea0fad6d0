package gr.quaribex.app.utaxi;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows day, month and year income totals from MyApplication.getStatsResponse(). The host activity
 * must implement IncomeListener.
 */
public class IncomesFragment extends Fragment {
	public IncomeListener listener;
	IncomeSummaryAdapter adapter;
	ListView listView;
	
	// Divisor (10^decimals) used to convert raw amounts to whole units
	private int divisor; 

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// Fails at attach time when the host does not implement IncomeListener, rather than on
			// the first click.
			listener = (IncomeListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + 
					" must implement OnPageOverviewFragmentListener");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
				
			try {
				int decimals;
				
				// Amounts arrive scaled by 10^decimals. Decimals 2 gives divisor 100, so a raw
				// 1234 shows as 12.34. Zero or negative decimals leave the divisor at 1.
				decimals = MyApplication.getStatsResponse().getInt("decimals");
				divisor = 1;
			if (decimals > 0) {
				for (int i = 0 ; i < decimals; i++) {
					divisor = divisor * 10;
					}
				}
			} catch (JSONException e) {
					
				// A missing or non-integer decimals field shows amounts unscaled.
				divisor= 1;
				e.printStackTrace();
					
				} catch (NullPointerException e) {
				divisor= 1;
					
				e.printStackTrace();
					
				}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View rootView = inflater.inflate(MyApplication.getAppContext().getResources().getLayout(R.layout.fragment_page_incomes), 
				container, false);

        listView = (ListView) rootView.findViewById(R.id.pageIncomes_listview);
        adapter  = new IncomeSummaryAdapter(getActivity());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {           
    		@Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
    			// Passes the row position boxed as an Integer: 0 for day, 1 for month, 2 for year.
    			listener.onItemClicked(position);
            }
        });
		try {
			// The title is set only outside vpPager and when getArguments() is non-null. A missing
			// options_number reads as 0. A null container or an index past the titles array ends
			// in the catch and leaves the title unchanged.
			if ( (container.getId() != R.id.vpPager) && (this.getArguments() != null ) ) {
			int position = this.getArguments().getInt("options_number");

			String[] heading = MyApplication.getAppContext().getResources().getStringArray(R.array.drawer_options_array_titles);
			String title =  heading[position];
		    getActivity().setTitle(title);
			}
		} catch (Exception e) {
			e.printStackTrace();
			
			}

		return rootView;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the home item is handled here; every other id goes to the superclass.
		if (item.getItemId() != android.R.id.home) {
			return super.onOptionsItemSelected(item);
		}
		getActivity().onBackPressed();
		return true;
	}
	
    /**
     * Adapter for the income listview.
     */
    public class IncomeSummaryAdapter extends BaseAdapter 	    {

		private Context context;

		public IncomeSummaryAdapter(Context context) {
			super();
			this.context = context;
			}

		@Override
		public int getCount() {

			// one row each for the day, the month and the year
			return 3;
		    
		}

		/**
		 * Rows carry no item objects, so a click identifies a row only by its position.
		 */
		@Override
		public Object getItem(int arg0) {
		    return null;
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			ViewHolder viewHolder;
			
			try {
			if (convertView == null) {
				LayoutInflater vi;
				vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(MyApplication.getAppContext().getResources().getLayout(R.layout.list_item_page_incomes), parent, false);
				viewHolder = new ViewHolder();
				viewHolder.titleText = (TextView) v.findViewById(R.id.textViewIncome_Title);
				viewHolder.sumText = (TextView) v.findViewById(R.id.textViewIncome_Sum);
				viewHolder.amountText = (TextView) v.findViewById(R.id.textViewIncome_amount);
				viewHolder.tripsLabel = (TextView) v.findViewById(R.id.textViewIncome_Trips);
				viewHolder.tripsValue = (TextView) v.findViewById(R.id.textViewIncome_Trips_value);
				viewHolder.kmLabel = (TextView) v.findViewById(R.id.textViewIncome_KM);
				viewHolder.kmValue = (TextView) v.findViewById(R.id.textViewIncome_KM_value);
				viewHolder.icon = (ImageView) v.findViewById(R.id.imageViewMoney);
				v.setTag(viewHolder); 
			} else {
				viewHolder = (ViewHolder)v.getTag(); // recycle existing view
			}
			
			// Currency symbol from the stats response
			String sCurrency = "€";
			try {
		    JSONObject jsonResp = MyApplication.getStatsResponse();
		    // The currency is read on every getView call. A missing field or a null response falls
		    // back to the euro sign.
		    sCurrency = jsonResp.getString("currency");
			} catch (JSONException e) {
				sCurrency = "€"; //Set Euros as default in case there is an error reading from Json file.
				e.printStackTrace(); //This inserts the stack trace to the error log
			} catch (NullPointerException e) {
				sCurrency = "€"; //Set Euros as default in case there is an error reading from Json file.
				e.printStackTrace(); //This inserts the stack trace to the error log
			}
			
			// Get current date
			Calendar currentCalendar = Calendar.getInstance();
			
			// Handle creating the three blocks of data
			if (position == 0) { 
				
				// Handle data for current day
				viewHolder.icon.setImageResource(2131230940);
				// Any failed lookup below jumps to the outer catch, so the rest of a recycled row
				// keeps showing its old values.
				Double income =  MyApplication.getStatsResponse().getJSONObject("stat").getDouble("dayIncome") / divisor;
				// Distances are divided by 1000, so a raw 12500 displays as 12.5.
				Double km = MyApplication.getStatsResponse().getJSONObject("stat").getDouble("dayKm") / 1000;
				  
				
				// Calendar.MONTH is zero-based, hence the +1 to reach monthName's range of 1 to
				// 12: January reads 0 and becomes 1.
				viewHolder.titleText.setText(MyApplication.getAppContext().getResources().getString(R.string.today) + " " + String.valueOf(currentCalendar.get(Calendar.DAY_OF_MONTH)) + " "  + monthName(currentCalendar.get(Calendar.MONTH)+1) + " ");
				viewHolder.sumText.setText(MyApplication.getAppContext().getResources().getString(R.string.page_total_income));
				viewHolder.amountText.setText(String.valueOf(( MyApplication.getStatsResponse().getJSONObject("stat").getDouble("dayIncome") / divisor)) + " " + sCurrency);
				viewHolder.amountText.setText(FormatUtils.formatNumber(income) + " " + sCurrency);
				viewHolder.tripsLabel.setText( MyApplication.getAppContext().getResources().getString(R.string.page_trips) + " ");
				viewHolder.tripsValue.setText(Integer.toString(MyApplication.getStatsResponse().getJSONObject("stat").getInt("dayTrips")));

				viewHolder.kmLabel.setText(MyApplication.getAppContext().getResources().getString(R.string.page_km) + " ");
				viewHolder.kmValue.setText(FormatUtils.formatNumber(km));
				
			} else if (position == 1) {
				
				// Handle data for current month
				Double income =  MyApplication.getStatsResponse().getJSONObject("stat").getDouble("monthIncome") / divisor;
				Double km =  MyApplication.getStatsResponse().getJSONObject("stat").getDouble("monthKm") / 1000;
				
				viewHolder.titleText.setText(monthName(currentCalendar.get(Calendar.MONTH)+1) + " " + String.valueOf(currentCalendar.get(Calendar.YEAR)) + " ");
				viewHolder.icon.setImageResource(2131230940);
				viewHolder.sumText.setText( MyApplication.getAppContext().getResources().getString(R.string.page_total_income));
				viewHolder.amountText.setText(FormatUtils.formatNumber(income) + " " + sCurrency);
				viewHolder.tripsLabel.setText( MyApplication.getAppContext().getResources().getString(R.string.page_trips) + " ");
				viewHolder.tripsValue.setText(Integer.toString(MyApplication.getStatsResponse().getJSONObject("stat").getInt("monthTrips")));
				viewHolder.kmLabel.setText(MyApplication.getAppContext().getResources().getString(R.string.page_km) + " ");
				viewHolder.kmValue.setText(FormatUtils.formatNumber(km));
	
			} else if (position == 2) {
				// Handle data for current year
				
				Double income =  MyApplication.getStatsResponse().getJSONObject("stat").getDouble("yearIncome") / divisor;
				Double km =  MyApplication.getStatsResponse().getJSONObject("stat").getDouble("yearKm") / 1000;
			
				viewHolder.titleText.setText(String.valueOf(currentCalendar.get(Calendar.YEAR)) + " ");
				viewHolder.icon.setImageResource(2131230940);
				viewHolder.sumText.setText(MyApplication.getAppContext().getResources().getString(R.string.page_total_income));
				viewHolder.amountText.setText(FormatUtils.formatNumber(income) + " " + sCurrency);
				viewHolder.tripsLabel.setText( MyApplication.getAppContext().getResources().getString(R.string.page_trips) + " ");
				viewHolder.tripsValue.setText(Integer.toString(MyApplication.getStatsResponse().getJSONObject("stat").getInt("yearTrips")));
				viewHolder.kmLabel.setText(MyApplication.getAppContext().getResources().getString(R.string.page_km) + " ");
				viewHolder.kmValue.setText(FormatUtils.formatNumber(km));
			}
		    }
			
		catch (Exception e) {
			e.printStackTrace();
			
			}
		
			return v;
		}

		// used to hold the text for each item in the list
		private class ViewHolder {     
		   public ImageView icon;
		   public TextView titleText;
		   public TextView sumText;
		   public TextView amountText;
		   public TextView tripsLabel;
		   public TextView kmLabel;
		   public TextView kmValue;
		   public TextView tripsValue;
		}

	} 
    
    /**
     * Get the localized name of a month.
     *
     * @param  month  the month number, 1 to 12
     * @return the name of the month, or null for any other number
     */
	private String monthName(int month)
		{
			switch (month)
				{
		    case 1:
		        return getResources().getString(R.string.January);
		    case 2:
		        return getResources().getString(R.string.February);
		    case 3:
		        return getResources().getString(R.string.March);
		    case 4:
		        return getResources().getString(R.string.April);
		    case 5:
		    	return getResources().getString(R.string.May);
		    case 6:
		        return getResources().getString(R.string.June);
		    case 7:
		        return getResources().getString(R.string.July);
		    case 8:
		        return getResources().getString(R.string.August);
		    case 9:
		        return getResources().getString(R.string.September);
		    case 10:
		        return getResources().getString(R.string.October);
		    case 11:
		        return getResources().getString(R.string.November);
		    case 12:
		        return getResources().getString(R.string.December);
			default:
				return null;
				}
			}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	 /**
     * Interface that should be implemented by the host activity of this fragment.
     */
    public interface IncomeListener {
        public void onFirstAction(Object key, Object value);
        
        public void onSecondAction(Object key, Object value);
        
        public void onValueAction(Object key, Object value);

        public void onSliceSelected(int position);
        
        /**
         * Callback invoked when an income list item is clicked.
         *
         * @param  position  the position of the clicked item
         */
        public void onItemClicked(Object position);
    }
  
}
