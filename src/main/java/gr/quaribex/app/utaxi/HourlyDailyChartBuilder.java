package gr.quaribex.app.utaxi;

import android.content.Context;
import android.graphics.Paint;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A helper class for drawing the hourly and daily income graphs.
 * It is responsible for getting the data and draw the actual charts.
 * @see HourlyIncomeChart
 */
public class HourlyDailyChartBuilder {

	/**
	 * The renderer passed in is kept and reconfigured on every createChart call; getChart returns
	 * this same object.
	 */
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
	 * Initialize the HourlyDailyChartBuilder
	 * @param fctx the android context
	 * @param cs a given renderer for drawing the charts
	 */
	HourlyDailyChartBuilder(Context fctx, q3.d_2 cs) {
		context = fctx;
		chart = cs;

		/** Get customer's currency **/
		currency = "\u20AC";

		try {
			currency = MyApplication.getStatsResponse().getString("currency");
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}

		// decimalScale is 10 to the power of "decimals", e.g. 2 gives 100, so a fare of 1250
		// becomes 12.5. Zero or negative decimals leave it at 1.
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
	 * Builds the hourly or daily chart view.
	 * @param fcontext the android context
	 * @param type chart type, 0 for hourly, 1 for daily
	 * @param pickDateStart starting date
	 * @param pickDateEnd ending date
	 * @return the chart view
	 */
	private GraphicalView remapChart(Context fcontext, int type, String pickDateStart, String pickDateEnd) {
		String[] titles = null;

		try {
			if (type == 0) {
				titles = new String[] { context.getResources().getString(R.string.title_day_chart) };
			} else if (type == 1) {
				titles = new String[] { context.getResources().getString(R.string.title_month_chart) };
			}

		} catch (NullPointerException e) {
			e.printStackTrace();
		}
		
		// Find the maximum value for populating the chart
		double maxY = 0;
		// Requires createChart to have filled values. If values is null or empty, this throws,
		// createChart catches it and returns null.
		for (int i=0; i< values.get(0).length; i++) {
			if (values.get(0)[i] > maxY) {
				maxY = values.get(0)[i];
			}
		}
		// Leave a little margin for our viewpoint
		if (maxY != 0) {
			// Adds 10% headroom above the highest bar, e.g. 200 becomes 220. All-zero data keeps
			// maxY at 0.
			maxY = maxY + maxY / 10;
		}
		
		int[] colors = new int[] { fcontext.getResources().getColor(R.color.nav_drawer)};

		chart.h1(24);
		chart.Q(24);
		float scale = context.getResources().getDisplayMetrics().density;
		// Converts 10dp to pixels, rounded to the nearest whole pixel, e.g. density 2.0 gives 20.
		float scaledSize = (int) (10 * scale + 0.5f);
		chart.V(scaledSize);
		chart.V(24);
		chart.W(24);
		q3.d_2.a_2 orientation = q3.d_2.a_2.HORIZONTAL;
		chart.m1(orientation);
		chart.l1(fcontext.getResources().getColor(R.color.main_background));
		chart.O(fcontext.getResources().getColor(R.color.main_background));
		chart.b0(true);
		chart.i1(0.05);
		chart.Y(true);
		chart.h0(true);
		chart.X(new int[] { 25, 40, 20, 10 });
		chart.u1(5);
		chart.E1(5);
		chart.I1(5f);
		chart.j0();
		chart.L(true);
		chart.v1(Paint.Align.CENTER);
		chart.F1(Paint.Align.RIGHT);
		chart.g0(true);

		// Hourly charts always span 24 slots. Daily charts span one slot per value plus half a
		// slot, e.g. 31 values give 31.5.
		if (type == 0) {
			chart.o1(new double[] { 0, 23.5, 0, maxY });
			chart.L1(new double[] { 0, 23.5, 0, maxY });
		} else {
			chart.o1(new double[] { 0, this.values.get(0).length + 0.5, 0,
					maxY });
			chart.L1(new double[] { 0, this.values.get(0).length + 0.5, 0,
					maxY });
		}

		chart.H1(0, fcontext.getResources().getColor(R.color.nav_drawer));
		chart.x1(fcontext.getResources().getColor(R.color.nav_drawer));

		for (int i = 0; i < 1; i++) {
			q3.e_2 r = new q3.e_2();
			o3.h_2 type_ = o3.h_2.CIRCLE;
			r.F(type_);
			r.t(colors[i]);
			r.E(true);
			chart.j1(scaledSize);
			r.C(true);
			r.D(fcontext.getResources().getColor(R.color.nav_drawer));
			r.s(24);
			r.t(fcontext.getResources().getColor(R.color.nav_drawer));
			r.r(Paint.Align.CENTER);
			chart.a(r);
		}

		String chartTitle = "";
		String yTitle = "";

		if (type == 0) {
			chartTitle = context.getResources().getString(R.string.hourly_incomes_from)
					+ " " + pickDateStart + " " + context.getResources().getString(R.string.hourly_incomes_to) + " " + pickDateEnd;
			yTitle = context.getResources().getString(R.string.hour);
		} else {
			chartTitle = context.getResources().getString(R.string.daily_incomes_from)
					+ " " + pickDateStart + " " + context.getResources().getString(R.string.daily_incomes_to) + " " + pickDateEnd;
			yTitle = context.getResources().getString(R.string.day);
		}

		// The local yTitle (hour or day) goes in as the x-axis title and the currency as the
		// y-axis title. s1, q1, C1 and A1 are called again below with 0, 5, 0 and maxY, after this
		// call.
		configureChart(chart, chartTitle, yTitle, currency, 0, 24.5, 0,
				maxY, fcontext.getResources().getColor(R.color.nav_drawer), fcontext.getResources()
						.getColor(R.color.nav_drawer));
		
		// u1 was given 5 above; this later call passes 0.
		chart.u1(0);
		if (type == 0) {
			chart.i0(0, "00:00");
			chart.i0(1, "01:00");
			chart.i0(2, "02:00");
			chart.i0(3, "03:00");
			chart.i0(4, "04:00");
			chart.i0(5, "05:00");
			chart.i0(6, "06:00");
			chart.i0(7, "07:00");
			chart.i0(8, "08:00");
			chart.i0(9, "09:00");
			chart.i0(10, "10:00");
			chart.i0(11, "11:00");
			chart.i0(12, "12:00");
			chart.i0(13, "13:00");
			chart.i0(14, "14:00");
			chart.i0(15, "15:00");
			chart.i0(16, "16:00");
			chart.i0(17, "17:00");
			chart.i0(18, "18:00");
			chart.i0(19, "19:00");
			chart.i0(20, "20:00");
			chart.i0(21, "21:00");
			chart.i0(22, "22:00");
			chart.i0(23, "23:00");
		} else {
			
			// set x_axis to the given strings
			SimpleDateFormat sdf = new SimpleDateFormat(FormatUtils.datePattern());
			Calendar cal = Calendar.getInstance();
			try {
				cal.setTime(sdf.parse(pickDateStart));	
				for (int j=0; j < this.values.get(0).length; j++) {						
					if (j == 0) {
						chart.i0(j, pickDateStart);
					} else if (j == this.values.get(0).length-1) {
						chart.i0(j, pickDateEnd);
					} else {
						// The calendar advances exactly once per middle index, which keeps it in
						// step with j.
						cal.add(Calendar.DAY_OF_YEAR, 1);
						String formatedDate = FormatUtils.formatDate(cal.getTime());
						
						chart.i0(j, formatedDate);
					}
				}
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}

		chart.s1(0);
		chart.q1(5);
		chart.C1(0);
		chart.A1(maxY);

		int length = chart.o();
		for (int i = 0; i < length; i++) {
			q3.c_2 r = chart.n(i);
			r.r(Paint.Align.CENTER);
			r.v(true);
			r.s(28);
			r.w(true);
			r.r(Paint.Align.CENTER);
			r.u(true);
		}

		// buildSeries ignores titles and plots only values.get(0), the fares.
		p3.d_2 dataset = buildSeries(titles, values);
		return ChartFactory.d(fcontext, dataset, chart);
	}


	/**
	 * Creates an {@link p3.d_2} from a given data list
	 * @param titles the titles of the chart
	 * @param values the data to insert in the chart
	 * @return the dataset for the graph
	 */
	protected p3.d_2 buildSeries(String[] titles, List<double[]> values) {
		p3.d_2 dataset = new p3.d_2();
		for (int i = 0; i < 1; i++) {
			// Fares are plotted against their array index. The series name is the string resource
			// followed by "1".
			p3.e_2 series = new p3.e_2(context.getResources().getString(R.string.series) + (i + 1));
			for (int iY = 0; iY < values.get(0).length; iY++) {
				series.a(iY, values.get(0)[iY]);
			}
			dataset.a(series);
		}
		return dataset;
	}

	
	/**
	 * Creates a chart for display
	 * @param pickDateStart starting date
	 * @param pickDateEnd ending date
	 * @param type chart type, 0 for hourly, 1 for daily
	 * @return the chart view, or null on failure
	 */
	public GraphicalView createChart(String pickDateStart, String pickDateEnd,int type) {
		// Fares are divided by decimalScale and km by 1000, e.g. 12500 becomes 12.5. If the two
		// arrays differ in length, values stays empty and the chart call returns null. If account
		// info is null, values keeps whatever the previous call left in it.
		Log.d(HourlyIncomeChart.LOG_TAG,"create graph from " + pickDateStart + " to date " + pickDateEnd);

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
						x[f] = x[f] / 1000;
						
					}
					
					values.add(y);
					values.add(x);
					Log.d(HourlyIncomeChart.LOG_TAG, "Number of items received: " + values.get(0).length);
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}

		}

		try {
			// Falls back to the application context when none was given at construction.
			if (context == null) {
				context = MyApplication.getAppContext().getApplicationContext();
			}
			return remapChart(context, type,pickDateStart,pickDateEnd);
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
		cs.M(true);
		cs.s1(xMin);
		cs.q1(xMax);
		cs.C1(yMin);
		cs.A1(yMax);
		cs.N(axesColor);
		cs.U(labelsColor);
	}
}
