/*
 * Checks CarrierClient rules outside a normal session; each test builds clients through the helper
 * and shares one RecordingListener. The open and send guards run against a CarrierBoard, and the
 * default port is read from the transport. Framing runs against a bare ServerSocket that the test
 * drives byte by byte.
 */
package com.beltetia.mobile.android.carrier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collections;

import stubs.CarrierBoard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * J36, J37 and the TCP rules the jobs rest on: guards on open and send, the default port, frame
 * checksums and replies that arrive in pieces.
 */
@RunWith(RobolectricTestRunner.class)
public class CarrierClientRulesTest {
    private final RecordingListener listener = new RecordingListener();

    /**
     * Sets the type, version and address but does not open, so each test decides when openDevice
     * runs.
     */
    private CarrierClient client(CarrierType type, int version, String address) {
        CarrierClient client = new CarrierClient(RuntimeEnvironment.getApplication(), listener);
        client.setConnectionType(type);
        client.setProtocolVersion((byte) version);
        client.setDeviceAddress(address);
        return client;
    }

    @Test
    public void openAndSendGuards() throws Exception {
        // NONE cannot open; USB opens onto a NullTransport whose commands neither connect nor
        // produce a callback.
        assertFalse(client(CarrierType.NONE, 2, "").openDevice());

        CarrierClient usb = client(CarrierType.USB, 2, "");
        assertTrue(usb.openDevice());
        assertTrue(usb.connection instanceof NullTransport);
        usb.getEnrolledCount();
        assertFalse(usb.isConnected());
        assertNull(listener.events.poll());

        try (CarrierBoard board = new CarrierBoard()) {
            board.listen(0);
            CarrierClient tcp = client(CarrierType.TCP, 1, "127.0.0.1:" + board.getPort());
            assertTrue(tcp.openDevice());
            listener.await("onStateChanged:Connected");
            // A second open on a live connection is refused.
            assertFalse(tcp.openDevice());
            // Null and empty sends must be dropped, so the board logs only the REBOOT frame, whose
            // checksum 0xF9 is 0xFF - (0 + 0 + 6).
            tcp.sendData(null);
            tcp.sendData(new byte[0]);
            tcp.sendData(new byte[]{0, 0, 6, (byte) 0xF9, 'R', 'E', 'B', 'O', 'O', 'T'});
            // The sleep gives the board time to receive the frame before its log is read.
            Thread.sleep(300);
            assertEquals(Collections.singletonList("REBOOT"), board.rawCommands());
        }
    }

    @Test
    public void anAddressWithoutPortUses9001() throws Exception {
        // Only Connecting is awaited: no server listens here, and the test needs only the port the
        // transport was given.
        CarrierClient client = client(CarrierType.TCP, 1, "127.0.0.1");
        client.openDevice();
        listener.await("onStateChanged:Connecting");
        assertEquals(9001, ((PlainTcpClient) client.protocol.transport).port);
    }

    @Test
    public void framesCarryTheirChecksumAndRepliesAreReassembled() throws Exception {
        // A loopback socket with a backlog of 1; the test reads and writes the socket itself
        // instead of going through a board.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            CarrierClient client = client(CarrierType.TCP, 2, "127.0.0.1:" + server.getLocalPort());
            client.openDevice();
            try (Socket socket = server.accept()) {
                listener.await("onStateChanged:Connected");
                client.getEnrolledCount();
                InputStream in = socket.getInputStream();
                byte[] head = new byte[6];
                // In the request head, byte 0 is 1, byte 3 is 0xFF minus the sum of bytes 0 to 2,
                // and bytes 4 and 5 give a big-endian length that the command text must fill
                // exactly.
                assertEquals(6, in.readNBytes(head, 0, 6));
                assertEquals(1, head[0]);
                assertEquals((byte) (0xFF - (head[0] + head[1] + head[2])), head[3]);
                assertEquals("cMd-7001~", new String(in.readNBytes((head[4] << 8) | head[5])));

                OutputStream out = socket.getOutputStream();
                // The v2 reply 2,0,3,0xFA,0x90,0,5 arrives in three writes 100 ms apart that break
                // up both the header and the payload, so the client must buffer until the whole
                // frame is in; the count 5 proves it did.
                byte[][] pieces = {{2, 0}, {3, (byte) 0xFA, (byte) 0x90}, {0, 5}};
                for (byte[] piece : pieces) {
                    out.write(piece);
                    out.flush();
                    Thread.sleep(100);
                }
                assertEquals("onEnrolledCount:5", listener.await("onEnrolledCount"));
            }
        }
    }
}
