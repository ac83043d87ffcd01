/*
 * Drives a six-page flow: list pages for zone, product, size, company and user, followed by a scan
 * page. The constructor builds every fragment up front. Each one gets its page index, a resource
 * title and a type string. getItem maps each position to its stored fragment. getPageTitle reads
 * the same resource strings again, so tab titles match the titles passed to the fragments. Adding
 * or moving a page means updating the constructor, NUM_ITEMS, getItem and getPageTitle together.
 */
package evlalix.idinstock.utility.adapters;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import evlalix.idinstock.R;
import evlalix.idinstock.fragment.ObjectSelectionListFragment;
import evlalix.idinstock.fragment.ScanFragment;

public class AddTagsPagerAdapter extends FragmentPagerAdapter {
    /**
     * Must equal the number of cases in getItem and getPageTitle (0 to 5). A larger value would
     * make the pager ask for a page that getItem returns as null.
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
     * Every page is created here, not lazily, so the context must be able to resolve resources at
     * construction time.
     */
    public AddTagsPagerAdapter(FragmentManager fm, Context context) {
        super(fm);
        mContext = context;

        mObjectSelectionListFragment = new ObjectSelectionListFragment();
        // The index passed first is this page's position. The zone page is the only list page
        // whose first flag is true.
        mObjectSelectionListFragment = mObjectSelectionListFragment.newInstance(0,
                mContext.getResources().getString(R.string.storage_zone_selection_title),
                "Zone",
                true, true, true);

        mSelectProductInListFragment = new ObjectSelectionListFragment();
        mSelectProductInListFragment = mSelectProductInListFragment.newInstance(1,
                mContext.getResources().getString(R.string.product_selection_title),
                "Product",
                false, true, true);

        mSelectSizeInListFragment = new ObjectSelectionListFragment();
        mSelectSizeInListFragment = mSelectSizeInListFragment.newInstance(2,
                mContext.getResources().getString(R.string.size_selection_title),
                "Size",
                false, true, true);

        mSelectCompanyInListFragment = new ObjectSelectionListFragment();
        // Company and user differ from product and size only in the last flag, which is false
        // here.
        mSelectCompanyInListFragment = mSelectCompanyInListFragment.newInstance(3,
                mContext.getResources().getString(R.string.company_selection_title),
                "Company",
                false, true, false);

        mSelectUserInListFragment = new ObjectSelectionListFragment();
        mSelectUserInListFragment = mSelectUserInListFragment.newInstance(4,
                mContext.getResources().getString(R.string.user_selection_title),
                "User",
                false, true, false);

        mScanFragment = new ScanFragment();
        // Shares its flag set with the scan pages in the other pager adapters.
        mScanFragment = mScanFragment.newInstance(5,
                mContext.getResources().getString(R.string.scan_tags_title),
                true, false, false, false);
    }

    @Override
    public int getCount() {
        return NUM_ITEMS;
    }

    @Override
    public Fragment getItem(int position) {
        // The same instance comes back for a position on every call. FragmentPagerAdapter calls
        // this only when it has no fragment attached for that position.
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
                // Positions outside 0 to 5 yield null.
                return null;
        }
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Generate title based on item position
        switch (position) {
            case 0:
                // Each call reads the resource again instead of caching the title.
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
