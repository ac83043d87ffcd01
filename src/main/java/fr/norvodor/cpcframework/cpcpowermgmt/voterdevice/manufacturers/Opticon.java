/*
 * Switches a supply through GPIO 18 of the voter device with inverted logic, where a low pin means
 * powered. setPower writes the negated flag and getPower reads the pin back with the same
 * inversion, so both agree without stored state. Any interface other than Pin18 goes to
 * PowerMgmtBase.invalidParams.
 */
package fr.norvodor.cpcframework.cpcpowermgmt.voterdevice.manufacturers;

import fr.norvodor.cpcframework.cpchdkvoterdevice.Gpio;
import fr.norvodor.cpcframework.cpcpowermgmt.PowerMgmt.Interfaces;
import fr.norvodor.cpcframework.cpcpowermgmt.PowerMgmt.Models;
import fr.norvodor.cpcframework.cpcpowermgmt.PowerMgmtBase;
import fr.norvodor.cpcframework.cpcpowermgmt.voterdevice.PowerMgmt.InterfacesVoterDevice;

public class Opticon {
    protected static boolean sPowerState = false;

    public static void setPower(Interfaces interfaceType, Models model, boolean powerValue) {
        InterfacesVoterDevice interfacesVoterDevice = (InterfacesVoterDevice)interfaceType;

        switch (interfacesVoterDevice) {
            case Pin18:
                // The value is inverted: setPower(..., false) drives GPIO 18 high.
                Gpio.setPin(Gpio.GPIO_18, !powerValue);
                break;

            default:
                PowerMgmtBase.invalidParams(null, null, model, interfaceType);
                break;
        }
    }

    public static boolean getPower(Interfaces interfaceType, Models model) {
        boolean powerState = false;
        InterfacesVoterDevice interfacesVoterDevice = (InterfacesVoterDevice)interfaceType;

        switch (interfacesVoterDevice) {
            case Pin18:
                // A reading of 0 counts as powered and anything else as off. An unknown interface
                // returns the default false.
                powerState = (Gpio.getPin(Gpio.GPIO_18) == 0);
                break;

            default:
                PowerMgmtBase.invalidParams(null, null, model, interfaceType);
                break;
        }

        return powerState;
    }
}
