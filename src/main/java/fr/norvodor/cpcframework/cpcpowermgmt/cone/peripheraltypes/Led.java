package fr.norvodor.cpcframework.cpcpowermgmt.cone.peripheraltypes;

import android.content.Context;

import fr.norvodor.cpcframework.cpcpowermgmt.PowerMgmt;

/**
 * LEDs of the Cone: they are wired on the expansion port GPIOs (models Led1 and Led2).
 */
public class Led {

    public static void setPower(Context context, PowerMgmt.Manufacturers man, PowerMgmt.Interfaces interfaceType,
                                PowerMgmt.Models model, boolean powerValue) {
        ExpansionPort.setPower(context, man, interfaceType, model, powerValue);
    }

    public static boolean getPower(Context context, PowerMgmt.Manufacturers man, PowerMgmt.Interfaces interfaceType,
                                   PowerMgmt.Models model) {
        return ExpansionPort.getPower(context, man, interfaceType, model);
    }
}
