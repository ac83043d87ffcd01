package fr.norvodor.sdk.utils.debug;

/**
 * Framework log, written to the Android log.
 */
public final class Log {

    private Log() {
    }

    public static void e(String tag, String msg) {
        android.util.Log.e(tag, msg);
    }
}
