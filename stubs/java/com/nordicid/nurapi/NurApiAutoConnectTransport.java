// Stands in for the Nordic ID NurApi Android SDK's auto-connect transport.
package com.nordicid.nurapi;

public interface NurApiAutoConnectTransport {
    /** Connects to the reader of that address, dropping any other link of this transport. */
    void setAddress(String address);

    void onStop();

    void dispose();
}
