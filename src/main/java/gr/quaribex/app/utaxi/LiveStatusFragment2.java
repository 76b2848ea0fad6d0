/*
 * Shows the fleet status pie chart and reports chart events to its host activity. onAttach
 * requires the activity to implement the listener. onCreateView builds the chart through
 * FleetStatusChart, keeps that chart's renderer and signals onChartReady. onResume then wires
 * clicks so a tapped slice is highlighted and its index is passed to onPointSelected. The click
 * handler relies on chartView and renderer being set in onCreateView, which the fragment lifecycle
 * runs before onResume.
 */
package gr.quaribex.app.utaxi;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

public class LiveStatusFragment2 extends Fragment{

	// Chart view
	private org.achartengine.GraphicalView chartView;
	// Renderer of the fleet status chart
	private org.achartengine.renderer.DefaultRenderer renderer = new org.achartengine.renderer.DefaultRenderer();

	public OnLiveStatusFragmentListener listener;

	public interface OnLiveStatusFragmentListener {
		void onChartReady();
		void onPointSelected(int point);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// Fails fast with a clearer message if the host activity does not implement the
			// listener interface.
			listener = (OnLiveStatusFragmentListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnLiveStatusFragmentListener");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Generate layout
		View layout = inflater.inflate(MyApplication.getAppContext().getResources().getLayout(R.layout.fragment_live_status), container, false);
		LinearLayout layoutChart = (LinearLayout) layout.findViewById(R.id.chart);

		// remove previous chart if present
		if (chartView != null) {
			layoutChart.removeView(chartView);
		}
		FleetStatusChart statusChart = new FleetStatusChart(getActivity(), renderer);
		// generate chart
		chartView = statusChart.getChart();
		// Swaps in the renderer the chart was actually built with. FleetStatusChart replaces the
		// renderer it was given, so highlighting through the field's old value would not affect
		// the drawn slices.
		renderer = statusChart.getRenderer();
		// insert chart into layout
		layoutChart.addView(chartView);
		chartView.repaint();
		// notify about chart
		listener.onChartReady();

		// Update actionbar title when not in paged mode
		try {
			// A null container or a missing string array entry throws here, and the exception is
			// only logged, leaving the title unchanged.
			if (container.getId() != R.id.vpPager && getArguments() != null) {
				int i = getArguments().getInt("options_number");
				String title = getResources().getStringArray(R.array.drawer_options_array_titles)[i];
				getActivity().setTitle(title);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return layout;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// The home (up) button acts like back.
		if (id == android.R.id.home) {
			getActivity().onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Set click listener
		chartView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// Null when the click missed every slice, in which case nothing is highlighted or
				// reported.
				org.achartengine.model.SeriesSelection seriesSelection = chartView.getCurrentSeriesAndPoint();
				if (seriesSelection != null) {
					// The bound 3 matches the three renderers FleetStatusChart creates. Only the
					// renderer whose index equals seriesSelection.getPointIndex() gets true.
					for (int i = 0; i < 3; i++) {
						org.achartengine.renderer.SimpleSeriesRenderer r = renderer.getSeriesRendererAt(i);
						r.setHighlighted(i == seriesSelection.getPointIndex());
					}
					chartView.repaint();

					// send it to activity
					listener.onPointSelected(seriesSelection.getPointIndex());
				}
			}

		});
	}
}
