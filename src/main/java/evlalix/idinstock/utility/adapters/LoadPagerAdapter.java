/*
 * Supplies a three-page pager for a loading flow: a zone-scan page, an order-selection list page
 * and an item-scan page. The constructor builds all three fragments once and keeps them in fields.
 * getItem hands back those same instances instead of creating new ones. Page titles are read from
 * string resources through the stored Context.
 */
package evlalix.idinstock.utility.adapters;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import evlalix.idinstock.R;
import evlalix.idinstock.fragment.ObjectSelectionListFragment;
import evlalix.idinstock.fragment.ScanFragment;
import evlalix.idinstock.fragment.ScanZoneTagFragment;

public class LoadPagerAdapter extends FragmentPagerAdapter {

    /**
     * Page count reported to the pager. It has to agree with the cases in getItem and
     * getPageTitle, which cover positions 0 to 2 and return null for any other position.
     */
    private static int NUM_ITEMS = 3;

    private String mPageTitles[] = new String[] {"Scan your zone", "Select an order", "Scan your items"};

    /**
     * Kept for the resource lookups made in the constructor and again in getPageTitle.
     */
    private Context mContext;
    private ScanZoneTagFragment mScanZoneTagFragment;
    private ObjectSelectionListFragment mSelectOrderInListFragment;
    private ScanFragment mScanFragment;

    public LoadPagerAdapter(FragmentManager fragmentManager, Context context) {
        super(fragmentManager);
        mContext = context;

        //Create a zone scan fragment
        mScanZoneTagFragment = new ScanZoneTagFragment();
        // The leading 0, 1 and 2 passed to the three factories match the positions at which
        // getItem returns each fragment.
        mScanZoneTagFragment = ScanZoneTagFragment.newInstance(0, mContext.getResources().getString(R.string.destination_zone_selection_title),true, true, true, "delivery");

        //Create a order selection from a list fragment
        mSelectOrderInListFragment = new ObjectSelectionListFragment();
        mSelectOrderInListFragment = ObjectSelectionListFragment.newInstance(1, mContext.getResources().getString(R.string.order_delivery_selection_title), "Order", false, true, false);

        //Create a scan fragment
        mScanFragment = new ScanFragment();
        mScanFragment = ScanFragment.newInstance(2, mContext.getResources().getString(R.string.scan_items_title), true, false , false, false);
    }

    @Override
    public int getCount() {
        return NUM_ITEMS;
    }

    @Override
    public Fragment getItem(int position) {
        // FragmentPagerAdapter calls this when it has no fragment for a position, so it always
        // receives one of the prebuilt fields.
        switch(position) {

            case 0:  return mScanZoneTagFragment;

            case 1:  return mSelectOrderInListFragment;

            case 2:  return mScanFragment;

            default: return null;
        }
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Titles come from the same three string resources used to build the fragments. For
        // example, position 2 gives scan_items_title.
        switch(position) {

            case 0:  return mContext.getResources().getString(R.string.destination_zone_selection_title);

            case 1: return mContext.getResources().getString(R.string.order_delivery_selection_title);

            case 2: return mContext.getResources().getString(R.string.scan_items_title);

            default: return null;
        }
    }

}
