package gr.quaribex.app.utaxi;

import android.content.Context;
import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Builds the fleet status chart from the hired, for-hire and closed counts in the stats response.
 */
public class FleetStatusChart {

	Context context;
	private int hiredCount, forHireCount, closedCount;
	private q3.b_2 renderer;

	FleetStatusChart(Context con, q3.b_2 renderer) {
		this.context = con;
		this.renderer = renderer;

		// Counts stay 0 when a JSONException occurs. Any other exception reaches the caller.
		try {
			hiredCount = MyApplication.getStatsResponse().getJSONObject("stat").getInt("hired");
			forHireCount = MyApplication.getStatsResponse().getJSONObject("stat").getInt("forHire");
			closedCount = MyApplication.getStatsResponse().getJSONObject("stat").getInt("closed");

		} catch (JSONException e1) {
			e1.printStackTrace();
		}
	}

	private p3.a_2 buildSeries(String title, double[] values) {
		p3.a_2 series = new p3.a_2(title);
		int k = 0;
		for (double value : values) {
			// Position decides the name, so values must come in the order hired, free, closed.
			// Anything past the third value is skipped.
			switch (k) {
			case 0:
				series.b("Hired Cars", value);
				break;
			case 1:
				series.b("Free Cars", value);
				break;
			case 2:
				series.b("Closed Cars", value);
				break;
			default:
				break;
			}
			k++;
		}
		return series;
	}

	private q3.b_2 createRenderer(int[] colors) {

		q3.b_2 renderer = new q3.b_2();
		renderer.V(15);
		renderer.W(15);
		renderer.U(Color.DKGRAY);
		renderer.a0(true);
		renderer.X(new int[] { 0, 0, 0, 0 });

		for (int color : colors) {
			q3.c_2 r = new q3.c_2();
			r.t(color);
			renderer.a(r);
		}
		return renderer;
	}

	private org.achartengine.b_2 buildChart(Context context) {
		// This order must match the names in buildSeries and the colors below.
		double[] dat = new double[] { hiredCount, forHireCount, closedCount };
		List<double[]> values = new ArrayList<double[]>();
		values.add(dat);

		List<String[]> names = new ArrayList<String[]>();
		String[] param1 = new String[] { "HIRED", "FREE", "CLOSED" };
		names.add(param1);

		int[] colors = new int[] { Color.RED, Color.GREEN, Color.BLUE };

		// Replaces the renderer given to the constructor. The three colors give three renderers,
		// which LiveStatusFragment2 relies on.
		renderer = createRenderer(colors);

		renderer.g0(true);
		renderer.h0(true);
		renderer.T(false);
		renderer.f0(270);

		renderer.Y(false);
		renderer.S(true);
		renderer.e0(true);

		renderer.V(15);
		renderer.X(new int[] { 15, 15, 15, 10 });
		renderer.R(true);

		return org.achartengine.a_2.e(context, buildSeries("Fleet Status", dat), renderer);
	}

	/**
	 * Builds a new chart and renderer on every call.
	 */
	public org.achartengine.b_2 getChart() {
		return buildChart(context);
	}

	public q3.b_2 getRenderer() {
		return this.renderer;
	}
}
