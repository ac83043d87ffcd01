/*
 * Tells a C_ONE device from a C_ONE_EID one by looking for a USB device with vendor 1027 and
 * product 24592. If one is already attached the listener gets C_ONE_EID at once. Otherwise the
 * FTDI expansion port is powered up; if that succeeds with the matching ids, the port is powered
 * down and C_ONE_EID is reported after power-down, and any other outcome reports C_ONE. The answer
 * therefore arrives through the listener, on a later callback when probing is needed.
 */
package fr.norvodor.cpcframework.cpcpowermgmt.cone.utils;

import android.content.Context;

import fr.norvodor.sdk.utils.core.CpcResult;
import fr.norvodor.sdk.utils.helpers.CpcUsb;

/**
 * Android device type
 */
public class DeviceType {
    private static final String TAG = "DeviceType";

    public enum Type {
        C_ONE,
        C_ONE_EID
    }

    /**
     * The listener must be non-null, since it is called on every path.
     */
    public static void getDeviceType(final Context ctx, final OnGetDeviceTypeListener listener) {


        PowerUtils.PowerUtilsNotifier pn = new PowerUtils.PowerUtilsNotifier() {

            @Override
            public void onPowerUp(CpcResult.RESULT result, int vendor, int product) {
                // All three checks must pass; a failed power-up or a device with other ids both
                // lead to C_ONE.
                if (result == CpcResult.RESULT.OK && vendor == 1027 && product == 24592) {
                    PowerUtils.PowerUtilsNotifier p = new PowerUtils.PowerUtilsNotifier() {
                        @Override
                        public void onPowerUp(CpcResult.RESULT result, int vendor, int product) {

                        }

                        @Override
                        public void onPowerDown(CpcResult.RESULT result, int vendor, int product) {
                            listener.OnGetDeviceType(Type.C_ONE_EID);
                        }
                    };
                    // Found after power-up, so the port is powered back off and C_ONE_EID is
                    // reported once power-down ends, whatever its result.
                    PowerUtils.get(ctx, p, 500, 500).powerGpio(PowerUtils.Gpio.FTDI_EXPANSION_PORT, false);
                } else {
                    listener.OnGetDeviceType(Type.C_ONE);
                }
            }

            @Override
            public void onPowerDown(CpcResult.RESULT result, int vendor, int product) {

            }
        };
        // Any non-zero count means the device is already present, so no power cycle is needed.
        int n = CpcUsb.countDevice(ctx, 1027, 24592);
        if (n == 0) {
            PowerUtils.disableUsbDialog(ctx);
            PowerUtils.get(ctx, pn, 1000, 2000).powerGpio(PowerUtils.Gpio.FTDI_EXPANSION_PORT, true);
        } else {
            listener.OnGetDeviceType(Type.C_ONE_EID);
        }

    }
}
