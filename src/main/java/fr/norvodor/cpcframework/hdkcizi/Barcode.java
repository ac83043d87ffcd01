/*
 * Drives the scanner's power, trigger, wakeup and bus GPIO lines through native calls, and saves
 * each successful write in CpcPrefs under TAG and a per-pin key. Each setter writes the pin first.
 * It saves the new 0/1 state only when the native call returns ERROR_OK, so the saved value
 * follows the last successful write. Getters read that saved state, not the hardware, and set a
 * pin with no saved state to off. The sendIntent methods pass the request to a system service
 * through IntentSenderInternal instead.
 */
package fr.norvodor.cpcframework.hdkcizi;

import android.content.Context;
import android.util.Log;

import fr.norvodor.sdk.utils.core.CpcResult;
import fr.norvodor.sdk.utils.helpers.CpcPrefs;

public class Barcode {
    static {
        // Runs once when the class is initialised, so the library is loaded before any native
        // method below can be called.
        System.loadLibrary("hdkcizi");
    }

    /**
     * Also passed as the first argument to every getPowerState and setPowerState call, so changing
     * it changes which saved states these methods read and write.
     */
    private static final String TAG = "BarcodeCizi";
    private static final boolean debug = false;

    /**
     * Second argument to CpcPrefs for each pin; each pin needs its own key so the four pins'
     * states stay separate.
     */
    private static final String PIN_SCAN = "scan";
    private static final String PIN_TRIGGER = "trigger";
    private static final String PIN_WAKEUP = "wakeup";
    private static final String PIN_BUS = "bus";
    /**
     * Only ERROR_OK counts as success; any other native return value, not just ERROR_FAIL, makes a
     * setter return RESULT.ERROR.
     */
    public static final int ERROR_FAIL = -1;
    public static final int ERROR_OK = 0;

    // Power
    public static native int setScanPowerGPIO(int val);

    /**
     * For example, value true writes 1 to the pin; if that returns 0, 1 is saved under "scan" and
     * the CpcPrefs result is returned; otherwise ERROR is returned and the saved state is left as
     * it was.
     */
    public static CpcResult.RESULT setScanPower(Context ctx, boolean value) {
        Log.v(TAG, "Set Scan Power " + Boolean.toString(value));
        CpcResult.RESULT res;
        int ret = setScanPowerGPIO(value ? 1 : 0);
        if (ret == ERROR_OK) {
            res = new CpcPrefs(ctx).setPowerState(TAG, PIN_SCAN, value
                    ? 1
                    : 0);
        } else {
            res = CpcResult.RESULT.ERROR;
        }

        return res;
    }

    /**
     * Returns the saved state, not a live pin read; only a saved 1 gives true.
     */
    public static boolean getScanPower(Context context) {
        int state = new CpcPrefs(context).getPowerState(TAG, PIN_SCAN);

        // A saved -1 means no state has been recorded: the pin is driven low and false is
        // returned.
        if (state == -1) {
            state = 0;
            setScanPower(context, false);
        }

        return state == 1;
    }

    /**
     * Asks the system service to change the pin instead of writing it from this process; nothing
     * is saved here.
     */
    public static void sendIntentScanPower(Context context, boolean scanPower) {
        IntentSenderInternal.sendIntent(context, "SCAN_POWER", scanPower);
    }

    // Trigger
    public static native int setScanTriggerGPIO(int val);

    /**
     * Same write-then-save steps as setScanPower, keyed by PIN_TRIGGER.
     */
    public static CpcResult.RESULT setScanTrigger(Context context, boolean value) {
        Log.v(TAG, "Set Scan Trigger " + Boolean.toString(value));
        CpcResult.RESULT res;
        int ret = setScanTriggerGPIO(value ? 1 : 0);
        if (ret == ERROR_OK) {
            res = new CpcPrefs(context).setPowerState(TAG, PIN_TRIGGER, value
                    ? 1
                    : 0);
        } else {
            res = CpcResult.RESULT.ERROR;
        }

        return res;
    }

    public static boolean getScanTrigger(Context context) {
        int state = new CpcPrefs(context).getPowerState(TAG, PIN_TRIGGER);

        if (state == -1) {
            state = 0;
            setScanTrigger(context, false);
        }

        return state == 1;
    }

    public static void sendIntentScanTrigger(Context context, boolean scanTrigger) {
        IntentSenderInternal.sendIntent(context, "SCAN_TRIGGER", scanTrigger);
    }

    // Wakeup
    public static native int setScanWakeupGPIO(int val);

    /**
     * Same write-then-save steps as setScanPower, keyed by PIN_WAKEUP.
     */
    public static CpcResult.RESULT setScanWakeup(Context context, boolean value) {
        Log.v(TAG, "Set Scan wakeup " + Boolean.toString(value));
        CpcResult.RESULT res;
        int ret = setScanWakeupGPIO(value ? 1 : 0);
        if (ret == ERROR_OK) {
            res = new CpcPrefs(context).setPowerState(TAG, PIN_WAKEUP, value
                    ? 1
                    : 0);
        } else {
            res = CpcResult.RESULT.ERROR;
        }

        return res;
    }

    public static boolean getScanWakeup(Context context) {
        int state = new CpcPrefs(context).getPowerState(TAG, PIN_WAKEUP);

        if (state == -1) {
            state = 0;
            setScanWakeup(context, false);
        }

        return state == 1;
    }

    public static void sendIntentScanWakeup(Context context, boolean scanWakeup) {
        IntentSenderInternal.sendIntent(context, "SCAN_WAKEUP", scanWakeup);
    }

    // Bus
    public static native int setScanBusEnableGPIO(int val);

    /**
     * Same write-then-save steps as setScanPower, keyed by PIN_BUS.
     */
    public static CpcResult.RESULT setScanBus(Context context, boolean value) {
        Log.v(TAG, "Set Scan bus " + Boolean.toString(value));
        CpcResult.RESULT res;
        int ret = setScanBusEnableGPIO(value ? 1 : 0);
        if (ret == ERROR_OK) {
            res = new CpcPrefs(context).setPowerState(TAG, PIN_BUS, value
                    ? 1
                    : 0);
        } else {
            res = CpcResult.RESULT.ERROR;
        }

        return res;
    }

    public static boolean getScanBus(Context context) {
        int state = new CpcPrefs(context).getPowerState(TAG, PIN_BUS);

        if (state == -1) {
            state = 0;
            setScanBus(context, false);
        }

        return state == 1;
    }

    public static void sendIntentScanBus(Context context, boolean scanBus) {
        IntentSenderInternal.sendIntent(context, "SCAN_BUS", scanBus);
    }

    // Read good
    public static native int getReadGoodGPIO(int val);

    /**
     * Always passes 0 and returns true only when the native call returns 0; any other value,
     * negative included, gives false. Nothing is saved.
     */
    public static boolean getReadGood() {
        int ret = getReadGoodGPIO(0);
        return ret == 0;
    }
}
