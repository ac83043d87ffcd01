// Stands in for the Nordic ID NurApi SDK accessory extension of the reader: its battery, set by the
// Java system properties nurapi.battery (percent, default 80) and nurapi.charging (default false).
package com.nordicid.nuraccessory;

import com.nordicid.nurapi.NurApi;
import com.nordicid.nurapi.NurApiException;

public class NurAccessoryExtension {
    private final NurApi mApi;

    public NurAccessoryExtension(NurApi api) {
        mApi = api;
    }

    public NurAccessoryBattery getBatteryInfo() throws Exception {
        if (!mApi.isConnected()) {
            throw new NurApiException("Reader not connected");
        }
        NurAccessoryBattery battery = new NurAccessoryBattery();
        battery.percentage = Integer.getInteger("nurapi.battery", 80);
        battery.charging = Boolean.getBoolean("nurapi.charging");
        return battery;
    }
}
