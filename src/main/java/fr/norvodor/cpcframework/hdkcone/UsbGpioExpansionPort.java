/*
 * Drives four output pins of a USB device opened through the FTDI D2xx library in CBUS bit-bang
 * mode. Each public static entry point builds a throwaway instance and calls open(), which picks
 * the first listed device whose description contains "FT201". It then does one read or write of
 * the port byte and calls close(). A persisted flag records whether init() has already written
 * 0xFF to the port: setPin and getPin run init() while it is unset, and onPowerOff clears it.
 * setPin also stores each pin's last state in CpcPrefs, and getPinState reads that stored state
 * back without touching the device.
 */
package fr.norvodor.cpcframework.hdkcone;

import android.content.Context;
import android.util.Log;

import com.ftdi.j2xx.D2xxManager;
import com.ftdi.j2xx.FT_Device;

import fr.norvodor.sdk.utils.core.CpcResult;
import fr.norvodor.sdk.utils.core.CpcResult.RESULT;
import fr.norvodor.sdk.utils.helpers.CpcPrefs;

import java.io.IOException;

import static fr.norvodor.sdk.utils.core.CpcResult.RESULT.ALREADY_OPENED;
import static fr.norvodor.sdk.utils.core.CpcResult.RESULT.ERROR;
import static fr.norvodor.sdk.utils.core.CpcResult.RESULT.INVALID_PARAM;
import static fr.norvodor.sdk.utils.core.CpcResult.RESULT.NO_READER_AVAILABLE;
import static fr.norvodor.sdk.utils.core.CpcResult.RESULT.OK;
import static fr.norvodor.sdk.utils.core.CpcResult.RESULT.OPEN_FAIL;

public class UsbGpioExpansionPort {

    public static final String USB_INTENT_FILTER = "com.ftdi.j2xx";

    /**
     * Single-bit masks for the low nibble of the port byte; setGpio and getGpio accept exactly
     * these four values, so a combined mask such as 0x03 returns INVALID_PARAM.
     */
    public static final byte GPIO_1 = 0x01;
    public static final byte GPIO_2 = 0x02;
    public static final byte GPIO_3 = 0x04;
    public static final byte GPIO_4 = 0x08;
    /**
     * setGpio sets the pin's bit when the state is true and clears it when false, so PIN_DOWN sets
     * the bit and PIN_UP clears it.
     */
    public static final boolean PIN_UP = false;
    public static final boolean PIN_DOWN = true;

    private static final String TAG = "UsbGpioExpansionPort";
    private static final String FTDI_DEVICE_DESCRIPTION_EXPANSION_PORT = "FT201";
    /**
     * Shared by every instance and assigned only while still null, so the first Context passed in
     * is the one open() later uses, whatever context a later caller supplies.
     */
    private static Context sContext = null;
    private static CpcPrefs sPrefs = null;
    private D2xxManager.FtDeviceInfoListNode[] mDeviceList = null;
    private D2xxManager mFtD2xx = null;
    private FT_Device mFtDevice = null;
    /**
     * setGpio always overwrites this from the device before changing a bit, so the 0xF0 start
     * value is never written to the port.
     */
    private short gpioSate = 0xF0;
    /**
     * Set by a successful open(); a second open() on the same instance returns ALREADY_OPENED, and
     * close() releases the device only when this is true.
     */
    private boolean isOpen = false;

    //constructor
    private UsbGpioExpansionPort(Context ctx) {
        if (sContext == null) {
            sContext = ctx;
        }

        if (sPrefs == null) {
            sPrefs = new CpcPrefs(ctx);
        }
    }


    /**
     * Synchronized on the class so the lazy creation of sPrefs and the flag write cannot
     * interleave with getInitialized.
     */
    private synchronized static void setInitialized(Context ctx, boolean initialized) {
        if (sPrefs == null) {
            sPrefs = new CpcPrefs(ctx);
        }
        sPrefs.putBoolean("hdk.usb.gpio.initialized", initialized);
    }

    private synchronized static boolean getInitialized(Context ctx) {
        if (sPrefs == null) {
            sPrefs = new CpcPrefs(ctx);
        }
        return sPrefs.getBoolean("hdk.usb.gpio.initialized", false);
    }

    //////////////////////////
    //open connection to the port
    private CpcResult.RESULT open() {
        String mName = "";
        CpcResult.RESULT res = ERROR;

        if (isOpen) {
            return ALREADY_OPENED;
        }

        try {
            mFtD2xx = D2xxManager.getInstance(sContext);
            mFtD2xx.setRequestPermission(true);

            // Find the USB device connected
            int devCount = mFtD2xx.createDeviceInfoList(sContext);

            // With zero devices the array is empty, the loop is skipped, mName stays empty, and
            // the method returns NO_READER_AVAILABLE.
            mDeviceList = new D2xxManager.FtDeviceInfoListNode[devCount];
            mFtD2xx.getDeviceInfoList(devCount, mDeviceList);

            // Check if the device is present
            for (int i = 0; i < devCount; i++) {
                if (mDeviceList[i].description != null) {
                    // Check if the description contains FT201
                    if (mDeviceList[i].description.contains(FTDI_DEVICE_DESCRIPTION_EXPANSION_PORT)) {
                        mName = mDeviceList[i].description;
                        break;
                    }
                }
            }

            // An empty mName means no listed description contained "FT201".
            if (mName.compareTo("") == 0) {
                return NO_READER_AVAILABLE;
            }

            mFtDevice = mFtD2xx.openByDescription(sContext, mName);

            if (mFtDevice == null) {
                return OPEN_FAIL;
            }

            isOpen = true;
            res = OK;

        } catch (D2xxManager.D2xxException e) {
            Log.d(TAG, "FtdiSerialCommunication : END ERROR : getInstance");
            res = ERROR;
        }

        return res;
    }

    /**
     * Same read-modify-write as the Context overload below, except that it leaves the stored pin
     * state in CpcPrefs unchanged.
     */
    @Deprecated
    private CpcResult.RESULT setGpio(byte gpioNumber, boolean state) {
        CpcResult.RESULT result = OK;
        if (gpioNumber != GPIO_1 && gpioNumber != GPIO_2 && gpioNumber != GPIO_3 && gpioNumber != GPIO_4) {
            return INVALID_PARAM;
        }

        // retrieve port states
        gpioSate = (short) mFtDevice.getBitMode();

        // Set the correct port in the BITMASK
        if (state) {
            gpioSate = (short) (gpioSate | gpioNumber);
        } else {
            gpioSate = (short) (gpioSate & ~gpioNumber);
        }

        // Send new states
        if (mFtDevice.setBitMode((byte) gpioSate, D2xxManager.FT_BITMODE_CBUS_BITBANG)) {
            result = OK;
        } else {
            result = ERROR;
        }

        return result;
    }

    /**
     * Reads the live port byte, then changes one bit. For example, a read of 0xFF with GPIO_3
     * (0x04) and state false gives 0xFF & ~0x04 = 0xFB, and that byte is written back. The other
     * pins keep their current levels.
     */
    private CpcResult.RESULT setGpio(Context context, byte gpioNumber, boolean state) {
        CpcResult.RESULT result = OK;
        if (gpioNumber != GPIO_1 && gpioNumber != GPIO_2 && gpioNumber != GPIO_3 && gpioNumber != GPIO_4) {
            return INVALID_PARAM;
        }

        // retrieve port states
        gpioSate = (short) mFtDevice.getBitMode();

        // Set the correct port in the BITMASK
        if (state) {
            gpioSate = (short) (gpioSate | gpioNumber);
        } else {
            gpioSate = (short) (gpioSate & ~gpioNumber);
        }

        // Send new states
        if (mFtDevice.setBitMode((byte) gpioSate, D2xxManager.FT_BITMODE_CBUS_BITBANG)) {
            // The key is the pin mask in decimal ("1", "2", "4" or "8"), stored as 1 or 0. The
            // result of setPowerState becomes the method's result even though the write itself
            // succeeded.
            CpcPrefs prefs = new CpcPrefs(context);
            result = prefs.setPowerState(TAG, String.valueOf(gpioNumber), state ? 1 : 0);

        } else {
            result = ERROR;
        }

        return result;
    }

    //gets gpio state
    //get the port states from the expansion GPIO port
    private CpcResult.RESULT getGpio(byte gpioNumber, boolean state[]) {
        if (state.length < 1) {
            return INVALID_PARAM;
        }

        if (gpioNumber != GPIO_1 && gpioNumber != GPIO_2 && gpioNumber != GPIO_3 && gpioNumber != GPIO_4) {
            return INVALID_PARAM;
        }

        if ((mFtDevice.getBitMode() & gpioNumber) == gpioNumber) {
            state[0] = true;
        } else {
            state[0] = false;
        }

        return OK;
    }


    //get the port state byte
    private byte getBitMode() {
        return mFtDevice.getBitMode();
    }

    //write the port state byte
    private boolean setBitMode(byte mask) {
        return mFtDevice.setBitMode(mask, D2xxManager.FT_BITMODE_CBUS_BITBANG);
    }

    //close the connection to the port
    private void close() {
        if (isOpen) {
            mFtDevice.close();
            mFtD2xx.setRequestPermission(false);
        }
    }

    /**
     * Clearing the flag makes the next setPin, getPin or init call write 0xFF to the whole port
     * again.
     */
    public static void onPowerOff(Context ctx) {
        setInitialized(ctx, false);
    }

    //set a pin in the GPIO States register
    public static CpcResult.RESULT setPin(Context appContext, byte pinNumber, boolean state) {
        CpcResult.RESULT result = ERROR;
        CpcResult.RESULT res = OK;

        if (!getInitialized(appContext)) {
            init(appContext);
        }

        UsbGpioExpansionPort usbGpioDevice = new UsbGpioExpansionPort(appContext);

        res = usbGpioDevice.open();
        if (res == RESULT.OK) {
            res = usbGpioDevice.setGpio(appContext, pinNumber, state);
        } else {
            return res;
        }

        usbGpioDevice.close();
        return res;
    }


    //read a pin in the GPIO States register
    public static CpcResult.RESULT getPin(Context appContext, byte pinNumber, boolean[] state) {
        CpcResult.RESULT result = ERROR;
        CpcResult.RESULT res = OK;

        if (!getInitialized(appContext)) {
            init(appContext);
        }

        if (state == null || state.length < 1) {
            return CpcResult.RESULT.INVALID_PARAM;
        }

        UsbGpioExpansionPort usbGpioDevice = new UsbGpioExpansionPort(appContext);

        res = usbGpioDevice.open();
        if (res == RESULT.OK) {
            res = usbGpioDevice.getGpio(pinNumber, state);
        } else {
            return res;
        }

        usbGpioDevice.close();
        return res;
    }


    // Returns the last stored state of a pin
    public static boolean getPinState(Context context, byte pinNumber) {
        CpcPrefs prefs = new CpcPrefs(context);
        int ret = prefs.getPowerState(TAG, String.valueOf(pinNumber));
        boolean bret;
        if (ret == -1) {
            // Returns true if no value is stored
            bret = true;
        } else {
            bret = (ret == 1);
        }

        return bret;

    }

    // Initialise all pins
    public static RESULT init(Context appContext) {
        CpcResult.RESULT result = CpcResult.RESULT.OK;

        // Initialise the pins just one time
        if (!getInitialized(appContext)) {
            UsbGpioExpansionPort usbGpioDevice = new UsbGpioExpansionPort(appContext);

            result = usbGpioDevice.open();
            if (result == OK) {
                // Set all pins to 1
                if (usbGpioDevice.setBitMode((byte) 0xFF)) {
                    // Set initialized flag
                    setInitialized(appContext, true);
                } else {
                    result = ERROR;
                }
                usbGpioDevice.close();
            } else {
                return result;
            }
        } else {
            Log.d(TAG, "Expansion port is already initialized");
        }
        return result;
    }

    /**
     * Opens the device, reads the whole port byte and closes it; any open failure becomes an
     * IOException with no message.
     */
    private static byte getPort(Context appContext) throws IOException {
        CpcResult.RESULT res = ERROR;

        UsbGpioExpansionPort usbGpioDevice = new UsbGpioExpansionPort(appContext);

        res = usbGpioDevice.open();
        if (res == OK) {
            // Read the port state byte
            byte port = usbGpioDevice.getBitMode();
            usbGpioDevice.close();
            return port;
        } else {
            throw new IOException();
        }
    }

    /**
     * Writes the whole port byte in one call; the boolean returned by setBitMode is not checked.
     */
    private static void setPort(Context appContext, byte port) throws IOException {
        CpcResult.RESULT res = ERROR;

        UsbGpioExpansionPort usbGpioDevice = new UsbGpioExpansionPort(appContext);

        res = usbGpioDevice.open();
        if (res == OK) {
            // Write the port state byte
            usbGpioDevice.setBitMode(port);
            usbGpioDevice.close();
        } else {
            throw new IOException();
        }
    }


    /**
     * This method and the three below each pass the flag to IntentSenderInternal.sendIntent under
     * a fixed per-pin name and do not touch the USB device.
     */
    public static void sendIntentUsbGpio1(Context context, boolean externalGpio1) {

        IntentSenderInternal.sendIntent(context, "EXTERNAL_USB_GPIO_1", externalGpio1);

    }


    public static void sendIntentUsbGpio2(Context context, boolean externalGpio2) {

        IntentSenderInternal.sendIntent(context, "EXTERNAL_USB_GPIO_2", externalGpio2);

    }


    public static void sendIntentUsbGpio3(Context context, boolean externalGpio3) {

        IntentSenderInternal.sendIntent(context, "EXTERNAL_USB_GPIO_3", externalGpio3);

    }


    public static void sendIntentUsbGpio4(Context context, boolean externalGpio4) {

        IntentSenderInternal.sendIntent(context, "EXTERNAL_USB_GPIO_4", externalGpio4);
    }
}
