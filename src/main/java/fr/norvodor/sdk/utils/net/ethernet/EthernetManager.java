package fr.norvodor.sdk.utils.net.ethernet;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.ethernet.IEthernetManager;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import fr.norvodor.sdk.utils.helpers.CpcOs;
import fr.norvodor.sdk.utils.io.InstanceListener;

/**
 * Thin wrapper over the IEthernetManager binder. The constructor is private, so instances come
 * only from getEthernetManager. Each call catches RemoteException and either logs it or returns a
 * fallback (null, false, 0 or ETHERNET_STATE_UNKNOWN). A caller cannot tell that fallback from a
 * real value of the same kind.
 */
public class EthernetManager {
    public static final String TAG = "EthernetManager";

    /**
     * Data activity directions
     */
    public static final int DATA_ACTIVITY_NONE = 0;
    /**
     * IN and OUT are single bits, so INOUT equals IN | OUT (1 | 2 = 3).
     */
    public static final int DATA_ACTIVITY_IN = 1;
    public static final int DATA_ACTIVITY_OUT = 2;
    public static final int DATA_ACTIVITY_INOUT = 3;

    /**
     * Ethernet disabled state.
     * Public methods are to be used to enable/disable state.
     */
    public static final int ETHERNET_STATE_DISABLED = 1;
    /**
     * Ethernet enabled state.
     * Public methods are to be used to enable/disable state.
     */
    public static final int ETHERNET_STATE_ENABLED = 2;

    /**
     * Used in an Intent to extract the new state and its previous state
     * from the {@link #ETHERNET_STATE_CHANGED_ACTION} broadcast.
     */
    public static final String EXTRA_ETHERNET_STATE = "ETHERNET_state";
    /**
     * The previous Ethernet state.
     *
     * @see #EXTRA_ETHERNET_STATE
     */
    public static final String EXTRA_PREVIOUS_ETHERNET_STATE =
            "previous_ETHERNET_state";

    /**
     * Broadcast intent action indicating that Ethernet state has changed.
     * One extra provides this state as an int.
     * Another extra provides the previous state, if available.
     *
     * @see #EXTRA_ETHERNET_STATE
     * @see #EXTRA_PREVIOUS_ETHERNET_STATE
     */
    public static final String ETHERNET_STATE_CHANGED_ACTION =
            "android.net.ethernet.ETHERNET_STATE_CHANGED";

    /**
     * Broadcast action that carries EXTRA_NETWORK_INFO, EXTRA_LINK_PROPERTIES and
     * EXTRA_LINK_CAPABILITIES.
     */
    public static final String NETWORK_STATE_CHANGED_ACTION =
            "android.net.ethernet.STATE_CHANGE";

    /**
     * Extra used with {@link #NETWORK_STATE_CHANGED_ACTION}
     * This extra gives information about the network interface
     *  {@link android.net.LinkProperties}
     */
    public static final String EXTRA_LINK_PROPERTIES = "linkProperties";

    /**
     * Extra used with {@link #NETWORK_STATE_CHANGED_ACTION}
     * This extra gives information about the network interface
     * {@link android.net.NetworkInfo}
     */
    public static final String EXTRA_NETWORK_INFO = "networkInfo";

    /**
     * Extra used with {@link #NETWORK_STATE_CHANGED_ACTION}
     * This extra gives information about the network interface
     * {@link android.net.LinkCapabilities}
     */
    public static final String EXTRA_LINK_CAPABILITIES = "linkCapabilities";

    /**
     * The only values setConnectMode expects and getConnectMode reports. They are passed to the
     * service unchecked.
     */
    public static final String ETHERNET_CONN_MODE_DHCP = "dhcp";
    public static final String ETHERNET_CONN_MODE_MANUAL = "manual";

    /**
     * Event codes 1 and 2 share values with ETHERNET_STATE_DISABLED and ETHERNET_STATE_ENABLED, so
     * never compare codes from the two groups with each other.
     */
    public static final int EVENT_INTERFACE_CONFIGURATION_SUCCEEDED = 1;
    public static final int EVENT_INTERFACE_CONFIGURATION_FAILED = 2;
    public static final int EVENT_HW_CONNECTED = 3;
    public static final int EVENT_HW_DISCONNECTED = 4;


    /**
     *  Device State
     */
    public static final int ETHERNET_STATE_UNKNOWN = 0;

    /**
     * Scanning Result: the scan completed successfully.
     */
    public static final int ETHERNET_DEVICE_SCAN_RESULT_READY = 0;

    /**
     * Every public method delegates here. Once the service has disconnected, calls fail with
     * RemoteException and the fallback value is returned.
     */
    final IEthernetManager mService;
    /**
     * The binding that made this manager; dispose releases it.
     */
    final ServiceConnection mConnection;

    /**
     * Create a new EthernetManager instance.
     *
     * @param service    the interface from the EthernetService
     * @param connection the binding to the EthernetService
     */
    private EthernetManager(IEthernetManager service, ServiceConnection connection) {
        Log.d(TAG, "Init Ethernet Manager, service: " + service);
        mService = service;
        mConnection = connection;
    }

    /**
     * Call this function to unbind the service properly
     *
     * @param context the Context given to getEthernetManager
     */
    public void dispose(Context context) {
        context.unbindService(mConnection);
    }

    /**
     * Get EthernetManager Asynchronously
     *
     * @param context  Android Context needed for bind service
     * @param listener Listener called @ EthernetManager Ready or Disposed
     * @return result of the service binding
     */
    public static boolean getEthernetManager(Context context,
                                             InstanceListener<EthernetManager> listener) {
        // setPackage makes the intent explicit, and since Android 5.0 bindService rejects implicit
        // service intents.
        Intent intent = new Intent("fr.norvodor.intent.action.ETHERNET_SERVICE");
        intent.setPackage(CpcOs.getSystemServicePackage(context));

        // A true result only means binding has begun. The manager arrives later through
        // listener.onCreated. If this returns false, the listener is never called. Each call
        // registers a new connection, which the manager's dispose releases.
        return context.bindService(intent, new EthServiceConnection(listener), Context.BIND_AUTO_CREATE);
    }

    /**
     * Check if Ethernet manager is configured
     *
     * @return true if configured, false otherwise if any error occurs
     */
    public boolean isConfigured() {
        try {
            // False here covers both "not configured" and "service unreachable".
            return mService.isConfigured();
        } catch (RemoteException e) {
            Log.d(TAG, "Can not check eth config state");
            return false;
        }

    }

    /**
     * Get ethernet connection mode [ETHERNET_CONN_MODE_MANUAL|ETHERNET_CONN_MODE_DHCP]
     *
     * @return the connection mode, null if any error happens
     */
    public String getConnectMode() {
        try {
            return mService.getConnectMode();
        } catch (RemoteException e) {
            return null;
        }
    }

    /**
     * Set connection mode
     *
     * @param mode must be  ETHERNET_CONN_MODE_MANUAL or ETHERNET_CONN_MODE_DHCP
     */
    public void setConnectMode(String mode) {
        try {
            mService.setConnectMode(mode);
        } catch (RemoteException e) {
            Log.d(TAG, "Can not set new ConnectMode");
        }
    }

    /**
     * get the interface name
     *
     * @return Interface name
     */
    public String getIfName() {
        try {
            return mService.getIfName();
        } catch (RemoteException e) {
            return null;
        }
    }

    /**
     * set the interface name
     *
     * @param ifName Interface name
     */
    public void setIfName(String ifName) {
        try {
            mService.setIfName(ifName);
        } catch (RemoteException e) {
            Log.d(TAG, "Can not set new setIfName");
        }
    }

    /**
     * get IP ADDRESS
     *
     * @return ip address
     */
    public String getIpAddress() {
        try {
            return mService.getIpAddress();
        } catch (RemoteException e) {
            return null;
        }
    }

    /**
     * set ip address
     *
     * @param ip ip address
     */
    public void setIpAddress(String ip) {
        try {
            mService.setIpAddress(ip);
        } catch (RemoteException e) {
            Log.d(TAG, "Can not set new setIpAddress");
        }
    }

    /**
     * get the route addr
     *
     * @return route address
     */
    public String getRouteAddr() {
        try {
            return mService.getRouteAddr();
        } catch (RemoteException e) {
            return null;
        }
    }

    /**
     * set the route address
     *
     * @param route route address
     */
    public void setRouteAddr(String route) {
        try {
            mService.setRouteAddr(route);
        } catch (RemoteException e) {
            Log.d(TAG, "Can not set new setRouteAddr");
        }
    }

    /**
     * get the net mask
     *
     * @return the net mask
     */
    public String getNetMask() {
        try {
            return mService.getNetMask();
        } catch (RemoteException e) {
            return null;
        }
    }

    /**
     * set the net mask
     *
     * @param ip the mask to set
     */
    public void setNetMask(String ip) {
        try {
            mService.setNetMask(ip);
        } catch (RemoteException e) {
            Log.d(TAG, "Can not set new setNetMask");
        }
    }

    /**
     * get the dns1
     *
     * @return dns1
     */
    public String getDns1Addr() {
        try {
            return mService.getDns1Addr();
        } catch (RemoteException e) {
            return null;
        }
    }

    /**
     * set the dns1
     *
     * @param dns1 to set
     */
    public void setDns1Addr(String dns1) {
        try {
            mService.setDns1Addr(dns1);
        } catch (RemoteException e) {
            Log.d(TAG, "Can not set new setDns1Addr");
        }
    }

    /**
     * @return dns2
     */
    public String getDns2Addr() {
        try {
            return mService.getDns2Addr();
        } catch (RemoteException e) {
            return null;
        }
    }

    /**
     * @param dns2 to set
     */
    public void setDns2Addr(String dns2) {
        try {
            mService.setDns2Addr(dns2);
        } catch (RemoteException e) {
            Log.d(TAG, "Can not set new setDns2Addr");
        }
    }

    /**
     * Update Dev Info
     */
    public void updateDevInfo() {
        try {
            mService.updateDevInfo();
        } catch (RemoteException e) {
            Log.d(TAG, "Can not update ethernet device info");
        }
    }

    /**
     * Return a List of the names of all ethernet devices on the system that
     * are available for configuration.
     */
    public String[] getDeviceNameList() {
        try {
            return mService.getDeviceNameList();
        } catch (RemoteException e) {
            return null;
        }
    }


    /**
     * enable the ethernet in usage.
     *
     * @param enable enable the device if true, disable it if false
     */
    public void setEnabled(boolean enable) {
        try {
            // Maps true to ETHERNET_STATE_ENABLED (2) and false to ETHERNET_STATE_DISABLED (1).
            mService.setState(enable ? ETHERNET_STATE_ENABLED : ETHERNET_STATE_DISABLED);
        } catch (RemoteException e) {
            Log.d(TAG, "Can not set new state");
        }
    }

    /**
     * State of the Ethernet connection.
     * Will be one of
     * {@link #ETHERNET_STATE_DISABLED},
     * {@link #ETHERNET_STATE_ENABLED},
     * {@link #ETHERNET_STATE_UNKNOWN}
     */
    public int getState() {
        try {
            return mService.getState();
        } catch (RemoteException e) {
            // ETHERNET_STATE_UNKNOWN (0) is returned when the service cannot be reached. Callers
            // therefore cannot treat 0 as a state the service reported.
            return ETHERNET_STATE_UNKNOWN;
        }
    }

    /**
     * total interface
     *
     * @return number of interface possible
     */
    public int getTotalInterface() {
        try {
            return mService.getTotalInterface();
        } catch (RemoteException e) {
            // A result of 0 may mean no interfaces or a failed call.
            return 0;
        }
    }

    /**
     * Default configuration: DHCP mode
     */
    public void setDefaultConf() {
        try {
            // This goes through the service's setMode rather than setConnectMode. A failure is
            // dropped without the log line the other setters write.
            mService.setMode(ETHERNET_CONN_MODE_DHCP);
        } catch (RemoteException e) {
        }
    }



    /**
     * @return get the proxy mode
     */
    public String getProxyMode() {
        try {
            return mService.getProxyMode();
        } catch (RemoteException e) {
            return null;
        }
    }

    /**
     * set proxy mode
     *
     * @param mode proxy mode
     */
    public void setProxyMode(String mode) {
        try {
            mService.setProxyMode(mode);
        } catch (RemoteException e) {
            Log.d(TAG, "Can not set new ProxyMode");
        }
    }

    /**
     * get Proxy host
     *
     * @return proxyhost
     */
    public String getProxyHost() {
        try {
            return mService.getProxyHost();
        } catch (RemoteException e) {
            return null;
        }
    }

    /**
     * get proxy port
     *
     * @return proxy port
     */
    public String getProxyPort() {
        try {
            return mService.getProxyPort();
        } catch (RemoteException e) {
            return null;
        }
    }

    /**
     * get ethernet proxy exclude list
     *
     * @return proxy exclude list
     */
    public String getProxyEl() {
        try {
            return mService.getProxyEl();
        } catch (RemoteException e) {
            return null;
        }
    }

    /**
     * update proxy
     *
     * @param host proxy host
     * @param port proxy port
     * @param el   proxy exclude list
     */
    public void updateProxyInfo(String host, String port, String el) {
        try {
            // Host, port and exclude list are sent together in one call. There are no separate
            // setters.
            mService.updateProxyInfo(host, port, el);
        } catch (RemoteException e) {
            Log.d(TAG, "Can not update ethernet Proxy info");
        }
    }

    /**
     * The EthServiceConnection class is used to monitor the connection state for
     * the EthernetService.
     */
    private static class EthServiceConnection implements ServiceConnection {

        /**
         * When true, every connect and disconnect is logged.
         */
        private static final boolean DEBUG = true;
        private final InstanceListener<EthernetManager> listener;
        /**
         * Kept so that onServiceDisconnected hands onDisposed the same instance that onCreated
         * received.
         */
        private EthernetManager manager = null;

        private EthServiceConnection(InstanceListener<EthernetManager> listener) {
            this.listener = listener;
        }

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            if (DEBUG) Log.d(TAG, "onServiceConnected");
            // A new manager is built on every connection, so after a reconnect the listener
            // receives a fresh instance. The old one's calls only return fallbacks.
            manager = new EthernetManager(IEthernetManager.Stub.asInterface(service), this);
            listener.onCreated(manager);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            if (DEBUG) Log.d(TAG, "onServiceDisconnected");
            // Because the binding used BIND_AUTO_CREATE, the framework may call onServiceConnected
            // again when the service restarts.
            listener.onDisposed(manager);
        }
    }
}
