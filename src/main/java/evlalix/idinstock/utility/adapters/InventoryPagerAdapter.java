/*
 * Supplies the two pages of the inventory pager: a zone selection list at position 0 and a scan
 * page at position 1. Both fragments are created once in the constructor and returned again by
 * getItem. getItem also switches the scan fragment's reading off when page 0 is requested and on
 * when page 1 is requested.
 */
package evlalix.idinstock.utility.adapters;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import evlalix.idinstock.R;
import evlalix.idinstock.fragment.ObjectSelectionListFragment;
import evlalix.idinstock.fragment.ScanFragment;

/**
* Class for the Inventory Fragment pager adapter
*/
public class InventoryPagerAdapter extends FragmentPagerAdapter {
	/**
	 * Two pages; getItem and getPageTitle handle only positions 0 and 1.
	 */
	private static int NUM_ITEMS = 2; // Total #fragments
	private ObjectSelectionListFragment mObjectSelectionListFragment;
	private ScanFragment mScanFragment;
	private Context mContext;

	public InventoryPagerAdapter(FragmentManager fm, Context context) {
		super(fm);
		mContext = context;
		mObjectSelectionListFragment = new ObjectSelectionListFragment();
		// newInstance replaces the instance created on the line above; the page title comes from
		// the same string resource as getPageTitle.
		mObjectSelectionListFragment = ObjectSelectionListFragment.newInstance(0, mContext.getResources().getString(R.string.storage_zone_selection_title), "Zone", false, true, true);
		mScanFragment = new ScanFragment();
		mScanFragment = ScanFragment.newInstance(1, mContext.getResources().getString(R.string.scan_items_title), true, true, false, true);
	}

	// Returns total number of pages
	@Override
	public int getCount() {
		return NUM_ITEMS;
	}

	// Returns the page to be displayed
	@Override
	public Fragment getItem(int position) {
		Fragment fragment = null;
		// Any position other than 0 or 1 returns null.
		switch (position) {
		case 0: 
			//Disable continuous scan
			mScanFragment.enableReading(false);
			fragment = mObjectSelectionListFragment;
			break;
		case 1: 
			//Enable scan functionality
			mScanFragment.enableReading(true);
			fragment = mScanFragment;
			break;
		}
		return fragment;
	}

	// Returns the page title for the top indicator
	@Override
	public CharSequence getPageTitle(int position) {
		switch (position) {
		case 0: 
			return mContext.getResources().getString(R.string.storage_zone_selection_title);
		case 1: 
			return mContext.getResources().getString(R.string.scan_items_title);
		default:
			break;
		}
		// Positions other than 0 and 1 get an empty title.
		return "";
	}
}
