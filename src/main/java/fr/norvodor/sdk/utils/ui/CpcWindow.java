package fr.norvodor.sdk.utils.ui;

import android.app.Activity;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import java.security.InvalidParameterException;

/**
 * This class allows to managed current window (screen) of application
 */
public class CpcWindow {

    public static final float BRIGHTNESS_MIN = 0;
    public static final float BRIGHTNESS_MAX = 1;

    private static final String TAG = "CpcWindow";

    private CpcWindow() {
    }

    /**
     * Keep the screen on
     *
     * @param activity Caller
     * @param keepOn   Keep on or not
     */
    public static void keepScreenOn(Activity activity, boolean keepOn) {
        // Any failure here is logged and swallowed, so the caller gets no signal that the flag was
        // not changed.
        try {
            if (keepOn) {
                activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else {
                activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    /**
     * Set the screen brightness.
     *
     * @param activity   Caller
     * @param brightness Brightness.
     *                   Must be between {@link #BRIGHTNESS_MIN} and {@link #BRIGHTNESS_MAX}
     */
    public static void setBrightness(Activity activity, float brightness) {
        // Both ends are inclusive: 0 and 1 are accepted, while -0.1 or 1.5 throw. Out-of-range
        // values are rejected, not clamped.
        if ((brightness < BRIGHTNESS_MIN) || brightness > BRIGHTNESS_MAX) {
            throw new InvalidParameterException("Brightness must be between 0 and 1");
        }

        // Changing the returned attributes has no effect on its own. setAttributes must be called
        // to apply them, and the brightness then applies to this window only.
        Window window = activity.getWindow();
        WindowManager.LayoutParams layout = window.getAttributes();
        layout.screenBrightness = brightness;
        window.setAttributes(layout);
    }

}
