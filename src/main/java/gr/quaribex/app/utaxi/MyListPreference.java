/*
 * Restyles a list preference row once the stock binding has filled in its title and summary. Both
 * views are given the nav_drawer color. The title uses a semibold asset font and the summary a
 * regular one. Each constructor stores mContext, which onBindView uses for resources and assets.
 */
package gr.quaribex.app.utaxi;

import android.content.Context;
import android.graphics.Typeface;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

public class MyListPreference extends ListPreference {
	private Context mContext;
	public MyListPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
	}

	public MyListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
	}
	public MyListPreference(Context context) {
		super(context);
		mContext = context;
	}
	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		TextView titleView = (TextView)view.findViewById(android.R.id.title);
		titleView.setTextColor(mContext.getResources().getColor(R.color.nav_drawer));
		titleView.setTypeface(Typeface.createFromAsset(mContext.getAssets(), "fonts/OpenSans-Semibold.ttf"));
		TextView summaryView = (TextView)view.findViewById(android.R.id.summary);
		summaryView.setTextColor(mContext.getResources().getColor(R.color.nav_drawer));
		summaryView.setTypeface(Typeface.createFromAsset(mContext.getAssets(), "fonts/OpenSans-Regular.ttf"));
	}
}
