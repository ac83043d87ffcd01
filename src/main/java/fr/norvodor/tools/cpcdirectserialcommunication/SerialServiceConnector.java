package fr.norvodor.tools.cpcdirectserialcommunication;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import fr.norvodor.sdk.utils.helpers.CpcOs;
import fr.norvodor.service.serial.ISerialCommunicationService;
import fr.norvodor.tools.serialcommunication.OnBindServiceListener;
import fr.norvodor.tools.serialcommunication.SerialCommunication;

/**
 * Forwards each call to the serial service over Binder. The calls are synchronous, so the calling
 * thread waits for the service. A RemoteException becomes -1, false or null, depending on the
 * return type. Only openCom and listDevices check the bound state first. The other calls return
 * the same error value when no service interface is set.
 */
class SerialServiceConnector implements SerialCommunication {

    private static final String TAG = "SerialServiceConnector";
    private static final boolean DEBUG = false;

    private static final String SERVICE_PACKAGE_NAME = "fr.norvodor.service.serial";
    private static final String SERVICE_ACTION_BIND = "fr.norvodor.service.serial.BIND";

    /**
     * Null until onServiceConnected, and cleared again on disconnect.
     */
    private ISerialCommunicationService mISerialCommunicationService;
    private boolean mIsBind = false;
    private OnBindServiceListener mOnBindServiceListener;

    /**
     * Opens a communication with the device
     *
     * @param port  Port name constant value
     * @param brate Baudrate constant value
     *
     * @return 0 once the request is sent, -6 if the service is not bound, -1 on remote error
     */
    @Override
    public int openCom(String port, int brate) {
        int ret;

        try {
            if (mIsBind) {
                // The service's own result is not read. 0 only means the request was delivered.
                mISerialCommunicationService.openCom(port, brate);
                ret = 0;
            } else {
                // -6 for "not bound" keeps this apart from the -1 remote error.
                ret = -6;
            }
        } catch (RemoteException e) {
            Log.d(TAG, "Remote Exception :" + e.getMessage());
            ret = -1;
        }

        return ret;
    }

    /**
     * Closes the current communication port
     */
    @Override
    public void closeCom() {
        if (mISerialCommunicationService == null) return;
        try {
            mISerialCommunicationService.closeCom();
        } catch (RemoteException e) {
            Log.d(TAG, "Remote Exception : " + e.getMessage());
        }
    }

    /**
     * Send bytes to the current communication port
     *
     * @param data         data to send
     * @param length number of bytes to be sent
     *
     * @return On succes, returns the number of written bytes. Otherwise, returns -1
     */
    @Override
    public int sendCom(byte[] data, int length) {
        if (mISerialCommunicationService == null) return -1;
        try {
            // Whatever the service returns is passed through, including its negative codes.
            return mISerialCommunicationService.sendCom(data, length);
        } catch (RemoteException e) {
            Log.d(TAG, "Remote Exception : " + e.getMessage());
            return -1;
        }
    }

    /**
     * Gets bytes received on the currently opened communication port.
     * Returns after a timeOut
     *
     * @param timeOut: time before reading timeout
     * @param len:     buffer size in bytes
     * @param buf      Buffer in which the received data will be put
     *
     * @return On succes, returns the number of read bytes. Otherwise, returns a negative
     * error code
     * @see #openCom(String, int)
     */
    @Override
    public int receiveCom(int timeOut, int len, byte[] buf) {
        if (mISerialCommunicationService == null) return -1;
        try {
            // Timeout handling is done by the service, not here.
            return mISerialCommunicationService.receiveCom(timeOut, len, buf);
        } catch (RemoteException e) {
            Log.d(TAG, "Remote Exception : " + e.getMessage());
            return -1;
        }
    }

    /**
     * Sets or clears Rts
     *
     * @param val rts level to set
     */
    @Override
    public void setRts(boolean val) {
        if (mISerialCommunicationService == null) return;
        try {
            mISerialCommunicationService.setRts(val);
        } catch (RemoteException e) {
            Log.d(TAG, "Remote Exception : " + e.getMessage());
        }
    }

    /**
     * Get cts status.<br>
     * Available only after open.
     *
     * @return true if cts is set, false if not.
     */
    @Override
    public boolean getCts() {
        if (mISerialCommunicationService == null) return false;
        try {
            return mISerialCommunicationService.getCts();
        } catch (RemoteException e) {
            Log.d(TAG, "Remote Exception : " + e.getMessage());
            return false;
        }
    }

    /**
     * Get latency of serial port driver
     *
     * @return <0 if error otherwise time
     */
    @Override
    public byte getLatency() {
        if (mISerialCommunicationService == null) return -1;
        try {
            return mISerialCommunicationService.getLatency();
        } catch (RemoteException e) {
            Log.d(TAG, "Remote Exception : " + e.getMessage());
            // -1 matches the "<0 if error" contract.
            return -1;
        }
    }

    /**
     * sets the latency of serial port driver
     *
     * @param ms latency in milliseconds, 1ms minimum
     * @return True if operation succeeded, else false
     */
    @Override
    public boolean setLatency(byte ms) {
        if (mISerialCommunicationService == null) return false;
        try {
            return mISerialCommunicationService.setLatency(ms);
        } catch (RemoteException e) {
            Log.d(TAG, "Remote Exception : " + e.getMessage());
            return false;
        }
    }

    /**
     * Flush serial communication
     */
    @Override
    public void flush() {
        if (mISerialCommunicationService == null) return;
        try {
            mISerialCommunicationService.flush();
        } catch (RemoteException e) {
            Log.d(TAG, "Remote Exception : " + e.getMessage());
        }
    }

    /**
     * Gets communication state
     *
     * @return true if communication is ON, false else.
     * @see #openCom
     * @see #closeCom
     */
    @SuppressWarnings("unused")
    @Override
    public boolean isOpened() {
        if (mISerialCommunicationService == null) return false;
        try {
            return mISerialCommunicationService.isOpened();
        } catch (RemoteException e) {
            Log.d(TAG, "Remote Exception : " + e.getMessage());
            return false;
        }
    }

    /**
     * Fills device liste
     *
     * @return Every device file, can be null
     */
    @Override
    public String[] listDevices() {
        if (mIsBind) {
            try {
                return mISerialCommunicationService.listDevices();
            } catch (RemoteException e) {
                Log.d(TAG, "Remote Exception : " + e.getMessage());
                // null on a remote error, the same as when not bound.
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Get the buffer real length
     *
     * @return The buffer number of bytes available. <0 if error.
     */
    @Override
    public int getQueueStatus() {
        if (mISerialCommunicationService == null) return -1;
        try {
            return mISerialCommunicationService.getQueueStatus();
        } catch (RemoteException e) {
            Log.d(TAG, "Remote Exception : " + e.getMessage());
            return -1;
        }
    }

    /**
     * Sets Xon/Xoff
     *
     * @param enabled set or not xonxoff
     */
    @Override
    public void setXonXoff(boolean enabled) {
        if (mISerialCommunicationService == null) return;
        try {
            mISerialCommunicationService.setXonXoff(enabled);
        } catch (RemoteException e) {
            Log.d(TAG, "Remote Exception : " + e.getMessage());
        }
    }

    /**
     * Sets or clears RTS/CTS hardware flow control
     *
     * @param enabled set or not
     */
    @Override
    public void setHardwareFlowControl(boolean enabled) {
        if (mISerialCommunicationService == null) return;
        try {
            mISerialCommunicationService.setHardwareFlowControl(enabled);
        } catch (RemoteException e) {
            Log.d(TAG, "Remote Exception : " + e.getMessage());
        }
    }

    /**
     * Connects to the serial service
     *
     * @param ctx Context used to bind the service
     * @return true if the binding request was accepted
     */
    public boolean bind(Context ctx) {
        Log.d(TAG, "Binding to service");

        // BIND_AUTO_CREATE starts the service if needed. The connection arrives later through
        // mConnection. The returned value only tells whether the request was accepted.
        return ctx.bindService(new Intent(SERVICE_ACTION_BIND).setPackage(CpcOs.getServicePackage(ctx, SERVICE_ACTION_BIND)), mConnection,
                Context.BIND_AUTO_CREATE);
    }

    @Override
    public void setOnBindServiceListener(OnBindServiceListener listener) {
        mOnBindServiceListener = listener;
    }

    private final ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            Log.d(TAG, "Service connected");

            // The interface and mIsBind are set before the listener runs, so the listener can use
            // this connector at once. The callback runs on the main thread.
            mISerialCommunicationService = ISerialCommunicationService.Stub.asInterface(service);
            mIsBind = true;

            if (mOnBindServiceListener != null) {
                mOnBindServiceListener.onBindService(true);
            } else {
                // The connection still completes without a listener. Nobody is notified.
                Log.e(TAG, "OnBindServiceListener is NULL");
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            Log.d(TAG, "Service disconnected");

            // Closes while the interface is still set. If the service process died, the call
            // throws DeadObjectException, a RemoteException, which closeCom logs.
            closeCom();

            mISerialCommunicationService = null;

            // From here openCom returns -6 and listDevices returns null until the service connects
            // again.
            mIsBind = false;

            if (mOnBindServiceListener != null) {
                mOnBindServiceListener.onBindService(false);
            }
        }
    };
}
