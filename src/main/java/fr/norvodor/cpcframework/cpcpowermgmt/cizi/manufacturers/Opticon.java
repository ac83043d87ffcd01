/*
 * Drives power for an Opticon barcode reader on the cizi platform by sending Barcode intents, and
 * reads the state back from Barcode.getScanPower. Only model Mdi3100 on ScannerPort does anything.
 * Any other interface on that model is silently ignored, while any other model goes to
 * PowerMgmtBase.invalidParams. Both methods cast the generic enum arguments to the cizi enums, so
 * values of another platform's enums fail with a ClassCastException, and a null model fails at the
 * switch.
 */
package fr.norvodor.cpcframework.cpcpowermgmt.cizi.manufacturers;

import android.content.Context;

import fr.norvodor.cpcframework.cpcpowermgmt.PowerMgmt;
import fr.norvodor.cpcframework.cpcpowermgmt.PowerMgmtBase;
import fr.norvodor.cpcframework.hdkcizi.Barcode;

public class Opticon {

    // -------------------------------------------------------------------------
    // Private members
    // -------------------------------------------------------------------------

    /** Store barcode power state */
    private static boolean sPowerState = false;

    // -------------------------------------------------------------------------
    // Public methods
    // -------------------------------------------------------------------------

    /** Set barcode power state */
    public static void setPower(Context context,
            PowerMgmt.Interfaces interfaceType,
            PowerMgmt.Models model,
            boolean powerValue) {
        fr.norvodor.cpcframework.cpcpowermgmt.cizi.PowerMgmt.InterfacesCizi eInterface = (fr.norvodor.cpcframework.cpcpowermgmt.cizi.PowerMgmt.InterfacesCizi)interfaceType;
        fr.norvodor.cpcframework.cpcpowermgmt.cizi.PowerMgmt.ModelsCizi eModel = (fr.norvodor.cpcframework.cpcpowermgmt.cizi.PowerMgmt.ModelsCizi)model;

        // The model is checked first. For Mdi3100, an interface other than ScannerPort falls to
        // the inner default, and nothing is sent or stored.
        switch (eModel) {
            case Mdi3100:
                switch (eInterface) {
                    case ScannerPort: {
                        Barcode.sendIntentScanPower(context, powerValue);
                        Barcode.sendIntentScanBus(context, powerValue);
                        // Power and bus intents go out for both on and off, but trigger and wakeup
                        // are sent only on power-up, each carrying true. Powering off sends just
                        // the two false intents.
                        if (powerValue) {
                            Barcode.sendIntentScanTrigger(context, powerValue);
                            Barcode.sendIntentScanWakeup(context, powerValue);
                        }
                        // The cached flag is written only after the intents are sent. getPower
                        // does not read it and asks Barcode.getScanPower instead.
                        sPowerState = powerValue;
                        break;
                    }
                    default:
                        break; // Do nothing
                }
                break;
            default:
                PowerMgmtBase.invalidParams(null,
                        null,
                        model,
                        interfaceType);
                break;
        }
    }

    /** Get power state */
    public static boolean getPower(Context context,
            PowerMgmt.Interfaces interfaceType,
            PowerMgmt.Models model) {
        // Stays false for any unsupported model or interface, so a false result means either off
        // or not handled.
        boolean ret = false;
        fr.norvodor.cpcframework.cpcpowermgmt.cizi.PowerMgmt.InterfacesCizi eInterface = (fr.norvodor.cpcframework.cpcpowermgmt.cizi.PowerMgmt.InterfacesCizi)interfaceType;
        fr.norvodor.cpcframework.cpcpowermgmt.cizi.PowerMgmt.ModelsCizi eModel = (fr.norvodor.cpcframework.cpcpowermgmt.cizi.PowerMgmt.ModelsCizi)model;

        switch (eModel) {
            case Mdi3100:
                switch (eInterface) {
                    case ScannerPort: {
                        ret = Barcode.getScanPower(context);
                        break;
                    }
                    default:
                        break; // Do nothing
                }
                break;
            default:
                PowerMgmtBase.invalidParams(null,
                        null,
                        model,
                        interfaceType);
                break;
        }

        return ret;
    }

}
