/*
 * Powers the Columbo fingerprint component of CONE, either by sending an inverted GPIO1 intent to
 * the USB GPIO expansion port or by driving the FINGER_PRINT line through PowerUtils. Unlike the
 * HID handler, getPower reads pin 1 of the USB GPIO expansion port and inverts it, so its answer
 * comes from the hardware and not from the stored flag. Both methods cast their arguments to the
 * CONE enums and send unsupported pairs to PowerMgmtBase.invalidParams.
 */
package fr.norvodor.cpcframework.cpcpowermgmt.cone.manufacturers;

import android.content.Context;

import fr.norvodor.cpcframework.cpcpowermgmt.PowerMgmt;
import fr.norvodor.cpcframework.cpcpowermgmt.PowerMgmtBase;
import fr.norvodor.cpcframework.cpcpowermgmt.cone.utils.PowerUtils;
import fr.norvodor.cpcframework.hdkcone.UsbGpioExpansionPort;

/**
 * Power management for CONE - IBK components
 */

public class IntegratedBiometrics {

    /**
     * Set to the requested state by each supported setPower branch; it starts false.
     */
    protected static boolean sPowerState = false;

    public static void setPower(Context c,
                                final PowerUtils.PowerUtilsNotifier n,
                                PowerMgmt.Interfaces interfaces,
                                PowerMgmt.Models model, boolean state) {

        fr.norvodor.cpcframework.cpcpowermgmt.cone.PowerMgmt.InterfacesCone iface = (fr.norvodor.cpcframework.cpcpowermgmt.cone.PowerMgmt.InterfacesCone) interfaces;
        fr.norvodor.cpcframework.cpcpowermgmt.cone.PowerMgmt.ModelsCone m = (fr.norvodor.cpcframework.cpcpowermgmt.cone.PowerMgmt.ModelsCone) model;
        switch (m) {
            case Columbo:
                switch (iface) {
                    case ExpansionPort:
                        // state is inverted
                        UsbGpioExpansionPort.sendIntentUsbGpio1(c, !state);
                        sPowerState = state;
                        break;
                    case UsbGpioPort:
                        PowerUtils.disableUsbDialog(c);
                        // Unlike the ExpansionPort branch, this path passes the state through
                        // uninverted and reports progress through the notifier n.
                        PowerUtils.get(c, n).powerGpio(PowerUtils.Gpio.FINGER_PRINT, state);
                        sPowerState = state;
                        break;
                    default:
                        PowerMgmtBase.invalidParams(null, null, model, interfaces);
                        break;
                }
                break;
            default:
                PowerMgmtBase.invalidParams(null, null, model, interfaces);
                break;
        }
    }

    /**
     * Takes a Context, unlike the HID getPower, because the answer comes from a pin read.
     */
    public static boolean getPower(Context context, PowerMgmt.Interfaces interfaces, PowerMgmt.Models model) {
        fr.norvodor.cpcframework.cpcpowermgmt.cone.PowerMgmt.InterfacesCone iface = (fr.norvodor.cpcframework.cpcpowermgmt.cone.PowerMgmt.InterfacesCone) interfaces;
        fr.norvodor.cpcframework.cpcpowermgmt.cone.PowerMgmt.ModelsCone m = (fr.norvodor.cpcframework.cpcpowermgmt.cone.PowerMgmt.ModelsCone) model;
        boolean res = false;
        switch (m) {
            case Columbo:
                switch (iface) {
                    case ExpansionPort:
                    case UsbGpioPort:
                        // Both interfaces read the same expansion-port pin, even though setPower
                        // on UsbGpioPort drives FINGER_PRINT through PowerUtils instead.
                        byte pin = 1;
                        // Inverted like the ExpansionPort write in setPower: a low reading on pin
                        // 1 yields true, so after setPower(true) sends false the result is true.
                        res = !UsbGpioExpansionPort.getPinState(context, pin);
                        break;
                    default:
                        PowerMgmtBase.invalidParams(null, null, model, interfaces);
                        break;
                }
                break;
            default:
                PowerMgmtBase.invalidParams(null, null, model, interfaces);
                break;
        }
        return res;
    }
}
