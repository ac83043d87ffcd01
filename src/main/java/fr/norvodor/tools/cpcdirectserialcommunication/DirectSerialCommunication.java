package fr.norvodor.tools.cpcdirectserialcommunication;

import android.os.SystemClock;
import android.util.Log;

import android_serialport_api.SerialPort;
import android_serialport_api.SerialPortFinder;

import fr.norvodor.sdk.utils.core.CpcBytes;
import fr.norvodor.tools.serialcommunication.OnBindServiceListener;
import fr.norvodor.tools.serialcommunication.SerialCommunication;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Opens the port in this process through SerialPort. Methods that use the port or its streams need
 * a successful openCom first. listDevices, isOpened, setLatency and getLatency do not.
 */
public class DirectSerialCommunication implements SerialCommunication {

    private static final String TAG = "DirectSerial";
    private final boolean DEBUG = true;
    private SerialPort mSerialPort;
    private InputStream mInputStream;
    private OutputStream mOutputStream;
    private boolean mIsOpened = false;

    /**
     * Opens a communication channel with the device
     *
     * @param portName Name of the port you want to access (Example: COM1, S2,
     * TTYUSB0...)
     * @param brate    Speed of the communication (Example: 9600, 115200...)
     *
     * @return 0 on success, -4 on security error, -5 on I/O error
     */
    @Override
    public int openCom(String portName, int brate) {
        if (DEBUG) {
            Log.d(TAG, "openCom(" + portName + ", " + Integer.toString(brate) + ") : START");
        }
        SerialPort port;
        try {
            // If the open fails, the previous port, streams and mIsOpened are left as they were.
            port = new SerialPort(new File(portName), brate, 0);
        } catch (SecurityException e) {
            if (DEBUG) {
                Log.d(TAG, "openCom() : END ERROR : SecurityException");
            }
            return -4;
        } catch (IOException e) {
            if (DEBUG) {
                Log.d(TAG, "openCom() : END ERROR : IOException");
            }
            return -5;
        }

        if (mSerialPort != null && mIsOpened) {
            mSerialPort.close();
        }
        mSerialPort = port;
        // mIsOpened is set last, so it is true only once both streams exist.
        mOutputStream = mSerialPort.getOutputStream();
        mInputStream = mSerialPort.getInputStream();
        mIsOpened = true;

        if (DEBUG) {
            Log.d(TAG, "openCom() : END OK");
        }
        return 0;
    }

    /**
     * Closes the current communication port
     */
    @Override
    public void closeCom() {
        if (DEBUG) {
            Log.d(TAG, "closeCom() : START");
        }
        if (mSerialPort != null) {
            if (mIsOpened) {
                mSerialPort.close();
                mIsOpened = false;
                if (DEBUG) {
                    Log.d(TAG, "closeCom() : CLOSE OK");
                }
            } else {
                if (DEBUG) {
                    Log.d(TAG, "closeCom() : PORT NOT OPEN");
                }
            }
        }
        // Cleared in every case, so closing twice is harmless and isOpened reports false
        // afterwards.
        mIsOpened = false;
        if (DEBUG) {
            Log.d(TAG, "closeCom() : END OK");
        }
    }

    /**
     * Send bytes to the current communication port
     *
     * @param data    data to send
     * @param lengthIn: number of bytes to be sent
     *
     * @return On succes, returns the number of written bytes. Otherwise, returns -1
     */
    @Override
    public int sendCom(byte[] data, int lengthIn) {
        if (DEBUG) {
            Log.d(TAG, "sendCom(...) : START");
        }
        try {
            // lengthIn bytes are taken from offset 0 and must not exceed data.length. On success
            // lengthIn is returned as is.
            mOutputStream.write(data, 0, lengthIn);
        } catch (IOException e) {
            e.printStackTrace();
            if (DEBUG) {
                Log.d(TAG, "sendCom(...) : END ERROR : ERROR_FAIL");
            }
            return -1;
        }
        if (DEBUG) {
            Log.d(TAG, "sendCom(...) : END OK");
        }
        return lengthIn;
    }

    /**
     * Gets a byte detected on the currently opened communication port.
     * Returns after a timeOut
     *
     * @param timeOut: time before reading timeout (in ms)
     * @param lng:     buffer size in bytes
     * @param data:    Buffer in which the received data will be put
     *
     * @return On succes, returns the number of read bytes, -3 if a timeout occured
     */
    @Override
    public int receiveCom(int timeOut, int lng, byte[] data) {
        if (DEBUG) {
            Log.d(TAG, "ReceiveCOM(...) : START");
        }

        int bytesRead = 0;
        long start = SystemClock.uptimeMillis();
        long now = SystemClock.uptimeMillis();
        // Polls about every millisecond until one read returns something or more than timeOut ms
        // have passed since start. One call can return fewer than lng bytes. A read that returns
        // -1 also ends the loop, and -1 is returned.
        while (!(bytesRead != 0 || now - start > timeOut)) {
            try {
                // Reads only when bytes are already available, so the read does not block past the
                // timeout. A -1 from getQueueStatus also skips the read.
                if (this.getQueueStatus() > 0) {
                    bytesRead = mInputStream.read(data, 0, lng);
                }
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    // The interrupt is consumed here and polling continues.
                    e.printStackTrace();
                }
            } catch (IOException e) {
                // I/O errors are logged and polling goes on until data or timeout.
                e.printStackTrace();
            }
            now = SystemClock.uptimeMillis();
        }
        // -3 is returned and pending input is discarded only when no read returned anything
        // before the clock passed timeOut.
        if (bytesRead == 0 && now - start > timeOut) {
            if (DEBUG) {
                Log.d(TAG, "ReceiveCOM(...) : END ERROR : ERROR_TIMEOUT");
            }
            this.flush();
            return -3;
        }
        if (DEBUG) {
            Log.d(TAG, "ReceiveCOM(...) : END OK");
            Log.d(TAG, "ReceiveCOM : " + bytesRead);
            // Logs the whole buffer, not only the bytesRead bytes.
            Log.d(TAG, "ReceiveCOM Read: " + CpcBytes.byteArrayToString(data));
        }
        return bytesRead;
    }

    /**
     * Sets or clears RTS line. Available only after open
     *
     * @param isSet set or not the rts line
     */
    @Override
    public void setRts(boolean isSet) {
        if (DEBUG) {
            Log.d(TAG, "setRts : START");
        }
        mSerialPort.setRts(isSet);
        if (DEBUG) {
            Log.d(TAG, "setRts : END OK");
        }
    }

    /**
     * Flush serial communication
     */
    @Override
    public void flush() {
        if (DEBUG) {
            Log.d(TAG, "flush : START");
        }
        try {
            mOutputStream.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            // Discards only what is available at this moment, with a single read. Bytes arriving
            // later stay queued.
            int len = mInputStream.available();
            if (len > 0) {
                byte[] temp = new byte[len];
                mInputStream.read(temp, 0, len);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (DEBUG) {
            Log.d(TAG, "flush : END OK");
        }
    }

    /**
     * Returns the state of the communication
     *
     * @return {@code true} if communication is ON, {@code false} else.
     * @see #openCom(String, int)
     * @see #closeCom()
     */
    @SuppressWarnings("unused")
    @Override
    public synchronized boolean isOpened() {
        return mIsOpened;
    }

    /**
     * Lists the serial devices found
     *
     * @return Every device file, can be null
     */
    @Override
    public String[] listDevices() {
        if (DEBUG) {
            Log.d(TAG, "listDevices : START");
        }
        SerialPortFinder spf = new SerialPortFinder();
        // May be null.
        String[] ret = spf.getAllDevices();
        if (DEBUG) {
            Log.d(TAG, "listDevices : END OK");
        }
        return ret;
    }

    /**
     * Get cts status.<br>
     * Available only after open.
     *
     * @return true if cts is set, false if not.
     */
    @Override
    public boolean getCts() {
        if (DEBUG) {
            Log.d(TAG, "getCts : START");
        }
        boolean ret = mSerialPort.getCts();
        if (DEBUG) {
            Log.d(TAG, "getCts : END OK");
        }
        return ret;
    }

    /**
     * Get the buffer real length
     *
     * @return The buffer number of bytes available. <0 if error.
     */
    @Override
    public int getQueueStatus() {
        try {
            return mInputStream.available();
        } catch (IOException e) {
            if (DEBUG) {
                Log.d(TAG, "getQueueStatus() : END ERROR : ERROR_FAIL");
            }
            // receiveCom treats this -1 like an empty queue and keeps polling.
            return -1;
        }
    }

    /**
     * Sets or clears Xon/Xoff
     *
     * @param enabled set or not the xonxoff
     */
    @Override
    public void setXonXoff(boolean enabled) {
        if (DEBUG) {
            int testEnabled = enabled ? 1 : 0;
            Log.d(TAG, "setXonXoff : START with " + testEnabled + ".");
        }

        mSerialPort.setXonXoff(enabled);

        if (DEBUG) {
            Log.d(TAG, "setXonXoff : END OK");
        }
    }

    /**
     * Sets or clears RTS/CTS hardware flow control
     *
     * @param enabled set or not
     */
    @Override
    public void setHardwareFlowControl(boolean enabled) {
        if (DEBUG) {
            Log.d(TAG, "setHardwareFlowControl : START");
        }

        mSerialPort.setHardwareFlowControl(enabled);

        if (DEBUG) {
            Log.d(TAG, "setHardwareFlowControl : END OK");
        }
    }

    @SuppressWarnings("unused")
    @Override
    public void setOnBindServiceListener(OnBindServiceListener listener) {
        // SerialFactory only sets a bind listener on the service-backed connector, never on this
        // class.
        throw new UnsupportedOperationException("Not supported");
    }

    /**
     * Sets the latency of serial port driver. Not supported here.
     *
     * @param ms latency in milliseconds, 1ms minimum
     * @return always false
     */
    @SuppressWarnings("unused")
    @Override
    public boolean setLatency(byte ms) {
        // Latency is not supported by the direct port.
        return false;
    }

    /**
     * Get the latency of serial port driver
     *
     * @return <0 if error or time
     */
    @SuppressWarnings("unused")
    @Override
    public byte getLatency() {
        return 0;  // 0ms, not supported
    }

}
