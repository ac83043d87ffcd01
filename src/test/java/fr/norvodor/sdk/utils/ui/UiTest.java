/*
 * Exercises the library's UI helpers in a Robolectric activity: message, retry, error, version and
 * ring-progress dialogs, the number-picker preference, window flags, posting to the UI thread from
 * a worker, and the hesitate interpolator. Each test starts from a freshly set-up activity and
 * records button callbacks as labels in mClicks, so their order can be checked in one string.
 * Dialog buttons are pressed through click, which also drains the main looper so the posted
 * handlers run before the next assertion.
 */
package fr.norvodor.sdk.utils.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.NumberPicker;
import android.widget.TextView;

import fr.norvodor.cpcframework.cpcutils.R;
import fr.norvodor.sdk.utils.ui.progress.RingProgressBar;
import fr.norvodor.sdk.utils.ui.progress.RingProgressDialog;
import fr.norvodor.sdk.utils.ui.progress.spot.HesitateInterpolator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UiTest {

    /**
     * JUnit makes a new instance for every test method, so each test gets its own resumed activity
     * and an empty click list.
     */
    private final Activity mAct = Robolectric.buildActivity(Activity.class).setup().get();
    private final List<String> mClicks = new ArrayList<>();

    /**
     * AlertDialog button presses reach their listeners through a message on the main looper, so
     * without the idle the callback and the dismissal would not have run yet.
     */
    private void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void showsMessageBoxes() {
        // No positive listener is given, yet the positive button still shows the library's label;
        // only the negative press is recorded.
        AlertDialog box = (AlertDialog) MessageBox.displayMessageBox(mAct, "Title", "Message",
                null, (d, w) -> mClicks.add("no"));
        assertTrue(box.isShowing());
        assertEquals(mAct.getString(R.string.dlg_positive), box.getButton(DialogInterface.BUTTON_POSITIVE).getText());
        click(box, DialogInterface.BUTTON_NEGATIVE);

        // Listeners are continue, cancel (null) and retry; a null cancel listener leaves its
        // button disabled, as the next assertions show.
        Dialog retry = MessageBox.createRetryMessageBox(mAct, "Title", "Failed", v -> mClicks.add("continue"),
                null, v -> mClicks.add("retry"));
        retry.show();
        assertEquals("Failed", ((TextView) retry.findViewById(R.id.alert_message)).getText().toString());
        assertFalse(retry.findViewById(R.id.alert_btn_cancel).isEnabled());
        retry.findViewById(R.id.alert_btn_redo).performClick();
        retry.findViewById(R.id.alert_btn_ok).performClick();
        // "no" comes from the first box; retry and continue follow in the order their buttons were
        // pressed, proving redo is wired to the third listener and ok to the first.
        assertEquals("[no, retry, continue]", mClicks.toString());

        // Pressing the error box's positive button is what finishes the activity.
        click((AlertDialog) MessageBox.displayErrorBoxAndFinish(mAct, "Broken"), DialogInterface.BUTTON_POSITIVE);
        assertTrue(mAct.isFinishing());
    }

    @Test
    public void showsVersionAndProgressDialogs() {
        new VersionDialogBuilder(mAct, "Framework", "1.2.3").show();
        // The builder's show result is not kept, so the dialog is taken from Robolectric's record
        // of the last shown one.
        TextView version = ShadowDialog.getLatestDialog().findViewById(R.id.tvVersionValue);
        assertEquals("1.2.3", version.getText().toString());

        RingProgressDialog progress = MessageBox.createProgressBox(mAct, "Loading", 10);
        progress.show();
        progress.setProgress(5);
        RingProgressBar bar = progress.findViewById(R.id.ring_progress_id);
        assertEquals(5, bar.getProgress());
        // Drawing at 5 of 10 only has to run without throwing; nothing on the bitmap is checked.
        bar.draw(new Canvas(Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888)));
    }

    @Test
    public void picksNumberInPreferenceDialog() {
        // commit writes synchronously, so the limits 50 to 90 and the current 75 are in place
        // before the dialog reads them.
        PreferenceManager.getDefaultSharedPreferences(mAct).edit()
                .putInt(NumberPickerPreference.mMinExternalKey, 50).putInt(NumberPickerPreference.mMaxExternalKey, 90)
                .putInt("level", 75).commit();
        NumberPickerPreference pref = new NumberPickerPreference(mAct, Robolectric.buildAttributeSet().build());
        pref.setKey("level");
        // Attaching the preference to a screen gives it a PreferenceManager, so its key reads from
        // and writes to the default shared preferences.
        new PreferenceManager(mAct, 0).createPreferenceScreen(mAct).addPreference(pref);
        pref.performClick(null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        NumberPicker picker = dialog.findViewById(R.id.number_picker);
        assertEquals(75, picker.getValue());
        // The maximum comes from the external max key, not from any attribute, since the attribute
        // set is empty.
        assertEquals(90, picker.getMaxValue());
        picker.setValue(60);
        // The picked 60 is stored only once the positive press has been handled on the main
        // looper.
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(60, PreferenceManager.getDefaultSharedPreferences(mAct).getInt("level", 0));

        // A preference not kept in the settings goes through a rotation before its dialog opens
        NumberPickerPreference unsaved = new NumberPickerPreference(mAct, Robolectric.buildAttributeSet().build());
        unsaved.setKey("unsaved");
        unsaved.setPersistent(false);
        Bundle state = new Bundle();
        unsaved.saveHierarchyState(state);
        // Nothing is asserted: the save and restore round trip only has to complete without
        // throwing.
        unsaved.restoreHierarchyState(state);
    }

    @Test
    public void setsWindowAndUpdatesViewsOnUiThread() throws Exception {
        CpcWindow.keepScreenOn(mAct, true);
        CpcWindow.setBrightness(mAct, 0.5f);
        WindowManager.LayoutParams attrs = mAct.getWindow().getAttributes();
        assertTrue((attrs.flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertEquals(0.5f, attrs.screenBrightness, 0);
        // 0.5 is accepted but 1.5 is rejected with InvalidParameterException rather than clamped.
        assertThrows(InvalidParameterException.class, () -> CpcWindow.setBrightness(mAct, 1.5f));

        TextView text = new TextView(mAct);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(mAct, android.R.layout.simple_list_item_1);
        Thread worker = new Thread(() -> {
            // The handler is made on the worker thread, yet the work runs on the main looper, as
            // the empty text after join shows.
            UiHandler ui = new UiHandler();
            ui.runOnUiThread(new TextSetter(text, "a"));
            ui.runOnUiThread(new TextAppender(text, "b", Color.RED));
            ui.runOnUiThread(new AdapterAppender(adapter, "line", "#00FF00"));
        });
        worker.start();
        worker.join();
        // The three tasks are only queued; none runs until the main looper is idled.
        assertEquals("", text.getText().toString());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("ab", text.getText().toString());
        // The appended "b" carries its colour as a span over the combined text, so the red span
        // lies within 0 to 2.
        ForegroundColorSpan[] colors = ((Spanned) text.getText()).getSpans(0, 2, ForegroundColorSpan.class);
        assertEquals(Color.RED, colors[0].getForegroundColor());
        // Only the added line's text is checked; the colour string is not.
        assertEquals("line", adapter.getItem(0));

        HesitateInterpolator hesitate = new HesitateInterpolator();
        // Input is stretched near both ends: an eighth gives a quarter and seven eighths gives
        // three quarters.
        assertEquals(0.25f, hesitate.getInterpolation(0.125f), 1e-6);
        assertEquals(0.75f, hesitate.getInterpolation(0.875f), 1e-6);
    }
}
