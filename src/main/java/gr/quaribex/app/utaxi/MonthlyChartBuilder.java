package gr.quaribex.app.utaxi;

import android.content.Context;
import android.graphics.Paint;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.BarChart;
import org.achartengine.model.CategorySeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.SimpleSeriesRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A helper class for drawing the monthly income charts.
 * It is responsible for getting the data and draw the actual charts.
 */
public class MonthlyChartBuilder {

	public final static String TAG = "h";
	
	private XYMultipleSeriesRenderer chart;
	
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
	MonthlyChartBuilder(Context context, XYMultipleSeriesRenderer chart) {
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
		decimalScale = 1;
		try {
			int decimals = MyApplication.getStatsResponse().getInt("decimals");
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

		chart.setAxisTitleTextSize(24);
		chart.setChartTitleTextSize(24);
		chart.setLabelsTextSize(24);
		chart.setLegendTextSize(24);
		
		// Adds one renderer, matching the single title and therefore the single series built
		// below.
		for (int i = 0; i < 1; i++) {
			SimpleSeriesRenderer r = new SimpleSeriesRenderer();
			r.setColor(colors[i]);
			r.setChartValuesTextAlign(Paint.Align.CENTER);
			chart.addSeriesRenderer(r);
		}

		XYMultipleSeriesRenderer.Orientation orientation = XYMultipleSeriesRenderer.Orientation.HORIZONTAL;
		chart.setOrientation(orientation);
		
		chart.setApplyBackgroundColor(true);
		chart.setMarginsColor(context.getResources().getColor(R.color.main_background));
		chart.setBackgroundColor(context.getResources().getColor(R.color.main_background));
		chart.setShowGrid(true);
		chart.setBarSpacing(0.05);
		chart.setPanEnabled(true);
		chart.setZoomButtonsVisible(true);
		chart.setZoomEnabled(true);
		
		chart.setMargins(new int[] { 30, 50, 25, 10 });
		String monthly = "";

		monthly = this.context.getResources().getString(R.string.title_monthly_incomes);

		// The month string goes in as the x-axis title and the currency as the y-axis title. The x
		// range here is 0 to 12.5.
		configureChart(chart, monthly, this.context.getResources().getString(R.string.month),
				currency, 0, 12.5, 0, maxY, context.getResources().getColor(R.color.nav_drawer),
				context.getResources().getColor(R.color.nav_drawer));
		
		// A second setXLabels call with 0 follows further down.
		chart.setXLabels(1);

		chart.setYLabels(5);
		chart.setYLabelsPadding(5f);
		chart.setXLabelsAlign(Paint.Align.CENTER);
		chart.setYLabelsAlign(Paint.Align.RIGHT);
		
		chart.setZoomButtonsVisible(true);

		chart.setPanLimits(new double[] { 0, 12.5, 0, maxY });
		chart.setZoomLimits(new double[] { 0, 12.5, 0, maxY });

		chart.setYLabelsColor(0, context.getResources().getColor(R.color.nav_drawer));
		chart.setXLabelsColor(context.getResources().getColor(R.color.nav_drawer));

		// These calls run after configureChart, so setXAxisMax receives 6 here after 12.5 there.
		chart.setXAxisMin(0);
		chart.setXAxisMax(6);
		chart.setYAxisMin(0);
		chart.setYAxisMax(maxY);
		
		chart.setXLabels(0); 

		// Labels sit at x = 1 to 12, one index per month. Even indexes are blank except 8, so July
		// and August are both labelled.
		chart.addXTextLabel(1, this.context.getResources().getString(R.string.income_January)); 
		chart.addXTextLabel(2, ""); 
		chart.addXTextLabel(3, this.context.getResources().getString(R.string.income_March)); 
		chart.addXTextLabel(4, ""); 
		chart.addXTextLabel(5, this.context.getResources().getString(R.string.income_May)); 
		chart.addXTextLabel(6, ""); 
		chart.addXTextLabel(7, this.context.getResources().getString(R.string.income_July)); 
		chart.addXTextLabel(8, this.context.getResources().getString(R.string.income_August)); 
		
		chart.addXTextLabel(9, ""); 
		chart.addXTextLabel(10,this.context.getResources().getString(R.string.income_October)); 
		chart.addXTextLabel(11, ""); 
		chart.addXTextLabel(12, this.context.getResources().getString(R.string.income_December)); 

		int length = chart.getSeriesRendererCount();
		for (int i = 0; i < length; i++) {
			SimpleSeriesRenderer r = chart.getSeriesRendererAt(i);
			r.setDisplayChartValues(true);
			r.setChartValuesTextSize(28);
			r.setHighlighted(true);
			r.setChartValuesTextAlign(Paint.Align.CENTER);
			r.setDisplayBoundingPoints(true);
		}
		XYMultipleSeriesDataset dataset = buildSeries(titles, values);
		return ChartFactory.getBarChartView(context, dataset, chart, BarChart.Type.DEFAULT);
	}
	
	/**
	 * Creates an {@link XYMultipleSeriesDataset} from a given data list
	 * @param titles the titles of the chart
	 * @param values the data to insert in the chart
	 * @return the dataset for the graph
	 */
	protected XYMultipleSeriesDataset buildSeries(String[] titles, List<double[]> values) {
		XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
		// Builds one series per title, pairing titles[i] with values.get(i). With the single
		// title, only the fares are charted. If titles is null, this throws and createChart
		// returns null.
		int length = titles.length;
		for (int i = 0; i < length; i++) {
			CategorySeries series = new CategorySeries(titles[i]);
			double[] value = values.get(i);
			int seriesLength = value.length;
			for (int k = 0; k < seriesLength; k++) {
				series.add(value[k]);
			}
			dataset.addSeries(series.toXYSeries());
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
		cs.setXAxisMin(xMin);
		cs.setXAxisMax(xMax);
		cs.setYAxisMin(yMin);
		cs.setYAxisMax(yMax);
		cs.setAxesColor(axesColor);
		cs.setLabelsColor(labelsColor);
	}
}
