// Stand-in for the AIDL interface of the vendor framework's Ethernet service (not AOSP's
// android.net.IEthernetManager). Its Stub serves callers in the same process only.
package android.net.ethernet;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IEthernetManager extends IInterface {

    boolean isConfigured() throws RemoteException;

    String getConnectMode() throws RemoteException;

    void setConnectMode(String mode) throws RemoteException;

    String getIfName() throws RemoteException;

    void setIfName(String ifName) throws RemoteException;

    String getIpAddress() throws RemoteException;

    void setIpAddress(String ip) throws RemoteException;

    String getRouteAddr() throws RemoteException;

    void setRouteAddr(String route) throws RemoteException;

    String getNetMask() throws RemoteException;

    void setNetMask(String mask) throws RemoteException;

    String getDns1Addr() throws RemoteException;

    void setDns1Addr(String dns) throws RemoteException;

    String getDns2Addr() throws RemoteException;

    void setDns2Addr(String dns) throws RemoteException;

    void updateDevInfo() throws RemoteException;

    String[] getDeviceNameList() throws RemoteException;

    void setState(int state) throws RemoteException;

    int getState() throws RemoteException;

    int getTotalInterface() throws RemoteException;

    void setMode(String mode) throws RemoteException;

    String getProxyMode() throws RemoteException;

    void setProxyMode(String mode) throws RemoteException;

    String getProxyHost() throws RemoteException;

    String getProxyPort() throws RemoteException;

    String getProxyEl() throws RemoteException;

    void updateProxyInfo(String host, String port, String exclusionList) throws RemoteException;

    abstract class Stub extends Binder implements IEthernetManager {
        private static final String DESCRIPTOR = "android.net.ethernet.IEthernetManager";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IEthernetManager asInterface(IBinder binder) {
            // A binder from another process yields null here, whereas generated AIDL code would
            // wrap it in a proxy.
            return binder == null ? null : (IEthernetManager) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
