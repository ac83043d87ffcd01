/*
 * Main menu screen: on creation it requests the location and storage permissions, restores the
 * saved login session into API and pushes the stored reader TX level and antenna mask to the
 * shared NordicReader. After creation it starts the reader Bluetooth connection and a Timer that
 * repeatedly runs doServerStatusTask off the UI thread to refresh battery and server status
 * through StatusMonitor. The Timer and its TimerTask are rebuilt together by stopTimer then
 * startTimer whenever the refresh period preference changes. Menu buttons open feature screens
 * only once StatusMonitor reports a logged-in user.
 */
package evlalix.idinstock.activity;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.nordicid.nurapi.NurApi;
import com.nordicid.nurapi.NurApiAutoConnectTransport;

import evlalix.idinstock.App;
import evlalix.idinstock.Listeners.ConnectReaderTaskListener;
import evlalix.idinstock.R;
import evlalix.idinstock.utility.API;
import evlalix.idinstock.utility.NordicReader;
import evlalix.idinstock.utility.Reader;
import evlalix.idinstock.utility.StatusMonitor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class MainActivity extends SuperEBActivity implements NavigationView.OnNavigationItemSelectedListener   {
    final static private String TAG = "MainActivity";
    private static ArrayList<String> mUserInfos = new ArrayList<>();
    /**
     * Request code passed to requestPermissions for the four permissions asked in onCreate.
     */
    private final int APP_PERMISSION_REQ_CODE = 41;
    /**
     * Parallel to mValues: entry i of mLabels names the value at index i, and both hold one entry
     * here.
     */
    String[] mLabels = new String[]{"Server status"};
    String[] mValues = new String[]{""};
    private boolean isServerReachable = false, isUserAuthenticated = false;
    private SharedPreferences mPrefs;
    private TextView mNordicTextView;
    private String NordicSpec = "", mModel = "";
    private ListView mListView;
    private String mToken, strAddress;
    private int mTxLevel, mAntennaMask;
    private int mPeriod = 10; // refresh period of the server status timer
    private Timer mTimer;
    private TimerTask mTimerTask;
    private Context mContext;
    private ConnectReaderTaskListener mConnectReaderTaskListener;
    /**
     * Reader connection state captured in onPause, so onResume can tell whether the reader dropped
     * while the screen was hidden.
     */
    private boolean mIsNurReaderConnected = false;
    /**
     * True from the first tick of the back-press countdown until it finishes; a second back press
     * while true quits.
     */
    private boolean backAlreadyPressed = false;
    private Toast toast;
    private CountDownTimer toastCountDown;
    private android.support.design.widget.NavigationView navigationView;
    private MenuItem logoutMenu;
    private MenuItem loginMenu;
    private ConnectReaderTaskListener connectReaderTaskListener;
    private NurApi mNurApi;
    private Reader mReader;

    private NurApiAutoConnectTransport mNurApiAutoConnectTransport;

    /**
     * Called when the activity is first created.
     *
     * @param savedInstanceState If the activity is being re-initialized after previously being
     *                           shut down then this Bundle contains the data it most recently
     *                           supplied in onSaveInstanceState(Bundle). Note: Otherwise it
     *                           is null.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "Main : onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        initToolbar();
        mContext = App.getContext();

        /*------------------------------- request ALL permision and preferences -------------------------------*/
        if ((ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
                && !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                && !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)
                && !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                && !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

            ActivityCompat.requestPermissions(this, new String[]{
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            }, APP_PERMISSION_REQ_CODE);
        }

        mPrefs = ((App) App.getApplication()).getPrefs();
        if (mPrefs != null) {
            // A stored token means an earlier login, so the token and user details are restored
            // into API and the user does not have to log in again.
            if (mPrefs.contains("token")) {
                mToken = mPrefs.getString("token", "DEFAULT");
                API.setToken(mToken);
                API.setFirstName(mPrefs.getString("firstName", ""));
                API.setLastName(mPrefs.getString("lastName", ""));
                API.setEmail(mPrefs.getString("email", ""));
            }
            if (mPrefs.contains("deviceModel")) {
                // When the stored model differs from this device's model, the stored value is
                // overwritten with Build.MODEL.
                if (Build.MODEL.equals(mPrefs.getString("deviceModel", "DEFAULT"))) {
                    mModel = mPrefs.getString("deviceModel", "DEFAULT");
                } else {
                    SharedPreferences.Editor editor = mPrefs.edit();
                    editor.putString("deviceModel", Build.MODEL);
                    editor.apply();
                }
            }
            // Whichever branch ran above, mModel ends up as the current device model.
            mModel = Build.MODEL;
        }
        mReaderPrefs = ((App) App.getApplication()).getReaderPrefs();
        if (mReaderPrefs.contains("readerAddress")) {
            strAddress = mReaderPrefs.getString("readerAddress", "DEFAULT");
        }
        // A missing TX level defaults to 0 and is written back, so later reads of the preference
        // find a value.
        if(mReaderPrefs.contains("readerTxLevel")) {
            mTxLevel = mReaderPrefs.getInt("readerTxLevel", 0);
        } else {
            mTxLevel = 0;
            SharedPreferences.Editor editor = mReaderPrefs.edit();
            editor.putInt("readerTxLevel", mTxLevel);
            editor.apply();
        }

        ((App) App.getApplication()).getNordicReader().setsCurrentTXLevel(mTxLevel);

        // A missing antenna mask defaults to 1 and is saved the same way as the TX level.
        if(mReaderPrefs.contains("readerAntennaMask")) {
            mAntennaMask = mReaderPrefs.getInt("readerAntennaMask", 1);
        } else {
            mAntennaMask = 1;
            SharedPreferences.Editor editor = mReaderPrefs.edit();
            editor.putInt("readerAntennaMask", mAntennaMask);
            editor.apply();
        }

        ((App) App.getApplication()).getNordicReader().setsCurrentAntennaMaskEx(mAntennaMask);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Runs after onCreate, so the reader preferences read there are already available for the
        // connection address.
        initBluetoothConnect();
        startTimer(); // the activity is created and time to start  requesting the API for server availability
    }

    /**
     * Main menu buttons listener
     *
     * @param v Button pressed
     */
    public void onMainMenuBtClick(View v) {
        // Button clicks do nothing but show a login toast until StatusMonitor marks the user
        // authenticated; ids not listed in the switch are ignored.
        if(StatusMonitor.isUserAuthenticated) {
            switch (v.getId()) {
                case R.id.btn_inventoryZone:
                    launchActivity(InventoryActivity.class);
                    break;
                case R.id.btn_loadZone:
                    launchActivity(LoadActivity.class);
                    break;
                case R.id.btn_unloadContainer:
                    launchActivity(UnloadWithContainerActivity.class);
                    break;
                case R.id.btn_identifyTag:
                    launchActivity(IdentifyActivity.class);
                    break;
                case R.id.btn_addTagExp:
                    launchActivity(AddTagsExpActivity.class);
                    break;
                case R.id.btn_removeTag:
                    launchActivity(RemoveTagsActivity.class);
                    break;
                case R.id.btn_locateProduct:
                    launchActivity(LocateActivity.class);
                    break;
                case R.id.btn_unloadZone:
                    launchActivity(UnloadActivity.class);
                    break;
                case R.id.btn_unloadCompany:
                    launchActivity(UnloadForCompanyActivity.class);
                    break;
                case R.id.btn_addTag:
                    launchActivity(AddTagsActivity.class);
                    break;
            }
        } else {
            // The toast is posted through runOnUiThread so this path also works if it is called
            // off the main thread.
            runOnUiThread(() -> {
                Toast.makeText(App.getContext(),
                        getResources().getString(R.string.please_login),
                        Toast.LENGTH_LONG).show();
            });
        }
    }

    @Override
    protected void onResume() {
        Log.i(TAG, "Main : onResume");
        super.onResume();
        SuperEBActivity.activityVisible = true;
        // Checks if the refresh time (mPeriod) has changed in the sharedPreferences and updates it
        if (mPeriod != mPrefs.getInt("API_REFRESH", 10000)) {
            stopTimer();
            startTimer();
        }
        if (mNordicReader != null) {
            // Re-attaches this reader's listener to the shared NurApi each time the screen returns
            // to the front.
            NordicReader.GetNurApi().setListener(mNordicReader.getNurApiListener());
            // Reader was connected at onPause but is not now: the disconnect event is fired by
            // hand so the listener updates its state.
            if (!NordicReader.GetNurApi().isConnected() && mIsNurReaderConnected) {
                mNordicReader.getNurApiListener().disconnectedEvent();
            }
        }
    }
    @Override
    protected void onPause() {
        super.onPause();
        SuperEBActivity.activityVisible = false;
        if (mNordicReader != null) {
            // Remembers the connection state for the check in onResume.
            mIsNurReaderConnected = NordicReader.GetNurApi().isConnected();
        }
        StatusMonitor.RemoveLoggedInListeners(loginMenu);
        StatusMonitor.RemoveLoggedOutListeners(logoutMenu);
    }

    @Override
    protected void onDestroy() {
        Log.i(TAG, "Main : onDestroy");
        super.onDestroy();
        stopTimer();
        // Disposes the auto-connect transport when the activity is destroyed, if the reader and
        // transport exist.
        if(mNordicReader != null)
            if(mNordicReader.getNurApiAutoConnectTransport() != null)
                mNordicReader.getNurApiAutoConnectTransport().dispose();
    }

    // invoked when the activity may be temporarily destroyed
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the reader as a Parcelable under the key "READER"; onRestoreInstanceState does
        // not read it back.
        outState.putParcelable("READER", mNordicReader);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        // With the drawer open, the default back handling closes it; the double-press exit logic
        // applies only when it is closed.
        if (mDrawer.isDrawerOpen(mLeftNavMenu)) {
            super.onBackPressed();
        } else {
            if (backAlreadyPressed) {
                toast.cancel();
                finish();
            } else {
                toast = Toast.makeText(mContext, "Press back again to quit", Toast.LENGTH_SHORT);
                // Lasts 2000 ms with 1000 ms ticks; the first tick comes right after start, so the
                // flag is set at once and a second press within about two seconds finishes the
                // activity.
                toastCountDown = new CountDownTimer(2000, 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        // When the activity is already finishing, the toast is not shown and the
                        // flag stays false.
                        if (!isFinishing()) {
                            toast.show();
                            backAlreadyPressed = true;
                        }
                    }

                    @Override
                    public void onFinish() {
                        // Countdown over without a second press: hide the toast and require two
                        // presses again.
                        toast.cancel();
                        backAlreadyPressed = false;
                    }
                };
                toastCountDown.start();
            }
        }
    }

    /**
     * the task launched to update the server status (all the tasks for the server are launched in this)
     */
    public void doServerStatusTask() {
        // Any failure reading the accessory battery, such as no reader connected, is recorded as
        // percentage -1 and not charging.
        try {
            StatusMonitor.batteryPercentage = NordicReader.GetNurAccessory().getBatteryInfo().percentage;
            StatusMonitor.batteryStatus = NordicReader.GetNurAccessory().getBatteryInfo().charging;
        } catch (Exception e) {
            StatusMonitor.batteryPercentage = -1;
            StatusMonitor.batteryStatus = false;
        }

        // Runs on the Timer thread, so the network reachability check does not block the UI.
        StatusMonitor.UpdateStatus(API.IsServerReacheable());
        StatusMonitor.Update(this);

        HashMap<String, Integer> fakeReadRssi = new HashMap<>();
        ArrayList<String> fakeRead = new ArrayList<>();
        // simulated reads with random tag ids and RSSI values
        if(mPrefs != null && mPrefs.getBoolean("FAKE_READ",false)) {
            int maxAux = (int)(Math.random()*20000);
            for (int i = 0; i < maxAux; i++ ) {
                UUID aux1 = UUID.randomUUID();
                fakeRead.add(aux1.toString());
                fakeReadRssi.put(aux1.toString(), (int)(Math.random()*100));
            }
            // The trigger and new-tag flags are raised only around the two fire calls and then
            // cleared, framing the batch like a trigger press.
            mNordicReader.setTriggerDown(true);
            mNordicReader.setmNewTagsToFire(true);
            mNordicReader.fireRFIDEvent(fakeRead);
            mNordicReader.fireRFIDRSSIEvent(fakeReadRssi);
            mNordicReader.setTriggerDown(false);
            mNordicReader.setmNewTagsToFire(false);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * A cancelled Timer cannot be reused, so each start builds a new Timer and a new TimerTask.
     */
    public void startTimer() {
        // set a new Timer - the timer will start the initializeTimerTask and will run every "period"
        mTimer = new Timer();

        // initialize the TimerTask's job
        initializeTimerTask();

        // schedule the timer, after the first delay (delay / 1000 seconds), run initializeTimerTask, and do it every period (ms / 1000) seconds
        mPeriod = mPrefs.getInt("API_REFRESH", 10000);
        // Both the first delay and the repeat are the period. With the default 10000 ms, the first
        // status check runs 10 s after start and then every 10 s.
        mTimer.schedule(mTimerTask, mPeriod, mPeriod);
    }

    public void stopTimer() {
        //stop the timer
        mTimer.cancel();
    }

    /**
     * A TimerTask can be scheduled only once, so startTimer calls this to make a new task each
     * time.
     */
    public void initializeTimerTask() {
        Log.i(TAG, "Main : initializeTimerTask");
        mTimerTask = new TimerTask() {
            public void run() {
                doServerStatusTask();
            }
        };
    }

    /**
     * Initializes the bluetooth connection sequence
     */
    public void initBluetoothConnect() {
        onConnectReaderStarted();
        // Without a stored address, the literal "DEFAULT" is passed as the address.
        mNordicReader.InitConnection(mReaderPrefs.getString("readerAddress", "DEFAULT"));
    }

    /**
     * These flags are kept only in this activity; StatusMonitor keeps its own isUserAuthenticated.
     */
    public boolean getServerStatus() {
        return isServerReachable;
    }

    public void setServerStatus(boolean isReachable) {
        isServerReachable = isReachable;
    }

    public boolean getUserStatus() {
        return isUserAuthenticated;
    }

    public void setUserStatus(boolean isReachable) {
        isUserAuthenticated = isReachable;
    }
}
