package com.valrinor.SerialPort;

import java.util.EventListener;

/**
 * Receives the data events of a {@link SerialPort}.
 */
public interface SerialPortEventListener extends EventListener {
    void onDataEvent(SerialPortEvent evt);
}
