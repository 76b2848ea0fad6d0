/*
 * Shows the month's best driver from the stats response held by MyApplication, as a list of five
 * rows, a photo and an animated three-bar graph. onCreate reads and scales the figures into
 * fields. onCreateView decodes and saves the photo, builds the graph with placeholder heights and
 * wires the animate button. onActivityCreated then fills the list, which needs the ListView found
 * in onCreateView. onResume posts a programmatic click on that button, so the bars grow to the
 * stored figures. Tapping the driver ID row hands that ID to the host activity through the
 * callback captured in onAttach.
 */
package gr.quaribex.app.utaxi;

import android.animation.Animator;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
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

public class BestDriverFragment3 extends Fragment  {

	private double bestDriverIncome=0;
	private double bestDriverTotalKm=0;
	private int bestDriverTrips=0;
	private String currency;
	private CircularImageView photoView;
	List<Row> rows;
	private RowAdapter adapter;
	private ListView listView;
	private String bestDriverName;
	private String bestDriverId;
	/**
	 * Divisor that turns the raw income into currency units; it stays 1 unless the response gives
	 * a positive "decimals" count.
	 */
	private int decimalFactor=1;
	/**
	 * Host activity cast in onAttach; it receives the driver ID when row 1 of the list is tapped.
	 */
	MyApplication.StringCallback driverIdListener;
	
	Button animateButton;

	BarGraph barGraph;


	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		populateList();  	
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// The host must implement this callback; any other activity fails fast here with a
			// clearer message instead of failing later on a row tap.
			driverIdListener=(MyApplication.StringCallback) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnDriverIDListener");
		}

	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Kept as the currency when the response is missing or has no "currency" key.
		currency="€";
		try {
			currency=MyApplication.getStatsResponse().getString("currency");
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}

		// Each group of reads has its own try, so a missing key in one group leaves only that
		// group's fields at their defaults.
		try {
			int decimalPlaces=MyApplication.getStatsResponse().getInt("decimals");
			// Computes 10 raised to decimalPlaces; for example, 2 decimals gives 100, so a raw
			// income of 12345 becomes 123.45.
			if(decimalPlaces>0) {
				decimalFactor=1;
				for(int i=0;i<decimalPlaces;i++){
					decimalFactor*=10;
				}
			} else {
				decimalFactor=1;
			}

		} catch (JSONException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}

		// The reads run in order, so if one key is missing, that field and every field after it
		// keep their defaults.
		try {
			bestDriverName=MyApplication.getStatsResponse().getJSONObject("stat").getString("bestDriverMonthName");
			bestDriverIncome=MyApplication.getStatsResponse().getJSONObject("stat").getDouble("bestDriverMonthIncome")/decimalFactor;
			bestDriverId=MyApplication.getStatsResponse().getJSONObject("stat").getString("bestDriverMonthId");
			// Divides the raw distance by 1000, so 15000 becomes 15.0 in the graph and the list.
			bestDriverTotalKm=MyApplication.getStatsResponse().getJSONObject("stat").getDouble("bestDriverMonthTotKm")/1000.0f;
			bestDriverTrips=MyApplication.getStatsResponse().getJSONObject("stat").getInt("bestDriverMonthTrips");
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}





	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		View rootView = inflater.inflate(MyApplication.getAppContext().getResources().getLayout(R.layout.fragment_best_driver_tabs),container,false);
		photoView=(CircularImageView) rootView.findViewById(R.id.imgDoge);
		try {
			// Any failure while loading the photo is logged and the rest of the view is still
			// built.
			loadBestDriverPhoto();
		} catch (Exception e) {
			e.printStackTrace();
		}
		final Resources resources = getResources();
		ArrayList<Bar> points = new ArrayList<>();

		Bar b1 = new Bar();
		b1.setColor(resources.getColor(R.color.green_light));
		b1.setSelectedColor(resources.getColor(R.color.transparent_orange));
		b1.setName(MyApplication.getAppContext().getResources().getString(R.string.incomes));
		// Heights are random placeholders; the animation later moves each bar from here to its
		// goal value.
		b1.setValue((float) Math.random()*1000);
		points.add(b1);

		Bar b2 = new Bar();
		b2.setColor(resources.getColor(R.color.orange));
		b2.setName(MyApplication.getAppContext().getResources().getString(R.string.page_km));
		b2.setValue((float) Math.random()*1000);
		points.add(b2);

		Bar b3 = new Bar();
		b3.setColor(resources.getColor(R.color.purple));
		b3.setName(MyApplication.getAppContext().getResources().getString(R.string.trips));
		b3.setValue((float) Math.random()*1000);
		points.add(b3);

		final BarGraph graph = (BarGraph) rootView.findViewById(R.id.bargraph);
		graph.setClickable(false);
		barGraph = graph;
		graph.setClickable(false);
		graph.setBars(points);




		// The click handler depends on the bars' order above: index 0 is income, index 1 is
		// kilometres, and any later bar gets the trip count.
		animateButton = (Button)rootView.findViewById(R.id.animateBarButton);
		animateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				int counter=0;
				for (Bar item : graph.getBars()) {
					switch (counter) {
					case 0: item.setGoalValue((float) bestDriverIncome);
					item.setValueSuffix(" "+currency);
					break;
					case 1: item.setGoalValue((float) bestDriverTotalKm);
					item.setValueSuffix(" KM");
					break;
					default: item.setGoalValue(bestDriverTrips);
					break;
					}
					Log.d("goal val",String.valueOf(item.getGoalValue()));
					counter++; 
				}
				graph.setDuration(1500);
				graph.setInterpolator(new AccelerateDecelerateInterpolator());
				graph.setAnimationListener(createAnimationListener());
				graph.animateToGoalValues();
			}
		});

		// A missing container or an out-of-range "options_number" lands in the catch, so the title
		// is simply left unchanged.
		try {
			if(container.getId()!=R.id.vpPager) {
				//when not shown inside the pager, set the title from the selected option
				if(!(this.getArguments()==null)) {
					int dashboardModule=getArguments().getInt("options_number");
					String title= getResources().getStringArray(R.array.drawer_options_array_titles)[dashboardModule];
					getActivity().setTitle(title);
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		setHasOptionsMenu(true);

		listView = (ListView) rootView.findViewById(R.id.listView1);

		return rootView;

	}

	@Override
	public void onResume() {
		super.onResume();
		//start the bar animation shortly after resuming
		handler.postDelayed(clickRunnable, 100);
	}
	private final Handler handler = new Handler();
	/**
	 * Runs a silent programmatic click, so the bars animate as if the user had pressed the button.
	 */
	private Runnable clickRunnable = new Runnable() {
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

	private void loadBestDriverPhoto() {
		try {
			// The value is read as a data URI: the text after the first comma is the Base64
			// payload, and the text between the first "/" and the first ";" is the extension. For
			// example, "data:image/png;base64,..." gives "png".
			String base64image=MyApplication.getStatsResponse().getJSONObject("stat").getString("bestDriverMonthPhoto");
			InputStream stream = new ByteArrayInputStream(Base64.decode(base64image.substring(base64image.indexOf(",")+1).getBytes(), 0));
			String extension=base64image.substring(base64image.indexOf("/")+1, base64image.indexOf(";"));
			String serverIdentifier=MyApplication.getStatsResponse().getString("myId");
			// The file name combines the response's "myId" with "_BDM", such as "<myId>_BDM.png",
			// so each photo save replaces the one before it.
			String fileNameWithExtension=serverIdentifier+"_BDM."+extension;
			File storageDir = getActivity().getExternalFilesDir(null);
			File photoFile = new File(storageDir, fileNameWithExtension);
			String fileWithPath = photoFile.getAbsolutePath();
			InputStream in = null;
			// A file is written only when there is payload text and the target resolves inside the
			// app's external files folder.
			if(base64image.substring(base64image.indexOf(",")+1).matches("") || !isInsideFolder(storageDir, photoFile)) {
				//no image data, or a file name that leaves the storage folder: nothing to write
			} else {
				OutputStream out = null;
				in=stream;
				try {
					File targetFile = new File(fileWithPath);
					out = new FileOutputStream(targetFile);
					byte[] buffer = new byte[1024];
					int length;
					//copy the file content in bytes 
					while ((length = in.read(buffer)) != -1) {
						out.write(buffer, 0, length);
					}
					System.out.println("Done!");
					try {
						if(targetFile.exists()) {
							// Decodes a sampled bitmap at about 70 by 70 for the round photo view;
							// if the decode returns null, the current image stays.
							Bitmap bitmap = BitmapUtils.decodeSampledBitmap( targetFile.getAbsolutePath(), 70, 70 );
							if (this.photoView!=null&&bitmap!=null) {
								this.photoView.setImageBitmap( bitmap );
							}
						}        

					} catch (Exception e) {
						e.printStackTrace();
					}
				}catch (IOException e) {
					e.printStackTrace();
				} finally {
					try {
						in.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
					if (out != null) {
						try {
							out.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}       

		} catch (JSONException e) {
			//no photo in the response, keep the current image
		}

	}

	/**
	 * Compares canonical paths, so ".." parts and links are resolved before the check. Adding the
	 * separator to the prefix keeps a sibling folder out: with base "/x/files", the path
	 * "/x/files2/a" fails while "/x/files/a" passes. If either path cannot be resolved, the file
	 * counts as outside.
	 */
	private static boolean isInsideFolder(File folder, File file) {
		try {
			String base = folder.getCanonicalPath();
			String path = file.getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return path.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}
	/**
	 * Caches a row view's two TextViews so recycled views skip the findViewById calls.
	 */
	private class ViewHolder {
		public TextView typeView;
		public TextView dataView;
	}
	public class RowAdapter extends ArrayAdapter<Row> {
		private Context context;
		private List<Row> rows;
		public RowAdapter(Context context,List<Row> rows,int layoutRes){
			super(context,layoutRes,rows);
			this.context=context;
			this.rows=rows;
		} 
		@Override
		public View getView(int position,View convertView,ViewGroup parent){
			ViewHolder holder;
			if(convertView==null){
				LayoutInflater inflater=(LayoutInflater)
						context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView=inflater.inflate(MyApplication.getAppContext().getResources().getLayout(R.layout.list_item_best_driver), parent, false);
				holder=new ViewHolder();
				holder.typeView=(TextView)convertView.findViewById(R.id.textViewType);
				holder.dataView=(TextView)convertView.findViewById(R.id.textViewData);
				convertView.setTag(holder);
			}else{
				holder=(ViewHolder)convertView.getTag();
			}
			holder.typeView.setText(rows.get(position).label);
			// Row 1 is the driver ID row, the one the item click listener reacts to.
			if(position==1) {
				holder.dataView.setTextColor(context.getResources().getColor(R.color.magenta));
			}
			holder.dataView.setText(rows.get(position).value);
			return convertView;
		}
	  
	}
	private class Row {
		String label;
		String value;
	
	}

	/**
	 * Rows are added in a fixed order (name, ID, income, kilometres, trips); the click listener
	 * and the adapter both rely on the ID being at index 1.
	 */
	public void populateList(){
		rows=new ArrayList<Row>();
		Row row=new Row();
		row.label=MyApplication.getAppContext().getResources().getString(R.string.driver_name_2);
		row.value=bestDriverName;
		rows.add(row);
		row=new Row();
		SharedPreferences prefs=PreferenceManager.getDefaultSharedPreferences(getActivity());
		// With no stored value for "Insika_2", the preference counts as true and the driver_key_2
		// label is used.
		if(prefs.getBoolean("Insika_2", true)) {
			row.label=MyApplication.getAppContext().getResources().getString(R.string.driver_key_2);
		} else {
			row.label=MyApplication.getAppContext().getResources().getString(R.string.shift_driver_id);
		}
		row.value=bestDriverId;
		rows.add(row);
		row=new Row();
		row.label=MyApplication.getAppContext().getResources().getString(R.string.incomes);
		// Income and distance are formatted from the values onCreate already scaled; trips are
		// shown as a plain integer.
		row.value= FormatUtils.formatNumber(bestDriverIncome)+" "+currency;
		rows.add(row);
		row=new Row();
		row.label=MyApplication.getAppContext().getResources().getString(R.string.item_total_km);
		row.value=FormatUtils.formatNumber(bestDriverTotalKm);
		rows.add(row);
		row=new Row();
		row.label=MyApplication.getAppContext().getResources().getString(R.string.trips);
		row.value=String.valueOf(bestDriverTrips);
		rows.add(row);
		adapter=new RowAdapter(getActivity(),rows,R.layout.fragment_best_driver_tabs);
		listView.setAdapter(adapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				switch (position) {
				case 1:
					// Sends the ID row's text to the host activity; taps on other rows do nothing.
					driverIdListener.onResult(rows.get(position).value);  
					break;
				}

			}  
		});

	}  

	@TargetApi(12)
	public Animator.AnimatorListener createAnimationListener() {

		// Only the end event does any work; it trims the graph once each animation run finishes.
		return new Animator.AnimatorListener() {
			@Override
			public void onAnimationCancel(Animator animator) {
				// Do nothing
			}

			@Override
			public void onAnimationEnd(Animator animator) {
				ArrayList<Bar> points = new ArrayList<>();
				for(Bar item : barGraph.getBars()) {
					// Bars whose mAnimateSpecial is 2 are dropped. The rest have it reset to 0 before the graph
					// is given the new list.
					if (item.mAnimateSpecial != 2) {
						item.mAnimateSpecial = 0;
						points.add(item);
					}
				}
				//Replace the points with just the surviving ones.
				barGraph.setBars(points);
			}

			@Override
			public void onAnimationRepeat(Animator animator) {
				// Do nothing
			}

			@Override
			public void onAnimationStart(Animator animator) {
				// Do nothing
			}
		};
	}
}
