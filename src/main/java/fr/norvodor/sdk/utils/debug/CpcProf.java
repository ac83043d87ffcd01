/*
 * Times labelled sections: begin stores the elapsed-realtime clock under the label, and end
 * removes it and logs the difference. Both methods are synchronized over one shared map.
 */
package fr.norvodor.sdk.utils.debug;

import android.os.SystemClock;

import java.util.HashMap;
import java.util.Map;

/**
 * Time between begin and end of a label, logged at end. Does nothing unless enabled.
 */
public final class CpcProf {

    private static final String TAG = "CpcProf";
    private static final Map<String, Long> sStarts = new HashMap<>();

    private CpcProf() {
    }

    public static synchronized void begin(boolean enabled, String label) {
        if (enabled) {
            sStarts.put(label, SystemClock.elapsedRealtime());
        }
    }

    public static synchronized void end(boolean enabled, String label) {
        // start is null when profiling is disabled or no begin is pending for the label, so
        // nothing is logged.
        Long start = enabled ? sStarts.remove(label) : null;
        if (start != null) {
            android.util.Log.d(TAG, label + " : " + (SystemClock.elapsedRealtime() - start) + " ms");
        }
    }
}
