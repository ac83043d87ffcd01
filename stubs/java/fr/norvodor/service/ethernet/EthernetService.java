// Stand-in for the device's Ethernet service: one interface, eth0, whose configuration keeps what
// is set on it.
package fr.norvodor.service.ethernet;

import android.app.Service;
import android.content.Intent;
import android.net.ethernet.IEthernetManager;
import android.os.IBinder;

import java.util.HashMap;
import java.util.Map;

public class EthernetService extends Service {

    private static final String[] DEVICES = {"eth0"};

    private final Map<String, String> mConf = new HashMap<>();
    private int mState = 1;

    private final IEthernetManager.Stub mBinder = new IEthernetManager.Stub() {
        @Override
        public boolean isConfigured() {
            return mConf.containsKey("mode");
        }

        @Override
        public String getConnectMode() {
            return mConf.get("mode");
        }

        @Override
        public void setConnectMode(String mode) {
            mConf.put("mode", mode);
        }

        @Override
        public String getIfName() {
            return mConf.containsKey("if") ? mConf.get("if") : DEVICES[0];
        }

        @Override
        public void setIfName(String ifName) {
            mConf.put("if", ifName);
        }

        @Override
        public String getIpAddress() {
            return mConf.get("ip");
        }

        @Override
        public void setIpAddress(String ip) {
            mConf.put("ip", ip);
        }

        @Override
        public String getRouteAddr() {
            return mConf.get("route");
        }

        @Override
        public void setRouteAddr(String route) {
            mConf.put("route", route);
        }

        @Override
        public String getNetMask() {
            return mConf.get("mask");
        }

        @Override
        public void setNetMask(String mask) {
            mConf.put("mask", mask);
        }

        @Override
        public String getDns1Addr() {
            return mConf.get("dns1");
        }

        @Override
        public void setDns1Addr(String dns) {
            mConf.put("dns1", dns);
        }

        @Override
        public String getDns2Addr() {
            return mConf.get("dns2");
        }

        @Override
        public void setDns2Addr(String dns) {
            mConf.put("dns2", dns);
        }

        @Override
        public void updateDevInfo() {
        }

        @Override
        public String[] getDeviceNameList() {
            return DEVICES.clone();
        }

        @Override
        public void setState(int state) {
            mState = state;
        }

        @Override
        public int getState() {
            return mState;
        }

        @Override
        public int getTotalInterface() {
            return DEVICES.length;
        }

        @Override
        public void setMode(String mode) {
            setConnectMode(mode);
        }

        @Override
        public String getProxyMode() {
            return mConf.get("proxyMode");
        }

        @Override
        public void setProxyMode(String mode) {
            mConf.put("proxyMode", mode);
        }

        @Override
        public String getProxyHost() {
            return mConf.get("proxyHost");
        }

        @Override
        public String getProxyPort() {
            return mConf.get("proxyPort");
        }

        @Override
        public String getProxyEl() {
            return mConf.get("proxyEl");
        }

        @Override
        public void updateProxyInfo(String host, String port, String exclusionList) {
            mConf.put("proxyHost", host);
            mConf.put("proxyPort", port);
            mConf.put("proxyEl", exclusionList);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }
}
