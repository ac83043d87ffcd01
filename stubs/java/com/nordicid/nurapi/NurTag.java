// Stands in for the Nordic ID NurApi SDK's tag of the tag storage.
package com.nordicid.nurapi;

public class NurTag {
    private final String mEpcString;
    int mScaledRssi;

    NurTag(String epcString, int scaledRssi) {
        mEpcString = epcString;
        mScaledRssi = scaledRssi;
    }

    public String getEpcString() {
        return mEpcString;
    }

    /** 0-100, from the last round that saw the tag. */
    public int getScaledRssi() {
        return mScaledRssi;
    }
}
