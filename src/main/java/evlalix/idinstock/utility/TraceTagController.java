package evlalix.idinstock.utility;

import android.os.Handler;
import android.os.Looper;

import com.nordicid.nurapi.NurApi;
import com.nordicid.nurapi.NurEventIOChange;
import com.nordicid.nurapi.NurEventTraceTag;

import java.util.Arrays;

/**
 * Traces one tag: while tracing, a thread asks the reader for the tag's signal every
 * TRACE_PERIOD_MS and hands it to the listener on the main thread (0 when the tag is not seen).
 * The reader's own trace events can be fed in through handleTraceTag.
 */
public class TraceTagController {

    private static final int TRACE_PERIOD_MS = 100;

    public interface TraceTagListener {
        void traceTagEvent(TracedTagInfo data);

        void readerDisconnected();

        void readerConnected();

        void IOChangeEvent(NurEventIOChange event);
    }

    /**
     * The last traced signal; one instance per controller, which callers may fill and re-send.
     */
    public static class TracedTagInfo {
        public int scaledRssi;
        public byte[] epc;

        @Override
        public String toString() {
            return scaledRssi + "% " + Arrays.toString(epc);
        }
    }

    private final NurApi mApi;
    private final TracedTagInfo mTracedTagInfo = new TracedTagInfo();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private TraceTagListener mTraceListener;
    private volatile Thread mTraceThread;

    public TraceTagController(NurApi api) {
        mApi = api;
    }

    public void setListener(TraceTagListener listener) {
        mTraceListener = listener;
    }

    public TraceTagListener getmTraceListener() {
        return mTraceListener;
    }

    public TracedTagInfo getmTracedTagInfo() {
        return mTracedTagInfo;
    }

    public boolean isTracingTag() {
        return mTraceThread != null;
    }

    /**
     * Starts tracing the EPC given in hex, ending any trace before it. False when the EPC is not
     * valid hex.
     */
    public boolean startTagTrace(String epcHex) {
        byte[] epc;
        try {
            epc = NurApi.hexStringToByteArray(epcHex);
        } catch (Exception e) {
            return false;
        }
        if (epc == null || epc.length == 0) {
            return false;
        }
        stopTagTrace();
        Thread thread = new Thread(() -> traceLoop(epc), "TraceTag");
        mTraceThread = thread;
        thread.start();
        return true;
    }

    public void stopTagTrace() {
        Thread thread = mTraceThread;
        mTraceThread = null;
        if (thread != null) {
            thread.interrupt();
        }
    }

    public void handleTraceTag(NurEventTraceTag event) {
        report(event.scaledRssi, event.epc);
    }

    private void traceLoop(byte[] epc) {
        Thread self = Thread.currentThread();
        while (mTraceThread == self) {
            int scaledRssi;
            try {
                scaledRssi = mApi.traceTagByEpc(epc, epc.length, NurApi.TRACETAG_NO_EPC).scaledRssi;
            } catch (Exception e) {
                // Not in the field, or no reader: no signal.
                scaledRssi = 0;
            }
            final int rssi = scaledRssi;
            // A result that arrives after stopTagTrace is dropped.
            mMainHandler.post(() -> {
                if (mTraceThread == self) {
                    report(rssi, epc);
                }
            });
            try {
                Thread.sleep(TRACE_PERIOD_MS);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private void report(int scaledRssi, byte[] epc) {
        mTracedTagInfo.scaledRssi = scaledRssi;
        mTracedTagInfo.epc = epc;
        if (mTraceListener != null) {
            mTraceListener.traceTagEvent(mTracedTagInfo);
        }
    }
}
