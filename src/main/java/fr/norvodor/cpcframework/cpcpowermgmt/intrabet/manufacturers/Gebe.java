/*
 * Switches a supply through GPIO 65 of the intrabet board with inverted logic: the pin goes low to
 * power on and high to power off. getPower reads the same pin and applies the same inversion, so
 * it reports what setPower last wrote. Any interface other than Pin65 goes to
 * PowerMgmtBase.invalidParams.
 */
package fr.norvodor.cpcframework.cpcpowermgmt.intrabet.manufacturers;

import fr.norvodor.cpcframework.cpchdkintrabet.Gpio;
import fr.norvodor.cpcframework.cpcpowermgmt.PowerMgmt.Interfaces;
import fr.norvodor.cpcframework.cpcpowermgmt.PowerMgmt.Models;
import fr.norvodor.cpcframework.cpcpowermgmt.PowerMgmtBase;
import fr.norvodor.cpcframework.cpcpowermgmt.intrabet.PowerMgmt.InterfacesIntrabet;

public class Gebe {
    protected static boolean sPowerState = false;

    public static void setPower(Interfaces interfaceType, Models model, boolean powerValue) {
        InterfacesIntrabet interfaceIntrabet = (InterfacesIntrabet)interfaceType;

        switch (interfaceIntrabet) {
            case Pin65:
                // The value is inverted: setPower(..., true) sets the pin false, and setPower(...,
                // false) sets it true.
                Gpio.setPin(Gpio.GPIO_65, !powerValue);
                break;

            default:
                PowerMgmtBase.invalidParams(null, null, model, interfaceType);
                break;
        }
    }

    public static boolean getPower(Interfaces interfaceType, Models model) {
        boolean powerState = false;
        InterfacesIntrabet interfaceIntrabet = (InterfacesIntrabet)interfaceType;

        switch (interfaceIntrabet) {
            case Pin65:
                // A reading of 0 means powered, matching the inverted write above. Any other
                // reading counts as off, and an unknown interface returns the default false.
                powerState = (Gpio.getPin(Gpio.GPIO_65) == 0);
                break;

            default:
                PowerMgmtBase.invalidParams(null, null, model, interfaceType);
                break;
        }

        return powerState;
    }
}
