// Stands in for the Nordic ID NurApi SDK's tag storage: the tags an inventory stream has seen.
package com.nordicid.nurapi;

import java.util.ArrayList;

public class NurTagStorage {
    private final ArrayList<NurTag> mTags = new ArrayList<>();

    public synchronized int size() {
        return mTags.size();
    }

    public synchronized NurTag get(int index) {
        return mTags.get(index);
    }

    public synchronized void clear() {
        mTags.clear();
    }

    /** A tag seen again keeps its place and takes the new RSSI. */
    synchronized void add(String epcString, int scaledRssi) {
        for (NurTag tag : mTags) {
            if (tag.getEpcString().equals(epcString)) {
                tag.mScaledRssi = scaledRssi;
                return;
            }
        }
        mTags.add(new NurTag(epcString, scaledRssi));
    }
}
