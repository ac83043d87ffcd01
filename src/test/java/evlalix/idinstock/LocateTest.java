/*
 * Drives the locate screens through the app's UI under Robolectric and checks two things: the rows
 * the locate list shows and the code that NordicReader traces. Tag reads come from the codes given
 * to mApp.field while the trigger is held. The static helpers read the list back as "suffix rssi"
 * strings and look rows up by code suffix, because rows change places as readings change. One test
 * picks a product and size from the start screen. The other reaches locate from a group of the
 * inventory screen and checks that codes struck off there are also gone from that group once the
 * result comes back.
 */
package evlalix.idinstock;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import evlalix.idinstock.activity.InventoryActivity;
import evlalix.idinstock.activity.LocateActivity;
import evlalix.idinstock.activity.LocateWithContextActivity;
import evlalix.idinstock.utility.GroupItem;
import evlalix.idinstock.utility.Item;
import evlalix.idinstock.utility.NordicReader;
import evlalix.idinstock.utility.adapters.GroupedCompanyListAdapter;
import evlalix.idinstock.utility.adapters.LocateListAdapter;

/** Locate a product and size (the start screen's Locate button), and locate within a group of Inventory's lists. */
@RunWith(RobolectricTestRunner.class)
public class LocateTest {
    /**
     * Shared prefix of every code fed to the field; rows() strips exactly this many characters, so
     * each code used here must start with it and its suffix (such as "B001") becomes the row key.
     */
    private static final String EPC = "E2000000000000000000";

    /**
     * Each test gets its own AppRun, through which it opens screens (fromHome, next, close) and
     * sets the tags in the field.
     */
    @Rule
    public AppRun mApp = new AppRun();

    /** Taps the field (its suggestions drop down: Robolectric's window is not shown), types, taps the suggestion. */
    private static void pick(AutoCompleteTextView field, String typed, String choice) {
        field.requestFocus();
        field.showDropDown();
        field.setText(typed);
        // Waits for exactly one filtered suggestion so that position 0 below is the wanted choice;
        // a typed prefix matching two entries would make this wait time out instead of picking the
        // wrong one.
        AppRun.waitUntil(choice + " suggested", () -> field.isPopupShowing() && field.getAdapter().getCount() == 1);
        // The suggestion list is taken from the latest list popup window, the one that
        // showDropDown opened.
        ListView suggestions = shadowOf(RuntimeEnvironment.getApplication()).getLatestListPopupWindow().getListView();
        assertEquals(choice, suggestions.getAdapter().getItem(0));
        // Clicking the suggestion's item view, rather than setting the text, goes through the
        // field's item-click path, so the screen receives the selection as it would from a tap.
        suggestions.performItemClick(suggestions.getAdapter().getView(0, null, suggestions), 0, 0);
        // Lets the looper run whatever the selection starts before the next pick or read.
        AppRun.idle();
    }

    /** The rows of the locate list, as "suffix rssi", in the order shown. */
    private static List<String> rows(Activity activity) {
        // With no adapter set yet, the loop guard below yields an empty list instead of failing.
        LocateListAdapter adapter = (LocateListAdapter) ((ListView) activity.findViewById(R.id.locate_list)).getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            Item item = adapter.getItem(i);
            // For example, code EPC+"B001" with a value of 83 becomes "B001 83"; the value is the
            // screen's scaled figure (83 for a -40 dBm read), not dBm.
            rows.add(item.getCode().substring(EPC.length()) + " " + item.getRssi());
        }
        return rows;
    }

    /** The position of the row of this code suffix. */
    private static int row(Activity activity, String suffix) {
        // Matches the suffix followed by a space so that "B001" cannot match a longer suffix;
        // returns -1 when the code is not listed.
        List<String> rows = rows(activity);
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).startsWith(suffix + " ")) {
                return i;
            }
        }
        return -1;
    }

    private static NordicReader reader() {
        return ((App) RuntimeEnvironment.getApplication()).getNordicReader();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void tapRow(Activity activity, int position) {
        ListView list = activity.findViewById(R.id.locate_list);
        // A null view is enough here: the item-click listener is reached by position.
        list.performItemClick(null, position, 0);
        AppRun.idle();
    }

    private static void tapRemove(Activity activity, int position) {
        ListView list = activity.findViewById(R.id.locate_list);
        // Builds that row's view from the adapter and clicks its remove button, so the click runs
        // the adapter's own handler for that position.
        list.getAdapter().getView(position, null, list).findViewById(R.id.button_suppress_01).performClick();
        AppRun.idle();
    }

    @Test
    public void locatesTheItemsOfAProductSizeAndTracesOne() throws Exception {
        // The product field's adapter fills in asynchronously, so the test waits for all five
        // products before typing.
        LocateActivity locate = mApp.fromHome(R.id.btn_locateProduct);
        AutoCompleteTextView product = locate.findViewById(R.id.autoCompleteTextView1);
        AppRun.waitUntil("the products", () -> product.getAdapter() != null && product.getAdapter().getCount() == 5);
        pick(product, "Bath", "Bath towel");
        // The typed "M" must match a single size, or pick's wait fails.
        pick(locate.findViewById(R.id.autoCompleteTextView2), "M", "M");

        // Towels M B001 (-70 dBm) and B002 (-40), sheet L B004 (-30): the towels, strongest first.
        mApp.field(EPC + "B001 -70", EPC + "B002 -40", EPC + "B004 -30");
        // Only the size M towels are listed, strongest first: B002 at -40 dBm shows 83 ahead of
        // B001 at -70 dBm, which shows 33, and the L sheet B004 is left out.
        AppRun.holdTrigger("the towels listed", () -> rows(locate).equals(Arrays.asList("B002 83", "B001 33")));

        // Released, the rows fall to RSSI 0 and may change places: rows are tapped by their code.
        tapRow(locate, row(locate, "B001"));
        // Tapping a row makes it the trace target, and the header shows its full code.
        assertEquals(EPC + "B001", text(locate, R.id.locate_with_context_target));
        // While B001 is traced, the signal view shows its percentage, 33% for the -70 dBm read.
        AppRun.holdTrigger("B001 traced", () -> text(locate, R.id.signal_intensity).equals("33%"));
        // B001 now reads -50 dBm and B004 has left the field; the trace follows and shows 66%.
        mApp.field(EPC + "B001 -50", EPC + "B002 -40");
        AppRun.holdTrigger("B001 traced closer", () -> text(locate, R.id.signal_intensity).equals("66%"));
        assertEquals(EPC + "B001", text(locate, R.id.locate_with_context_target));

        // A second tap on the traced row turns tracing off: the reader's trace code is emptied and
        // the header goes back to NO TARGET.
        tapRow(locate, row(locate, "B001"));
        assertEquals("", reader().getEPCToTrace());
        assertEquals("NO TARGET", text(locate, R.id.locate_with_context_target));

        // B002 removed stays off the list, even when read again.
        tapRemove(locate, row(locate, "B002"));
        // Only B001 is left, at 0 because the trigger is released.
        assertEquals(Collections.singletonList("B001 0"), rows(locate));
        // B002 is still in the field at -40 dBm, yet only B001 comes back, so removal acts as a
        // lasting exclusion and not a one-off delete.
        AppRun.holdTrigger("B001 read again", () -> rows(locate).equals(Collections.singletonList("B001 66")));
    }

    @Test
    public void locatesWithinAGroupOfInventoryAndReturnsTheCodesStruckOff() throws Exception {
        // The field is set before inventory opens, so both towels are present when the trigger is
        // held; both read -45 dBm, which the trace later shows as 75%.
        mApp.field(EPC + "B001 -45", EPC + "B002 -45");
        InventoryActivity inventory = mApp.fromHome(R.id.btn_inventoryZone);
        ListView zones = inventory.findViewById(R.id.selection_list);
        // Waits for the four zones to load, then filters them by search text so that row 0 is the
        // Laundry dispatch zone.
        AppRun.waitUntil("the zones", () -> zones.getCount() == 4);
        ((EditText) inventory.findViewById(R.id.search_edit_text)).setText("Laundry dispatch");
        zones.performItemClick(null, 0, 0);
        AppRun.click(inventory, R.id.btn_confirm_selection);
        ListView groups = inventory.findViewById(R.id.grouped_list);
        // A single group holding two items means B001 and B002 were grouped together.
        AppRun.holdTrigger("the towels found", () -> groups.getCount() == 1
                && ((GroupedCompanyListAdapter) groups.getAdapter()).getValues(0).getItemsList().size() == 2);
        // Long-pressing the group opens the contextual locate screen with that group's items,
        // which start at 0 because they have not been read there yet.
        groups.getOnItemLongClickListener().onItemLongClick(groups, null, 0, 0);

        LocateWithContextActivity locate = mApp.next(inventory);
        List<String> codes = rows(locate);
        // Sorted because the order of two rows at equal RSSI is not fixed.
        Collections.sort(codes);
        assertEquals(Arrays.asList("B001 0", "B002 0"), codes);
        // Striking off the traced row stops its trace; the next tap on a row traces that row.
        tapRow(locate, 0);
        tapRemove(locate, 0);
        assertEquals("", reader().getEPCToTrace());
        // The remaining code is rebuilt from its suffix, so the assertions that follow do not
        // depend on which row came first.
        String kept = EPC + rows(locate).get(0).split(" ")[0];
        tapRow(locate, 0);
        assertEquals(kept, reader().getEPCToTrace());
        // 75% is the trace reading for the remaining tag's -45 dBm.
        AppRun.holdTrigger("the row left traced", () -> text(locate, R.id.signal_intensity).equals("75%"));
        // Leaving the screen must stop tracing, and the result handed back to inventory carries
        // the struck-off code.
        locate.onBackPressed();
        mApp.close(locate);
        assertEquals("", reader().getEPCToTrace());
        AppRun.returnResult(locate, inventory);
        // After the result, the group holds only the kept code: the struck-off code was dropped
        // from inventory's list as well.
        GroupItem towels = ((GroupedCompanyListAdapter) groups.getAdapter()).getValues(0);
        assertEquals(1, groups.getCount());
        assertEquals(1, towels.getItemsList().size());
        assertEquals(kept, ((Item) towels.getItemsList().get(0)).getCode());
    }
}
