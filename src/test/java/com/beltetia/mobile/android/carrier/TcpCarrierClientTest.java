/*
 * Runs the same CarrierClient sessions twice, once per protocol version, against a CarrierBoard on
 * a loopback port. @Before starts the board, opens the client and waits for Connecting and then
 * Connected; @After closes only the board. Each test calls client methods in sequence and awaits
 * each callback, so every step sees the board state left by the steps before it.
 */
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
        // Port 0 lets the board pick a free port, which getPort then supplies for the address.
        board.listen(0);
        Context context = RuntimeEnvironment.getApplication();
        client = new CarrierClient(context, listener);
        client.setConnectionType(CarrierType.TCP);
        client.setProtocolVersion((byte) version);
        client.setDeviceAddress("127.0.0.1:" + board.getPort());
        assertTrue(client.openDevice());
        // Order matters: await drops unmatched events, so if Connected arrived first, the
        // Connecting wait would consume it and the second wait would time out.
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
        // Board state builds up through the test: the count starts at 0, enroll gives id 1, verify
        // matches it, and the count becomes 1; after deenrollAll, verify fails with id 0.
        client.getEnrolledCount();
        assertEquals("onEnrolledCount:0", listener.await("onEnrolledCount"));
        client.enroll();
        assertEquals("onEnroll:true:1", listener.await("onEnroll"));
        client.verify();
        assertEquals("onVerify:true:1", listener.await("onVerify"));
        client.getEnrolledCount();
        assertEquals("onEnrolledCount:1", listener.await("onEnrolledCount"));
        client.deenrollAll();
        assertEquals("onDeenroll:true", listener.await("onDeenroll"));
        client.verify();
        assertEquals("onVerify:false:0", listener.await("onVerify"));
        client.getRandomNumber();
        // 16 hex characters means 8 random bytes.
        assertEquals(16, listener.await("onRandomNumber").length() - "onRandomNumber:".length());
        client.getVStatus();
        // getVStatus passes the raw reply through onDataReceived.
        assertEquals("onDataReceived:90000000", listener.await("onDataReceived"));
        client.getFingerprint();
        assertEquals("onFingerprint:46080", listener.await("onFingerprint"));
        client.closeDevice();
        listener.await("onStateChanged:Disconnected");
    }

    @Test
    public void filesAreWrittenListedReadAndDeleted() throws Exception {
        byte[] data = new byte[5000];
        Arrays.fill(data, (byte) 7);
        client.writeFile("a.txt", new Date(0), data);
        // await discards earlier events, so a progress of 100 must be reported before the write
        // result.
        assertEquals("onProgress:100", listener.await("onProgress:100"));
        assertEquals("onFileWrite:true", listener.await("onFileWrite"));
        // The locked write takes a password and the current date; the directory then lists both
        // files in the order they were written.
        client.writeLockedFile("b.bin", "MyPassword", new Date(), new byte[]{1, 2, 3});
        assertEquals("onFileWrite:true", listener.await("onFileWrite"));
        client.getDirectory();
        assertEquals("onDirectoryList:a.txt,b.bin", listener.await("onDirectoryList"));
        client.readLockedFile("b.bin");
        String read = listener.await("onFileRead");
        assertTrue(read.endsWith("010203"));
        // The read returns 8 bytes before the 3 that were written, which is 11 bytes or 22 hex
        // characters, ending in 010203.
        assertEquals(8 + 3, (read.length() - "onFileRead:".length()) / 2);
        client.deleteFile("b.bin");
        assertEquals("onFileDelete:true", listener.await("onFileDelete"));
        // Deleting the same name again fails because the file is already gone.
        client.deleteFile("b.bin");
        assertEquals("onFileDelete:false", listener.await("onFileDelete"));
    }

    @Test
    public void aLargeDownloadReportsReceiveProgress() throws Exception {
        byte[] data = new byte[100000];
        client.writeFile("big", new Date(), data);
        listener.await("onFileWrite:true");
        // Clearing drops the write's own progress events, so the next progress match belongs to
        // the read.
        listener.events.clear();
        client.readFile("big");
        String progress = listener.await("onProgress");
        // The first read progress must be something other than 100, which shows that progress is
        // reported while data is still arriving.
        assertTrue(!progress.equals("onProgress:100"));
        // 2 × (8 + 100000) = 200016 hex characters: the 8 leading bytes plus every byte written.
        assertEquals(2 * (8 + 100000), listener.await("onFileRead").length() - "onFileRead:".length());
    }
}
