/*
 * Controls three GPIO outputs of the cone expansion port through ExpansionPort intents: model Led1
 * drives GPIO1, Led2 drives GPIO2 and None drives GPIO3, each only over the ExpansionPort
 * interface. setPower sends the intent and caches the value in a per-output static flag. getPower
 * ignores those flags, reads pin 1, 2 or 3, and treats a value of exactly 1 as on. Every other
 * model or interface is passed to PowerMgmtBase.invalidParams, and getPower then returns false.
 */
package fr.norvodor.cpcframework.cpcpowermgmt.cone.manufacturers;

import android.content.Context;

import fr.norvodor.cpcframework.cpcpowermgmt.PowerMgmt;
import fr.norvodor.cpcframework.cpcpowermgmt.PowerMgmtBase;
import fr.norvodor.cpcframework.hdkcone.ExpansionPort;

public class BuiltIn {

	// -------------------------------------------------------------------------
	// Private members
	// -------------------------------------------------------------------------

	/** Store led 1 power state */
	private static boolean sLed1PowerState = false;

	/** Store led 2 power state */
	private static boolean sLed2PowerState = false;

	/** Store expansion port power state */
	@SuppressWarnings("unused")
	private static boolean sExpansionPortPowerState = false;

	// -------------------------------------------------------------------------
	// Public methods
	// -------------------------------------------------------------------------

	/** Set power */
	public static void setPower(Context context,
			PowerMgmt.Interfaces interfaceType,
			PowerMgmt.Models model,
			boolean powerValue) {
		fr.norvodor.cpcframework.cpcpowermgmt.cone.PowerMgmt.InterfacesCone eInterface = (fr.norvodor.cpcframework.cpcpowermgmt.cone.PowerMgmt.InterfacesCone)interfaceType;
		fr.norvodor.cpcframework.cpcpowermgmt.cone.PowerMgmt.ModelsCone eModel = (fr.norvodor.cpcframework.cpcpowermgmt.cone.PowerMgmt.ModelsCone)model;

		// Each model maps to one fixed GPIO number, and the same number is used on the read side,
		// so changing one mapping means changing both switches.
		switch (eModel) {
			case Led1:
				switch (eInterface) {
					case ExpansionPort:
						ExpansionPort.sendIntentGpio1(context, powerValue);
						// The flag is updated after the intent is sent, and it reflects the
						// request rather than a pin state read back.
						sLed1PowerState = powerValue;
						break;
					default:
						PowerMgmtBase.invalidParams(null,
								null,
								model,
								interfaceType);
						break;
				}
				break;
			case Led2:
				switch (eInterface) {
					case ExpansionPort:
						ExpansionPort.sendIntentGpio2(context, powerValue);
						sLed2PowerState = powerValue;
						break;
					default:
						PowerMgmtBase.invalidParams(null,
								null,
								model,
								interfaceType);
						break;
				}
				break;
			case None:
				switch (eInterface) {
					case ExpansionPort:
						ExpansionPort.sendIntentGpio3(context, powerValue);
						// None is the model value that selects GPIO3, and its state goes to the
						// expansion port flag.
						sExpansionPortPowerState = powerValue;
						break;
					default:
						PowerMgmtBase.invalidParams(null,
								null,
								model,
								interfaceType);
						break;
				}
				break;
			default:
				PowerMgmtBase.invalidParams(null,
						null,
						model,
						interfaceType);
				break;
		}
	}

	/** Get power */
	public static boolean getPower(Context context,
			PowerMgmt.Interfaces interfaceType,
			PowerMgmt.Models model) {
		// False is returned for any rejected model or interface.
		boolean ret = false;
		fr.norvodor.cpcframework.cpcpowermgmt.cone.PowerMgmt.InterfacesCone eInterface = (fr.norvodor.cpcframework.cpcpowermgmt.cone.PowerMgmt.InterfacesCone)interfaceType;
		fr.norvodor.cpcframework.cpcpowermgmt.cone.PowerMgmt.ModelsCone eModel = (fr.norvodor.cpcframework.cpcpowermgmt.cone.PowerMgmt.ModelsCone)model;

		switch (eModel) {
			case Led1:
				switch (eInterface) {
					case ExpansionPort:
						// The pin state is compared to 1, so any other value reads as off. This
						// read is not negated, unlike the UsbGpioExpansionPort reads in the other
						// manufacturer classes.
						ret = (ExpansionPort.getPinState(context, 1) == 1);
						break;
					default:
						PowerMgmtBase.invalidParams(null,
								null,
								model,
								interfaceType);
						break;
				}
				break;
			case Led2:
				switch (eInterface) {
					case ExpansionPort:
						ret = (ExpansionPort.getPinState(context, 2) == 1);
						break;
					default:
						PowerMgmtBase.invalidParams(null,
								null,
								model,
								interfaceType);
						break;
				}
				break;
			case None:
				switch (eInterface) {
					case ExpansionPort:
						ret = (ExpansionPort.getPinState(context, 3) == 1);
						break;
					default:
						PowerMgmtBase.invalidParams(null,
								null,
								model,
								interfaceType);
						break;
				}
				break;
			default:
				PowerMgmtBase.invalidParams(null,
						null,
						model,
						interfaceType);
				break;
		}

		return ret;
	}

}
