/*
 * Supplies a four-step pager for unloading: departure zone, order, destination zone, then item
 * scanning. Each fragment is built once in the constructor with its page index. Unlike
 * UnloadForCompanyPagerAdapter, the departure-zone step receives the caller's nextButton flag and
 * the string "container" as its last two arguments.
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

public class UnloadPagerAdapter extends FragmentPagerAdapter {

  /**
   * Static, so it is shared by all instances; it stays 0 until the first constructor run sets it
   * to 4, and getCount returns it.
   */
  private static int NUM_ITEMS;
  private boolean mWithContainer;
  private ScanFragment mScanFragment;
  private ObjectSelectionListFragment mSelectOrderInListFragment;
  private ScanZoneTagFragment mSelectDepartureZoneInListFragment;
  private ScanZoneTagFragment mSelectDestinationZoneFragment;

  private Context mContext;

  public UnloadPagerAdapter(FragmentManager fm, Context context, boolean nextButton) {
    super(fm);

    mContext = context;

    mSelectDepartureZoneInListFragment = new ScanZoneTagFragment();

    // Only this step gets the caller's nextButton value; the destination-zone step always gets
    // false.
    mSelectDepartureZoneInListFragment = mSelectDepartureZoneInListFragment.newInstance(0,
        mContext.getResources().getString(R.string.departure_zone_selection_title), true, true,
        nextButton,
        "container");

    mSelectOrderInListFragment = new ObjectSelectionListFragment();

    mSelectOrderInListFragment = mSelectOrderInListFragment.newInstance(1,
        mContext.getResources().getString(
            R.string.order_preparation_selection_title), "Order", false, true,
        false);

    mSelectDestinationZoneFragment = new ScanZoneTagFragment();

    mSelectDestinationZoneFragment = mSelectDestinationZoneFragment.newInstance(2,
        mContext.getResources().getString(R.string.destination_zone_selection_title), true,
        true, false, "");

    mScanFragment = new ScanFragment();

    mScanFragment = mScanFragment.newInstance(3,
        mContext.getResources().getString(R.string.scan_items_title), true,
        true, true, false);

    // Assigned after the four fragments are built, so getCount reports 4 only once every position
    // 0 to 3 has a fragment.
    NUM_ITEMS = 4;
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
    // Titles reuse the resource strings given to each fragment's newInstance, and positions
    // outside 0 to 3 get an empty title.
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
