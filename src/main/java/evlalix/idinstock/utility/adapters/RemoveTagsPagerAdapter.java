/*
 * Supplies a one-page pager whose only page is a ScanFragment built once in the constructor. Its
 * title comes from the same string resource that getPageTitle returns for position 0; any other
 * position gets a null fragment and an empty title.
 */
package evlalix.idinstock.utility.adapters;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import evlalix.idinstock.R;
import evlalix.idinstock.fragment.ScanFragment;

public class RemoveTagsPagerAdapter extends FragmentPagerAdapter {

  private static int NUM_ITEMS = 1;
  private ScanFragment mScanFragment;

  private Context mContext;

  public RemoveTagsPagerAdapter(FragmentManager fm, Context context) {
    super(fm);
    mContext = context;

    // The instance from the no-argument constructor is replaced at once by the result of
    // newInstance, and that result is the one the pager shows.
    mScanFragment = new ScanFragment();

    mScanFragment = ScanFragment.newInstance(0,
        mContext.getResources().getString(R.string.scan_items_title), true, false, false, false);
  }

  @Override
  public int getCount() {
    return NUM_ITEMS;
  }

  @Override
  public Fragment getItem(int position) {
    switch (position) {
      case 0:
        return mScanFragment;
      default:
        return null;
    }
  }

  // Returns the page title for the top indicator
  @Override
  public CharSequence getPageTitle(int position) {
    switch (position) {
      case 0:
        return mContext.getResources().getString(R.string.scan_items_title);
      default:
        return "";
    }
  }

}
