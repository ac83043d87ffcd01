/*
 * Switches power for two Gemalto models and reads it back from the USB GPIO expansion port. Cr20
 * uses the SMARTCARD GPIO, the UsbGpio4 intent and pin 8, and Cr30 uses the SAM GPIO, the UsbGpio3
 * intent and pin 4. For either model, UsbGpioPort disables the USB dialog and then calls
 * PowerUtils.powerGpio with the requested value, while ExpansionPort sends the intent with the
 * value inverted. Each model keeps its own protected state flag, which is written with the
 * requested value on both paths. Unsupported models or interfaces go to
 * PowerMgmtBase.invalidParams, and getPower then returns false.
 */
package fr.norvodor.cpcframework.cpcpowermgmt.cone.manufacturers;

import android.content.Context;

import fr.norvodor.cpcframework.cpcpowermgmt.PowerMgmt;
import fr.norvodor.cpcframework.cpcpowermgmt.PowerMgmtBase;
import fr.norvodor.cpcframework.cpcpowermgmt.cone.utils.PowerUtils;
import fr.norvodor.cpcframework.hdkcone.UsbGpioExpansionPort;

public class Gemalto {

    // -------------------------------------------------------------------------
    // Protected members
    // -------------------------------------------------------------------------

    /** Store Cr20 power state */
    protected static boolean sCr20PowerState = false;

    /** Store Cr30 power state */
    protected static boolean sCr30PowerState = false;

    // -------------------------------------------------------------------------
    // Public methods
    // -------------------------------------------------------------------------

    /** Set power for models Cr20 and Cr30 */
    public static void setPower(Context context,
                                PowerUtils.PowerUtilsNotifier n,
                                PowerMgmt.Interfaces interfaceType,
                                PowerMgmt.Models model,
                                boolean powerValue) {
        fr.norvodor.cpcframework.cpcpowermgmt.cone.PowerMgmt.InterfacesCone eInterface = (fr.norvodor.cpcframework.cpcpowermgmt.cone.PowerMgmt.InterfacesCone) interfaceType;
        fr.norvodor.cpcframework.cpcpowermgmt.cone.PowerMgmt.ModelsCone eModel = (fr.norvodor.cpcframework.cpcpowermgmt.cone.PowerMgmt.ModelsCone) model;

        // Each model's output numbers appear three times, in the GPIO enum, the intent method and
        // the pin read, so changing one model's wiring means editing both methods.
        switch (eModel) {
            case Cr20:
                switch (eInterface) {
                    case UsbGpioPort:
                        PowerUtils.disableUsbDialog(context);
                        // PowerUtils.get takes the caller's notifier, which is null when PowerMgmt
                        // was built without one. The GPIO gets powerValue as given, not inverted.
                        PowerUtils.get(context, n).powerGpio(PowerUtils.Gpio.SMARTCARD, powerValue);
                        // Flags are per model, so powering Cr30 leaves sCr20PowerState unchanged.
                        sCr20PowerState = powerValue;
                        break;
                    case ExpansionPort:
                        // Inverted like the Cr30 branch: setPower(true) sends false, and getPower
                        // negates the pin it reads.
                        UsbGpioExpansionPort.sendIntentUsbGpio4(context, !powerValue);
                        sCr20PowerState = powerValue;
                        break;
                    default:
                        PowerMgmtBase.invalidParams(null, null, model, interfaceType);
                        break;
                }
                break;
            case Cr30:
                switch (eInterface) {
                    case UsbGpioPort:
                        PowerUtils.disableUsbDialog(context);
                        PowerUtils.get(context, n).powerGpio(PowerUtils.Gpio.SAM, powerValue);
                        sCr30PowerState = powerValue;
                        break;
                    case ExpansionPort:
                        // Same inversion as Cr20, on the UsbGpio3 intent: setPower(false) sends
                        // true.
                        UsbGpioExpansionPort.sendIntentUsbGpio3(context, !powerValue);
                        sCr30PowerState = powerValue;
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

    /** Get power state for models Cr20 and Cr30 */
    public static boolean getPower(Context context,
                                   PowerMgmt.Interfaces interfaceType,
                                   PowerMgmt.Models model) {
        // Returned as false for any rejected model or interface.
        boolean ret = false;
        fr.norvodor.cpcframework.cpcpowermgmt.cone.PowerMgmt.InterfacesCone eInterface = (fr.norvodor.cpcframework.cpcpowermgmt.cone.PowerMgmt.InterfacesCone) interfaceType;
        fr.norvodor.cpcframework.cpcpowermgmt.cone.PowerMgmt.ModelsCone eModel = (fr.norvodor.cpcframework.cpcpowermgmt.cone.PowerMgmt.ModelsCone) model;

        switch (eModel) {
            case Cr20:
                switch (eInterface) {
                    case UsbGpioPort:
                    case ExpansionPort:
                        // The result is the negated pin state, and a UsbGpioPort request is
                        // answered by this same negated read.
                        ret = !UsbGpioExpansionPort.getPinState(context, (byte) 8);
                        break;
                    default:
                        PowerMgmtBase.invalidParams(null, null, model, interfaceType);
                        break;
                }
                break;
            case Cr30:
                switch (eInterface) {
                    case UsbGpioPort:
                    case ExpansionPort:
                        // Cr30 reads pin 4 instead of pin 8, and a false pin state gives true.
                        ret = !UsbGpioExpansionPort.getPinState(context, (byte) 4);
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
