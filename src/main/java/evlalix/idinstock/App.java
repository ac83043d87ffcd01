/*
 * Application subclass that, on creation, stores itself in a static field so code elsewhere can
 * reach the application and its context without holding a reference. It also opens two private
 * preference stores and sets a fixed version string.
 */
package evlalix.idinstock;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import evlalix.idinstock.utility.NordicReader;

import java.util.Properties;

public class App extends Application {

    private static Application sApplication;
    private static String mVersion;
    private SharedPreferences mPrefs;
    private SharedPreferences mReaderPrefs;
    private Properties mProps;

    NordicReader nordicReader;


    public static Application getApplication() {
        return sApplication;
    }
    /**
     * Valid only after onCreate has run; before that sApplication is null and this call throws
     * NullPointerException.
     */
    public static Context getContext() {
        return getApplication().getApplicationContext();
    }

    /**
     * Getter for the {@link #mPrefs} that stores app variables
     */
    public SharedPreferences getPrefs() { return mPrefs; }
    public SharedPreferences getReaderPrefs() { return mReaderPrefs; }

    @Override
    public void onCreate() {

        super.onCreate();
        sApplication = this;

        mPrefs = getSharedPreferences("info", Context.MODE_PRIVATE);
        mReaderPrefs = getSharedPreferences("reader", Context.MODE_PRIVATE);

        try {
            mVersion = "2.0.0.1446";
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Synchronized so concurrent first calls create only one reader, which this App instance then
     * reuses.
     */
    synchronized public NordicReader getNordicReader() {
        if (nordicReader == null) {
            nordicReader = new NordicReader();
        }
        return nordicReader;
    }

    public static String getmVersion() {
        return mVersion;
    }
}
