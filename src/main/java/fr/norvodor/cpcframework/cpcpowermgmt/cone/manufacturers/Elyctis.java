/*
 * Switches power for an Elyctis Lf214 reader over one of two paths and reads it back from pin 2 of
 * the USB GPIO expansion port. Over UsbGpioPort, setPower disables the USB dialog and has
 * PowerUtils drive the RFID GPIO with the requested value. Over ExpansionPort, it sends the
 * UsbGpio2 intent with the value inverted. Both paths record the requested value in sPowerState.
 * Other models or interfaces go to PowerMgmtBase.invalidParams, and getPower then returns false.
 */
package fr.norvodor.cpcframework.cpcpowermgmt.cone.manufacturers;

import android.content.Context;

import fr.norvodor.cpcframework.cpcpowermgmt.PowerMgmt;
import fr.norvodor.cpcframework.cpcpowermgmt.PowerMgmtBase;
import fr.norvodor.cpcframework.cpcpowermgmt.cone.utils.PowerUtils;
import fr.norvodor.cpcframework.hdkcone.UsbGpioExpansionPort;

public class Elyctis {

    // -------------------------------------------------------------------------
    // Protected members
    // -------------------------------------------------------------------------

    /** Store Lf214 power state */
    protected static boolean sPowerState = false;

    // -------------------------------------------------------------------------
    // Public methods
    // -------------------------------------------------------------------------

    /** Set power for model Lf214 */
    public static void setPower(Context context,
                                PowerUtils.PowerUtilsNotifier n,
                                PowerMgmt.Interfaces interfaceType,
                                PowerMgmt.Models model,
                                boolean powerValue) {
        fr.norvodor.cpcframework.cpcpowermgmt.cone.PowerMgmt.InterfacesCone eInterface = (fr.norvodor.cpcframework.cpcpowermgmt.cone.PowerMgmt.InterfacesCone) interfaceType;
        fr.norvodor.cpcframework.cpcpowermgmt.cone.PowerMgmt.ModelsCone eModel = (fr.norvodor.cpcframework.cpcpowermgmt.cone.PowerMgmt.ModelsCone) model;

        switch (eModel) {
            case Lf214:
                switch (eInterface) {
                    case UsbGpioPort:
                        // disableUsbDialog runs before every GPIO change on this path, for
                        // power-on and power-off alike.
                        PowerUtils.disableUsbDialog(context);
                        PowerUtils.get(context, n).powerGpio(PowerUtils.Gpio.RFID, powerValue);
                        sPowerState = powerValue;
                        break;
                    case ExpansionPort:
                        // The intent takes the inverse of the request: powering on sends false and
                        // powering off sends true, which matches the negated read in getPower.
                        UsbGpioExpansionPort.sendIntentUsbGpio2(context, !powerValue);
                        sPowerState = powerValue;
                        break;
                    default:
                        PowerMgmtBase.invalidParams(null, null, model, interfaceType);
                        break;
                }
                break;
            default:
                PowerMgmtBase.invalidParams(null, null, model, interfaceType);
                break;
        }
    }

    /** Get power state for model Lf214 */
    public static boolean getPower(Context context,
                                   PowerMgmt.Interfaces interfaceType,
                                   PowerMgmt.Models model) {
        // Stays false for any rejected model or interface.
        boolean ret = false;
        fr.norvodor.cpcframework.cpcpowermgmt.cone.PowerMgmt.InterfacesCone eInterface = (fr.norvodor.cpcframework.cpcpowermgmt.cone.PowerMgmt.InterfacesCone) interfaceType;
        fr.norvodor.cpcframework.cpcpowermgmt.cone.PowerMgmt.ModelsCone eModel = (fr.norvodor.cpcframework.cpcpowermgmt.cone.PowerMgmt.ModelsCone) model;

        switch (eModel) {
            case Lf214:
                switch (eInterface) {
                    case UsbGpioPort:
                    case ExpansionPort:
                        // Both interfaces read the same pin and negate it: after setPower(true)
                        // over ExpansionPort has sent false, a false pin state gives ret true.
                        ret = !UsbGpioExpansionPort.getPinState(context, (byte) 2);
                        break;
                    default:
                        PowerMgmtBase.invalidParams(null, null, model, interfaceType);
                        break;
                }
                break;
            default:
                PowerMgmtBase.invalidParams(null, null, model, interfaceType);
                break;
        }
        return ret;
    }

}
