/*
 * Shows the year's best driver from the shared stats response: a photo, three animated bars
 * (income, km, trips) and a five-row list. onCreate reads and scales the numbers into fields.
 * onCreateView builds the views, saves and shows the photo, and wires the button that sets the bar
 * goals. onActivityCreated then fills the list from those fields. onResume clicks that button
 * after a short delay, so the bars animate each time the fragment is shown. A tap on the driver-ID
 * row passes the ID to the host activity through the callback taken in onAttach.
 */
package gr.quaribex.app.utaxi;

import android.animation.Animator;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.echo.holographlibrary.Bar;
import com.echo.holographlibrary.BarGraph;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class BestDriverFragment5 extends Fragment{

	/**
	 * Currency suffix for income. onCreate starts it as the euro sign, and the stats response may
	 * override it.
	 */
	private String currency;
	/**
	 * Income is divided by this. It is 10 raised to the "decimals" value, so 2 decimals give 100.
	 */
	private int decimalFactor = 1;
	List<InfoRow> rows;
	private InfoAdapter adapter;
	private ListView listView;
	private double income = 0.0;
	private double totalKm = 0.0;
	private int trips = 0;
	private String driverId;
	private String driverName;
	/**
	 * The host activity, cast in onAttach. The list's driver-ID row reports to it.
	 */
	MyApplication.StringCallback listener;
	BarGraph barGraph;
	Button animateButton;
	private final Handler handler = new Handler();
	private CircularImageView photoView;
	
	 /**
	  * Run from onResume through handler. It clicks animateButton with the click sound off, which
	  * starts the bar animation without any user input.
	  */
	 private Runnable clickRunnable = new Runnable()  {
		    @Override
		    public void run() {
		        try {

		            animateButton.setSoundEffectsEnabled(false);
		            animateButton.performClick();
		        } catch (Exception e) {
		            e.printStackTrace();
		        }

		    }
		};
	
	/**
	 * Takes a data-URI-style string from the stats. The Base64 part follows the first ','. The
	 * file suffix lies between the first '/' and the first ';', so "image/png;base64,..." gives
	 * "png". The decoded bytes are written to "<myId>_BDY.<suffix>" in the app's external files
	 * directory, then read back as a bitmap of about 70x70 for photoView. If a stats key is
	 * missing, it returns quietly.
	 */
	private void loadBestDriverPhoto(){
		InputStream is = null;
		OutputStream fos = null;
		try {
			String tmp = MyApplication.getStatsResponse().getJSONObject("stat").getString("bestDriverYearPhoto");
			final String b64 = tmp.substring(tmp.indexOf(",") + 1);
			// With no ';' this substring throws. The caller in onCreateView catches it, so the view is shown
			// without a photo.
			final String suffix = tmp.substring(tmp.indexOf("/") + 1, tmp.indexOf(";"));
			
			is = new ByteArrayInputStream(Base64.decode(b64.getBytes(), Base64.DEFAULT));
			String path = MyApplication.getStatsResponse().getString("myId") + "_BDY." + suffix;
			final String filePath = new File(getActivity().getExternalFilesDir(null), path).getAbsolutePath();
			if (b64.matches(""))
				return;
			
			try {
				File f = new File(filePath);
				// The name comes from response data, so the canonical target must lie inside the
				// files directory before anything is written.
				if (!isInsideDirectory(getActivity().getExternalFilesDir(null), f))
					return;
				fos = new FileOutputStream(f);
				byte[] buffer = new byte[1024];
				int len = 0;
				// Copies in 1 KB chunks until read returns -1 at the end of the decoded bytes.
				while ((len = is.read(buffer)) != -1) {
					fos.write(buffer, 0, len);
				}
				System.out.println("Done!");
				try {
					if (f.exists()){
						 Bitmap bitmap = BitmapUtils.decodeSampledBitmap(f.getAbsolutePath(), 
								 						 70,
								 						 70);
						 if (photoView != null && bitmap != null)
						 photoView.setImageBitmap(bitmap);
					 }
				} catch (Exception e) {
					e.printStackTrace();
				}
		 } catch (IOException e) {
		  e.printStackTrace();
		 } finally {
		  try {
		   is.close();
		  } catch (IOException e) {
		   e.printStackTrace();
		  }
		  if (fos != null)
		  try {
		   fos.close();
		  } catch (IOException e) {
		   e.printStackTrace();
		  }
		 }
			
		} catch (JSONException e) {
			return;
		}
	}
	
	/**
	 * Compares canonical paths, so ".." segments and links are resolved first. A separator is
	 * added to the base so that a sibling such as ".../files2" does not pass as being under
	 * ".../files".
	 */
	private static boolean isInsideDirectory(File base, File file) throws IOException {
		String basePath = base.getCanonicalPath();
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return file.getCanonicalPath().startsWith(prefix);
	}
	
	
	@Override
	public void onActivityCreated(Bundle b) {
	    super.onActivityCreated(b);
	    // populateRows uses listView, which is set only in onCreateView, and the fields filled in onCreate. It
	    // must therefore run after both.
	    populateRows();
	}
	
	@Override
    public void onAttach(Activity a) {
        super.onAttach(a);
        try {
            // A host that does not implement the callback fails here, when it attaches, and not
            // later when a row is tapped.
            listener = (MyApplication.StringCallback) a;
        } catch (ClassCastException e) {
            throw new ClassCastException(a.toString()
                    + " must implement OnDriverIDListener");
        }
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		currency = "\u20ac";
		// If the response is null, the NullPointerException is caught and the euro default stays.
		try {
			currency = MyApplication.getStatsResponse().getString("currency");
		} catch (JSONException e) {
				e.printStackTrace();
		} catch (NullPointerException e){
			e.printStackTrace();
		}
		
		try {
			int dec = MyApplication.getStatsResponse().getInt("decimals");
			decimalFactor = 1;
			// A zero or negative count leaves the factor at 1. For example, 3 decimals give 1000.
			if (dec > 0)
				for (int i = 0 ; i < dec ; i++)
					decimalFactor *=10;
		} catch (JSONException e) {
				e.printStackTrace();
		} catch (NullPointerException e){
			e.printStackTrace();
		}
		
		try {
			
			driverName = MyApplication.getStatsResponse().getJSONObject("stat").getString("bestDriverYearName");
			// Stored income 12345 with 2 decimals becomes 123.45.
			income = MyApplication.getStatsResponse().getJSONObject("stat").getDouble("bestDriverYearIncome") / decimalFactor;
			driverId = MyApplication.getStatsResponse().getJSONObject("stat").getString("bestDriverYearId");
			// The stored total is divided by 1000. For example, 2500 becomes 2.5, which is then
			// labelled KM.
			totalKm = MyApplication.getStatsResponse().getJSONObject("stat").getDouble("bestDriverYearTotKm") / 1000;
			// These reads share one try block, so a missing key leaves it and all later fields at
			// their defaults.
			trips = MyApplication.getStatsResponse().getJSONObject("stat").getInt("bestDriverYearTrips");
			
		} catch (JSONException e) {
				e.printStackTrace();
		} catch (NullPointerException e){
			e.printStackTrace();
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View rootView = inflater.inflate(MyApplication.getAppContext().getResources().getLayout(R.layout.fragment_best_driver_tabs), container, false);
		photoView = (CircularImageView)rootView.findViewById(R.id.imgDoge);
		try {
			// Exceptions from a malformed photo string are caught here, so the rest of the view is
			// still built.
			loadBestDriverPhoto();
		} catch (Exception e) {e.printStackTrace();}
		Resources r = getResources();
        ArrayList<Bar> bars = new ArrayList<Bar>();
        
        Bar b = new Bar();
        int color = r.getColor(R.color.green_light);
        b.setColor(color);
        b.setSelectedColor(r.getColor(R.color.transparent_orange));
        b.setName(MyApplication.getAppContext().getResources().getString(R.string.incomes));
        // The starting heights are random. The real values are only set as goals when the button
        // is clicked.
        b.setValue((float) ((float) Math.random() * 1000));
        bars.add(b);
        
        b = new Bar();
        color = r.getColor(R.color.orange);
        b.setColor(color);
        
        b.setName(MyApplication.getAppContext().getResources().getString(R.string.page_km));
        b.setValue((float) ((float) Math.random() * 1000));
        bars.add(b);
        
        b = new Bar();
        color = r.getColor(R.color.purple);
        b.setColor(color);
        b.setName(MyApplication.getAppContext().getResources().getString(R.string.trips));
        b.setValue((float) ((float) Math.random() * 1000));
        bars.add(b);
        
        final BarGraph graph = (BarGraph) rootView.findViewById(R.id.bargraph);
        graph.setClickable(false);
        barGraph = graph;
        barGraph.setClickable(false);
        barGraph.setBars(bars);
         
        animateButton = (Button) rootView.findViewById(R.id.animateBarButton);

        animateButton.setOnClickListener(new View.OnClickListener() {
            
        	@Override
            public void onClick(View v) {
                int i = 0 ;
                // Goals follow the order the bars were added: index 0 is income, 1 is km, and
                // every later one is trips.
                for (final Bar bar : graph.getBars()) {
                        if (i==0) {
                                //currency
                                bar.setGoalValue((float)income);
                                bar.setValueSuffix(" " + currency);
                        } else if (i == 1) {
                                //km
                                bar.setGoalValue((float)totalKm);
                                bar.setValueSuffix(" KM");
                        } else {
                                //trips
                                bar.setGoalValue(trips);
                        }
                        Log.d("goal val", String.valueOf(bar.getGoalValue()));
                        i++;
                }

                graph.setDuration(1500);
                graph.setInterpolator(new AccelerateDecelerateInterpolator());
                // When the animation ends, this listener rebuilds the bar list from the bars that
                // are still kept.
                graph.setAnimationListener(createAnimationListener());
                graph.animateToGoalValues();
               
        }
            
        });
        
		try {
			// Outside the view pager, the activity title comes from the drawer title array,
			// indexed by "options_number". A null container or an out-of-range index is caught
			// below.
			if (container.getId() != R.id.vpPager)
			{
				if (getArguments() != null)
				{		
					int number = getArguments().getInt("options_number");
					String sCurrentTitle = this.getResources().getStringArray(R.array.drawer_options_array_titles)[number];
					this.getActivity().setTitle(sCurrentTitle);
				}
				
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		setHasOptionsMenu(true);
		
		// Set here so that populateRows, which runs from onActivityCreated, can find it.
		listView = (ListView) rootView.findViewById(R.id.listView1);
		
		return rootView;
		
	}
	
	@Override
	public void onResume() {
	    super.onResume();
	    // The delay lets the graph finish layout before the automatic click starts the animation.
	    handler.postDelayed(clickRunnable, 100);
	}
	
	/**
	 * Builds five rows in a fixed order: name, ID, income, km, trips. The ID sits at index 1,
	 * which the click handler and the adapter's colouring depend on.
	 */
	public void populateRows()
	{
		InfoRow row;
		rows = new ArrayList<InfoRow>();
		
		row = new InfoRow();
		row.label = MyApplication.getAppContext().getResources().getString(R.string.driver_name_2);
		row.value = driverName;
		rows.add(row);
		
		row = new InfoRow();
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.getActivity());
    	// The preference defaults to true, so the driver-key label is used unless it has been set
    	// to false.
    	if (prefs.getBoolean("Insika_2", true)){
    		row.label = MyApplication.getAppContext().getResources().getString(R.string.driver_key_2);
    	}else{
    		row.label = MyApplication.getAppContext().getResources().getString(R.string.shift_driver_id);
    	}
		row.value = driverId;
		rows.add(row);
		
		row = new InfoRow();
		row.label = MyApplication.getAppContext().getResources().getString(R.string.incomes);
		// Income was already divided by decimalFactor in onCreate. Here it is only formatted.
		row.value = FormatUtils.formatNumber(income) + " " + currency;
		rows.add(row);
		
		row = new InfoRow();
		row.label = MyApplication.getAppContext().getResources().getString(R.string.item_total_km);
		row.value = FormatUtils.formatNumber(totalKm);
		rows.add(row);
		
		row = new InfoRow();
		row.label = MyApplication.getAppContext().getResources().getString(R.string.trips);
		row.value = String.valueOf(trips);
		rows.add(row);
		
		adapter = new InfoAdapter(this.getActivity(), this.rows, R.layout.fragment_best_driver_tabs);
        listView.setAdapter(adapter);

	    listView.setOnItemClickListener(new ListView.OnItemClickListener()
	    {
	        @Override
	        public void onItemClick(AdapterView<?> parent, View view, int position,
	                long id) {
	        	if (position == 1){
	        		// Index 1 is the driver-ID row, so only the ID is sent to the host activity.
	        		listener.onResult(rows.get(position).value);	
	        	}
	        }
	    });
	
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
	public Animator.AnimatorListener createAnimationListener() {
	        return new Animator.AnimatorListener() {

	                @Override
	                public void onAnimationStart(android.animation.Animator arg0) {
	                }

	                @Override
	                public void onAnimationRepeat(android.animation.Animator arg0) {
	                }

	                @Override
	                public void onAnimationEnd(android.animation.Animator arg0) {                  
	                        ArrayList<Bar> list = new ArrayList<Bar>();
	                        for (Bar bar : barGraph.getBars()) {
	                                // Bars whose mAnimateSpecial equals 2 are removed. The rest have it reset to
	                                // 0 and are put back on the graph.
	                                if (bar.mAnimateSpecial != 2) {
	                                        bar.mAnimateSpecial = 0;
	                                        list.add(bar);
	                                }
	                        }       
	                        // Replaces the graph's bars with the filtered list.
	                        barGraph.setBars(list);
	                }

	                @Override
	                public void onAnimationCancel(android.animation.Animator arg0) {
	                }

	        }; // AnimatorListener
	
	}
	
	private class RowHolder {
		public TextView typeView;
		public TextView dataView;
	}
	
	private class InfoRow
	{
		String label;
		String value;
	}
	
	/**
	 * Each row shows its label and value. The ID row's value (index 1) is drawn in magenta.
	 */
	public class InfoAdapter extends ArrayAdapter<InfoRow> {
	    private Context context;
	    private List<InfoRow> items;
	    
	    public InfoAdapter(Context context, List<InfoRow> items, int rowResourceId) {
	        super(context, rowResourceId, items);
	        this.context = context;
	        this.items = items;
	    }
	    
	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	    	RowHolder holder = null;

	        // The first time a row is shown, it is inflated and its two text views are cached in a
	        // RowHolder tag. A recycled row reuses the cached views.
	        if(convertView == null) {

                LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View row = layoutInflater.inflate(MyApplication.getAppContext().getResources().getLayout(R.layout.list_item_best_driver), parent, false);
                holder = new RowHolder();
                holder.typeView = (TextView) row.findViewById(R.id.textViewType);
                holder.dataView = (TextView) row.findViewById(R.id.textViewData);
                row.setTag(holder);
                convertView = row;
            }
            else
            {
                holder = (RowHolder) convertView.getTag();
            }
	        
	        
	        holder.typeView.setText(items.get(position).label);
	        if (position == 1){
	        	// Only the colour for position 1 is set here. A recycled view keeps whatever
	        	// colour it had before.
	        	holder.dataView.setTextColor(context.getResources().getColor(R.color.magenta));
	        }
	        holder.dataView.setText(items.get(position).value);
	        
	        return convertView;
	    }
	}

}
