/*
 * Carries one block of received bytes and its source; getData returns the stored array itself.
 */
package com.valrinor.SerialPort;

import java.util.EventObject;

public class SerialPortEvent extends EventObject {
    private static final long serialVersionUID = 1;
    protected byte[] data;

    public SerialPortEvent(Object source, byte[] _data) {
        super(source);
        this.data = _data;
    }

    public byte[] getData() {
        return this.data;
    }
}
