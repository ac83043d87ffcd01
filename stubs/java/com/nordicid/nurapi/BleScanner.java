// Stands in for the Nordic ID NurApi Android SDK's Bluetooth LE scanner: it finds the stand-in
// reader.
package com.nordicid.nurapi;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import java.util.concurrent.CopyOnWriteArrayList;

public class BleScanner {
    private static BleScanner sInstance;
    private final CopyOnWriteArrayList<BleScannerListener> mListeners =
            new CopyOnWriteArrayList<>();

    public interface BleScannerListener {
        void onBleDeviceFound(BluetoothDevice device, String name, int rssi);
    }

    public static synchronized void init(Context context) {
        if (sInstance == null) {
            sInstance = new BleScanner();
        }
    }

    public static BleScanner getInstance() {
        return sInstance;
    }

    /** The reader is reported to the listener about 100 ms later, from another thread. */
    public void registerScanListener(BleScannerListener listener) {
        mListeners.add(listener);
        NurApi.later(100, () -> {
            if (mListeners.contains(listener)) {
                listener.onBleDeviceFound(BluetoothAdapter.getDefaultAdapter()
                        .getRemoteDevice(NurApi.readerAddress()), NurApi.readerName(), -50);
            }
        });
    }

    public void unregisterListener(BleScannerListener listener) {
        mListeners.remove(listener);
    }
}
