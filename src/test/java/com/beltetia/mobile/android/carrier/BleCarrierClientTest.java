/*
 * Runs each CarrierClient scenario twice, once per protocol version, over a Robolectric Bluetooth
 * adapter whose device is served by a BlePeripheral built from a fresh CarrierBoard. The @Before
 * step opens the link and checks that notifications were switched on. Each test then calls client
 * methods and reads the results from the RecordingListener queue. notifyApp injects characteristic
 * changes straight into the client's GATT callback. This lets a test place a reply at a chosen
 * moment relative to the tasks still waiting on the main looper.
 */
package com.beltetia.mobile.android.carrier;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.UUID;

import stubs.BlePeripheral;
import stubs.CarrierBoard;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J34 and J35: CarrierClient over BLE v1 (BluetoothCarrier) and v2 (BleCarrierConnection)
 * against the BLE stand-in peripheral.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class BleCarrierClientTest {
    /**
     * Each row is passed to the constructor, so every test runs as v1 and as v2, and the name
     * pattern labels each run by its version.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "v{0}")
    public static Collection<Object[]> versions() {
        return Arrays.asList(new Object[][]{{1}, {2}});
    }

    private static final String ADDRESS = "00:11:22:33:AA:BB";
    private static final UUID READ = UUID.fromString("2b881002-b6a7-abad-6944-5ae72b88e357");
    private final int version;
    /**
     * JUnit builds a new instance for each test, so each test gets a new board and nothing it
     * stores, such as enrolled templates, carries over.
     */
    private final CarrierBoard board = new CarrierBoard();
    private final RecordingListener listener = new RecordingListener();
    private BluetoothDevice device;
    private CarrierClient client;

    public BleCarrierClientTest(int version) {
        this.version = version;
    }

    @Before
    public void open() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS);
        // The flag selects v1 behaviour; the test does not keep the instance.
        new BlePeripheral(board, version == 1, device);
        client = new CarrierClient(RuntimeEnvironment.getApplication(), listener);
        client.setConnectionType(CarrierType.BLE);
        client.setProtocolVersion((byte) version);
        client.setDeviceAddress(ADDRESS);
        assertTrue(client.openDevice());
        // await drops events that do not match, so waiting for Connecting before Connected also
        // checks their order: if they were reversed, the second wait would time out.
        listener.await("onStateChanged:Connecting");
        listener.await("onStateChanged:Connected");
        // 0x2902 is the standard Client Characteristic Configuration descriptor, so finding
        // ENABLE_NOTIFICATION_VALUE there shows that opening subscribed to notifications on the
        // READ characteristic.
        BluetoothGattDescriptor config = shadowOf(device).getBluetoothGatts().get(0)
                .getService(BlePeripheral.SERVICE)
                .getCharacteristic(READ)
                .getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, config.getValue());
    }

    @Test
    public void commandsAndNotifiedRepliesReachTheirCallbacks() throws Exception {
        client.enroll();
        assertEquals("onEnroll:true:1", listener.await("onEnroll"));
        client.getEnrolledCount();
        assertEquals("onEnrolledCount:1", listener.await("onEnrolledCount"));
        client.getFingerprint();
        // Only v2 returns fingerprint data here; 46080 is 180 × 256, the image size ActionBarTest
        // checks.
        if (version == 2) {
            assertEquals("onFingerprint:46080", listener.await("onFingerprint"));
        } else {
            // Over v1 these three calls must produce no callback at all: the sleep and a looper
            // idle give any reply time to arrive, and the queue must still be empty afterwards.
            client.readFile("a");
            client.readLockedFile("a");
            Thread.sleep(200);
            shadowOf(Looper.getMainLooper()).idle();
            assertNull(listener.events.poll());
        }
    }

    @Test
    public void aFileGoesOutWholeWithProgress() throws Exception {
        byte[] data = new byte[300];
        // Byte i holds i cut to a byte, so the values wrap after 255 and a misplaced chunk shows
        // up in the comparison.
        for (int i = 0; i < data.length; i++) data[i] = (byte) i;
        client.writeFile("f.bin", new Date(0), data);
        assertEquals("onProgress:100", listener.await("onProgress:100"));
        assertEquals("onFileWrite:true", listener.await("onFileWrite"));
        // The board stores 8 bytes ahead of the contents, so only the rest is compared with what
        // was sent.
        byte[] stored = board.files().get("f.bin");
        assertArrayEquals(data, Arrays.copyOfRange(stored, 8, stored.length));
        client.getDirectory();
        assertEquals("onDirectoryList:f.bin", listener.await("onDirectoryList"));
    }

    /** Hands the app's GATT callback a notification of value, as the peripheral does. */
    private void notifyApp(byte[] value) throws Exception {
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        // The field is looked up on the connection's runtime class, so the connection class of
        // each version must declare a field named gattCallback.
        Field field = client.connection.getClass().getDeclaredField("gattCallback");
        field.setAccessible(true);
        BluetoothGattCharacteristic read = gatt.getService(BlePeripheral.SERVICE).getCharacteristic(READ);
        // The value is set on the GATT's own characteristic before the callback runs, so the
        // callback sees it as the changed value.
        read.setValue(value);
        ((BluetoothGattCallback) field.get(client.connection)).onCharacteristicChanged(gatt, read);
    }

    @Test
    public void aNotificationDuringAWriteWaitsForItsCompletion() throws Exception {
        client.getEnrolledCount();
        // The main looper does not run between the command and the injection, so the injected
        // reply must stay undelivered until await runs the looper.
        Thread.sleep(200);
        // Both arrays carry the count 7; the v2 array is framed with checksum 0xFF - (2 + 0 + 3) =
        // 0xFA ahead of its three payload bytes.
        notifyApp(version == 1 ? new byte[]{(byte) 0x90, 0, 7} : new byte[]{2, 0, 3, (byte) 0xFA, (byte) 0x90, 0, 7});
        assertNull(listener.events.poll());
        // await runs the main looper, after which 7 must be the first count reported.
        assertEquals("onEnrolledCount:7", listener.await("onEnrolledCount"));
    }

    @Test
    public void notificationsDuringAFileTransferWaitForItsLastWrite() throws Exception {
        // Idling first empties the looper, so the wait that follows sees only the tasks the file
        // write posts.
        shadowOf(Looper.getMainLooper()).idle();
        client.writeFile("f.bin", new Date(0), new byte[300]);
        while (shadowOf(Looper.getMainLooper()).isIdle()) Thread.sleep(5);
        // The loop above waited until the transfer posted work; running exactly one task leaves
        // the rest of the transfer queued.
        shadowOf(Looper.getMainLooper()).runOneTask();
        // v2 splits one frame, with checksum 0xFF - (2 + 0 + 2) = 0xFB, across two notifications,
        // so reassembly is exercised in the middle of a transfer.
        byte[][] parts = version == 1 ? new byte[][]{{0x6A, (byte) 0x82}, {(byte) 0x90, 0}}
                : new byte[][]{{2, 0, 2, (byte) 0xFB, 0x6A}, {(byte) 0x82}};
        for (byte[] part : parts) notifyApp(part);
        // No write result may have been reported yet, because the transfer's remaining looper
        // tasks have not run.
        for (String event : listener.events) assertFalse(event.startsWith("onFileWrite"));
        // The injected bytes decide the outcome, so the reported result is false.
        assertEquals("onFileWrite:false", listener.await("onFileWrite"));
    }

    @Test
    public void aCommandLongerThanOneWriteGoesOutWhole() throws Exception {
        // A 200-character name makes the delete command longer than one write; the false reply
        // shows that the board received and answered the whole command.
        char[] name = new char[200];
        Arrays.fill(name, 'n');
        client.deleteFile(new String(name));
        assertEquals("onFileDelete:false", listener.await("onFileDelete"));
    }

    @Test
    public void closesAndOpensAgain() throws Exception {
        // After closing, an unusable address must make openDevice return false, and the client
        // must still open the real address afterwards.
        client.closeDevice();
        listener.await("onStateChanged:Disconnected");
        client.setDeviceAddress("not a device");
        assertFalse(client.openDevice());
        client.setDeviceAddress(ADDRESS);
        assertTrue(client.openDevice());
        listener.await("onStateChanged:Connected");
        client.getEnrolledCount();
        // The count is 0 because this test's fresh board has nothing enrolled.
        assertEquals("onEnrolledCount:0", listener.await("onEnrolledCount"));
    }
}
