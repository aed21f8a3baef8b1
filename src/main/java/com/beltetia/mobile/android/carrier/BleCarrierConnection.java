/*
 * Talks to a Bluetooth LE peripheral through one GATT service. connect() gets the adapter and
 * opens GATT. The callback then discovers services, keeps the matching characteristics and enables
 * notifications on the read characteristic; only a successful descriptor write moves the state to
 * Connected. Outgoing commands become a text-prefixed byte string, cut into chunks that
 * sendPayload wraps in a four-byte header; writeData sends them one write at a time, guarded by
 * awaitingWriteCompletion. Incoming notifications go through bufferIncoming, which cuts the stream
 * into typed frames, and handleFrame, which gathers one payload for the listener; notifications
 * that arrive during an outstanding write are held and replayed once it completes.
 */
package com.beltetia.mobile.android.carrier;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

class BleCarrierConnection extends CarrierBase {

    private final static String LOG_TAG = "BleCarrierConnection";
    /**
     * Standard Client Characteristic Configuration descriptor; writing ENABLE_NOTIFICATION_VALUE
     * to it in enableNotification turns notifications on at the peripheral.
     */
    private final static UUID CLIENT_CONFIG_UUID = UUID
            .fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * The one service whose characteristics onServicesDiscovered keeps; the characteristic UUIDs
     * below are matched only inside it.
     */
    private final static UUID SERVICE_UUID = UUID
            .fromString("2b881000-b6a7-abad-6944-5ae72b88e357");
    private final static UUID WRITE_CHARACTERISTIC_UUID = UUID
            .fromString("2b881001-b6a7-abad-6944-5ae72b88e357");
    private final static UUID READ_CHARACTERISTIC_UUID = UUID
            .fromString("2b881002-b6a7-abad-6944-5ae72b88e357");
    private final static UUID STATUS_CHARACTERISTIC_UUID = UUID
            .fromString("2b881005-b6a7-abad-6944-5ae72b88e357");
    private final static UUID READ_EXT_CHARACTERISTIC_UUID = UUID
            .fromString("2b881004-b6a7-abad-6944-5ae72b88e357");
    private final static UUID WRITE_EXT_CHARACTERISTIC_UUID = UUID
            .fromString("2b881003-b6a7-abad-6944-5ae72b88e357");
    private BluetoothManager bluetoothManager;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Address of the last connectGatt call; connect(String) reuses bluetoothGatt only when asked
     * for this same address.
     */
    private String deviceAddress;
    private BluetoothGatt bluetoothGatt;

    /**
     * Receive-side assembly state: expected payload size, bytes filled so far and the buffer. A
     * payloadLength of 0 means no payload has started; sendCommand, sendCommandWithPayload and
     * sendData reset all three before sending.
     */
    protected int payloadLength = 0;
    protected int payloadOffset = 0;
    protected byte[] payload = null;

    /**
     * Bytes from earlier notifications that don't yet form a whole frame; bufferIncoming puts them
     * in front of the next chunk.
     */
    private byte[] pendingRxBytes = null;
    private byte[] spareBuffer = null;
    /**
     * Outgoing file-transfer queue: the header sent after the command frame, then the data sent
     * from queuedOffset in 128-byte slices, each step started by a successful
     * onCharacteristicWrite.
     */
    private byte[] queuedHeader = null;
    private byte[] queuedData = null;
    private int queuedOffset = 0;
    private int queuedLength = 0;
    /**
     * True during sendCommandWithPayload; sendCommand clears it so that write completions don't
     * pull more from the queue.
     */
    private boolean fileTransferActive = false;
    private BluetoothGattCharacteristic writeCharacteristic= null;
    private BluetoothGattCharacteristic readCharacteristic= null;
    private BluetoothGattCharacteristic statusCharacteristic= null;
    private BluetoothGattCharacteristic writeExtCharacteristic= null;
    private BluetoothGattCharacteristic readExtCharacteristic= null;
    /**
     * Set by writeData before a write and cleared in onCharacteristicWrite; volatile because the
     * sendCommand thread polls it while GATT callbacks change it on another thread.
     */
    volatile boolean awaitingWriteCompletion = false;
    /**
     * Characteristic of the latest held-back notification; during replay its value is set to each
     * entry of pendingValues in turn.
     */
    BluetoothGattCharacteristic pendingCharacteristic = null;
    /** The values of the notifications held back while a write is in flight, in arrival order. */
    final List<byte[]> pendingValues = new ArrayList<>();

    /**
     * Logs bond-state changes and unregisters itself once bonded; close() also unregisters it and
     * tolerates it already being gone.
     */
    private final BroadcastReceiver bondStateReceiver = new BroadcastReceiver() {
                
        @Override
        public void onReceive(Context context, Intent intent) {
            
            final String action = intent.getAction();
            if (action.equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED)) {
                final int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);
                
                switch(bondState) {
                case BluetoothDevice.BOND_NONE:
                    Log.d(LOG_TAG, "onReceive:BOND_NONE");
                    break;
                case BluetoothDevice.BOND_BONDING:
                    Log.d(LOG_TAG, "onReceive:BONDING");
                    break;
                case BluetoothDevice.BOND_BONDED:
                    Log.d(LOG_TAG, "onReceive:BOND_BONDED");
                    BleCarrierConnection.this.context.unregisterReceiver(BleCarrierConnection.this.bondStateReceiver);
                    break;
                }
            }
        }
    };

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

        // Starts a GATT read of the characteristic, then feeds its current value to the frame
        // parser; used for both live and replayed notifications.
        private void handleCharacteristicChanged(
                BluetoothGattCharacteristic characteristic) {

            Log.d(LOG_TAG,
                    "onCharacteristicChanged:" + characteristic.toString());
            readCharacteristic(characteristic);
            processCharacteristicValue(characteristic);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                BluetoothGattCharacteristic characteristic) {

            Log.d(LOG_TAG,
                    "onCharacteristicChanged:" + characteristic.toString());
            // While a write is outstanding the value is queued rather than parsed, and
            // onCharacteristicWrite replays it afterward in arrival order.
            if (awaitingWriteCompletion) {
                pendingCharacteristic = characteristic;
                pendingValues.add(characteristic.getValue());
                return;
            }

            handleCharacteristicChanged(characteristic);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                BluetoothGattCharacteristic characteristic, int status) {

            Log.d(LOG_TAG, "onCharacteristicRead:status=" + status);
            // The outcome is only logged; nothing here parses the value returned by the read.
            if (BluetoothGatt.GATT_SUCCESS == status) {
                Log.d(LOG_TAG, "onCharacteristicRead:status= SUCCESS");
            } else if ((BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION == status)
                    || (BluetoothGatt.GATT_INSUFFICIENT_ENCRYPTION == status)) {
                Log.d(LOG_TAG, "onCharacteristicRead:status= INSUFFICIENT");
            } else {
                Log.d(LOG_TAG, "onCharacteristicRead:status= FAIL");
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,
                BluetoothGattCharacteristic characteristic, int status) {

            Log.d(LOG_TAG, "onCharacteristicWrite:status=" + status);
            // Cleared before the next chunk below sets it again, so notifications stay held back
            // while that chunk is in flight.
            awaitingWriteCompletion = false;

            // A failed write or a plain command ends the chain here. Otherwise the queued header
            // goes first, then the data slices, one per completed write.
            if (status == BluetoothGatt.GATT_SUCCESS && fileTransferActive) {

                byte[] temp;
                int localLength;
                // The header is cleared after sending, so the next completion moves on to the
                // data. It goes out without the extra length field of a first frame.
                if (queuedHeader != null) {
                    temp = queuedHeader.clone();
                    sendPayload(false, temp);
                    queuedHeader = null;
                } else if (queuedData != null) {

                    int length = queuedData.length;
                    // Once queuedOffset reaches the data length nothing more is sent and the chain
                    // stops, though fileTransferActive stays set.
                    if (length > queuedOffset) {

                        // Slices hold at most 128 bytes. For 300 data bytes the slices are 128,
                        // 128 and 44, with progress reported as 0 and 42, then 42 and 85, then
                        // 100.
                        int max = 128;
                        localLength = (length - queuedOffset);
                        if (localLength > max) {
                            localLength = max;
                            if (listener != null) {
                                listener.onPercentComplete(queuedOffset * 100
                                        / length);
                            }
                        }

                        temp = new byte[localLength];
                        System.arraycopy(queuedData, queuedOffset, temp,
                                0, localLength);
                        sendPayload(false, temp);
                        queuedOffset = queuedOffset + localLength;
                        if (listener != null) {
                            listener.onPercentComplete(queuedOffset * 100
                                    / length);
                        }
                    }
                }
            }

            // Held-back notifications are replayed only when no new write was started above, or it
            // was refused; otherwise they wait for that write's completion.
            if (!awaitingWriteCompletion && pendingCharacteristic != null) {

                BluetoothGattCharacteristic local = pendingCharacteristic;
                pendingCharacteristic = null;
                // The list is copied and emptied before replay, so values queued during the replay
                // go into the emptied list rather than the one being iterated. All values go
                // through the last held characteristic.
                List<byte[]> values = new ArrayList<>(pendingValues);
                pendingValues.clear();
                for (byte[] value : values) {
                    local.setValue(value);
                    handleCharacteristicChanged(local);
                }
            }
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status,
                int newState) {

            Log.d(LOG_TAG, "onConnectionStateChange:status=" + status
                    + ",newState=" + newState);
            if (newState == BluetoothProfile.STATE_CONNECTED) {

                Log.d(LOG_TAG, "onConnectionStateChange:STATE_CONNECTED ");
                Log.i(LOG_TAG, "Connected to GATT server.");
                // discoverServices starts the chain through onServicesDiscovered and
                // onDescriptorWrite that ends in Connected.
                Log.i(LOG_TAG, "Attempting to start service discovery:"
                        + bluetoothGatt.discoverServices());

                // The receiver is registered on every connection; it unregisters itself on
                // BOND_BONDED, and otherwise close() unregisters it.
                IntentFilter filter = new IntentFilter(
                        BluetoothDevice.ACTION_BOND_STATE_CHANGED);
                context.registerReceiver(bondStateReceiver, filter);

                // Only logs the bond state; no bond is requested here.
                if (bluetoothGatt.getDevice().getBondState() != BluetoothDevice.BOND_BONDED) {
                    Log.i(LOG_TAG, "Initiating Bond Request...");
                } else {
                    Log.i(LOG_TAG, "Already BONDED");
                }

            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {

                Log.d(LOG_TAG, "onConnectionStateChange:STATE_DISCONNECTED");
                Log.i(LOG_TAG, "Disconnected from GATT server.");
                // close() releases the GATT object and reports Disconnected; after disconnectGatt
                // it returns early because bluetoothGatt is already null.
                close();
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor,
                int status) {

            Log.i(LOG_TAG, "onDescriptorWrite status=0x" + String.format("%02X", status));
            // Success of the notification-enable descriptor write is the point where the
            // connection counts as Connected, which sendPayload and writeData require. The MTU of
            // 500 is only requested; onMtuChanged logs the result, and chunk sizes here stay
            // fixed.
            if(status == BluetoothGatt.GATT_SUCCESS)
            {
                setState(ConnectionState.Connected);
                gatt.requestMtu(500);
            }
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status)
        {
            super.onMtuChanged(gatt, mtu, status);
            Log.d(LOG_TAG, "onMtuChanged: " + mtu);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            Log.d(LOG_TAG, "onServicesDiscovered");
            if (status == BluetoothGatt.GATT_SUCCESS) {
                List<BluetoothGattService> list = getServices();
                for (BluetoothGattService service : list) {
                    // Only characteristics inside the matching service are kept. Notifications are
                    // enabled only on the read characteristic, and that descriptor write leads to
                    // onDescriptorWrite.
                    if (service.getUuid().compareTo(SERVICE_UUID) == 0) {
                        Log.d(LOG_TAG, "Beltetia Service Found");
                        List<BluetoothGattCharacteristic> chars = service.getCharacteristics();
                        for (BluetoothGattCharacteristic c : chars) {
                            if (c.getUuid().compareTo(READ_CHARACTERISTIC_UUID) == 0) {
                                readCharacteristic = c;
                                Log.d(LOG_TAG, "CarrierReadCharacteristic Found");
                                enableNotification(c, true);
                            } else if (c.getUuid().compareTo(WRITE_CHARACTERISTIC_UUID) == 0) {

                                writeCharacteristic = c;
                                Log.d(LOG_TAG, "CarrierWriteCharacteristic Found");
                            } else if (c.getUuid().compareTo(WRITE_EXT_CHARACTERISTIC_UUID) == 0) {

                                writeExtCharacteristic = c;
                                Log.d(LOG_TAG, "CarrierWriteExtCharacteristic Found");
                            } else if (c.getUuid().compareTo(READ_EXT_CHARACTERISTIC_UUID) == 0) {

                                readExtCharacteristic = c;
                                Log.d(LOG_TAG, "CarrierReadExtCharacteristic Found");
                            } else if (c.getUuid()
                                    .compareTo(STATUS_CHARACTERISTIC_UUID) == 0) {

                                statusCharacteristic = c;
                                Log.d(LOG_TAG, "CarrierStatusCharacteristic Found");
                            }
                        }
                    }
                }
            } else {
                Log.w(LOG_TAG, "onServicesDiscovered received: " + status);
            }
        }
    };

    /**
     * Adds one frame to the payload being built. The first frame of a payload decides its size: a
     * type 3 file header, the frame's own length for types 2 and 5, or a two-byte big-endian
     * prefix for other type 3 frames. Later frames only append until that size is reached.
     */
    private void handleFrame(byte type, byte[] frame) {

        int localLength;
        int offset;

        offset=0;
        // A file header needs at least 8 bytes starting 00 02 90 00. Bytes 4 to 7 give the size
        // big-endian, and copying starts at byte 13. Example: 00 02 90 00 00 00 01 00 gives 256.
        if((payloadLength == 0) && (type == 3) && (frame.length >= 8) && (frame[0] == 0) && (frame[1] == 2) && (frame[2] == (byte) 0x90))
        {
            if(0x00 == frame[3])
            {
                int fileLength = ((frame[4] & 0xFF) << 24) + ((frame[5] & 0xFF) << 16) +
                        ((frame[6] & 0xFF) << 8) + (frame[7] & 0xFF);
                // Sizes of 0x80000000 and up come out negative, and the frame is dropped. A size
                // of 0 leaves payloadLength at 0, so the frame falls through to the branch below,
                // which reads 00 02 as the length and takes 90 00 as the payload.
                if(fileLength < 0)
                {
                    Log.w(LOG_TAG, "Invalid File Payload Size: " + fileLength);
                    return;
                }
                payloadLength = fileLength;
                payload = new byte[payloadLength];
                payloadOffset = 0;
                offset = 13;
                Log.i(LOG_TAG, "File Payload Size: " + payloadLength);
            }
        }

        if(payloadLength == 0)
        {
            // Types 2 and 5 carry the whole payload in this frame. An empty frame leaves
            // payloadLength at 0 and payload untouched.
            if((type == (byte)0x02) || (type == (byte)0x05))
            {
                payloadLength = frame.length;
                if(frame.length >= 1)
                {
                    payload = new byte[payloadLength];
                    payloadOffset = 0;
                }
                offset = 0;
            }
            else
            {
                // Other type 3 frames start with a two-byte big-endian length; for example, 01 F4
                // gives 500, with data from offset 2. A frame shorter than two bytes is ignored.
                if(frame.length >= 2)
                {
                    payloadLength = ((frame[0] & 0xFF) << 8) + (frame[1] & 0xFF);
                    payload = new byte[payloadLength];
                    payloadOffset = 0;
                    offset = 2;
                    Log.i(LOG_TAG, "Payload Size: " + payloadLength);
                }
            }
        }

        if((payload != null) && (frame.length > offset)) {

            Log.d(LOG_TAG, "Data: " + frame.length + "mPayload: " + payload.length);
            // Never copies more than the space left, so bytes past the announced size are dropped.
            localLength = Math.min(frame.length - offset, payload.length - payloadOffset);
            if(localLength > 0) {
                System.arraycopy(frame, offset, payload, payloadOffset, localLength);
                payloadOffset = payloadOffset + localLength;
            }
        }

        // Nothing resets payloadLength after delivery. Until the next send clears it, every
        // further frame finds the payload full and calls onPayloadReceived again with the same
        // array. Progress is an integer percent; 250 of 1000 bytes gives 25.
        if(payloadLength > 0 && (payloadOffset >= payloadLength)) {
            if(listener != null) {
                listener.onPayloadReceived(payload);
            }
        } else if(payloadLength > 0) {
            if(listener != null) {
                listener.onProgress(payloadOffset * 100 / payloadLength);
            }
        }
    }

    /**
     * Wraps one chunk in a frame and writes it, only while Connected. The frame is type 0x01, two
     * length bytes from toShortBytes and a checksum byte. A first chunk also carries its own
     * length in two extra bytes, counted in the header length; a 10-byte first chunk gives length
     * 12 and a 16-byte frame with data from offset 6.
     */
    private void sendPayload(boolean isFirst, byte[] payload) {

        if(this.state == ConnectionState.Connected) {

            try {

                Log.i(LOG_TAG, "Write: " + Commands.bytesToHex(payload));
                int length = payload.length;
                if(isFirst) {
                    length = length + 2;
                }
                byte[] dataLength = toShortBytes(length);

                byte[] temp = new byte[length + 4];
                temp[0] = (byte) 0x01;
                temp[1] = dataLength[0];
                temp[2] = dataLength[1];
                // 255 minus the sum of the three header bytes, cut to a byte; Java bytes are
                // signed, so values above 0x7F add as negative. With length bytes 00 0C: 255 - (1
                // + 0 + 12) = 242, which is 0xF2.
                temp[3] = (byte) (255 - (temp[0] + temp[1] + temp[2]));

                int offset = 4;
                if(isFirst) {
                    byte[] lengthBytes = toShortBytes(payload.length);
                    temp[4] = lengthBytes[0];
                    temp[5] = lengthBytes[1];
                    offset = 6;
                }

                System.arraycopy(payload, 0, temp, offset, payload.length);
                writeData(temp);

            } catch (Exception e) {
                // The exception is only logged and the chunk is not retried.
                Log.i(LOG_TAG, "Send Data exception: " + e.getMessage());
            }
        }
    }

    /**
     * Passes non-empty notification values to bufferIncoming; null or empty values are ignored.
     */
    private void processCharacteristicValue(BluetoothGattCharacteristic characteristic) {

        Log.d(LOG_TAG, "sendCharacteristicData:" + characteristic.getUuid().toString());
        byte[] chunk = characteristic.getValue();
        if(chunk != null && chunk.length > 0) {
            Log.i(LOG_TAG, "Received: " + Commands.bytesToHex(chunk));
            bufferIncoming(chunk);
        }
    }

    /**
     * Writes the bytes as given to the write characteristic with a write that expects a response,
     * so onCharacteristicWrite follows once the peer answers. Returns true whenever a write was
     * attempted while Connected, even if the GATT layer refused it.
     */
    private boolean writeData(byte[] payload) {

        Log.d(LOG_TAG, "writeData");
        if (state != ConnectionState.Connected) {
            Log.d(LOG_TAG, "Not Connected");
        } else {
            if ((writeCharacteristic != null)) {
                Log.d(LOG_TAG, "writeData:" + Commands.bytesToHex(payload));
                writeCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                writeCharacteristic.setValue(payload);
                // Set before the call, so a completion arriving on the callback thread before
                // writeCharacteristic returns still finds the flag set and clears it.
                awaitingWriteCompletion = true;

                if (!bluetoothGatt.writeCharacteristic(writeCharacteristic)) {
                    // A write the GATT layer turns down brings no onCharacteristicWrite.
                    awaitingWriteCompletion = false;
                }
                Log.i(LOG_TAG, "writeCharacteristic: " + Commands.bytesToHex(payload));
                return true;
            } else {
                Log.d(LOG_TAG, "mCharacteristicWrite is NULL");
            }
        }
        return false;
    }

    /**
     * Splits the received stream into frames. Each frame is a type byte (2, 3 or 5), a two-byte
     * big-endian data length and a header checksum byte, then the data. Frames can span
     * notifications, so incomplete trailing bytes are kept in pendingRxBytes for the next call.
     */
    private void bufferIncoming(byte[] chunk) {

        int localLength;
        int offset;
        byte[] pending;
        int remaining;
        int length = chunk.length;
        if(pendingRxBytes != null) {

            localLength = pendingRxBytes.length;
            pending = new byte[localLength + length];
            System.arraycopy(pendingRxBytes, 0, pending, 0, localLength);
            System.arraycopy(chunk, 0, pending, localLength, length);
        } else {

            pending = new byte[length];
            System.arraycopy(chunk, 0, pending, 0, length);
        }
        pendingRxBytes = null;

        if(pending != null) {

            int totalSize = pending.length;
            offset = 0;

            // Example: a 20-byte chunk starting 03 00 20 announces 32 data bytes, needing 36 in
            // all, so all 20 are kept. The next 20-byte chunk makes 40: the frame ending at 36 is
            // handled, and the 4 bytes left are read as a new header.
            while(offset + 4 <= totalSize) {

                byte type = pending[offset];
                if (type == 0x03 || type == 0x02 || type == 0x05) {

                    // 2 Bytes: length
                    // 1 Byte: header checksum
                    int dataLength = (((pending[offset + 1] & 0xFF) << 8) | (pending[offset + 2] & 0xFF));
                    byte checksum = pending[offset + 3];
                    if (offset + 4 + dataLength <= totalSize) {

                        byte[] frame = new byte[dataLength];
                        System.arraycopy(pending, offset + 4, frame, 0, dataLength);
                        offset = offset + (4 + dataLength);
                        // end of frame. Must handle

                        handleFrame(type, frame);
                    } else {

                        remaining = totalSize - offset;
                        if (remaining > 0) {
                            pendingRxBytes = new byte[remaining];
                            System.arraycopy(pending, offset, pendingRxBytes, 0, remaining);
                        }
                        break;
                    }
                } else {
                    // Bytes of any other type are skipped one at a time until a frame start is
                    // found.
                    offset = offset + 1;
                }
            }

            // Fewer than 4 trailing bytes can't hold a header and are kept for the next chunk.
            if(pendingRxBytes == null) {

                remaining = totalSize - offset;
                if(remaining > 0) {

                    pendingRxBytes = new byte[remaining];
                    System.arraycopy(pending, offset, pendingRxBytes, 0, remaining);
                }
            }
        }
    }

    /**
     * Starts an asynchronous read whose result reaches onCharacteristicRead; does nothing until
     * initialize() and connect() have run.
     */
    public void readCharacteristic(BluetoothGattCharacteristic characteristic) {

        Log.d(LOG_TAG, "readCharacteristic");
        if (bluetoothAdapter == null || bluetoothGatt == null) {
            Log.w(LOG_TAG, "BluetoothAdapter not initialized");
            return;
        }
        bluetoothGatt.readCharacteristic(characteristic);
    }

    /**
     * Turns on local notification delivery, then writes the configuration descriptor. That write's
     * onDescriptorWrite is what sets Connected, so without the descriptor this path never reaches
     * Connected.
     */
    public void enableNotification(BluetoothGattCharacteristic characteristic,
            boolean enabled) {

        Log.d(LOG_TAG, "setCharacteristicNotification");
        if (bluetoothAdapter == null || bluetoothGatt == null) {
            Log.w(LOG_TAG, "BluetoothAdapter not initialized");
            return;
        }
        if (!bluetoothGatt.setCharacteristicNotification(characteristic,
                enabled)) {

            Log.e("------",
                    "Seting proper notification status for characteristic failed!");
        } else {
            Log.d("------",
                    "Notification properly set:" + characteristic.getUuid());
        }

        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CONFIG_UUID);
        if(descriptor != null) {
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            bluetoothGatt.writeDescriptor(descriptor);
        }
    }

    /**
     * Sends a command on a new thread. The first two bytes become "cMd-" plus their hex plus "~",
     * and any further bytes follow raw. The result goes out in chunks of at most 128 bytes for the
     * first, then 131. The command needs at least two bytes; a shorter one throws inside the
     * thread, outside the surrounding try.
     */
    @Override
    public void sendCommand(final byte[] command) {

        try {

            Thread t = new Thread() {
                public void run() {

                    // Clearing this keeps write completions from sending queued file data between
                    // this command's chunks.
                    fileTransferActive = false;
                    byte[] bytes = new byte[2];
                    System.arraycopy(command, 0, bytes, 0, 2);
                    String s = "cMd-" + Commands.bytesToHex(bytes) + "~";
                    Log.i(LOG_TAG, "Command String=" + s);
                    int extra = command.length - 2;
                    byte[] temp;
                    if (extra > 0) {

                        temp = new byte[s.length() + extra];
                        System.arraycopy(s.getBytes(), 0, temp, 0, s.length());
                        System.arraycopy(command, 2, temp, s.length(), extra);
                    } else {

                        temp = s.getBytes();
                    }

                    // Resets the receive state so the reply starts a new payload.
                    payloadLength = 0;
                    payloadOffset = 0;
                    payload = null;

                    int td = temp.length;
                    int localMax;
                    int wrote = 0;
                    int counter = 0;

                    while (wrote < td) {
                        // The GATT layer takes one write at a time, so each chunk waits for the
                        // completion of the one before.
                        while (awaitingWriteCompletion && state == ConnectionState.Connected) {
                            // Polls every 5 ms, and an interrupt ends the send. If the state
                            // leaves Connected the wait ends, and sendPayload then drops the
                            // remaining chunks.
                            try {
                                Thread.sleep(5);
                            } catch (InterruptedException e) {
                                return;
                            }
                        }

                        final boolean bFirst = counter == 0;

                        // Example: a 300-byte command string goes out as 128, 131 and 41 bytes;
                        // only the first frame carries the extra length field.
                        localMax = bFirst ? 128 : 131;
                        int localLength = (td - wrote);
                        if (localLength > localMax) {
                            localLength = localMax;

                            if (listener != null) {
                                listener.onPercentComplete(wrote * 100 / td);
                            }
                        }

                        byte[] chunk = new byte[localLength];
                        System.arraycopy(temp, wrote, chunk, 0, localLength);
                        sendPayload(bFirst, chunk);
                        wrote = wrote + localLength;
                        counter++;

                        if (listener != null) {
                            listener.onPercentComplete(wrote * 100 / td);
                        }
                    }
                }
            };
            t.start();
        } catch (Exception e) {
        }
    }

    /**
     * Starts a file transfer on a new thread. Copies of the header and data are queued, and the
     * command string goes out as a single first frame, however long. onCharacteristicWrite then
     * sends the header and the data slices as each write completes. No outstanding write is waited
     * for; all three arrays must be non-null, with cmd at least two bytes.
     */
    @Override
    public void sendCommandWithPayload(final byte[] cmd, final byte[] hdr, final byte[] data) {

        try {

            Thread t = new Thread() {
                public void run() {

                    // Set before the first frame goes out, so that frame's completion finds the
                    // transfer active.
                    fileTransferActive = true;
                    queuedOffset = 0;
                    byte[] command = cmd.clone();

                    byte[] header = hdr.clone();
                    byte[] block = data.clone();
                    queuedHeader = header.clone();
                    queuedData = block.clone();
                    queuedLength = block.length;

                    byte[] temp = new byte[2];
                    System.arraycopy(command, 0, temp, 0, 2);
                    String s = "cMd-" + Commands.bytesToHex(temp) + "~";
                    Log.i(LOG_TAG, "Command String=" + s);
                    int extra = command.length - 2;
                    if (extra > 0) {

                        temp = new byte[s.length() + extra];
                        System.arraycopy(s.getBytes(), 0, temp, 0, s.length());
                        System.arraycopy(command, 2, temp, s.length(), extra);
                    } else {

                        temp = s.getBytes();
                    }

                    payloadLength = 0;
                    payloadOffset = 0;
                    BleCarrierConnection.this.payload = null;
                    sendPayload(true, temp);
                }
            };
            t.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Initializes a reference to the local Bluetooth adapter.
     *
     * @return Return true if the initialization is successful.
     */
    public boolean initialize() {

        Log.d(LOG_TAG, "initialize");
        // The manager is fetched once and kept; the adapter is read again on every call.
        if (bluetoothManager == null) {
            this.bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager == null) {
                Log.e(LOG_TAG, "Unable to initialize BluetoothManager.");
                return false;
            }
        }

        bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {
            Log.e(LOG_TAG, "Unable to obtain a BluetoothAdapter.");
            return false;
        }

        return true;
    }

    /**
     * Connects to the GATT server hosted on the Bluetooth LE device.
     *
     * @param address The device address of the destination device.
     *
     * @return Return true if the connection is initiated successfully. The
     *         connection result is reported asynchronously through the
     *         {@code BluetoothGattCallback#onConnectionStateChange(android.bluetooth.BluetoothGatt, int, int)}
     *         callback.
     */
    public boolean connect(String address) {

        Log.d(LOG_TAG, "connect");
        if (bluetoothAdapter == null || address == null) {
            Log.w(LOG_TAG,
                    "BluetoothAdapter not initialized or unspecified address.");
            return false;
        }

        // Previously connected device. Try to reconnect.
        if (deviceAddress != null && address.equals(deviceAddress)
                && bluetoothGatt != null) {
            Log.d(LOG_TAG,
                    "Trying to use an existing mBluetoothGatt for connection.");
            return bluetoothGatt.connect();
        }

        final BluetoothDevice device = bluetoothAdapter
                .getRemoteDevice(address);
        if (device == null) {
            Log.w(LOG_TAG, "Device not found.  Unable to connect.");
            return false;
        }

        // We want to directly connect to the device, so we are setting the autoConnect
        // parameter to false.
        bluetoothGatt = device.connectGatt(context, false, gattCallback);
        Log.d(LOG_TAG, "Trying to create a new connection.");
        deviceAddress = address;
        return true;
    }

    /**
     * Disconnects an existing connection or cancel a pending connection. The disconnection result
     * is reported asynchronously through the
     * {@code BluetoothGattCallback#onConnectionStateChange(android.bluetooth.BluetoothGatt, int, int)}
     * callback.
     */
    public void disconnectGatt() {

        Log.d(LOG_TAG, "disconnect");
        if (bluetoothAdapter == null || bluetoothGatt == null) {
            Log.w(LOG_TAG, "BluetoothAdapter not initialized");
            return;
        }
        bluetoothGatt.disconnect();
        // close() runs at once without waiting for the disconnect callback, so the state becomes
        // Disconnected here and the later callback finds bluetoothGatt null.
        close();
    }

    @Override
    public void sendData(byte[] data) {

        // Writes the bytes as given, with no frame header and no wait for an outstanding write;
        // the receive state is reset so the reply starts a new payload. Null or empty data is
        // ignored.
        if (data != null && data.length > 0) {
            payloadLength = 0;
            payloadOffset = 0;
            payload = null;
            writeData(data);
        }
    }

    /**
     * Does nothing; sending runs on the threads started by sendCommand and sendCommandWithPayload.
     */
    @Override
    public void run() {

    }

    public void close() {

        Log.d(LOG_TAG, "close");
        // Returns early when no GATT object is open, leaving the state unchanged.
        if (bluetoothGatt == null) {

            return;
        }
        bluetoothGatt.close();
        bluetoothGatt = null;
        readCharacteristic = null;
        writeCharacteristic = null;
        readExtCharacteristic = null;
        writeExtCharacteristic = null;
        statusCharacteristic = null;
        try {
            context.unregisterReceiver(bondStateReceiver);
        } catch (IllegalArgumentException alreadyUnregistered) {
            // It unregisters itself once bonding completes.
        }
        setState(ConnectionState.Disconnected);
    }

    /**
     * Returns null, not an empty list, when no GATT object is open.
     */
    public List<BluetoothGattService> getServices() {

        if (bluetoothGatt == null) {

            return null;
        }

        return bluetoothGatt.getServices();
    }

    /**
     * Runs only from Disconnected: sets Connecting, then starts the GATT connection to address,
     * and any setup failure returns to Disconnected. Connected is set later, by onDescriptorWrite.
     */
    @Override
    public void connect() {

        if(state != ConnectionState.Disconnected) {
            Log.d(LOG_TAG, "Not Disconnected");
            return;
        }

        setState(ConnectionState.Connecting);
        if(false == initialize()) {

            setState(ConnectionState.Disconnected);
            return;
        }

        if(false == connect(address)) {

            setState(ConnectionState.Disconnected);
        }
    }

    /**
     * Sets Disconnecting, then disconnectGatt closes and sets Disconnected. With no adapter or
     * GATT object it returns early, and the state stays Disconnecting.
     */
    @Override
    public void disconnect() {

        if(state == ConnectionState.Disconnected) {
            Log.d(LOG_TAG, "Already Disconnected");
            return;
        }

        setState(ConnectionState.Disconnecting);
        disconnectGatt();
    }
}
