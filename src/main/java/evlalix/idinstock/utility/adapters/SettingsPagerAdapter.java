/*
 * Supplies a two-page settings pager: page 0 holds the app settings fragment and page 1 holds the
 * reader settings fragment. Both fragments are created once in the constructor, and each getItem
 * call returns the same instances. Page titles come from the same string resources passed to each
 * fragment's newInstance.
 */
package evlalix.idinstock.utility.adapters;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import evlalix.idinstock.R;
import evlalix.idinstock.fragment.SettingsAppFragment;
import evlalix.idinstock.fragment.SettingsReaderFragment;

public class SettingsPagerAdapter extends FragmentPagerAdapter {

  private static int NUM_ITEMS = 2;
  private SettingsAppFragment mSettingsAppFragment;
  private SettingsReaderFragment mSettingsReaderFragment;
  private Context mContext;

  public SettingsPagerAdapter(FragmentManager fm, Context context) {
    super(fm);
    mContext = context;

    mSettingsAppFragment = new SettingsAppFragment();

    // The fragment from the no-argument constructor is used only to call newInstance, and the
    // result replaces it.
    mSettingsAppFragment = mSettingsAppFragment
        .newInstance(0, mContext.getResources().getString(R.string.api_settings_tab_title));

    mSettingsReaderFragment = new SettingsReaderFragment();

    // The index 1 matches the position at which getItem returns this fragment.
    mSettingsReaderFragment = mSettingsReaderFragment
        .newInstance(1, mContext.getResources().getString(R.string.antenna_settings_tab_title));

  }

  @Override
  public int getCount() {
    return NUM_ITEMS;
  }

  @Override
  public Fragment getItem(int position) {
    switch (position) {
      case 0:
        return mSettingsAppFragment;
      case 1:
        return mSettingsReaderFragment;
      default:
        return null;
    }
  }

  // Returns the page title for the top indicator
  @Override
  public CharSequence getPageTitle(int position) {
    switch (position) {
      case 0:
        return mContext.getResources().getString(R.string.api_settings_tab_title);
      case 1:
        return mContext.getResources().getString(R.string.antenna_settings_tab_title);
      default:
        // Positions past the two pages get a numbered fallback title; for example, position 2
        // gives "Page 3".
        return "Page " + (position + 1);
    }

  }

}
