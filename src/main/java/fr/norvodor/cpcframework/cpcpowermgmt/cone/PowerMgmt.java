/*
 * Routes power requests for the cone platform. The constructor keeps the Context and an optional
 * PowerUtils notifier, and setPower and getPower switch on the peripheral type, handing the
 * manufacturer, interface, model and value to the matching peripheraltypes class. The four nested
 * enums implement the generic PowerMgmt marker interfaces, so callers pass them through generic
 * signatures and each layer casts them back. The notifier reaches only the FingerPrintReader,
 * OcrReader and RfidSc setters, and no getter receives it. Both methods cast the peripheral type
 * to PeripheralTypesCone, so another platform's value throws ClassCastException and null throws
 * NullPointerException at the switch.
 */
package fr.norvodor.cpcframework.cpcpowermgmt.cone;

import android.content.Context;

import fr.norvodor.cpcframework.cpcpowermgmt.PowerMgmtBase;
import fr.norvodor.cpcframework.cpcpowermgmt.cone.peripheraltypes.BarcodeReader;
import fr.norvodor.cpcframework.cpcpowermgmt.cone.peripheraltypes.ExpansionPort;
import fr.norvodor.cpcframework.cpcpowermgmt.cone.peripheraltypes.FingerPrintReader;
import fr.norvodor.cpcframework.cpcpowermgmt.cone.peripheraltypes.Led;
import fr.norvodor.cpcframework.cpcpowermgmt.cone.peripheraltypes.OcrReader;
import fr.norvodor.cpcframework.cpcpowermgmt.cone.peripheraltypes.RfidSc;
import fr.norvodor.cpcframework.cpcpowermgmt.cone.utils.PowerUtils;

public class PowerMgmt extends PowerMgmtBase {
	private static final String TAG = "PowerMgmt.Cone";

	/** Application context - Stored in constructor */
	protected Context mContext = null;

	/** PowerUtils notifier */
	private PowerUtils.PowerUtilsNotifier mNotifier = null;

	// -------------------------------------------------------------------------
	// Public enum
	// -------------------------------------------------------------------------

	public enum ManufacturersCone implements fr.norvodor.cpcframework.cpcpowermgmt.PowerMgmt.Manufacturers {
		AccessIs,
		Agrident,
		Ask,
		BuiltIn,
		Caen,
		Elyctis,
		Gemalto,
		Hid,
		IntegratedBiometrics,
		Opticon
	}

	/**
	 * AccessIs, BuiltIn, Elyctis and Gemalto switch power only over UsbGpioPort or ExpansionPort,
	 * and pass ScannerPort to invalidParams.
	 */
	public enum InterfacesCone implements fr.norvodor.cpcframework.cpcpowermgmt.PowerMgmt.Interfaces {
		ExpansionPort,
		ScannerPort,
		UsbGpioPort
	}

	/**
	 * Model values are matched case by case in the manufacturer classes. In BuiltIn, Led1, Led2
	 * and None select expansion GPIO 1, 2 and 3, and None's state is stored in its expansion port
	 * field.
	 */
	public enum ModelsCone implements fr.norvodor.cpcframework.cpcpowermgmt.PowerMgmt.Models {
		ai310e,
		Abr200,
		Columbo,
		Cr20,
		Cr30,
		IClassProx,
		Led1,
		Led2,
		Lf214,
		Lfx10,
		Mdi3100,
		MultiIso,
		None,
		Ok5127CkMini,
		R1270c,
		Ucm108
	}

	public enum PeripheralTypesCone implements fr.norvodor.cpcframework.cpcpowermgmt.PowerMgmt.PeripheralTypes {
		BarcodeReader,
		ExpansionPort,
		FingerPrintReader,
		Led,
		OcrReader,
		RfidSc
	}

	// -------------------------------------------------------------------------
	// Public methods
	// -------------------------------------------------------------------------

	/** PowerMgmt constructor */
	public PowerMgmt(Context context, PowerUtils.PowerUtilsNotifier notifier) {
		// The context is kept as given and used for every later call. The notifier may be null,
		// which is what the one-argument constructor passes.
		mContext = context;
		mNotifier = notifier;
	}

	public PowerMgmt(Context context) {
		// Chains to the main constructor with no notifier, so FingerPrintReader, OcrReader and
		// RfidSc receive null.
		this(context, null);
	}

	/** Set peripheral power state */
	@Override
	public void setPower(fr.norvodor.cpcframework.cpcpowermgmt.PowerMgmt.PeripheralTypes peripheralType,
			fr.norvodor.cpcframework.cpcpowermgmt.PowerMgmt.Manufacturers man,
			fr.norvodor.cpcframework.cpcpowermgmt.PowerMgmt.Models model,
			fr.norvodor.cpcframework.cpcpowermgmt.PowerMgmt.Interfaces interfaceType, boolean powerValue) {
		PeripheralTypesCone ePeripheral = (PeripheralTypesCone)peripheralType;
		// Each case forwards the values unchanged. The argument order turns from (model,
		// interface) in this signature to (interface, model) for the peripheral classes.
		switch (ePeripheral) {
			case BarcodeReader:
				BarcodeReader.setPower(mContext,
						man,
						interfaceType,
						model,
						powerValue);
				break;
			case ExpansionPort:
				ExpansionPort.setPower(mContext,
						man,
						interfaceType,
						model,
						powerValue);
				break;
			case FingerPrintReader:
				// FingerPrintReader, OcrReader and RfidSc get the notifier as an extra second
				// argument, while the other three setters take none.
				FingerPrintReader.setPower(mContext,
						mNotifier,
						man,
						interfaceType,
						model,
						powerValue);
				break;
			case Led:
				Led.setPower(mContext,
						man,
						interfaceType,
						model,
						powerValue);
				break;
			case OcrReader:
				OcrReader.setPower(mContext,
						mNotifier,
						man,
						interfaceType,
						model,
						powerValue);
				break;
			case RfidSc:
				RfidSc.setPower(mContext,
						mNotifier,
						man,
						interfaceType,
						model,
						powerValue);
				break;
			default:
				// Reports the combination through the inherited invalidParams with all four
				// arguments, whereas the manufacturer classes pass null for peripheral and
				// manufacturer.
				invalidParams(peripheralType,
						man,
						model,
						interfaceType);
				break;
		}
	}

	/** Get peripheral power state */
	@Override
	public boolean getPower(fr.norvodor.cpcframework.cpcpowermgmt.PowerMgmt.PeripheralTypes peripheralType,
			fr.norvodor.cpcframework.cpcpowermgmt.PowerMgmt.Manufacturers man,
			fr.norvodor.cpcframework.cpcpowermgmt.PowerMgmt.Models model,
			fr.norvodor.cpcframework.cpcpowermgmt.PowerMgmt.Interfaces interfaceType) {
		// Returned as false when the default branch is taken, matching the manufacturer getters'
		// default.
		boolean ret = false;
		PeripheralTypesCone ePeripheral = (PeripheralTypesCone)peripheralType;
		switch (ePeripheral) {
			case BarcodeReader:
				ret = BarcodeReader.getPower(mContext,
						man,
						interfaceType,
						model);
				break;
			case ExpansionPort:
				ret = ExpansionPort.getPower(mContext,
						man,
						interfaceType,
						model);
				break;
			case FingerPrintReader:
				ret = FingerPrintReader.getPower(mContext,
						man,
						interfaceType,
						model);
				break;
			case Led:
				ret = Led.getPower(mContext,
						man,
						interfaceType,
						model);
				break;
			case OcrReader:
				ret = OcrReader.getPower(mContext,
						man,
						interfaceType,
						model);
				break;
			case RfidSc:
				ret = RfidSc.getPower(mContext,
						man,
						interfaceType,
						model);
				break;
			default:
				invalidParams(peripheralType,
						man,
						model,
						interfaceType);
				break;
		}

		return ret;
	}

}
