/*
 * Gives a plain preference row the same look as the other preference subclasses here. After the
 * stock binding, its title and summary get the nav_drawer color and fonts loaded from the assets.
 * Each constructor keeps the context that the binding step needs.
 */
package gr.quaribex.app.utaxi;

import android.content.Context;
import android.graphics.Typeface;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

public class MyPreference extends Preference {
	private Context context;
	public MyPreference(Context context) {
		super(context);
		this.context = context;
	}
	public MyPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}
	public MyPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
	}
	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		TextView titleView = (TextView)view.findViewById(android.R.id.title);
		titleView.setTextColor(context.getResources().getColor(R.color.nav_drawer));
		titleView.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/OpenSans-Semibold.ttf"));
		TextView summaryView = (TextView)view.findViewById(android.R.id.summary);
		summaryView.setTextColor(context.getResources().getColor(R.color.nav_drawer));
		summaryView.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/OpenSans-Regular.ttf"));
	}
}
