// Stands in for the Nordic ID NurApi SDK's inventory RSSI filter (dBm; 0 leaves a bound open).
package com.nordicid.nurapi;

public class RssiFilter {
    public int min;
    public int max;

    public RssiFilter(int min, int max) {
        this.min = min;
        this.max = max;
    }
}
