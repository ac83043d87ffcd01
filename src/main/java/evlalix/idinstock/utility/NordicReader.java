/*
 * Wraps a Nordic NUR RFID reader behind the app's Reader interface and turns reader events into
 * updateView calls on the inherited listeners. The NurApi, accessory extension, auto-connect
 * transport, device spec and cached TX level and antenna mask are static, so every instance shares
 * them, and each construction replaces the shared NurApi. The NurApiListener drives the work:
 * trigger IO events start or stop an inventory stream, or take a single read, depending on
 * getReadType(), and each stream event moves the tag storage into new-chip and RSSI notifications.
 * A TraceTagController gets the same IO events first and traces the chosen EPC while the trigger
 * is held. InitConnection(String) finds a device by BLE scan, and the wait for it runs on a
 * background thread.
 */
package evlalix.idinstock.utility;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.nordicid.nuraccessory.NurAccessoryBattery;
import com.nordicid.nuraccessory.NurAccessoryExtension;
import com.nordicid.nurapi.BleScanner;
import com.nordicid.nurapi.NurApi;
import com.nordicid.nurapi.NurApiAutoConnectTransport;
import com.nordicid.nurapi.NurApiBLEAutoConnect;
import com.nordicid.nurapi.NurApiException;
import com.nordicid.nurapi.NurApiListener;
import com.nordicid.nurapi.NurDeviceSpec;
import com.nordicid.nurapi.NurEventAutotune;
import com.nordicid.nurapi.NurEventClientInfo;
import com.nordicid.nurapi.NurEventDeviceInfo;
import com.nordicid.nurapi.NurEventEpcEnum;
import com.nordicid.nurapi.NurEventFrequencyHop;
import com.nordicid.nurapi.NurEventIOChange;
import com.nordicid.nurapi.NurEventInventory;
import com.nordicid.nurapi.NurEventNxpAlarm;
import com.nordicid.nurapi.NurEventProgrammingProgress;
import com.nordicid.nurapi.NurEventTagTrackingChange;
import com.nordicid.nurapi.NurEventTagTrackingData;
import com.nordicid.nurapi.NurEventTraceTag;
import com.nordicid.nurapi.NurEventTriggeredRead;
import com.nordicid.nurapi.NurRespReadData;
import com.nordicid.nurapi.NurTagStorage;
import com.nordicid.nurapi.RssiFilter;

import evlalix.idinstock.App;
import evlalix.idinstock.Listeners.EBRfidEventListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.inject.Singleton;

@Singleton
public class NordicReader extends Reader implements Parcelable {
    /**
     * Power labels from 500mW down to 6mW, 20 values in falling order, followed by an "Error"
     * entry.
     */
    public static final String[] sTXLevelsValues = {"500mW", "398mW", "316mW", "251mW", "200mW", "158mW", "126mW", "100mW", "79mW", "63mW", "50mW", "40mW", "32mW", "25mW", "20mW", "16mW", "13mW", "10mW", "8mW", "6mW", "Error"};
    /**
     * Parallel to sAntennaMaskValues by index: for example, index 3 "All" pairs with mask 0xf, and
     * index 0 "Cross_Dipole" pairs with 0x3.
     */
    public static final ArrayList<String> sAntennasName = new ArrayList<String>(Arrays.asList("Cross_Dipole", "Circular", "Proximity", "All"));
    public static final ArrayList<Integer> sAntennaMaskValues = new ArrayList<Integer>(Arrays.asList(0x3, 0x8, 0x4, 0xf));
    /**
     * Rebuilds an instance through the Parcel constructor, which reads only the listener flag and
     * list and the connection flag.
     */
    public static final Parcelable.Creator<NordicReader> CREATOR = new Parcelable.Creator<NordicReader>() {
        @Override
        public NordicReader createFromParcel(Parcel in) {
            return new NordicReader(in);
        }

        @Override
        public NordicReader[] newArray(int size) {
            return new NordicReader[size];
        }
    };
    /**
     * Must be set before InitConnection() or setNurApiAutoConnectTransport, because both read its
     * address. InitConnection(String) also sets it once a scan finds a match.
     */
    private static NurDeviceSpec sNurDeviceSpec;
    /**
     * True from startRead until stopRead or a disconnect. While it is true, a stream event that
     * reports the stream as stopped restarts it.
     */
    public boolean mInventoryRunning = false;
    boolean exist = true;
    /**
     * Set when a stream event adds a chip not seen before. fireRFIDEvent notifies only while it is
     * true and resets it on every call.
     */
    private boolean mNewTagsToFire = false;
    private boolean mIsAccessorySupported;
    private static boolean mIsReadingStream;
    private boolean mIsLocatingTag = false;
    private boolean sIsBeeping = false;
    private SharedPreferences mReaderPrefs;
    private boolean mDoFetchServerData;
    private HashMap<String, Item> mSessionValuesList;
    /**
     * Gates RSSI notifications, so fireRFIDRSSIEvent reaches listeners only between a trigger
     * press and its release.
     */
    private boolean isTriggerDown = false;
    /**
     * Lock so that stream events are handled one at a time while the shared tag storage is read
     * and cleared.
     */
    private Object locker = new Object();
    // Connection
    private static boolean sIsReaderConnected = false;
    private static NurApi sNurApi = null;
    private static NurAccessoryExtension sAccessoryApi = null;
    private static NordicReader sInstance = null;
    private static NurAccessoryBattery sNurAccessoryBattery;
    private static NurApiAutoConnectTransport sNurApiAutoConnectTransport;
    /**
     * Last values passed to the setters. connectedEvent sends both again, so settings made while
     * no reader was attached still apply.
     */
    private static int sCurrentTXLevel;
    private static int sCurrentAntennaMaskEx;
    /**
     * Written by the waiter thread in InitConnection(String) and read by
     * isLastConnectionSuccessful.
     */
    private boolean result = false;
    private HashMap<String, Integer> mSortedRSSIMap;
    private NurApiListener mNurApiListener = new NurApiListener() {
        // Time of the previous stream event, used only for the two timing printouts.
        long t1 = 0;

        @Override
        public void triggeredReadEvent(NurEventTriggeredRead event) {

        }

        @Override
        public void traceTagEvent(NurEventTraceTag event) {
            mTraceController.handleTraceTag(event);
        }

        @Override
        public void programmingProgressEvent(NurEventProgrammingProgress event) {

        }

        @Override
        public void nxpEasAlarmEvent(NurEventNxpAlarm event) {

        }

        @Override
        public void logEvent(int level, String txt) {

        }

        // "READ_STREAM", "READ_STREAM_WITH_CLEAR"
        @Override
        public void inventoryStreamEvent(NurEventInventory event) {
            System.out.println("inventoryStreamEvent time after last event : " + (System.currentTimeMillis() - t1) + " ms");
            t1 = System.currentTimeMillis();
            // If the reader reports that the stream stopped while an inventory is still wanted,
            // the stream is restarted and no tags are fired for this event. startRead does nothing
            // if a stream is already running.
            synchronized (locker) {
                NurTagStorage tagStorage = sNurApi.getStorage();
                if (event.stopped && mInventoryRunning) {
                    startRead();
                } else {
                    // currentChips gets only EPCs that addChip accepts as new, while
                    // currentChipsRssi gets every tag in storage. For example, with A already
                    // known and B new, listeners get ["B"] as RFID and {A, B} with their scaled
                    // RSSI.
                    ArrayList<String> currentChips = new ArrayList<String>();

                    HashMap<String, Integer> currentChipsRssi = new HashMap<String, Integer>();
                    for (int i = 0; i < tagStorage.size(); i++) {
                        String aChip = tagStorage.get(i).getEpcString();
                        currentChipsRssi.put(aChip, tagStorage.get(i).getScaledRssi());
                        if (addChip(aChip)) {
                            mNewTagsToFire = true;
                            currentChips.add(aChip);
                        }
                    }
                    // Reaches listeners only if the loop found at least one new chip.
                    fireRFIDEvent(currentChips);
                    fireRFIDRSSIEvent(currentChipsRssi);
                    // In READ_STREAM_WITH_CLEAR mode the storage is emptied after each event, so
                    // the next RSSI map shows only tags reported after this one. In READ_STREAM
                    // mode the storage keeps growing.
                    if (getReadType().equals("READ_STREAM_WITH_CLEAR")) {
                        try {
                            sNurApi.getStorage().clear();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            // t1 was reset at the start of this event, so this prints how long the event took to
            // handle, not the interval between events.
            System.out.println("inventoryStreamEvent : " + (System.currentTimeMillis() - t1) + " ms");
        }

        @Override
        public void inventoryExtendedStreamEvent(NurEventInventory event) {

        }

        @Override
        public void frequencyHopEvent(NurEventFrequencyHop event) {

        }

        @Override
        public void epcEnumEvent(NurEventEpcEnum event) {

        }

        // Notifies the listeners, stops any inventory and tag trace, and lets the trace listener
        // stop its own trace before the shared connection flag is cleared.
        @Override
        public void disconnectedEvent() {

            for (EBRfidEventListener listener : listeners) {
                listener.onDisconnectReaderEnded(true);
            }

            mInventoryRunning = false;
            try {
                sNurApi.stopTraceTag();
            } catch (Exception err) {
                err.printStackTrace();
            }
            if (mTraceController != null) {
                if (mTraceController.getmTraceListener() != null) {
                    mTraceController.getmTraceListener().readerDisconnected();
                }
            }
            sIsReaderConnected = false;
        }

        @Override
        public void deviceSearchEvent(NurEventDeviceInfo event) {

        }

        @Override
        public void debugMessageEvent(String event) {

        }

        @Override
        public void connectedEvent() {
            // The flag is set before the listeners are told, so a listener that checks
            // getIsReaderConnected sees true.
            sIsReaderConnected = true;

            for (EBRfidEventListener listener : listeners) {
                listener.onConnectReaderEnded(true);
            }

            if (mTraceController != null) {
                if (mTraceController.getmTraceListener() != null) {
                    mTraceController.getmTraceListener().readerConnected();
                }
            }

            // Sends the cached TX level and antenna mask, as the setters last stored them, again
            // on every connect.
            try {
                sNurApi.setSetupTxLevel(sCurrentTXLevel);
                sNurApi.setSetupAntennaMaskEx(sCurrentAntennaMaskEx);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void clientDisconnectedEvent(NurEventClientInfo event) {
            // Only the inventory flag is reset here. The connection flag is left as it is.
            mInventoryRunning = false;
        }

        @Override
        public void clientConnectedEvent(NurEventClientInfo event) {

        }

        @Override
        public void bootEvent(String event) {

        }

        @Override
        public void IOChangeEvent(NurEventIOChange event) {

            // The trace listener runs before the trigger handling below, so its stopRead on a
            // press happens before the stream-mode startRead here.
            if (mTraceController != null) {
                if (mTraceController.getmTraceListener() != null) {
                    mTraceController.getmTraceListener().IOChangeEvent(event);
                }
            }

            // Source 100 with direction 1: trigger pressed
            if (event.source == 100 && event.direction == 1) {
                for (EBRfidEventListener listener : listeners) {
                    listener.updateView("UI", true);
                }
                isTriggerDown = true;
                if (getReadType().equals("READ_STREAM") || getReadType().equals("READ_STREAM_WITH_CLEAR"))
                    startRead();
                if (getReadType().equals("READ_ONCE"))
                    readOnce();
            } else {
                // Every IO event other than source 100 with direction 1 is handled as a trigger
                // release.
                for (EBRfidEventListener listener : listeners) {
                    listener.updateView("UI", false);
                }
                if (getReadType().equals("READ_STREAM") || getReadType().equals("READ_STREAM_WITH_CLEAR")) {
                    // The empty RSSI map is sent while isTriggerDown is still true, so listeners
                    // get it and can clear their RSSI display. It must come before the flag is
                    // reset on the next step.
                    stopRead();
                    fireRFIDRSSIEvent(new HashMap<String, Integer>());
                }
                isTriggerDown = false;
            }
            System.out.println("LOCATE SIGNAL " + getReadType() + " ::: " + getEPCToTrace());
        }

        @Override
        public void autotuneEvent(NurEventAutotune event) {

        }

        @Override
        public void tagTrackingScanEvent(NurEventTagTrackingData event) {

        }

        @Override
        public void tagTrackingChangeEvent(NurEventTagTrackingChange event) {

        }
    };
    /**
     * Owns tag tracing on the same NurApi. Its listener is set in the constructor.
     */
    private TraceTagController mTraceController;
    /**
     * An empty value means a trigger press starts no trace.
     */
    private String EPCToTrace = "";

    /**
     * Creates a new shared NurApi and accessory extension and registers mNurApiListener on it,
     * which replaces what any earlier instance set up. The inherited listener list is created only
     * if it is null.
     */
    public NordicReader() {
        sNurApi = new NurApi();
        sAccessoryApi = new NurAccessoryExtension(sNurApi);

        mSessionValuesList = new HashMap<>(700);
        chips = new ArrayList<String>();
        sNurApi.setListener(mNurApiListener);

        mTraceController = new TraceTagController(sNurApi);
        if (listeners == null) {
            listeners = new ArrayList<>();
        }
        mTraceController.setListener(new TraceTagController.TraceTagListener() {
            @Override
            public void traceTagEvent(TraceTagController.TracedTagInfo data) {
                for (EBRfidEventListener listener : listeners) {
                    listener.updateView("TRACE_TAG", data);
                }
            }

            @Override
            public void readerDisconnected() {
                // Reached from disconnectedEvent, so a lost reader always ends an active trace.
                mTraceController.stopTagTrace();
            }

            @Override
            public void readerConnected() {

            }

            @Override
            public void IOChangeEvent(NurEventIOChange event) {
                System.out.println("Passing in traceTagController IOCHANGE EVENT");
                // On a press, tracing starts only when an EPC has been set, and any inventory
                // stream is stopped either way. On a release, the trace stops, and the traced info
                // is sent once more with scaledRssi set to 0 so views show no signal.
                if (event.source == 100 && event.direction == 1) {
                    if (!EPCToTrace.isEmpty()) {
                        mTraceController.startTagTrace(EPCToTrace);
                    }
                    stopRead();
                } else {
                    System.out.println("EPC TO TRACE CLEARED");
                    mTraceController.stopTagTrace();
                    TraceTagController.TracedTagInfo tti = mTraceController.getmTracedTagInfo();
                    tti.scaledRssi = 0;
                    traceTagEvent(tti);
                }
            }
        });
    }

    /**
     * Reads in the order writeToParcel writes: the listener flag, the list if the flag is 1, then
     * the connection flag. Unlike the default constructor, it creates no NurApi and registers no
     * listener, and it overwrites the shared connection flag.
     */
    protected NordicReader(Parcel in) {
        if (in.readByte() == 1) {
            listeners = new ArrayList<>();
            in.readList(listeners, EBRfidEventListener.class.getClassLoader());
        } else {
            listeners = null;
        }
        sIsReaderConnected = in.readByte() != 0;
    }

    public void setTriggerDown(boolean mIsTriggerDown) {
        this.isTriggerDown = mIsTriggerDown;
    }

    public void setmNewTagsToFire(boolean mNewTagsToFire) {
        this.mNewTagsToFire = mNewTagsToFire;
    }

    public static NurDeviceSpec getsNurDeviceSpec() {
        return sNurDeviceSpec;
    }

    public static void setsNurDeviceSpec(NurDeviceSpec sNurDeviceSpec) {
        NordicReader.sNurDeviceSpec = sNurDeviceSpec;
    }

    public static NurApi GetNurApi() {
        return sNurApi;
    }

    public static void SetNurApi(NurApi nurApi) {
        sNurApi = nurApi;
    }

    public static NurAccessoryExtension GetNurAccessory() {
        return sAccessoryApi;
    }

    public static void SetNurAccessory(NurAccessoryExtension nurAccessoryExtension) {
        sAccessoryApi = nurAccessoryExtension;
    }

    public static boolean getIsReaderConnected() {
        return sIsReaderConnected;
    }

    public static int getsCurrentTXLevel() {
        try {
            return sNurApi.getSetupTxLevel();
        } catch (Exception e) {
            // With no reader -1 is returned; the cache keeps the level set, to send on connect.
            return -1;
        }
    }

    /**
     * The value is stored in the cache before it is sent, so it is kept for the next connect even
     * if sending fails now.
     */
    public static void setsCurrentTXLevel(int currentPosition) {
        sCurrentTXLevel = currentPosition;
        try {
            sNurApi.setSetupTxLevel(sCurrentTXLevel);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void setRssiFilter(int start, int end) {
        try {
            sNurApi.setSetupInventoryRssiFilter(start, end);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * If the reader cannot be queried, the error is logged and a 0 to 0 filter is returned.
     */
    public static RssiFilter getRssiFilter() {
        RssiFilter filter;
        try {
            filter = sNurApi.getSetupInventoryRssiFilter();
            return filter;
        } catch (Exception e) {
            e.printStackTrace();
            return new RssiFilter(0,0);
        }
    }

    public static int getsCurrentAntennaMaskEx() {
        try {
            return sNurApi.getSetupAntennaMaskEx();
        } catch (Exception e) {
            // Falls back to 0x3, the "Cross_Dipole" mask, if the reader cannot be queried; the
            // cache keeps the mask set, to send on connect.
            return 0x3;
        }
    }

    /**
     * Takes an index, not a mask. For example, index 1 stores and sends 0x8, "Circular". An index
     * outside 0 to 3 throws IndexOutOfBoundsException before the cache changes.
     */
    public static void setsCurrentAntennaMaskEx(int currentAntennaMaskIndex) {
        sCurrentAntennaMaskEx = sAntennaMaskValues.get(currentAntennaMaskIndex);
        try {
            sNurApi.setSetupAntennaMaskEx(sCurrentAntennaMaskEx);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public TraceTagController getmTraceController() {
        return mTraceController;
    }

    public String getEPCToTrace() {
        return EPCToTrace;
    }

    public void setEPCToTrace(String EPCToTrace) {
        this.EPCToTrace = EPCToTrace;
    }

    @Override
    public void fireRFIDEvent(ArrayList<String> chips) {
        System.out.println("NordicReader// Passing through fireRFIDEvent");
        if (mNewTagsToFire) {
            for (EBRfidEventListener listener : listeners) {
                listener.updateView("RFID", chips);
            }
        }
        mNewTagsToFire = false;
    }

    /**
     * A null map is dropped, as is any map sent while the trigger is up.
     */
    public void fireRFIDRSSIEvent(HashMap<String, Integer> values) {
        System.out.println("NordicReader// Passing through fireRFIDRSSIEvent");
        if (isTriggerDown && values != null) {
            for (EBRfidEventListener listener : listeners) {
                listener.updateView("RSSI", values);
            }
        }
    }

    /**
     * Sends the EPC of one tag read, with no check on whether the trigger is down.
     */
    public void fireSingleRFIDEvent(String data) {
        for (EBRfidEventListener listener : listeners) {
            listener.updateSingleView(data);
        }
    }

    @Override
    public void clearView() {

    }

    @Override
    public void beep(int type) {

    }

    @Override
    public void stopBeep() {

    }

    @Override
    public void shouldControlsBeEnabled() {

    }

    /**
     * Only asks the listeners to start a device request. The connection itself is made elsewhere,
     * for example through the auto-connect transport.
     */
    public void openDeviceSelection() {
        for (EBRfidEventListener listener : listeners) {
            listener.startDeviceRequest();
        }
    }

    @Override
    public void connectReader() {
        // Does nothing when the shared NurApi is already connected.
        if (!sNurApi.isConnected()) {
            try {
                openDeviceSelection();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Stops only the auto-connect transport, if one exists. The connection flag and the listener
     * notifications change in disconnectedEvent.
     */
    @Override
    public void disconnectReader() {
        try {
            if (sNurApiAutoConnectTransport != null)
                sNurApiAutoConnectTransport.onStop();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears the reader's ID buffer and the chip list before the stream starts, so every tag
     * counts as new in the first event.
     */
    @Override
    public void startRead() {
        if (!sNurApi.isInventoryStreamRunning()) {
            try {
                sNurApi.clearIdBuffer();
                chips.clear();
                mInventoryRunning = true;
                sNurApi.startInventoryStream();
            } catch (Exception ex) {
                Log.e("Error", "NordicReader//startRead :" + ex.getMessage());
            }
        }
    }

    /**
     * Acts only while a stream is running. Otherwise the flags and the chip list stay as they are.
     */
    @Override
    public void stopRead() {
        try {
            if (sNurApi.isInventoryStreamRunning()) {
                sNurApi.stopInventoryStream();
                sNurApi.clearIdBuffer();
                chips.clear();
                mInventoryRunning = false;
            }
        } catch (Exception ex) {
            Log.e("Error", "NordicReader//stopRead : " + ex.getMessage());
        }
    }

    /**
     * The scan is synchronous: the EPC is forwarded, and any failure is logged without notifying
     * listeners.
     */
    @Override
    public void readOnce() {
        try {
            sNurApi.clearIdBuffer();
            chips.clear();
            NurRespReadData response = sNurApi.scanSingleTag();
            fireSingleRFIDEvent(response.epcStr);
        } catch (Exception ex) {
            Log.e("Error", "NordicReader//readOnce : " + ex.getMessage());
        }
    }

    @Override
    public void powerOnReader() {
    }

    @Override
    public void powerOffReader() {
    }

    @Override
    public void setReaderParams(int QValue, int rounds, int powerValue) {
    }

    @Override
    public int getQvalue() {
        return 0;
    }

    @Override
    public int getRounds() {
        return 0;
    }

    @Override
    public int getPowerValue() {
        return 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The listener byte and list must come before the connection byte to match the parcel
     * constructor. The listeners are screens, which cannot be parcelled, so an empty list is
     * written for them.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        if (listeners == null) {
            dest.writeByte((byte) (0));
        } else {
            dest.writeByte((byte) (1));
            dest.writeList(new ArrayList<EBRfidEventListener>());
        }
        dest.writeByte((byte) (sIsReaderConnected ? 1 : 0));
    }

    public void setDataMode(boolean isServerData) {
        mDoFetchServerData = isServerData;
    }

    /**
     * Null until setNurApiBLEAutoConnect has been called.
     */
    public NurApiBLEAutoConnect getNurApiBLEAutoConnect() {
        return sNurApiBLEAutoConnect;
    }

    /**
     * Binds to the shared NurApi as it is now, so it should be called after the constructor that
     * the app uses.
     */
    public void setNurApiBLEAutoConnect(Activity activity) {
        sNurApiBLEAutoConnect = new NurApiBLEAutoConnect(activity, sNurApi);
    }

    /**
     * Requires setNurApiBLEAutoConnect to have been called first.
     */
    public void setAddress(String address) {
        sNurApiBLEAutoConnect.setAddress(address);
    }

    public NurApiAutoConnectTransport getNurApiAutoConnectTransport() {
        return sNurApiAutoConnectTransport;
    }

    /**
     * Only the first transport passed in is kept, and later arguments are ignored. Each call sets
     * the address from sNurDeviceSpec on the kept transport.
     */
    public void setNurApiAutoConnectTransport(NurApiAutoConnectTransport nurApiAutoConnectTransport) {
        if (sNurApiAutoConnectTransport == null) {
            sNurApiAutoConnectTransport = nurApiAutoConnectTransport;
        }
        sNurApiAutoConnectTransport.setAddress(sNurDeviceSpec.getAddress());
    }

    private static NurApiBLEAutoConnect sNurApiBLEAutoConnect;

    public boolean IsAccessorySupported() {
        return mIsAccessorySupported;
    }

    public NurApiListener getNurApiListener() {
        return mNurApiListener;
    }

    /**
     * Replaces only this field. The NurApi keeps the listener that was registered in the
     * constructor.
     */
    public void setNurApiListener(NurApiListener nurApiListener) {
        mNurApiListener = nurApiListener;
    }

    public boolean isInventoryRunning() {
        return mInventoryRunning;
    }

    /**
     * sNurDeviceSpec must be set first. If creation throws, the address is set on whatever
     * transport was held before, if any.
     */
    public void InitConnection() {
        try {
            sNurApiAutoConnectTransport = NurDeviceSpec.createAutoConnectTransport(App.getContext(), sNurApi,
                    sNurDeviceSpec);
        } catch (NurApiException e) {
            e.printStackTrace();
        }

        if (sNurApiAutoConnectTransport != null)
            sNurApiAutoConnectTransport.setAddress(sNurDeviceSpec.getAddress());
    }

    /**
     * Tells the listeners that a connect has started, then returns right away and leaves the scan
     * and the five-second wait to run in the background. Success is not reported here;
     * onConnectReaderEnded(true) comes later from connectedEvent.
     */
    public void InitConnection(String addressToFind) {
        for (EBRfidEventListener ebRfidEventListener : listeners) {
            ebRfidEventListener.onConnectReaderStarted();
        }
        BleScanner.init(App.getContext());
        final BleScanner bleScanner = BleScanner.getInstance();

        final CountDownLatch countDownLatch = new CountDownLatch(1);

        // Called for each device the scan finds. Only an exact, case-sensitive address match
        // builds a BLE device spec and a transport. If building either one fails, the callback
        // returns before the count-down, so the waiter times out and reports failure.
        BleScanner.BleScannerListener check = ((bluetoothDevice, i, bytes) -> {
            if (addressToFind.equals(bluetoothDevice.getAddress())) {
                try {
                    NurDeviceSpec ns = new NurDeviceSpec("type=BLE;addr=" + addressToFind);
                    setsNurDeviceSpec(ns);

                    try {
                        sNurApiAutoConnectTransport = NurDeviceSpec.createAutoConnectTransport(App.getContext(), NordicReader.GetNurApi(),
                                ns);
                        sNurApiAutoConnectTransport.setAddress(addressToFind);
                    } catch (NurApiException e) {
                        e.printStackTrace();
                        return;
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }

                countDownLatch.countDown();
            }
        });

        bleScanner.registerScanListener(check);

        // The wait runs on its own thread so that the caller, often the UI thread, is not blocked
        // for up to 5000 ms.
        Thread t = new Thread(() -> {
            try {
                //true if target found, false otherwise
                result = false;
                result = countDownLatch.await(5000, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // The scan listener is removed whether the device was found or not.
            bleScanner.unregisterListener(check);

            if (!result) {
                for (EBRfidEventListener ebRfidEventListener : listeners) {
                    ebRfidEventListener.onConnectReaderEnded(false);
                }
            }
        });

        t.start();
    }

    /**
     * Returns false until the waiter thread of the latest InitConnection(String) has found a
     * match. It reports only whether the address was found in time, not whether the connection
     * succeeded.
     */
    public boolean isLastConnectionSuccessful() {
        return result;
    }
}
