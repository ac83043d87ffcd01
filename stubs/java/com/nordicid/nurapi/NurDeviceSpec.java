// Stands in for the Nordic ID NurApi Android SDK's device spec, a string such as
// "type=BLE;addr=<address>;name=<name>".
package com.nordicid.nurapi;

import android.content.Context;

import java.util.HashMap;

public class NurDeviceSpec {
    private final HashMap<String, String> mParts = new HashMap<>();

    public NurDeviceSpec(String spec) {
        for (String part : spec.split(";")) {
            int equals = part.indexOf('=');
            if (equals > 0) {
                mParts.put(part.substring(0, equals).trim(), part.substring(equals + 1).trim());
            }
        }
    }

    public String getAddress() {
        return mParts.get("addr");
    }

    /** Only Bluetooth LE readers ("type=BLE") are served. */
    public static NurApiAutoConnectTransport createAutoConnectTransport(Context context, NurApi api,
            NurDeviceSpec spec) throws NurApiException {
        if (!"BLE".equalsIgnoreCase(spec.mParts.get("type"))) {
            throw new NurApiException("Unsupported device type: " + spec.mParts.get("type"));
        }
        return new NurApiBLEAutoConnect(context, api);
    }
}
