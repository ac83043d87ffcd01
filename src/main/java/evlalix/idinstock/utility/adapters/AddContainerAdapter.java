/*
 * Supplies a two-page pager: a zone-tag scan page first, then a tag scan page. Both fragments are
 * built once in the constructor and handed back by getItem on every call. Page titles are literal
 * English strings, not resources, so they are not localized.
 */
package evlalix.idinstock.utility.adapters;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import evlalix.idinstock.R;
import evlalix.idinstock.fragment.ScanFragment;
import evlalix.idinstock.fragment.ScanZoneTagFragment;

public class AddContainerAdapter extends FragmentPagerAdapter {
    /**
     * getCount returns this value, and it must match the cases getItem handles (0 and 1).
     */
    private static int NUM_ITEMS = 2;
    private Context mContext;

    private ScanZoneTagFragment mScanContainerTagFragment;
    private ScanFragment mScanFragment;


    public AddContainerAdapter(FragmentManager fm, Context context) {
        super(fm);
        mContext = context;

        mScanContainerTagFragment = new ScanZoneTagFragment();
        // The field ends up holding whatever newInstance returns. The first argument matches this
        // page's position, 0.
        mScanContainerTagFragment = mScanContainerTagFragment.newInstance(0,
                mContext.getResources().getString(R.string.destination_zone_selection_title),
                true,
                true, false, "");

        mScanFragment = new ScanFragment();
        // Built with position 1, matching its getItem case.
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
            case 0: // Fragment ZoneTag
                return mScanContainerTagFragment;
            case 1: // Fragment Scan
                return mScanFragment;
            // Any position other than 0 or 1 yields null.
            default:
                return null;
        }
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Generate title based on item position
        switch (position) {
            case 0:
                // These titles differ from the resource string the zone fragment was built with.
                return "Container";
            case 1:
                return "Scan your content";
            default:
                return "";
        }
    }
}
