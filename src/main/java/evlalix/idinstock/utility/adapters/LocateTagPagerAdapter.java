package evlalix.idinstock.utility.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import evlalix.idinstock.fragment.LocateTagFragment;

/**
 * Single-page pager for locating one item. The fragment is built once and reused.
 */
public class LocateTagPagerAdapter extends FragmentPagerAdapter {
    private static int NUM_ITEMS = 1;

    private String mPageTitles[] = new String[] {"Locate an item"};

    private LocateTagFragment mLocateTagFragment;

    public LocateTagPagerAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);

        mLocateTagFragment = new LocateTagFragment();
        mLocateTagFragment = LocateTagFragment.newInstance(0, "Locate an item");

    }

    @Override
    public int getCount() {
        return NUM_ITEMS;
    }

    @Override
    public Fragment getItem(int position) {
        switch(position) {

            case 0:  return mLocateTagFragment;

            default: return null;
        }
    }

    @Override
    public CharSequence getPageTitle(int position) { return mPageTitles[position]; }
}
