/*
 * Holds four peripheral selectors and two post-switch delays as per-instance state. powerOn,
 * powerOff and get all pass through the same null check before handing the four selectors to the
 * subclass's setPower or getPower. Setters store values unchecked, so a missing selector surfaces
 * only at the next power call, as an InvalidParameterException naming each unset one. After a
 * switch, the thread sleeps for the configured delay when it is nonzero.
 */
package fr.norvodor.cpcframework.cpcpowermgmt;

import android.os.SystemClock;
import android.util.Log;

import java.security.InvalidParameterException;
import java.util.ArrayList;

public abstract class PowerMgmtBase implements PowerMgmt {

    private final static String TAG = "powerMgmt";

    /**
     * Static, so it is shared by every instance; when false, invalidParams only logs, and
     * checkParams ignores it entirely.
     */
    public static boolean doThrowExceptionIfInvalidParameters = true;

    private PeripheralTypes peripheralTypes = null;
    private Manufacturers manufacturers = null;
    private Models models = null;
    private Interfaces interfaces = null;

    private long timeToSleepAfterPowerOn = 0;
    private long timeToSleepAfterPowerOff = 0;

    /**
     * Return a string with all the parameters
     */
    public static String paramsToString(PeripheralTypes peripheralTypes, Manufacturers manufacturers, Models models, Interfaces interfaces) {

        // Output order is manufacturer, model, type, interface, not argument order; nulls are
        // skipped and a separator is added only after earlier text, so model and interface alone
        // give "M, I" and all nulls give an empty string.
        StringBuilder sb = new StringBuilder();
        if (manufacturers != null) {
            sb.append(manufacturers.toString());
        }
        if (models != null) {
            if (sb.length() > 0)
                sb.append(", ");
            sb.append(models.toString());
        }
        if (peripheralTypes != null) {
            if (sb.length() > 0)
                sb.append(", ");
            sb.append(peripheralTypes.toString());
        }
        if (interfaces != null) {
            if (sb.length() > 0)
                sb.append(", ");
            sb.append(interfaces.toString());
        }
        return sb.toString();
    }

    /**
     * Always logs at error level, and throws only while doThrowExceptionIfInvalidParameters is
     * true.
     */
    public static void invalidParams(PeripheralTypes peripheralTypes, Manufacturers manufacturers, Models models, Interfaces interfaces) {

        String msg = "Parameters are invalid : " + PowerMgmtBase.paramsToString(peripheralTypes, manufacturers, models, interfaces);
        Log.e(TAG, msg);
        if (doThrowExceptionIfInvalidParameters)
            throw new InvalidParameterException(msg);
    }

    @Override
    public void setInterfaces(Interfaces interfaces) {

        this.interfaces = interfaces;
    }

    @Override
    public void setManufacturers(Manufacturers manufacturers) {

        this.manufacturers = manufacturers;
    }

    @Override
    public void setModels(Models models) {

        this.models = models;
    }

    @Override
    public void setPeripheralTypes(PeripheralTypes peripheralTypes) {

        this.peripheralTypes = peripheralTypes;
    }

    @Override
    public void setTimeToSleepAfterPowerOff(long timeToSleepAfterPowerOff) {

        this.timeToSleepAfterPowerOff = timeToSleepAfterPowerOff;
    }

    @Override
    public void setTimeToSleepAfterPowerOn(long timeToSleepAfterPowerOn) {

        this.timeToSleepAfterPowerOn = timeToSleepAfterPowerOn;
    }

    @Override
    public void powerOff() {

        // Validation comes first, so setPower never receives a null selector and nothing is
        // switched when the check fails.
        checkParams();

        setPower(peripheralTypes, manufacturers, models, interfaces, false);

        // A zero delay skips the call; otherwise SystemClock.sleep blocks the calling thread for
        // that many milliseconds.
        if (timeToSleepAfterPowerOff != 0)
            SystemClock.sleep(timeToSleepAfterPowerOff);
    }

    @Override
    public void powerOn() {

        checkParams();

        setPower(peripheralTypes, manufacturers, models, interfaces, true);

        if (timeToSleepAfterPowerOn != 0)
            SystemClock.sleep(timeToSleepAfterPowerOn);
    }

    @Override
    public boolean get() {

        // Unlike powerOn and powerOff, reading the state applies no delay.
        checkParams();

        return getPower(peripheralTypes, manufacturers, models, interfaces);
    }

    private void checkParams() {

        ArrayList<String> nul = new ArrayList<>();
        if (peripheralTypes == null)
            nul.add("Peripheral type");
        if (manufacturers == null)
            nul.add("Manufacturers");
        if (models == null)
            nul.add("Models");
        if (interfaces == null)
            nul.add("Interface");

        if (nul.size() != 0)
        {
            StringBuilder sb = new StringBuilder("Not set : ");
            for (String s : nul)
            {
                sb.append(s).append(", ");
            }
            // Drops the trailing ", " left by the loop, so missing models and interfaces give "Not
            // set : Models, Interface".
            sb.replace(sb.length() - 2, sb.length(), "");

            Log.e(TAG, sb.toString());
            // Thrown regardless of doThrowExceptionIfInvalidParameters.
            throw new InvalidParameterException(sb.toString());
        }
    }
}
