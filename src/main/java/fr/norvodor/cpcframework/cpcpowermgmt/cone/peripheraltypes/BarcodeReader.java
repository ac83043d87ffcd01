/*
 * Switches and reads the power of the Cone's barcode scan engine according to the manufacturer.
 * Only Opticon is handled, through the Barcode helper, and any other Cone manufacturer is passed
 * to PowerMgmtBase.invalidParams.
 */
package fr.norvodor.cpcframework.cpcpowermgmt.cone.peripheraltypes;

import android.content.Context;

import fr.norvodor.cpcframework.cpcpowermgmt.PowerMgmt;
import fr.norvodor.cpcframework.cpcpowermgmt.PowerMgmtBase;
import fr.norvodor.cpcframework.cpcpowermgmt.cone.PowerMgmt.ManufacturersCone;
import fr.norvodor.cpcframework.hdkcone.Barcode;

/**
 * Barcode reader of the Cone: the scan engine's power line, switched by the power service.
 */
public class BarcodeReader {

    public static void setPower(Context context, PowerMgmt.Manufacturers man, PowerMgmt.Interfaces interfaceType,
                                PowerMgmt.Models model, boolean powerValue) {
        // The cast needs a ManufacturersCone value: a manufacturer from another device's enum
        // throws ClassCastException, and null throws NullPointerException.
        switch ((ManufacturersCone) man) {
            case Opticon:
                Barcode.sendIntentScanPower(context, powerValue);
                break;
            default:
                // The peripheral type goes as null; only the manufacturer, model and interface are
                // passed on.
                PowerMgmtBase.invalidParams(null, man, model, interfaceType);
                break;
        }
    }

    public static boolean getPower(Context context, PowerMgmt.Manufacturers man, PowerMgmt.Interfaces interfaceType,
                                   PowerMgmt.Models model) {
        switch ((ManufacturersCone) man) {
            case Opticon:
                return Barcode.getScanPower(context);
            default:
                PowerMgmtBase.invalidParams(null, man, model, interfaceType);
                // Reached only if invalidParams returns, and then the scanner is reported as off.
                return false;
        }
    }
}
