/*
 * Sends power requests for the Cone's RFID and smart card readers to one of three manufacturer
 * classes: Elyctis, Gemalto or Hid. Every other Cone manufacturer goes to
 * PowerMgmtBase.invalidParams. The setter passes the notifier, context, interface and model on
 * unchanged.
 */
package fr.norvodor.cpcframework.cpcpowermgmt.cone.peripheraltypes;

import android.content.Context;

import fr.norvodor.cpcframework.cpcpowermgmt.PowerMgmt;
import fr.norvodor.cpcframework.cpcpowermgmt.PowerMgmtBase;
import fr.norvodor.cpcframework.cpcpowermgmt.cone.PowerMgmt.ManufacturersCone;
import fr.norvodor.cpcframework.cpcpowermgmt.cone.manufacturers.Elyctis;
import fr.norvodor.cpcframework.cpcpowermgmt.cone.manufacturers.Gemalto;
import fr.norvodor.cpcframework.cpcpowermgmt.cone.manufacturers.Hid;
import fr.norvodor.cpcframework.cpcpowermgmt.cone.utils.PowerUtils;

/**
 * RFID and smart card readers of the Cone.
 */
public class RfidSc {

    public static void setPower(Context context, PowerUtils.PowerUtilsNotifier n, PowerMgmt.Manufacturers man,
                                PowerMgmt.Interfaces interfaceType, PowerMgmt.Models model, boolean powerValue) {
        // Each case breaks after its call, so each request switches exactly one manufacturer
        // class.
        switch ((ManufacturersCone) man) {
            case Elyctis:
                Elyctis.setPower(context, n, interfaceType, model, powerValue);
                break;
            case Gemalto:
                Gemalto.setPower(context, n, interfaceType, model, powerValue);
                break;
            case Hid:
                Hid.setPower(context, n, interfaceType, model, powerValue);
                break;
            default:
                PowerMgmtBase.invalidParams(null, man, model, interfaceType);
                break;
        }
    }

    public static boolean getPower(Context context, PowerMgmt.Manufacturers man, PowerMgmt.Interfaces interfaceType,
                                   PowerMgmt.Models model) {
        switch ((ManufacturersCone) man) {
            case Elyctis:
                return Elyctis.getPower(context, interfaceType, model);
            case Gemalto:
                return Gemalto.getPower(context, interfaceType, model);
            case Hid:
                // Unlike the Elyctis and Gemalto getters, Hid's getter takes no context, so the
                // context is dropped here.
                return Hid.getPower(interfaceType, model);
            default:
                PowerMgmtBase.invalidParams(null, man, model, interfaceType);
                // Reached only if invalidParams returns, and then the reader is reported as
                // unpowered.
                return false;
        }
    }
}
