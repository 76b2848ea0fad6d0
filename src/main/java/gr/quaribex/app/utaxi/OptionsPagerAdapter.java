package gr.quaribex.app.utaxi;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.n_2;
import androidx.fragment.app.s_2;

public class OptionsPagerAdapter extends s_2 {

	/**
	 * Static, so every instance shares it and the latest constructor call sets it for all
	 * adapters.
	 */
	private static int pageCount = 1;

	public OptionsPagerAdapter(n_2 fm ,int positions, String title) {
		super(fm);
		pageCount = DebugFlags.showAllPages ? 1 : 3;
    }
	
	@Override
	public int e() {
		return pageCount;
	}
	
	@Override
	public Fragment v(int position) {
		Bundle args = new Bundle();
	
		 args.putInt("options_number", position);
	
		 Fragment fragment;
		 switch (position) {
		 case 0:
			fragment = new FleetFragment();
		 args.putInt("options_number", 0);
		 fragment.Y1(args);
			return fragment;
		 case 1:
			 fragment = new IncomesFragment();
			 args.putInt("options_number",1);
			 fragment.Y1(args);
			 return fragment;
		 case 2:
			fragment = new BestDriverFragment();
			args.putInt("options_number",2);
			fragment.Y1(args);
			return fragment;
		 default:
			// The default branch does not attach the options_number bundle.
			fragment = StatisticsFragment.newInstance(position , "");
		 }
		 return fragment;
	}

	public void onPageSelected(final int position) {
	}
	
	@Override
	public int f(Object object) {
		  // POSITION_NONE
		  return -2;
	}
}
