/*
 * Serializes power-on and power-off requests for a fixed set of peripherals switched through
 * expansion-port GPIO intents, and reports each outcome to one shared notifier. Requests enter
 * through powerGpio on any thread; one runs at a time on a dedicated handler thread while later
 * ones wait in an ordered queue holding one entry per gpio. A power-up sets the pin, then waits
 * for a USB permission broadcast matching the device's vendor and product ids, or for a
 * power-result broadcast for serial devices, with a Timer watchdog posting a timeout to the same
 * handler. USB_USB and USB_SERIAL devices first need the expansion board powered and authorized,
 * so powering them can take two permission rounds. Each request finishes in onEndPowerUp or
 * onEndPowerDown, which clear state, dequeue the next order and then call the notifier.
 */
package fr.norvodor.cpcframework.cpcpowermgmt.cone.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import fr.norvodor.cpcframework.hdkcone.ExpansionPort;
import fr.norvodor.cpcframework.hdkcone.UsbGpioExpansionPort;
import fr.norvodor.sdk.utils.core.CpcResult.RESULT;
import fr.norvodor.sdk.utils.debug.CpcProf;
import fr.norvodor.sdk.utils.helpers.CpcUsb;

import java.lang.ref.WeakReference;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Single shared instance obtained through get; its constructor creates the Timer and handler
 * thread that every request uses.
 */
public class PowerUtils
{
    /**
     * Each constant names a switchable peripheral and carries its Interface, which decides in
     * powerOn and powerDevice whether power-up waits on a serial broadcast, goes through the
     * expansion board first, asks for USB permission, or ends as soon as the pin is set.
     */
    public enum Gpio
    {
        FINGER_PRINT(Interface.USB_USB),
        RFID(Interface.USB_USB),
        SAM(Interface.USB_USB),
        SMARTCARD(Interface.USB_USB),
        CR20(Interface.USB_USB),
        CR30(Interface.USB_USB),
        OCR(Interface.USB_SERIAL),
        ASK(Interface.SERIAL),
        ICLASS(Interface.USB_SERIAL),
        OK5127CKMINI(Interface.USB),
        SAMOK5127CKMINI(Interface.USB),
        FTDI_EXPANSION_PORT(Interface.USB);

        private final Interface intf;

        Gpio(Interface intf)
        {
            this.intf = intf;
        }

        public final Interface getInterface()
        {
            return this.intf;
        }
    }

    /**
     * Default for mTimeoutPowerUp, the wait passed to CpcUsb.getUsbAuthorization; powerOff also
     * uses it as the fixed wait for a device to disconnect.
     */
    public static final int DEFAULT_TIMEOUT_POWER_UP = 50;
    private static final String TAG = "PowerUtils";
    private static final boolean DEBUG = true;
    private static final boolean IS_DEBUGGING = false;
    /**
     * Extra power-up attempts for the ASK reader when its result is TIMEOUT, counted by
     * mNbTimeoutTry; with 5, powerOn can run six times before TIMEOUT is reported.
     */
    private static final int NB_ASK_RETRY = 5;
    private static final boolean PROF = false;
    private static final String PERM_DEV = "Permission Dev";
    private static final String PERM_EXP = "Permission Exp";
    private static PowerUtils sInstance = null;
    /**
     * One retry on NOT_CONNECTED: the first such result calls retryPowerGpio, the second is
     * reported to the notifier.
     */
    private static final int NB_TRY = 1;
    /**
     * Watchdog delay in milliseconds for SERIAL devices, armed right after the pin is set; without
     * a power-result broadcast within 200 ms, onTimeout reports TIMEOUT.
     */
    private static final long DEFAULT_TIMEOUT_SERIAL_POWER_UP = 200L;
    /**
     * Watchdog delay in milliseconds while a USB permission broadcast is awaited: 600000 ms is ten
     * minutes. The four-argument get replaces it.
     */
    private static final long DEFAULT_TIMEOUT_USB_PERMISSION = 600000;
    /**
     * Pending orders in insertion order, one per gpio. Putting a gpio already queued replaces its
     * on/off value but keeps its place: queuing RFID on, SAM on, then RFID off runs RFID off
     * first, then SAM on.
     */
    private final LinkedHashMap<Gpio, Boolean> mPowerFifo = new LinkedHashMap<Gpio, Boolean>();
    private Timer mTimer = null;
    private TimeoutTask mTimeoutTask = null;
    /**
     * Gpio of the request being handled; set on the handler thread by powerGpioInternal and reset
     * to null by onEnd.
     */
    private Gpio mCurrentGpio = null;
    private Context mContext = null;
    /**
     * True from the moment powerGpio accepts a request until onEnd; while set, new requests are
     * queued and USB broadcasts are accepted. Accessed through synchronized methods because
     * powerGpio and the receivers run on other threads than the handler.
     */
    private boolean mIsInProgress = false;
    /**
     * Set while the expansion board itself is being powered, so retryPowerGpio powers the board
     * down rather than the device's line.
     */
    private boolean mIsPoweringExpBoard = false;
    private PowerUtilsNotifier mNotifier = null;
    private MyHandler mHandler = null;
    /**
     * Registered only for SERIAL power-up; hands the power-result extras to the handler thread,
     * where onPwrGpio ends the request.
     */
    private final BroadcastReceiver mPowerServiceReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (DEBUG)
            {
                Log.d(TAG, "Intent " + intent.getAction() + " received");
            }
            Message msg = mHandler.obtainMessage(MyHandler.MSG_PWR_BDCST_RECEIVER);
            msg.setData(intent.getExtras());
            mHandler.sendMessage(msg);
        }

    };
    /**
     * Registered through CpcUsb.registerUsbReceiver for every non-serial power-up; forwards
     * permission results to onReceive on the handler thread.
     */
    private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver()
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (DEBUG)
            {
                Log.d(TAG, "mUsbReceiver");
            }

            if (!isInProgress())
            {
                Log.w(TAG, "Power not in progress - Abort broadcast");
                return;
            }

            Message msg = mHandler.obtainMessage(MyHandler.MSG_USB_BDCST_RECEIVER);
            msg.setData(intent.getExtras());
            mHandler.sendMessage(msg);

        }
    };
    /**
     * Retries already used for NOT_CONNECTED and for ASK timeouts; both are reset only in onEnd.
     */
    private int mNbTry = 0;
    private int mNbTimeoutTry = 0;
    /**
     * Passed as the wait to CpcUsb.getUsbAuthorization; replaced by the three- and four-argument
     * get.
     */
    private int mTimeoutPowerUp = DEFAULT_TIMEOUT_POWER_UP;
    private long mTimeoutPermission = DEFAULT_TIMEOUT_USB_PERMISSION;
    /**
     * Ids of the device being powered, set by setCurrentVidPid and passed to the notifier.
     */
    private int mCurrentPid = 0;
    private int mCurrentVid = 0;

    /**
     * Callbacks run on the handler thread after the finished request's state is cleared and the
     * next queued order has been posted; that order only runs once the callback returns.
     */
    public interface PowerUtilsNotifier
    {

        void onPowerUp(RESULT res, int vid, int pid);

        void onPowerDown(RESULT res, int vid, int pid);
    }

    /**
     * Runs every step of a request on one HandlerThread, so receiver callbacks, watchdog timeouts
     * and new orders never interleave. Holds PowerUtils weakly; once it is collected, messages
     * only reach the base Handler.
     */
    private static class MyHandler extends Handler
    {
        static final int MSG_POWER_GPIO = 1;
        static final int MSG_TIME_OUT = 2;
        static final int MSG_USB_BDCST_RECEIVER = 3;
        static final int MSG_PWR_BDCST_RECEIVER = 4;

        private WeakReference<PowerUtils> mWeakRef = null;

        public MyHandler(Looper looper, PowerUtils p)
        {
            super(looper);
            mWeakRef = new WeakReference<PowerUtils>(p);
        }

        @Override
        public void handleMessage(Message msg)
        {
            PowerUtils p = mWeakRef.get();
            if (p == null)
            {
                super.handleMessage(msg);
                return;
            }

            switch (msg.what)
            {
                case MSG_USB_BDCST_RECEIVER:
                    p.onReceive(msg.getData());
                    break;
                case MSG_TIME_OUT:
                    p.onTimeout();
                    break;
                // MSG_POWER_GPIO carries the gpio in obj and the on/off flag in arg1, where 1
                // means on.
                case MSG_POWER_GPIO:
                    p.powerGpioInternal((Gpio) msg.obj, msg.arg1 == 1);
                    break;
                case MSG_PWR_BDCST_RECEIVER:
                    p.onPwrGpio(msg.getData());
                    break;
            }
            super.handleMessage(msg);
        }

    }

    /**
     * SERIAL waits for a power-result broadcast; USB asks permission directly; USB_USB needs the
     * expansion board, then permission; USB_SERIAL needs the board, then ends OK once the pin is
     * set.
     */
    private static enum Interface
    {
        USB_USB, SERIAL, USB_SERIAL, USB;
    }

    /**
     * Get instance
     */
    public static synchronized PowerUtils get(Context ctx, PowerUtilsNotifier notifier, int timeoutPwrUp,
            int timeoutPermUsb)
    {
        if (notifier == null && DEBUG)
        {
            Log.w(TAG, "Set notifier to null");
        }
        // The first call creates the singleton; every call then overwrites its context, notifier
        // and timeouts, so the last caller's settings apply to all requests, including ones queued
        // by others.
        if (sInstance == null)
        {
            sInstance = new PowerUtils();
        }
        // The application context is kept so the long-lived singleton holds no shorter-lived
        // caller context.
        sInstance.setContext(ctx.getApplicationContext());
        sInstance.setNotifier(notifier);
        sInstance.setTimeoutPowerUp(timeoutPwrUp);
        sInstance.setTimeoutPermission(timeoutPermUsb);
        return sInstance;
    }

    /**
     * Get instance
     */
    public static synchronized PowerUtils get(Context ctx, PowerUtilsNotifier notifier, int timeoutPwrUp)
    {
        if (notifier == null && DEBUG)
        {
            Log.w(TAG, "Set notifier to null");
        }
        // Same as the four-argument form but keeps the permission timeout from earlier calls, or
        // its default.
        if (sInstance == null)
        {
            sInstance = new PowerUtils();
        }
        sInstance.setContext(ctx.getApplicationContext());
        sInstance.setNotifier(notifier);
        sInstance.setTimeoutPowerUp(timeoutPwrUp);
        return sInstance;
    }

    /**
     * Get instance
     */
    public static synchronized PowerUtils get(Context ctx, PowerUtilsNotifier notifier)
    {
        if (notifier == null && DEBUG)
        {
            Log.w(TAG, "Set notifier to null");
        }
        // Both timeouts stay as last set; only context and notifier change.
        if (sInstance == null)
        {
            sInstance = new PowerUtils();
        }
        sInstance.setContext(ctx.getApplicationContext());
        sInstance.setNotifier(notifier);
        return sInstance;

    }

    /**
     * Static helper independent of the singleton: passes null to UsbManager.openDevice and
     * swallows only the NullPointerException that follows; any other exception propagates.
     */
    public static void disableUsbDialog(Context context)
    {
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        try
        {
            usbManager.openDevice(null); // open null, generate NullPointerException
        }
        catch (NullPointerException e)
        {
            // A NullPointerException is expected
        }
    }

    /**
     * The Timer fires watchdogs on its own thread; the started HandlerThread's looper runs all
     * request steps. Both are created once, with the singleton.
     */
    private PowerUtils()
    {
        mTimer = new Timer();
        HandlerThread mHandlerThread = new HandlerThread(TAG);
        mHandlerThread.start();
        mHandler = new MyHandler(mHandlerThread.getLooper(), this);

    }

    private void setContext(Context ctx)
    {
        mContext = ctx;
    }

    private void setNotifier(PowerUtilsNotifier notifier)
    {
        mNotifier = notifier;
    }

    private void setTimeoutPermission(int timeout)
    {
        mTimeoutPermission = timeout;
    }

    private void setTimeoutPowerUp(int timeout)
    {
        mTimeoutPowerUp = timeout;
    }

    /**
     * The in-progress flag is raised here, under the lock, before posting, so a second call
     * arriving before the handler runs is queued instead of started twice. Example:
     * powerGpio(RFID, true) while idle posts MSG_POWER_GPIO with arg1 set to 1.
     */
    public synchronized void powerGpio(Gpio gpio, boolean bPowerOn)
    {
        if (DEBUG)
        {
            Log.d(TAG, "powerGpio => gpio = " + gpio + " - enable = " + bPowerOn + " - isInProgress = "
                    + (isInProgress() ? "true" : false));
        }
        if (isInProgress())
        {
            mPowerFifo.put(gpio, bPowerOn);
        }
        else
        {
            setIsInProgress(true);
            mHandler.sendMessage(mHandler.obtainMessage(MyHandler.MSG_POWER_GPIO, bPowerOn ? 1 : 0, 0, gpio));
        }
    }

    /**
     * Runs on the handler thread and records the gpio first, so broadcasts, timeouts and retries
     * can find it.
     */
    private void powerGpioInternal(Gpio gpio, boolean bPowerOn)
    {
        Log.i(TAG, "powerGpio " + bPowerOn + ", mCurrentGpio = " + gpio.toString());
        mCurrentGpio = gpio;
        if (bPowerOn)
        {
            powerOn(gpio);
        }
        else
        {
            powerOff(gpio);
        }
    }

    /**
     * Gives the vendor and product ids each device shows on USB; every Gpio constant has a case.
     * Some share ids, e.g. SAM and CR30 both give vid 2278, pid 13440. FTDI_EXPANSION_PORT gets
     * the 1027/24592 pair that powerOn, powerExpBoard and onReceive test for the board.
     */
    private void setCurrentVidPid(Gpio gpio)
    {
        switch (gpio)
        {
            case OK5127CKMINI:
                this.mCurrentPid = 20775;
                this.mCurrentVid = 1899;
                return;
            case SAMOK5127CKMINI:
            case CR20:
            case SMARTCARD:
                this.mCurrentPid = 13367;
                this.mCurrentVid = 2278;
                return;
            case FTDI_EXPANSION_PORT:
                this.mCurrentPid = 24592;
                this.mCurrentVid = 1027;
                return;
            case OCR:
                this.mCurrentPid = 3104;
                this.mCurrentVid = 3104;
                return;
            case ASK:
                this.mCurrentPid = 42304;
                this.mCurrentVid = 49305;
                return;
            case ICLASS:
                this.mCurrentPid = 7194;
                this.mCurrentVid = 49305;
                return;
            case FINGER_PRINT:
                this.mCurrentPid = 4352;
                this.mCurrentVid = 4415;
                return;
            case RFID:
                this.mCurrentPid = 2;
                this.mCurrentVid = 8186;
                return;
            case SAM:
            case CR30:
                this.mCurrentPid = 13440;
                this.mCurrentVid = 2278;
                return;
        }
    }

    /**
     * Called for a new request, again after the board's permission is granted, and for each ASK
     * timeout retry. A watchdog left from an earlier step is cleared first.
     */
    private void powerOn(Gpio gpio)
    {
        clearWatchdog();
        if (gpio.getInterface() == Interface.SERIAL)
        {
            // The receiver is registered before the pin is set so the answering broadcast cannot
            // be missed; the 200 ms watchdog ends the request if none comes.
            registerSerialReceiver();
            powerDevice(gpio);
            setWatchdog(DEFAULT_TIMEOUT_SERIAL_POWER_UP);
        }
        else
        {
            CpcUsb.registerUsbReceiver(mContext, mUsbReceiver);
            // USB devices skip the board; others go to powerExpBoard unless the board, vid 1027
            // and pid 24592, is already connected, in which case the device itself is powered.
            if (gpio.getInterface() == Interface.USB || CpcUsb.isPidConnected(mContext, 24592, 1027))
            {
                powerDevice(gpio);
            }
            else
            {
                powerExpBoard();
            }
        }
    }

    /**
     * Usb gpio intents go out with false to power up, ExpansionPort gpio3 with true;
     * powerOffInternal sends the opposite values. Some devices share a line: OCR, CR20 and
     * SMARTCARD all use usb gpio4, so switching one switches it for all three.
     */
    private void powerUpDevice(Gpio gpio)
    {
        switch (gpio)
        {
            case SAM:
            case CR30:
                UsbGpioExpansionPort.sendIntentUsbGpio3(mContext, false);
                return;
            case RFID:
            case ICLASS:
                UsbGpioExpansionPort.sendIntentUsbGpio2(mContext, false);
                return;
            case FTDI_EXPANSION_PORT:
                // Only powered here: powerDevice asks for its permission once, as for any USB gpio
                mIsPoweringExpBoard = true;
                ExpansionPort.sendIntentGpio3(mContext, true);
                return;
            case FINGER_PRINT:
                UsbGpioExpansionPort.sendIntentUsbGpio1(mContext, false);
                return;
            case OCR:
            case CR20:
            case SMARTCARD:
                UsbGpioExpansionPort.sendIntentUsbGpio4(mContext, false);
                return;
            case SAMOK5127CKMINI:
            case ASK:
            case OK5127CKMINI:
                ExpansionPort.sendIntentGpio3(mContext, true);
                return;
        }
    }

    /**
     * The board flag is cleared before powerUpDevice, which raises it again for
     * FTDI_EXPANSION_PORT. USB and USB_USB then request permission; USB_SERIAL drops the USB
     * receiver, as no permission broadcast is awaited, and ends OK at once; SERIAL has no case and
     * relies on what powerOn armed.
     */
    private void powerDevice(Gpio gpio)
    {
        mIsPoweringExpBoard = false;
        setCurrentVidPid(gpio);
        powerUpDevice(gpio);

        switch (gpio.getInterface())
        {
            case USB:
            case USB_USB:
                if (DEBUG)
                {
                    Log.d(TAG, "Power on gpio " + gpio.toString() + " pid : " + mCurrentPid + ", vid : " + mCurrentVid);
                }
                askingForUsbAuth(mCurrentVid, mCurrentPid);
                CpcProf.begin(PROF, PERM_DEV);
                break;
            case USB_SERIAL:
                unregisterUsbReceiver();
                onEndPowerUp(RESULT.OK, mCurrentVid, mCurrentPid);
        }
    }

    /**
     * Any result other than OK ends the request at once, which may lead to a retry; on OK the
     * permission broadcast is awaited, guarded by the mTimeoutPermission watchdog.
     */
    private void askingForUsbAuth(int vid, int pid)
    {
        // CpcUsb takes the product id before the vendor id, the reverse of this method's
        // parameters.
        RESULT res = CpcUsb.getUsbAuthorization(mContext, pid, vid, null, mTimeoutPowerUp);
        if (res != RESULT.OK)
        {
            onEndPowerUp(res, mCurrentVid, mCurrentPid);
        }
        else
        {
            if (DEBUG)
            {
                Log.d(TAG, "Waiting for usb auth...");
            }
            setWatchdog(mTimeoutPermission);
        }
    }

    /**
     * When the board's grant arrives, onReceive calls powerOn again, which now finds the board
     * connected and powers the device itself.
     */
    private void powerExpBoard()
    {
        if (DEBUG)
        {
            Log.d(TAG, "Power on exp port");
        }
        mIsPoweringExpBoard = true;
        ExpansionPort.sendIntentGpio3(mContext, true);

        askingForUsbAuth(1027, 24592);
        CpcProf.begin(PROF, PERM_EXP);

    }

    /**
     * Switches only the line off; for the board, powerDownExpBoard also waits for its
     * disconnection and sleeps. Used by powerOff and by retryPowerGpio.
     */
    private void powerOffInternal(Gpio gpio)
    {
        switch (gpio)
        {
            case SAMOK5127CKMINI:
            case ASK:
            case OK5127CKMINI:
                ExpansionPort.sendIntentGpio3(mContext, false);
                return;
            case FTDI_EXPANSION_PORT:
                powerDownExpBoard();
                return;
            case OCR:
            case CR20:
            case SMARTCARD:
                UsbGpioExpansionPort.sendIntentUsbGpio4(mContext, true);
                return;
            case RFID:
            case ICLASS:
                UsbGpioExpansionPort.sendIntentUsbGpio2(mContext, true);
                return;
            case FINGER_PRINT:
                UsbGpioExpansionPort.sendIntentUsbGpio1(mContext, true);
                return;
            case SAM:
            case CR30:
                UsbGpioExpansionPort.sendIntentUsbGpio3(mContext, true);
                return;
        }
    }

    /**
     * Runs on the handler thread and blocks it; no watchdog or broadcast is involved.
     */
    private void powerOff(Gpio gpio)
    {
        RESULT res = RESULT.OK;
        setCurrentVidPid(gpio);
        powerOffInternal(gpio);

        // getCurrentGpio is this same gpio, set by powerGpioInternal, so USB_USB and USB devices
        // are awaited until they disconnect and report CpcUsb's result, while others sleep and
        // report OK.
        if (gpio.getInterface() != Interface.USB_USB && getCurrentGpio().getInterface() != Interface.USB)
        {
            // no need to wait for anything, just sleep a little to give enough time for the gpio to be powered down
            SystemClock.sleep(100);
        }
        else
        {
            res = CpcUsb.waitingForDeviceDisconnected(mContext, mCurrentPid, mCurrentVid,
                    DEFAULT_TIMEOUT_POWER_UP);
        }
        onEndPowerDown(res, mCurrentVid, mCurrentPid);
    }

    /**
     * The result of the disconnect wait is ignored; the board counts as off once the sleep ends.
     */
    private void powerDownExpBoard()
    {
        ExpansionPort.sendIntentGpio3(mContext, false);
        CpcUsb.waitingForDeviceDisconnected(mContext, 24592, 1027, 100);
        // sleep to give time for peripherals to close so next power up works
        SystemClock.sleep(200);
    }

    /**
     * Power-cycles before the single NOT_CONNECTED retry: the board if it was being powered, the
     * board too if more than one device with its ids is counted, otherwise the device's line with
     * a 500 ms pause. The in-progress flag drops right before powerGpio so the retry is posted at
     * once, not queued; mNbTry is kept, so a second NOT_CONNECTED is reported.
     */
    private void retryPowerGpio()
    {
        if (mIsPoweringExpBoard)
        {
            powerDownExpBoard();
        }
        else if (CpcUsb.countDevice(mContext, 1027, 24592) > 1)
        {
            Log.e(TAG, "More than one unique device - reboot may needed");
            Log.e(TAG, CpcUsb.getUsbDeviceListLog(mContext));
            powerDownExpBoard();
        }
        else
        {
            powerOffInternal(mCurrentGpio);
            SystemClock.sleep(500);
        }
        setIsInProgress(false);
        powerGpio(mCurrentGpio, true);
    }

    /**
     * State is reset and the watchdog cancelled before dequeuing, because powerGpio would
     * otherwise still see a request in progress and put the next order back into the queue.
     */
    private synchronized void onEnd()
    {
        mIsPoweringExpBoard = false;
        setIsInProgress(false);
        mCurrentGpio = null;
        mNbTry = 0;
        mNbTimeoutTry = 0;
        clearWatchdog();
        startNextOrder();
    }

    /**
     * NOT_CONNECTED is retried first whatever the device; an ASK TIMEOUT is then retried up to
     * NB_ASK_RETRY times; every other result ends the request.
     */
    private void onEndPowerUp(RESULT res, int vid, int pid)
    {
        if (DEBUG)
        {
            Log.v(TAG, "onEndPowerUp");
        }
        // if device not found retry
        if (res == RESULT.NOT_CONNECTED && mNbTry < NB_TRY)
        {
            mNbTry++;
            Log.w(TAG, "Power up : " + res.toString() + ", tries : " + mNbTry);
            clearWatchdog();
            retryPowerGpio();
            return;
        }
        // if the ASK device failed to get authorized, retry
        if (pid == 42304 && res == RESULT.TIMEOUT)
        {
            // ASK is recognized by product id 42304 from setCurrentVidPid; powerOn re-registers
            // the receiver that onTimeout dropped. Example: timeouts one to five rerun powerOn,
            // the sixth is reported.
            if (mNbTimeoutTry < NB_ASK_RETRY)
            {
                mNbTimeoutTry++;
                Log.w(TAG, "Power up : " + res.toString() + ", tries : " + mNbTimeoutTry);
                clearWatchdog();
                powerOn(mCurrentGpio);
                return;
            }
        }
        // notify result
        if (mNotifier != null)
        {
            // onEnd runs in both branches before any callback, so a notifier that calls powerGpio
            // gets a normal start or queue.
            onEnd();
            if (DEBUG)
            {
                Log.d(TAG, "Notify power up : " + res.toString());
            }
            mNotifier.onPowerUp(res, vid, pid);
        }
        else
        {
            onEnd();
            if (DEBUG)
            {
                Log.w(TAG, "No notifier to notify that power up res is " + res.toString());
            }
        }
    }

    private void onEndPowerDown(RESULT res, int vid, int pid)
    {
        if (DEBUG)
        {
            Log.v(TAG, "onEndPowerUp");
        }
        // As for power-up, state is cleared and the next order posted before the callback;
        // power-down has no retry.
        onEnd();
        // notify result
        if (mNotifier != null)
        {
            if (DEBUG)
            {
                Log.d(TAG, "Notify power down : " + res.toString());
            }
            mNotifier.onPowerDown(res, vid, pid);
        }
        else
        {
            if (DEBUG)
            {
                Log.w(TAG, "No notifier to notify that power down res is " + res.toString());
            }
        }
    }

    /**
     * Takes the oldest entry; with an empty queue nothing is posted and the handler stays idle.
     */
    private synchronized void startNextOrder()
    {
        if (mPowerFifo.size() == 0)
        {
            return;
        }
        Map.Entry<Gpio, Boolean> entry = mPowerFifo.entrySet().iterator().next();
        mPowerFifo.remove(entry.getKey());
        powerGpio(entry.getKey(), entry.getValue());
    }

    /**
     * Shared between the handler thread, the receivers and callers of powerGpio, hence
     * synchronized.
     */
    private synchronized boolean isInProgress()
    {
        return mIsInProgress;
    }

    private synchronized void setIsInProgress(boolean b)
    {
        mIsInProgress = b;
    }

    private synchronized Gpio getCurrentGpio()
    {
        return mCurrentGpio;
    }

    private synchronized int getCurrentPid()
    {
        return mCurrentPid;
    }

    private synchronized int getCurrentVid()
    {
        return mCurrentVid;
    }

    /**
     * Runs on the Timer thread and only posts MSG_TIME_OUT, so onTimeout runs on the handler
     * thread with the other steps.
     */
    private class TimeoutTask extends TimerTask
    {
        @Override
        public void run()
        {
            mHandler.sendEmptyMessage(MyHandler.MSG_TIME_OUT);
        }
    };

    /**
     * Keeps only the newest task; every path that arms one goes through powerOn, which calls
     * clearWatchdog first.
     */
    private void setWatchdog(long timeout)
    {
        if (DEBUG)
        {
            Log.v(TAG, "setWatchdog");
        }
        mTimeoutTask = new TimeoutTask();
        mTimer.schedule(mTimeoutTask, timeout);
    }

    private void clearWatchdog()
    {
        if (mTimeoutTask != null)
        {
            if (DEBUG)
            {
                Log.v(TAG, "clearWatchdog");
            }
            // cancel stops a task not yet run; purge then drops cancelled tasks from the Timer
            // queue.
            mTimeoutTask.cancel();
            mTimer.purge();
            mTimeoutTask = null;
        }
        else if (DEBUG)
        {
            Log.d(TAG, "No watchdog to clear");
        }
    }

    private void onTimeout()
    {
        Log.e(TAG, "Timeout !");
        // Both receivers are dropped because the unregister helpers tolerate the one powerOn did
        // not register; with no request in progress the timeout is ignored.
        if (isInProgress())
        {
            unregisterSerialReceiver();
            unregisterUsbReceiver();
            onEndPowerUp(RESULT.TIMEOUT, mCurrentVid, mCurrentPid);
        }
        else
        {
            Log.w(TAG, "Powering not in progress, abort timeout");
            clearWatchdog();
        }
    }

    private void onReceive(Bundle data)
    {
        boolean status = data.getBoolean(UsbManager.EXTRA_PERMISSION_GRANTED, false);
        UsbDevice device = data.getParcelable(UsbManager.EXTRA_DEVICE);
        // A null device leaves the request running until the watchdog armed in askingForUsbAuth
        // ends it.
        if (device == null)
        {
            Log.e(TAG, "Usb device is null");
        }
        else if (device.getProductId() == 24592 && device.getVendorId() == 1027)
        {
            CpcProf.end(PROF, PERM_EXP);
            if (status)
            {
                if (getCurrentGpio() != null)
                {
                    Log.i(TAG, "mUsbReceiver, mCurrentGpio == " + getCurrentGpio().toString());
                    if (getCurrentGpio() == Gpio.FTDI_EXPANSION_PORT)
                    {
                        onEndPowerUp(RESULT.OK, getCurrentVid(), getCurrentPid());
                    }
                    else
                    {
                        powerOn(getCurrentGpio());
                    }
                }
                else
                {
                    Log.w(TAG, "mUsbReceiver, mCurrentGpio == null");
                    onEndPowerUp(RESULT.ERROR, getCurrentVid(), getCurrentPid());
                }
            }
            else
            {
                onEndPowerUp(RESULT.ERROR, getCurrentVid(), getCurrentPid());
            }
        }
        else
        {
            // Any other device ends the request with its own permission result, reporting the ids
            // carried by the broadcast rather than the stored ones.
            CpcProf.end(PROF, PERM_DEV);
            unregisterUsbReceiver();
            if (!status)
            {
                onEndPowerUp(RESULT.USB_NOT_AUTHENTICATED, device.getVendorId(), device.getProductId());
            }
            else
            {
                onEndPowerUp(RESULT.OK, device.getVendorId(), device.getProductId());
            }
        }
    }

    private void onPwrGpio(Bundle data)
    {
        unregisterSerialReceiver();
        // A PIN_VAL of 1, or a missing extra, counts as powered up; any other value ends the
        // request as a power-down, both with OK.
        int isOn = data.getInt("PIN_VAL", 1);
        if (1 == isOn)
        {
            onEndPowerUp(RESULT.OK, mCurrentVid, mCurrentPid);
        }
        else
        {
            onEndPowerDown(RESULT.OK, mCurrentVid, mCurrentPid);
        }
    }

    private void registerSerialReceiver()
    {
        // Matches only the power-result action carrying the default category.
        IntentFilter filter = new IntentFilter("fr.norvodor.intent.setpowerresult");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        mContext.registerReceiver(mPowerServiceReceiver, filter);
    }

    /**
     * Swallows any exception, including the one thrown when the receiver is not registered, so
     * every path may call it.
     */
    private void unregisterSerialReceiver()
    {
        try
        {
            mContext.unregisterReceiver(mPowerServiceReceiver);
        }
        catch (Exception ignore)
        {
            Log.w(TAG, ignore.toString());
        }
    }

    /**
     * Catches only IllegalArgumentException, which unregisterReceiver throws for a receiver that
     * is not registered.
     */
    private void unregisterUsbReceiver()
    {
        try
        {
            mContext.unregisterReceiver(mUsbReceiver);
        }
        catch (IllegalArgumentException ignore)
        {
            Log.w(TAG, ignore.toString());
        }
    }

}
