/*
 * Feeds a pager whose page 0 is a trip list and whose following pages are one
 * ShiftListPageFragment each, numbered by position. getPageTitle labels pages relative to the
 * position set through setCurrentPosition, such as previous, next, first or last. getItemPosition
 * returns POSITION_NONE for any fragment the manager still holds, so a data set change makes the
 * pager rebuild those pages.
 */
package gr.quaribex.app.utaxi;

import androidx.fragment.app.Fragment;

public class TripPagerAdapter extends androidx.fragment.app.FragmentStatePagerAdapter {
    /**
     * Static, so the adapter constructed last sets the count for every instance.
     */
    private static int pageCount;
    private String taxiId;
    private androidx.fragment.app.FragmentManager fragmentManager;

    private int selectedPosition = 0;

    public TripPagerAdapter(androidx.fragment.app.FragmentManager fm, int count, String taxiId) {
        super(fm);
        // One extra page for the list; for example count 3 gives 4 pages, the list at 0 and items
        // 1 to 3.
        pageCount = count + 1;
        this.taxiId = taxiId;
        this.fragmentManager = fm;
    }

    // Returns total number of pages
    @Override
    public int getCount() {
        return pageCount;
    }

    @Override
    public int getItemPosition(Object object) {
        try {
            // Fragments still in the manager are reported as POSITION_NONE so the pager recreates
            // them instead of reusing them.
            if (fragmentManager.getFragments().contains(object)) {
                return -2; // POSITION_NONE
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return -1; // POSITION_UNCHANGED
    }

    // Returns the fragment to display for that page
    @Override
    public Fragment getItem(int position) {
        switch (position) {

            case 0:
                // The list page receives the item count, pageCount - 1.
                return TripListFragment.newInstance((pageCount - 1), taxiId);

            default:
                return ShiftListPageFragment.newInstance(position, taxiId);

        }
    }

    // Returns the page title for the top indicator
    @Override
    public CharSequence getPageTitle(int position) {
        if (position == 0) {
            // With count 3 this is the list title followed by " 3".
            return MyApplication.getAppContext().getResources().getString(R.string.trip_pager_event_list) + " " + String.valueOf(pageCount - 1);
        }
        // Worked through with 4 pages: selected 2 gives page 1 "previous" and page 3 "next";
        // selected 3 gives page 3 "last"; selected 1 gives page 1 "first" and page 2 "next".
        if (position == selectedPosition-1){
            return MyApplication.getAppContext().getResources().getString(R.string.trip_pager_event_previous);
        }
        if (position == selectedPosition+1 && selectedPosition == getCount()-1){
            return MyApplication.getAppContext().getResources().getString(R.string.trip_pager_event_last);
        }
        // With only 2 pages, a selected last page falls through to the checks below and is titled
        // "first".
        if (position == selectedPosition && selectedPosition == getCount()-1 && getCount() != 2){
            return MyApplication.getAppContext().getResources().getString(R.string.trip_pager_event_last);
        }
        if (position == selectedPosition+1 && selectedPosition != 0){
            return MyApplication.getAppContext().getResources().getString(R.string.trip_pager_event_next);
        }else if (position == selectedPosition+1 && selectedPosition == 0){
            return MyApplication.getAppContext().getResources().getString(R.string.trip_pager_event_first);
        }
        if (position == selectedPosition ){
            if (selectedPosition -1 == 0){
                return MyApplication.getAppContext().getResources().getString(R.string.trip_pager_event_first);
            }
        }
        // Pages with no relative label get the item name and their position.
        return MyApplication.getAppContext().getResources().getString(R.string.trip_object_list_name) + " " +position;
    }

    /**
     * Sets the position that getPageTitle labels the other pages against.
     */
    public void setCurrentPosition(int position) {
        selectedPosition = position;
    }
}
