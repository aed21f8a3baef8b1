/*
 * Stand-in for the carrier board over BLE, a device that is not rebuilt here. It plays the GATT
 * peripheral through Robolectric's Bluetooth shadows (Robolectric is the app's host here): it
 * answers the app's connectGatt with the carrier service, feeds every write to CarrierBoard's
 * logic and notifies each reply on the read characteristic (v1: one whole reply a notification;
 * v2: type 2/3 frames cut into notifications). It also advertises the service to the app's scan.
 * Compiled with the tests, which are where Robolectric runs.
 */
package stubs;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothStatusCodes;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;

import static org.robolectric.Shadows.shadowOf;

public class BlePeripheral {
    public static final UUID SERVICE = uuid(0);
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /** Bytes a v2 notification carries at the most. */
    private static final int NOTIFICATION_SIZE = 244;

    private final CarrierBoard board;
    private final boolean version1;
    private final BluetoothDevice device;

    public BlePeripheral(CarrierBoard board, boolean version1, BluetoothDevice device) {
        this.board = board;
        this.version1 = version1;
        this.device = device;
        shadowOf(device).setGattConnectionInterceptor(this::connect);
    }

    private static UUID uuid(int n) {
        return UUID.fromString("2b88100" + n + "-b6a7-abad-6944-5ae72b88e357");
    }

    /** Makes the app's next scan find this device advertising the carrier service. */
    public void advertise(BluetoothLeScanner scanner, int rssi) {
        ByteBuffer uuid = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
        uuid.putLong(SERVICE.getLeastSignificantBits()).putLong(SERVICE.getMostSignificantBits());
        byte[] adv = CarrierBoard.concat(new byte[]{2, 1, 6, 17, 7}, uuid.array());
        shadowOf(scanner).addScanResult(new ScanResult(device, ScanRecord.parseFromBytes(adv), rssi, 0L));
    }

    private void connect(BluetoothGatt gatt) {
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic read = new BluetoothGattCharacteristic(uuid(2),
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ);
        read.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(new BluetoothGattCharacteristic(uuid(1),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        service.addCharacteristic(read);
        for (int n = 3; n <= 5; n++) {
            service.addCharacteristic(new BluetoothGattCharacteristic(uuid(n),
                    BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ));
        }
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).allowCharacteristicNotification(read);

        Writes writes = new Writes();
        Handler main = new Handler(Looper.getMainLooper());
        BluetoothGattCallback app = shadowOf(gatt).getGattCallback();
        Thread serving = new Thread(() -> {
            try {
                board.serve(writes, version1, (mode, reply) -> {
                    byte[] bytes = CarrierBoard.encode(mode, reply);
                    // A v1 reply is sent as a single notification however long it is, whereas over
                    // a real GATT link a notification carries at most the ATT MTU less three
                    // bytes; longer v1 replies therefore arrive here whole where a real link could
                    // not send them that way.
                    int step = version1 ? Math.max(1, bytes.length) : NOTIFICATION_SIZE;
                    for (int offset = 0; offset < bytes.length; offset += step) {
                        byte[] part = Arrays.copyOfRange(bytes, offset, Math.min(bytes.length, offset + step));
                        main.post(() -> {
                            read.setValue(part);
                            app.onCharacteristicChanged(gatt, read);
                        });
                    }
                });
            } catch (IOException ignored) {
            }
        });
        serving.setDaemon(true);
        serving.start();

        shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                if (newState == BluetoothProfile.STATE_DISCONNECTED) serving.interrupt();
                app.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
                app.onDescriptorWrite(g, descriptor, status);
            }

            @Override
            public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
                app.onMtuChanged(g, mtu, status);
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                app.onCharacteristicRead(g, c, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                // A GATT stack reports the completion after the write call has returned, and
                // before the peripheral's answer to what was written. Until then it turns other
                // writes down as busy.
                byte[] value = c.getValue();
                shadowOf(g).setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_GATT_WRITE_REQUEST_BUSY);
                main.post(() -> {
                    shadowOf(g).setWriteCharacteristicResult(BluetoothStatusCodes.SUCCESS);
                    app.onCharacteristicWrite(g, c, status);
                });
                writes.add(value);
            }
        });
        main.post(() -> shadowOf(gatt).notifyConnection(device.getAddress()));
    }

    /** The app's writes, read in order by the board's command parser. */
    private static class Writes extends InputStream {
        private final LinkedBlockingQueue<byte[]> queue = new LinkedBlockingQueue<>();
        private byte[] current = new byte[0];
        private int position;

        void add(byte[] bytes) {
            queue.add(bytes.clone());
        }

        @Override
        public int read() {
            while (position >= current.length) {
                try {
                    current = queue.take();
                    position = 0;
                } catch (InterruptedException e) {
                    return -1;
                }
            }
            return current[position++] & 0xFF;
        }
    }
}
