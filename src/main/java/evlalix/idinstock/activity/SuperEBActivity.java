/*
 * Base activity for the app's screens. It loads the server address, port and token from app
 * preferences into API, and it shares the NordicReader held by App. On each resume it binds the
 * toolbar items, the drawer items and two status text views to StatusMonitor listeners, and on
 * pause it unregisters them. It also registers itself as a reader event listener, handles the
 * device-picker result and the drawer actions, and runs one modal progress dialog. That dialog's
 * lifetime is bounded by a minimum display time and an auto-dismiss timer, coordinated through a
 * CountDownLatch. initToolbar must run before drawer clicks arrive, because it sets mDrawer and
 * installs this activity as the drawer's item listener.
 */
package evlalix.idinstock.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.BottomNavigationView;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import com.nordicid.nurapi.BleScanner;
import com.nordicid.nurapi.NurApiAutoConnectTransport;
import com.nordicid.nurapi.NurDeviceListActivity;
import com.nordicid.nurapi.NurDeviceSpec;

import evlalix.idinstock.App;
import evlalix.idinstock.Listeners.EBRfidEventListener;
import evlalix.idinstock.Listeners.PostRequestListener;
import evlalix.idinstock.R;
import evlalix.idinstock.utility.API;
import evlalix.idinstock.utility.Item;
import evlalix.idinstock.utility.NordicReader;
import evlalix.idinstock.utility.Reader;
import evlalix.idinstock.utility.ReaderModel;
import evlalix.idinstock.utility.StatusMonitor;
import evlalix.idinstock.utility.SuperEBActivityInformation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * This activity represents a super activity that all other activities should extend.
 * It is responsible for common initialization tasks, like initializing the menu.
 */
public class SuperEBActivity extends AppCompatActivity implements EBRfidEventListener, NavigationView.OnNavigationItemSelectedListener {

    protected Toolbar mToolbar;
    protected NavigationView navigationView;
    protected DrawerLayout mDrawer;
    protected NavigationView mLeftNavMenu;
    /**
     * Menu items bound to StatusMonitor listeners, indexed like the combined toolbar-plus-drawer
     * list built in setMenuListeners. Slots for unmatched items stay null. onPause walks this
     * array to unregister every entry.
     */
    protected MenuItem[] myStatus;

    // This will be responsible for handling the reader connection
    protected Reader mGenericReader;

    /**
     * Static, so it is shared by every instance: onResume sets it true and onPause sets it false,
     * so it follows the most recent pause or resume of any screen.
     */
    public static boolean activityVisible = true;

    /**
     * Application context from App, used to create the reader transport and to initialise
     * BleScanner.
     */
    private Context mContext;

    /**
     * Written only in onActivityResult: cleared before a reconnect, then set once setup returns
     * without throwing.
     */
    private boolean mIsNurReaderConnected;

    /**
     * Shared reader from App. Several callbacks re-fetch it when it is null before using it.
     */
    protected NordicReader mNordicReader;

    protected NurApiAutoConnectTransport mNurApiAutoConnectTransport;

    private BottomNavigationView mStatusBar;
    private TextView[] mStatusText;

    //Loading progress dialog.
    protected static ProgressDialog sWaitDialog;
    /**
     * True while sWaitDialog is showing, so a second StartWaitingDialog reuses the open dialog
     * rather than creating another.
     */
    private boolean sIsDisplayingProgressDialog;
    private Timer autoDismiss;
    /**
     * Latch created with a count of 2 by each StartWaitingDialog. Start counts it down once and
     * StopWaitingDialog counts down the second, so the stop's await returns once both have
     * happened.
     */
    private CountDownLatch lock;
    private String NordicSpec = "";
    /**
     * Time in milliseconds when the dialog was last shown. At its initial 0, StopWaitingDialog
     * sees a huge elapsed time and skips the minimum-display wait.
     */
    private long thresholdProgressDialogTime = 0;

    /**
     * App-wide preferences holding the API address, port and token.
     */
    private SharedPreferences mPrefs;
    /**
     * Reader preferences holding the last reader address and the per-screen power and antenna
     * presets.
     */
    protected SharedPreferences mReaderPrefs;

    /**
     * Per-activity instance; the calls in this class go through StatusMonitor's static members.
     */
    protected StatusMonitor statusMonitor;

    //Activity creation
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_super_eb);

        // The application context is used instead of this activity for later reader and scanner
        // setup.
        mContext = App.getContext();
        ReaderModel readerModel = ViewModelProviders.of(this).get(ReaderModel.class);
        mNordicReader = ((App) App.getApplication()).getNordicReader();

        mPrefs = ((App) App.getApplication()).getPrefs();

        // Server settings are pushed into API before any request can be sent. A missing address or
        // port falls back to the built-in default given here.
        if (mPrefs.contains("API_ADDRESS")) {
            API.setApiAddress(
                    mPrefs.getString("API_ADDRESS", "192.168.1.67"));
        } else {
            API.setApiAddress("192.168.1.67");
        }


        if (mPrefs.contains("API_PORT")) {
            API.setApiPort(
                    mPrefs.getString("API_PORT", "8088"));
        } else {
            API.setApiPort("8088");
        }


        // When no token is saved, API's current token is left as it is.
        if (mPrefs.contains("token")) {
            API.setToken(
                    mPrefs.getString("token", "DEFAULT"));


        }

        statusMonitor = new StatusMonitor();

        // Only on models other than C-One, and only when the launching intent has extras, is a
        // Reader parcelable read from them under READER. getNordicReader returns this field.
        if (!Build.MODEL.equals("C-One") && getIntent().getExtras() != null)
            mGenericReader = (Reader) getIntent().getExtras().getParcelable("READER");
        mReaderPrefs = ((App) App.getApplication()).getReaderPrefs();


    }

    /**
     * Set reader power and antenna mode depending on which activity is currently initialized.
     *
     * @param activity The current activity currently invoking the method.
     */
    protected void getActivityReaderPreset(Activity activity) {
        // Presets apply only when activityPreset is true. Each matching screen group reads its own
        // power key and mode key, defaulting to 0. For example, InventoryActivity sets the TX
        // level from inventoryPower and the antenna mask from inventoryMode. The setters are
        // static on NordicReader, so the values carry over to later screens until another preset
        // is applied.
        if (mReaderPrefs.getBoolean("activityPreset", false)) { // If activity presets are enabled
            try {
                if (activity instanceof LoadActivity || activity instanceof UnloadActivity
                        || activity instanceof UnloadWithContainerActivity
                        || activity instanceof UnloadForCompanyActivity) {
                    NordicReader.setsCurrentTXLevel(mReaderPrefs.getInt("deliveryPower", 0));
                    NordicReader.setsCurrentAntennaMaskEx(mReaderPrefs.getInt("deliveryMode", 0));
                }
                if (activity instanceof InventoryActivity) {
                    NordicReader.setsCurrentTXLevel(mReaderPrefs.getInt("inventoryPower", 0));
                    NordicReader.setsCurrentAntennaMaskEx(mReaderPrefs.getInt("inventoryMode", 0));
                }
                if (activity instanceof AddTagsActivity || activity instanceof AddTagsExpActivity ||
                        activity instanceof RemoveTagsActivity) {
                    NordicReader.setsCurrentTXLevel(mReaderPrefs.getInt("addPower", 0));
                    NordicReader.setsCurrentAntennaMaskEx(mReaderPrefs.getInt("addMode", 0));
                }
                if (activity instanceof LocateActivity || activity instanceof LocateWithContextActivity) {
                    NordicReader.setsCurrentTXLevel(mReaderPrefs.getInt("locatePower", 0));
                    NordicReader.setsCurrentAntennaMaskEx(mReaderPrefs.getInt("locateMode", 0));
                }
            } catch (Exception e) {
                // A failure in a setter is printed and swallowed, so the screen still opens with
                // whatever reader settings were already in place.
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The shared reader is stored as a parcelable under the READER key in the saved state.
        outState.putParcelable("READER", mNordicReader);

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Handles the device picker opened by startDeviceRequest. It shows the connection dialog
     * first; if anything throws, including a null data intent, the trace is printed and the dialog
     * is stopped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result of the device selection started in startDeviceRequest()
        if (requestCode == NurDeviceListActivity.REQUEST_SELECT_DEVICE) {
            onConnectReaderStarted();
            try {
                // The picker returns the selected device as a spec string in the SPECSTR extra.
                NurDeviceSpec spec = new NurDeviceSpec(data.getStringExtra("SPECSTR"));
                NurApiAutoConnectTransport naact = null;

                if (mNordicReader == null)
                    mNordicReader = ((App) App.getApplication()).getNordicReader();

                // The spec is recorded on NordicReader before the transport branch runs.
                NordicReader.setsNurDeviceSpec(spec);

                // If a transport already exists, the reader is disconnected and the connection
                // reinitialised. Otherwise a new auto-connect transport is built from the
                // application context, the shared NurApi and the spec, then pointed at the chosen
                // address.
                if (mNordicReader.getNurApiAutoConnectTransport() != null) {
                    mNordicReader.disconnectReader();
                    mIsNurReaderConnected=false;
                    mNordicReader.InitConnection();
                }
                else {
                    naact = NurDeviceSpec.createAutoConnectTransport(mContext, NordicReader.GetNurApi(), spec);
                    naact.setAddress(spec.getAddress());
                    mNordicReader.setNurApiAutoConnectTransport(naact);
                }

                // The chosen address is saved to reader preferences; apply() writes it
                // asynchronously.
                SharedPreferences.Editor editor = mReaderPrefs.edit();
                editor.putString("readerAddress",spec.getAddress());
                editor.apply();

                // This runs as soon as setup returns without throwing; it does not itself check
                // NurApi.isConnected.
                mIsNurReaderConnected = true;
                runOnUiThread(()->
                        Toast.makeText(this, "Reader connected", Toast.LENGTH_LONG).show());

            } catch (Exception e) {
                e.printStackTrace();
                StopWaitingDialog();
            }
        }
    }

    //Inflate navigation menu and sets menu listeners.
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        System.out.println("###############menu : " + menu);
        // Items are bound from the toolbar and drawer menus rather than from the passed menu.
        // Returning true lets the options menu be shown.
        setMenuListeners();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_settings) {
            launchActivity(SettingsActivity.class);
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Collects the toolbar items, then the drawer items, into one list. Each menu is inflated only
     * when it is empty, so repeated onResume calls do not add duplicate items. Items are matched
     * by title (server LED, battery) or by id (login, logout). Each match is stored in myStatus at
     * its list index and registered with StatusMonitor.
     */
    private void setMenuListeners() {
        ArrayList<MenuItem> menuItems = new ArrayList<>();
        if (mToolbar != null) {
            Menu topStatusBar = mToolbar.getMenu();

            if (topStatusBar.size() == 0) {
                getMenuInflater().inflate(R.menu.menu_main, topStatusBar);
            }
            for (int i = 0; i < topStatusBar.size(); i++) {
                menuItems.add(topStatusBar.getItem(i));
            }
        }
        if (mLeftNavMenu != null) {
            Menu leftNavMenu = mLeftNavMenu.getMenu();
            if (leftNavMenu.size() == 0) {
                getMenuInflater().inflate(R.menu.activity_main_drawer, leftNavMenu);
            }
            for (int i = 0; i < leftNavMenu.size(); i++) {
                // On LocateWithContextActivity the home drawer item is hidden and left out of the
                // list, so from then on a myStatus index is a list position, not a menu position.
                if (getClass().equals(LocateWithContextActivity.class) && leftNavMenu.getItem(i).getItemId() == R.id.nav_home)
                    leftNavMenu.getItem(i).setVisible(false);
                else
                    menuItems.add(leftNavMenu.getItem(i));
            }
        }
        myStatus = new MenuItem[menuItems.size()];

        for (int i = 0; i < menuItems.size(); i++) {
            // The server LED icon is set from the current static status on the UI thread. It shows
            // green when reachable and authenticated, yellow when reachable but not authenticated,
            // and red when unreachable.
            if (menuItems.get(i).getTitle().equals(getText(R.string.api_status_led))) {
                myStatus[i] = menuItems.get(i);
                final int j = i;
                runOnUiThread(() -> {
                    if (StatusMonitor.isReachable) {
                        if (StatusMonitor.isUserAuthenticated) {
                            myStatus[j].setIcon(R.drawable.draw_circle_green);
                        } else {
                            myStatus[j].setIcon(R.drawable.draw_circle_yellow);
                        }
                    } else {
                        myStatus[j].setIcon(R.drawable.draw_circle_red);
                    }
                });
                StatusMonitor.AddServerStatusListener(myStatus[i]);
            }
            if (menuItems.get(i).getTitle().equals(getText(R.string.status_battery_icon))) {
                myStatus[i] = menuItems.get(i);
                final int j = i;
                runOnUiThread(() -> {
                    // Charging thresholds: for example, 60 percent is not below 50 but is below
                    // 75, so the icon is ic_battery_90_charge; 75 or more gives the full charging
                    // icon.
                    if (StatusMonitor.batteryStatus) { // If charging
                        if (StatusMonitor.batteryPercentage < 25)
                            myStatus[j].setIcon(R.drawable.ic_battery_empty_charge);
                        else if (StatusMonitor.batteryPercentage < 50)
                            myStatus[j].setIcon(R.drawable.ic_battery_50_charge);
                        else if (StatusMonitor.batteryPercentage < 75)
                            myStatus[j].setIcon(R.drawable.ic_battery_90_charge);
                        else
                            myStatus[j].setIcon(R.drawable.ic_battery_100_charge);
                    } else {
                        // Not charging: a negative value, such as the -1 stored when a battery
                        // read fails, shows the unknown icon. Otherwise 10 gives alert, 20 empty,
                        // 40 the 50 icon, 70 the 90 icon, and 80 full.
                        if (StatusMonitor.batteryPercentage < 0)
                            myStatus[j].setIcon(R.drawable.ic_battery_unknown);
                        else if (StatusMonitor.batteryPercentage < 15)
                            myStatus[j].setIcon(R.drawable.ic_battery_alert);
                        else if (StatusMonitor.batteryPercentage < 25)
                            myStatus[j].setIcon(R.drawable.ic_battery_empty);
                        else if (StatusMonitor.batteryPercentage < 50)
                            myStatus[j].setIcon(R.drawable.ic_battery_50);
                        else if (StatusMonitor.batteryPercentage < 75)
                            myStatus[j].setIcon(R.drawable.ic_battery_90);
                        else
                            myStatus[j].setIcon(R.drawable.ic_battery_100);
                    }
                });
                StatusMonitor.AddBatteryStatusListener(myStatus[i]);
            }
            // Login and logout are matched by item id here, but by title in the single-menu
            // overload.
            if (menuItems.get(i).getItemId() == R.id.nav_login) {
                myStatus[i] = menuItems.get(i);
                StatusMonitor.AddLoggedInListener(myStatus[i]);
            }
            if (menuItems.get(i).getItemId() == R.id.nav_logout) {
                myStatus[i] = menuItems.get(i);
                StatusMonitor.AddLoggedOutListener(myStatus[i]);
            }
        }
        // add status text to listeners
        StatusMonitor.AddStatusTextListeners(mStatusText);
    }

    /**
     * Single-menu variant that inflates menu_main when the menu is empty. Login and logout are
     * matched by title, and their visibility is set in opposite ways from isUserAuthenticated. The
     * battery item is registered, but its icon is not set here.
     */
    private void setMenuListeners(Menu menu) {

        if (menu.size() == 0) {
            getMenuInflater().inflate(R.menu.menu_main, menu);
        }

        myStatus = new MenuItem[menu.size()];

        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().equals(getText(R.string.api_status_led))) {
                myStatus[i] = menu.getItem(i);
                final int j = i;
                runOnUiThread(() -> {
                    if (StatusMonitor.isReachable) {
                        if (StatusMonitor.isUserAuthenticated) {
                            myStatus[j].setIcon(R.drawable.draw_circle_green);
                        } else {
                            myStatus[j].setIcon(R.drawable.draw_circle_yellow);
                        }
                    } else {
                        myStatus[j].setIcon(R.drawable.draw_circle_red);
                    }
                });
                StatusMonitor.AddServerStatusListener(myStatus[i]);
            }
            if (menu.getItem(i).getTitle().equals(getText(R.string.status_battery_icon))) {
                myStatus[i] = menu.getItem(i);
                StatusMonitor.AddBatteryStatusListener(myStatus[i]);
            }
            if (menu.getItem(i).getTitle().equals(getText(R.string.action_login))) {
                myStatus[i] = menu.getItem(i);
                if (StatusMonitor.isUserAuthenticated)
                    myStatus[i].setVisible(true);
                else
                    myStatus[i].setVisible(false);
                StatusMonitor.AddLoggedInListener(myStatus[i]);
            }

            if (menu.getItem(i).getTitle().equals(getText(R.string.action_logout))) {
                myStatus[i] = menu.getItem(i);
                if (StatusMonitor.isUserAuthenticated)
                    myStatus[i].setVisible(false);
                else
                    myStatus[i].setVisible(true);
                StatusMonitor.AddLoggedOutListener(myStatus[i]);
                // Outside MainActivity, the logout entry is hidden whatever the login state.
                if (!this.getClass().equals(MainActivity.class))
                    myStatus[i].setVisible(false);
            }
        }
    }

    /**
     * Starts the class with a plain intent; this activity stays on the back stack beneath it.
     */
    protected void launchActivity(Class cls) {
        Intent intent = new Intent(this, cls);
        startActivity(intent);
    }

    //Navigation menu listeners to menu options.
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        // Home finishes the current screen, which returns to whatever started it; on MainActivity
        // it does nothing. Login opens LogInActivity only when no user is authenticated.
        switch (id) {
            case R.id.nav_home:
                if (getClass().equals(MainActivity.class))
                    break; // Already on main activity
                finish();
                break;

            case R.id.nav_login:
                if (!StatusMonitor.isUserAuthenticated)
                    launchActivity(LogInActivity.class);
                break;

            case R.id.nav_logout:
                if (StatusMonitor.isUserAuthenticated) {
                    // On completion the dialog is stopped and a non-200 code is shown as a toast.
                    // Status is then set to 401 whatever the response, so the app treats the user
                    // as logged out before refreshing this activity.
                    PostRequestListener postRequestListener = new PostRequestListener() {
                        @Override
                        public void onPostRequestStarted() {
                            StartWaitingDialog("Logout", "Logging out...", false);
                        }

                        @Override
                        public void onPostRequestEnded(int responseCode) {
                            SuperEBActivity.this.StopWaitingDialog();
                            if (responseCode != 200){
                                runOnUiThread(()-> Toast.makeText
                                        (SuperEBActivity.this, "Error code : " +
                                                Integer.toString(responseCode), Toast.LENGTH_LONG)
                                        .show());
                            }
                            StatusMonitor.UpdateStatus(401);
                            StatusMonitor.Update(SuperEBActivity.this);
                        }
                    };

                    API.logOut(postRequestListener);
                }
                break;
            // When NurApi reports a connection, the reader is disconnected, a toast is shown, the
            // title is switched to connect, and the break skips the connect path below.
            case R.id.nav_reader_toggle_btConnection:
                if (mNordicReader != null && NordicReader.GetNurApi().isConnected()) {
                    try {
                        mNordicReader.disconnectReader();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    runOnUiThread(()->
                            Toast.makeText(this, "Reader disconnected", Toast.LENGTH_LONG).show());
                    item.setTitle(R.string.nav_connect_reader);

                    break;
                }
                // The BLE scanner is initialised with the application context before connecting.
                BleScanner.init(mContext);
                if (mNordicReader == null)
                    mNordicReader = ((App) App.getApplication()).getNordicReader();

                mNordicReader.connectReader();

                // The title switches to disconnect as soon as connectReader returns.
                // onConnectReaderEnded and onDisconnectReaderEnded set it again from NurApi's
                // state.
                item.setTitle(R.string.nav_disconnect_reader);

        }
        // Runs after every item; mDrawer is set only by initToolbar, so that method must already
        // have run.
        mDrawer.closeDrawer(GravityCompat.START);//CLOSE Nav Menu
        return true;
    }

    /**
     * Undoes the bindings made in onResume, so a screen in the background no longer receives
     * status or reader updates.
     */
    @Override
    protected void onPause() { // This code only exists on super so that all subclasses are removed from the listeners
        super.onPause();
        if (myStatus != null)
            //remove status listeners of this activity
            for (MenuItem mi : myStatus) {
                StatusMonitor.RemoveBatteryListener(mi);
                StatusMonitor.RemoveLoggedInListeners(mi);
                StatusMonitor.RemoveLoggedOutListeners(mi);
                StatusMonitor.RemoveServerStatusListener(mi);
            }
        try {
            // Any exception from removing the text listeners is swallowed, so the rest of the
            // pause cleanup still runs.
            StatusMonitor.RemoveStatusTextListener(mStatusText);
        } catch (Exception e) {
        }
        if (mNordicReader != null)
            mNordicReader.removeListener(this);
        activityVisible = false;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        // Registers for reader events right after creation, before the first onResume.
        super.onPostCreate(savedInstanceState);
        if (mNordicReader == null)
            mNordicReader = ((App) App.getApplication()).getNordicReader();
        mNordicReader.addListener(this);

        // If the reader is already connected, any connection dialog still open is closed.
        if (NordicReader.getIsReaderConnected())
            StopWaitingDialog();
    }

    //Activity resume
    @Override
    protected void onResume() {
        // Each resume looks up the toolbar and drawer again, binds the status bar and menus, and
        // refreshes status. It then registers with the reader and sets the drawer's connect toggle
        // title from NurApi's state. This requires the drawer menu to contain
        // nav_reader_toggle_btConnection.
        super.onResume();
        activityVisible = true;
        mToolbar = findViewById(R.id.toolbar_main);
        mLeftNavMenu = findViewById(R.id.nav_view);
        // Initialize the status bar
        initStatusBar();
        // Set menu
        setMenuListeners();
        // Get updated status
        StatusMonitor.Update(this);


        if (mNordicReader == null)
            mNordicReader = ((App) App.getApplication()).getNordicReader();
        mNordicReader.addListener(this);

        if (NordicReader.getIsReaderConnected())
            StopWaitingDialog();

        mNordicReader.isLastConnectionSuccessful();

        //If it is for some reason unconnected change that btn text.
        if (mNordicReader != null && NordicReader.GetNurApi().isConnected())
            mLeftNavMenu.getMenu().findItem(R.id.nav_reader_toggle_btConnection).setTitle(R.string.nav_disconnect_reader);
        else
            mLeftNavMenu.getMenu().findItem(R.id.nav_reader_toggle_btConnection).setTitle(R.string.nav_connect_reader);
    }

    /**
     * Update the view depending on an event from an event listener, this the Activity
     *
     * @param information update activity information class with changes to be made on any of its views
     */
    public void updateActivityInformation(SuperEBActivityInformation information) {
    }

    /**
     * Returns the Reader taken from the intent in onCreate, not mNordicReader. It is null on C-One
     * or when the intent had no extras.
     */
    public Reader getNordicReader() {
        return mGenericReader;
    }

    protected void initStatusBar() {

        if (mStatusBar == null)
            mStatusBar = (BottomNavigationView) findViewById(R.id.status_bar);
        // The text array is created once, so onResume and onPause hand StatusMonitor the same
        // array object when adding and removing it.
        if (mStatusText == null)
            mStatusText = new TextView[]{
                    (TextView) findViewById(R.id.status_text_left),
                    (TextView) findViewById(R.id.status_text_right),};
    }

    //Initialize the navigation toolbar, need be have called setContentView before.
    protected void initToolbar() {
        // Views are looked up only when not yet set, so setContentView must have been called
        // first.
        if (mToolbar == null)
            mToolbar = findViewById(R.id.toolbar_main);
        if (mLeftNavMenu == null)
            mLeftNavMenu = findViewById(R.id.nav_view);
        setSupportActionBar(mToolbar);
        try {
            getSupportActionBar().setDisplayShowTitleEnabled(true);
        } catch (NullPointerException npe) {
            System.err.println(npe.getMessage());
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // The drawer toggle links the toolbar's home button to the drawer; syncState sets its icon
        // from the drawer's current state.
        mDrawer =  findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, mDrawer, mToolbar, R.string.navigation_drawer_open,
                R.string.navigation_drawer_close);
        mDrawer.addDrawerListener(toggle);
        toggle.syncState();

        // Drawer item clicks go to onNavigationItemSelected.
        mLeftNavMenu.setNavigationItemSelectedListener(this);
    }

    @Override
    public void onBackPressed() {
        // Back only closes an open drawer. Otherwise it does nothing, because super is not called.
        if (mDrawer != null && mDrawer.isDrawerOpen(mLeftNavMenu))
            mDrawer.closeDrawer(mLeftNavMenu);
    }

    public void StartWaitingDialog(String title, String message, boolean cancelable) {
        // A fresh latch is made on each call. After the countDown below it holds 1, waiting for
        // the matching stop.
        lock = new CountDownLatch(2);

        // An open dialog is reused and retitled; otherwise a new one is created for this activity.
        if (!sIsDisplayingProgressDialog) sWaitDialog = new ProgressDialog(this);

        sWaitDialog.setTitle(title);
        sWaitDialog.setMessage(message);
        sWaitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        sWaitDialog.setCancelable(cancelable);

        sWaitDialog.show();
        sIsDisplayingProgressDialog = true;
        // The show time is recorded for StopWaitingDialog's minimum-display check.
        thresholdProgressDialogTime = System.currentTimeMillis();

        lock.countDown();

        // Any earlier auto-dismiss timer is cancelled, so only the latest dialog's timeout
        // applies.
        if (autoDismiss != null) {
            autoDismiss.cancel();
            autoDismiss.purge();
        }

        autoDismiss = new Timer();

        // Dismiss the dialog automatically after the timeout
        autoDismiss.schedule(new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer's own thread once progressBarTimeout milliseconds pass without
                // the timer being replaced.
                sWaitDialog.dismiss();
                sIsDisplayingProgressDialog = false;
                autoDismiss.cancel();
            }
        }, getResources().getInteger(R.integer.progressBarTimeout));
    }

    /**
     * Keeps the dialog up for at least progressBarMinDisplayTime, and blocks the calling thread
     * while it waits. Example: with a 1000 ms minimum and the dialog shown 300 ms ago, it waits up
     * to 700 ms on the latch. That latch stays at 1 after start, so the full remainder passes
     * unless another stop counts it down. The countDown then brings it to zero, so the second
     * await returns at once.
     */
    public void StopWaitingDialog() {
        //Stop reader task dialog.
        try {
            // With no earlier start, the threshold is 0 and lock is null, so both waits are
            // skipped and only the finally block runs.
            long diffTime = System.currentTimeMillis() - thresholdProgressDialogTime;

            if (diffTime < getResources().getInteger(R.integer.progressBarMinDisplayTime))
                lock.await(getResources().getInteger(R.integer.progressBarMinDisplayTime) - diffTime, TimeUnit.MILLISECONDS);

            if (lock != null) {
                lock.countDown();
                lock.await(getResources().getInteger(R.integer.progressBarTimeout), TimeUnit.MILLISECONDS);
            }

        } catch (InterruptedException ie) {
            ie.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            //Stop reader task dialog.
            sIsDisplayingProgressDialog = false;
            // Dismissal happens in finally, so it runs even when a wait is interrupted or throws.
            if (sWaitDialog != null) //catch exception if this does not have dialog set up
                sWaitDialog.dismiss();

        }
    }

    /**
     * Empty implementations: in this class these reader events have no effect.
     */
    @Override
    public void locateTag(int rssi) {
        // not needed here
    }

    @Override
    public void updateView(String type, Object data) {

    }

    @Override
    public void updateViewWithRssi(HashMap<String, Integer> eventData) {

    }

    @Override
    public void updateMapView(HashMap<String, Item> eventData) {

    }

    @Override
    public void updateSingleView(String eventData) {

    }

    @Override
    public void changeControlsAbility(boolean shouldBeEnabled) {
        // not needed here
    }

    //The reader connection has started.
    @Override
    public void onConnectReaderStarted() {
        // Non-cancelable, so the user cannot dismiss it by tapping; it closes on stop or after the
        // timeout.
        StartWaitingDialog("Connection", "Connecting to Bluetooth UHF Reader", false);
    }

    //The reader connection attempt has ended; hide the dialog and refresh the status.
    @Override
    public void onConnectReaderEnded(boolean success) {
        // On failure, the toast and the dialog stop are posted to the UI thread. On success, the
        // title is updated only if NurApi really reports a connection.
        if (!success)
            runOnUiThread(()->
                    runOnUiThread(() -> {
                        Toast.makeText(SuperEBActivity.this, "Could not connect to Bluetooth UHF Reader", Toast.LENGTH_LONG).show();
                        SuperEBActivity.this.StopWaitingDialog();
                    }));
        else {
            if (mNordicReader != null && NordicReader.GetNurApi().isConnected()) {
                MenuItem menuItem = mLeftNavMenu.getMenu().findItem(R.id.nav_reader_toggle_btConnection);
                runOnUiThread(() -> {
                    menuItem.setTitle(R.string.nav_disconnect_reader);
                    StopWaitingDialog();
                });
            }
        }

        // Battery data and server reachability are gathered on a new thread, then StatusMonitor is
        // asked to refresh this activity.
        Thread t = new Thread(() -> {
            try {
                StatusMonitor.batteryPercentage =
                        NordicReader.GetNurAccessory().getBatteryInfo().percentage;

                StatusMonitor.batteryStatus =
                        NordicReader.GetNurAccessory().getBatteryInfo().charging;
            } catch (Exception e) {
                // Any failure reading the battery stores -1 and not charging, which the menu shows
                // as the unknown battery icon.
                StatusMonitor.batteryPercentage = -1;
                StatusMonitor.batteryStatus = false;
            }

            StatusMonitor.UpdateStatus(API.IsServerReacheable());
            StatusMonitor.Update(this);
        });
        t.start();
    }

    @Override
    public void onDisconnectReaderStarted() {
        // Same status refresh as after a connect, so the battery icon and server LED reflect the
        // reader at the start of the disconnect.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    StatusMonitor.batteryPercentage =
                            NordicReader.GetNurAccessory().getBatteryInfo().percentage;

                    StatusMonitor.batteryStatus =
                            NordicReader.GetNurAccessory().getBatteryInfo().charging;
                } catch (Exception e) {
                    StatusMonitor.batteryPercentage = -1;
                    StatusMonitor.batteryStatus = false;
                }

                StatusMonitor.UpdateStatus(API.IsServerReacheable());
                StatusMonitor.Update(SuperEBActivity.this);
            }
        });
        t.start();
    }

    @Override
    public void onDisconnectReaderEnded(boolean success) {
        // Created here but started only after the title check below.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    StatusMonitor.batteryPercentage =
                            NordicReader.GetNurAccessory().getBatteryInfo().percentage;

                    StatusMonitor.batteryStatus =
                            NordicReader.GetNurAccessory().getBatteryInfo().charging;
                } catch (Exception e) {
                    StatusMonitor.batteryPercentage = -1;
                    StatusMonitor.batteryStatus = false;
                }

                StatusMonitor.UpdateStatus(API.IsServerReacheable());
                StatusMonitor.Update(SuperEBActivity.this);
            }
        });

        // The menu title is only changed once NurApi reports disconnected. The status refresh
        // thread starts after this check either way.
        if (mNordicReader != null && !NordicReader.GetNurApi().isConnected()) {
            // The toggle title is posted back to connect only when NurApi reports disconnected.
            MenuItem menuItem = mLeftNavMenu.getMenu().findItem(R.id.nav_reader_toggle_btConnection);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    menuItem.setTitle(R.string.nav_connect_reader);
                }
            });

        }
        t.start();
    }

    @Override
    public void showProgressDialog(String title, String message) {
    }

    @Override
    public void startDeviceRequest() {
        // Opens the reader picker; the selected device comes back in onActivityResult under
        // REQUEST_SELECT_DEVICE.
        NurDeviceListActivity.startDeviceRequest(SuperEBActivity.this, NordicReader.GetNurApi());

    }

}
