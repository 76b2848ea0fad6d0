/*
 * Restyles a preference category header when it is bound. Only the title is changed: it gets the
 * nav_drawer color and a bold asset font, and no summary view is touched. The context is saved in
 * each constructor for onBindView.
 */
package gr.quaribex.app.utaxi;

import android.content.Context;
import android.graphics.Typeface;
import android.preference.PreferenceCategory;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

public class MyPreferenceCategory extends PreferenceCategory {
	private Context context;

	public MyPreferenceCategory(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
	}

	public MyPreferenceCategory(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}
	public MyPreferenceCategory(Context context) {
		super(context);
		this.context = context;
	}
	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		TextView titleView = (TextView)view.findViewById(android.R.id.title);
		titleView.setTextColor(context.getResources().getColor(R.color.nav_drawer));
		titleView.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/OpenSans-Bold.ttf"));
	}
}
