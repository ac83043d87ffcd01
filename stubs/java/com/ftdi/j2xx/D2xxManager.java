// Stand-in for FTDI's D2xx library for Android (com.ftdi.j2xx): lists the FTDI chips that the
// UsbManager sees and opens them as FT_Device stand-ins. Written from the calls this project makes.
package com.ftdi.j2xx;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class D2xxManager {

    public static final byte FT_BITMODE_CBUS_BITBANG = 0x20;
    public static final byte FT_PURGE_RX = 1;
    public static final byte FT_PURGE_TX = 2;
    public static final short FT_FLOW_NONE = 0x0000;
    public static final short FT_FLOW_RTS_CTS = 0x0100;
    public static final short FT_FLOW_XON_XOFF = 0x0400;

    private static final int FTDI_VID = 0x0403;
    private static D2xxManager sInstance = null;
    /** One chip per USB device name: it keeps its state across open and close */
    private static final Map<String, FT_Device> sChips = new HashMap<>();

    private final List<Integer> mExtraIds = new ArrayList<>();
    private final List<UsbDevice> mDevices = new ArrayList<>();

    public static class D2xxException extends Exception {
        public D2xxException(String msg) {
            super(msg);
        }
    }

    public static class FtDeviceInfoListNode {
        public String description;
    }

    public static class DriverParameters {
    }

    private D2xxManager() {
    }

    public static synchronized D2xxManager getInstance(Context context) throws D2xxException {
        if (context == null) {
            throw new D2xxException("No context");
        }
        if (sInstance == null) {
            sInstance = new D2xxManager();
        }
        return sInstance;
    }

    /** Adds a vendor and product id pair to those taken for FTDI chips */
    public boolean setVIDPID(int vid, int pid) {
        mExtraIds.add((vid << 16) | pid);
        return true;
    }

    /** Nothing to do here: a chip opens when the app holds its USB permission */
    public void setRequestPermission(boolean request) {
    }

    public synchronized int createDeviceInfoList(Context context) {
        mDevices.clear();
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        for (UsbDevice d : manager.getDeviceList().values()) {
            if (d.getVendorId() == FTDI_VID || mExtraIds.contains((d.getVendorId() << 16) | d.getProductId())) {
                mDevices.add(d);
            }
        }
        return mDevices.size();
    }

    public synchronized int getDeviceInfoList(int count, FtDeviceInfoListNode[] list) {
        for (int i = 0; i < count && i < mDevices.size(); i++) {
            list[i] = new FtDeviceInfoListNode();
            list[i].description = mDevices.get(i).getProductName();
        }
        return count;
    }

    /**
     * Opens the plugged chip with that description; null when there is none or the app may not use
     * it (no USB permission)
     */
    public synchronized FT_Device openByDescription(Context context, String description) {
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        createDeviceInfoList(context);
        for (UsbDevice d : mDevices) {
            if (description != null && description.equals(d.getProductName())) {
                if (!manager.hasPermission(d)) {
                    return null;
                }
                FT_Device chip = sChips.get(d.getDeviceName());
                if (chip == null) {
                    chip = new FT_Device();
                    sChips.put(d.getDeviceName(), chip);
                }
                chip.open();
                return chip;
            }
        }
        return null;
    }
}
