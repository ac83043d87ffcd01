package evlalix.idinstock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.Arrays;
import java.util.Scanner;

import evlalix.idinstock.activity.AddTagsExpActivity;
import evlalix.idinstock.activity.MainActivity;
import evlalix.idinstock.activity.RemoveTagsActivity;
import evlalix.idinstock.utility.NordicReader;
import evlalix.idinstock.utility.StatusMonitor;

/** Registering new tags as items, containers or zone tags, and removing tags. */
@RunWith(RobolectricTestRunner.class)
public class TagsTest {
    /**
     * Shared prefix of every tag code here; tests append a short suffix to name each tag.
     */
    private static final String TAG = "E2000000000000000000";

    @Rule
    public AppRun mApp = new AppRun();

    @Test
    public void newTagsBecomeItemsThenAContainerWithNoneOfTheirPicks() throws Exception {
        AddTagsExpActivity add = open(R.id.btn_addTagExp);
        ViewPager pager = choose(add, R.id.assign_item_button, R.id.pager);
        pager.setCurrentItem(1);
        // The first page needs a pick before swiping works; with none made, the pager returns to
        // page 0.
        assertEquals("a swipe past the zone page with none picked turns back", 0, pager.getCurrentItem());
        // Five picks in page order, each confirmed before the next page's list is searched.
        for (String label : new String[]{"Hotel linen room", "Bath towel", "L", "Harbour Hotel", "Alex Martin"}) {
            pick(pager, label);
        }
        // Both new tags are sent in a single request; scanAndSend adds one known tag as the
        // expected anomaly.
        scanAndSend(pager, TAG + "F001", TAG + "F002");
        // The string lists product size id, company id, current zone id and assigned user id in
        // that order, so both items got the same four values from the picks.
        assertEquals("[2, 2, 3, 1]", fields(TAG + "F001"));
        assertEquals("[2, 2, 3, 1]", fields(TAG + "F002"));

        // Back on the product page after the reset: another product drops the size picked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        pick(pager, "Bed sheet");
        ListView sizes = page(pager).findViewById(R.id.selection_list);
        // The size list is loaded after the product pick, so the test waits for its single row.
        AppRun.waitUntil("the sheet's sizes", () -> sizes.getCount() == 1);
        // Confirm stays disabled because the size picked for the earlier product is dropped when
        // the product changes.
        assertFalse(page(pager).findViewById(R.id.btn_confirm_selection).isEnabled());

        // Leaving the mode drops its picks: the container gets none of the items' company or user.
        for (int i = 0; i < 3; i++) {
            // Three back presses leave item mode for the mode buttons, which drops every pick made
            // in that mode.
            add.onBackPressed();
        }
        // The two null picks confirm the company and user pages with nothing chosen.
        scanAndSend(choose(add, R.id.assign_container_button, R.id.pager2, "Laundry dispatch", "Laundry bag", "M", null, null), TAG + "F003");
        // For example, size id 5, zone id 1, and null company and user: nothing from the earlier
        // item picks carried over.
        assertEquals("[5, null, 1, null]", fields(TAG + "F003"));
    }

    @Test
    public void newTagsMarkTheZone() throws Exception {
        // Two new tags are assigned to one zone in a single send.
        scanAndSend(choose(open(R.id.btn_addTagExp), R.id.assign_zone_button, R.id.pager3, "Clinic store"), TAG + "F004", TAG + "D001");
        // Both codes resolve to the same zone id 4 through the server's byCode lookup.
        assertEquals(4, zoneByCode(TAG + "F004").getInt("id"));
        assertEquals(4, zoneByCode(TAG + "D001").getInt("id"));
    }

    /** Back from the scan page to the mode buttons, the reader still streams: a tag read there is not taken. */
    @Test
    public void tagsReadWithNoModeChosenAreLeftAlone() throws Exception {
        AddTagsExpActivity add = open(R.id.btn_addTagExp);
        choose(add, R.id.assign_zone_button, R.id.pager3, "Clinic store");
        add.onBackPressed();
        add.onBackPressed();
        // The tag is queued for the reader only after both back presses, so every read happens
        // with no mode chosen.
        mApp.field(TAG + "F004");
        long end = System.currentTimeMillis() + 1000;
        // The trigger is held for about one second of wall-clock time, long enough for several
        // reads to arrive.
        AppRun.holdTrigger("a few reads", () -> System.currentTimeMillis() > end);
        // Still seeing the zone mode button proves no read moved the screen into a mode.
        assertTrue(add.findViewById(R.id.assign_zone_button).isShown());
    }

    @Test
    public void removedTagsTakeTheirItemsAway() throws Exception {
        RemoveTagsActivity remove = open(R.id.btn_removeTag);
        mApp.field(TAG + "B004", TAG + "C006", TAG + "D001");
        // Three tags give two identified and one anomaly, so exactly one of them is not something
        // this screen can remove.
        AppRun.holdTrigger("tags identified", () -> text(remove.findViewById(R.id.total_identified)).equals("2")
                && text(remove.findViewById(R.id.btn_anomaly_list)).equals("Anomaly list (1)"));
        send(remove.findViewById(R.id.btn_send_payload));
        assertNull(mApp.server().findItem(TAG + "C006"));
        assertNull(mApp.server().findItem(TAG + "B004"));
        // With the container's tag removed, the item it held stays on the server but its
        // containerId is JSON null.
        assertEquals(JSONObject.NULL, mApp.server().findItem(TAG + "B002").get("containerId"));
    }

    /** The server gone since the last status poll: the removal fails with a message, no crash. */
    @Test
    public void removalWithTheServerGoneShowsTheFailure() throws Exception {
        RemoveTagsActivity remove = open(R.id.btn_removeTag);
        mApp.field(TAG + "C006");
        AppRun.holdTrigger("tag identified", () -> text(remove.findViewById(R.id.total_identified)).equals("1"));
        // The server is stopped after the tag is identified, so only the send itself can fail.
        mApp.server().stop();
        // confirmSend is used instead of send, because no result dialog follows a failed send.
        confirmSend(remove.findViewById(R.id.btn_send_payload));
        AppRun.waitUntil("the failure shown", () -> ShadowToast.showedToast("An unknown error has occurred"));
    }

    private <T extends Activity> T open(int button) throws Exception {
        // Sign-in and the reader must both be ready before the click; a start button clicked with
        // no session only shows the please_login toast.
        mApp.signedIn();
        AppRun.readerSaved();
        MainActivity main = mApp.startMain();
        AppRun.waitUntil("reader", NordicReader::getIsReaderConnected);
        AppRun.waitUntil("signed in", () -> StatusMonitor.isUserAuthenticated);
        AppRun.click(main, button);
        return mApp.next(main);
    }

    /** Picks this mode on Add tags and makes the picks (null: confirms with none); returns its pager. */
    private static ViewPager choose(AddTagsExpActivity add, int mode, int pagerId, String... picks) {
        AppRun.click(add, mode);
        ViewPager pager = add.findViewById(pagerId);
        for (String label : picks) {
            pick(pager, label);
        }
        return pager;
    }

    /** The created item's product size, company, zone and user. */
    private String fields(String code) {
        JSONObject item = mApp.server().findItem(code);
        return "[" + item.opt("productSizeId") + ", " + item.opt("companyId") + ", " + item.opt("currentZoneId")
                + ", " + item.opt("assignedUserId") + "]";
    }

    private static View page(ViewPager pager) {
        // The current page's view is taken from the adapter's fragment; it is null until that
        // fragment has been created.
        return ((FragmentPagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem()).getView();
    }

    /** Sends, confirms, and waits for the server's answer (its result dialog). */
    private static void send(View button) {
        AlertDialog confirm = confirmSend(button);
        // The confirmation's replacement as latest dialog marks the server's answer, since the
        // result dialog is shown only after the reply.
        AppRun.waitUntil("sent", () -> ShadowDialog.getLatestDialog() != confirm);
    }

    /** Taps the send button and says yes to its confirmation, which it returns. */
    private static AlertDialog confirmSend(View button) {
        button.performClick();
        // Runs pending main-thread work so the confirmation dialog exists before it is read.
        AppRun.idle();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return confirm;
    }

    /** Taps the row with this label (none when null) on the pager's list page and confirms. */
    private static void pick(ViewPager pager, String label) {
        View page = page(pager);
        ListView list = page.findViewById(R.id.selection_list);
        if (label != null) {
            // Rows come from the server asynchronously, so the label is waited for before its
            // index is looked up again.
            AppRun.waitUntil(label, () -> row(list, label) >= 0);
            int i = row(list, label);
            // A freshly built row view stands in for the tapped view, with its position passed as
            // both position and id.
            list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        }
        // Confirm is clicked even when label is null, which is how a page is passed with nothing
        // chosen.
        page.findViewById(R.id.btn_confirm_selection).performClick();
        AppRun.idle();
    }

    private static int row(ListView list, String label) {
        // A null adapter counts as no rows, so the waits above keep polling instead of failing.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            // The label must equal the row's full text, which text builds by joining every
            // TextView in the row.
            if (text(list.getAdapter().getView(i, null, list)).equals(label)) {
                return i;
            }
        }
        return -1;
    }

    /** Reads the new tags with one known tag, which shows as an anomaly, then sends the new ones. */
    private void scanAndSend(ViewPager pager, String... tags) throws Exception {
        View page = page(pager);
        // The array gets one extra slot for the known tag; for two new tags the reader gets three
        // codes and the screen must count two identified and one anomaly.
        String[] field = Arrays.copyOf(tags, tags.length + 1);
        field[tags.length] = TAG + "B001";
        mApp.field(field);
        // Both counts must match while the trigger is held, so a stray read cannot cut the scan
        // short.
        AppRun.holdTrigger("tags identified", () -> text(page.findViewById(R.id.total_identified)).equals("" + tags.length)
                && text(page.findViewById(R.id.btn_anomaly_list)).equals("Anomaly list (1)"));
        send(page.findViewById(R.id.btn_send_payload));
    }

    private JSONObject zoneByCode(String code) throws Exception {
        HttpURLConnection get = (HttpURLConnection) new URL("http://127.0.0.1:" + mApp.server().getPort()
                + "/zones/" + code + "/byCode").openConnection();
        // The status lookup sends the token as a bare Authorization header value.
        get.setRequestProperty("Authorization", "run-token");
        try (InputStream in = get.getInputStream()) {
            // Scanner with the \A delimiter reads the whole response body as a single token for
            // the JSON parser.
            return new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
        }
    }

    private static String text(View view) {
        // A TextView gives its own text; any other view gives the depth-first join of its
        // children's texts, and a view with neither gives an empty string.
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder text = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            text.append(text(((ViewGroup) view).getChildAt(i)));
        }
        return text.toString();
    }
}
