/*
 * Drives a Bluetooth Low Energy link to one device through the Android GATT API and carries byte
 * data for the carrier base class. connect() moves the shared state from Disconnected to
 * Connecting and opens the GATT connection; the callbacks then discover services, request bonding,
 * pick out the characteristics of the matching service and enable notifications on the read
 * characteristic. Only a successful descriptor write sets Connected. Outgoing bytes go to the
 * write characteristic, and each write callback sends the next piece of a header-plus-payload
 * transfer, while notifications that arrive during a write are queued until no write is pending.
 * close() releases the handle, clears the characteristics and sets Disconnected.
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

class BluetoothCarrier extends CarrierBase {

    private final static String TAG = "BluetoothCarrier";

    /**
     * Standard Client Characteristic Configuration descriptor; writing ENABLE_NOTIFICATION_VALUE
     * to it makes the device send notifications.
     */
    private static final UUID CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * Discovered services are compared with this UUID; characteristics are taken only from the
     * service that matches it.
     */
    private static final UUID serviceUuid = UUID.fromString("2b881000-b6a7-abad-6944-5ae72b88e357");
    private static final UUID writeCharacteristicUuid = UUID.fromString("2b881001-b6a7-abad-6944-5ae72b88e357");
    private static final UUID readCharacteristicUuid = UUID.fromString("2b881002-b6a7-abad-6944-5ae72b88e357");
    private static final UUID statusCharacteristicUuid = UUID.fromString("2b881005-b6a7-abad-6944-5ae72b88e357");
    private static final UUID readExtCharacteristicUuid = UUID.fromString("2b881004-b6a7-abad-6944-5ae72b88e357");
    private static final UUID writeExtCharacteristicUuid = UUID.fromString("2b881003-b6a7-abad-6944-5ae72b88e357");


    private BluetoothManager bluetoothManager;
    private BluetoothAdapter bluetoothAdapter;
    private String deviceAddress;
    private BluetoothGatt bluetoothGatt;

    /**
     * Reset at the start of each payload transfer; this class does nothing else with them.
     */
    protected int sequenceNumber = 0;
    protected int retryCount = 0;
    protected byte[] lastWritten = null;
    private byte[] buffer = null;
    private byte[] spareBuffer = null;

    /**
     * State of a sendCommandWithPayload transfer: headerData goes out on the first successful
     * write callback after the command and is then cleared, and each later callback sends the next
     * piece of payload starting at payloadOffset.
     */
    private byte[] headerData = null;
    private byte[] payload = null;
    private int payloadOffset = 0;
    private int payloadLength = 0;
    /**
     * Set when a payload transfer starts; the write callback advances the transfer only while it
     * is true.
     */
    private boolean isWriting = false;

    /**
     * Filled by onServicesDiscovered and set back to null by close, so each connection finds them
     * again.
     */
    private BluetoothGattCharacteristic writeCharacteristic = null;
    private BluetoothGattCharacteristic readCharacteristic = null;
    private BluetoothGattCharacteristic statusCharacteristic = null;
    private BluetoothGattCharacteristic writeExtCharacteristic = null;
    private BluetoothGattCharacteristic readExtCharacteristic = null;

    /**
     * True from the moment a characteristic write is handed to the GATT layer until its
     * onCharacteristicWrite arrives; while true, incoming notifications are queued instead of
     * delivered.
     */
    boolean writePending = false;
    /**
     * The characteristic that last notified during a write; a non-null value marks that
     * pendingValues holds entries to replay.
     */
    BluetoothGattCharacteristic pendingCharacteristic = null;
    /** The values of the notifications held back while a write is in flight, in arrival order. */
    final List<byte[]> pendingValues = new ArrayList<>();

    /**
     * Logs bond progress. It unregisters itself once bonding completes, or close does, and it is
     * registered again on every new connection.
     */
    private final BroadcastReceiver bondReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        if (action.equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED)) {
            // ERROR is the fallback when the extra is absent; it matches no case below and is
            // ignored.
            int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);
            switch(state){
                case BluetoothDevice.BOND_BONDING:
                    Log.d(TAG,"onReceive:BONDING");
                    break;
                case BluetoothDevice.BOND_BONDED:
                    Log.d(TAG,"onReceive:BOND_BONDED");
                    // Unregistering here is why close has to tolerate a receiver that is no longer
                    // registered.
                    BluetoothCarrier.this.context.unregisterReceiver(bondReceiver);
                    break;
                case BluetoothDevice.BOND_NONE:
                    Log.d(TAG,"onReceive:BOND_NONE");
                    break;
            }
          }
        }
    };

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status,
                                            int newState) {
            Log.d(TAG, "onConnectionStateChange:status=" + status + ",newState=" + newState );
            if (newState == BluetoothProfile.STATE_CONNECTED ) {
                Log.d(TAG,"onConnectionStateChange:STATE_CONNECTED " );
                Log.i(TAG, "Connected to GATT server.");
                // The discovery result comes back later in onServicesDiscovered.
                Log.i(TAG, "Attempting to start service discovery:" +
                        bluetoothGatt.discoverServices());

                IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
                // Registered on each connection; close unregisters it unless BOND_BONDED already
                // did.
                context.registerReceiver(bondReceiver, filter);


                // A bond is requested only for a device that is not yet bonded; an already bonded
                // device sends no BOND_BONDED broadcast here, so the receiver stays registered
                // until close.
                if (bluetoothGatt.getDevice().getBondState() != BluetoothDevice.BOND_BONDED) {
                    Log.i(TAG, "Initiating Bond Request...");
                    bluetoothGatt.getDevice().createBond();
                }else{
                    Log.i(TAG, "Already BONDED" );
                }

            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                Log.d(TAG,"onConnectionStateChange:STATE_DISCONNECTED" );
                Log.i(TAG, "Disconnected from GATT server." );
                // Releases the handle, clears the characteristics and sets the state to
                // Disconnected.
                close();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            Log.d(TAG, "onServicesDiscovered");
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Reads the services through the bluetoothGatt field rather than the gatt
                // argument.
                List<BluetoothGattService> services = getServices();
                for (BluetoothGattService service : services) {

                    // compareTo returning 0 means the two UUIDs are equal.
                    if (service.getUuid().compareTo(serviceUuid) == 0) {
                        Log.d(TAG, "Beltetia Service Found");
                        List<BluetoothGattCharacteristic> characteristics = service.getCharacteristics();

                        for (BluetoothGattCharacteristic characteristic : characteristics) {
                            if (characteristic.getUuid().compareTo(readCharacteristicUuid) == 0) {
                                readCharacteristic = characteristic;
                                Log.d(TAG, "CarrierReadCharacteristic Found");
                                // Notifications are enabled for this characteristic alone; the
                                // descriptor write this starts is what later leads
                                // onDescriptorWrite to set Connected.
                                enableNotification(characteristic, true);
                            }else if (characteristic.getUuid().compareTo(writeCharacteristicUuid) == 0) {
                                writeCharacteristic = characteristic;
                                Log.d(TAG, "CarrierWriteCharacteristic Found");
                            }else if (characteristic.getUuid().compareTo(writeExtCharacteristicUuid) == 0) {
                                writeExtCharacteristic = characteristic;
                                Log.d(TAG, "CarrierWriteExtCharacteristic Found");
                            }else if (characteristic.getUuid().compareTo(readExtCharacteristicUuid) == 0) {
                                readExtCharacteristic = characteristic;
                                Log.d(TAG, "CarrierReadExtCharacteristic Found");
                            }else if (characteristic.getUuid().compareTo(statusCharacteristicUuid) == 0) {
                                statusCharacteristic = characteristic;
                                Log.d(TAG, "CarrierStatusCharacteristic Found");
                            }
                        }
                    }
                }
            } else {
                Log.w(TAG, "onServicesDiscovered received: " + status);
            }

        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {
            Log.d(TAG, "onCharacteristicChanged:" + characteristic.toString() );

            // Defer handling until the pending write completes
            if(writePending) {
                pendingCharacteristic = characteristic;
                pendingValues.add(characteristic.getValue());
                return;
            }

            handleCharacteristic(characteristic);
        }

        // Starts a GATT read of the characteristic and then delivers the value it holds now; the
        // read's own result reaches onCharacteristicRead, which only logs its status.
        private void handleCharacteristic(BluetoothGattCharacteristic characteristic){
            Log.d(TAG, "onCharacteristicChanged:" + characteristic.toString() );

            readValue(characteristic);
            processCharacteristic(characteristic);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic,
                                         int status) {
            Log.d(TAG, "onCharacteristicRead:status="+status );
            if (status == BluetoothGatt.GATT_SUCCESS) {
            }
        }

        @Override
        public void  onCharacteristicWrite(BluetoothGatt gatt,
                                    BluetoothGattCharacteristic characteristic,
                                    int status) {
            Log.d(TAG, "onCharacteristicWrite:status="+status );
            // Cleared whatever the write status, before the next piece below sets it again, so
            // notifications stay held back while that piece is in flight.
            writePending = false;
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if(isWriting) {
                    // The header goes out first, right after the command's write completes;
                    // clearing it afterwards makes the following callbacks move on to the payload.
                    if (headerData != null) {
                        byte[] data = headerData.clone();
                        sendData(false, data);
                        headerData = null;
                    } else {
                        if (payload != null) {
                            int length = payload.length;
                            if (length > payloadOffset) {
                                // Payload pieces are at most 17 bytes. For a 40-byte payload:
                                // remainder 40 reports 0% and sends 17 (offset 17, 42%); remainder
                                // 23 reports 42% and sends 17 (offset 34, 85%); remainder 6 sends
                                // 6 (offset 40, 100%); the next callback finds nothing left and
                                // sends nothing.
                                int bufferLength = 17;
                                int remainderLength = length - payloadOffset;
                                if (remainderLength <= bufferLength) {
                                    // If the remainder fits in bufferLength, set the bufferLength to just the remainder
                                    bufferLength = remainderLength;
                                } else {
                                    if (listener != null) {
                                        // Integer division truncates the percentage, so 17 of 40
                                        // bytes reports 42.
                                        listener.onPercentComplete((payloadOffset * 100) / length);
                                    }
                                }
                                byte[] data = new byte[bufferLength];
                                System.arraycopy(payload, payloadOffset, data, 0, bufferLength);
                                // The write started here sets writePending again, which keeps
                                // queued notifications held until this piece completes.
                                sendData(false, data);

                                payloadOffset += bufferLength;
                                if (listener != null) {
                                    listener.onPercentComplete((payloadOffset * 100) / length);
                                }
                            }
                        }
                    }
                }
            }

            // The held-back notifications are handled, each with its own value, once no write is
            // in flight.
            if(!writePending && pendingCharacteristic != null){
                BluetoothGattCharacteristic pending = pendingCharacteristic;
                pendingCharacteristic = null;
                // Copying and clearing before the loop means the list being iterated cannot change
                // while values are handed to the listener.
                List<byte[]> values = new ArrayList<>(pendingValues);
                pendingValues.clear();
                for (byte[] value : values) {
                    // The one characteristic object holds only its latest value, so each queued
                    // value is put back into it before it is handled.
                    pending.setValue(value);
                    handleCharacteristic(pending);
                }
            }
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            super.onMtuChanged(gatt, mtu, status);
            Log.d(TAG, "onMtuChanged: " + mtu);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            Log.i(TAG, "onDescriptorWrite status=0x"+String.format("%02X", status));

            if(status == BluetoothGatt.GATT_SUCCESS){
                // Only one descriptor write is made in this class, the notification enable, so
                // success here means the link is ready to send and receive.
                setState(ConnectionState.Connected);
            }
        }


    };

    /**
     * Null or empty values are dropped; anything else goes to the listener through deliverData.
     */
    private void processCharacteristic(BluetoothGattCharacteristic characteristic) {
        Log.d(TAG, "sendCharacteristicData:" + characteristic.getUuid().toString());
        final byte[] data = characteristic.getValue();
        if (data != null && data.length > 0) {
            Log.i(TAG, "Received: " + Commands.bytesToHex(data));
            deliverData(data);
        }
    }

    /**
     * Requires the Connected state and a discovered write characteristic. WRITE_TYPE_DEFAULT asks
     * for a write with response, which is what produces the onCharacteristicWrite callback that
     * drives transfers and releases queued notifications. The return value reports only that a
     * write characteristic was present.
     */
    private boolean writeData(byte[] data) {
        Log.d(TAG, "writeData");
        if (state != ConnectionState.Connected) {
            Log.d(TAG, "Not Connected");
            return false;
        }

        if (writeCharacteristic != null) {
            writeCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            writeCharacteristic.setValue(data);
            // Set before the write is issued so a notification arriving before the call returns is
            // already queued.
            writePending = true;
            if (!bluetoothGatt.writeCharacteristic(writeCharacteristic)) {
                // A write the GATT layer turns down brings no onCharacteristicWrite.
                writePending = false;
            }
            Log.i(TAG, "writeCharacteristic: " + Commands.bytesToHex(data));

            return true;
        }

        Log.d(TAG, "mCharacteristicWrite is NULL");
        return false;

    }

    /**
     * Nothing is delivered when no listener is set or the data is null or empty.
     */
    private void deliverData(byte[] data) {
        if (data != null && data.length > 0) {
            if (listener != null) {
                Log.d(TAG, "OnData:" + Commands.bytesToHex(data));
                listener.onPayloadReceived(data);
                Log.d(TAG, "OnDataRaw:" + Commands.bytesToHex(data));
            }
        }
    }

    /**
     * Issues an asynchronous read request; the value is not returned here.
     */
    public void readValue(BluetoothGattCharacteristic characteristic){
        Log.d(TAG, "readCharacteristic");
        if (bluetoothAdapter == null || bluetoothGatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return;
        }
        bluetoothGatt.readCharacteristic(characteristic);
    }

    /**
     * Enabling has two steps: the local notification switch, then the configuration descriptor
     * write on the device, whose outcome arrives in onDescriptorWrite.
     */
    public void enableNotification(BluetoothGattCharacteristic characteristic, boolean enable){
        Log.d(TAG, "setCharacteristicNotification");
        if (bluetoothAdapter == null || bluetoothGatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return;
        }
        if (!bluetoothGatt.setCharacteristicNotification(characteristic, enable)) {
            Log.e("------", "Seting proper notification status for characteristic failed!");
        }else{
            Log.d("------", "Notification properly set:" + characteristic.getUuid());
        }

        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CONFIG_UUID);
        if(descriptor != null){
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            bluetoothGatt.writeDescriptor(descriptor);

        }
    }

    /**
     * Does nothing unless Connected. With addHeader the output is two bytes longer: 5 input bytes
     * become a 7-byte write, the first two bytes from toShortBytes(5) and the data from offset 2.
     * Any exception is logged and dropped, so a failed send returns silently.
     */
    public void sendData(boolean addHeader, byte[] dataIn) {

        if (state == ConnectionState.Connected) {

            try {
                // Display the bytes in hex
                Log.i(TAG, "Write: " +  Commands.bytesToHex(dataIn));

                byte[] data = dataIn;
                int length = data.length;
                if(addHeader){
                    length += 2;
                }
                byte[] writeData = new byte[length];

                int offset = 0;
                if(addHeader){
                    // Copy in the short length
                    byte[] header = toShortBytes(dataIn.length);
                    writeData[0] = header[0];
                    writeData[1] = header[1];
                    offset = 2;
                }

                System.arraycopy(data, 0, writeData, offset, dataIn.length);

                writeData(writeData);

            } catch (Exception ex) {
                Log.i(TAG, "Send Data exception: " + ex.getMessage());

            }
        }
    }

    @Override
    public void sendCommand(byte[] data) {
        if (data != null && data.length > 0) {
            sendData(false, data);
        }
    }

    @Override
    public void sendCommandWithPayload(final byte[] cmd, final byte[] hdr, final byte[] data) {

        try {
            new Thread() {
                @Override
                public void run() {
                    isWriting = true;
                    // Resetting the offset makes the new payload start from its first byte.
                    payloadOffset = 0;
                    byte[] command = cmd.clone();
                    byte[] header = hdr.clone();
                    byte[] block = data.clone();

                    BluetoothCarrier.this.headerData = header.clone();
                    BluetoothCarrier.this.payload = block.clone();
                    BluetoothCarrier.this.payloadLength = block.length;

                    BluetoothCarrier.this.sequenceNumber = 0;
                    BluetoothCarrier.this.retryCount = 0;
                    BluetoothCarrier.this.lastWritten = null;

                    // Starts the chain: each successful write callback sends the header, then the
                    // payload pieces.
                    sendData(false, command);
                }
            }.start();

        } catch (Exception ex) {

        }

    }

    @Override
    public void run() {

    }

    /**
     * The manager is fetched once and kept; the adapter is fetched again on every call. Returns
     * false when either is unavailable.
     */
    public boolean initialize() {
        Log.d(TAG, "initialize");
        if (bluetoothManager == null) {
            bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager == null) {
                Log.e(TAG, "Unable to initialize BluetoothManager.");
                return false;
            }
        }

        bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {
            Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
            return false;
        }

        return true;
    }

    /**
     * True means a connection attempt was started, not that it succeeded; the outcome arrives in
     * onConnectionStateChange.
     */
    public boolean connect(final String address) {
        Log.d(TAG, "connect");
        if (bluetoothAdapter == null || address == null) {
            Log.w(TAG, "BluetoothAdapter not initialized or unspecified address.");
            return false;
        }

        // Previously connected device.  Try to reconnect.
        if (deviceAddress != null && address.equals(deviceAddress)
                && bluetoothGatt != null) {
            Log.d(TAG, "Trying to use an existing mBluetoothGatt for connection.");
            // Reuses the existing handle only when the address matches the one last connected.
            return bluetoothGatt.connect();
        }

        final BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
        if (device == null) {
            Log.w(TAG, "Device not found.  Unable to connect.");
            return false;
        }
        // Connect directly to the device, so the autoConnect parameter is false.
        bluetoothGatt = device.connectGatt(context, false, gattCallback);
        Log.d(TAG, "Trying to create a new connection.");
        // Stored so a later call with the same address can reuse this handle.
        deviceAddress = address;
        return true;
    }

    /**
     * Disconnects and then closes at once, so the state becomes Disconnected without waiting for
     * the disconnect callback.
     */
    public void disconnectGatt() {
        Log.d(TAG, "disconnect");
        if (bluetoothAdapter == null || bluetoothGatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return;
        }
        bluetoothGatt.disconnect();
        close();
    }

    @Override
    public void sendData(byte[] data) {
        if (data != null && data.length > 0) {
            writeData(data);
        }
    }

    /**
     * Returns at once when there is no GATT handle, so it is harmless to call again, for example
     * from the disconnect callback after disconnectGatt.
     */
    public void close() {
        Log.d(TAG, "close");
        if (bluetoothGatt == null) {
            return;
        }
        bluetoothGatt.close();
        bluetoothGatt = null;

        // Cleared so the next connection has to find them again through service discovery.
        readCharacteristic = null;
        writeCharacteristic = null;
        readExtCharacteristic = null;
        writeExtCharacteristic = null;
        statusCharacteristic = null;
        try {
            context.unregisterReceiver(bondReceiver);
        } catch (IllegalArgumentException alreadyUnregistered) {
            // It unregisters itself once bonding completes.
        }

        setState(ConnectionState.Disconnected);
    }

    /**
     * Returns null when there is no GATT handle.
     */
    public List<BluetoothGattService> getServices() {
        if (bluetoothGatt == null) return null;

        return bluetoothGatt.getServices();
    }

    @Override
    public void connect(){
        if(state != ConnectionState.Disconnected){
            Log.d(TAG, "Not Disconnected");
            return;
        }

        setState(ConnectionState.Connecting);

        if(initialize() == false){
            setState(ConnectionState.Disconnected);
            return;
        }
        // Uses the address held by the base class.
        if(connect(address) == false){
            setState(ConnectionState.Disconnected);
            return;
        }

    }

    @Override
    public void disconnect(){
        if(state == ConnectionState.Disconnected){
            Log.d(TAG, "Already Disconnected");
            return;
        }
        setState(ConnectionState.Disconnecting);
        disconnectGatt();
    }
}
