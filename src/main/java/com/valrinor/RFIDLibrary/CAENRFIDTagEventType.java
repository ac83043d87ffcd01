package com.valrinor.RFIDLibrary;

/**
 * What happened to a tag in an event (wire codes 1, 3 and 4 for the last three).
 */
public enum CAENRFIDTagEventType {
    TAG_UNKNOWN, TAG_GLIMPSED, TAG_OBSERVED, TAG_LOST
}
