/*
 * Switches a module's supply on GPIO 131. When turning it on, it also raises GPIO 150 as a pulse
 * and waits for the module to raise GPIO 149, which getPower then uses as the power indication.
 * Turning off only lowers GPIO 131 and sends no pulse. The power-on path blocks the calling thread
 * while it polls.
 */
package fr.norvodor.cpcframework.cpcpowermgmt.intrabet.manufacturers;

import android.os.SystemClock;

import fr.norvodor.cpcframework.cpchdkintrabet.Gpio;
import fr.norvodor.cpcframework.cpcpowermgmt.PowerMgmt;
import fr.norvodor.cpcframework.cpcpowermgmt.PowerMgmt.Interfaces;
import fr.norvodor.cpcframework.cpcpowermgmt.PowerMgmt.Models;
import fr.norvodor.cpcframework.cpcpowermgmt.PowerMgmtBase;
import fr.norvodor.cpcframework.cpcpowermgmt.intrabet.PowerMgmt.InterfacesIntrabet;

public class Quectel {
    /**
     * Upper bound, in milliseconds, on the wait for GPIO 149. It is measured with
     * SystemClock.uptimeMillis, so changes to the wall clock do not affect it.
     */
    private static final long TIMEOUT = 3000;
    protected static boolean sPowerState = false;

    public static void setPower(Interfaces interfaceType, PowerMgmt.Models model, boolean powerValue) {
        InterfacesIntrabet interfaceIntrabet = (InterfacesIntrabet) interfaceType;

        switch (interfaceIntrabet) {
            case Pin150:
                // Although the case is Pin150, the supply itself is GPIO 131; GPIO 150 is only the
                // pulse line.
                Gpio.setPin(Gpio.GPIO_131, powerValue);
                //go to GSM_on state, set a high pulse on Wake_up
                if (powerValue) {
                    Gpio.setPin(Gpio.GPIO_150, true);

                    //Wait until module answer or 3s timeout
                    long start = SystemClock.uptimeMillis();
                    long end = start;
                    // Polls every 10 ms and stops as soon as GPIO 149 reads non-zero or 3000 ms
                    // have elapsed. For example, if GPIO 149 rises at 420 ms, the next check ends
                    // the wait.
                    while (Gpio.getPin(Gpio.GPIO_149) == 0
                            && end - start < TIMEOUT) {
                        try {
                            Thread.sleep(10);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        end = SystemClock.uptimeMillis();
                    }

                    // The pulse is held 150 ms longer only if the module answered; after a timeout
                    // it drops at once. In the worst case the call blocks for roughly 3.15 s.
                    if (Gpio.getPin(Gpio.GPIO_149) == 1) {
                        // Quectel module must be on
                        try {
                            Thread.sleep(150);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    // The pulse line is lowered on every power-on path, whether or not the module
                    // answered.
                    Gpio.setPin(Gpio.GPIO_150, false);
                }
                break;

            default:
                PowerMgmtBase.invalidParams(null, null, model, interfaceType);
                break;
        }
    }

    public static boolean getPower(Interfaces interfaceType, Models model) {
        boolean powerState = false;
        InterfacesIntrabet interfaceIntrabet = (InterfacesIntrabet) interfaceType;

        switch (interfaceIntrabet) {
            case Pin150:
                // Reads the answer line GPIO 149, not the driven GPIO 131, so power is reported
                // only once the module signals it.
                powerState = (Gpio.getPin(Gpio.GPIO_149) == 1);
                break;

            default:
                PowerMgmtBase.invalidParams(null, null, model, interfaceType);
                break;
        }

        return powerState;
    }
}
