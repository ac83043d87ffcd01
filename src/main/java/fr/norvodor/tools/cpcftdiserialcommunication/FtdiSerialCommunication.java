/*
 * Implements the SerialCommunication contract on an FTDI USB device through the D2xx library. The
 * constructor obtains the D2xx manager. listDevices enumerates attached devices and returns their
 * descriptions, and openCom opens one of them by that description, sets its baud rate and purges
 * its buffers. Every I/O and line-control method acts only while a device is held and open, and
 * otherwise returns -1, false or 0, or does nothing. Failures are reported as codes: -2 when
 * opening fails, -1 when the port is closed or a write is short, and -3 when a read times out
 * empty.
 */
package fr.norvodor.tools.cpcftdiserialcommunication;

import android.content.Context;

import com.ftdi.j2xx.D2xxManager;
import com.ftdi.j2xx.FT_Device;

import fr.norvodor.tools.serialcommunication.OnBindServiceListener;
import fr.norvodor.tools.serialcommunication.SerialCommunication;

/**
 * Serial communication over an FTDI USB device, using the FTDI D2xx library.
 */
public class FtdiSerialCommunication implements SerialCommunication {
    public static final int FTDIPID = 0x6015;
    public static final String USB_INTENT_FILTER = "com.ftdi.j2xx";
    private static final String TAG = FtdiSerialCommunication.class.getSimpleName();
    private final boolean DEBUG = false;
    /**
     * Rebuilt with a fresh array on each listDevices call that finds at least one device.
     */
    private D2xxManager.FtDeviceInfoListNode[] mDeviceList = null;
    /**
     * Stays null if getInstance threw, which makes openCom return -2 and listDevices return null.
     */
    private D2xxManager mFtD2xx = null;
    /**
     * Set by openCom. closeCom closes it but keeps the reference, so the other methods test isOpen
     * as well as null.
     */
    private FT_Device mFtDevice = null;
    private Context mContext = null;
    private D2xxManager.DriverParameters mD2xxDrvParameter;

    /**
     * Constructor.
     *
     * @param ctx Application context
     */
    public FtdiSerialCommunication(Context ctx) {

        if (mContext == null) {
            mContext = ctx;
        }
        if (mD2xxDrvParameter == null) {
            mD2xxDrvParameter = new D2xxManager.DriverParameters();
        }

        try {
            mFtD2xx = D2xxManager.getInstance(mContext);
        } catch (D2xxManager.D2xxException ex) {
            return;
        }
        // Whether or not the library accepts this VID/PID pair, the manager obtained above is
        // kept.
        if (!mFtD2xx.setVIDPID(0x0403, 0xada1)) {
            return;
        }
    }


    @Override
    public int openCom(String name, int baudRate) {

        if (mFtD2xx == null) {
            return -2;
        }
        // The name must match a device description as returned by listDevices. A failed open
        // stores null, dropping any earlier handle.
        mFtDevice = mFtD2xx.openByDescription(mContext, name);
        if (mFtDevice != null) {
            mFtDevice.setBaudRate(baudRate);
            // Purging right after opening discards bytes queued before the port was opened.
            flush();
            return 0;
        } else {
            return -2;
        }
    }

    @Override
    public void closeCom() {
        try {
            if (mFtDevice != null) {
                if (mFtDevice.isOpen()) {
                    mFtDevice.close();
                }
            }
        } catch (UnsupportedOperationException e) {
            // Closing is not supported by this device; ignore.
        }

    }

    @Override
    public int sendCom(byte[] bufIn, int lnIn) {
        if ((mFtDevice != null) && mFtDevice.isOpen()) {
            // Success requires the whole length to be written. For example, lnIn 8 with 5 bytes
            // written returns -1, and nothing is retried.
            int bytes = mFtDevice.write(bufIn, lnIn);
            String strDebug = "";
            for (int i = 0; i < lnIn; i++) {
                strDebug = strDebug + String.format("%02X", bufIn[i]);
            }
            if (bytes == lnIn) {
                return bytes;
            }
        }

        return -1;

    }

    @Override
    public int receiveCom(int timeout, int len, byte[] buf) {
        if ((mFtDevice != null) && mFtDevice.isOpen()) {
            // A positive count may be smaller than len. Zero is mapped to -3 so callers can tell a
            // timeout from a closed port (-1).
            int bytesRead = mFtDevice.read(buf, len, timeout);
            if (bytesRead == 0) {
                // Nothing was read before the timeout expired
                return -3;
            } else {
                return bytesRead;
            }
        }

        return -1;
    }

    @Override
    public void setRts(boolean state) {
        if ((mFtDevice != null) && mFtDevice.isOpen()) {
            if (state) {
                mFtDevice.setRts();
            } else {
                mFtDevice.clrRts();
            }
        }
    }

    @Override
    public boolean setLatency(byte latency) {
        Boolean result = false;

        if ((mFtDevice != null) && mFtDevice.isOpen()) {
            // Masking reads the byte as unsigned, so (byte) -1 counts as 255 and is accepted,
            // while 0 is rejected.
            if ((latency & 0xFF) > 0 && (latency & 0xFF) < 256) {
                result = mFtDevice.setLatencyTimer(latency);
            }
        }

        return result;
    }

    @Override
    public byte getLatency() {
        // Returns 0 when the port is closed, a value setLatency never accepts.
        byte latency = 0;
        if ((mFtDevice != null) && mFtDevice.isOpen()) {
            latency = mFtDevice.getLatencyTimer();
        }

        return latency;
    }

    @Override
    public void flush() {
        if ((mFtDevice != null) && mFtDevice.isOpen()) {
            mFtDevice.purge(D2xxManager.FT_PURGE_RX);
            mFtDevice.purge(D2xxManager.FT_PURGE_TX);
        }
    }

    @Override
    public synchronized boolean isOpened() {
        boolean bResult = false;

        if (mFtDevice == null) {
            bResult = false;
        } else {
            // Becomes false after closeCom, because the closed handle is still held.
            bResult = mFtDevice.isOpen();
        }

        return bResult;
    }

    @Override
    public String[] listDevices() {
        int devCount;
        if (mFtD2xx == null) {
            return null;
        }
        devCount = mFtD2xx.createDeviceInfoList(mContext);
        // No devices yields null rather than an empty array.
        if (devCount != 0) {
            mDeviceList = new D2xxManager.FtDeviceInfoListNode[devCount];
            mFtD2xx.getDeviceInfoList(devCount, mDeviceList);
            String[] deviceList = new String[mDeviceList.length];
            for (int i = 0; i < devCount; i++) {
                deviceList[i] = mDeviceList[i].description;
            }
            return deviceList;
        } else {
            return null;
        }

    }

    @Override
    public boolean getCts() {
        boolean cts = false;
        if ((mFtDevice != null) && mFtDevice.isOpen()) {
            short modemStatus = mFtDevice.getModemStatus();
            // Bit 0x10 of the modem status word is read as the CTS line state.
            cts = ((modemStatus & 0x00000010) == 0x00000010);
        }

        return cts;
    }

    @Override
    public int getQueueStatus() {
        int availableBytes = 0;
        if ((mFtDevice != null) && mFtDevice.isOpen()) {
            availableBytes = mFtDevice.getQueueStatus();
        }

        return availableBytes;
    }

    @Override
    public void setXonXoff(boolean enabled) {
        if ((mFtDevice != null) && mFtDevice.isOpen()) {
            if (enabled) {
               // 0x11 and 0x13 are passed as the XON and XOFF characters. Disabling sets
               // FT_FLOW_NONE, which also cancels RTS/CTS flow control, since both methods share
               // setFlowControl.
               mFtDevice.setFlowControl(D2xxManager.FT_FLOW_XON_XOFF, (byte) 0x11, (byte) 0x13);
            } else {
                mFtDevice.setFlowControl(D2xxManager.FT_FLOW_NONE, (byte) 0x00, (byte) 0x00);
            }
        }
    }

    @Override
    public void setHardwareFlowControl(boolean enabled) {
        if ((mFtDevice != null) && mFtDevice.isOpen()) {
            if (enabled) {
                // RTS/CTS mode ignores the XON/XOFF characters, so zeros are passed.
                mFtDevice.setFlowControl(D2xxManager.FT_FLOW_RTS_CTS, (byte) 0x00, (byte) 0x00);
            } else {
                mFtDevice.setFlowControl(D2xxManager.FT_FLOW_NONE, (byte) 0x00, (byte) 0x00);
            }
        }
    }

    @Override
    public void setOnBindServiceListener(OnBindServiceListener listener) {
        // Always throws, because no bind-service listener applies to this implementation.
        throw new UnsupportedOperationException("Not supported fro FTDI");
    }
}
