/*
 * Routes power requests for the Cone's fingerprint reader to IntegratedBiometrics, the only
 * manufacturer it accepts. The setter also passes a PowerUtils.PowerUtilsNotifier through to it,
 * while the getter takes none.
 */
package fr.norvodor.cpcframework.cpcpowermgmt.cone.peripheraltypes;

import android.content.Context;

import fr.norvodor.cpcframework.cpcpowermgmt.PowerMgmt;
import fr.norvodor.cpcframework.cpcpowermgmt.PowerMgmtBase;
import fr.norvodor.cpcframework.cpcpowermgmt.cone.PowerMgmt.ManufacturersCone;
import fr.norvodor.cpcframework.cpcpowermgmt.cone.manufacturers.IntegratedBiometrics;
import fr.norvodor.cpcframework.cpcpowermgmt.cone.utils.PowerUtils;

/**
 * Fingerprint reader of the Cone.
 */
public class FingerPrintReader {

    /**
     * n is handed on untouched; this class neither checks nor calls it.
     */
    public static void setPower(Context context, PowerUtils.PowerUtilsNotifier n, PowerMgmt.Manufacturers man,
                                PowerMgmt.Interfaces interfaceType, PowerMgmt.Models model, boolean powerValue) {
        switch ((ManufacturersCone) man) {
            case IntegratedBiometrics:
                IntegratedBiometrics.setPower(context, n, interfaceType, model, powerValue);
                break;
            default:
                // Any other Cone manufacturer lands here and is passed on with a null peripheral
                // type.
                PowerMgmtBase.invalidParams(null, man, model, interfaceType);
                break;
        }
    }

    public static boolean getPower(Context context, PowerMgmt.Manufacturers man, PowerMgmt.Interfaces interfaceType,
                                   PowerMgmt.Models model) {
        switch ((ManufacturersCone) man) {
            case IntegratedBiometrics:
                return IntegratedBiometrics.getPower(context, interfaceType, model);
            default:
                PowerMgmtBase.invalidParams(null, man, model, interfaceType);
                // Reached only if invalidParams returns, and then the reader is reported as
                // unpowered.
                return false;
        }
    }
}
