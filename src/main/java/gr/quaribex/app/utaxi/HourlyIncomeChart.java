package gr.quaribex.app.utaxi;

import android.content.Context;
import android.graphics.Paint;
import android.util.Log;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the hourly income chart from the "fare" and "totalKm" arrays in the account info, scaled
 * with settings from the stats response.
 */
public class HourlyIncomeChart {

	public static final String LOG_TAG = "c";
	private q3.d_2 renderer;
	private String currencySymbol;
	// 10 raised to the number of decimal digits
	private int decimalScale;
	private List<double[]> dataSeries;
	Context context;

	/**
	 * The euro sign stays as the currency when reading "currency" throws a JSONException or
	 * NullPointerException.
	 */
	HourlyIncomeChart(Context con, q3.d_2 renderer) {
		this.context = con;
		this.renderer = renderer;
		this.currencySymbol = "\u20ac";

		try {
			this.currencySymbol = MyApplication.getStatsResponse().getString("currency");
		} catch (JSONException e1) {
			e1.printStackTrace();
		} catch (NullPointerException e2) {
			e2.printStackTrace();
		}
		try {
			// decimalScale becomes 10 to the power of decimals, so decimals 2 gives 100. Zero or
			// negative decimals leave it at 1.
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

	private org.achartengine.b_2 buildChart(Context context, int period) {

		String[] titles;
		try {
			titles = new String[] { this.context.getResources().getString(R.string.title_day_chart) };
		} catch (NullPointerException e) {
			e.printStackTrace();
			titles = null;
		}

		// find Y-max
		double ymax = 0.0;
		// Only the first series is scanned. An empty or all-zero series leaves ymax at 0, and
		// negative values never lower it.
		for (int i = 0; i < dataSeries.get(0).length; i++) {
			if (dataSeries.get(0)[i] > ymax) {
				ymax = dataSeries.get(0)[i];
			}
		}
		// increase by 10% the actual max
		if (ymax != 0) {
			// Adds headroom above the tallest point, so 200 becomes 220.
			double temp = ymax / 10;
			ymax += temp;
		}

		int[] colors = new int[] { context.getResources().getColor(R.color.nav_drawer) };

		NumberFormat nf = NumberFormat.getNumberInstance();
		nf.setMaximumFractionDigits(3);

		renderer.k1(nf);

		renderer.h1(24);
		renderer.Q(24);
		renderer.V(24);
		renderer.W(24);

		// The bound 1 matches the single color and the single title.
		for (int i = 0; i < 1; i++) {
			q3.c_2 r = new q3.c_2();
			r.t(colors[i]);
			r.r(Paint.Align.RIGHT);
			renderer.a(r);
		}

		renderer.m1(q3.d_2.a_2.HORIZONTAL);
		renderer.M(true);

		renderer.l1(context.getResources().getColor(R.color.main_background));
		renderer.O(context.getResources().getColor(R.color.main_background));
		renderer.b0(true);

		renderer.i1(0.05);

		renderer.Y(true);
		renderer.g0(true);
		renderer.h0(true);
		renderer.X(new int[] { 25, 40, 20, 10 });

		// titles, X-Min, X-Max, Y-Min, Y-Max, axes and labels colors
		configureRenderer(renderer, this.context.getResources().getString(R.string.title_hourly_incomes),
				this.context.getResources().getString(R.string.hour), currencySymbol, 0, 24.5, 0, ymax,
				context.getResources().getColor(R.color.nav_drawer), context.getResources().getColor(R.color.nav_drawer));

		renderer.u1(1);
		renderer.E1(5);
		renderer.I1(5);
		renderer.w1(-45f);
		renderer.v1(Paint.Align.CENTER);
		renderer.F1(Paint.Align.RIGHT);
		renderer.g0(true);
		renderer.H1(0,  context.getResources().getColor(R.color.nav_drawer));
		renderer.x1(context.getResources().getColor(R.color.nav_drawer));
		renderer.u1(0);

		// Position n carries hour n-1. Even positions below 24 get an empty label, so only every
		// other hour shows.
		renderer.i0(1, "00:00");
		renderer.i0(2, "");
		renderer.i0(3, "02:00");
		renderer.i0(4, "");
		renderer.i0(5, "04:00");
		renderer.i0(6, "");
		renderer.i0(7, "06:00");
		renderer.i0(8, "");
		renderer.i0(9, "08:00");
		renderer.i0(10, "");
		renderer.i0(11, "10:00");
		renderer.i0(12, "");
		renderer.i0(13, "12:00");
		renderer.i0(14, "");
		renderer.i0(15, "14:00");
		renderer.i0(16, "");
		renderer.i0(17, "16:00");
		renderer.i0(18, "");
		renderer.i0(19, "18:00");
		renderer.i0(20, "");
		renderer.i0(21, "20:00");
		renderer.i0(22, "");
		renderer.i0(23, "22:00");
		renderer.i0(24, "23:00");

		renderer.s1(0);
		renderer.q1(10);
		renderer.C1(0);
		renderer.A1(ymax);

		// These are the same bounds given to configureRenderer: 0 to 24.5 on x and 0 to ymax on y.
		renderer.o1(new double[] { 0.0, 24.5, 0.0, ymax });
		renderer.L1(new double[] { 0.0, 24.5, 0.0, ymax });

		for (int i = 0; i < renderer.o(); i++) {
			q3.c_2 r = renderer.n(i);

			r.v(true);
			r.s(28);

			r.w(true);
			r.r(Paint.Align.RIGHT);

			r.u(true);
			r.q(nf);
		}

		return org.achartengine.a_2.c(context, buildDataset(titles, dataSeries), renderer, o3.b_2.a_2.DEFAULT);

	}

	/**
	 * Builds one series per title from the array at the same index. values must hold at least
	 * titles.length arrays, and any extra arrays are left out. With one title, only the fare array
	 * is plotted and the km array never is.
	 */
	protected p3.d_2 buildDataset(String[] titles, List<double[]> values) {
		p3.d_2 dataset = new p3.d_2();
		int length = titles.length;
		for (int i = 0; i < length; i++) {
			p3.a_2 series = new p3.a_2(titles[i]);
			double[] v = values.get(i);
			for (double value : v) {
				series.a(value);
			}
			dataset.a(series.f());
		}
		return dataset;
	}

	/**
	 * Returns null when building fails for any reason, including a missing or empty data series.
	 */
	public org.achartengine.b_2 createGraph(int period, String dateText) {

		Log.d(LOG_TAG, "create graph for " + period + " for date " + dateText);
		JSONArray counts;
		JSONArray totalKm;
		JSONObject jsonResponse;
		jsonResponse = MyApplication.getAccountInfo();
		// When account info is null, dataSeries keeps whatever the previous call stored.
		if (jsonResponse != null) {
			try {
				counts = jsonResponse.getJSONArray("fare");
				totalKm = jsonResponse.getJSONArray("totalKm");

				dataSeries = new ArrayList<double[]>();
				double[] reservations = new double[counts.length()];
				double[] totalKmDouble = new double[totalKm.length()];

				// Arrays of unequal length leave dataSeries empty, so buildChart throws and null
				// is returned.
				if (counts.length() == totalKm.length()) {
					for (int i = 0; i < counts.length(); i++) {
						reservations[i] = counts.getInt(i);
						totalKmDouble[i] = totalKm.getInt(i);
						// Fares are read as integers and divided by decimalScale, so 1250 with a
						// scale of 100 gives 12.5. Distances are divided by 1000, so 5300 gives
						// 5.3.
						reservations[i] = reservations[i] / decimalScale;
						totalKmDouble[i] = totalKmDouble[i] / 1000;
					}
					// Order matters here, because index 0 is the series that buildChart measures
					// and plots.
					dataSeries.add(reservations);
					dataSeries.add(totalKmDouble);

					Log.d(LOG_TAG, "Number of items received: " + dataSeries.get(0).length);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}

		try {
			// buildChart reads resources through this field, so it must be filled before the call.
			if (context == null)
				context = MyApplication.getAppContext().getApplicationContext();
			return buildChart(context, period);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public q3.d_2 getRenderer() {
		return this.renderer;
	}

	protected void configureRenderer(q3.d_2 renderer, String title, String xTitle, String yTitle, double xMin, double xMax,
			double yMin, double yMax, int axesColor, int labelsColor) {
		renderer.P(title);
		renderer.z1(xTitle);
		renderer.J1(yTitle);

		renderer.s1(xMin);
		renderer.q1(xMax);
		renderer.C1(yMin);
		renderer.A1(yMax);
		renderer.N(axesColor);
		renderer.U(labelsColor);
	}

}
