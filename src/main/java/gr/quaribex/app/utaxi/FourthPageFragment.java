package gr.quaribex.app.utaxi;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

/**
 * The range page of the income pager (page type 3 of TabPagerAdapter, always one page).
 * Only the factory that the adapter calls exists so far; the page itself is later work
 * (it is meant to show HourlyDailyChartBuilder's chart for a picked date range).
 */
public class FourthPageFragment extends Fragment {

    public static FourthPageFragment newInstance(int position) {
        FourthPageFragment fragment = new FourthPageFragment();
        Bundle args = new Bundle();
        args.putInt("position", position);
        fragment.setArguments(args);
        return fragment;
    }
}
