/*
 * Wraps the reader's serial link, either a plain RS232 channel or an FTDI USB channel that needs
 * Android USB permission. For USB, the constructor registers a receiver, asks for permission and
 * waits briefly, then builds the FTDI communication and an unstarted reader thread. For RS232 the
 * caller must supply the communication through setSerial before connect. connect opens the port
 * and starts the thread, which passes received bytes through the static fireOnDataEvent to the
 * shared listener list, and close stops the thread and closes the port.
 */
package com.valrinor.SerialPort;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.valrinor.RFIDLibrary.CAENRFIDException;
import com.valrinor.RFIDLibrary.CAENRFIDPort;

import event.EventListenerList;

import fr.norvodor.tools.cpcftdiserialcommunication.FtdiSerialCommunication;
import fr.norvodor.tools.serialcommunication.SerialCommunication;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TooManyListenersException;

public class SerialPort {
    private static final String ACTION_USB_PERMISSION = "fr.norvodor.tests.USB_PERMISSION";
    static Iterator<UsbDevice> mDeviceIterator = null;
    static UsbManager mManager = null;
    /**
     * Static list shared by every SerialPort, so a listener added on one instance also receives
     * data from the threads of all other instances.
     */
    protected static EventListenerList listenerList = new EventListenerList();
    CAENRFIDPort mPort;
    protected SerialPortEventThread mSerialEventThread;
    private SerialCommunication mSerialCommunication = null;
    private PendingIntent mPermissionIntent = null;
    /**
     * Set only by the permission broadcast and never reset; connect refuses a USB port while it is
     * false.
     */
    private boolean mAuthorized = false;
    Context mCtx = null;
    private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (SerialPort.ACTION_USB_PERMISSION.equals(action)) {
                synchronized (this) {
                    UsbDevice device = (UsbDevice) intent.getParcelableExtra("device");
                    if (intent.getBooleanExtra("permission", false) && device != null) {
                        SerialPort.this.mAuthorized = true;
                    }
                }
            }
        }
    };

    public SerialPort(Context ctx, CAENRFIDPort port) throws Exception {
        this.mPort = port;
        this.mCtx = ctx;
        // RS232 skips all USB setup, so the communication and the thread stay null until setSerial
        // and connect are called.
        if (this.mPort != CAENRFIDPort.CAENRFID_RS232) {
            this.mPermissionIntent = PendingIntent.getBroadcast(ctx, 0, new Intent(ACTION_USB_PERMISSION), 0);
            IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
            this.mCtx.registerReceiver(this.mUsbReceiver, filter);
            getUsbAuthorization();
            // Wait up to about one second for the user to grant USB permission
            int i = 0;
            while (true) {
                if (this.mAuthorized || i >= 10) {
                    break;
                }
                Thread.sleep(100L);
                i++;
            }
            // Built even when permission never arrived; the missing authorization is reported only
            // later, by connect.
            this.mSerialCommunication = new FtdiSerialCommunication(ctx);
            // Created but not started here, so close can tell from the NEW state that connect
            // never ran.
            this.mSerialEventThread = new SerialPortEventThread(this.mSerialCommunication);
            this.mSerialEventThread.setDaemon(true);
        }
    }

    public String[] getAvailablePort() {
        return this.mSerialCommunication.listDevices();
    }

    public void connect(String name, int baudRate) throws Exception {
        if (this.mPort == CAENRFIDPort.CAENRFID_RS232) {
            // Each RS232 connect builds a fresh thread around the communication given by
            // setSerial.
            this.mSerialEventThread = new SerialPortEventThread(this.mSerialCommunication);
            this.mSerialEventThread.setDaemon(true);
            if (this.mSerialCommunication.openCom(name, baudRate) != 0) {
                throw new Exception("Open connection error");
            }
            this.mSerialEventThread.start();
            return;
        }
        if (!this.mAuthorized) {
            throw new Exception("USB not authorized!");
        }
        if (this.mSerialCommunication.openCom(name, baudRate) != 0) {
            throw new Exception("Open connection error");
        }
        // The USB path reuses the constructor's thread, which Java lets start only once, and
        // raises RTS, which close lowers again.
        this.mSerialCommunication.setRts(true);
        this.mSerialEventThread.start();
    }

    public void addEventListener(SerialPortEventListener listener) throws TooManyListenersException {
        listenerList.add(SerialPortEventListener.class, listener);
    }

    public void removeEventListener(SerialPortEventListener listener) {
        listenerList.remove(SerialPortEventListener.class, listener);
    }

    public static void fireOnDataEvent(SerialPortEvent evt) {
        Object[] listeners = listenerList.getListenerList();
        // Entries alternate between a listener type and a listener, so the loop steps by two and
        // casts the second entry of each pair.
        for (int i = 0; i < listeners.length; i += 2) {
            if (listeners[i] == SerialPortEventListener.class) {
                ((SerialPortEventListener) listeners[i + 1]).onDataEvent(evt);
            }
        }
    }

    public InputStream getInputStream() throws IOException {
        return null;
    }

    public OutputStream getOutputStream() throws IOException {
        return null;
    }

    public void sendData(byte[] data) {
        // Flushes, then sends the whole array; a null array fails when its length is read.
        this.mSerialCommunication.flush();
        this.mSerialCommunication.sendCom(data, data.length);
    }

    public void setSerial(SerialCommunication serialInstance) {
        this.mSerialCommunication = serialInstance;
    }

    public void getUsbAuthorization() {
        // The answer arrives later and asynchronously through mUsbReceiver, which is why the
        // constructor polls mAuthorized after this call.
        mManager = (UsbManager) this.mCtx.getSystemService("usb");
        HashMap<String, UsbDevice> deviceListUsb = mManager.getDeviceList();
        mDeviceIterator = deviceListUsb.values().iterator();
        while (mDeviceIterator.hasNext()) {
            UsbDevice device = mDeviceIterator.next();
            // Permission is requested for every attached device with this product id, not only the
            // first one found.
            if (device.getProductId() == 24577) {
                mManager.requestPermission(device, this.mPermissionIntent);
            }
        }
    }

    public void close() throws CAENRFIDException {
        try {
            // Errors are swallowed because the receiver is registered only for USB ports, and
            // Android throws when asked to unregister a receiver that is not registered.
            this.mCtx.unregisterReceiver(this.mUsbReceiver);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            if (this.mSerialEventThread != null) {
                // A thread that never started needs no shutdown, so only the port is closed.
                if (this.mSerialEventThread.getState().equals(Thread.State.NEW)) {
                    this.mSerialCommunication.closeCom();
                    return;
                }
                try {
                    Thread.sleep(100L);
                } catch (InterruptedException ex2) {
                    ex2.printStackTrace();
                }
                // Closing the port makes isOpened false, which lets the thread's polling loop
                // return; the interrupt is an extra nudge.
                this.mSerialCommunication.closeCom();
                // At most 4000 one-millisecond sleeps, so roughly four seconds before giving up.
                long loop = 4000;
                this.mSerialEventThread.interrupt();
                // Wait for the event thread to stop, up to the timeout
                while (true) {
                    if (loop <= 0) {
                        break;
                    }
                    try {
                        if (!this.mSerialEventThread.isAlive()) {
                            break;
                        }
                        try {
                            Thread.sleep(1L);
                        } catch (InterruptedException ex3) {
                            ex3.printStackTrace();
                        }
                        loop--;
                    } catch (NullPointerException e) {
                        break;
                    }
                }
                if (loop == 0 && !this.mSerialEventThread.getState().equals(Thread.State.TERMINATED)) {
                    this.mSerialEventThread.interrupt();
                }
            }
            // Also reached when there is no thread, for example an RS232 port closed before
            // connect; on the thread path closeCom runs a second time here.
            this.mSerialCommunication.closeCom();
            if (this.mPort != CAENRFIDPort.CAENRFID_RS232) {
                this.mSerialCommunication.setRts(false);
            }
        } catch (Exception ex4) {
            // Any failure, including a null communication, is reported as a busy reader.
            throw new CAENRFIDException("@ Reader Busy");
        }
    }
}
