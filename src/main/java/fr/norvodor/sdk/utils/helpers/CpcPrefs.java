package fr.norvodor.sdk.utils.helpers;

import android.content.Context;
import android.content.SharedPreferences;

import fr.norvodor.sdk.utils.core.CpcResult;

/**
 * The framework's preferences: the last state written on each line, keyed by owner and pin, and
 * plain flags.
 */
public class CpcPrefs {

    private static final String PREFS_NAME = "fr.norvodor.cpcprefs";

    private final SharedPreferences mPrefs;

    public CpcPrefs(Context ctx) {
        mPrefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Store the state of a line
     *
     * @return OK when written, ERROR otherwise
     */
    public CpcResult.RESULT setPowerState(String owner, String pin, int value) {
        return mPrefs.edit().putInt(owner + "." + pin, value).commit()
                ? CpcResult.RESULT.OK : CpcResult.RESULT.ERROR;
    }

    /**
     * @return the last state stored for the line, -1 when none
     */
    public int getPowerState(String owner, String pin) {
        return mPrefs.getInt(owner + "." + pin, -1);
    }

    public boolean getBoolean(String key, boolean def) {
        return mPrefs.getBoolean(key, def);
    }

    public boolean putBoolean(String key, boolean value) {
        return mPrefs.edit().putBoolean(key, value).commit();
    }
}
