/*
 * Tests CAENRFIDReceiver as a TCP server: the test plays the reader on loopback, writes hand-built
 * event packets and checks the tag events its listener gets. One test goes through a packet with a
 * non-zero result, a reset link and a plain disconnect before KillServer. The other test kills the
 * server before any reader connects. Both tests end by checking the port stops accepting
 * connections.
 */
package com.valrinor.RFIDLibrary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.SocketException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class CAENRFIDReceiverTest {

    @Test
    public void tagEventsArriveUntilKillServer() throws Exception {
        int port = freePort();
        CAENRFIDReceiver receiver = new CAENRFIDReceiver(port);
        BlockingQueue<CAENRFIDEvent> events = new LinkedBlockingQueue<>();
        // The listener queues each event so the test thread can wait on it with a timeout.
        receiver.addCAENRFIDEventListener(events::add);
        try (Socket reader = connect(port)) {
            // A packet whose result is not 0 fires nothing, so the first event is the second packet
            reader.getOutputStream().write(packet(104, "TAG-0009"));
            reader.getOutputStream().write(packet(0, "TAG-0001", "TAG-0002"));
            // Waits up to 5 s. A missing event makes poll return null, and the getData call then
            // fails the test.
            ArrayList<CAENRFIDNotify> tags = events.poll(5, TimeUnit.SECONDS).getData();
            assertEquals(2, tags.size());
            for (int i = 0; i < 2; i++) {
                assertArrayEquals(("TAG-000" + (i + 1)).getBytes(), tags.get(i).getTagID());
                assertEquals("Source_0", tags.get(i).getTagSource());
                assertEquals(CAENRFIDTagEventType.TAG_OBSERVED, tags.get(i).getTagEventType());
            }
        }
        // The reader resets the link and comes back
        Socket reset = connect(port);
        // Linger on with a timeout of 0 makes close send a reset instead of a normal end, so the
        // receiver must accept again after a reset.
        reset.setSoLinger(true, 0);
        reset.close();
        // The reader drops the link and comes back
        try (Socket reader = connect(port)) {
            reader.getOutputStream().write(packet(0, "TAG-0003"));
            CAENRFIDEvent evt = events.poll(5, TimeUnit.SECONDS);
            assertNotNull(evt);
            assertArrayEquals("TAG-0003".getBytes(), evt.getData().get(0).getTagID());
            receiver.KillServer();
        }
        awaitClosed(port);
    }

    @Test
    public void killServerBeforeAnyReader() throws Exception {
        int port = freePort();
        new CAENRFIDReceiver(port).KillServer();
        awaitClosed(port);
    }

    /**
     * An event packet: header, report-buffer command, per tag its timestamp, length, ID, source and
     * event type (3: observed), then the result.
     */
    private static byte[] packet(int result, String... ids) {
        // Header fields, with the length slot at offset 8 left 0 until the size is known.
        ByteBuffer b = ByteBuffer.allocate(512).putShort((short) 1).putShort((short) 0).putInt(21336)
                .putShort((short) 0);
        avp(b, 1, new byte[] {0, 117});
        for (String id : ids) {
            avp(b, 16, new byte[8]);
            avp(b, 15, new byte[] {0, (byte) id.length()});
            avp(b, 17, id.getBytes());
            avp(b, 251, "Source_0\0".getBytes());
            avp(b, 14, new byte[] {0, 0, 0, 3});
        }
        avp(b, 2, new byte[] {0, (byte) result});
        // An absolute put at offset 8 writes the total packet length. For a packet without tags,
        // 10 header bytes plus the 8-byte command AVP and the 8-byte result AVP give 26.
        b.putShort(8, (short) b.position());
        return Arrays.copyOf(b.array(), b.position());
    }

    private static void avp(ByteBuffer b, int type, byte[] value) {
        // Each AVP is a 2-byte zero, a 2-byte length counting its 6 header bytes plus the value, a
        // 2-byte type, then the value. An 8-byte ID gives a length of 14.
        b.putShort((short) 0).putShort((short) (6 + value.length)).putShort((short) type).put(value);
    }

    private static int freePort() throws IOException {
        // Port 0 lets the system choose a port. The socket closes at once, leaving the number free
        // for the receiver to bind.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return s.getLocalPort();
        }
    }

    /** Connects once the receiver's thread listens. */
    private static Socket connect(int port) throws Exception {
        // Retries refused connections every 100 ms and rethrows after 51 tries, about 5 s.
        for (int i = 0; ; i++) {
            try {
                return new Socket(InetAddress.getLoopbackAddress(), port);
            } catch (ConnectException e) {
                if (i == 50) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
    }

    private static void awaitClosed(int port) throws Exception {
        for (int i = 0; i < 50; i++) {
            try {
                // A connection that succeeds means the port still listens, so the loop sleeps and
                // tries again, 50 times at most.
                new Socket(InetAddress.getLoopbackAddress(), port).close();
                Thread.sleep(100);
            } catch (SocketException e) { // refused, or reset while the port closes
                return;
            }
        }
        throw new AssertionError("still listening on " + port);
    }
}
