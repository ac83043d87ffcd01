package fr.norvodor;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.function.BooleanSupplier;

/**
 * What Android and the hardware around the framework do on a device, for the tests: services that
 * were started run, bound ones are really bound (robolectric.bindRealServices), USB devices get
 * plugged, and named pipes stand for serial lines.
 */
public final class Bench {

    static {
        System.setProperty("robolectric.bindRealServices", "true");
    }

    private Bench() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the services started so far (the stand-ins' onStartCommand), then the main looper */
    public static void runStartedServices() throws ClassNotFoundException {
        for (Intent i; (i = shadowOf(app()).getNextStartedService()) != null; ) {
            if (i.getComponent() != null) {
                Robolectric.buildService(Class.forName(i.getComponent().getClassName()).asSubclass(Service.class), i)
                        .create().startCommand(0, 1);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Plugs a USB device that the app may use */
    public static void plugUsb(int vid, int pid, String product) {
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/" + pid, vid, pid, 0, 0, 0, "maker", product,
                "1.0", new UsbConfiguration[0], "1", false, false, false, false, false).build(new IUsbSerialReader.Default());
        shadowOf((UsbManager) app().getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
    }

    /** Runs the main looper until the condition holds (at most 5 s) */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** A named pipe in dir: opened by a serial port, it carries the bytes the port writes back to it */
    public static File fifo(File dir) throws Exception {
        File fifo = new File(dir, "ttyFIFO");
        assertTrue(new ProcessBuilder("mkfifo", fifo.getPath()).start().waitFor() == 0);
        return fifo;
    }
}
