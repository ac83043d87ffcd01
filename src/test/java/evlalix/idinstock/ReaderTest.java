/*
 * Exercises the reader's jobs through NordicReader and the screens. It covers connecting and
 * disconnecting from the navigation drawer, reconnecting at start with the saved TX level and
 * antenna, the battery icon, and reads reaching listeners on streaming, read-once and trace
 * screens. It also checks that the settings page writes both the reader setup and the preferences.
 * Battery level and charging are steered through system properties, which clearBattery resets
 * after each test. A spy listener added to NordicReader records what reaches listeners outside the
 * screens, and the helpers open the drawer, toolbar and settings pages and idle the looper through
 * AppRun.
 */
package evlalix.idinstock;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.design.widget.NavigationView;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.nordicid.nurapi.NurApi;
import com.nordicid.nurapi.NurDeviceListActivity;
import com.nordicid.nurapi.RssiFilter;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import evlalix.idinstock.Listeners.EBRfidEventListener;
import evlalix.idinstock.activity.MainActivity;
import evlalix.idinstock.activity.SettingsActivity;
import evlalix.idinstock.utility.Item;
import evlalix.idinstock.utility.NordicReader;
import evlalix.idinstock.utility.StatusMonitor;
import evlalix.idinstock.utility.TraceTagController;

/** The reader's jobs through NordicReader and the screens, against the stand-in reader. */
@RunWith(RobolectricTestRunner.class)
public class ReaderTest {
    private static final String B001 = "E2000000000000000000B001";
    private static final String B002 = "E2000000000000000000B002";

    @Rule
    public AppRun mApp = new AppRun();

    /** What the reader hands its listeners besides the screens. */
    private final List<Object> mRead = new CopyOnWriteArrayList<>();
    /**
     * Copy-on-write lists let the test poll them while listener calls append to them.
     */
    private final List<String> mSingle = new CopyOnWriteArrayList<>();
    private final List<Integer> mTraced = new CopyOnWriteArrayList<>();
    /**
     * Records only batches of reads, single reads and trace events; the other callbacks do
     * nothing.
     */
    private final EBRfidEventListener mSpy = new EBRfidEventListener() {
        public void updateView(String type, Object data) {
            if (type.equals("RFID")) {
                // A batch is a list of codes, appended in arrival order so the test can check the
                // order too.
                mRead.addAll((List<?>) data);
            } else if (type.equals("TRACE_TAG")) {
                // Keeps only the scaled RSSI of each trace event, for example 75 for a -45 dBm
                // read.
                mTraced.add(((TraceTagController.TracedTagInfo) data).scaledRssi);
            }
        }

        public void updateSingleView(String tag) {
            mSingle.add(tag);
        }

        public void onConnectReaderStarted() {}
        public void onConnectReaderEnded(boolean isSucceed) {}
        public void onDisconnectReaderStarted() {}
        public void onDisconnectReaderEnded(boolean isSucceed) {}
        public void updateViewWithRssi(HashMap<String, Integer> tagsRssi) {}
        public void updateMapView(HashMap<String, Item> tagList) {}
        public void startDeviceRequest() {}
        public void showProgressDialog(String title, String message) {}
        public void changeControlsAbility(boolean enabled) {}
        public void locateTag(int nTags) {}
    };

    @After
    public void clearBattery() {
        // Clears both properties so the next test's reader starts with the defaults.
        System.clearProperty("nurapi.battery");
        System.clearProperty("nurapi.charging");
    }

    @Test
    public void connectAndDisconnectFromTheDrawer() {
        MainActivity main = mApp.startMain();
        connectFromDrawer(main);
        AppRun.waitUntil("connected", NordicReader::getIsReaderConnected);
        // The chosen device's address is saved under readerAddress, which is what a later start
        // reconnects to.
        assertEquals(AppRun.READER, AppRun.readerPrefs().getString("readerAddress", null));
        MenuItem toggle = drawer(main).findItem(R.id.nav_reader_toggle_btConnection);
        AppRun.waitUntil("disconnect offered",
                () -> toggle.getTitle().equals(main.getString(R.string.nav_disconnect_reader)));
        // With no saved settings, the status shows 500mW and the Circular antenna mode.
        AppRun.waitUntil("TX power and antenna shown", () -> statusText(main).equals("500mW Mode: Circular"));

        // The same drawer item now disconnects, and its title and the status text go back.
        drawer(main).performIdentifierAction(R.id.nav_reader_toggle_btConnection, 0);
        AppRun.waitUntil("disconnected", () -> !NordicReader.getIsReaderConnected());
        assertEquals(main.getString(R.string.nav_connect_reader), toggle.getTitle());
        AppRun.waitUntil("no reader shown", () -> statusText(main).equals("Reader not connected"));
    }

    /** The saved reader connects at start and gets the TX level and antenna saved before the restart. */
    @Test
    public void savedReaderConnectsAtStartWithSavedSettings() throws Exception {
        AppRun.readerSaved();
        // Level 5 and antenna index 2 are saved before start; after connecting, the reader runs at
        // level 5 (shown as 158mW) with mask 0x4, shown as Proximity.
        AppRun.readerPrefs().edit().putInt("readerTxLevel", 5).putInt("readerAntennaMask", 2).commit();
        MainActivity main = mApp.startMain();
        AppRun.waitUntil("connected", NordicReader::getIsReaderConnected);
        AppRun.waitUntil("TX power and antenna shown", () -> statusText(main).equals("158mW Mode: Proximity"));
        assertEquals(5, NordicReader.GetNurApi().getSetupTxLevel());
        assertEquals(0x4, NordicReader.GetNurApi().getSetupAntennaMaskEx());
    }

    @Test
    public void batteryIconFollowsTheReader() {
        // A battery level of 10 gives the alert icon; later, 60 while charging gives the 90
        // charging icon, so the icon follows new readings while connected.
        System.setProperty("nurapi.battery", "10");
        AppRun.readerSaved();
        MainActivity main = mApp.startMain();
        MenuItem battery = toolbar(main).findItem(R.id.action_battery_status);
        AppRun.waitUntil("low battery", () -> icon(battery) == R.drawable.ic_battery_alert);
        System.setProperty("nurapi.battery", "60");
        System.setProperty("nurapi.charging", "true");
        AppRun.waitUntil("charging", () -> icon(battery) == R.drawable.ic_battery_90_charge);
    }

    @Test
    public void triggerHeldOnAStreamingScreenReadsTheField() throws Exception {
        mApp.field(B001, B002 + " -40");
        MainActivity main = signedInAndConnected();
        AppRun.click(main, R.id.btn_removeTag);
        mApp.next(main);
        // The spy is added after the screen opens, so it records only reads made while the trigger
        // is held.
        reader().addListener(mSpy);
        AppRun.holdTrigger("the field read", () -> mRead.size() == 2);
        // Both codes arrive, in the order given to the field.
        assertEquals(Arrays.asList(B001, B002), mRead);
    }

    /** Identify reads once; the reader is connected there from the drawer. */
    @Test
    public void triggerOnAReadOnceScreenReadsOneTag() throws Exception {
        // B002 reads -70 dBm and B001 -40 dBm; the read-once screen hands over only B001, the
        // stronger signal.
        mApp.field(B002 + " -70", B001 + " -40");
        mApp.signedIn();
        MainActivity main = mApp.startMain();
        AppRun.waitUntil("signed in", () -> StatusMonitor.isUserAuthenticated);
        AppRun.click(main, R.id.btn_identifyTag);
        Activity identify = mApp.next(main);
        // Here the reader is connected from the identify screen's own drawer, not at start.
        connectFromDrawer(identify);
        AppRun.waitUntil("connected", NordicReader::getIsReaderConnected);
        reader().addListener(mSpy);
        AppRun.holdTrigger("a tag read", () -> !mSingle.isEmpty());
        assertEquals(Collections.singletonList(B001), mSingle);
    }

    @Test
    public void tracedTagGivesItsScaledSignal() throws Exception {
        mApp.field(B001, B002 + " -45");
        MainActivity main = signedInAndConnected();
        AppRun.click(main, R.id.btn_locateProduct);
        mApp.next(main);
        reader().addListener(mSpy);
        // Tracing is set directly on the reader; B002's -45 dBm read shows as 75, and after the
        // trigger is released the last event reports 0.
        reader().setEPCToTrace(B002);
        AppRun.holdTrigger("the traced signal", () -> mTraced.contains(75));
        assertEquals(0, (int) mTraced.get(mTraced.size() - 1));
    }

    @Test
    public void settingsPageAppliesAndSavesReaderSettings() throws Exception {
        MainActivity main = signedInAndConnected();
        SettingsActivity settings = openReaderSettings(main);
        // Power position 5 and mode position 2 reach the connected reader right away as level 5
        // and mask 0x4, and are also saved.
        select(settings, R.id.antenna_power_spinner, 5);
        select(settings, R.id.antenna_mode_spinner, 2);
        NurApi api = NordicReader.GetNurApi();
        assertEquals(5, api.getSetupTxLevel());
        assertEquals(0x4, api.getSetupAntennaMaskEx());
        assertEquals(5, AppRun.readerPrefs().getInt("readerTxLevel", -1));
        assertEquals(2, AppRun.readerPrefs().getInt("readerAntennaMask", -1));
        // Ticking the RSSI filter sets the reader's inventory filter to the range -86 to -36 dBm.
        AppRun.click(settings, R.id.rssiFilterCheckBox);
        RssiFilter filter = api.getSetupInventoryRssiFilter();
        assertEquals(-86, filter.min);
        assertEquals(-36, filter.max);

        // Enabling per-activity presets lets each screen set its own level and antenna; the
        // delivery spinners serve three screens and are set to the same 11 and 0 each time.
        AppRun.click(settings, R.id.activityPresetCheckBox);
        // power spinner, mode spinner, a screen that uses the preset, TX level, antenna index
        int[][] presets = {
                {R.id.deliveryPresetAntennaPowerSpinner, R.id.deliveryPresetAntennaModeSpinner,
                        R.id.btn_loadZone, 11, 0},
                {R.id.inventoryPresetAntennaPowerSpinner, R.id.inventoryPresetAntennaModeSpinner,
                        R.id.btn_inventoryZone, 12, 1},
                {R.id.deliveryPresetAntennaPowerSpinner, R.id.deliveryPresetAntennaModeSpinner,
                        R.id.btn_unloadCompany, 11, 0},
                {R.id.newAndDeleteTagPresetAntennaPowerSpinner, R.id.newAndDeleteTagPresetAntennaModeSpinner,
                        R.id.btn_removeTag, 13, 3},
                {R.id.productLocationPresetAntennaPowerSpinner, R.id.productLocationPresetAntennaModeSpinner,
                        R.id.btn_locateProduct, 14, 2},
                {R.id.deliveryPresetAntennaPowerSpinner, R.id.deliveryPresetAntennaModeSpinner,
                        R.id.btn_unloadContainer, 11, 0}};
        for (int[] preset : presets) {
            select(settings, preset[0], preset[3]);
            select(settings, preset[1], preset[4]);
        }
        // Finishing settings puts main back in front, so it starts each preset's screen.
        settings.finish();
        for (int[] preset : presets) {
            AppRun.click(main, preset[2]);
            mApp.next(main);
            // Opening a screen must apply its preset to the reader: level from column 3, and the
            // mask that sAntennaMaskValues gives for the index in column 4.
            assertEquals(preset[3], api.getSetupTxLevel());
            assertEquals((int) NordicReader.sAntennaMaskValues.get(preset[4]), api.getSetupAntennaMaskEx());
        }
        // The locate preset's level 14 is also saved under locatePower.
        assertEquals(14, AppRun.readerPrefs().getInt("locatePower", -1));
    }

    /** Opening the page with no reader keeps the saved TX level and antenna. */
    @Test
    public void settingsPageWithoutReaderKeepsSavedSettings() {
        AppRun.readerPrefs().edit().putInt("readerTxLevel", 5).putInt("readerAntennaMask", 2).commit();
        SettingsActivity settings = openReaderSettings(mApp.startMain());
        // With no reader connected, the spinner shows the saved level 5 and the saved values are
        // not overwritten.
        assertEquals(5, ((AdapterView<?>) settings.findViewById(R.id.antenna_power_spinner)).getSelectedItemPosition());
        assertEquals(5, AppRun.readerPrefs().getInt("readerTxLevel", -1));
        assertEquals(2, AppRun.readerPrefs().getInt("readerAntennaMask", -1));
    }

    private MainActivity signedInAndConnected() throws Exception {
        mApp.signedIn();
        AppRun.readerSaved();
        MainActivity main = mApp.startMain();
        // Waits both for sign-in and for the saved reader's automatic connection.
        AppRun.waitUntil("signed in and connected",
                () -> StatusMonitor.isUserAuthenticated && NordicReader.getIsReaderConnected());
        return main;
    }

    private static NordicReader reader() {
        return ((App) App.getApplication()).getNordicReader();
    }

    private static Menu drawer(Activity screen) {
        return ((NavigationView) screen.findViewById(R.id.nav_view)).getMenu();
    }

    private static Menu toolbar(Activity screen) {
        return ((Toolbar) screen.findViewById(R.id.toolbar_main)).getMenu();
    }

    private static String statusText(Activity screen) {
        return ((TextView) screen.findViewById(R.id.status_text_right)).getText().toString();
    }

    private static int icon(MenuItem item) {
        // Icons are compared by the drawable resource they were created from.
        return shadowOf(item.getIcon()).getCreatedFromResId();
    }

    /** Drawer item, device list, the stand-in reader chosen and handed back to the screen. */
    private void connectFromDrawer(Activity screen) {
        drawer(screen).performIdentifierAction(R.id.nav_reader_toggle_btConnection, 0);
        AppRun.idle();
        // The drawer item opens the device list; its first row is picked and the list's result is
        // handed back to the screen, which then connects.
        NurDeviceListActivity devices = mApp.next(screen);
        // The device list is the first child of the content view.
        ListView list = (ListView) ((ViewGroup) devices.findViewById(android.R.id.content)).getChildAt(0);
        list.performItemClick(list.getChildAt(0), 0, 0);
        AppRun.returnResult(devices, screen);
        AppRun.idle();
    }

    private SettingsActivity openReaderSettings(MainActivity main) {
        toolbar(main).performIdentifierAction(R.id.action_settings, 0);
        SettingsActivity settings = mApp.next(main);
        ((ViewPager) settings.findViewById(R.id.settings_pager)).setCurrentItem(1);
        // Idling after moving to page 1, the reader settings, lets that page create the spinners
        // and checkboxes these tests use.
        AppRun.idle();
        return settings;
    }

    private static void select(Activity screen, int spinner, int position) {
        ((AdapterView<?>) screen.findViewById(spinner)).setSelection(position);
        // The selection listener runs on the looper, so idling lets the new choice reach the
        // reader and the preferences before the next assertion.
        AppRun.idle();
    }
}
