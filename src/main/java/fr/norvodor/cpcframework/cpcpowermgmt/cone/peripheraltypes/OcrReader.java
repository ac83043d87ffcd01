/*
 * Routes power requests for the Cone's OCR reader to AccessIs, the only manufacturer it accepts.
 * The setter forwards a PowerUtils.PowerUtilsNotifier along with the context, interface, model and
 * value.
 */
package fr.norvodor.cpcframework.cpcpowermgmt.cone.peripheraltypes;

import android.content.Context;

import fr.norvodor.cpcframework.cpcpowermgmt.PowerMgmt;
import fr.norvodor.cpcframework.cpcpowermgmt.PowerMgmtBase;
import fr.norvodor.cpcframework.cpcpowermgmt.cone.PowerMgmt.ManufacturersCone;
import fr.norvodor.cpcframework.cpcpowermgmt.cone.manufacturers.AccessIs;
import fr.norvodor.cpcframework.cpcpowermgmt.cone.utils.PowerUtils;

/**
 * OCR reader of the Cone.
 */
public class OcrReader {

    public static void setPower(Context context, PowerUtils.PowerUtilsNotifier n, PowerMgmt.Manufacturers man,
                                PowerMgmt.Interfaces interfaceType, PowerMgmt.Models model, boolean powerValue) {
        // Casting to ManufacturersCone means only Cone manufacturers reach the switch; any other
        // type throws ClassCastException.
        switch ((ManufacturersCone) man) {
            case AccessIs:
                AccessIs.setPower(context, n, interfaceType, model, powerValue);
                break;
            default:
                PowerMgmtBase.invalidParams(null, man, model, interfaceType);
                break;
        }
    }

    public static boolean getPower(Context context, PowerMgmt.Manufacturers man, PowerMgmt.Interfaces interfaceType,
                                   PowerMgmt.Models model) {
        switch ((ManufacturersCone) man) {
            case AccessIs:
                return AccessIs.getPower(context, interfaceType, model);
            default:
                PowerMgmtBase.invalidParams(null, man, model, interfaceType);
                // Answers false after invalidParams returns, the same answer the other Cone
                // getters give for an unsupported manufacturer.
                return false;
        }
    }
}
