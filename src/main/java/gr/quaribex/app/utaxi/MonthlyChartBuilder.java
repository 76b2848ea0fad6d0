package gr.quaribex.app.utaxi;

import android.content.Context;
import android.graphics.Paint;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A helper class for drawing the monthly income charts.
 * It is responsible for getting the data and draw the actual charts.
 */
public class MonthlyChartBuilder {

	public final static String TAG = "h";
	
	private q3.d_2 chart;
	
	/** Customer's currency **/
	private String currency;
	/** the decimal scale for transforming int to double **/
	private int decimalScale;

	/** The data for creating the chart **/
	private List<double[]> values;
	
	/** The android application context **/
	Context context;


	/**
	 * Initialize the MonthlyChartBuilder
	 * @param context the android context
	 * @param chart a given renderer for drawing the charts
	 */
	MonthlyChartBuilder(Context context, q3.d_2 chart) {
		// The renderer passed in is kept and reconfigured on every createChart call.
		this.context = context;
		this.chart = chart;

		/** Get customer's currency **/
		currency = "\u20AC";

		try {
			currency = MyApplication.getStatsResponse().getString("currency");
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}

		// decimalScale is 10 to the power of "decimals", e.g. 3 gives 1000, so 4500 becomes 4.5.
		// Zero or negative decimals leave it at 1.
		try {
			int decimals = MyApplication.getStatsResponse().getInt("decimals");
			decimalScale = 1;
			if (decimals > 0) {
				for (int i = 0; i < decimals; i++) {
					decimalScale *= 10;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds the monthly chart view.
	 * @param context the android context
	 * @param type the chart type, not used
	 * @return the chart view
	 */
	private GraphicalView buildChart(Context context, int type){
		String[] titles = null;

		try {
			
			titles = new String[] { this.context.getResources().getString(R.string.title_year_chart) };
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Find the maximum value for populating the chart
		double maxY = 0;
		// Requires createChart to have filled values. Null or empty values throw here, and
		// createChart turns that into a null result.
		for (int i=0; i< values.get(0).length; i++) {
			if (values.get(0)[i] > maxY) {
				maxY = values.get(0)[i];
			}
		}
		// Leave a little margin for our viewpoint
		if (maxY != 0) {
			// Adds 10% headroom above the highest bar, e.g. 50 becomes 55.
			maxY = maxY + maxY / 10;
		}
		
		int[] colors = new int[] { context.getResources().getColor(R.color.nav_drawer)};

		chart.h1(24);
		chart.Q(24);
		chart.V(24);
		chart.W(24);
		
		// Adds one renderer, matching the single title and therefore the single series built
		// below.
		for (int i = 0; i < 1; i++) {
			q3.c_2 r = new q3.c_2();
			r.t(colors[i]);
			r.r(Paint.Align.CENTER);
			chart.a(r);
		}

		q3.d_2.a_2 orientation = q3.d_2.a_2.HORIZONTAL;
		chart.m1(orientation);
		
		chart.M(true);
		chart.l1(context.getResources().getColor(R.color.main_background));
		chart.O(context.getResources().getColor(R.color.main_background));
		chart.b0(true);
		chart.i1(0.05);
		chart.Y(true);
		chart.g0(true);
		chart.h0(true);
		
		chart.X(new int[] { 30, 50, 25, 10 });
		String monthly = "";

		monthly = this.context.getResources().getString(R.string.title_monthly_incomes);

		// The month string goes in as the x-axis title and the currency as the y-axis title. The x
		// range here is 0 to 12.5.
		configureChart(chart, monthly, this.context.getResources().getString(R.string.month),
				currency, 0, 12.5, 0, maxY, context.getResources().getColor(R.color.nav_drawer),
				context.getResources().getColor(R.color.nav_drawer));
		
		// A second u1 call with 0 follows further down.
		chart.u1(1);

		chart.E1(5);
		chart.I1(5f);
		chart.v1(Paint.Align.CENTER);
		chart.F1(Paint.Align.RIGHT);
		
		chart.g0(true);

		chart.o1(new double[] { 0, 12.5, 0, maxY });
		chart.L1(new double[] { 0, 12.5, 0, maxY });

		chart.H1(0, context.getResources().getColor(R.color.nav_drawer));
		chart.x1(context.getResources().getColor(R.color.nav_drawer));

		// These calls run after configureChart, so q1 receives 6 here after 12.5 there.
		chart.s1(0);
		chart.q1(6);
		chart.C1(0);
		chart.A1(maxY);
		
		chart.u1(0); 

		// Labels sit at x = 1 to 12, one index per month. Even indexes are blank except 8, so July
		// and August are both labelled.
		chart.i0(1, this.context.getResources().getString(R.string.income_January)); 
		chart.i0(2, ""); 
		chart.i0(3, this.context.getResources().getString(R.string.income_March)); 
		chart.i0(4, ""); 
		chart.i0(5, this.context.getResources().getString(R.string.income_May)); 
		chart.i0(6, ""); 
		chart.i0(7, this.context.getResources().getString(R.string.income_July)); 
		chart.i0(8, this.context.getResources().getString(R.string.income_August)); 
		
		chart.i0(9, ""); 
		chart.i0(10,this.context.getResources().getString(R.string.income_October)); 
		chart.i0(11, ""); 
		chart.i0(12, this.context.getResources().getString(R.string.income_December)); 

		int length = chart.o();
		for (int i = 0; i < length; i++) {
			q3.c_2 r = chart.n(i);
			r.v(true);
			r.s(28);
			r.w(true);
			r.r(Paint.Align.CENTER);
			r.u(true);
		}
		p3.d_2 dataset = buildSeries(titles, values);
		return ChartFactory.c(context, dataset, chart, o3.b_2.a_2.DEFAULT);
	}
	
	/**
	 * Creates an {@link p3.d_2} from a given data list
	 * @param titles the titles of the chart
	 * @param values the data to insert in the chart
	 * @return the dataset for the graph
	 */
	protected p3.d_2 buildSeries(String[] titles, List<double[]> values) {
		p3.d_2 dataset = new p3.d_2();
		// Builds one series per title, pairing titles[i] with values.get(i). With the single
		// title, only the fares are charted. If titles is null, this throws and createChart
		// returns null.
		int length = titles.length;
		for (int i = 0; i < length; i++) {
			p3.a_2 series = new p3.a_2(titles[i]);
			double[] value = values.get(i);
			int seriesLength = value.length;
			for (int k = 0; k < seriesLength; k++) {
				series.a(value[k]);
			}
			dataset.a(series.f());
		}
		return dataset;
	}
	
	/**
	 * Creates a chart for display
	 * @param days the number of days of the chart
	 * @param pickDate the date of the chart
	 * @return the chart view, or null on failure
	 */
	public GraphicalView createChart(int days,String pickDate) {
		// pickDate is only logged. days is passed on as the chart type, which buildChart does not
		// use.
		Log.d(TAG, "create graph for " + days + " for date " + pickDate);

		JSONObject receiveObj = MyApplication.getAccountInfo();
		if (receiveObj != null) {
			try {
				JSONArray fareList = receiveObj.getJSONArray("fare");
				JSONArray kmList = receiveObj.getJSONArray("totalKm");
				values = new ArrayList<double[]>();
				double[] y = new double[fareList.length()];
				double[] x = new double[kmList.length()];
				if (fareList.length() == kmList.length()) {
					for (int f = 0; f < fareList.length(); f++) {
						y[f] = fareList.getInt(f);
						x[f] = kmList.getInt(f);
						y[f] = y[f] / decimalScale;
						// Km values are divided by 1000, e.g. 12500 becomes 12.5. If the two
						// arrays differ in length, values stays empty.
						x[f] = x[f] / 1000;
					}
					// populate data
					values.add(y);
					values.add(x);
					Log.d(TAG, "Number of items received: " + values.get(0).length);
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}

		}

		try {
			if (context == null) {
				context = MyApplication.getAppContext().getApplicationContext();
			}
			
			return buildChart(context, days);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * @return the current renderer
	 */
	public q3.d_2 getChart(){
		return chart;
	}

	/**
	 * Configures a given renderer for display purposes
	 * @param cs The given renderer
	 * @param chartTitle chart title
	 * @param xTitle x-axis title
	 * @param yTitle y-axis title
	 * @param xMin x-axis start position
	 * @param xMax x-axis end_position
	 * @param yMin y-axis start position
	 * @param yMax y-axis end position
	 * @param axesColor the color of the axis
	 * @param labelsColor the color of the labels
	 */
	protected void configureChart(q3.d_2 cs, String chartTitle,
			String xTitle, String yTitle, double xMin, double xMax,
			double yMin, double yMax, int axesColor, int labelsColor) {
		cs.P(chartTitle);
		cs.z1(xTitle);
		cs.J1(yTitle);
		cs.s1(xMin);
		cs.q1(xMax);
		cs.C1(yMin);
		cs.A1(yMax);
		cs.N(axesColor);
		cs.U(labelsColor);
	}
}
