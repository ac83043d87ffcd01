/*
 * Routes each power request on the voter device to one manufacturer handler class. setPower and
 * getPower cast the manufacturer to ManufacturersVoterDevice and pick a handler by constant. They
 * pass the interface, model and value to that handler unchanged. The two enums list what a caller
 * on this device may pass as manufacturer and interface.
 */
package fr.norvodor.cpcframework.cpcpowermgmt.voterdevice;

import fr.norvodor.cpcframework.cpcpowermgmt.PowerMgmtBase;
import fr.norvodor.cpcframework.cpcpowermgmt.voterdevice.manufacturers.BuiltIn;
import fr.norvodor.cpcframework.cpcpowermgmt.voterdevice.manufacturers.Elyctis;
import fr.norvodor.cpcframework.cpcpowermgmt.voterdevice.manufacturers.Futronic;
import fr.norvodor.cpcframework.cpcpowermgmt.voterdevice.manufacturers.Gemalto;
import fr.norvodor.cpcframework.cpcpowermgmt.voterdevice.manufacturers.Opticon;

/**
 * Voter device implementation of PowerMgmtBase. It sends each manufacturer to its handler class;
 * the interface names the GPIO the peripheral is powered by.
 */
public class PowerMgmt extends PowerMgmtBase {

    /**
     * Each constant has the same name as the handler class it selects and is used as a switch
     * label below.
     */
    public enum ManufacturersVoterDevice implements fr.norvodor.cpcframework.cpcpowermgmt.PowerMgmt.Manufacturers {
        BuiltIn,
        Elyctis,
        Futronic,
        Gemalto,
        Opticon
    }

    /**
     * These are the values a caller passes as interfaceType; the handler receives them as they
     * are.
     */
    public enum InterfacesVoterDevice implements fr.norvodor.cpcframework.cpcpowermgmt.PowerMgmt.Interfaces {
        Pin12,
        Pin18,
        Pin20,
        Pin137
    }

    @Override
    public void setPower(PeripheralTypes peripheralType, Manufacturers man, Models model,
                         Interfaces interfaceType, boolean powerValue) {
        // The cast requires man to be a ManufacturersVoterDevice, so any other Manufacturers
        // implementation throws ClassCastException. A null man throws NullPointerException before
        // any case is chosen.
        switch ((ManufacturersVoterDevice) man) {
            case BuiltIn:
                BuiltIn.setPower(interfaceType, model, powerValue);
                break;
            case Elyctis:
                Elyctis.setPower(interfaceType, model, powerValue);
                break;
            case Futronic:
                Futronic.setPower(interfaceType, model, powerValue);
                break;
            case Gemalto:
                Gemalto.setPower(interfaceType, model, powerValue);
                break;
            // Opticon is the only constant not matched by the four cases above, so default reaches
            // it. A constant added to the enum without its own case would also land here.
            default:
                Opticon.setPower(interfaceType, model, powerValue);
                break;
        }
    }

    @Override
    public boolean getPower(PeripheralTypes peripheralType, Manufacturers man, Models model,
                            Interfaces interfaceType) {
        switch ((ManufacturersVoterDevice) man) {
            case BuiltIn:
                return BuiltIn.getPower(interfaceType, model);
            case Elyctis:
                return Elyctis.getPower(interfaceType, model);
            case Futronic:
                return Futronic.getPower(interfaceType, model);
            case Gemalto:
                return Gemalto.getPower(interfaceType, model);
            // As in setPower, Opticon is reached through default.
            default:
                return Opticon.getPower(interfaceType, model);
        }
    }
}
