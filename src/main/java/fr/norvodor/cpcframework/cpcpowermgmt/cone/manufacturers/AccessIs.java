/*
 * Switches power for an AccessIs ai310e peripheral and reads it back from the USB GPIO expansion
 * port. setPower handles only UsbGpioPort: it gets the USB system service, makes the dummy
 * openDevice call, then has PowerUtils drive the OCR GPIO and stores the value in sPowerState.
 * getPower accepts UsbGpioPort and ExpansionPort alike and reads pin 8 negated. Any other model or
 * interface goes to PowerMgmtBase.invalidParams with null peripheral and manufacturer, and
 * getPower then returns false.
 */
package fr.norvodor.cpcframework.cpcpowermgmt.cone.manufacturers;

import android.content.Context;
import android.hardware.usb.UsbManager;

import fr.norvodor.cpcframework.cpcpowermgmt.PowerMgmt;
import fr.norvodor.cpcframework.cpcpowermgmt.PowerMgmtBase;
import fr.norvodor.cpcframework.cpcpowermgmt.cone.utils.PowerUtils;
import fr.norvodor.cpcframework.hdkcone.UsbGpioExpansionPort;

public class AccessIs {

    // -------------------------------------------------------------------------
    // Protected members
    // -------------------------------------------------------------------------

    /** Store power state */
    protected static boolean sPowerState = false;

    // -------------------------------------------------------------------------
    // Public methods
    // -------------------------------------------------------------------------

    /** Set power state */
    public static void setPower(Context context,
                                PowerUtils.PowerUtilsNotifier n,
                                PowerMgmt.Interfaces interfaceType,
                                PowerMgmt.Models model,
                                boolean powerValue) {
        fr.norvodor.cpcframework.cpcpowermgmt.cone.PowerMgmt.InterfacesCone eInterface = (fr.norvodor.cpcframework.cpcpowermgmt.cone.PowerMgmt.InterfacesCone) interfaceType;
        fr.norvodor.cpcframework.cpcpowermgmt.cone.PowerMgmt.ModelsCone eModel = (fr.norvodor.cpcframework.cpcpowermgmt.cone.PowerMgmt.ModelsCone) model;

        switch (eModel) {
            case ai310e:
                switch (eInterface) {
                    case UsbGpioPort: {
                        // Dummy open of a null device before powering the GPIO
                        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
                        manager.openDevice(null);

                        // PowerUtils.get receives the caller's notifier, which is null when
                        // PowerMgmt was built without one. Unlike the Elyctis and Gemalto classes,
                        // no disableUsbDialog call comes before it.
                        PowerUtils.get(context, n).powerGpio(PowerUtils.Gpio.OCR, powerValue);

                        // Set after the GPIO call returns. It is protected, so classes in this
                        // package can read it, while getPower here reads the pin instead.
                        sPowerState = powerValue;
                        break;
                    }
                    default:
                        // Only UsbGpioPort can switch power, so ExpansionPort and ScannerPort land
                        // here.
                        PowerMgmtBase.invalidParams(null, null, model, interfaceType);
                        break;
                }
                break;
            default:
                PowerMgmtBase.invalidParams(null, null, model, interfaceType);
                break;
        }
    }

    /** Get power state */
    public static boolean getPower(Context context,
                                   PowerMgmt.Interfaces interfaceType,
                                   PowerMgmt.Models model) {
        boolean ret = false;
        fr.norvodor.cpcframework.cpcpowermgmt.cone.PowerMgmt.InterfacesCone eInterface = (fr.norvodor.cpcframework.cpcpowermgmt.cone.PowerMgmt.InterfacesCone) interfaceType;
        fr.norvodor.cpcframework.cpcpowermgmt.cone.PowerMgmt.ModelsCone eModel = (fr.norvodor.cpcframework.cpcpowermgmt.cone.PowerMgmt.ModelsCone) model;

        switch (eModel) {
            case ai310e:
                switch (eInterface) {
                    case UsbGpioPort:
                    case ExpansionPort:
                        // A false pin state is reported as powered: getPinState returning false
                        // makes ret true, and true makes it false.
                        ret = !UsbGpioExpansionPort.getPinState(context, (byte) 8);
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
