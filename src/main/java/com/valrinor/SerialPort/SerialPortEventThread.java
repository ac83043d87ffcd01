/*
 * Background reader that keeps polling the port's queue while the port is open, reads the waiting
 * bytes into a fresh array and hands a copy to SerialPort.fireOnDataEvent. It ends once the port
 * reports closed, which is how SerialPort.close stops it.
 */
package com.valrinor.SerialPort;

import fr.norvodor.tools.serialcommunication.SerialCommunication;

public class SerialPortEventThread extends Thread {
    protected SerialCommunication mSerialCommunication;

    public SerialPortEventThread(SerialCommunication port) {
        this.mSerialCommunication = port;
    }

    @Override
    public void run() {
        int nData = 0;
        while (this.mSerialCommunication.isOpened()) {
            // Poll until data is queued or the port is closed
            while (nData <= 0) {
                // Busy-waits with a yield rather than sleeping, and closing the port is the only
                // way out of this loop.
                nData = this.mSerialCommunication.getQueueStatus();
                Thread.yield();
                if (!this.mSerialCommunication.isOpened()) {
                    return;
                }
            }
            if (nData > 0) {
                byte[] data = new byte[nData];
                this.mSerialCommunication.receiveCom(1000, nData, data);
                SerialPort.fireOnDataEvent(new SerialPortEvent(this, data.clone()));
            }
            nData = 0;
        }
    }
}
