/*
 * Picks the manufacturer class that switches or reads a peripheral's power on the Intrabet and
 * passes it the interface and model. Neither direction uses the peripheral type argument. setPower
 * and getPower use the same dispatch, so any manufacturer reached by one is also reached by the
 * other.
 */
package fr.norvodor.cpcframework.cpcpowermgmt.intrabet;

import fr.norvodor.cpcframework.cpcpowermgmt.PowerMgmtBase;
import fr.norvodor.cpcframework.cpcpowermgmt.intrabet.manufacturers.BuiltIn;
import fr.norvodor.cpcframework.cpcpowermgmt.intrabet.manufacturers.Gebe;
import fr.norvodor.cpcframework.cpcpowermgmt.intrabet.manufacturers.Gemalto;
import fr.norvodor.cpcframework.cpcpowermgmt.intrabet.manufacturers.GpsMan;
import fr.norvodor.cpcframework.cpcpowermgmt.intrabet.manufacturers.Opticon;
import fr.norvodor.cpcframework.cpcpowermgmt.intrabet.manufacturers.Quectel;

/**
 * Intrabet implementation of PowerMgmtBase. It sends each manufacturer to its handler class; the
 * interface names the GPIO the peripheral is powered by.
 */
public class PowerMgmt extends PowerMgmtBase {

    /**
     * Each value has its own case below except Quectel, which the default branch serves.
     */
    public enum ManufacturersIntrabet implements fr.norvodor.cpcframework.cpcpowermgmt.PowerMgmt.Manufacturers {
        BuiltIn,
        Gebe,
        Gemalto,
        GpsMan,
        Opticon,
        Quectel
    }

    /**
     * Pin names for the lines that the manufacturer classes receive as interfaceType; this class
     * passes them on without reading them.
     */
    public enum InterfacesIntrabet implements fr.norvodor.cpcframework.cpcpowermgmt.PowerMgmt.Interfaces {
        Pin24,
        Pin26,
        Pin65,
        Pin128,
        Pin137,
        Pin150
    }

    @Override
    public void setPower(PeripheralTypes peripheralType, Manufacturers man, Models model,
                         Interfaces interfaceType, boolean powerValue) {
        // The cast admits only ManufacturersIntrabet values: any other Manufacturers type throws
        // ClassCastException, and null throws NullPointerException.
        switch ((ManufacturersIntrabet) man) {
            case BuiltIn:
                BuiltIn.setPower(interfaceType, model, powerValue);
                break;
            case Gebe:
                Gebe.setPower(interfaceType, model, powerValue);
                break;
            case Gemalto:
                Gemalto.setPower(interfaceType, model, powerValue);
                break;
            case GpsMan:
                GpsMan.setPower(interfaceType, model, powerValue);
                break;
            case Opticon:
                Opticon.setPower(interfaceType, model, powerValue);
                break;
            // Only Quectel can arrive here, since every other enum value has its own case; a value
            // added to the enum without a case would also be sent to Quectel.
            default:
                Quectel.setPower(interfaceType, model, powerValue);
                break;
        }
    }

    @Override
    public boolean getPower(PeripheralTypes peripheralType, Manufacturers man, Models model,
                            Interfaces interfaceType) {
        switch ((ManufacturersIntrabet) man) {
            case BuiltIn:
                return BuiltIn.getPower(interfaceType, model);
            case Gebe:
                return Gebe.getPower(interfaceType, model);
            case Gemalto:
                return Gemalto.getPower(interfaceType, model);
            case GpsMan:
                return GpsMan.getPower(interfaceType, model);
            case Opticon:
                return Opticon.getPower(interfaceType, model);
            default:
                // As in setPower, Quectel is reached through the default branch, so it is read
                // through the same path that sets it.
                return Quectel.getPower(interfaceType, model);
        }
    }
}
