/*
 * Pages through shifts: page 0 is a list fragment, and pages 1 to shiftCount are detail fragments
 * for those positions. The page count is held in a static field, so the most recently constructed
 * adapter sets it for every instance. Page titles depend on a current position that the caller
 * supplies through setCurrentPosition. getItemPosition reports fragments held by the manager as
 * gone so that a data change rebuilds them.
 */
package gr.quaribex.app.utaxi;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.util.List;

public class ShiftPagerAdapter extends androidx.fragment.app.FragmentStatePagerAdapter {
	/**
	 * Equals the shift count plus one, for the list page.
	 */
	private static int pageCount;
	private String shiftFilter;
	private boolean showAllShifts;
	private boolean showCompleted;
	private FragmentManager fragmentManager;
	private int currentPosition = 0;

	public ShiftPagerAdapter(FragmentManager fm, int shiftCount, String shiftFilter, boolean showAllShifts, boolean showCompleted) {
		super(fm);
		ShiftPagerAdapter.pageCount = shiftCount + 1;
		this.fragmentManager = fm;
		this.shiftFilter = shiftFilter;
		this.showAllShifts = showAllShifts;
		this.showCompleted = showCompleted;
	}

	@Override
	public int getCount() {
		return pageCount;
	}

	@Override
	public int getItemPosition(Object object) {
		try {
			List<Fragment> fragments = fragmentManager.getFragments();

			if (fragments.contains(object)) {
				return POSITION_NONE;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return POSITION_UNCHANGED;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		if (position == 0) {
			return MyApplication.getAppContext().getResources().getString(R.string.shift_pager_shift_list) + " " +
					String.valueOf(pageCount - 1);
		} else if (position == (currentPosition - 1)) {
			return MyApplication.getAppContext().getResources().getString(R.string.shift_pager_shift_next);
		} else if (position == (currentPosition + 1) &&
				currentPosition == (getCount() - 1)) {
			return MyApplication.getAppContext().getResources().getString(R.string.shift_pager_shift_first);
		} else if (position == currentPosition &&
				currentPosition == (getCount() - 1) &&
				getCount() != 2) {
			return MyApplication.getAppContext().getResources().getString(R.string.shift_pager_shift_first);
		} else if (position == (currentPosition + 1) &&
				currentPosition != 0) {
			return MyApplication.getAppContext().getResources().getString(R.string.shift_pager_shift_previous);
		} else if (position == (currentPosition + 1) &&
				currentPosition == 0) {
			return MyApplication.getAppContext().getResources().getString(R.string.shift_pager_shift_last);
		} else if (position == currentPosition &&
			(currentPosition - 1) == 0) {
			return MyApplication.getAppContext().getResources().getString(R.string.shift_pager_shift_last);
		}

		return MyApplication.getAppContext().getResources().getString(R.string.shift_name) + " " + (getCount() - position);
	}

	@Override
	public Fragment getItem(int position) {
		// The list page receives the shift count; a detail page receives its own position and the
		// filter.
		if (position == 0) {
			return ShiftListFragment.newInstance(ShiftPagerAdapter.pageCount - 1, showAllShifts, showCompleted);
		} else {
			return ShiftDetailsFragment.newInstance(position, shiftFilter);
		}
	}

	/**
	 * Only titles computed after this call use the new position.
	 */
	public void setCurrentPosition(int currentPosition) {
		this.currentPosition = currentPosition;
	}
}
