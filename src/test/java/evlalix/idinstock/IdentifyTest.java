/*
 * Drives the Identify screen, reached from the home screen's Identify button. Each test puts one
 * tag in the field and holds the trigger until a result view shows an expected value. It then
 * checks which layout is visible (item, container or zone) and the details shown. The grouped
 * content lists are read as sorted "product size count" strings, so the order of the groups does
 * not matter. The last test goes on into the container edit screen, changes the content and checks
 * both the identify screen and the server's item records.
 */
package evlalix.idinstock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import evlalix.idinstock.activity.AddContainerActivity;
import evlalix.idinstock.activity.IdentifyActivity;
import evlalix.idinstock.activity.MainActivity;
import evlalix.idinstock.utility.NordicReader;
import evlalix.idinstock.utility.TripleKey;
import evlalix.idinstock.utility.adapters.GroupedCompanyListAdapter;

/** Identify (the start screen's Identify button): one tag read once, shown by kind; a container's content reassigned. */
@RunWith(RobolectricTestRunner.class)
public class IdentifyTest {
    /**
     * Common prefix of the test tags; each test appends a four-character suffix, as in EPC +
     * "B007".
     */
    private static final String EPC = "E2000000000000000000";

    @Rule
    public AppRun mApp = new AppRun();

    private IdentifyActivity openIdentify() throws Exception {
        return mApp.fromHome(R.id.btn_identifyTag);
    }

    /** Puts the tag alone in the field and presses the trigger until the field shows the value. */
    private void identify(Activity identify, String suffix, int id, String value) throws Exception {
        mApp.field(EPC + suffix);
        // The expected value is the stop condition of holdTrigger, and the suffix in the label
        // tells which tag's wait timed out.
        AppRun.holdTrigger(suffix + " identified", () -> text(identify, id).equals(value));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** The groups of a grouped list, as "product size count", sorted. */
    private static List<String> groups(Activity activity, int id) {
        GroupedCompanyListAdapter adapter = (GroupedCompanyListAdapter) ((ListView) activity.findViewById(id)).getAdapter();
        List<String> groups = new ArrayList<>();
        // The null check turns a list without an adapter into an empty result instead of a
        // NullPointerException; each group's count is the size of its item list.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            TripleKey key = adapter.getItem(i);
            groups.add(key.getKey1() + " " + key.getKey2() + " " + adapter.getValues(i).getItemsList().size());
        }
        // Sorting makes assertions ignore the adapter's order; container C006, for example, gives
        // ["Bath towel L 1", "Bath towel M 1"].
        Collections.sort(groups);
        return groups;
    }

    @Test
    public void identifiesAnItemAndGivesTheReaderItsFilterBack() throws Exception {
        // Only this test sets up sign-in and a saved reader before starting the home screen, then
        // waits for NordicReader to report a connection before it changes the filter.
        mApp.signedIn();
        AppRun.readerSaved();
        MainActivity main = mApp.startMain();
        AppRun.waitUntil("the reader", NordicReader::getIsReaderConnected);
        // Set in Settings: a filter that the field's tags (at -60 dBm) do not pass.
        NordicReader.setRssiFilter(-50, -20);
        AppRun.click(main, R.id.btn_identifyTag);
        IdentifyActivity identify = mApp.next(main);
        // The tag is expected to be identified although its -60 dBm lies outside the -50..-20
        // range set just above; after the screen closes, the saved range must read -50 and -20
        // again.
        identify(identify, "B007", R.id.locate_with_context_target, EPC + "B007");
        assertTrue(shown(identify, R.id.identify_item_layout));
        assertEquals("Bath towel", text(identify, R.id.identify_model_value));
        assertEquals("L", text(identify, R.id.identify_size_value));
        assertEquals("Seaside Clinic", text(identify, R.id.identify_company_value));
        assertEquals("Laundry reception", text(identify, R.id.identify_current_zone_value));
        assertEquals("Clinic store", text(identify, R.id.identify_destination_zone_value));
        // An item shows no edit button; the container test checks that the button is shown for a
        // container.
        assertEquals(View.GONE, identify.findViewById(R.id.button_identify_edit).getVisibility());
        mApp.close(identify);
        assertEquals(-50, NordicReader.getRssiFilter().min);
        assertEquals(-20, NordicReader.getRssiFilter().max);
    }

    @Test
    public void identifiesAContainerWithItsContent() throws Exception {
        IdentifyActivity identify = openIdentify();
        identify(identify, "C006", R.id.locate_with_context_target, EPC + "C006");
        assertTrue(shown(identify, R.id.identify_container_layout));
        assertEquals("Linen trolley", text(identify, R.id.identify_container_model_value));
        assertEquals("Standard", text(identify, R.id.identify_container_size_value));
        assertEquals("Clean Linen Co", text(identify, R.id.identify_container_company_value));
        assertEquals("Laundry dispatch", text(identify, R.id.identify_container_current_zone_value));
        assertEquals("None", text(identify, R.id.identify_container_destination_zone_value));
        // The trolley's content is listed in missing_list, grouped by product and size: one large
        // and one medium towel.
        assertEquals(Arrays.asList("Bath towel L 1", "Bath towel M 1"), groups(identify, R.id.missing_list));
        assertTrue(shown(identify, R.id.button_identify_edit));
    }

    @Test
    public void identifiesAZone() throws Exception {
        IdentifyActivity identify = openIdentify();
        // For a zone the test waits on the zone name view, not on the target view used for items
        // and containers.
        identify(identify, "A001", R.id.identify_zone_name_value, "Laundry dispatch");
        assertTrue(shown(identify, R.id.identify_zone_layout));
        assertEquals("Laundry plant", text(identify, R.id.identify_site_name_value));
        assertEquals("Clean Linen Co", text(identify, R.id.identify_company_name_value));
    }

    @Test
    public void showsUnknownTagsAndCodesAsUnknown() throws Exception {
        IdentifyActivity identify = openIdentify();
        // Two tags are read in turn on the same screen, and each read replaces the shown result;
        // the FFFF read still opens the item layout, with every value "Unknown".
        identify(identify, "D001", R.id.locate_with_context_target, EPC + "D001");
        assertEquals("Unknown", text(identify, R.id.identify_model_value));
        identify(identify, "FFFF", R.id.locate_with_context_target, EPC + "FFFF");
        assertTrue(shown(identify, R.id.identify_item_layout));
        assertEquals("Unknown", text(identify, R.id.identify_model_value));
        assertEquals("Unknown", text(identify, R.id.identify_size_value));
        assertEquals("Unknown", text(identify, R.id.identify_company_value));
    }

    @Test
    public void reassignsAContainersContent() throws Exception {
        IdentifyActivity identify = openIdentify();
        identify(identify, "C006", R.id.locate_with_context_target, EPC + "C006");
        AppRun.click(identify, R.id.button_identify_edit);
        AddContainerActivity edit = mApp.next(identify);
        // The edit screen opens on the same content as the identify screen: two towel groups of
        // one each.
        assertEquals(Arrays.asList("Bath towel L 1", "Bath towel M 1"), groups(edit, R.id.grouped_list));

        // A bed sheet is read into the trolley and the large towels are taken out.
        mApp.field(EPC + "B004");
        // Three groups are expected after the read: the two towel sizes plus the bed sheet B004.
        AppRun.holdTrigger("the sheet added", () -> groups(edit, R.id.grouped_list).size() == 3);
        ListView list = edit.findViewById(R.id.grouped_list);
        // Each row view is built by the adapter to reach its suppress button; only the row keyed
        // ("Bath towel", "L") is pressed, and the loop then stops.
        for (int i = 0; i < list.getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (((GroupedCompanyListAdapter) list.getAdapter()).getItem(i).equals(new TripleKey<>("Bath towel", "L"))) {
                row.findViewById(R.id.button_suppress_02).performClick();
                break;
            }
        }
        // Validating shows a confirm dialog; its positive button is pressed, and the looper is
        // idled so that the screen can finish.
        AppRun.click(edit, R.id.btn_validate_content);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.idle();
        assertTrue(edit.isFinishing());
        // The finished edit screen's result is passed back to the identify screen, which is then
        // expected to refresh its list.
        AppRun.returnResult(edit, identify);

        AppRun.waitUntil("the new content shown", () ->
                groups(identify, R.id.missing_list).equals(Arrays.asList("Bath towel M 1", "Bed sheet L 1")));
        // On the server, container 6 now holds the sheet B004 and still holds the medium towel
        // B002, while the large towel B003 has no container.
        assertEquals(6, mApp.server().findItem(EPC + "B004").getInt("containerId"));
        assertEquals(6, mApp.server().findItem(EPC + "B002").getInt("containerId"));
        assertTrue(mApp.server().findItem(EPC + "B003").isNull("containerId"));
    }
}
