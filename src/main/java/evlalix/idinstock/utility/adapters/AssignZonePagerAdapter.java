/*
 * Sets up a two-page pager: a zone selection list, then a tag scan page. Both fragments are
 * created once in the constructor. getItem returns them by position. getPageTitle returns the same
 * resource strings the fragments were built with.
 */
package evlalix.idinstock.utility.adapters;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import evlalix.idinstock.R;
import evlalix.idinstock.fragment.ObjectSelectionListFragment;
import evlalix.idinstock.fragment.ScanFragment;

public class AssignZonePagerAdapter extends FragmentPagerAdapter {
    /**
     * Has to match the two cases handled in getItem and getPageTitle.
     */
    private static int NUM_ITEMS = 2;
    private Context mContext;

    private ObjectSelectionListFragment mObjectSelectionListFragment;
    private ScanFragment mScanFragment;


    public AssignZonePagerAdapter(FragmentManager fm, Context context) {
        super(fm);
        mContext = context;

        mObjectSelectionListFragment = new ObjectSelectionListFragment();
        // Position 0 and type "Zone". The flags are the same as the zone page in the six-page
        // adapters.
        mObjectSelectionListFragment = mObjectSelectionListFragment.newInstance(0, mContext.getResources().getString(R.string.storage_zone_selection_title),
                "Zone",
                true, true, true);

        mScanFragment = new ScanFragment();
        // Position 1, the last page.
        mScanFragment = mScanFragment.newInstance(1,
                mContext.getResources().getString(R.string.scan_tags_title),
                true, false, false, false);
    }

    @Override
    public int getCount() {
        return NUM_ITEMS;
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0: // Fragment ObjectSelectionList
                return mObjectSelectionListFragment;
            case 1: // Fragment Scan
                return mScanFragment;
            default:
                // Any position other than 0 or 1 yields null.
                return null;
        }
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Generate title based on item position
        switch (position) {
            case 0:
                // Resolved on every call, from the same resource id passed to the fragment.
                return mContext.getResources().getString(R.string.storage_zone_selection_title);
            case 1:
                return mContext.getResources().getString(R.string.scan_tags_title);
            default:
                return "";
        }
    }
}
