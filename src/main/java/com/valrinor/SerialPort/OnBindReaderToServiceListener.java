/*
 * Callback interface that reports whether binding a reader to a service succeeded.
 */
package com.valrinor.SerialPort;

import java.util.EventListener;

public interface OnBindReaderToServiceListener extends EventListener {
    void onBindService(boolean bound);
}
