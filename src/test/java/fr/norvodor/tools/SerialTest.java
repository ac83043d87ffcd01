/*
 * Checks the three serial back ends against one exchange routine: a direct port opened on a named
 * pipe, a port handed back asynchronously by SerialFactory, and an FTDI port on a simulated USB
 * chip. Each must report 0 on open, echo the sent frame, mirror RTS on CTS and report closed
 * afterwards. Failing opens are checked first, with the codes each back end returns.
 */
package fr.norvodor.tools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import fr.norvodor.Bench;
import fr.norvodor.tools.cpcdirectserialcommunication.DirectSerialCommunication;
import fr.norvodor.tools.cpcdirectserialcommunication.SerialFactory;
import fr.norvodor.tools.cpcftdiserialcommunication.FtdiSerialCommunication;
import fr.norvodor.tools.serialcommunication.SerialCommunication;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Serial links: each port is looped back (a named pipe, or the FTDI stand-in's plug), so what it
 * sends comes back to it.
 */
@RunWith(RobolectricTestRunner.class)
public class SerialTest {

    @Rule
    public final TemporaryFolder mTmp = new TemporaryFolder();

    /**
     * Sends a six-byte frame (STX, "ping", ETX), expects the same bytes back within 1000 ms, then
     * relies on the loopback for CTS to follow RTS.
     */
    private static void exchange(SerialCommunication port, String name) {
        assertEquals(0, port.openCom(name, 115200));
        assertTrue(port.isOpened());
        byte[] data = {0x02, 'p', 'i', 'n', 'g', 0x03};
        assertEquals(data.length, port.sendCom(data, data.length));
        byte[] buf = new byte[32];
        int n = port.receiveCom(1000, buf.length, buf);
        // receiveCom returns the count read, so the buffer is trimmed to n before comparing.
        assertArrayEquals(data, Arrays.copyOf(buf, n));
        port.setRts(true);
        assertTrue(port.getCts());
        port.closeCom();
        assertFalse(port.isOpened());
    }

    @Test
    public void exchangesOverDirectPort() throws Exception {
        DirectSerialCommunication port = new DirectSerialCommunication();
        // A path that does not exist gives -4.
        assertEquals(-4, port.openCom(mTmp.getRoot() + "/missing", 9600));
        exchange(port, Bench.fifo(mTmp.getRoot()).getPath());
    }

    @Test
    public void exchangesThroughSerialService() throws Exception {
        AtomicReference<SerialCommunication> serial = new AtomicReference<>();
        // getInstance reports true at once, but the port arrives later through the callback; the
        // test waits until it is stored.
        assertTrue(SerialFactory.getInstance(Bench.app(), serial::set));
        Bench.await(() -> serial.get() != null);
        exchange(serial.get(), Bench.fifo(mTmp.getRoot()).getPath());
    }

    @Test
    public void exchangesOverFtdi() {
        // 0x0403 is FTDI's USB vendor id, so the chip is listed without extra ids.
        Bench.plugUsb(0x0403, 0xADA1, "FT230X Basic UART");
        FtdiSerialCommunication port = new FtdiSerialCommunication(Bench.app());
        // A description no plugged chip has gives -2.
        assertEquals(-2, port.openCom("no such device", 9600));
        assertTrue(Arrays.asList(port.listDevices()).contains("FT230X Basic UART"));
        // The port is opened here so the latency can be set; exchange opens it again by the same
        // name, and that second open must also give 0.
        assertEquals(0, port.openCom("FT230X Basic UART", 115200));
        assertTrue(port.setLatency((byte) 4));
        assertEquals(4, port.getLatency());
        exchange(port, "FT230X Basic UART");
    }
}
