package fr.norvodor.sdk.utils.ui;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import fr.norvodor.sdk.utils.helpers.CpcApp;

/**
 * Use this class to run code on UI thread.
 * <p/>
 * This one based on handler.
 */

public class UiHandler extends Handler {
    public static final int MSG_RUN = 1;

    /**
     * Bound to the main looper, so messages are handled on the UI thread whichever thread creates
     * the handler.
     */
    public UiHandler() {
        super(Looper.getMainLooper());
    }

    public void handleMessage(Message msg) {
        // Only MSG_RUN carries a Runnable in obj. Other message codes run nothing here.
        if (msg.what == MSG_RUN) {
            Runnable r = (Runnable) msg.obj;
            r.run();
        }
        super.handleMessage(msg);
    }

    /**
     * Run given Runnable on UI thread
     *
     * @param runnable Code to execute on UI thread
     */
    public void runOnUiThread(Runnable runnable) {
        // On the UI thread the runnable runs at once, before this returns. Otherwise it is queued
        // and runs later.
        if (CpcApp.isUiThread()) {
            runnable.run();
        } else {
            obtainMessage(MSG_RUN, runnable).sendToTarget();
        }
    }
}
