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
import org.achartengine.chart.PointStyle;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.SimpleSeriesRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;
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
	private XYMultipleSeriesRenderer chart;
	
	/** Customer's currency **/
	private String currency;
	/** the decimal scale for transforming int to double **/
	private int decimalScale = 1;

	/** The data for creating the chart **/
	private List<double[]> values;
	
	/** The android application context **/
	Context context;

	/**
	 * Initialize the HourlyDailyChartBuilder
	 * @param fctx the android context
	 * @param cs a given renderer for drawing the charts
	 */
	HourlyDailyChartBuilder(Context fctx, XYMultipleSeriesRenderer cs) {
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

		chart.setAxisTitleTextSize(24);
		chart.setChartTitleTextSize(24);
		float scale = context.getResources().getDisplayMetrics().density;
		// Converts 10dp to pixels, rounded to the nearest whole pixel, e.g. density 2.0 gives 20.
		float scaledSize = (int) (10 * scale + 0.5f);
		chart.setLabelsTextSize(scaledSize);
		chart.setLabelsTextSize(24);
		chart.setLegendTextSize(24);
		XYMultipleSeriesRenderer.Orientation orientation = XYMultipleSeriesRenderer.Orientation.HORIZONTAL;
		chart.setOrientation(orientation);
		chart.setMarginsColor(fcontext.getResources().getColor(R.color.main_background));
		chart.setBackgroundColor(fcontext.getResources().getColor(R.color.main_background));
		chart.setShowGrid(true);
		chart.setBarSpacing(0.05);
		chart.setPanEnabled(true);
		chart.setZoomEnabled(true);
		chart.setMargins(new int[] { 25, 40, 20, 10 });
		chart.setXLabels(5);
		chart.setYLabels(5);
		chart.setYLabelsPadding(5f);
		chart.clearXTextLabels();
		chart.setAntialiasing(true);
		chart.setXLabelsAlign(Paint.Align.CENTER);
		chart.setYLabelsAlign(Paint.Align.RIGHT);
		chart.setZoomButtonsVisible(true);

		// Hourly charts always span 24 slots. Daily charts span one slot per value plus half a
		// slot, e.g. 31 values give 31.5.
		if (type == 0) {
			chart.setPanLimits(new double[] { 0, 23.5, 0, maxY });
			chart.setZoomLimits(new double[] { 0, 23.5, 0, maxY });
		} else {
			chart.setPanLimits(new double[] { 0, this.values.get(0).length + 0.5, 0,
					maxY });
			chart.setZoomLimits(new double[] { 0, this.values.get(0).length + 0.5, 0,
					maxY });
		}

		chart.setYLabelsColor(0, fcontext.getResources().getColor(R.color.nav_drawer));
		chart.setXLabelsColor(fcontext.getResources().getColor(R.color.nav_drawer));

		for (int i = 0; i < 1; i++) {
			XYSeriesRenderer r = new XYSeriesRenderer();
			PointStyle type_ = PointStyle.CIRCLE;
			r.setPointStyle(type_);
			r.setColor(colors[i]);
			r.setFillPoints(true);
			chart.setChartValuesTextSize(scaledSize);
			r.setFillBelowLine(true);
			r.setFillBelowLineColor(fcontext.getResources().getColor(R.color.nav_drawer));
			r.setChartValuesTextSize(24);
			r.setColor(fcontext.getResources().getColor(R.color.nav_drawer));
			r.setChartValuesTextAlign(Paint.Align.CENTER);
			chart.addSeriesRenderer(r);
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
		// y-axis title. setXAxisMin, setXAxisMax, setYAxisMin and setYAxisMax are called again
		// below with 0, 5, 0 and maxY, after this call.
		configureChart(chart, chartTitle, yTitle, currency, 0, 24.5, 0,
				maxY, fcontext.getResources().getColor(R.color.nav_drawer), fcontext.getResources()
						.getColor(R.color.nav_drawer));
		
		// setXLabels was given 5 above; this later call passes 0.
		chart.setXLabels(0);
		if (type == 0) {
			chart.addXTextLabel(0, "00:00");
			chart.addXTextLabel(1, "01:00");
			chart.addXTextLabel(2, "02:00");
			chart.addXTextLabel(3, "03:00");
			chart.addXTextLabel(4, "04:00");
			chart.addXTextLabel(5, "05:00");
			chart.addXTextLabel(6, "06:00");
			chart.addXTextLabel(7, "07:00");
			chart.addXTextLabel(8, "08:00");
			chart.addXTextLabel(9, "09:00");
			chart.addXTextLabel(10, "10:00");
			chart.addXTextLabel(11, "11:00");
			chart.addXTextLabel(12, "12:00");
			chart.addXTextLabel(13, "13:00");
			chart.addXTextLabel(14, "14:00");
			chart.addXTextLabel(15, "15:00");
			chart.addXTextLabel(16, "16:00");
			chart.addXTextLabel(17, "17:00");
			chart.addXTextLabel(18, "18:00");
			chart.addXTextLabel(19, "19:00");
			chart.addXTextLabel(20, "20:00");
			chart.addXTextLabel(21, "21:00");
			chart.addXTextLabel(22, "22:00");
			chart.addXTextLabel(23, "23:00");
		} else {
			
			// set x_axis to the given strings
			SimpleDateFormat sdf = new SimpleDateFormat(FormatUtils.datePattern());
			Calendar cal = Calendar.getInstance();
			try {
				cal.setTime(sdf.parse(pickDateStart));	
				for (int j=0; j < this.values.get(0).length; j++) {						
					if (j == 0) {
						chart.addXTextLabel(j, pickDateStart);
					} else if (j == this.values.get(0).length-1) {
						chart.addXTextLabel(j, pickDateEnd);
					} else {
						// The calendar advances exactly once per middle index, which keeps it in
						// step with j.
						cal.add(Calendar.DAY_OF_YEAR, 1);
						String formatedDate = FormatUtils.formatDate(cal.getTime());
						
						chart.addXTextLabel(j, formatedDate);
					}
				}
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}

		chart.setXAxisMin(0);
		chart.setXAxisMax(5);
		chart.setYAxisMin(0);
		chart.setYAxisMax(maxY);

		int length = chart.getSeriesRendererCount();
		for (int i = 0; i < length; i++) {
			SimpleSeriesRenderer r = chart.getSeriesRendererAt(i);
			r.setChartValuesTextAlign(Paint.Align.CENTER);
			r.setDisplayChartValues(true);
			r.setChartValuesTextSize(28);
			r.setHighlighted(true);
			r.setChartValuesTextAlign(Paint.Align.CENTER);
			r.setDisplayBoundingPoints(true);
		}

		// buildSeries ignores titles and plots only values.get(0), the fares.
		XYMultipleSeriesDataset dataset = buildSeries(titles, values);
		return ChartFactory.getLineChartView(fcontext, dataset, chart);
	}


	/**
	 * Creates an {@link XYMultipleSeriesDataset} from a given data list
	 * @param titles the titles of the chart
	 * @param values the data to insert in the chart
	 * @return the dataset for the graph
	 */
	protected XYMultipleSeriesDataset buildSeries(String[] titles, List<double[]> values) {
		XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
		for (int i = 0; i < 1; i++) {
			// Fares are plotted against their array index. The series name is the string resource
			// followed by "1".
			XYSeries series = new XYSeries(context.getResources().getString(R.string.series) + (i + 1));
			for (int iY = 0; iY < values.get(0).length; iY++) {
				series.add(iY, values.get(0)[iY]);
			}
			dataset.addSeries(series);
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
	public XYMultipleSeriesRenderer getChart(){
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
	protected void configureChart(XYMultipleSeriesRenderer cs, String chartTitle,
			String xTitle, String yTitle, double xMin, double xMax,
			double yMin, double yMax, int axesColor, int labelsColor) {
		cs.setChartTitle(chartTitle);
		cs.setXTitle(xTitle);
		cs.setYTitle(yTitle);
		cs.setApplyBackgroundColor(true);
		cs.setXAxisMin(xMin);
		cs.setXAxisMax(xMax);
		cs.setYAxisMin(yMin);
		cs.setYAxisMax(yMax);
		cs.setAxesColor(axesColor);
		cs.setLabelsColor(labelsColor);
	}
}
