/*
 * Builds a bar chart of per-hour income from the account info JSON. createGraph is the entry
 * point: it reads the fare and totalKm arrays and scales each entry into dataSeries. Fares are
 * divided by the decimal scale set in the constructor and totalKm values by 1000. buildChart then
 * sizes the Y axis from the first series, styles the shared renderer and hands a single series to
 * the chart factory. Any failure while building, including missing data, makes createGraph return
 * null instead of a view.
 */
package gr.quaribex.app.utaxi;

import android.content.Context;
import android.graphics.Paint;
import android.util.Log;

import java.text.NumberFormat;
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

public class HourlyIncomeChart {

	public static final String LOG_TAG = "c";
	private XYMultipleSeriesRenderer renderer;
	private String currencySymbol;
	// 10 raised to the number of decimal digits
	private int decimalScale = 1;
	/**
	 * Filled by createGraph: index 0 holds the scaled fares and index 1 the scaled totalKm.
	 * buildChart draws only index 0 because it has one title.
	 */
	private List<double[]> dataSeries;
	Context context;

	HourlyIncomeChart(Context con, XYMultipleSeriesRenderer renderer) {
		this.context = con;
		this.renderer = renderer;
		// This symbol is kept when the stats response has no "currency" key or is null, since both
		// exceptions are caught below.
		this.currencySymbol = "\u20ac";

		try {
			this.currencySymbol = MyApplication.getStatsResponse().getString("currency");
		} catch (JSONException e1) {
			e1.printStackTrace();
		} catch (NullPointerException e2) {
			e2.printStackTrace();
		}
		try {
			// For decimals 2 the loop leaves decimalScale at 100, so a fare of 1250 later becomes
			// 12.5. A missing, zero or negative value keeps the scale at 1.
			int temp = MyApplication.getStatsResponse().getInt("decimals");
			decimalScale = 1;

			if (temp > 0) {
				for (int i = 0; i < temp; i++) {
					decimalScale = decimalScale * 10;
				}
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
		} catch (NullPointerException e2) {
			e2.printStackTrace();
		}
	}

	private GraphicalView buildChart(Context context, int period) {

		String[] titles;
		try {
			titles = new String[] { this.context.getResources().getString(R.string.title_day_chart) };
		} catch (NullPointerException e) {
			e.printStackTrace();
			titles = null;
		}

		// find Y-max
		double ymax = 0.0;
		// Throws if dataSeries is null or empty, as happens when account info is missing or the
		// two arrays differ in length. createGraph catches the exception and returns null.
		for (int i = 0; i < dataSeries.get(0).length; i++) {
			if (dataSeries.get(0)[i] > ymax) {
				ymax = dataSeries.get(0)[i];
			}
		}
		// increase by 10% the actual max
		if (ymax != 0) {
			// For example, a maximum of 50 becomes 55. When every value is 0 the axis maximum
			// stays 0.
			double temp = ymax / 10;
			ymax += temp;
		}

		int[] colors = new int[] { context.getResources().getColor(R.color.nav_drawer) };

		NumberFormat nf = NumberFormat.getNumberInstance();
		nf.setMaximumFractionDigits(3);

		renderer.setLabelFormat(nf);

		renderer.setAxisTitleTextSize(24);
		renderer.setChartTitleTextSize(24);
		renderer.setLabelsTextSize(24);
		renderer.setLegendTextSize(24);

		// Adds one series renderer per title; the single color index must stay in step with the
		// one-element titles and colors arrays.
		for (int i = 0; i < 1; i++) {
			SimpleSeriesRenderer r = new SimpleSeriesRenderer();
			r.setColor(colors[i]);
			r.setChartValuesTextAlign(Paint.Align.RIGHT);
			renderer.addSeriesRenderer(r);
		}

		renderer.setOrientation(XYMultipleSeriesRenderer.Orientation.HORIZONTAL);
		renderer.setApplyBackgroundColor(true);

		renderer.setMarginsColor(context.getResources().getColor(R.color.main_background));
		renderer.setBackgroundColor(context.getResources().getColor(R.color.main_background));
		renderer.setShowGrid(true);

		renderer.setBarSpacing(0.05);

		renderer.setPanEnabled(true);
		renderer.setZoomButtonsVisible(true);
		renderer.setZoomEnabled(true);
		renderer.setMargins(new int[] { 25, 40, 20, 10 });

		// titles, X-Min, X-Max, Y-Min, Y-Max, axes and labels colors
		configureRenderer(renderer, this.context.getResources().getString(R.string.title_hourly_incomes),
				this.context.getResources().getString(R.string.hour), currencySymbol, 0, 24.5, 0, ymax,
				context.getResources().getColor(R.color.nav_drawer), context.getResources().getColor(R.color.nav_drawer));

		// setXLabels is called again further down with 0, and that later call is the one in
		// effect, leaving the text labels added below.
		renderer.setXLabels(1);
		renderer.setYLabels(5);
		renderer.setYLabelsPadding(5);
		renderer.setXLabelsAngle(-45f);
		renderer.setXLabelsAlign(Paint.Align.CENTER);
		renderer.setYLabelsAlign(Paint.Align.RIGHT);
		renderer.setZoomButtonsVisible(true);
		renderer.setYLabelsColor(0,  context.getResources().getColor(R.color.nav_drawer));
		renderer.setXLabelsColor(context.getResources().getColor(R.color.nav_drawer));
		renderer.setXLabels(0);

		// toXYSeries places the n-th value at x = n counting from 1, so label k sits under the bar
		// for array index k-1. Label 1 is 00:00, label 3 is 02:00, and the slot between each pair
		// is left blank.
		renderer.addXTextLabel(1, "00:00");
		renderer.addXTextLabel(2, "");
		renderer.addXTextLabel(3, "02:00");
		renderer.addXTextLabel(4, "");
		renderer.addXTextLabel(5, "04:00");
		renderer.addXTextLabel(6, "");
		renderer.addXTextLabel(7, "06:00");
		renderer.addXTextLabel(8, "");
		renderer.addXTextLabel(9, "08:00");
		renderer.addXTextLabel(10, "");
		renderer.addXTextLabel(11, "10:00");
		renderer.addXTextLabel(12, "");
		renderer.addXTextLabel(13, "12:00");
		renderer.addXTextLabel(14, "");
		renderer.addXTextLabel(15, "14:00");
		renderer.addXTextLabel(16, "");
		renderer.addXTextLabel(17, "16:00");
		renderer.addXTextLabel(18, "");
		renderer.addXTextLabel(19, "18:00");
		renderer.addXTextLabel(20, "");
		renderer.addXTextLabel(21, "20:00");
		renderer.addXTextLabel(22, "");
		renderer.addXTextLabel(23, "22:00");
		renderer.addXTextLabel(24, "23:00");

		// Overrides the 24.5 set through configureRenderer, so the chart opens on the first ten
		// bars. The pan and zoom limits below still allow the full range from 0 to 24.5.
		renderer.setXAxisMin(0);
		renderer.setXAxisMax(10);
		renderer.setYAxisMin(0);
		renderer.setYAxisMax(ymax);

		renderer.setPanLimits(new double[] { 0.0, 24.5, 0.0, ymax });
		renderer.setZoomLimits(new double[] { 0.0, 24.5, 0.0, ymax });

		for (int i = 0; i < renderer.getSeriesRendererCount(); i++) {
			SimpleSeriesRenderer r = renderer.getSeriesRendererAt(i);

			r.setDisplayChartValues(true);
			r.setChartValuesTextSize(28);

			r.setHighlighted(true);
			r.setChartValuesTextAlign(Paint.Align.RIGHT);

			r.setDisplayBoundingPoints(true);
			r.setChartValuesFormat(nf);
		}

		return ChartFactory.getBarChartView(context, buildDataset(titles, dataSeries), renderer, BarChart.Type.DEFAULT);

	}

	protected XYMultipleSeriesDataset buildDataset(String[] titles, List<double[]> values) {
		XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
		// Throws a NullPointerException when titles is null, which buildChart passes if the
		// resource lookup failed. values needs at least as many arrays as titles.
		int length = titles.length;
		for (int i = 0; i < length; i++) {
			CategorySeries series = new CategorySeries(titles[i]);
			double[] v = values.get(i);
			for (double value : v) {
				series.add(value);
			}
			dataset.addSeries(series.toXYSeries());
		}
		return dataset;
	}

	public GraphicalView createGraph(int period, String dateText) {

		Log.d(LOG_TAG, "create graph for " + period + " for date " + dateText);
		JSONArray counts;
		JSONArray totalKm;
		JSONObject jsonResponse;
		jsonResponse = MyApplication.getAccountInfo();
		if (jsonResponse != null) {
			try {
				counts = jsonResponse.getJSONArray("fare");
				totalKm = jsonResponse.getJSONArray("totalKm");

				dataSeries = new ArrayList<double[]>();
				double[] reservations = new double[counts.length()];
				double[] totalKmDouble = new double[totalKm.length()];

				// Only arrays of equal length are used. Otherwise dataSeries stays empty,
				// buildChart fails and createGraph returns null.
				if (counts.length() == totalKm.length()) {
					for (int i = 0; i < counts.length(); i++) {
						reservations[i] = counts.getInt(i);
						totalKmDouble[i] = totalKm.getInt(i);
						reservations[i] = reservations[i] / decimalScale;
						// With decimals 2, a fare of 1250 yields 12.5, and a totalKm of 3500
						// becomes 3.5.
						totalKmDouble[i] = totalKmDouble[i] / 1000;
					}
					dataSeries.add(reservations);
					dataSeries.add(totalKmDouble);

					Log.d(LOG_TAG, "Number of items received: " + dataSeries.get(0).length);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}

		try {
			// Falls back to the application context when the object was constructed without one,
			// so the resource lookups in buildChart still work.
			if (context == null)
				context = MyApplication.getAppContext().getApplicationContext();
			return buildChart(context, period);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public XYMultipleSeriesRenderer getRenderer() {
		return this.renderer;
	}

	/**
	 * Sets titles, axis ranges and colours in one call. Later setters on the same renderer
	 * override any of these values.
	 */
	protected void configureRenderer(XYMultipleSeriesRenderer renderer, String title, String xTitle, String yTitle, double xMin, double xMax,
			double yMin, double yMax, int axesColor, int labelsColor) {
		renderer.setChartTitle(title);
		renderer.setXTitle(xTitle);
		renderer.setYTitle(yTitle);

		renderer.setXAxisMin(xMin);
		renderer.setXAxisMax(xMax);
		renderer.setYAxisMin(yMin);
		renderer.setYAxisMax(yMax);
		renderer.setAxesColor(axesColor);
		renderer.setLabelsColor(labelsColor);
	}

}
