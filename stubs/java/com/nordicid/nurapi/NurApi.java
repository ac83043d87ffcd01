// Stands in for the Nordic ID NurApi SDK and the one UHF reader behind it, set by Java system
// properties: nurapi.address (its Bluetooth address, default 02:00:00:00:00:01), nurapi.name,
// nurapi.tags (its field: a text file, one EPC in hex per line, then optionally a negative RSSI in
// dBm and/or a 0-100 scaled RSSI; read afresh at each round) and, in NurAccessoryExtension,
// nurapi.battery / nurapi.charging. A run presses the trigger with pressTrigger.
package com.nordicid.nurapi;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

public class NurApi {
    public static final int ANTENNAID_AUTOSELECT = -1;
    public static final int TRACETAG_NO_EPC = 1;
    /** The reader serves one link at a time: the API connected to it. */
    private static NurApi sLinked;

    private volatile NurApiListener mListener;
    private volatile boolean mConnected;
    private NurApiAutoConnectTransport mTransport;
    private final NurTagStorage mStorage = new NurTagStorage();
    private volatile boolean mStreaming;
    private int mStreamRun;
    private int mTxLevel = 0;
    private int mAntennaMask = 0xf;
    private int mSelectedAntenna = ANTENNAID_AUTOSELECT;
    private RssiFilter mRssiFilter = new RssiFilter(0, 0);

    /**
     * Presses (true) or releases (false) the reader's trigger. The connected API's listener hears
     * it as IOChangeEvent (source 100, direction 1 or 0) before this returns.
     */
    public static void pressTrigger(boolean down) {
        NurApi api = sLinked;
        NurApiListener listener = api == null ? null : api.mListener;
        if (listener != null) {
            NurEventIOChange event = new NurEventIOChange();
            event.source = 100;
            event.direction = down ? 1 : 0;
            listener.IOChangeEvent(event);
        }
    }

    static String readerAddress() {
        return System.getProperty("nurapi.address", "02:00:00:00:00:01");
    }

    static String readerName() {
        return System.getProperty("nurapi.name", "NUR reader");
    }

    /** Runs the work on a daemon thread after the delay, as the reader's own events come. */
    static void later(long delayMs, Runnable work) {
        Thread thread = new Thread(() -> {
            try {
                Thread.sleep(delayMs);
            } catch (InterruptedException e) {
                return;
            }
            work.run();
        });
        thread.setDaemon(true);
        thread.start();
    }

    public void setListener(NurApiListener listener) {
        mListener = listener;
    }

    public boolean isConnected() {
        return mConnected;
    }

    /**
     * Links (up) or unlinks this API through the transport; returns whether the state changed.
     * A new link takes the reader from any other API, whose owner hears nothing (it is gone).
     */
    boolean link(NurApiAutoConnectTransport transport, boolean up) {
        synchronized (NurApi.class) {
            if (!up && mTransport != transport) {
                return false;
            }
            if (up && sLinked != null && sLinked != this) {
                sLinked.link(sLinked.mTransport, false);
            }
            mTransport = up ? transport : null;
            mConnected = up;
            mStreaming = mStreaming && up;
            sLinked = up ? this : sLinked == this ? null : sLinked;
            return true;
        }
    }

    void notifyLink(boolean up) {
        NurApiListener listener = mListener;
        if (listener != null) {
            if (up) {
                listener.connectedEvent();
            } else {
                listener.disconnectedEvent();
            }
        }
    }

    private void requireConnected() throws NurApiException {
        if (!mConnected) {
            throw new NurApiException("Reader not connected");
        }
    }

    public NurTagStorage getStorage() {
        return mStorage;
    }

    public boolean isInventoryStreamRunning() {
        return mStreaming;
    }

    public void clearIdBuffer() throws Exception {
        requireConnected();
        mStorage.clear();
    }

    /** Each round (about every 150 ms) puts the field in storage and tells the listener. */
    public synchronized void startInventoryStream() throws Exception {
        requireConnected();
        if (mStreaming) {
            return;
        }
        mStreaming = true;
        final int run = ++mStreamRun;
        later(0, () -> {
            while (mStreaming && run == mStreamRun) {
                for (NurRespReadData tag : readField(true)) {
                    mStorage.add(tag.epcStr, tag.scaledRssi);
                }
                NurApiListener listener = mListener;
                if (listener != null && mStreaming && run == mStreamRun) {
                    listener.inventoryStreamEvent(new NurEventInventory());
                }
                try {
                    Thread.sleep(150);
                } catch (InterruptedException e) {
                    return;
                }
            }
        });
    }

    public void stopInventoryStream() throws Exception {
        mStreaming = false;
    }

    /** The strongest tag of the field. */
    public NurRespReadData scanSingleTag() throws Exception {
        requireConnected();
        NurRespReadData best = null;
        for (NurRespReadData tag : readField(true)) {
            if (best == null || tag.rssi > best.rssi) {
                best = tag;
            }
        }
        if (best == null) {
            throw new NurApiException("No tag found");
        }
        return best;
    }

    /** The traced tag as the reader sees it now; throws when it is not in the field. */
    public NurRespReadData traceTagByEpc(byte[] epc, int epcByteLen, int flags) throws Exception {
        requireConnected();
        byte[] wanted = Arrays.copyOf(epc, epcByteLen);
        for (NurRespReadData tag : readField(false)) {
            if (Arrays.equals(wanted, tag.epc)) {
                return tag;
            }
        }
        throw new NurApiException("Tag not found");
    }

    /** Nothing runs between traceTagByEpc calls, so there is nothing to stop. */
    public void stopTraceTag() throws Exception {
    }

    public synchronized int getSetupTxLevel() throws Exception {
        requireConnected();
        return mTxLevel;
    }

    /** 0 (500 mW) to 19 (6 mW). */
    public synchronized void setSetupTxLevel(int level) throws Exception {
        requireConnected();
        if (level < 0 || level > 19) {
            throw new NurApiException("Invalid TX level " + level);
        }
        mTxLevel = level;
    }

    public synchronized int getSetupAntennaMaskEx() throws Exception {
        requireConnected();
        return mAntennaMask;
    }

    /** Bits of antennas 0-3. */
    public synchronized void setSetupAntennaMaskEx(int mask) throws Exception {
        requireConnected();
        if (mask <= 0 || mask > 0xf) {
            throw new NurApiException("Invalid antenna mask " + mask);
        }
        mAntennaMask = mask;
    }

    public synchronized int getSetupSelectedAntenna() throws Exception {
        requireConnected();
        return mSelectedAntenna;
    }

    /** ANTENNAID_AUTOSELECT or an antenna 0-3. */
    public synchronized void setSetupSelectedAntenna(int antenna) throws Exception {
        requireConnected();
        if (antenna < ANTENNAID_AUTOSELECT || antenna > 3) {
            throw new NurApiException("Invalid antenna " + antenna);
        }
        mSelectedAntenna = antenna;
    }

    public synchronized RssiFilter getSetupInventoryRssiFilter() throws Exception {
        requireConnected();
        return new RssiFilter(mRssiFilter.min, mRssiFilter.max);
    }

    public synchronized void setSetupInventoryRssiFilter(int min, int max) throws Exception {
        requireConnected();
        mRssiFilter = new RssiFilter(min, max);
    }

    /** Throws IllegalArgumentException when the text is not whole bytes of hex. */
    public static byte[] hexStringToByteArray(String hex) {
        if (hex.length() % 2 != 0) {
            throw new IllegalArgumentException("Odd hex length: " + hex);
        }
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            int high = Character.digit(hex.charAt(2 * i), 16);
            int low = Character.digit(hex.charAt(2 * i + 1), 16);
            if (high < 0 || low < 0) {
                throw new IllegalArgumentException("Not hex: " + hex);
            }
            bytes[i] = (byte) (high * 16 + low);
        }
        return bytes;
    }

    /**
     * The tags now in the field file, seen through the antenna set up (the RSSI filter applies to
     * inventories). An RSSI of -90 dBm scales to 0 and -30 dBm to 100; a tag with neither is at
     * -60 dBm. Lines that are not an EPC in hex are skipped.
     */
    private synchronized ArrayList<NurRespReadData> readField(boolean filtered) {
        ArrayList<NurRespReadData> tags = new ArrayList<>();
        String path = System.getProperty("nurapi.tags");
        if (path == null) {
            return tags;
        }
        try (BufferedReader reader = new BufferedReader(new FileReader(path))) {
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                String[] parts = line.trim().split("\\s+");
                NurRespReadData tag = new NurRespReadData();
                tag.rssi = 1;
                tag.scaledRssi = -1;
                try {
                    tag.epc = hexStringToByteArray(parts[0]);
                    for (int i = 1; i < parts.length; i++) {
                        int value = Integer.parseInt(parts[i]);
                        if (value < 0) {
                            tag.rssi = value;
                        } else {
                            tag.scaledRssi = Math.min(100, value);
                        }
                    }
                } catch (IllegalArgumentException e) {
                    continue;
                }
                if (tag.epc.length == 0) {
                    continue;
                }
                if (tag.rssi > 0) {
                    tag.rssi = tag.scaledRssi < 0 ? -60 : tag.scaledRssi * 60 / 100 - 90;
                }
                if (tag.scaledRssi < 0) {
                    tag.scaledRssi = Math.max(0, Math.min(100, (tag.rssi + 90) * 100 / 60));
                }
                tag.epcStr = parts[0].toUpperCase(Locale.ROOT);
                tag.antennaID = mSelectedAntenna != ANTENNAID_AUTOSELECT ? mSelectedAntenna
                        : Integer.numberOfTrailingZeros(mAntennaMask);
                if (!filtered || ((mRssiFilter.min == 0 || tag.rssi >= mRssiFilter.min)
                        && (mRssiFilter.max == 0 || tag.rssi <= mRssiFilter.max))) {
                    tags.add(tag);
                }
            }
        } catch (Exception e) {
            tags.clear();
        }
        return tags;
    }
}
