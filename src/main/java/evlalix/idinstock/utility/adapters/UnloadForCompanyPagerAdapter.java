/*
 * Supplies a four-step pager: choose the departure zone, choose an order, choose the destination
 * zone, then scan items. Each step's fragment is built once in the constructor, with an index
 * equal to the position at which getItem returns it. getItem and getPageTitle map positions 0 to 3
 * to these steps; other positions give null and an empty title. Page titles come from the same
 * string resources handed to each fragment.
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

public class UnloadForCompanyPagerAdapter extends FragmentPagerAdapter {

  private static int NUM_ITEMS = 4;
  private String mPageTitles[] = new String[]{
      "Select your zone",
      "Select an order",
      "Select the destination zone",
      "Scan the items"
  };
  private ScanFragment mScanFragment;
  private ObjectSelectionListFragment mSelectOrderInListFragment;
  private ScanZoneTagFragment mSelectDepartureZoneInListFragment;
  private ScanZoneTagFragment mSelectDestinationZoneFragment;

  private Context mContext;

  public UnloadForCompanyPagerAdapter(FragmentManager fm, Context context) {
    super(fm);

    mContext = context;

    // Both zone steps are ScanZoneTagFragment instances with the same flags and an empty last
    // argument; only the index and title differ.
    mSelectDepartureZoneInListFragment = new ScanZoneTagFragment();

    // The fragment from the no-argument constructor is used only to call newInstance, and the
    // result replaces it; each step below follows the same pattern.
    mSelectDepartureZoneInListFragment = mSelectDepartureZoneInListFragment.newInstance(0,
        mContext.getResources().getString(R.string.departure_zone_selection_title), true, true,
        false, "");

    mSelectOrderInListFragment = new ObjectSelectionListFragment();

    mSelectOrderInListFragment = mSelectOrderInListFragment.newInstance(1,
        mContext.getResources().getString(R.string.order_preparation_selection_title), "Order",
        false, true, false);

    mSelectDestinationZoneFragment = new ScanZoneTagFragment();

    mSelectDestinationZoneFragment = mSelectDestinationZoneFragment.newInstance(2,
        mContext.getResources().getString(R.string.destination_zone_selection_title), true, true,
        false, "");

    mScanFragment = new ScanFragment();

    // The scan step is the only one here given true as its fifth argument.
    mScanFragment = mScanFragment.newInstance(3,
        mContext.getResources().getString(R.string.scan_items_title), true,
        true, true, false);

  }

  @Override
  public int getCount() {
    return NUM_ITEMS;
  }

  @Override
  public Fragment getItem(int position) {
    switch (position) {
      case 0:
        return mSelectDepartureZoneInListFragment;
      case 1:
        return mSelectOrderInListFragment;
      case 2:
        return mSelectDestinationZoneFragment;
      case 3:
        return mScanFragment;
      default:
        return null;
    }
  }

  // Returns the page title for the top indicator
  @Override
  public CharSequence getPageTitle(int position) {
    // Each title is the same resource string passed to that step's fragment, so tab labels and
    // fragment titles match.
    switch (position) {
      case 0:
        return mContext.getResources().getString(R.string.departure_zone_selection_title);
      case 1:
        return mContext.getResources().getString(R.string.order_preparation_selection_title);
      case 2:
        return mContext.getResources().getString(R.string.destination_zone_selection_title);
      case 3:
        return mContext.getResources().getString(R.string.scan_items_title);
      default:
        return "";
    }
  }

  public enum SwipeDirection {
    all,
    left,
    right,
    none
  }

}
