// Stands in for the Nordic ID NurApi SDK's single tag read response.
package com.nordicid.nurapi;

public class NurRespReadData {
    /** dBm. */
    public int rssi;
    /** 0-100. */
    public int scaledRssi;
    public int antennaID;
    public byte[] epc;
    public String epcStr;
}
