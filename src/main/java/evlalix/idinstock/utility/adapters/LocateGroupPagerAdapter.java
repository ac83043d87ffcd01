/*
 * Single-page pager that shows one locate fragment for the GroupItem given to the constructor. The
 * fragment is created once and returned for position 0.
 */
package evlalix.idinstock.utility.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import evlalix.idinstock.fragment.LocateGroupFragment;
import evlalix.idinstock.utility.GroupItem;

public class LocateGroupPagerAdapter extends FragmentPagerAdapter {
    private static int NUM_ITEMS = 1;

    private String mPageTitles[] = new String[] {"Locate product"};

    private LocateGroupFragment mLocateGroupFragment;

    public LocateGroupPagerAdapter(FragmentManager fragmentManager, GroupItem group) {
        super(fragmentManager);


        mLocateGroupFragment = new LocateGroupFragment();
        // The group reaches the page only through this factory call. The title passed here is the
        // same text as mPageTitles[0].
        mLocateGroupFragment = mLocateGroupFragment.newInstance(0, "Locate product", group);

    }

    @Override
    public int getCount() {
        return NUM_ITEMS;
    }

    @Override
    public Fragment getItem(int position) {
        switch(position) {

            case 0:  return mLocateGroupFragment;

            default: return null;
        }
    }

    @Override
    public CharSequence getPageTitle(int position) { return mPageTitles[position]; }
}
