/*
 * Pager adapter where the page type given at construction fixes both the kind of fragment on every
 * page and the number of pages. getItem builds each page from its position, the date string for
 * that position and the selected count held by MyApplication, and returns null if building throws.
 * Page type 3 always has exactly one page.
 */
package gr.quaribex.app.utaxi;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

public class TabPagerAdapter extends androidx.fragment.app.FragmentStatePagerAdapter {
    /**
     * cachedCount keeps the last count chosen by getCountFor; firstCount to thirdCount come from
     * the constructor, and fourthCount is fixed.
     */
    private int pageType, firstCount, secondCount, thirdCount, fourthCount, cachedCount;

    /**
     * An unknown page type leaves cachedCount unchanged, so it returns the previous result, or 0
     * if there was none.
     */
    public int getCountFor(int pageType) {
        switch (pageType) {
            case 0:
                cachedCount = firstCount;
                break;
            case 1:
                cachedCount = secondCount;
                break;
            case 2:
                cachedCount = thirdCount;
                break;
            case 3:
                cachedCount = fourthCount;
                break;
            default:
                break;
        }
        return cachedCount;
    }

    @Override
    public void destroyItem(ViewGroup arg0, int arg1,
                                         Object arg2) {
        super.destroyItem(arg0, arg1, arg2);
    }

    public void onPageChanged(int position, String dateString) {
    }

    public TabPagerAdapter(androidx.fragment.app.FragmentManager mgr, int pt, int firstCount, int secondCount, int thirdCount) {
        super(mgr);
        pageType = pt;
        this.firstCount = firstCount;
        this.secondCount = secondCount;
        this.thirdCount = thirdCount;
        fourthCount = 1;
    }

    @Override
    public int getCount() {
        return getCountFor(pageType);
    }

    /**
     * -1 is PagerAdapter.POSITION_UNCHANGED, so existing pages are kept when notifyDataSetChanged
     * runs, not rebuilt.
     */
    @Override
    public int getItemPosition(Object object)
    {
        // item positions never change
        return -1;
    }

    @Override
    public Fragment getItem(int position) {
        switch (pageType) {
            case 0:
                try {
                    return ChartLogTags.newInstance(position, MyApplication.getDateString(position), MyApplication.getSelectedCount());
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            case 1:
                try {
                    return MonthIncomeFragment.newInstance(position, MyApplication.getDateString(position), MyApplication.getSelectedCount());
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            case 2:
                try {
                    return YearIncomeFragment.newInstance(position, MyApplication.getDateString(position), MyApplication.getSelectedCount());
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            case 3:
                // Type 3 pages get only the position, not a date string or a count.
                return FourthPageFragment.newInstance(position);
            default:
                return null;
        }
    }

    @Override
    public void setPrimaryItem(ViewGroup arg0, int arg1, Object arg2) {
        super.setPrimaryItem(arg0, arg1, arg2);
    }
}
