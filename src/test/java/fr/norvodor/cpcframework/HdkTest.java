/*
 * Drives each hardware line of the device through its static helpers and checks the values read
 * back. Setters called directly are expected to take effect at once. The sendIntent variants only
 * show their effect after Bench.runStartedServices has run the services they started. Input-change
 * notices arrive as broadcasts and are awaited. A Sim answers Unknown until the main looper has
 * idled.
 */
package fr.norvodor.cpcframework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import fr.norvodor.Bench;
import fr.norvodor.cpcframework.cpchdkintrabet.Led;
import fr.norvodor.cpcframework.hdkcone.Barcode;
import fr.norvodor.cpcframework.hdkcone.ExpansionPort;
import fr.norvodor.cpcframework.hdkcone.Sim;
import fr.norvodor.cpcframework.hdkcone.TouchScreen;
import fr.norvodor.cpcframework.hdkcone.UsbGpioExpansionPort;
import fr.norvodor.sdk.utils.core.CpcResult.RESULT;
import fr.norvodor.sdk.utils.helpers.CpcPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The device's lines: scan engines, expansion port, USB GPIO port, GPIOs and LEDs, touch screen, SIM.
 */
@RunWith(RobolectricTestRunner.class)
public class HdkTest {

    private final Context mCtx = Bench.app();

    @Test
    public void drivesScanEngineLines() throws Exception {
        // Nothing stored yet reads off (and drives the line off)
        assertFalse(Barcode.getScanTrigger(mCtx));
        assertEquals(RESULT.OK, Barcode.setScanPower(mCtx, true));
        assertEquals(RESULT.OK, Barcode.setScanTrigger(mCtx, true));
        assertTrue(Barcode.getScanPower(mCtx) && Barcode.getScanTrigger(mCtx));
        assertTrue(Barcode.getReadGood());
        // These calls only start a service, so their effects are checked after runStartedServices.
        Barcode.sendIntentScanTrigger(mCtx, false);
        Barcode.sendIntentScanWakeup(mCtx, true);
        Bench.runStartedServices();
        // Turning the trigger off also clears the good-read line.
        assertFalse(Barcode.getScanTrigger(mCtx) || Barcode.getReadGood());
        assertTrue(Barcode.getScanWakeup(mCtx));

        // The other device's Barcode class keeps its own scan-bus line, which stays off until the
        // intent has been handled.
        assertFalse(fr.norvodor.cpcframework.hdkcizi.Barcode.getScanBus(mCtx));
        fr.norvodor.cpcframework.hdkcizi.Barcode.sendIntentScanBus(mCtx, true);
        Bench.runStartedServices();
        assertTrue(fr.norvodor.cpcframework.hdkcizi.Barcode.getScanBus(mCtx));
        fr.norvodor.cpcframework.hdkcizi.Barcode.setScanPower(mCtx, true);
        fr.norvodor.cpcframework.hdkcizi.Barcode.setScanTrigger(mCtx, true);
        assertTrue(fr.norvodor.cpcframework.hdkcizi.Barcode.getReadGood());
    }

    @Test
    public void setsExpansionPortPinsAndNotifiesInputChanges() throws Exception {
        // Pin 5 is not one of the expansion port's pins, so it is refused with an error code
        // rather than an exception.
        assertEquals(ExpansionPort.ERROR_WRONG_PARAMETER, ExpansionPort.setPin(mCtx, 5, true));
        assertEquals(0, ExpansionPort.getPinState(mCtx, ExpansionPort.EXTERNAL_GPIO_2));
        assertEquals(ExpansionPort.ERROR_OK, ExpansionPort.setPin(mCtx, ExpansionPort.EXTERNAL_GPIO_2, true));
        // The pin reads up both through getPin, which takes no context, and through getPinState.
        assertEquals(ExpansionPort.PIN_UP, ExpansionPort.getPin(ExpansionPort.EXTERNAL_GPIO_2));
        assertEquals(ExpansionPort.PIN_UP, ExpansionPort.getPinState(mCtx, ExpansionPort.EXTERNAL_GPIO_2));
        ExpansionPort.sendIntentGpio2(mCtx, false);
        Bench.runStartedServices();
        assertEquals(ExpansionPort.PIN_DOWN, ExpansionPort.getPin(ExpansionPort.EXTERNAL_GPIO_2));

        List<Integer> changes = new CopyOnWriteArrayList<>();
        mCtx.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Collects the PIN_VAL extra of each input-change broadcast, or -1 when the extra
                // is absent.
                changes.add(intent.getIntExtra("PIN_VAL", -1));
            }
        }, new IntentFilter("fr.norvodor.broadcast.inputstatechange"));
        // The pin is set low before notifications are enabled, so the later rise is a change that
        // gets reported as PIN_UP.
        ExpansionPort.setPin(mCtx, ExpansionPort.EXTERNAL_GPIO_4, false);
        ExpansionPort port = new ExpansionPort();
        port.enableInputChangeNotif(mCtx, true, 5);
        ExpansionPort.setPin(mCtx, ExpansionPort.EXTERNAL_GPIO_4, true);
        // The notice is delivered later, so the test runs the main looper until it appears instead
        // of checking at once.
        Bench.await(() -> changes.contains(ExpansionPort.PIN_UP));
        port.enableInputChangeNotif(mCtx, false, 5);
    }

    @Test
    public void drivesUsbGpioPortOverFtdi() throws Exception {
        boolean[] state = new boolean[1];
        // With no matching USB chip plugged, reading a pin reports NO_READER_AVAILABLE; after the
        // plug below the same calls return OK.
        assertEquals(RESULT.NO_READER_AVAILABLE, UsbGpioExpansionPort.getPin(mCtx, UsbGpioExpansionPort.GPIO_1, state));
        Bench.plugUsb(0x0403, 0x6015, "FT201X USB I2C");
        UsbGpioExpansionPort.onPowerOff(mCtx);
        assertEquals(RESULT.OK, UsbGpioExpansionPort.setPin(mCtx, UsbGpioExpansionPort.GPIO_2, UsbGpioExpansionPort.PIN_UP));
        assertFalse(UsbGpioExpansionPort.getPinState(mCtx, UsbGpioExpansionPort.GPIO_2));
        assertEquals(RESULT.OK, UsbGpioExpansionPort.getPin(mCtx, UsbGpioExpansionPort.GPIO_1, state));
        assertTrue(state[0]);
        // Pin numbers outside the port's constants, such as 3, are refused with INVALID_PARAM.
        assertEquals(RESULT.INVALID_PARAM, UsbGpioExpansionPort.setPin(mCtx, (byte) 3, true));
        UsbGpioExpansionPort.sendIntentUsbGpio4(mCtx, false);
        Bench.runStartedServices();
        assertEquals(RESULT.OK, UsbGpioExpansionPort.getPin(mCtx, UsbGpioExpansionPort.GPIO_4, state));
        // Both the value filled into state and getPinState report the pin low after the intent has
        // been handled.
        assertFalse(state[0] || UsbGpioExpansionPort.getPinState(mCtx, UsbGpioExpansionPort.GPIO_4));
    }

    @Test
    public void drivesGpiosLedsAndTouchScreen() throws Exception {
        assertEquals(fr.norvodor.cpcframework.cpchdkintrabet.Gpio.ERROR_OK,
                fr.norvodor.cpcframework.cpchdkintrabet.Gpio.setPin(fr.norvodor.cpcframework.cpchdkintrabet.Gpio.GPIO_128, true));
        // getPin returns 1 for a pin set high. Pin 12 is not a pin of this device and gets
        // ERROR_WRONG_PARAMETER, while the voter device's Gpio below accepts it.
        assertEquals(1, fr.norvodor.cpcframework.cpchdkintrabet.Gpio.getPin(128));
        assertEquals(fr.norvodor.cpcframework.cpchdkintrabet.Gpio.ERROR_WRONG_PARAMETER,
                fr.norvodor.cpcframework.cpchdkintrabet.Gpio.getPin(12));
        assertEquals(Led.ERROR_OK, Led.setLed(Led.GREEN_LED, 200));
        assertEquals(200, Led.getLed(Led.GREEN_LED));
        // 200 is accepted as a level and read back unchanged, while 256 is refused.
        assertEquals(Led.ERROR_WRONG_PARAMETER, Led.setLed(Led.RED_LED, 256));
        assertEquals(fr.norvodor.cpcframework.cpchdkvoterdevice.Gpio.ERROR_OK,
                fr.norvodor.cpcframework.cpchdkvoterdevice.Gpio.setPin(12, true));
        assertEquals(1, fr.norvodor.cpcframework.cpchdkvoterdevice.Gpio.getPin(12));

        CpcPrefs prefs = new CpcPrefs(mCtx);
        // The lock is kept in the TOUCH_SCREEN_DISABLE preference, which is read back through
        // CpcPrefs after each call.
        TouchScreen.disable(mCtx, true); // a fresh install: the lock reaches the line
        assertTrue(prefs.getBoolean("TOUCH_SCREEN_DISABLE", false));
        TouchScreen.disable(mCtx, false);
        assertFalse(prefs.getBoolean("TOUCH_SCREEN_DISABLE", true));
        // The intent path reaches the same preference once the started service has run.
        TouchScreen.sendIntentDisabled(mCtx, true);
        Bench.runStartedServices();
        assertTrue(prefs.getBoolean("TOUCH_SCREEN_DISABLE", false));
    }

    @Test
    public void switchesSimSlot() throws Exception {
        Sim sim = new Sim(mCtx);
        assertEquals(Sim.Slot.Unknown, sim.getActive(mCtx)); // not bound yet
        // Idling the main looper lets the binding complete, after which each setActive is read
        // back at once.
        shadowOf(Looper.getMainLooper()).idle();
        sim.setActive(mCtx, Sim.Slot.Two);
        assertEquals(Sim.Slot.Two, sim.getActive(mCtx));
        sim.setActive(mCtx, Sim.Slot.One);
        assertEquals(Sim.Slot.One, sim.getActive(mCtx));
        sim.dispose();
    }
}
