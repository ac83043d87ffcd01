package fr.norvodor.cpcframework.cpcpowermgmt;

/**
 * Power Manager Interface
 */

public interface PowerMgmt {

    /**
     * You can provide an Enum that defines peripheral
     */
    interface PeripheralTypes {}
    /**
     * You can provide an Enum that defines manufacturers
     */
    interface Manufacturers {}
    /**
     * You can provide an Enum that defines models
     */
    interface Models {}
    /**
     * You can provide an Enum that defines interfaces
     */
    interface Interfaces {}

    /**
     * Set your enum that defines peripheral type
     *
     * @param peripheralTypes Enum that defines peripheral type
     */
    public void setPeripheralTypes(PeripheralTypes peripheralTypes);

    /**
     * Set your enum that defines Manufacturers
     *
     * @param manufacturers Enum that defines Manufacturers
     */
    public void setManufacturers(Manufacturers manufacturers);

    /**
     * Set your enum that defines Models
     *
     * @param models Enum that defines Models
     */
    public void setModels(Models models);

    /**
     * Set your enum that defines Interface
     *
     * @param interfaceType Enum that defines Interface
     */
    public void setInterfaces(Interfaces interfaceType);

    /**
     * Set time to sleep in millisecond after a power on for enabling your peripheral
     * Default : 0ms
     * @param timeToSleepAfterPowerOn time to sleep in millisecond
     */
    public void setTimeToSleepAfterPowerOn(long timeToSleepAfterPowerOn);

    /**
     * Set time to sleep in millisecond after a power off for disabling your peripheral
     * Default : 0ms
     * @param timeToSleepAfterPowerOff time to sleep in millisecond
     */
    public void setTimeToSleepAfterPowerOff(long timeToSleepAfterPowerOff);

    /**
     * Power off
     */
    public void powerOff();

    /**
     * Power on
     */
    public void powerOn();

    /**
     * Get current power state
     *
     * @return True if power is on
     */
    public boolean get();

    /**
     * Internal method
     */
    public void setPower(PeripheralTypes peripheralType, Manufacturers manufacturer, Models model, Interfaces interfaceType, boolean powerValue);

    /**
     * Internal method
     */
    public boolean getPower(PeripheralTypes peripheralType, Manufacturers manufacturer, Models model, Interfaces interfaceType);
}
