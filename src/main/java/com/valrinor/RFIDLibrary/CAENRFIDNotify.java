package com.valrinor.RFIDLibrary;

/**
 * One tag of a reader's event: its ID, the reader source that saw it and what happened to it.
 */
public class CAENRFIDNotify {
    private final byte[] mTagID;
    private final String mTagSource;
    private final short mTagLength;
    private final CAENRFIDTagEventType mTagEventType;

    public CAENRFIDNotify(byte[] id, String source, short length, CAENRFIDTagEventType type) {
        mTagID = id;
        mTagSource = source;
        mTagLength = length;
        mTagEventType = type;
    }

    /**
     * The protocol is not kept: no caller reads it. Declared to throw as the receiver expects;
     * nothing here fails.
     */
    public CAENRFIDNotify(byte[] id, String source, short length, CAENRFIDProtocol protocol,
            CAENRFIDTagEventType type) throws CAENRFIDException {
        this(id, source, length, type);
    }

    public byte[] getTagID() {
        return mTagID;
    }

    public short getTagLength() {
        return mTagLength;
    }

    public String getTagSource() {
        return mTagSource;
    }

    public CAENRFIDTagEventType getTagEventType() {
        return mTagEventType;
    }
}
