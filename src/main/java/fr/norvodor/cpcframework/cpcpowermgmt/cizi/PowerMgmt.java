package fr.norvodor.cpcframework.cpcpowermgmt.cizi;

import android.content.Context;

import fr.norvodor.cpcframework.cpcpowermgmt.PowerMgmtBase;
import fr.norvodor.cpcframework.cpcpowermgmt.cizi.manufacturers.Opticon;

/**
 * Cizi implementation of PowerMgmtBase. Its one peripheral is the Opticon barcode reader, so the
 * model and interface alone select what is powered.
 */
public class PowerMgmt extends PowerMgmtBase {

    public enum InterfacesCizi implements fr.norvodor.cpcframework.cpcpowermgmt.PowerMgmt.Interfaces {
        ScannerPort
    }

    public enum ModelsCizi implements fr.norvodor.cpcframework.cpcpowermgmt.PowerMgmt.Models {
        Mdi3100
    }

    /** Application context - Stored in constructor */
    private final Context mContext;

    public PowerMgmt(Context context) {
        mContext = context;
    }

    @Override
    public void setPower(PeripheralTypes peripheralType, Manufacturers man, Models model,
                         Interfaces interfaceType, boolean powerValue) {
        Opticon.setPower(mContext, interfaceType, model, powerValue);
    }

    @Override
    public boolean getPower(PeripheralTypes peripheralType, Manufacturers man, Models model,
                            Interfaces interfaceType) {
        return Opticon.getPower(mContext, interfaceType, model);
    }
}
