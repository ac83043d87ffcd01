/*
 * Walks three multi-page jobs from the start screen through their ViewPager pages, feeds tag reads
 * to the reader, and checks the records the test server holds after Send. The jobs are: unload a
 * zone, unload for a company's order, and add tags. Each private helper acts on the current page.
 * choose picks a row in its list and confirms, read and scan hold the trigger until the page
 * changes or a count is reached, and send confirms the dialog and waits for the answer. Rows and
 * counters are found by the joined text of a view and its children, so lookups follow what the
 * screen shows.
 */
package evlalix.idinstock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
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

import evlalix.idinstock.activity.AddTagsActivity;
import evlalix.idinstock.activity.UnloadActivity;
import evlalix.idinstock.activity.UnloadForCompanyActivity;

/** The start screen's older jobs: unload a zone, unload for a company, add tags. */
@RunWith(RobolectricTestRunner.class)
public class MoreScreensTest {
    /**
     * Prefix added to every short code ("B001") before it is fed to the field or looked up on the
     * server.
     */
    private static final String TAG = "E2000000000000000000";

    @Rule
    public AppRun mApp = new AppRun();

    @Test
    public void unloadReadsBothZoneTagsAndSendsItemsAndContainers() throws Exception {
        ViewPager pager = mApp.<UnloadActivity>fromHome(R.id.btn_unloadZone).findViewById(R.id.pager);
        // A null label only waits for the zone-tag list to have a row and taps nothing; reading
        // tag A001 then moves the pager to page 1.
        choose(pager, null);
        read(pager, "A001", 1);
        // An empty label taps no row but presses confirm if the page has one, after which reading
        // A003 moves the pager to page 3.
        choose(pager, "");
        read(pager, "A003", 3);
        // The identified counter stops at 3 although four codes are read, and the loop below also
        // expects B002, which is never read here, to get zone 3.
        scan(pager, "3", "B001", "C006", "B004", "D001");
        send(pager);
        for (String code : new String[]{"B001", "C006", "B002", "B004"}) {
            // The code is passed as the assertion message, so a failure names the item.
            assertEquals(code, 3, item(code).getInt("destinationZoneId"));
        }
    }

    @Test
    public void unloadForACompanyOfAnOrderKeepsItsMissingListAndSendsTheUnload() throws Exception {
        // Marks the order's first record as having one unit prepared before the screen loads; the
        // missing counts asserted below are computed from the server data.
        mApp.server().getData().getJSONArray("orders").getJSONObject(0).getJSONArray("records").getJSONObject(0)
                .put("quantityPrepared", 1);
        ViewPager pager = mApp.<UnloadForCompanyActivity>fromHome(R.id.btn_unloadCompany).findViewById(R.id.pager);
        // Company first, then order; each choose taps the matching row and confirms.
        choose(pager, "Laundry dispatch");
        choose(pager, "ORD-0001");
        View scan = page(pager);
        scan.findViewById(R.id.icon_scan_more).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The menu item is handed straight to the popup's listener, the same path a tap on the
        // load-missing entry takes.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.action_load_missing));
        AppRun.waitUntil("the missing list", () -> text(scan, R.id.btn_missing_list).equals("Missing (4)"));
        scan(pager, "2", "B001", "B004", "C006");
        // After three reads, two items are still missing and one read counts as an anomaly.
        assertEquals("Anomaly list (1) Missing (2)", text(scan, R.id.btn_anomaly_list) + " " + text(scan, R.id.btn_missing_list));
        ListView orders = scan.findViewById(R.id.order_list);
        // The Bath towel row of the order list shows 1 in its sixth field.
        assertEquals("1", text(orders.getAdapter().getView(row(orders, "Bath towel"), null, orders), R.id.textview_field06));
        ListView detail = scan.findViewById(R.id.detailed_list);
        // Removing B001 from the detailed list returns it to the missing list, so Missing goes
        // from 2 to 3.
        detail.getAdapter().getView(row(detail, TAG + "B001"), null, detail).findViewById(R.id.button_suppress_01).performClick();
        assertEquals("Missing (3)", text(scan, R.id.btn_missing_list));
        send(pager);
        JSONArray unloads = mApp.server().getData().getJSONArray("unloads");
        // The newest unload record is tied to order 1.
        assertEquals(1, unloads.getJSONObject(unloads.length() - 1).getInt("orderId"));
        assertEquals(3, item("B004").getInt("destinationZoneId"));
        // The removed B001 and C006 keep no destination, while B004 gets zone 3.
        assertTrue(item("B001").isNull("destinationZoneId"));
        assertTrue(item("C006").isNull("destinationZoneId"));
    }

    @Test
    public void addTagsMakesItemsOfTheNewTags() throws Exception {
        ViewPager pager = mApp.<AddTagsActivity>fromHome(R.id.btn_addTag).findViewById(R.id.pager);
        pager.setCurrentItem(1);
        // Moving to page 1 with no zone picked is undone, and the pager stays on page 0.
        assertEquals("a swipe past the zone page with none picked turns back", 0, pager.getCurrentItem());
        // Zone, product, size, company and user are picked in page order, one choose per page.
        for (String label : new String[]{"Hotel linen room", "Bath towel", "L", "Harbour Hotel", "Alex Martin"}) {
            choose(pager, label);
        }
        // Two of the three reads are identified; only F001 and F002 are then checked as new items.
        scan(pager, "2", "F001", "F002", "B001");
        send(pager);
        for (String code : new String[]{"F001", "F002"}) {
            JSONObject item = item(code);
            // Each new item carries the chosen product size, company, zone and user ids, asserted
            // together as "2 2 3 1".
            assertEquals("2 2 3 1", item.get("productSizeId") + " " + item.get("companyId") + " "
                    + item.get("currentZoneId") + " " + item.get("assignedUserId"));
        }

        // Back on the product page after the reset: another product drops the size picked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // Three seconds of looper time let the screen's delayed reset run first; the sheet then
        // offers one size, and confirm stays disabled because no size has been tapped.
        choose(pager, "Bed sheet");
        ListView sizes = page(pager).findViewById(R.id.selection_list);
        AppRun.waitUntil("the sheet's sizes", () -> sizes.getCount() == 1);
        assertFalse(page(pager).findViewById(R.id.btn_confirm_selection).isEnabled());
    }

    private static View page(ViewPager pager) {
        // Relies on getItem returning the fragment being shown, so its view holds the live
        // widgets.
        return ((FragmentPagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem()).getView();
    }

    /**
     * On the current list page, waits for the row that starts with this label ("": any; null: only
     * the list), taps it unless the label is empty, then confirms where the page has a confirm button.
     */
    private static void choose(ViewPager pager, String label) {
        View page = page(pager);
        // Selection pages and the zone-tag page use different list ids.
        ListView list = page.findViewById(R.id.selection_list) != null
                ? page.findViewById(R.id.selection_list) : page.findViewById(R.id.scan_zone_tag_list);
        // Every row's text starts with "", so null and "" both just wait for a list with at least
        // one row.
        AppRun.waitUntil("a row " + label, () -> row(list, label == null ? "" : label) >= 0);
        if (label == null) {
            return;
        }
        if (!label.isEmpty()) {
            int i = row(list, label);
            View row = list.getAdapter().getView(i, null, list);
            // A row that handles its own click returns true; otherwise the click goes through the
            // list's item-click path, with the position also used as the id.
            if (!row.performClick()) {
                list.performItemClick(row, i, i);
            }
        }
        // Pages without a confirm button are left on the tapped row.
        if (page.findViewById(R.id.btn_confirm_selection) != null) {
            page.findViewById(R.id.btn_confirm_selection).performClick();
        }
        AppRun.idle();
    }

    /** The last row of the list whose text starts with this, or -1. */
    private static int row(ListView list, String start) {
        // Counts down from the end so the last matching row wins; with no adapter, or no match,
        // the loop ends at -1.
        int i = list.getAdapter() == null ? 0 : list.getAdapter().getCount();
        do {
            i--;
        } while (i >= 0 && !text(list.getAdapter().getView(i, null, list)).startsWith(start));
        return i;
    }

    /** Reads a zone tag on the current page until the screen moves on to this page. */
    private void read(ViewPager pager, String tag, int next) throws Exception {
        mApp.field(TAG + tag);
        // Only this tag is in the field, and the trigger is held until the pager reaches page
        // next.
        AppRun.holdTrigger("the zone " + tag, () -> pager.getCurrentItem() == next);
    }

    /** Holds the trigger over these tags until the scan page has identified this many. */
    private void scan(ViewPager pager, String identified, String... tags) throws Exception {
        View page = page(pager);
        for (int i = 0; i < tags.length; i++) {
            // Rewrites the caller's varargs array in place with full codes.
            tags[i] = TAG + tags[i];
        }
        mApp.field(tags);
        // The counter is compared as text, for example "3".
        AppRun.holdTrigger("identified " + identified, () -> text(page, R.id.total_identified).equals(identified));
    }

    /** Taps Send, confirms, and waits for the server's answer. */
    private static void send(ViewPager pager) {
        page(pager).findViewById(R.id.btn_send_payload).performClick();
        AppRun.idle();
        // The latest dialog right after Send is the confirmation.
        AlertDialog confirmation = (AlertDialog) ShadowDialog.getLatestDialog();
        confirmation.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The wait ends once a newer dialog, the server's answer, has replaced the confirmation.
        AppRun.waitUntil("the answer", () -> ShadowDialog.getLatestDialog() != confirmation);
    }

    private JSONObject item(String code) {
        return mApp.server().findItem(TAG + code);
    }

    private static String text(View page, int id) {
        return text(page.findViewById(id));
    }

    private static String text(View view) {
        // Gathers the text of the view and of all its descendants depth first, with no separator,
        // so a row's text begins with its first text field; row() relies on that field being the
        // label.
        StringBuilder text = new StringBuilder(view instanceof TextView ? ((TextView) view).getText() : "");
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            text.append(text(((ViewGroup) view).getChildAt(i)));
        }
        return text.toString();
    }
}
