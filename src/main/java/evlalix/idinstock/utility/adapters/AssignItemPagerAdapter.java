/*
 * Backs a six-page pager: zone, product, size, company and user list pages, then a scan page. All
 * six fragments are built in the constructor with their position, a resource title and a type
 * string. getItem and getPageTitle switch on that same position. The page order must stay the same
 * across the constructor, NUM_ITEMS and both switches, or titles and pages drift apart.
 */
package evlalix.idinstock.utility.adapters;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import evlalix.idinstock.R;
import evlalix.idinstock.fragment.ObjectSelectionListFragment;
import evlalix.idinstock.fragment.ScanFragment;

public class AssignItemPagerAdapter extends FragmentPagerAdapter {
    /**
     * Counts the cases 0 to 5 below. Raising it without adding a case makes getItem return null
     * for the extra page.
     */
    private static int NUM_ITEMS = 6;
    private Context mContext;

    private ObjectSelectionListFragment mObjectSelectionListFragment;
    private ObjectSelectionListFragment mSelectProductInListFragment;
    private ObjectSelectionListFragment mSelectSizeInListFragment;
    private ObjectSelectionListFragment mSelectCompanyInListFragment;
    private ObjectSelectionListFragment mSelectUserInListFragment;
    private ScanFragment mScanFragment;


    /**
     * Reads all string resources during construction, so the context must already be usable for
     * resources here.
     */
    public AssignItemPagerAdapter(FragmentManager fm, Context context) {
        super(fm);
        mContext = context;

        mObjectSelectionListFragment = new ObjectSelectionListFragment();
        // Only the zone page passes true as the first flag, and its index 0 is its pager position.
        mObjectSelectionListFragment = mObjectSelectionListFragment.newInstance(0, mContext.getResources().getString(R.string.storage_zone_selection_title),
                "Zone",
                true, true, true);


        mSelectProductInListFragment = new ObjectSelectionListFragment();
        mSelectProductInListFragment = mSelectProductInListFragment.newInstance(1, mContext.getResources().getString(R.string.product_selection_title),
                "Product",
                false, true, true);

        mSelectSizeInListFragment = new ObjectSelectionListFragment();
        mSelectSizeInListFragment = mSelectSizeInListFragment.newInstance(2, mContext.getResources().getString(R.string.size_selection_title),
                "Size",
                false, true, true);

        mSelectCompanyInListFragment = new ObjectSelectionListFragment();
        // The company and user pages pass false as the last flag, unlike product and size.
        mSelectCompanyInListFragment = mSelectCompanyInListFragment.newInstance(3, mContext.getResources().getString(R.string.company_selection_title),
                "Company",
                false, true, false);

        mSelectUserInListFragment = new ObjectSelectionListFragment();
        mSelectUserInListFragment = mSelectUserInListFragment.newInstance(4, mContext.getResources().getString(R.string.user_selection_title),
                "User",
                false, true, false);

        mScanFragment = new ScanFragment();
        // Position 5 is the final page, which is why NUM_ITEMS is 6.
        mScanFragment = mScanFragment.newInstance(5, mContext.getResources().getString(R.string.scan_tags_title),
                true, false, false, false);
    }

    @Override
    public int getCount() {
        return NUM_ITEMS;
    }

    @Override
    public Fragment getItem(int position) {
        // Returns the instances created in the constructor, never new ones.
        switch (position) {
            case 0: // Fragment ObjectSelectionList
                return mObjectSelectionListFragment;
            case 1: // Fragment ObjectSelectionList
                return mSelectProductInListFragment;
            case 2: // Fragment ObjectSelectionList
                return mSelectSizeInListFragment;
            case 3: // Fragment ObjectSelectionList
                return mSelectCompanyInListFragment;
            case 4: // Fragment ObjectSelectionList
                return mSelectUserInListFragment;
            case 5: // Fragment Scan
                return mScanFragment;
            default:
                // Positions beyond 5, or negative ones, yield null.
                return null;
        }
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Generate title based on item position
        switch (position) {
            case 0:
                // Titles come from the same resource ids used to build each fragment, so tab text
                // matches the fragment's title.
                return mContext.getResources().getString(R.string.storage_zone_selection_title);
            case 1:
                return mContext.getResources().getString(R.string.product_selection_title);
            case 2:
                return mContext.getResources().getString(R.string.size_selection_title);
            case 3:
                return mContext.getResources().getString(R.string.company_selection_title);
            case 4:
                return mContext.getResources().getString(R.string.user_selection_title);
            case 5:
                return mContext.getResources().getString(R.string.scan_tags_title);
            default:
                return "";
        }
    }
}
