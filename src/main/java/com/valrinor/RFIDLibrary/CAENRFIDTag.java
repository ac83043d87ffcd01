package com.valrinor.RFIDLibrary;

/**
 * A tag seen by a reader: its ID bytes, the ID length and the reader that saw it.
 */
public class CAENRFIDTag {
    private final byte[] mId;
    private final short mLength;
    private final CAENRFIDReader mSource;

    public CAENRFIDTag(byte[] id, short length, CAENRFIDReader source) {
        mId = id;
        mLength = length;
        mSource = source;
    }

    /**
     * Returns the stored array itself.
     */
    public byte[] GetId() {
        return mId;
    }

    public short GetLength() {
        return mLength;
    }

    public CAENRFIDReader GetSource() {
        return mSource;
    }
}
