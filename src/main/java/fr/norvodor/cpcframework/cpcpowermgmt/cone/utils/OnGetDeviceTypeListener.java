package fr.norvodor.cpcframework.cpcpowermgmt.cone.utils;

/**
 * Receives the device variant found by DeviceType.getDeviceType.
 */
public interface OnGetDeviceTypeListener {

    void OnGetDeviceType(DeviceType.Type type);
}
