/*
 * Drives the start screen against the local stock server and checks that the toolbar LED, the
 * start buttons and the navigation drawer follow both server reachability and the user session.
 * Each test starts the main screen through the AppRun rule, polls the LED icon's resource id with
 * led and waitForLed, then changes the server's data, stops the server, or acts through the
 * drawer, the toolbar, the login screen or the settings screen. The assertions pair the green LED
 * with a live session, yellow with a reachable server but no session, and red with a stopped
 * server. Shared state sits in the rule's server, the app's saved preferences and StatusMonitor's
 * static flags.
 */
package evlalix.idinstock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.EditText;

import org.json.JSONArray;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import evlalix.idinstock.activity.InventoryActivity;
import evlalix.idinstock.activity.LogInActivity;
import evlalix.idinstock.activity.MainActivity;
import evlalix.idinstock.activity.SettingsActivity;
import evlalix.idinstock.utility.API;
import evlalix.idinstock.utility.StatusMonitor;
import server.StockServer;

/** Server status, sign in, sign out and the server setting, from the start screen. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {
    /**
     * Every start-screen button that must refuse to open its screen once the session ends; the
     * loop in the first test clicks each one in turn.
     */
    private static final int[] BUTTONS = {R.id.btn_inventoryZone, R.id.btn_loadZone, R.id.btn_unloadContainer,
            R.id.btn_identifyTag, R.id.btn_addTagExp, R.id.btn_removeTag, R.id.btn_locateProduct};

    @Rule
    public AppRun mApp = new AppRun();

    @Test
    public void ledAndButtonsFollowServerAndSession() throws Exception {
        // The green LED that follows is what the test relies on to know the session is accepted;
        // buttons are clicked only after it shows.
        mApp.signedIn();
        MainActivity main = mApp.startMain();
        waitForLed(main, R.drawable.draw_circle_green);
        AppRun.click(main, R.id.btn_inventoryZone);
        assertEquals(InventoryActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // Emptying the server's token array drops the session without touching the app, so only
        // the next status poll can notice it; the wait for yellow bridges that gap.
        mApp.server().getData().put("tokens", new JSONArray()); // the session ends on the server
        waitForLed(main, R.drawable.draw_circle_yellow);
        // Clears the start of InventoryActivity recorded above, so the assertNull checks in the
        // loop see only starts caused by these clicks.
        shadowOf(main).clearNextStartedActivities();
        for (int button : BUTTONS) {
            // Resets toasts per button, so each please_login text checked comes from the button
            // just clicked and not from an earlier one.
            ShadowToast.reset();
            AppRun.click(main, button);
            assertEquals(main.getString(R.string.please_login), ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(main).getNextStartedActivity());
        }

        // With the server stopped, the LED turns red and a click still starts nothing; no toast
        // text is checked in this state.
        mApp.server().stop();
        waitForLed(main, R.drawable.draw_circle_red);
        AppRun.click(main, R.id.btn_locateProduct);
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void signInFromTheDrawer() throws Exception {
        MainActivity main = mApp.startMain();
        // Yellow is expected on a fresh start with no prior sign-in, so the drawer's login entry
        // is the way in.
        waitForLed(main, R.drawable.draw_circle_yellow);
        drawer(main).getMenu().performIdentifierAction(R.id.nav_login, 0);
        LogInActivity login = mApp.next(main);

        signIn(login, "user@example.com", "wrong");
        // The toast text is the server's status and message joined, so a change to the server's
        // error body changes what this test waits for.
        AppRun.waitUntil("the server's message", () ->
                ShadowToast.showedToast("400 Bad Request Wrong email or password"));
        // A refused sign-in leaves the login screen open and keeps StatusMonitor's static flag
        // false.
        assertFalse(login.isFinishing());
        assertFalse(StatusMonitor.isUserAuthenticated);

        signIn(login, "user@example.com", "secret");
        AppRun.waitUntil("the login screen closes", login::isFinishing);
        SharedPreferences info = AppRun.info();
        // The saved token must equal the first token the server now holds, which shows that the
        // app stores exactly what the server issued.
        assertEquals(mApp.server().getData().getJSONArray("tokens").getJSONObject(0).getString("token"),
                info.getString("token", null));
        // Joins seven saved preference values with spaces so a single comparison covers them all;
        // a null for any key would show up as the word null in the string.
        assertEquals("1 Alex Martin user@example.com secret Clean Linen Co ADMIN", info.getString("userId", null)
                + " " + info.getString("firstName", null) + " " + info.getString("lastName", null)
                + " " + info.getString("email", null) + " " + info.getString("password", null)
                + " " + info.getString("company", null) + " " + info.getString("userType", null));
        waitForLed(main, R.drawable.draw_circle_green);
        AppRun.click(main, R.id.btn_locateProduct);
        // The class is named by string, so this check needs no import of that activity.
        assertEquals("evlalix.idinstock.activity.LocateActivity",
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // A second login screen opened by hand must come up prefilled from what the successful
        // sign-in saved.
        LogInActivity again = mApp.open(new Intent(main, LogInActivity.class));
        assertEquals("user@example.com", text(again, R.id.input_email));
        assertEquals("secret", text(again, R.id.input_password));
    }

    @Test
    public void signOutFromTheDrawer() throws Exception {
        mApp.signedIn();
        MainActivity main = mApp.startMain();
        waitForLed(main, R.drawable.draw_circle_green);
        drawer(main).getMenu().performIdentifierAction(R.id.nav_logout, 0);
        // Sign-out is complete only when all three hold together: the LED is yellow, login is
        // visible and logout is hidden; checking one alone could pass before the drawer menu
        // updates.
        AppRun.waitUntil("signed out", () -> led(main) == R.drawable.draw_circle_yellow
                && drawer(main).getMenu().findItem(R.id.nav_login).isVisible()
                && !drawer(main).getMenu().findItem(R.id.nav_logout).isVisible());
        // A 401 from the status call shows that the server no longer accepts the token the app
        // still has after sign-out.
        assertEquals(401, API.IsServerReacheable()); // with the old token

        // Signed in again; the server stops before the next status poll: the failure is shown.
        mApp.signedIn();
        waitForLed(main, R.drawable.draw_circle_green);
        mApp.server().stop();
        drawer(main).getMenu().performIdentifierAction(R.id.nav_logout, 0);
        // The test expects this exact error text when sign-out meets a stopped server; the point
        // is that a message is shown and the app does not crash.
        AppRun.waitUntil("the failure shown", () -> ShadowToast.showedToast("Error code : 404"));
    }

    @Test
    public void savedServerSettingTakesTheNextRequests() throws Exception {
        mApp.signedIn();
        MainActivity main = mApp.startMain();
        waitForLed(main, R.drawable.draw_circle_green);
        // A second server is started for the settings change and its port is read back with
        // getPort, so nothing depends on a fixed port.
        StockServer other = StockServer.start(0, null);
        try {
            ((Toolbar) main.findViewById(R.id.toolbar_main)).getMenu()
                    .performIdentifierAction(R.id.action_settings, 0);
            SettingsActivity settings = mApp.next(main);
            ((EditText) settings.findViewById(R.id.api_port_edit)).setText("" + other.getPort());
            AppRun.click(settings, R.id.save_app_settings_button);
            // The port is stored as text under API_PORT, and the LED wait below shows the next
            // status poll already goes to the new port.
            assertEquals("" + other.getPort(), AppRun.info().getString("API_PORT", null));
            // The other server does not know the session: the status turns yellow.
            waitForLed(main, R.drawable.draw_circle_yellow);
        } finally {
            // Stopped in finally, so a failed assertion does not leave the second server running
            // for later tests.
            other.stop();
        }
    }

    private static void signIn(LogInActivity login, String email, String password) {
        ((EditText) login.findViewById(R.id.input_email)).setText(email);
        ((EditText) login.findViewById(R.id.input_password)).setText(password);
        // The login screen's submit button has the id btn_signup.
        AppRun.click(login, R.id.btn_signup);
    }

    private static String text(Activity activity, int id) {
        return ((EditText) activity.findViewById(id)).getText().toString();
    }

    private static NavigationView drawer(Activity activity) {
        return activity.findViewById(R.id.nav_view);
    }

    /** The drawable the app last gave the toolbar's server status LED. */
    private static int led(Activity activity) {
        MenuItem item = ((Toolbar) activity.findViewById(R.id.toolbar_main)).getMenu().findItem(R.id.action_api_status);
        // Reads the resource id the icon drawable was created from, which is how the three LED
        // colours are told apart.
        return shadowOf(item.getIcon()).getCreatedFromResId();
    }

    private static void waitForLed(Activity activity, int drawable) {
        // The resource entry name goes into the wait's description, so a timeout names the colour
        // that never appeared.
        AppRun.waitUntil("the status LED " + activity.getResources().getResourceEntryName(drawable),
                () -> led(activity) == drawable);
    }
}
