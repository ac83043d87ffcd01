/*
 * Checks that the app starts under Robolectric with native graphics. The first test opens the home
 * screen and checks its toolbar settings item, drawer menu item and drawer, then ten visible
 * buttons and the status text, and finally takes a screenshot. The second test opens each listed
 * activity through the AppRun rule and checks that none is finishing right after start.
 * LocateWithContextActivity is opened on its own because it is given a target group and type in
 * its intent.
 */
package evlalix.idinstock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;

import evlalix.idinstock.activity.AddContainerActivity;
import evlalix.idinstock.activity.AddTagsActivity;
import evlalix.idinstock.activity.AddTagsExpActivity;
import evlalix.idinstock.activity.IdentifyActivity;
import evlalix.idinstock.activity.InventoryActivity;
import evlalix.idinstock.activity.LoadActivity;
import evlalix.idinstock.activity.LocateActivity;
import evlalix.idinstock.activity.LocateWithContextActivity;
import evlalix.idinstock.activity.LogInActivity;
import evlalix.idinstock.activity.MainActivity;
import evlalix.idinstock.activity.RemoveTagsActivity;
import evlalix.idinstock.activity.SettingsActivity;
import evlalix.idinstock.activity.UnloadActivity;
import evlalix.idinstock.activity.UnloadForCompanyActivity;
import evlalix.idinstock.activity.UnloadWithContainerActivity;
import evlalix.idinstock.utility.GroupItem;
import evlalix.idinstock.utility.Item;

/** The app builds and starts: the home screen, and every screen of the manifest opens. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {
    /**
     * Each test reaches the app through this rule instance and AppRun's static helpers: starting
     * the home screen, opening intents, waiting and taking screenshots.
     */
    @Rule
    public AppRun mApp = new AppRun();

    @Test
    public void homeScreenShowsToolbarDrawerButtonsAndStatusBar() throws Exception {
        MainActivity main = mApp.startMain();
        Toolbar toolbar = main.findViewById(R.id.toolbar_main);
        assertNotNull(toolbar.getMenu().findItem(R.id.action_settings));
        assertNotNull(((NavigationView) main.findViewById(R.id.nav_view)).getMenu()
                .findItem(R.id.nav_reader_toggle_btConnection));
        assertNotNull((DrawerLayout) main.findViewById(R.id.drawer_layout));
        // All ten job buttons of the home screen must be visible; a hidden or missing id fails the
        // assertion or throws on the null view.
        for (int id : new int[]{R.id.btn_inventoryZone, R.id.btn_loadZone, R.id.btn_unloadContainer,
                R.id.btn_identifyTag, R.id.btn_addTagExp, R.id.btn_removeTag, R.id.btn_locateProduct,
                R.id.btn_unloadZone, R.id.btn_unloadCompany, R.id.btn_addTag}) {
            assertEquals(View.VISIBLE, main.findViewById(id).getVisibility());
        }
        // The status text is polled rather than read once, since it may be set after the screen
        // has started; it must begin with "IDInStock v".
        AppRun.waitUntil("the status bar", () ->
                ((TextView) main.findViewById(R.id.status_text_left)).getText().toString().startsWith("IDInStock v"));
        // The screenshot is only checked to have a non-zero length; its content is not compared.
        assertTrue(AppRun.screenshot(main, "home").length() > 0);
    }

    @Test
    public void everyScreenOpens() {
        Context context = RuntimeEnvironment.getApplication();
        Class<?>[] screens = {MainActivity.class, LogInActivity.class, SettingsActivity.class,
                InventoryActivity.class, LoadActivity.class, UnloadWithContainerActivity.class,
                UnloadActivity.class, UnloadForCompanyActivity.class, IdentifyActivity.class,
                AddTagsExpActivity.class, AddTagsActivity.class, RemoveTagsActivity.class,
                LocateActivity.class, AddContainerActivity.class};
        for (Class<?> screen : screens) {
            // The class's simple name is the assertion message, so a failure names the screen that
            // closed itself on start.
            assertFalse(screen.getSimpleName(), mApp.open(new Intent(context, screen)).isFinishing());
        }
        // LocateWithContextActivity is left out of the loop above; here its intent carries
        // TARGET_GROUP, a GroupItem holding one Item with three null arguments, three "Unknown"
        // labels and -1, and TARGET_TYPE set to "GROUPED_TYPE".
        ArrayList<Object> items = new ArrayList<>();
        items.add(new Item("E2000000000000000000B001"));
        assertFalse(mApp.open(new Intent(context, LocateWithContextActivity.class)
                .putExtra("TARGET_GROUP", new GroupItem(null, null, null, "Unknown", "Unknown", "Unknown", -1, items))
                .putExtra("TARGET_TYPE", "GROUPED_TYPE")).isFinishing());
    }
}
