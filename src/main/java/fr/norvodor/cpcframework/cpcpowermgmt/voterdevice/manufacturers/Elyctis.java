/*
 * Controls power through GPIO 12 of the voter device with inverted logic: the pin goes low for on
 * and high for off. getPower reads the same pin and applies the same inversion, so it reports what
 * setPower last wrote. Interfaces other than Pin12 go to PowerMgmtBase.invalidParams and change no
 * pin.
 */
package fr.norvodor.cpcframework.cpcpowermgmt.voterdevice.manufacturers;

import fr.norvodor.cpcframework.cpchdkvoterdevice.Gpio;
import fr.norvodor.cpcframework.cpcpowermgmt.PowerMgmt.Interfaces;
import fr.norvodor.cpcframework.cpcpowermgmt.PowerMgmt.Models;
import fr.norvodor.cpcframework.cpcpowermgmt.PowerMgmtBase;
import fr.norvodor.cpcframework.cpcpowermgmt.voterdevice.PowerMgmt.InterfacesVoterDevice;

public class Elyctis {
    protected static boolean sPowerState = false;

    public static void setPower(Interfaces interfaceType, Models model, boolean powerValue) {
        InterfacesVoterDevice interfacesVoterDevice = (InterfacesVoterDevice)interfaceType;

        switch (interfacesVoterDevice) {
            case Pin12:
                // Inverted write: setPower(..., true) drives GPIO 12 low.
                Gpio.setPin(Gpio.GPIO_12, !powerValue);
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
            case Pin12:
                // A reading of 0 means powered, matching the inverted write. Any other reading
                // counts as off, and a non-Pin12 interface returns false.
                powerState = (Gpio.getPin(Gpio.GPIO_12) == 0);
                break;

            default:
                PowerMgmtBase.invalidParams(null, null, model, interfaceType);
                break;
        }

        return powerState;
    }
}
