/*
 * Supplies pager fragments by position: 0 fleet, 1 incomes, 2 best driver, and any other position
 * a statistics fragment; the first three receive their position under "options_number".
 * getItemPosition returns POSITION_NONE, so every page is rebuilt on notifyDataSetChanged.
 */
package gr.quaribex.app.utaxi;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

public class OptionsPagerAdapter extends FragmentStatePagerAdapter {

	/**
	 * Static, so each constructor call resets the count for every instance: 1 when showAllPages is
	 * set, otherwise 3.
	 */
	private static int pageCount = 1;

	public OptionsPagerAdapter(FragmentManager fm ,int positions, String title) {
		super(fm);
		pageCount = DebugFlags.showAllPages ? 1 : 3;
    }
	
	@Override
	public int getCount() {
		return pageCount;
	}
	
	@Override
	public Fragment getItem(int position) {
		Bundle args = new Bundle();
	
		 args.putInt("options_number", position);
	
		 Fragment fragment;
		 switch (position) {
		 case 0:
			fragment = new FleetFragment();
		 args.putInt("options_number", 0);
		 fragment.setArguments(args);
			return fragment;
		 case 1:
			 fragment = new IncomesFragment();
			 args.putInt("options_number",1);
			 fragment.setArguments(args);
			 return fragment;
		 case 2:
			fragment = new BestDriverFragment();
			args.putInt("options_number",2);
			fragment.setArguments(args);
			return fragment;
		 default:
			fragment = StatisticsFragment.newInstance(position , "");
		 }
		 return fragment;
	}

	public void onPageSelected(final int position) {
	}
	
	@Override
	public int getItemPosition(Object object) {
		  // POSITION_NONE
		  return -2;
	}
}
