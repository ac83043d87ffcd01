/*
 * Static store of app status: whether the server is reachable, whether the user is authenticated,
 * and the battery level and charging state. It also keeps lists of menu items and text views that
 * screens register. UpdateStatus turns an HTTP response code into the two server flags. Update
 * then pushes those flags, the app version, the reader's TX level and antenna mode, and the
 * battery state to every registered view, posting each change to the given activity's UI thread.
 * The flags and battery fields should be set before calling Update, which only reads them, except
 * that the server block can reset them.
 */
package evlalix.idinstock.utility;

import android.app.Activity;
import android.support.design.widget.NavigationView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import evlalix.idinstock.App;
import evlalix.idinstock.R;

import java.util.ArrayList;

public class StatusMonitor {

    public static boolean isReachable = false;
    public static boolean isUserAuthenticated = false;
    public static boolean isLogging = false;

    /**
     * A negative value is shown as unknown battery, but only when batteryStatus is false.
     */
    public static int batteryPercentage = 0;
    /**
     * True selects the charging icon set in Update.
     */
    public static Boolean batteryStatus = false;

    /**
     * This list is also the monitor Update holds while it posts the server-status work.
     */
    public static final ArrayList<MenuItem> serverStatusListeners = new ArrayList<MenuItem>();
    public static ArrayList<MenuItem> loggedInListeners = new ArrayList<MenuItem>();
    public static ArrayList<MenuItem> loggedOutListeners = new ArrayList<MenuItem>();
    public static ArrayList<MenuItem> batteryStatusListeners = new ArrayList<MenuItem>();
    /**
     * In each array, element 0 receives the version text and element 1 the reader setting text, so
     * every array needs at least two views.
     */
    public static ArrayList<TextView[]> statusTextListeners = new ArrayList<TextView[]>();

    /**
     * Arrays do not override equals, so contains and remove match only the same array instance,
     * not one with the same views. Null is ignored.
     */
    public static void AddStatusTextListeners(TextView[] listener)
    {
        if(listener != null)
        {
            if (!statusTextListeners.contains(listener))
            {
                statusTextListeners.add(listener);
            }
        }
    }

    public static void AddServerStatusListener(MenuItem listener)
    {
        if(listener != null)
        {
            if(!serverStatusListeners.contains(listener))
                serverStatusListeners.add(listener);
        }
    }

    public static void AddLoggedInListener(MenuItem listener)
    {
        if(listener != null)
        {
            if(!loggedInListeners.contains(listener))
                loggedInListeners.add(listener);
        }
    }

    public static void AddLoggedOutListener(MenuItem listener)
    {
        if(listener != null)
        {
            if(!loggedOutListeners.contains(listener))
                loggedOutListeners.add(listener);
        }
    }

    public static void AddBatteryStatusListener(MenuItem listener)
    {
        if(listener != null)
        {
            if(!batteryStatusListeners.contains(listener))
                batteryStatusListeners.add(listener);
        }
    }

    /**
     * Sets only the flags; the views change on the next Update. Code 200 sets reachable and
     * authenticated. Codes 400 and 401 set reachable but not authenticated. Code 404 and every
     * other code, for example 500, clear both flags.
     */
    public static void UpdateStatus(int serverResponse) {
        switch (serverResponse) {
            case 200:
                isReachable = true;
                isUserAuthenticated = true;
                break;
            case 401:
            case 400:
                isReachable = true;
                isUserAuthenticated = false;
                break;
            case 404:
                isReachable = false;
                isUserAuthenticated = false;
                break;
            default:
                isReachable = false;
                isUserAuthenticated = false;
        }
    }

    /**
     * Safe to call from a background thread, because every view change is handed to
     * parent.runOnUiThread. The copies of the lists let listeners be added or removed while the
     * loops run.
     */
    public static void Update(final Activity parent) {
        //Update the scan settings
        for (final TextView[] listener : new ArrayList<>(statusTextListeners)) { // a copy: screens register on the UI thread meanwhile
            String version = App.getmVersion();
            // The antenna name is taken from sAntennasName at the same position the current mask
            // has in sAntennaMaskValues, so the two lists are used as parallel lists.
            int antennaNameIndex = NordicReader.sAntennaMaskValues.indexOf(NordicReader.getsCurrentAntennaMaskEx());
            String antennaMask = NordicReader.sAntennasName.get(antennaNameIndex);
            String txLevel = "Reader not connected";
            // A negative current TX level means no reader is connected. Otherwise the level
            // indexes sTXLevelsValues, and any exception leaves the "Reader not connected" text in
            // place.
            try {
                txLevel = NordicReader.getsCurrentTXLevel() >= 0 ? NordicReader.sTXLevelsValues[NordicReader.getsCurrentTXLevel()] + " Mode: " +  antennaMask : "Reader not connected";
            }
            catch (Exception ignored)
            {}
            // The lambda below can capture only an effectively final variable, so the result is
            // copied here.
            final String finalTxLevel = txLevel;
            parent.runOnUiThread(() -> {
                listener[0].setText("IDInStock v" + version);
                listener[1].setText(finalTxLevel);
            });
        }

        //Detect the server status
        synchronized (serverStatusListeners) {
            for (final MenuItem listener : new ArrayList<>(serverStatusListeners)) {
                parent.runOnUiThread(() -> {

                    NavigationView navigationView = parent.findViewById(R.id.nav_view);
                    View headerLayout = navigationView.getHeaderView(0);

                    //Header texts
                    TextView mFirstNameTextView = headerLayout.findViewById(R.id.first_name);
                    TextView mLastNameTextView = headerLayout.findViewById(R.id.last_name);
                    TextView mEmailTextView = headerLayout.findViewById(R.id.email);

                    // Maps the flags to a case: 1 for reachable and authenticated, 2 for reachable
                    // only, 3 for neither. Unreachable but authenticated stays 0 and goes to
                    // default, which clears both flags and shows red. UpdateStatus never sets that
                    // combination, so only a direct write to the fields reaches it.
                    int status = 0;
                    if (isReachable && isUserAuthenticated) status = 1;
                    if (isReachable && !isUserAuthenticated) status = 2;
                    if (!isReachable && !isUserAuthenticated) status = 3;

                    switch (status) {
                        default:
                            isReachable = false;
                            isUserAuthenticated = false;
                            listener.setIcon(R.drawable.draw_circle_red);
                            break;
                        case 1:
                            isReachable = true;
                            isUserAuthenticated = true;
                            // When the navigation view exists, the drawer header is filled with
                            // the user's name and email from API. Cases 2 and 3 blank those fields
                            // instead.
                            if (navigationView != null) {
                                mFirstNameTextView.setText(API.getFirstName());
                                mLastNameTextView.setText(API.getLastName());
                                mEmailTextView.setText(API.getEmail());
                            }
                            listener.setIcon(R.drawable.draw_circle_green);
                            break;
                        case 2:
                            isReachable = true;
                            isUserAuthenticated = false;
                            if (navigationView != null) {
                                mFirstNameTextView.setText(""); //Clean up due no authenticated
                                mLastNameTextView.setText(""); //Clean up due no authenticated
                                mEmailTextView.setText(""); //Clean up due no authenticated
                            }
                            listener.setIcon(R.drawable.draw_circle_yellow);
                            break;
                        case 3:
                            isReachable = false;
                            isUserAuthenticated = false;
                            if (navigationView != null) {
                                mFirstNameTextView.setText(""); //Clean up due no authenticated
                                mLastNameTextView.setText(""); //Clean up due no authenticated
                                mEmailTextView.setText(""); //Clean up due no authenticated
                            }
                            listener.setIcon(R.drawable.draw_circle_red);
                            break;
                    }
                });
            }
        }

        //Update the battery status
        for (final MenuItem listener : new ArrayList<>(batteryStatusListeners)) {
            parent.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Charging thresholds are below 25, below 50 and below 75, and anything else
                    // shows full. For example, 60 percent shows the 90 icon. When not charging, a
                    // negative value shows unknown and below 15 shows the alert icon, before the
                    // same bands apply.
                    if (batteryStatus) {
                        if (batteryPercentage < 25) {
                            listener.setIcon(R.drawable.ic_battery_empty_charge);
                        } else if (batteryPercentage < 50) {
                            listener.setIcon(R.drawable.ic_battery_50_charge);
                        } else if (batteryPercentage < 75) {
                            listener.setIcon(R.drawable.ic_battery_90_charge);
                        } else {
                            listener.setIcon(R.drawable.ic_battery_100_charge);
                        }
                    } else {
                        if (batteryPercentage < 0) {
                            listener.setIcon(R.drawable.ic_battery_unknown);
                        } else if (batteryPercentage < 15) {
                            listener.setIcon(R.drawable.ic_battery_alert);
                        } else if (batteryPercentage < 25) {
                            listener.setIcon(R.drawable.ic_battery_empty);
                        } else if (batteryPercentage < 50) {
                            listener.setIcon(R.drawable.ic_battery_50);
                        } else if (batteryPercentage < 75) {
                            listener.setIcon(R.drawable.ic_battery_90);
                        } else {
                            listener.setIcon(R.drawable.ic_battery_100);
                        }
                    }
                }
            });
        }

        // Items in loggedInListeners are hidden while the user is authenticated and shown
        // otherwise; loggedOutListeners below do the opposite.
        for(final MenuItem listener : new ArrayList<>(loggedInListeners))
        {
            parent.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(isUserAuthenticated)
                    {
                        listener.setVisible(false);
                    }
                    else
                    {
                        listener.setVisible(true);
                    }
                }
            });
        }

        for(final MenuItem listener : new ArrayList<>(loggedOutListeners))
        {
            parent.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(isUserAuthenticated)
                    {
                        listener.setVisible(true);
                    }
                    else
                    {
                        listener.setVisible(false);
                    }
                }
            });
        }
    }

    /**
     * Removes the first matching entry, by array identity for TextView arrays. Null is ignored.
     */
    public static void RemoveStatusTextListener(TextView[] listener)
    {
        if(listener != null) {
            statusTextListeners.remove(listener);
        }
    }

    public static void RemoveServerStatusListener(MenuItem listener)
    {
        if(listener != null) {
            serverStatusListeners.remove(listener);
        }
    }

    public static void RemoveBatteryListener(MenuItem listener)
    {
        if(listener != null) {
            batteryStatusListeners.remove(listener);
        }
    }

    public static void RemoveLoggedInListeners(MenuItem listener)
    {
        if(listener != null) {
            loggedInListeners.remove(listener);
        }
    }

    public static void RemoveLoggedOutListeners(MenuItem listener)
    {
        if(listener != null) {
            loggedOutListeners.remove(listener);
        }
    }
}
