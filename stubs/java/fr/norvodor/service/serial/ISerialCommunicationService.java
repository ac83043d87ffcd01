// Stand-in for the AIDL interface of the device's serial service. Its Stub serves callers in the
// same process only (no Binder transactions are marshalled).
package fr.norvodor.service.serial;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface ISerialCommunicationService extends IInterface {

    int openCom(String port, int baudRate) throws RemoteException;

    void closeCom() throws RemoteException;

    int sendCom(byte[] data, int length) throws RemoteException;

    int receiveCom(int timeoutMs, int length, byte[] buf) throws RemoteException;

    void setRts(boolean set) throws RemoteException;

    boolean getCts() throws RemoteException;

    byte getLatency() throws RemoteException;

    boolean setLatency(byte ms) throws RemoteException;

    void flush() throws RemoteException;

    boolean isOpened() throws RemoteException;

    String[] listDevices() throws RemoteException;

    int getQueueStatus() throws RemoteException;

    void setXonXoff(boolean enabled) throws RemoteException;

    void setHardwareFlowControl(boolean enabled) throws RemoteException;

    abstract class Stub extends Binder implements ISerialCommunicationService {
        private static final String DESCRIPTOR = "fr.norvodor.service.serial.ISerialCommunicationService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * A binder from another process has no local interface, so this stub returns null for it,
         * unlike an AIDL-generated Stub, which wraps such a binder in a proxy.
         */
        public static ISerialCommunicationService asInterface(IBinder binder) {
            return binder == null ? null : (ISerialCommunicationService) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
