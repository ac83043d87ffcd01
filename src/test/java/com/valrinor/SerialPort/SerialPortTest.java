/*
 * Checks that SerialPort under Robolectric returns sent bytes to its event listener over both port
 * kinds. rs232CarriesBytes connects to a mkfifo file through DirectSerialCommunication.
 * usbCarriesBytes registers a USB device with the shadow UsbManager and answers the permission
 * request by broadcast. Both tests go through exchange, and tearDown removes the listener that
 * exchange adds.
 */
package com.valrinor.SerialPort;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import com.valrinor.RFIDLibrary.CAENRFIDPort;

import fr.norvodor.tools.cpcdirectserialcommunication.DirectSerialCommunication;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Both links end in a loopback: a named pipe as the RS232 line, the D2xx stand-in's chip on USB.
 */
@RunWith(RobolectricTestRunner.class)
public class SerialPortTest {
    @Rule
    public TemporaryFolder mTmp = new TemporaryFolder();

    private final Context mCtx = RuntimeEnvironment.getApplication();
    private final BlockingQueue<byte[]> mData = new LinkedBlockingQueue<>();
    /**
     * Queues the data of each event so exchange can wait on it with a timeout.
     */
    private final SerialPortEventListener mListener = evt -> mData.add(evt.getData());
    private SerialPort mPort;

    @After
    public void tearDown() {
        // Removes the listener that exchange added, so it does not outlive the test.
        mPort.removeEventListener(mListener);
    }

    @Test
    public void rs232CarriesBytes() throws Exception {
        File tty = new File(mTmp.getRoot(), "ttyS1");
        // mkfifo must exist on the host and exit with 0; otherwise the test fails here before any
        // port is made.
        assertEquals(0, new ProcessBuilder("mkfifo", tty.getPath()).start().waitFor());
        mPort = new SerialPort(mCtx, CAENRFIDPort.CAENRFID_RS232);
        mPort.setSerial(new DirectSerialCommunication());
        exchange(tty.getPath());
    }

    @Test
    public void usbCarriesBytes() throws Exception {
        UsbDevice chip = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x0403, 24577, 0, 0, 0, "FTDI",
                "RFID reader", "1.0", new UsbConfiguration[0], "A1", false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "A1";
                    }
                });
        // The second argument grants the permission for the device in the shadow manager.
        shadowOf((UsbManager) mCtx.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(chip, true);
        mPort = new SerialPort(mCtx, CAENRFIDPort.CAENRFID_USB);
        // The user grants the permission the port asked for
        mCtx.sendBroadcast(new Intent("fr.norvodor.tests.USB_PERMISSION").putExtra("device", chip)
                .putExtra("permission", true));
        // Runs the main looper so the permission broadcast reaches its receiver before the test
        // goes on.
        shadowOf(Looper.getMainLooper()).idle();
        // A name that no plugged chip has is refused, and the port can still connect after it
        assertThrows(Exception.class, () -> mPort.connect("no such reader", 115200));
        // Connects by the first name that getAvailablePort reports, which here is the only chip
        // registered.
        exchange(mPort.getAvailablePort()[0]);
    }

    private void exchange(String name) throws Exception {
        mPort.addEventListener(mListener);
        mPort.connect(name, 115200);
        // The three bytes sent must come back unchanged as one event within 5 s. A null poll fails
        // assertArrayEquals.
        mPort.sendData(new byte[] {0x02, 0x10, 0x7F});
        assertArrayEquals(new byte[] {0x02, 0x10, 0x7F}, mData.poll(5, TimeUnit.SECONDS));
        mPort.close();
    }
}
