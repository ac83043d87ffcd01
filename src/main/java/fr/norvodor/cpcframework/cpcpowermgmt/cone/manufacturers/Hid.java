/*
 * Switches the CONE HID readers on and off, choosing the hardware action from the model and
 * interface pair: MultiIso, Lfx10 and IClassProx go through expansion-port GPIO intents or the
 * ICLASS line of PowerUtils, while Ok5127CkMini drives two PowerUtils lines. Each supported branch
 * of setPower records the requested state in one static flag, and getPower returns that flag for
 * the same pairs instead of querying hardware. Because every model shares the flag, the last
 * successful setPower decides what getPower reports for all of them. Unsupported pairs are passed
 * to PowerMgmtBase.invalidParams.
 */
package fr.norvodor.cpcframework.cpcpowermgmt.cone.manufacturers;

import android.content.Context;

import fr.norvodor.cpcframework.cpcpowermgmt.PowerMgmt;
import fr.norvodor.cpcframework.cpcpowermgmt.PowerMgmtBase;
import fr.norvodor.cpcframework.cpcpowermgmt.cone.utils.PowerUtils;
import fr.norvodor.cpcframework.hdkcone.ExpansionPort;

/**
 * Power management for CONE - HID components
 */

public class Hid {

    /**
     * Written only by setPower on a supported pair, so an invalid call keeps the previous value;
     * it starts false, so getPower reports off until the first successful setPower.
     */
    protected static boolean sPowerState = false;

    /**
     * The generic arguments are cast to the CONE enums, so a value of another type throws
     * ClassCastException; the notifier is used only on the PowerUtils branches.
     */
    public static void setPower(Context c,
                                final PowerUtils.PowerUtilsNotifier n,
                                PowerMgmt.Interfaces interfaces,
                                PowerMgmt.Models model,
                                boolean state) {

        fr.norvodor.cpcframework.cpcpowermgmt.cone.PowerMgmt.InterfacesCone iface = (fr.norvodor.cpcframework.cpcpowermgmt.cone.PowerMgmt.InterfacesCone) interfaces;
        fr.norvodor.cpcframework.cpcpowermgmt.cone.PowerMgmt.ModelsCone m = (fr.norvodor.cpcframework.cpcpowermgmt.cone.PowerMgmt.ModelsCone) model;

        switch (m) {
            case MultiIso:
            case Lfx10:
            case IClassProx:
                switch (iface) {
                    case ExpansionPort:
                        // state is inverted
                        ExpansionPort.sendIntentGpio1(c, !state);
                        // GPIO3 takes the requested state while GPIO1 takes its inverse, for
                        // example state true sends GPIO1 false and GPIO3 true.
                        ExpansionPort.sendIntentGpio3(c, state);
                        // The flag records the request as soon as the intents are sent; no result
                        // from the port is checked.
                        sPowerState = state;
                        break;
                    case UsbGpioPort:
                        PowerUtils.disableUsbDialog(c);
                        PowerUtils.get(c, n).powerGpio(PowerUtils.Gpio.ICLASS, state);
                        sPowerState = state;
                        break;
                    default:
                        // Nothing is powered and the flag is left unchanged on this branch.
                        PowerMgmtBase.invalidParams(null, null, model, interfaces);
                        break;
                }
                break;
            case Ok5127CkMini:
                switch (iface) {
                    case ExpansionPort:
                        PowerUtils.disableUsbDialog(c);
                        // Both lines are switched to the same state, and the flag is set once both
                        // requests are issued, whatever the notifier later reports.
                        PowerUtils.get(c, n).powerGpio(PowerUtils.Gpio.OK5127CKMINI, state);
                        PowerUtils.get(c, n).powerGpio(PowerUtils.Gpio.SAMOK5127CKMINI, state);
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
     * Reads no hardware: for a supported pair it returns the last state stored by setPower, and
     * res stays false on any branch that goes to invalidParams.
     */
    public static boolean getPower(PowerMgmt.Interfaces interfaces, PowerMgmt.Models model) {
        fr.norvodor.cpcframework.cpcpowermgmt.cone.PowerMgmt.InterfacesCone iface = (fr.norvodor.cpcframework.cpcpowermgmt.cone.PowerMgmt.InterfacesCone) interfaces;
        fr.norvodor.cpcframework.cpcpowermgmt.cone.PowerMgmt.ModelsCone m = (fr.norvodor.cpcframework.cpcpowermgmt.cone.PowerMgmt.ModelsCone) model;
        boolean res = false;
        switch (m) {
            // The pairs that setPower powers report the last requested state.
            case MultiIso:
            case Lfx10:
            case IClassProx:
                switch (iface) {
                    case ExpansionPort:
                    case UsbGpioPort:
                        res = sPowerState;

                        break;
                    default:
                        PowerMgmtBase.invalidParams(null, null, model, interfaces);
                        break;
                }
                break;
            case Ok5127CkMini:
                switch (iface) {
                    case ExpansionPort:
                        // Only ExpansionPort is accepted here, matching the single interface
                        // setPower supports for this model.
                        res = sPowerState;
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
