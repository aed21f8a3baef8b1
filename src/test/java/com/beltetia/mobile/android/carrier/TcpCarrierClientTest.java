package com.beltetia.mobile.android.carrier;

import android.content.Context;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collection;
import java.util.Date;

import stubs.CarrierBoard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * J32 and J33: CarrierClient over TCP v1 (PlainTcpClient) and v2 (FramedTcpClient) against the
 * board stand-in, opened as MainActivity opens it.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class TcpCarrierClientTest {
    @ParameterizedRobolectricTestRunner.Parameters(name = "v{0}")
    public static Collection<Object[]> versions() {
        return Arrays.asList(new Object[][]{{1}, {2}});
    }

    private final int version;
    private final CarrierBoard board = new CarrierBoard();
    private final RecordingListener listener = new RecordingListener();
    private CarrierClient client;

    public TcpCarrierClientTest(int version) {
        this.version = version;
    }

    @Before
    public void open() throws Exception {
        board.listen(0);
        Context context = RuntimeEnvironment.getApplication();
        client = new CarrierClient(context, listener);
        client.setConnectionType(CarrierType.TCP);
        client.setProtocolVersion((byte) version);
        client.setDeviceAddress("127.0.0.1:" + board.getPort());
        assertTrue(client.openDevice());
        listener.await("onStateChanged:Connecting");
        listener.await("onStateChanged:Connected");
        assertTrue(client.isConnected());
    }

    @After
    public void close() throws Exception {
        board.close();
    }

    @Test
    public void templateCommandsReachTheirCallbacks() throws Exception {
        client.getEnrolledCount();
        assertEquals("notifyProgress:0", listener.await("notifyProgress"));
        client.enroll();
        assertEquals("onResult:true:1", listener.await("onResult"));
        client.verify();
        assertEquals("onResponse:true:1", listener.await("onResponse"));
        client.getEnrolledCount();
        assertEquals("notifyProgress:1", listener.await("notifyProgress"));
        client.deenrollAll();
        assertEquals("onEnabledChanged:true", listener.await("onEnabledChanged"));
        client.verify();
        assertEquals("onResponse:false:0", listener.await("onResponse"));
        client.getRandomNumber();
        assertEquals(16, listener.await("onPayloadReceived").length() - "onPayloadReceived:".length());
        client.getVStatus();
        assertEquals("onDataReceived:90000000", listener.await("onDataReceived"));
        client.getFingerprint();
        assertEquals("onCommandReceived:46080", listener.await("onCommandReceived"));
        client.closeDevice();
        listener.await("onStateChanged:Disconnected");
    }

    @Test
    public void filesAreWrittenListedReadAndDeleted() throws Exception {
        byte[] data = new byte[5000];
        Arrays.fill(data, (byte) 7);
        client.writeFile("a.txt", new Date(0), data);
        assertEquals("onRetryCount:100", listener.await("onRetryCount:100"));
        assertEquals("onBusyChanged:true", listener.await("onBusyChanged"));
        client.writeLockedFile("b.bin", "MyPassword", new Date(), new byte[]{1, 2, 3});
        assertEquals("onBusyChanged:true", listener.await("onBusyChanged"));
        client.getDirectory();
        assertEquals("onAddressesReceived:a.txt,b.bin", listener.await("onAddressesReceived"));
        client.readLockedFile("b.bin");
        String read = listener.await("onRawDataReceived");
        assertTrue(read.endsWith("010203"));
        assertEquals(8 + 3, (read.length() - "onRawDataReceived:".length()) / 2);
        client.deleteFile("b.bin");
        assertEquals("onConnectionChanged:true", listener.await("onConnectionChanged"));
        client.deleteFile("b.bin");
        assertEquals("onConnectionChanged:false", listener.await("onConnectionChanged"));
    }

    @Test
    public void aLargeDownloadReportsReceiveProgress() throws Exception {
        byte[] data = new byte[100000];
        client.writeFile("big", new Date(), data);
        listener.await("onBusyChanged:true");
        listener.events.clear();
        client.readFile("big");
        String progress = listener.await("onRetryCount");
        assertTrue(!progress.equals("onRetryCount:100"));
        assertEquals(2 * (8 + 100000), listener.await("onRawDataReceived").length() - "onRawDataReceived:".length());
    }
}
