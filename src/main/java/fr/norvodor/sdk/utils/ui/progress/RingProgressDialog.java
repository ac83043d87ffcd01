package fr.norvodor.sdk.utils.ui.progress;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;

import fr.norvodor.cpcframework.cpcutils.R;

/**
 * This dialog is identical to the android one except that in this one the
 * progress is a rounded bar
 *
 */
public class RingProgressDialog extends AlertDialog {
    private RingProgressBar bar;
    private CharSequence message;
    /**
     * Defaults to 100. Only the three-argument constructor changes it, and the value reaches the
     * bar when onCreate runs.
     */
    private int max = 100;
    private static final int DURATION = 1500;
    private static final int DELAY = 150;

    /**
     * @param context ctx
     */
    public RingProgressDialog(Context context) {
        super(context);
    }

    /**
     * @param context ctx
     * @param message message
     */
    public RingProgressDialog(Context context, CharSequence message) {
        this(context);
        this.message = message;
    }

    /**
     * @param context ctx
     * @param message message
     * @param max max value
     */
    public RingProgressDialog(Context context, CharSequence message,
            int max) {
        this(context);
        this.message = message;
        this.max = max;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_progress);

        // Touching outside the dialog never dismisses it.
        setCanceledOnTouchOutside(false);

        initMessage();
        // Must run after setContentView, because the bar is looked up in the inflated layout.
        initProgress();
    }

    @Override
    public void setMessage(CharSequence message) {
    }

    private void initMessage() {
    }

    private void initProgress() {
        bar = (RingProgressBar) findViewById(R.id.ring_progress_id);
        bar.setMax(this.max);
    }

    /**
     * Set progress of the dialog
     *
     * @param progress value
     */
    public void setProgress(int progress) {
        // The bar is null until onCreate has run, so progress set before the dialog is shown is
        // dropped.
        if (bar != null) {
            bar.setProgress(progress);
        }
    }
}
