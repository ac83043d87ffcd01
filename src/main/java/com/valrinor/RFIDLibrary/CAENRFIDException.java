package com.valrinor.RFIDLibrary;

/**
 * Failure of a reader operation or of an event record; the message tells the cause.
 */
public class CAENRFIDException extends Exception {
    private static final long serialVersionUID = 1;

    public CAENRFIDException(String message) {
        super(message);
    }
}
