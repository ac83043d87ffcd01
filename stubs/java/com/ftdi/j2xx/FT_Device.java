// Stand-in for FTDI's D2xx device (com.ftdi.j2xx.FT_Device): a chip whose TX is wired to its RX and
// RTS to CTS (a loopback plug), and whose CBUS pins keep what bit-bang mode wrote on them.
package com.ftdi.j2xx;

import java.util.ArrayDeque;

public class FT_Device {

    private static final short MODEM_CTS = 0x10;

    private final ArrayDeque<Byte> mRx = new ArrayDeque<>();
    private boolean mOpen = false;
    private boolean mRts = false;
    private byte mLatency = 16;
    private byte mBitMode = (byte) 0xFF;

    FT_Device() {
    }

    synchronized void open() {
        mOpen = true;
    }

    public synchronized boolean isOpen() {
        return mOpen;
    }

    public synchronized void close() {
        mOpen = false;
    }

    /**
     * Only checks that the rate is positive; the real library programs the chip.
     */
    public boolean setBaudRate(int baudRate) {
        return baudRate > 0;
    }

    public synchronized int write(byte[] data, int length) {
        for (int i = 0; i < length; i++) {
            mRx.add(data[i]);
        }
        notifyAll();
        return length;
    }

    /**
     * Waits until length bytes are there or the timeout ends
     *
     * @return number of bytes read
     */
    public synchronized int read(byte[] data, int length, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        long left = timeoutMs;
        while (mRx.size() < length && left > 0) {
            try {
                wait(left);
            } catch (InterruptedException e) {
                break;
            }
            left = end - System.currentTimeMillis();
        }
        int n = 0;
        while (n < length && !mRx.isEmpty()) {
            data[n++] = mRx.poll();
        }
        return n;
    }

    public synchronized int getQueueStatus() {
        return mRx.size();
    }

    /**
     * Only the receive queue is cleared; a TX purge has nothing to drop, since writes go straight
     * to RX.
     */
    public synchronized boolean purge(byte flags) {
        if ((flags & D2xxManager.FT_PURGE_RX) != 0) {
            mRx.clear();
        }
        return true;
    }

    public synchronized boolean setRts() {
        mRts = true;
        return true;
    }

    public synchronized boolean clrRts() {
        mRts = false;
        return true;
    }

    public synchronized short getModemStatus() {
        return mRts ? MODEM_CTS : 0;
    }

    public synchronized boolean setLatencyTimer(byte latency) {
        mLatency = latency;
        return true;
    }

    public synchronized byte getLatencyTimer() {
        return mLatency;
    }

    /**
     * Ignores all three arguments and always succeeds; the real call configures the chip.
     */
    public boolean setFlowControl(short flowControl, byte xon, byte xoff) {
        return true;
    }

    public synchronized byte getBitMode() {
        return mBitMode;
    }

    public synchronized boolean setBitMode(byte mask, byte mode) {
        if (mode == D2xxManager.FT_BITMODE_CBUS_BITBANG) {
            mBitMode = mask;
        }
        return true;
    }
}
