/*
 * Reads hired, free and closed car counts from the shared stats response and turns them into a pie
 * chart with red, green and blue slices. The constructor reads the counts once. Each getChart call
 * builds a new renderer and series from those counts. getRenderer returns the last renderer
 * stored, which is the chart's own renderer only after getChart has run.
 */
package gr.quaribex.app.utaxi;

import android.content.Context;
import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.model.CategorySeries;
import org.achartengine.renderer.DefaultRenderer;
import org.achartengine.renderer.SimpleSeriesRenderer;
import org.json.JSONException;

public class FleetStatusChart {

	Context context;
	/**
	 * If the stats JSON lacks "stat" or one of its keys, the JSONException is only logged. A
	 * missing "hired" leaves all three counts at 0, while a missing "closed" keeps the two counts
	 * read before it.
	 */
	private int hiredCount, forHireCount, closedCount;
	private DefaultRenderer renderer;

	FleetStatusChart(Context con, DefaultRenderer renderer) {
		this.context = con;
		this.renderer = renderer;

		try {
			hiredCount = MyApplication.getStatsResponse().getJSONObject("stat").getInt("hired");
			forHireCount = MyApplication.getStatsResponse().getJSONObject("stat").getInt("forHire");
			closedCount = MyApplication.getStatsResponse().getJSONObject("stat").getInt("closed");

		} catch (JSONException e1) {
			e1.printStackTrace();
		}
	}

	private CategorySeries buildSeries(String title, double[] values) {
		CategorySeries series = new CategorySeries(title);
		int k = 0;
		// The value's position picks the slice label: 0 is hired, 1 is free and 2 is closed. A
		// fourth value or any after it is dropped.
		for (double value : values) {
			switch (k) {
			case 0:
				series.add("Hired Cars", value);
				break;
			case 1:
				series.add("Free Cars", value);
				break;
			case 2:
				series.add("Closed Cars", value);
				break;
			default:
				break;
			}
			k++;
		}
		return series;
	}

	private DefaultRenderer createRenderer(int[] colors) {

		DefaultRenderer renderer = new DefaultRenderer();
		renderer.setLabelsTextSize(15);
		renderer.setLegendTextSize(15);
		renderer.setLabelsColor(Color.DKGRAY);
		renderer.setShowAxes(true);
		renderer.setMargins(new int[] { 0, 0, 0, 0 });

		for (int color : colors) {
			SimpleSeriesRenderer r = new SimpleSeriesRenderer();
			r.setColor(color);
			renderer.addSeriesRenderer(r);
		}
		return renderer;
	}

	private GraphicalView buildChart(Context context) {
		// This order must match the label order in buildSeries and the colors below: index 0 is
		// the red hired slice, 1 the green free slice, 2 the blue closed slice.
		double[] dat = new double[] { hiredCount, forHireCount, closedCount };
		List<double[]> values = new ArrayList<double[]>();
		values.add(dat);

		List<String[]> names = new ArrayList<String[]>();
		String[] param1 = new String[] { "HIRED", "FREE", "CLOSED" };
		names.add(param1);

		int[] colors = new int[] { Color.RED, Color.GREEN, Color.BLUE };

		// Replaces the renderer passed to the constructor, so from here on the field holds this
		// chart's renderer for getRenderer.
		renderer = createRenderer(colors);

		renderer.setZoomButtonsVisible(true);
		renderer.setZoomEnabled(true);
		renderer.setInScroll(false);
		renderer.setStartAngle(270);

		renderer.setPanEnabled(false);
		renderer.setDisplayValues(true);
		renderer.setShowLegend(true);

		renderer.setLabelsTextSize(15);
		renderer.setMargins(new int[] { 15, 15, 15, 10 });
		renderer.setClickEnabled(true);

		return ChartFactory.getPieChartView(context, buildSeries("Fleet Status", dat), renderer);
	}

	public GraphicalView getChart() {
		return buildChart(context);
	}

	public DefaultRenderer getRenderer() {
		return this.renderer;
	}
}
