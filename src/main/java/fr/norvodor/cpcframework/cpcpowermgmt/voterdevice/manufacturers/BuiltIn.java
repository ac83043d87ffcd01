/*
 * Switches a supply through GPIO 20 of the voter device, where a high pin means powered. setPower
 * writes the requested value to the pin, and getPower reads that pin back, so no state is cached
 * here. Any interface other than Pin20 is passed to PowerMgmtBase.invalidParams with null for its
 * first two arguments.
 */
package fr.norvodor.cpcframework.cpcpowermgmt.voterdevice.manufacturers;

import fr.norvodor.cpcframework.cpchdkvoterdevice.Gpio;
import fr.norvodor.cpcframework.cpcpowermgmt.PowerMgmt.Interfaces;
import fr.norvodor.cpcframework.cpcpowermgmt.PowerMgmt.Models;
import fr.norvodor.cpcframework.cpcpowermgmt.PowerMgmtBase;
import fr.norvodor.cpcframework.cpcpowermgmt.voterdevice.PowerMgmt.InterfacesVoterDevice;

public class BuiltIn {
    protected static boolean sPowerState = false;

    public static void setPower(Interfaces interfaceType, Models model, boolean powerValue) {
        // The cast throws ClassCastException for an interface from another board, and a null
        // interfaceType throws NullPointerException at the switch.
        InterfacesVoterDevice interfacesVoterDevice = (InterfacesVoterDevice)interfaceType;

        switch (interfacesVoterDevice) {
            case Pin20:
                Gpio.setPin(Gpio.GPIO_20, powerValue);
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
            case Pin20:
                // Only a reading of exactly 1 counts as powered. An unknown interface leaves the
                // default false.
                powerState = (Gpio.getPin(Gpio.GPIO_20) == 1);
                break;

            default:
                PowerMgmtBase.invalidParams(null, null, model, interfaceType);
                break;
        }

        return powerState;
    }
}
