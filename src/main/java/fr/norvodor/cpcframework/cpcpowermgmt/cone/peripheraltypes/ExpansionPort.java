/*
 * Switches and reads power on the Cone's expansion port. BuiltIn is the only manufacturer
 * accepted, and the call is forwarded to it with the interface and model that pick the line. Led
 * also routes its calls through this class.
 */
package fr.norvodor.cpcframework.cpcpowermgmt.cone.peripheraltypes;

import android.content.Context;

import fr.norvodor.cpcframework.cpcpowermgmt.PowerMgmt;
import fr.norvodor.cpcframework.cpcpowermgmt.PowerMgmtBase;
import fr.norvodor.cpcframework.cpcpowermgmt.cone.PowerMgmt.ManufacturersCone;
import fr.norvodor.cpcframework.cpcpowermgmt.cone.manufacturers.BuiltIn;

/**
 * What is powered by the built-in GPIOs of the expansion port.
 */
public class ExpansionPort {

    public static void setPower(Context context, PowerMgmt.Manufacturers man, PowerMgmt.Interfaces interfaceType,
                                PowerMgmt.Models model, boolean powerValue) {
        // As in the other Cone peripheral classes, a manufacturer that is not from the Cone throws
        // ClassCastException before any case is tried.
        switch ((ManufacturersCone) man) {
            case BuiltIn:
                BuiltIn.setPower(context, interfaceType, model, powerValue);
                break;
            default:
                PowerMgmtBase.invalidParams(null, man, model, interfaceType);
                break;
        }
    }

    public static boolean getPower(Context context, PowerMgmt.Manufacturers man, PowerMgmt.Interfaces interfaceType,
                                   PowerMgmt.Models model) {
        switch ((ManufacturersCone) man) {
            case BuiltIn:
                return BuiltIn.getPower(context, interfaceType, model);
            default:
                PowerMgmtBase.invalidParams(null, man, model, interfaceType);
                // Answers false once invalidParams returns, so callers read an unsupported
                // manufacturer as unpowered.
                return false;
        }
    }
}
