/*
 * Drives the scanner's power, trigger and wakeup lines through native calls in the hdkcone
 * library, which is loaded when the class is first used. Each line has two setters. The deprecated
 * one maps the native result to ERROR_OK or ERROR_FAIL. The Context one records the requested
 * state as 1 or 0 in CpcPrefs, under TAG and the pin name, but only when native code returns 0.
 * The getters read that stored state rather than the hardware. The sendIntent methods pass the
 * request to the system service instead of calling native code.
 */
package fr.norvodor.cpcframework.hdkcone;

import android.content.Context;
import android.util.Log;

import fr.norvodor.sdk.utils.core.CpcResult;
import fr.norvodor.sdk.utils.helpers.CpcPrefs;

/**
 * Use this class for Barcode manipulation.
 */

@SuppressWarnings("unused")
public class Barcode {

	public static final int ERROR_OK = 0;
	public static final int ERROR_FAIL = -1;
	@SuppressWarnings("WeakerAccess")
	public static final int ERROR_WRONG_PARAMETER = -2;

	private static final String TAG = "BarcodeCone";
	private static final String PIN_SCAN = "scan";
	private static final String PIN_WAKEUP = "wakeup";
	private static final String PIN_TRIGGER = "trigger";

	private final static boolean debug = false;

	static {
		System.loadLibrary("hdkcone");
	}

	private static native int setScanPowerGPIO(int onOff);

	private static native int setScanTriggerGPIO(int onOff);

	private static native int setScanWakeupGPIO(int onOff);

	private static native int getReadGoodGPIO(int onOff);

	@Deprecated
	public static int setScanPower(boolean onOff) {

		Log.v(TAG, "Set Scan Power " + Boolean.toString(onOff));

		// Power is driven active high: true passes 1 to native code, unlike trigger and wakeup.
		int ret = (setScanPowerGPIO(onOff ? 1 : 0) == 0) ?
				ERROR_OK : ERROR_FAIL;

		return ret;
	}

	public static CpcResult.RESULT setScanPower(Context ctx, boolean onOff) {

		Log.v(TAG, "Set Scan Power " + Boolean.toString(onOff));

		// When native code returns 0, the result is whatever the preference write returns, so a
		// failed save still shows up. A native failure returns ERROR and leaves the stored state
		// untouched.
		CpcResult.RESULT result = (setScanPowerGPIO(onOff ? 1 : 0) == 0) ?
				new CpcPrefs(ctx).setPowerState(TAG, PIN_SCAN, onOff ? 1 : 0) :
				CpcResult.RESULT.ERROR;
		return result;
	}

	/**
	 * Get the last state of the scan power
	 *
	 * @param ctx A Context
	 * @return true if Scan is power is ON
	 */
	@SuppressWarnings("unused")
	public static boolean getScanPower(Context ctx) {
		int ret = new CpcPrefs(ctx).getPowerState(TAG, PIN_SCAN);
		// -1 means no state is stored yet. It is reported as off and the line is driven off, which
		// stores 0 only if native code succeeds, so a failed attempt is retried on the next read.
		if (ret == -1) {
			ret = 0;
			setScanPower(ctx, false);
		}
		return ret == 1;
	}

	public static void sendIntentScanPower(Context context, boolean onOff) {
		IntentSenderInternal.sendIntent(context, "SCAN_POWER", onOff);
	}

	@Deprecated
	public static int setScanTrigger(boolean onOff) {

		// Trigger is driven inverted: true passes 0 to native code.
		int ret = (setScanTriggerGPIO(onOff ? 0 : 1) == 0) ?
				ERROR_OK : ERROR_FAIL;

		return ret;
	}

	public static CpcResult.RESULT setScanTrigger(Context ctx, boolean onOff) {

		// The native level is inverted but the stored state is not. After setScanTrigger(ctx,
		// true), native code got 0, and getScanTrigger reads 1 and returns true.
		CpcResult.RESULT result = (setScanTriggerGPIO(onOff ? 0 : 1) == 0) ?
				new CpcPrefs(ctx).setPowerState(TAG, PIN_TRIGGER, onOff ? 1 : 0) :
				CpcResult.RESULT.ERROR;
		return result;
	}

	/**
	 * Get the last state of the scan trigger
	 *
	 * @param ctx A Context
	 * @return true if Scan is trigger is ON
	 */
	@SuppressWarnings("unused")
	public static boolean getScanTrigger(Context ctx) {
		int ret = new CpcPrefs(ctx).getPowerState(TAG, PIN_TRIGGER);
		if (ret == -1) {
			ret = 0;
			setScanTrigger(ctx, false);
		}
		return ret == 1;
	}

	public static void sendIntentScanTrigger(Context context, boolean onOff) {
		IntentSenderInternal.sendIntent(context, "SCAN_TRIGGER", onOff);
	}

	@Deprecated
	public static int setScanWakeup(boolean onOff) {
		int ret = (setScanWakeupGPIO(onOff ? 0 : 1) == 0) ?
				ERROR_OK : ERROR_FAIL;
		return ret;
	}

	public static CpcResult.RESULT setScanWakeup(Context ctx, boolean onOff) {
		CpcResult.RESULT ret = (setScanWakeupGPIO(onOff ? 0 : 1) == 0) ?
				new CpcPrefs(ctx).setPowerState
						(TAG, PIN_WAKEUP, onOff ? 1 : 0) : CpcResult.RESULT.ERROR;
		return ret;
	}

	/**
	 * Get the last state of the scan wakeup
	 *
	 * @param ctx A Context
	 * @return true if Scan is wakeup is ON
	 */
	@SuppressWarnings("unused")
	public static boolean getScanWakeup(Context ctx) {
		int ret = new CpcPrefs(ctx).getPowerState(TAG, PIN_WAKEUP);
		if (ret == -1) {
			ret = 0;
			setScanWakeup(ctx, false);
		}
		return ret == 1;
	}

	public static void sendIntentScanWakeup(Context context, boolean onOff) {
		IntentSenderInternal.sendIntent(context, "SCAN_WAKEUP", onOff);
	}

	public static boolean getReadGood() {
		// A native result of 0 is reported as a good read; any other value gives false.
		int ret = getReadGoodGPIO(0);
		return (ret == 0) ? true : false;
	}
}
