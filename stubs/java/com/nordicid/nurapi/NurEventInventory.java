// Stands in for the Nordic ID NurApi SDK's inventory stream event.
package com.nordicid.nurapi;

public class NurEventInventory {
    /** True when the reader ended the stream on its own. */
    public boolean stopped;
}
