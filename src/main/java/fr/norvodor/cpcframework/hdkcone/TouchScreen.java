package fr.norvodor.cpcframework.hdkcone;

import android.content.Context;

import fr.norvodor.sdk.utils.helpers.CpcPrefs;

/**
 * Use this class to manage the touch screen.
 */

@Deprecated
public class TouchScreen {

    public static final String TAG = "TouchScreen";

    static {
        System.loadLibrary("hdkcone");
    }

    private static native int disable(int disable);

    public static void disable(Context ctx, boolean disable) {
        CpcPrefs pref = new CpcPrefs(ctx);

        // With no stored value the screen counts as enabled, so a first call with true reaches
        // native code.
        boolean isDisabled = pref.getBoolean("TOUCH_SCREEN_DISABLE", false);
        if (isDisabled != disable) {
            int ret = disable(disable ? 1 : 0);
            // The flag is updated only when the native call returns 0. After a failure, the next
            // call with the same value tries again.
            if (ret == 0) {
                pref.putBoolean("TOUCH_SCREEN_DISABLE", disable);
            }
        }
    }

    /**
     * Send intent to enable or disable the touch screen
     *
     * @param context  Application context
     * @param disabled true to disable the touch screen
     */
    public static void sendIntentDisabled(Context context, boolean disabled) {
        IntentSenderInternal.sendIntent(context, "TOUCH_SCREEN_DISABLE", disabled);
    }
}
