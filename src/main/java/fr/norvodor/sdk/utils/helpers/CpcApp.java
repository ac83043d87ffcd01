package fr.norvodor.sdk.utils.helpers;

import android.os.Looper;

/**
 * Application helpers
 */
public final class CpcApp {

    private CpcApp() {
    }

    /**
     * @return true when called on the main (UI) thread
     */
    public static boolean isUiThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }
}
