// Stands in for the Nordic ID NurApi Android SDK's Bluetooth LE auto-connect transport: it links
// the NurApi to the stand-in reader when given that reader's address.
package com.nordicid.nurapi;

import android.content.Context;

public class NurApiBLEAutoConnect implements NurApiAutoConnectTransport {
    private final NurApi mApi;
    private String mAddress = "";

    public NurApiBLEAutoConnect(Context context, NurApi api) {
        mApi = api;
    }

    /** The reader's address connects about 100 ms later, from another thread; others never do. */
    @Override
    public void setAddress(String address) {
        final String newAddress = address == null ? "" : address;
        boolean dropped;
        synchronized (this) {
            if (newAddress.equals(mAddress)) {
                return;
            }
            mAddress = newAddress;
            dropped = mApi.link(this, false);
        }
        if (dropped) {
            mApi.notifyLink(false);
        }
        if (newAddress.equalsIgnoreCase(NurApi.readerAddress())) {
            NurApi.later(100, () -> {
                boolean linked;
                synchronized (this) {
                    linked = newAddress.equals(mAddress) && mApi.link(this, true);
                }
                if (linked) {
                    mApi.notifyLink(true);
                }
            });
        }
    }

    @Override
    public void onStop() {
        setAddress("");
    }

    @Override
    public void dispose() {
        setAddress("");
    }
}
