/*
 * Tests the zone inventory flow. A zone is picked from a searchable list, the trigger reads the
 * field, and the screen sorts tags into found groups and anomalies; a missing list is added once
 * it is loaded from the scan page's menu. Sending asks for confirmation and records an inventory
 * on the server with found, misplaced, missing and unknown codes, then shows a result and closes.
 * The helpers turn grouped lists into sorted "product size count" rows and JSON id arrays into
 * sorted lists, so the assertions ignore order.
 */
package evlalix.idinstock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import evlalix.idinstock.activity.InventoryActivity;
import evlalix.idinstock.activity.LogInActivity;
import evlalix.idinstock.utility.GroupItem;
import evlalix.idinstock.utility.StatusMonitor;
import evlalix.idinstock.utility.adapters.GroupedCompanyListAdapter;

/** Inventory of a zone: pick it, read its tags, compare with what the server places there, send. */
@RunWith(RobolectricTestRunner.class)
public class InventoryTest {
    /**
     * Prefix of every test tag; a four-character suffix follows it.
     */
    private static final String TAG = "E2000000000000000000";

    @Rule
    public AppRun mApp = new AppRun();

    @Test
    public void inventoryOfAZoneSortsFoundAnomaliesAndMissingAndIsRecorded() throws Exception {
        // Zone 1 holds B001, B004 and the trolley C006 (with B002, B003); C008 (with B009) is in
        // zone 2; FFFF is no tag of the server; B004 is not in the field.
        mApp.field(TAG + "B001", TAG + "C006", TAG + "C008", TAG + "FFFF");
        InventoryActivity inv = pickZone(mApp.fromHome(R.id.btn_inventoryZone));

        // Three anomalies are expected: the bed sheet, the laundry bag and the unknown code, as
        // the anomaly list assertion below spells out.
        AppRun.holdTrigger("identified", () -> text(inv, R.id.btn_anomaly_list).equals("Anomaly list (3)"));
        // Seven found matches the six ids later sent as found (1, 2, 3, 6, 8, 9) plus the unknown
        // FFFF.
        assertEquals("7", text(inv, R.id.total_found));
        assertEquals("4", text(inv, R.id.total_identified));
        // The found groups are the large towel, two medium towels and the trolley read in zone 1.
        assertEquals(Arrays.asList("Bath towel L 1", "Bath towel M 2", "Linen trolley Standard 1"),
                rows(inv, R.id.grouped_list));
        assertEquals(Arrays.asList("Bed sheet L 1", "Laundry bag M 1", "Unknown Unknown 1"),
                rows(inv, R.id.anomaly_list));

        // B004 belongs to zone 1 but is not in the field, so after loading it is the only missing
        // entry.
        loadMissing(inv);
        AppRun.click(inv, R.id.btn_missing_list);
        assertEquals(Collections.singletonList("Bed sheet L 1"), rows(inv, R.id.missing_list));

        // Located and ticked off in the locate screen, B004 leaves the missing list.
        ListView missing = inv.findViewById(R.id.missing_list);
        // The long-click listener is called directly with a null view for row 0, the sheet's
        // group, which opens the locate screen.
        missing.getOnItemLongClickListener().onItemLongClick(missing, null, 0, 0);
        Activity locate = mApp.next(inv);
        ListView codes = locate.findViewById(R.id.locate_list);
        // The first code's row view is built to reach its suppress button, which strikes that code
        // off in the locate screen.
        codes.getAdapter().getView(0, null, codes).findViewById(R.id.button_suppress_01).performClick();
        locate.onBackPressed();
        AppRun.returnResult(locate, inv);
        assertEquals("0", text(inv, R.id.total_identified));
        // Loaded again, the list is rebuilt from the first load, the scanned codes still struck off.
        loadMissing(inv);

        AppRun.click(inv, R.id.btn_send_payload);
        yes(shownDialog());
        // The record is polled because it may arrive after the confirm click has returned.
        AppRun.waitUntil("inventory recorded", () -> inventories().length() == 1);
        JSONObject recorded = inventories().getJSONObject(0);
        assertEquals(1, recorded.getInt("zoneId"));
        assertEquals(1, recorded.getInt("userId"));
        // The ids are sorted before comparing; C008 and its sheet B009 appear both as found and as
        // misplaced, and B004 is sent as missing.
        assertEquals(Arrays.asList(1, 2, 3, 6, 8, 9), sorted(recorded.getJSONArray("found")));
        assertEquals(Arrays.asList(8, 9), sorted(recorded.getJSONArray("misplaced")));
        assertEquals(Collections.singletonList(4), sorted(recorded.getJSONArray("missing")));
        assertEquals(TAG + "FFFF", recorded.getJSONArray("unknownCodes").getString(0));
        AppRun.waitUntil("result shown", () -> ShadowDialog.getLatestDialog().isShowing());
        // The main looper is advanced three seconds after the result dialog shows, so that the
        // screen is finishing before the check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(inv.isFinishing());
    }

    @Test
    public void aMisplacedContainersGroupIsStruckOff() throws Exception {
        mApp.field(TAG + "C008");
        InventoryActivity inv = pickZone(mApp.fromHome(R.id.btn_inventoryZone));
        // With C008 alone in the field, the two anomalies are the bag and the sheet inside it.
        AppRun.holdTrigger("identified", () -> text(inv, R.id.btn_anomaly_list).equals("Anomaly list (2)"));
        ListView anomalies = inv.findViewById(R.id.anomaly_list);
        int row = 0;
        // Scans the anomaly rows for the bag's key; the test relies on the bag being listed.
        while (!((GroupedCompanyListAdapter) anomalies.getAdapter()).getItem(row).getKey1().equals("Laundry bag")) {
            row++;
        }
        anomalies.getAdapter().getView(row, null, anomalies).findViewById(R.id.button_suppress_02).performClick();
        // Striking off the bag's row removes that group only, and the sheet read inside it stays
        // an anomaly.
        assertEquals(Collections.singletonList("Bed sheet L 1"), rows(inv, R.id.anomaly_list));
    }

    @Test
    public void sendWhenSignedOutOpensSignInAndStillAsksToConfirm() throws Exception {
        InventoryActivity inv = pickZone(mApp.fromHome(R.id.btn_inventoryZone));
        // Logout is sent straight to the screen's navigation handler, with the drawer's menu item.
        inv.onNavigationItemSelected(((NavigationView) inv.findViewById(R.id.nav_view)).getMenu()
                .findItem(R.id.nav_logout));
        // Waits until the status monitor reports the server reachable and no user signed in.
        AppRun.waitUntil("signed out", () -> StatusMonitor.isReachable && !StatusMonitor.isUserAuthenticated);

        // Sending while signed out shows the confirm dialog and also starts the sign-in screen;
        // the dialog is kept and confirmed after sign-in.
        AppRun.click(inv, R.id.btn_send_payload);
        AlertDialog confirm = shownDialog();
        LogInActivity login = mApp.next(inv);
        ((EditText) login.findViewById(R.id.input_email)).setText("user@example.com");
        ((EditText) login.findViewById(R.id.input_password)).setText("secret");
        // The sign-in screen's btn_signup button submits the email and password typed in.
        AppRun.click(login, R.id.btn_signup);
        AppRun.waitUntil("signed in", login::isFinishing);

        yes(confirm);
        AppRun.waitUntil("inventory recorded", () -> inventories().length() == 1);
        // The record sent after sign-in carries user 1.
        assertEquals(1, inventories().getJSONObject(0).getInt("userId"));
    }

    private JSONArray inventories() {
        // optJSONArray gives null while the server data has no "inventories" key.
        return mApp.server().getData().optJSONArray("inventories");
    }

    /** Picks "Laundry dispatch" (zone 1) and confirms. */
    private static InventoryActivity pickZone(InventoryActivity inv) {
        ListView zones = inv.findViewById(R.id.selection_list);
        // All four zones must be listed before the search; "dispatch" then narrows the list so
        // that row 0 is Laundry dispatch.
        AppRun.waitUntil("zones", () -> zones.getAdapter() != null && zones.getAdapter().getCount() == 4);
        ((EditText) inv.findViewById(R.id.search_edit_text)).setText("dispatch");
        AppRun.idle();
        zones.performItemClick(null, 0, 0);
        AppRun.click(inv, R.id.btn_confirm_selection);
        // Confirming the zone moves the pager to page 1, where the scan runs.
        assertEquals(1, ((ViewPager) inv.findViewById(R.id.inventory_pager)).getCurrentItem());
        return inv;
    }

    /** Loads the zone's missing list from the scan page's menu: B004 alone is missing. */
    private static void loadMissing(Activity inv) {
        AppRun.click(inv, R.id.icon_scan_more);
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        MenuItem item = popup.getMenu().findItem(R.id.action_load_missing);
        assertTrue(item.isVisible());
        // The popup's item listener is called directly with the load-missing item, as a tap on
        // that item would.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(item);
        AppRun.waitUntil("missing list", () -> text(inv, R.id.btn_missing_list).equals("Missing (1)"));
    }

    private static AlertDialog shownDialog() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static void yes(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.idle();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The rows of a grouped list as "product size count", sorted. */
    private static List<String> rows(Activity activity, int id) {
        GroupedCompanyListAdapter adapter = (GroupedCompanyListAdapter) ((ListView) activity.findViewById(id)).getAdapter();
        List<String> rows = new ArrayList<>();
        // The list must already have an adapter; unlike the Identify helper, this loop has no null
        // check.
        for (int i = 0; i < adapter.getCount(); i++) {
            GroupItem group = adapter.getValues(i);
            rows.add(adapter.getItem(i).getKey1() + " " + adapter.getItem(i).getKey2() + " " + group.getItemsList().size());
        }
        Collections.sort(rows);
        return rows;
    }

    private static List<Integer> sorted(JSONArray ids) throws Exception {
        List<Integer> list = new ArrayList<>();
        for (int i = 0; i < ids.length(); i++) {
            list.add(ids.getInt(i));
        }
        Collections.sort(list);
        return list;
    }
}
