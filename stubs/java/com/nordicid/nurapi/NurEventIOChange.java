// Stands in for the Nordic ID NurApi SDK's IO change event (the reader's trigger: source 100).
package com.nordicid.nurapi;

public class NurEventIOChange {
    public int source;
    /** 1 pressed, 0 released. */
    public int direction;
    public boolean sensor;
}
