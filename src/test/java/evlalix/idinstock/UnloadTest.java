/*
 * Walks the start screen's Unload job through its paged screen: departure zone, order, destination
 * zone and the scan page, as tabs 0 to 3 of one ViewPager. Each test opens it through open with a
 * session and a connected reader, moves between pages with pickZone and confirm or by reading zone
 * tags, scans items with field and scan, and adds or edits containers in a separately opened
 * container screen through fillContainer. send confirms the unload, waits for the reply and checks
 * the screen closes. Assertions read the rule's server data for items, orders and delivery notes,
 * and the page views for counts and list rows. mMain keeps the start screen so a later test step
 * can open the Load screen.
 */
package evlalix.idinstock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;

import evlalix.idinstock.activity.AddContainerActivity;
import evlalix.idinstock.activity.LoadActivity;
import evlalix.idinstock.activity.MainActivity;
import evlalix.idinstock.activity.UnloadWithContainerActivity;
import evlalix.idinstock.utility.NordicReader;
import evlalix.idinstock.utility.StatusMonitor;

/** The Unload button's jobs: unload a zone, with or without an order, containers and the missing list. */
@RunWith(RobolectricTestRunner.class)
public class UnloadTest {
    /**
     * Shared prefix of every tag code; field prepends it to each short suffix the tests pass.
     */
    private static final String TAG = "E2000000000000000000";

    @Rule
    public AppRun mApp = new AppRun();

    /**
     * Set by open and reused after an unload to reach the Load button on the same start screen.
     */
    private MainActivity mMain;

    @Test
    public void unloadWithoutOrderSendsItemsAndAddedContainerThenLoadOffersTheNote() throws Exception {
        UnloadWithContainerActivity unload = fromDispatchWithoutOrder();
        // With no order confirmed, the destination zone is chosen on page 2.
        pickZone(unload, 2, "Hotel linen room");
        scan(unload, "1", "B001");
        // With the towel's row selected, the menu still adds a container.
        list(unload, 3, R.id.grouped_list).performItemClick(null, 0, 0);
        assertEquals("Add container", menu(unload, R.id.action_add_container));
        fillContainer(unload, "C006", "3", "B004");
        // For example, one item scanned, plus the container, plus its three contents, gives 5.
        assertEquals("5", text(unload, 3, R.id.total_found));
        assertEquals("5", text(unload, 3, R.id.total_identified));
        send(unload);
        for (String code : new String[]{"B001", "C006", "B002", "B003", "B004"}) {
            // Every unloaded item, the container and its contents get destination zone 3 while
            // their current zone stays 1, since express delivery is off.
            assertEquals(code, 3, item(code).getInt("destinationZoneId"));
            assertEquals(code, 1, item(code).getInt("currentZoneId"));
        }
        assertEquals(6, item("B004").getInt("containerId"));
        // Index 1 is the note this unload created, after the one the server data already holds.
        JSONObject note = mApp.server().getData().getJSONArray("deliveryNotes").getJSONObject(1);
        assertEquals(3, note.getInt("destinationZoneId"));

        AppRun.click(mMain, R.id.btn_loadZone);
        LoadActivity load = mApp.next(mMain);
        AppRun.waitUntil("zones", () -> count(load, 0, R.id.scan_zone_tag_list) > 0);
        pickZone(load, 0, "Hotel linen room");
        String reference = note.getString("reference");
        // The Load screen lists the new note by its reference under the unload's destination zone.
        AppRun.waitUntil("the note", () -> listed(load, 1, R.id.selection_list, reference));
    }

    @Test
    public void aContainerClearedFromTheListIsNotSent() throws Exception {
        UnloadWithContainerActivity unload = fromDispatchWithoutOrder();
        pickZone(unload, 2, "Hotel linen room");
        scan(unload, "1", "B001");
        menu(unload, R.id.action_add_container);
        fillContainer(unload, "C006", "3", "B004");
        // Clearing the list also drops the container added earlier, so none of its contents reach
        // the send.
        AppRun.click(unload, R.id.btn_clear_list);
        assertEquals("0", text(unload, 3, R.id.total_found));
        scan(unload, "1", "B001");
        send(unload);
        assertEquals(3, item("B001").getInt("destinationZoneId"));
        // The container is not sent, so it keeps a null destination and B004 is never put in it.
        assertTrue(item("C006").isNull("destinationZoneId"));
        assertTrue(item("B004").isNull("containerId"));
    }

    @Test
    public void anOrderForAZoneWithoutSiteOpensTheScanPage() throws Exception {
        // Removes the site from the third zone, which the test expects to leave one zone fewer on
        // the departure page.
        mApp.server().getData().getJSONArray("zones").getJSONObject(2).remove("siteId");
        // Three zones instead of the default four, because of the removed site.
        UnloadWithContainerActivity unload = open(3);
        pickZone(unload, 0, "Laundry dispatch");
        confirm(unload, "ORD-0001");
        // Confirming an order for a zone with no site goes straight to the scan page, skipping the
        // destination page.
        assertEquals(3, ((ViewPager) unload.findViewById(R.id.pager)).getCurrentItem());
    }

    @Test
    public void unloadForAnOrderShowsExpectedAgainstScannedAndPreparesTheOrder() throws Exception {
        UnloadWithContainerActivity unload = open();
        field("A001");
        ViewPager pager = unload.findViewById(R.id.pager);
        // Reading a departure zone's tag moves the pager to the order page without a tap.
        AppRun.holdTrigger("the departure tag", () -> pager.getCurrentItem() == 1);
        confirm(unload, "ORD-0001");
        // Page 3 after the order confirms that the order fixes the destination, so page 2 is
        // skipped.
        assertEquals(3, pager.getCurrentItem());
        scan(unload, "2", "B004", "D001");
        // The ordered towels, none scanned yet, in the detailed view: clear has nothing to remove.
        ListView ordered = list(unload, 3, R.id.order_list);
        for (int i = 0; i < ordered.getAdapter().getCount(); i++) {
            View row = ordered.getAdapter().getView(i, null, ordered);
            if (((TextView) row.findViewById(R.id.layout2_field01)).getText().toString().equals("Bath towel")) {
                // Selects the ordered towels' row; with it selected, clear has nothing to remove,
                // as the unchanged found count shows.
                ordered.performItemClick(row, i, 0);
            }
        }
        // Switching to the detailed view before clear is what keeps the order list visible
        // afterwards.
        page(unload, 3).findViewById(R.id.scan_switch_button).performClick();
        page(unload, 3).findViewById(R.id.btn_clear_list).performClick();
        AppRun.idle();
        assertEquals(View.VISIBLE, page(unload, 3).findViewById(R.id.order_list_layout).getVisibility());
        // The two items scanned before are still counted after clear.
        assertEquals("2", text(unload, 3, R.id.total_found));
        menu(unload, R.id.action_add_container);
        fillContainer(unload, "C006", "3", "B001");
        // Adding B001 through the container does not fit the order, so it counts as one anomaly.
        assertEquals("Anomaly list (1)", text(unload, 3, R.id.btn_anomaly_list));
        ListView orderList = list(unload, 3, R.id.order_list);
        // Rows are sorted and show name, size and two counts per ordered line, so their order on
        // screen does not matter.
        assertEquals("Bath towel M 2 2, Bed sheet L 1 1", lines(orderList, R.id.layout2_field01,
                R.id.textview_field05b, R.id.textview_field06, R.id.textview_field07));
        send(unload);
        JSONObject order = mApp.server().getData().getJSONArray("orders").getJSONObject(0);
        // Sending marks the order PREPARED and records two towels prepared on its first record.
        assertEquals("PREPARED", order.getString("status"));
        assertEquals(2, order.getJSONArray("records").getJSONObject(0).getInt("quantityPrepared"));
        JSONObject note = mApp.server().getData().getJSONArray("deliveryNotes").getJSONObject(1);
        // The new note refers to order 1, the order confirmed above.
        assertEquals(1, note.getInt("orderId"));
        assertEquals(3, item("B004").getInt("destinationZoneId"));
    }

    @Test
    public void unloadForAnOrderWithThePartnersMissingListSortsTheCustomersItems() throws Exception {
        UnloadWithContainerActivity unload = open();
        pickZone(unload, 0, "Laundry dispatch");
        confirm(unload, "ORD-0001");
        menu(unload, R.id.action_load_missing);
        // The partner's missing list must load before scanning, or the counts below would differ.
        AppRun.waitUntil("the missing list", () -> text(unload, 3, R.id.btn_missing_list).equals("Missing (4)"));
        scan(unload, "3", "B001", "B005", "B007");
        // Of three reads, two strike entries off the missing list and one is an anomaly.
        assertEquals("Anomaly list (1) Missing (3)", text(unload, 3, R.id.btn_anomaly_list) + " "
                + text(unload, 3, R.id.btn_missing_list));
        assertEquals("Bath towel M 2 1, Bed sheet L 1 1", lines(list(unload, 3, R.id.order_list), R.id.layout2_field01,
                R.id.textview_field05b, R.id.textview_field06, R.id.textview_field07));
    }

    @Test
    public void loadMissingListsThePartnersItemsAndStrikesOffTheScannedOnes() throws Exception {
        UnloadWithContainerActivity unload = fromDispatchWithoutOrder();
        field("A003");
        ViewPager pager = unload.findViewById(R.id.pager);
        // Reading a destination zone's tag jumps straight to the scan page.
        AppRun.holdTrigger("the destination tag", () -> pager.getCurrentItem() == 3);
        menu(unload, R.id.action_load_missing);
        AppRun.waitUntil("the missing list", () -> text(unload, 3, R.id.btn_missing_list).equals("Missing (4)"));
        scan(unload, "2", "B001", "B004");
        // For example, four missing less the two scanned gives two.
        assertEquals("Missing (2)", text(unload, 3, R.id.btn_missing_list));
        AppRun.click(unload, R.id.btn_missing_list);
        ListView missing = list(unload, 3, R.id.missing_list);
        // The remaining entries are one towel in L and one in M, sorted.
        assertEquals("Bath towel L 1, Bath towel M 1",
                lines(missing, R.id.layout_field01, R.id.textview_field03, R.id.textview_field04));
        missing.getOnItemLongClickListener().onItemLongClick(missing, null, 0, 0);
        // A long press on a missing row starts another screen with TARGET_TYPE set to
        // MISSING_TYPE.
        assertEquals("MISSING_TYPE", shadowOf(unload).getNextStartedActivity().getStringExtra("TARGET_TYPE"));
        send(unload);
        assertEquals(3, item("B004").getInt("destinationZoneId"));
        // Only scanned items get the destination; a listed but unscanned item keeps a null
        // destination.
        assertTrue(item("B002").isNull("destinationZoneId"));
    }

    @Test
    public void containerPreparationFromTheDeparturePageAssignsTheNewContent() throws Exception {
        UnloadWithContainerActivity unload = open();
        // On the departure page the zone-tag button is labelled for container preparation.
        assertEquals("Container preparation", text(unload, 0, R.id.scan_zone_tag_button));
        page(unload, 0).findViewById(R.id.scan_zone_tag_button).performClick();
        fillContainer(unload, "C006", "3", "B004");
        assertEquals("Container's update submitted", ShadowToast.getTextOfLatestToast());
        // The content update reaches the server after the toast, so the new link is waited for.
        AppRun.waitUntil("the new content", () -> item("B004").optInt("containerId") == 6);
        // B002 was already in the container, which is why the filled count is 3 with only B004
        // read.
        assertEquals(6, item("B002").getInt("containerId"));
    }

    @Test
    public void editOfAScannedContainerReassignsItsContentThenExpressUnloadDelivers() throws Exception {
        UnloadWithContainerActivity unload = fromDispatchWithoutOrder();
        pickZone(unload, 2, "Hotel linen room");
        scan(unload, "3", "C006");
        ListView groups = list(unload, 3, R.id.grouped_list);
        for (int i = 0; i < groups.getAdapter().getCount(); i++) {
            View row = groups.getAdapter().getView(i, null, groups);
            if (((TextView) row.findViewById(R.id.layout_field01)).getText().toString().equals("Linen trolley")) {
                // Selecting the container's row is what makes the menu entry read Edit container.
                groups.performItemClick(row, i, 0);
            }
        }
        assertEquals("Edit container", menu(unload, R.id.action_add_container));
        // A null container means the edited container is already known, so its tag is not read
        // again.
        fillContainer(unload, null, "3", "B004");
        // Found rises from 3 to 4 as B004 joins the container on the scan page.
        AppRun.waitUntil("the new content", () -> text(unload, 3, R.id.total_found).equals("4"));
        assertEquals(6, item("B004").getInt("containerId"));
        // Express delivery moves the items' current zone to the destination and completes the
        // note.
        AppRun.click(unload, R.id.check_express_delivery);
        send(unload);
        for (String code : new String[]{"C006", "B002", "B003", "B004"}) {
            assertEquals(code, 3, item(code).getInt("currentZoneId"));
        }
        assertTrue(mApp.server().getData().getJSONArray("deliveryNotes").getJSONObject(1).getBoolean("completed"));
    }

    // --- the screens as a user sees them ---

    /** Picks this entry of the scan page's menu; returns its title. */
    private static String menu(UnloadWithContainerActivity unload, int id) {
        // The popup opens from the scan page's more icon.
        page(unload, 3).findViewById(R.id.icon_scan_more).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        MenuItem item = popup.getMenu().findItem(id);
        // Calls the popup's click listener directly through its shadow, since the menu item is not
        // tapped on screen.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(item);
        AppRun.idle();
        return item.getTitle().toString();
    }

    /** The rows of a list, each the texts of these views joined by spaces, sorted. */
    private static String lines(ListView list, int... ids) {
        ArrayList<String> lines = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            StringBuilder line = new StringBuilder();
            for (int id : ids) {
                // Texts are joined with single spaces, with no space before the first.
                line.append(line.length() > 0 ? " " : "").append(((TextView) row.findViewById(id)).getText());
            }
            lines.add(line.toString());
        }
        // Sorting makes the result independent of the adapter's row order.
        Collections.sort(lines);
        return String.join(", ", lines);
    }

    /** Signed in with the reader connected, the start screen's Unload button opens the unload screen. */
    private UnloadWithContainerActivity open() throws Exception {
        return open(4);
    }

    /** The same, once the departure page lists this many zones. */
    private UnloadWithContainerActivity open(int zones) throws Exception {
        mApp.signedIn();
        AppRun.readerSaved();
        mMain = mApp.startMain();
        AppRun.waitUntil("signed in", () -> StatusMonitor.isUserAuthenticated);
        AppRun.waitUntil("reader", NordicReader::getIsReaderConnected);
        AppRun.click(mMain, R.id.btn_unloadContainer);
        UnloadWithContainerActivity unload = mApp.next(mMain);
        // Waits for the exact zone count so a test does not start before the departure list has
        // loaded.
        AppRun.waitUntil("zones", () -> count(unload, 0, R.id.scan_zone_tag_list) == zones);
        return unload;
    }

    /** From the start screen to the destination page: departure Laundry dispatch, no order. */
    private UnloadWithContainerActivity fromDispatchWithoutOrder() throws Exception {
        UnloadWithContainerActivity unload = open();
        pickZone(unload, 0, "Laundry dispatch");
        // Confirming with no order leads to the destination page.
        confirm(unload, null);
        return unload;
    }

    private static View page(Activity activity, int page) {
        ViewPager pager = activity.findViewById(R.id.pager);
        // Pages are reached through the adapter's fragments by index, so a page view is null until
        // its fragment is created.
        return ((FragmentPagerAdapter) pager.getAdapter()).getItem(page).getView();
    }

    private static String text(Activity activity, int page, int id) {
        return ((TextView) page(activity, page).findViewById(id)).getText().toString();
    }

    private static ListView list(Activity activity, int page, int id) {
        return page(activity, page).findViewById(id);
    }

    private static int count(Activity activity, int page, int id) {
        View view = page(activity, page);
        // A page not yet created or a list with no adapter counts as 0, so waits keep polling
        // instead of throwing.
        ListAdapter adapter = view == null ? null : ((ListView) view.findViewById(id)).getAdapter();
        return adapter == null ? 0 : adapter.getCount();
    }

    /** The row of a list whose text starts with this, or null. */
    private static View row(ListView list, String start) {
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            TextView first = row.findViewById(R.id.textview_1);
            // Matches by prefix on textview_1, and rows without that view are skipped; returns
            // null when nothing matches.
            if (first != null && first.getText().toString().startsWith(start)) {
                return row;
            }
        }
        return null;
    }

    private static boolean listed(Activity activity, int page, int id, String start) {
        return page(activity, page) != null && row(list(activity, page, id), start) != null;
    }

    private static void pickZone(Activity activity, int page, String name) {
        // Throws if the zone is not listed, so callers must first wait for the list to load.
        row(list(activity, page, R.id.scan_zone_tag_list), name).performClick();
        AppRun.idle();
    }

    /** On the order page: taps the order (null: none) and confirms. */
    private static void confirm(UnloadWithContainerActivity unload, String order) {
        // The order list loads asynchronously; confirm waits for at least one row.
        AppRun.waitUntil("orders", () -> count(unload, 1, R.id.selection_list) > 0);
        ListView list = list(unload, 1, R.id.selection_list);
        for (int i = 0; order != null && i < list.getAdapter().getCount(); i++) {
            if (((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.textview_1)).getText()
                    .toString().equals(order)) {
                // Every row whose text equals the order is clicked, and none are when order is
                // null.
                list.performItemClick(null, i, 0);
            }
        }
        page(unload, 1).findViewById(R.id.btn_confirm_selection).performClick();
        AppRun.idle();
    }

    /** Holds the trigger over these tags until the screen has found this many. */
    private void scan(UnloadWithContainerActivity unload, String found, String... tags) throws Exception {
        field(tags);
        // Holds the trigger until the found count matches exactly, then waits until identification
        // has caught up.
        AppRun.holdTrigger("found " + found, () -> text(unload, 3, R.id.total_found).equals(found));
        AppRun.waitUntil("identified", () -> !text(unload, 3, R.id.total_identified).equals("0"));
    }

    private void field(String... tags) throws Exception {
        String[] codes = new String[tags.length];
        for (int i = 0; i < tags.length; i++) {
            codes[i] = TAG + tags[i];
        }
        mApp.field(codes);
    }

    /**
     * In the container screen that the caller opened (its intent crosses the system as a parcel):
     * reads the container tag (null: given), then new content until the screen shows the filled
     * count, validates, and hands the result back to the caller, which was paused meanwhile.
     */
    private void fillContainer(Activity caller, String container, String filled, String... content) throws Exception {
        // The container screen is not started by Robolectric here, so its intent is taken from the
        // caller's recorded starts.
        Intent intent = shadowOf(caller).getNextStartedActivity();
        new Instrumentation().callActivityOnPause(caller);
        Parcel parcel = Parcel.obtain();
        // Writing and re-reading the intent as a parcel makes the extras cross a parcel as they
        // would between screens, so non-parcelable extras fail here.
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        // The container screen opens from the re-read intent while the caller stays paused.
        AddContainerActivity add = mApp.open(Intent.CREATOR.createFromParcel(parcel));
        parcel.recycle();
        if (container != null) {
            field(container);
            // The container tag must show in container_id before content is read, so content reads
            // are not taken as the container.
            AppRun.holdTrigger("the container", () -> ((TextView) add.findViewById(R.id.container_id))
                    .getText().toString().equals(TAG + container));
        }
        TextView identified = add.findViewById(R.id.content_total_identified);
        field(content);
        // The filled count includes content the container already held, not just the new reads.
        AppRun.holdTrigger("the content", () -> identified.getText().toString().equals(filled));
        AppRun.click(add, R.id.btn_validate_content);
        yes();
        // Validation with the yes answer must close the container screen.
        assertTrue(add.isFinishing());
        new Instrumentation().callActivityOnResume(caller);
        // The caller is resumed, then the container screen's result is passed back to it.
        AppRun.returnResult(add, caller);
        AppRun.idle();
    }

    private static void yes() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs main-thread work left by the dialog's yes button.
        AppRun.idle();
    }

    /** Sends the unload and waits for the answer; the screen closes 3 s later. */
    private static void send(UnloadWithContainerActivity unload) {
        page(unload, 3).findViewById(R.id.btn_send_payload).performClick();
        AppRun.idle();
        Dialog confirmation = ShadowDialog.getLatestDialog();
        yes();
        // A new latest dialog marks the server's answer.
        AppRun.waitUntil("the answer", () -> ShadowDialog.getLatestDialog() != confirmation);
        // Moves the main looper forward three seconds so the delayed close runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(unload.isFinishing());
    }

    private JSONObject item(String code) {
        // Looks up the item by its full code on the rule's server; a missing item makes later
        // getInt calls throw.
        return mApp.server().findItem(TAG + code);
    }
}
