/*
 * Powers a device through GPIO 137 of the intrabet board, with a high pin meaning on. setPower
 * writes the flag unchanged and getPower reads the same pin back, so the two stay consistent
 * without stored state. Interfaces other than Pin137 are handed to PowerMgmtBase.invalidParams.
 */
package fr.norvodor.cpcframework.cpcpowermgmt.intrabet.manufacturers;

import fr.norvodor.cpcframework.cpchdkintrabet.Gpio;
import fr.norvodor.cpcframework.cpcpowermgmt.PowerMgmt.Interfaces;
import fr.norvodor.cpcframework.cpcpowermgmt.PowerMgmt.Models;
import fr.norvodor.cpcframework.cpcpowermgmt.PowerMgmtBase;
import fr.norvodor.cpcframework.cpcpowermgmt.intrabet.PowerMgmt.InterfacesIntrabet;

public class Opticon {
    protected static boolean sPowerState = false;

    public static void setPower(Interfaces interfaceType, Models model, boolean powerValue) {
        InterfacesIntrabet interfaceIntrabet = (InterfacesIntrabet) interfaceType;

        switch (interfaceIntrabet) {
            case Pin137:
                // The pin follows powerValue directly, with no inversion.
                Gpio.setPin(Gpio.GPIO_137, powerValue);
                break;

            default:
                PowerMgmtBase.invalidParams(null, null, model, interfaceType);
                break;
        }
    }

    public static boolean getPower(Interfaces interfaceType, Models model) {
        boolean powerState = false;
        InterfacesIntrabet interfaceIntrabet = (InterfacesIntrabet) interfaceType;

        switch (interfaceIntrabet) {
            case Pin137:
                // Reports powered only for a reading of 1. An unrecognised interface leaves false.
                powerState = (Gpio.getPin(Gpio.GPIO_137) == 1);
                break;

            default:
                PowerMgmtBase.invalidParams(null, null, model, interfaceType);
                break;
        }

        return powerState;
    }
}
