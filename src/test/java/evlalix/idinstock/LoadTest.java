/*
 * Tests the Load job, opened from the home screen's load button. A destination zone is picked from
 * a list of four or by reading its tag, and a delivery note may be confirmed. The field is then
 * read with the trigger, and the scan page's grouped or order lists are checked before sending.
 * Sending is confirmed, a result dialog closes the screen, and the server's items and notes are
 * checked for new zones, containers and completed notes. One test fills a container in the
 * add-container screen first and loads it whole. List rows are read by joining every TextView of a
 * row view into one string.
 */
package evlalix.idinstock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;

import evlalix.idinstock.activity.AddContainerActivity;
import evlalix.idinstock.activity.LoadActivity;

/** The Load job: goods read into a destination zone, with or without a delivery note, or in a container. */
@RunWith(RobolectricTestRunner.class)
public class LoadTest {
    private static final String TAG = "E2000000000000000000";

    @Rule
    public AppRun mApp = new AppRun();

    @Test
    public void loadWithoutNoteMovesTheGoodsIntoTheZone() throws Exception {
        LoadActivity load = mApp.fromHome(R.id.btn_loadZone);
        // A note picked for another zone is dropped with it: the scan page shows no expected goods.
        pickZone(load, "Clinic store");
        pickFirstNote(load);
        // Going back from the scan page returns to the zone list, where a second zone is picked.
        load.onBackPressed();
        pickZone(load, "Hotel linen room");
        // Hotel linen room has no note here, so pickZone ends on the scan page and the grouped
        // list is shown.
        assertTrue(load.findViewById(R.id.grouped_list).isShown());
        mApp.field(TAG + "B001", TAG + "B004", TAG + "FFFF");
        // Two identified for B001 and B004, one anomaly for the unknown FFFF, and three found
        // counting all three.
        AppRun.holdTrigger("goods identified", () -> text(load, R.id.total_identified).equals("2")
                && text(load, R.id.btn_anomaly_list).equals("Anomaly list (1)"));
        assertEquals("3", text(load, R.id.total_found));
        assertEquals("[Bath towel M 1, Bed sheet L 1]", rows(load, R.id.grouped_list).toString());
        // Long pressed, the sheet's group opens the locate screen, where the sheet is struck off.
        ListView groups = load.findViewById(R.id.grouped_list);
        // The long click gets the position of the bed sheet's group, found by its row text.
        groups.getOnItemLongClickListener().onItemLongClick(groups, null, row(groups, "Bed sheet"), 0);
        Activity locate = mApp.next(load);
        ListView codes = locate.findViewById(R.id.locate_list);
        codes.getAdapter().getView(0, null, codes).findViewById(R.id.button_suppress_01).performClick();
        locate.onBackPressed();
        AppRun.returnResult(locate, load);
        // Striking off the sheet removes its group and lowers found from 3 to 2.
        assertEquals("[Bath towel M 1]", rows(load, R.id.grouped_list).toString());
        assertEquals("2", text(load, R.id.total_found));
        send(load);
        // B001 moves to zone 3, the zone picked; the struck-off B004 stays in zone 1.
        assertEquals(3, mApp.server().findItem(TAG + "B001").getInt("currentZoneId"));
        assertEquals(1, mApp.server().findItem(TAG + "B004").getInt("currentZoneId"));
    }

    @Test
    public void loadAgainstDeliveryNoteCompletesIt() throws Exception {
        LoadActivity load = mApp.fromHome(R.id.btn_loadZone);
        mApp.field(TAG + "A004");
        // Reading the zone tag A004, instead of tapping the list, selects that zone and lists its
        // one note.
        AppRun.holdTrigger("zone read", () -> rows(load, R.id.selection_list).size() == 1);
        assertEquals("[DN-0001]", rows(load, R.id.selection_list).toString());
        pickFirstNote(load);
        assertEquals("3", text(load, R.id.total_order));
        mApp.field(TAG + "C008", TAG + "B009", TAG + "B001");
        AppRun.holdTrigger("goods identified", () -> text(load, R.id.btn_anomaly_list).equals("Anomaly list (1)")
                && text(load, R.id.total_identified).equals("2"));
        // Each order row joins product, size and two counts; the bag and the sheet show 1 1, the
        // large towel 1 0.
        assertEquals("[Bath towel L 1 0, Bed sheet L 1 1, Laundry bag M 1 1]", rows(load, R.id.order_list).toString());
        // The bag is taken off the load: its order row, shown in detail, is cleared.
        ListView order = load.findViewById(R.id.order_list);
        int bags = row(order, "Laundry bag");
        // Clicking the bag's row with its built view opens it in detail; with the scan switch on,
        // clear list sets its last count to 0 and found drops to 2.
        order.performItemClick(order.getAdapter().getView(bags, null, order), bags, 0);
        ((Switch) load.findViewById(R.id.scan_switch_button)).setChecked(true);
        AppRun.click(load, R.id.btn_clear_list);
        assertEquals("[Bath towel L 1 0, Bed sheet L 1 1, Laundry bag M 1 0]", rows(load, R.id.order_list).toString());
        assertEquals("2", text(load, R.id.total_found));
        send(load);
        JSONObject note = mApp.server().getData().getJSONArray("deliveryNotes").getJSONObject(0);
        assertTrue(note.getBoolean("completed"));
        // B009 gets zone 4, the zone read from A004, while the cleared bag C008 keeps zone 2.
        assertEquals(4, mApp.server().findItem(TAG + "B009").getInt("currentZoneId"));
        assertEquals(2, mApp.server().findItem(TAG + "C008").getInt("currentZoneId"));
    }

    @Test
    public void noteOfAnOrderExpectsWhatItsUnloadPrepared() throws Exception {
        // The server data is edited before the screen opens. Order 1's first two records are
        // marked as prepared once each. An unload of items 1 and 4 from zone 1 to zone 3 is added,
        // with note DN-0002 tied to it, so that Hotel linen room lists a note.
        JSONObject data = mApp.server().getData();
        JSONArray records = data.getJSONArray("orders").getJSONObject(0).getJSONArray("records");
        records.getJSONObject(0).put("quantityPrepared", 1);
        records.getJSONObject(1).put("quantityPrepared", 1);
        data.getJSONArray("unloads").put(new JSONObject("{id:2,departureZoneId:1,destinationZoneId:3,orderId:1,itemIds:[1,4]}"));
        data.getJSONArray("deliveryNotes").put(new JSONObject(
                "{id:2,reference:DN-0002,departureZoneId:1,destinationZoneId:3,unloadId:2,orderId:1,completed:false}"));
        LoadActivity load = mApp.fromHome(R.id.btn_loadZone);
        // The towel is read against the clinic's note, then that zone is left for the hotel's:
        // only the hotel's note is listed, and the towel counts for it.
        pickZone(load, "Clinic store");
        pickFirstNote(load);
        mApp.field(TAG + "B001");
        // Against the clinic's note the towel is one anomaly.
        AppRun.holdTrigger("towel read", () -> text(load, R.id.btn_anomaly_list).equals("Anomaly list (1)"));
        load.onBackPressed();
        pickZone(load, "Hotel linen room");
        assertEquals("[DN-0002]", rows(load, R.id.selection_list).toString());
        pickFirstNote(load);
        // Picking DN-0002 counts the towel already read, so no anomaly remains.
        AppRun.waitUntil("towel counted", () -> text(load, R.id.btn_anomaly_list).equals("Anomaly list (0)"));
        // Before B004 is read, the towel's row shows 1 1 and the sheet's 1 0.
        assertEquals("[Bath towel M 1 1, Bed sheet L 1 0]", rows(load, R.id.order_list).toString());
        mApp.field(TAG + "B001", TAG + "B004");
        AppRun.holdTrigger("goods identified", () -> text(load, R.id.total_identified).equals("2"));
        assertEquals("[Bath towel M 1 1, Bed sheet L 1 1]", rows(load, R.id.order_list).toString());
        send(load);
        assertTrue(data.getJSONArray("deliveryNotes").getJSONObject(1).getBoolean("completed"));
        // Sending fills the first order record's delivered quantity with the one towel.
        assertEquals(1, records.getJSONObject(0).getInt("quantityDelivered"));
    }

    @Test
    public void deliveryExpressLoadsTheFilledContainer() throws Exception {
        LoadActivity load = mApp.fromHome(R.id.btn_loadZone);
        AppRun.click(load, R.id.scan_zone_tag_button);
        // The load screen is paused by hand while the add-container screen is in front, and
        // resumed once its result is returned.
        new Instrumentation().callActivityOnPause(load);
        AddContainerActivity fill = mApp.next(load);
        mApp.field(TAG + "C006");
        AppRun.holdTrigger("container read", () -> text(fill, R.id.container_id).equals(TAG + "C006"));
        mApp.field(TAG + "B004");
        // Three groups are expected: the trolley's two towels plus the sheet B004.
        AppRun.holdTrigger("content read", () -> rows(fill, R.id.grouped_list).size() == 3);
        // The large towel is taken out of the trolley.
        ListView content = fill.findViewById(R.id.grouped_list);
        // The large towel's row is found by its text and its suppress button pressed, taking it
        // out of the trolley.
        content.getAdapter().getView(row(content, "Bath towel L"), null, content).findViewById(R.id.button_suppress_02).performClick();
        AppRun.click(fill, R.id.btn_validate_content);
        yes();
        assertTrue(fill.isFinishing());
        mApp.close(fill);
        AppRun.returnResult(fill, load);
        new Instrumentation().callActivityOnResume(load);
        // Back on the zone page, the zone's tag is read once.
        mApp.field(TAG + "A003");
        // Reading the zone tag moves the pager to page 2, the scan page.
        AppRun.holdTrigger("zone read", () -> ((ViewPager) load.findViewById(R.id.pager)).getCurrentItem() == 2);
        // The trolley's row carries its code as well as its model and size.
        assertEquals("[Bath towel M 1, Bed sheet L 1, Linen trolley " + TAG + "C006 Standard 1]",
                rows(load, R.id.grouped_list).toString());
        assertEquals("3", text(load, R.id.total_found));
        send(load);
        // The trolley and what stays inside it, B002 and B004, all get zone 3.
        for (String code : new String[]{"C006", "B002", "B004"}) {
            assertEquals(3, mApp.server().findItem(TAG + code).getInt("currentZoneId"));
        }
        // The server holds the trolley's new content: the sheet in, the large towel out and left where it was.
        assertEquals(6, mApp.server().findItem(TAG + "B004").getInt("containerId"));
        assertTrue(mApp.server().findItem(TAG + "B003").isNull("containerId"));
        // B003, taken out of the trolley, stays in zone 1.
        assertEquals(1, mApp.server().findItem(TAG + "B003").getInt("currentZoneId"));
    }

    /**
     * Taps the zone in the destination list: once its notes are loaded (the loading dialog closed;
     * the list may still show the last zone's notes until then) they are listed, or with none the
     * scan page opens.
     */
    private static void pickZone(LoadActivity load, String zone) {
        ListView list = load.findViewById(R.id.scan_zone_tag_list);
        AppRun.waitUntil("zones", () -> list.getAdapter() != null && list.getAdapter().getCount() == 4);
        list.getAdapter().getView(row(list, zone), null, list).performClick();
        ViewPager pager = load.findViewById(R.id.pager);
        // A dialog must have been shown by now, or getLatestDialog gives null and the wait throws.
        AppRun.waitUntil("the zone's notes", () -> !ShadowDialog.getLatestDialog().isShowing()
                && (pager.getCurrentItem() == 2 || !rows(load, R.id.selection_list).isEmpty()));
    }

    private static void pickFirstNote(LoadActivity load) {
        ListView notes = load.findViewById(R.id.selection_list);
        // The note row is clicked with its built view, then the selection is confirmed.
        notes.performItemClick(notes.getAdapter().getView(0, null, notes), 0, 0);
        AppRun.click(load, R.id.btn_confirm_selection);
    }

    /** The position of the row whose text starts so. */
    private static int row(ListView list, String start) {
        int i = 0;
        // There is no bound check: the loop relies on a row starting with the text, and runs past
        // the adapter's rows if none does.
        while (!allText(list.getAdapter().getView(i, null, list)).startsWith(start)) {
            i++;
        }
        return i;
    }

    /** Sends, confirms, and waits for the result dialog to close the screen. */
    private void send(LoadActivity load) {
        AppRun.click(load, R.id.btn_send_payload);
        Dialog confirm = yes();
        // The result dialog is taken to be any latest dialog other than the confirm dialog; three
        // seconds of looper time then let it close the screen.
        AppRun.waitUntil("sent", () -> ShadowDialog.getLatestDialog() != confirm);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(load.isFinishing());
    }

    private static Dialog yes() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.idle();
        return dialog;
    }

    private static String text(Activity load, int id) {
        return ((TextView) load.findViewById(id)).getText().toString();
    }

    private static ArrayList<String> rows(Activity load, int id) {
        ListView list = load.findViewById(id);
        ArrayList<String> rows = new ArrayList<>();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            rows.add(allText(list.getAdapter().getView(i, null, list)));
        }
        // sort(null) uses the strings' natural order, giving for example "[Bath towel M 1, Bed
        // sheet L 1]".
        rows.sort(null);
        return rows;
    }

    private static String allText(View view) {
        // A TextView gives its text; any view that is neither a TextView nor a ViewGroup gives an
        // empty string.
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        // A group's non-empty child texts are joined depth-first with single spaces, so empty
        // views add no extra spaces.
        StringBuilder text = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            String child = allText(((ViewGroup) view).getChildAt(i));
            if (!child.isEmpty()) {
                text.append(text.length() > 0 ? " " : "").append(child);
            }
        }
        return text.toString();
    }
}
