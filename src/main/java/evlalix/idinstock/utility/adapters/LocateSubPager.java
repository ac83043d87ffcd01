/*
 * Two-page pager that pairs a filter-selection page with a results page for locating. Both
 * fragments are built once in the constructor and reused by getItem.
 */
package evlalix.idinstock.utility.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import evlalix.idinstock.fragment.ResultsToLocateFragment;
import evlalix.idinstock.fragment.SelectFiltersToLocateFragment;

public class LocateSubPager extends FragmentPagerAdapter {

    /**
     * Must agree with getItem, which only has fragments for positions 0 and 1.
     */
    private static int NUM_ITEMS = 2;

    private SelectFiltersToLocateFragment mSelectFiltersToLocateFragment;
    private ResultsToLocateFragment mResultsToLocateFragment;

    public LocateSubPager(FragmentManager fragmentManager) {
        super(fragmentManager);

        mSelectFiltersToLocateFragment = new SelectFiltersToLocateFragment();
        // The titles passed to both factories are the same literals that getPageTitle returns for
        // positions 0 and 1.
        mSelectFiltersToLocateFragment = SelectFiltersToLocateFragment.newInstance(0, "Filters");

        mResultsToLocateFragment = new ResultsToLocateFragment();
        mResultsToLocateFragment = ResultsToLocateFragment.newInstance(1, "Results");
    }

    @Override
    public int getCount() {
        return NUM_ITEMS;
    }

    @Override
    public Fragment getItem(int position) {
        switch(position) {

            case 0:  return mSelectFiltersToLocateFragment;

            case 1:  return mResultsToLocateFragment;


            default: return null;
        }
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Unlike getItem, an unknown position still gets a label. The index is shifted to
        // one-based, so position 4 yields "Page 5".
        switch(position) {

            case 0:  return "Filters";

            case 1:  return "Results";

            default: return "Page " + (position + 1);
        }
    }

}
