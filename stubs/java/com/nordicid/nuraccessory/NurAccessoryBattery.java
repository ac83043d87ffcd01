// Stands in for the Nordic ID NurApi SDK accessory extension's battery state.
package com.nordicid.nuraccessory;

public class NurAccessoryBattery {
    /** -1 when unknown. */
    public int percentage;
    public boolean charging;
}
