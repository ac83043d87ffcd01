package com.valrinor.RFIDLibrary;

/**
 * How a reader is linked: a serial line, or the reader's FTDI USB serial chip.
 */
public enum CAENRFIDPort {
    CAENRFID_RS232, CAENRFID_USB
}
