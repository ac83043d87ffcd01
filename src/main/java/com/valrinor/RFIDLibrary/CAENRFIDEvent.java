package com.valrinor.RFIDLibrary;

import java.util.ArrayList;
import java.util.EventObject;

/**
 * The tags of one event packet received from a reader.
 */
public class CAENRFIDEvent extends EventObject {
    private static final long serialVersionUID = 1;
    private final ArrayList<CAENRFIDNotify> mData;

    public CAENRFIDEvent(ArrayList<CAENRFIDNotify> data) {
        super(data);
        mData = data;
    }

    public ArrayList<CAENRFIDNotify> getData() {
        return mData;
    }
}
