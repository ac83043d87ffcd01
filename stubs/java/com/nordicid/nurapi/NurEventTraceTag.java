// Stands in for the Nordic ID NurApi SDK's trace tag event.
package com.nordicid.nurapi;

public class NurEventTraceTag {
    public int rssi;
    /** 0-100. */
    public int scaledRssi;
    public int antennaId;
    public byte[] epc;
    public String epcStr;
}
