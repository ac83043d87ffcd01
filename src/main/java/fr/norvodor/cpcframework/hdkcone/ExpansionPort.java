package fr.norvodor.cpcframework.hdkcone;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import fr.norvodor.sdk.utils.helpers.CpcPrefs;

/**
 * Use this class to manage inputs / outputs of the expansion port
 * <p>
 * This class manages the
 * <ul>
 * <li> Setting the output state</li>
 * <li> Reading the output state</li>
 * <li> Reading the input state</li>
 * <li> Notify the input state change through a broadcast</li>
 * </ul>
 */

public class ExpansionPort {

    public static final int ERROR_OK = 0;
    public static final int ERROR_FAIL = -1;
    public static final int ERROR_WRONG_PARAMETER = -2;

    public static final int EXTERNAL_GPIO_1 = 1;
    public static final int EXTERNAL_GPIO_2 = 2;
    public static final int EXTERNAL_GPIO_3 = 3;
    public static final int EXTERNAL_GPIO_4 = 4;

    public static final int PIN_DOWN = 0;
    public static final int PIN_UP = 1;

    private static final String TAG = "ExpansionPort";

    /**
     * This holds the last input level seen per gpio, at index gpio number minus 1. Only index 3
     * (GPIO 4) is updated by the poller. It starts at 0, so a first read of any other value sends
     * a broadcast.
     */
    private final int[] mInputVal = new int[4];
    /**
     * This lock guards the refresh time, the notification context, the polling flag and the input
     * cache, which are shared between the enable calls and the poller thread.
     */
    private final Object mutex = new Object();
    private int mRefreshTime = 500;
    private boolean pollingEnabled = false;
    private Context mNotifCtx = null;
    private Thread mPollingThread = null;

    static {
        System.loadLibrary("hdkcone");
    }

    private static native int setExternalGPIOCout1(int val);

    private static native int setExternalGPIOCout2(int val);

    private static native int setExternalGPIOCout3(int val);

    private static native int setExternalGPIOCout4(int val);

    private static native int getExternalGPIOCinput1();

    private static native int getExternalGPIOCinput2();

    private static native int getExternalGPIOCinput3();

    private static native int getExternalGPIOCinput4();

    /**
     * Set output pin @p gpio
     *
     * @param gpio   Expansion port gpio to set (the expansion port is set during the production via
     *               internal jumpers, make sure you check what is inside the HDK, do to that refer to the
     *               relative HDK user manual). The value must be one of the definition provided in this class,
     *               e.g. ExpansionPort.EXTERNAL_GPIO_1 for the first GPIO
     * @param newVal New value of GPIO state (can be PIN_UP or PIN_DOWN)
     * @return ErrorCode: ExpansionPort.ERROR_OK when success or ExpansionPort.ERROR_WRONG_PARAMETER
     * when wrong parameter
     * @deprecated Use {@link #setPin(Context, int, boolean)}
     */
    @SuppressWarnings("ConstantConditions")
    @Deprecated
    public static int setPin(int gpio, boolean newVal) {
        int ret = ERROR_OK;

        // The range check relies on the constants 1 to 4 being contiguous. Rejected values never
        // reach the hardware.
        if ((gpio > EXTERNAL_GPIO_4) || (gpio < EXTERNAL_GPIO_1)) {
            ret = ERROR_WRONG_PARAMETER;
        } else if (gpio == EXTERNAL_GPIO_1) {
            // true maps to PIN_UP (1) and false to PIN_DOWN (0). Any nonzero native result gives
            // ERROR_FAIL.
            if (setExternalGPIOCout1(newVal ? PIN_UP : PIN_DOWN) != 0) {
                ret = ERROR_FAIL;
            }
        } else if (gpio == EXTERNAL_GPIO_2) {
            if (setExternalGPIOCout2(newVal ? PIN_UP : PIN_DOWN) != 0) {
                ret = ERROR_FAIL;
            }
        } else if (gpio == EXTERNAL_GPIO_3) {
            if (setExternalGPIOCout3(newVal ? PIN_UP : PIN_DOWN) != 0) {
                ret = ERROR_FAIL;
            }
        } else if (gpio == EXTERNAL_GPIO_4) {
            if (setExternalGPIOCout4(newVal ? PIN_UP : PIN_DOWN) != 0) {
                ret = ERROR_FAIL;
            }
        }

        return ret;
    }

    /**
     * Set output pin @p gpio
     *
     * @param gpio   Expansion port gpio to set (the expansion port is set during the production via
     *               internal jumpers, make sure you check what is inside the HDK, do to that refer to the
     *               relative HDK user manual). The value must be one of the definition provided in this class,
     *               e.g. ExpansionPort.EXTERNAL_GPIO_1 for the first GPIO
     * @param newVal New value of GPIO state (can be PIN_UP or PIN_DOWN)
     * @param ctx    Application context
     * @return ErrorCode: ExpansionPort.ERROR_OK when success or ExpansionPort.ERROR_WRONG_PARAMETER
     * when wrong parameter
     */
    @SuppressWarnings("ConstantConditions")
    public static int setPin(Context ctx, int gpio, boolean newVal) {
        int ret = ERROR_OK;

        if ((gpio > EXTERNAL_GPIO_4) || (gpio < EXTERNAL_GPIO_1)) {
            ret = ERROR_WRONG_PARAMETER;
        } else if (gpio == EXTERNAL_GPIO_1) {
            if (setExternalGPIOCout1(newVal ? PIN_UP : PIN_DOWN) != 0) {
                ret = ERROR_FAIL;
            }
        } else if (gpio == EXTERNAL_GPIO_2) {
            if (setExternalGPIOCout2(newVal ? PIN_UP : PIN_DOWN) != 0) {
                ret = ERROR_FAIL;
            }
        } else if (gpio == EXTERNAL_GPIO_3) {
            if (setExternalGPIOCout3(newVal ? PIN_UP : PIN_DOWN) != 0) {
                ret = ERROR_FAIL;
            }
        } else if (gpio == EXTERNAL_GPIO_4) {
            if (setExternalGPIOCout4(newVal ? PIN_UP : PIN_DOWN) != 0) {
                ret = ERROR_FAIL;
            }
        }
        // State is stored only when the hardware write succeeded. It is keyed by the decimal gpio
        // number ("1" to "4"), which are the same keys getPinState reads.
        if (ret == ERROR_OK) {
            CpcPrefs pref = new CpcPrefs(ctx);
            pref.setPowerState(TAG, String.valueOf(gpio), newVal ? 1 : 0);
        }

        return ret;
    }

    /**
     * Get an expansion port GPIO state
     *
     * @param gpio A given gpio that we want the state (see EXTERNAL_GPIO_1 test for valid inputs):
     * @return PIN_UP when the pin @p gpio state is high, PIN_DOWN when the pin @p gpio state is low or
     * ERROR_WRONG_PARAMETER when gpio number not supported
     */
    public static int getPin(int gpio) {

        // Out-of-range values return -2 before any native read. Valid gpios return the raw native
        // value.
        if ((gpio > EXTERNAL_GPIO_4) || (gpio < EXTERNAL_GPIO_1)) {
            return ERROR_WRONG_PARAMETER;
        }

        // -1 is never returned, because the switch covers every value that passes the range check.
        int gpioValue = -1;

        switch (gpio) {
            case EXTERNAL_GPIO_1:
                gpioValue = getExternalGPIOCinput1();
                break;
            case EXTERNAL_GPIO_2:
                gpioValue = getExternalGPIOCinput2();
                break;
            case EXTERNAL_GPIO_3:
                gpioValue = getExternalGPIOCinput3();
                break;
            case EXTERNAL_GPIO_4:
                gpioValue = getExternalGPIOCinput4();
                break;
        }
        return gpioValue;
    }

    /**
     * Get an expansion port GPIO state
     *
     * @param ctx  Application context
     * @param gpio A given gpio that we want the state (see EXTERNAL_GPIO_1 test for valid inputs):
     * @return 1 when the pin @p gpio state is high, 0 when the pin @p gpio state is low or when
     * there is no value saved yet (the state is then saved as 0)
     */
    public static int getPinState(Context ctx, int gpio) {
        CpcPrefs pref = new CpcPrefs(ctx);
        // This returns the last value stored by setPin(Context, ...), not the live pin level. -1
        // means nothing was stored; 0 is then saved, so the warning appears only once per gpio.
        int ret = pref.getPowerState(TAG, String.valueOf(gpio));
        if (ret == -1) {
            Log.w(TAG, "Reading pin state before setting it. Set pin state to 0");
            ret = 0;
            pref.setPowerState(TAG, String.valueOf(gpio), ret);
        }
        return ret;
    }

    /**
     * Send intent to set state of expansion GPIO 1 (external_gpio_1)
     *
     * @param context       Application context
     * @param externalGpio1 true for UP, false for DOWN
     */
    public static void sendIntentGpio1(Context context, boolean externalGpio1) {
        IntentSenderInternal.sendIntent(context, "EXTERNAL_GPIO_1", externalGpio1);
    }

    /**
     * Send intent to set state of expansion GPIO 2 (external_gpio_2)
     *
     * @param context       Application context
     * @param externalGpio2 true for UP, false for DOWN
     */
    public static void sendIntentGpio2(Context context, boolean externalGpio2) {
        IntentSenderInternal.sendIntent(context, "EXTERNAL_GPIO_2", externalGpio2);
    }

    /**
     * Send intent to set state of expansion GPIO 3 (external_gpio_3)
     *
     * @param context       Application context
     * @param externalGpio3 true for UP, false for DOWN
     */
    public static void sendIntentGpio3(Context context, boolean externalGpio3) {
        IntentSenderInternal.sendIntent(context, "EXTERNAL_GPIO_3", externalGpio3);
    }

    /**
     * Send intent to set state of expansion GPIO 4 (external_gpio_4)
     *
     * @param context       Application context
     * @param externalGpio4 true for UP, false for DOWN
     */
    public static void sendIntentGpio4(Context context, boolean externalGpio4) {
        IntentSenderInternal.sendIntent(context, "EXTERNAL_GPIO_4", externalGpio4);
    }

    /**
     * Nothing is sent until a context has been given. The extras carry the gpio number and the raw
     * native value.
     */
    private void sendBroadcastInputStateChange(int i, int val) {
        if (mNotifCtx != null) {
            Intent sendint = new Intent(
                    "fr.norvodor.broadcast.inputstatechange");
            sendint.putExtra("EXTERNAL_GPIO", i);
            sendint.putExtra("PIN_VAL", val);
            mNotifCtx.sendBroadcast(sendint);
        }
    }

    private final Runnable run = new Runnable() {
        @Override
        public void run() {
            // The flag is re-checked once per cycle, so a stop takes effect only after the current
            // sleep ends. With the default 500 ms, stopping can wait about 500 ms plus one native
            // read.
            while (pollingEnabled) {
                // The read, the compare with the cache and the broadcast happen under one lock, so
                // they see the same notification context.
                synchronized (mutex) {
                    int val;
                    val = getExternalGPIOCinput4();

                    if (val != mInputVal[3]) {
                        Log.d(TAG, "Input 4 state change old : " +
                                Integer.toString(mInputVal[3]) + ", new : "
                                + Integer.toString(val));
                        mInputVal[3] = val;
                        sendBroadcastInputStateChange(EXTERNAL_GPIO_4, val);

                    }
                }
                try {
                    // The sleep runs outside the lock, so enableInputChangeNotif is not blocked
                    // for a whole refresh period.
                    Thread.sleep(mRefreshTime);
                } catch (InterruptedException e) {
                    // An interrupt does not stop polling; only pollingEnabled ends the loop.
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Start or stop input state detection (starting the poll) in
     * order to generate notification (when any input state change)
     * <p>
     * For the time being only the 4th input (input N°4) is supported
     * The default refresh time is set to 500ms
     * </p>
     *
     * @param ctx Application context
     * @param b   true to start the polling thread (generate notification) false to stop
     */
    @SuppressWarnings("unused")
    public void enableInputChangeNotif(Context ctx, boolean b) {
        // The default refresh period is 500 ms.
        enableInputChangeNotif(ctx, b, 500);
    }

    /**
     * Start or stop input state detection (starting the poll) in
     * order to generate notification (when any input state change)
     * <p>
     * For the time being only the 4th input (input N°4) is supported
     *
     * @param ctx         Application context
     * @param b           true to start the polling thread (generate notification)
     *                    false to stop
     * @param refreshTime refresh time (ms)
     */
    public void enableInputChangeNotif(Context ctx, boolean b, int refreshTime) {
        // The fields are updated under the lock before the thread is started or joined, so the
        // poller reads a consistent set of values.
        synchronized (mutex) {
            mRefreshTime = refreshTime;
            mNotifCtx = ctx;
            pollingEnabled = b;
        }
        if (b) {
            mPollingThread = new Thread(run);
            mPollingThread.start();
        } else {
            if (mPollingThread != null) {
                try {
                    // This blocks the caller until the poller sees pollingEnabled false and leaves
                    // its loop, which can take up to one refresh period.
                    mPollingThread.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
