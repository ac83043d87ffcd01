package fr.norvodor.cpcframework.cpcpowermgmt;

import android.content.Context;

import java.util.Objects;

import fr.norvodor.cpcframework.cpcpowermgmt.cone.utils.PowerUtils;
import fr.norvodor.sdk.utils.helpers.CpcOs;

/**
 * Builder for PowerMgmt. Settings are held here and copied into the device instance by
 * build(Device).
 */
public class PowerMgmtFactory {

    public enum Device {
        UNKNOWN, CONE, INTRABET, CIZI, VOTER
    }

    /**
     * Fallback for unrecognised devices. With all descriptors set, powerOn, powerOff and get throw
     * RuntimeException from setPower or getPower; with any unset, checkParams throws
     * InvalidParameterException first.
     */
    public static class DummyPowerMgmt extends PowerMgmtBase {
        @Override
        public void setPower(PeripheralTypes peripheralType, Manufacturers manufacturer, Models model, Interfaces interfaceType, boolean powerValue) {
            throw new RuntimeException("Not implemented");
        }

        @Override
        public boolean getPower(PeripheralTypes peripheralType, Manufacturers manufacturer, Models model, Interfaces interfaceType) {
            throw new RuntimeException("Not implemented");
        }
    }

    private Context context = null;
    private PowerUtils.PowerUtilsNotifier notifier = null;
    private PowerMgmt.PeripheralTypes peripheralTypes = null;
    private PowerMgmt.Manufacturers manufacturers = null;
    private PowerMgmt.Models models = null;
    private PowerMgmt.Interfaces interfaces = null;
    private long timeToSleepAfterPowerOn = 0;
    private long timeToSleepAfterPowerOff = 0;

    private PowerMgmtFactory() {
    }

    /**
     * No context is set, so on CONE or CIZI devices build throws NullPointerException.
     */
    public static PowerMgmt create() {
        return PowerMgmtFactory.get()
                .build();
    }

    public static PowerMgmt create(Context context) {
        return PowerMgmtFactory.get()
                .setContext(context)
                .build();
    }

    /**
     * The notifier is passed only to the CONE implementation; other devices ignore it.
     */
    public static PowerMgmt create(Context context, PowerUtils.PowerUtilsNotifier notifier) {
        return PowerMgmtFactory.get()
                .setContext(context)
                .setNotifier(notifier)
                .build();
    }

    /**
     * Returns a new builder each time, so settings never carry over between callers.
     */
    public static PowerMgmtFactory get() {
        return new PowerMgmtFactory();
    }

    public PowerMgmtFactory setContext(Context context) {
        this.context = context;

        return this;
    }

    public PowerMgmtFactory setNotifier(PowerUtils.PowerUtilsNotifier notifier) {
        this.notifier = notifier;

        return this;
    }

    /**
     * Set your enum that defines interface
     *
     * @param interfaces Enum that defines interface
     * @return PowerMgmtFactory
     */
    public PowerMgmtFactory setInterfaces(PowerMgmt.Interfaces interfaces) {
        this.interfaces = interfaces;

        return this;
    }

    /**
     * Set your enum that defines manufacturers
     *
     * @param manufacturers Enum that defines manufacturers
     * @return PowerMgmtFactory
     */
    public PowerMgmtFactory setManufacturers(PowerMgmt.Manufacturers manufacturers) {
        this.manufacturers = manufacturers;

        return this;
    }

    /**
     * Set your enum that defines models
     *
     * @param models Enum that defines models
     * @return PowerMgmtFactory
     */
    public PowerMgmtFactory setModels(PowerMgmt.Models models) {
        this.models = models;

        return this;
    }

    /**
     * Set your enum that defines peripheral type
     *
     * @param peripheralTypes Enum that defines peripheral type
     * @return PowerMgmtFactory
     */
    public PowerMgmtFactory setPeripheralTypes(PowerMgmt.PeripheralTypes peripheralTypes) {
        this.peripheralTypes = peripheralTypes;

        return this;
    }

    /**
     * Set time to sleep in millisecond after a power off for disabling your peripheral
     * Default : 0ms
     *
     * @param timeToSleepAfterPowerOff time to sleep in millisecond
     * @return PowerMgmtFactory
     */
    public PowerMgmtFactory setTimeToSleepAfterPowerOff(long timeToSleepAfterPowerOff) {
        this.timeToSleepAfterPowerOff = timeToSleepAfterPowerOff;

        return this;
    }

    /**
     * Set time to sleep in millisecond after a power on for enabling your peripheral
     * Default : 0ms
     *
     * @param timeToSleepAfterPowerOn time to sleep in millisecond
     * @return PowerMgmtFactory
     */
    public PowerMgmtFactory setTimeToSleepAfterPowerOn(long timeToSleepAfterPowerOn) {
        this.timeToSleepAfterPowerOn = timeToSleepAfterPowerOn;

        return this;
    }

    public PowerMgmt build() {
        // The first matching CpcOs check wins, so the order decides the device when more than one
        // check could match.
        if (CpcOs.isCone())
            return build(Device.CONE);
        else if (CpcOs.isIntrabet())
            return build(Device.INTRABET);
        else if (CpcOs.isCizi())
            return build(Device.CIZI);
        else if (CpcOs.isCitEid())
            return build(Device.VOTER);
        else
            return build(Device.UNKNOWN);
    }

    public PowerMgmt build(Device type) {
        PowerMgmt ret;

        // CONE and CIZI need a context; requireNonNull throws NullPointerException before either
        // is constructed.
        switch (type) {
            case CONE:
                // A context is mandatory on this device
                Objects.requireNonNull(context);
                ret = new fr.norvodor.cpcframework.cpcpowermgmt.cone.PowerMgmt(context, notifier);
                break;
            case INTRABET:
                ret = new fr.norvodor.cpcframework.cpcpowermgmt.intrabet.PowerMgmt();
                break;
            case CIZI:
                // A context is mandatory on this device
                Objects.requireNonNull(context);
                ret = new fr.norvodor.cpcframework.cpcpowermgmt.cizi.PowerMgmt(context);
                break;
            case VOTER:
                ret = new fr.norvodor.cpcframework.cpcpowermgmt.voterdevice.PowerMgmt();
                break;
            default:
                ret = new DummyPowerMgmt();
        }

        // All values are copied onto every device type, including nulls. Missing descriptors are
        // not rejected here, only at the first powerOn, powerOff or get.
        ret.setPeripheralTypes(peripheralTypes);
        ret.setManufacturers(manufacturers);
        ret.setModels(models);
        ret.setInterfaces(interfaces);
        ret.setTimeToSleepAfterPowerOn(timeToSleepAfterPowerOn);
        ret.setTimeToSleepAfterPowerOff(timeToSleepAfterPowerOff);

        return ret;
    }
}
