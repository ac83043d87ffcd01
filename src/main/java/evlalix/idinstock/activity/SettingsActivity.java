/*
 * Settings screen that shows the settings fragments from SettingsPagerAdapter in a ViewPager, with
 * page 0 for app settings and page 1 for reader settings. Back presses and goToPreviousPage step
 * backwards through the pages and finish the activity from the first page, while goToNextPage
 * steps forwards.
 */
package evlalix.idinstock.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;

import com.valrinor.RFIDLibrary.CAENRFIDReader;

import evlalix.idinstock.App;
import evlalix.idinstock.R;
import evlalix.idinstock.fragment.SettingsAppFragment;
import evlalix.idinstock.fragment.SettingsReaderFragment;
import evlalix.idinstock.utility.Reader;
import evlalix.idinstock.utility.adapters.SettingsPagerAdapter;

public class SettingsActivity extends SuperEBActivity {
    public static String TAG = "Settings Activity";
    private SharedPreferences mPrefs;
    private SharedPreferences loginPrefs;

    private Toolbar mToolbar;
    private ViewPager vpPager;
    private FragmentPagerAdapter adapterViewPager;
    private Context mContext;

    private SettingsAppFragment settingsAppFragment;
    private SettingsReaderFragment settingsReaderFragment;
    private CAENRFIDReader mReader;
    private Reader mGenericReader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        initToolbar();
        mContext = App.getContext();

        vpPager = findViewById(R.id.settings_pager);
        adapterViewPager = new SettingsPagerAdapter(getSupportFragmentManager(), mContext);
        vpPager.setAdapter(adapterViewPager);

        // The casts rely on the adapter putting the app settings fragment at index 0 and the
        // reader settings fragment at index 1.
        settingsAppFragment = (SettingsAppFragment) adapterViewPager.getItem(0);
        settingsReaderFragment = (SettingsReaderFragment) adapterViewPager.getItem(1);

        vpPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i2) {

            }

            @Override
            public void onPageSelected(int i) {

            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        SuperEBActivity.activityVisible = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        SuperEBActivity.activityVisible = false;
    }

    @Override
    public void onBackPressed() {
        // An open drawer is closed by default back handling; otherwise back moves one settings
        // page back.
        if(mDrawer.isDrawerOpen(mLeftNavMenu)) {
            super.onBackPressed();
        } else {
            goToPreviousPage();
        }
    }

    public void goToNextPage() {
        // ViewPager clamps an index past the last page, so calling this on the final page leaves
        // it in place.
        vpPager.setCurrentItem(vpPager.getCurrentItem() + 1);
    }

    public void goToPreviousPage() {

        // From page 2 this moves to page 1; on page 0 there is no earlier page, so the activity
        // finishes.
        if(vpPager.getCurrentItem() != 0) {
            vpPager.setCurrentItem(vpPager.getCurrentItem() - 1);
        } else
            finish();
    }
}
