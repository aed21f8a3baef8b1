package com.beltetia.mobile.android.carrier;

import android.content.Context;
import android.util.Log;

import java.util.Date;

/**
 * CarrierClient creates and manages a connection channel and the carrier
 * protocol on top of it, sends data and commands through the protocol and
 * forwards the protocol callbacks to a client listener.
 */

public class CarrierClient implements ExtendedListener {

	private static final String TAG = "CarrierClient";

	protected Context context;
	protected ConnectionListener listener = null;
	protected CarrierType connectionType = CarrierType.NONE;
	protected String deviceAddress = "";

	/**
	 * Only 1 and 2 are told apart. Any value other than 2 makes openDevice create the version 1
	 * channels, while only exactly 1 blocks readFile, readLockedFile and getFingerprint over BLE.
	 */
	protected byte protocolVersion = 1;

	// Protocol and channel

	protected CarrierProtocol protocol = null;
	/**
	 * While this is set, openDevice returns false. It is cleared by closeDevice, by a failed
	 * open or by a Disconnected state.
	 */
	protected Transport connection = null;

	/**
	 * Creates a new client.
	 * 
	 * @param context
	 *            The Android context handed to the protocol
	 * @param listener
	 *            The client listener for all callbacks from the protocol
	 *            connection and protocol
	 */

	public CarrierClient(Context context, ConnectionListener listener) {
		this.context = context;
		this.listener = listener;
	}

	/**
	 * Sets the protocol version. Version 2 selects the alternative BLE and TCP
	 * channels when the device is opened.
	 * 
	 * @param version
	 *            The version for the protocol
	 */

	public void setProtocolVersion(byte version) {
		Log.i(TAG, "setProtocolVersion: " + version);
		this.protocolVersion = version;
	}

	/**
	 * Forwards the enrolled count to the client listener.
	 * 
	 * @param count
	 *            The enrolled count
	 */

	@Override
	public void onEnrolledCount(int count) {
		if (this.listener != null)
			this.listener.onEnrolledCount(count);
	}

	/**
	 * Receives the connection state of the current connection. When the
	 * connection state is Disconnected, the client drops the current
	 * connection reference.
	 */

	@Override
	public void onStateChanged(ConnectionState state) {
		if (this.listener != null)
			this.listener.onStateChanged(state);
		// The listener is told first; clearing the reference afterwards lets a later openDevice
		// create a new channel.
		if (state == ConnectionState.Disconnected)
			this.connection = null;
	}

	/**
	 * Sets the connection type. The carrier type parameter determines which
	 * channel will be created when the device is opened.
	 * 
	 * @param connectionType
	 *            The type of connection represented by a CarrierType enum item
	 */

	public void setConnectionType(CarrierType connectionType) {
		Log.i(TAG, "setConnectionType: " + connectionType);
		this.connectionType = connectionType;
	}

	/**
	 * Sets the device address handed to the channel when the device is
	 * opened.
	 * 
	 * @param deviceAddress
	 *            the address of the device
	 */

	public void setDeviceAddress(String deviceAddress) {
		Log.i(TAG, "setDeviceAddress: " + deviceAddress);
		this.deviceAddress = deviceAddress;
	}

	/**
	 * Stores a file on the board, locked with a key.
	 * 
	 * @param name
	 *            name of the file
	 * @param key
	 *            the key that locks the file
	 * @param date
	 *            date of the file
	 * @param raw
	 *            the data to send
	 */

	public void writeLockedFile(String name, String key, Date date, byte[] raw) {
		if (protocol != null)
			protocol.writeLockedFile(name, key, date, raw);
	}

	/**
	 * Stores a file on the board.
	 * 
	 * @param name
	 *            name of the file
	 * @param date
	 *            date of the file
	 * @param raw
	 *            the data to send
	 */

	public void writeFile(String name, Date date, byte[] raw) {
		if (protocol != null)
			protocol.writeFile(name, date, raw);
	}

	/**
	 * Forwards the result of a file delete to the client listener.
	 */

	@Override
	public void onFileDelete(boolean success) {
		if (this.listener != null)
			this.listener.onFileDelete(success);

	}

	/**
	 * The callback for the result of an enroll, with the id of the enrolled finger.
	 */

	@Override
	public void onEnroll(boolean success, int id) {
		if (this.listener != null)
			this.listener.onEnroll(success, id);
	}

	/**
	 * Sends generic data through the protocol.
	 * 
	 * @param data
	 *            A binary array to send. The method filters out attempts to
	 *            send null data or zero length arrays.
	 */

	public void sendData(byte[] data) {
		// Null or empty data is dropped without any result callback.
		if (protocol == null || data == null || data.length <= 0)
			return;
		protocol.sendBytes(data);
	}

	/**
	 * Forwards the names of the files on the board to the client listener.
	 * 
	 * @param fileNames
	 *            An array of file names
	 */

	@Override
	public void onDirectoryList(String[] fileNames) {
		if (this.listener != null)
			this.listener.onDirectoryList(fileNames);
	}

	/**
	 * Tells whether the client has a connection in the connected state.
	 * 
	 * @return Returns a true value if the connection is connected.
	 */

	public boolean isConnected() {
		// No channel counts as not connected.
		return this.connection != null
				&& this.connection.getState() == ConnectionState.Connected;
	}

	/**
	 * The callback for receive progress.
	 * 
	 * @param percent
	 *            The percentage forwarded to the listener
	 */

	@Override
	public void onProgress(int percent) {
		// Receive progress reaches the listener through onProgress, as send progress does.
		if (this.listener != null)
			this.listener.onProgress(percent);
	}

	/**
	 * Requests a file from the board. Ignored for protocol version 1 over BLE.
	 * 
	 * @param name
	 *            The name of the file
	 */

	public void readFile(String name) {
		// With version 2 or any other value, BLE messages are sent.
		if (protocolVersion == 1 && connectionType == CarrierType.BLE)
			return; // only version 2 for ble
		if (protocol != null)
			protocol.readFile(name);
	}

	/**
	 * Forwards the result of a file write to the client listener.
	 */

	@Override
	public void onFileWrite(boolean success) {
		if (this.listener != null)
			this.listener.onFileWrite(success);
	}

	/**
	 * The callback for the result of a verify, with the id of the matching finger.
	 */

	@Override
	public void onVerify(boolean success, int id) {
		if (this.listener != null)
			this.listener.onVerify(success, id);
	}

	/**
	 * The callback for the arrival of application data. Null or empty data is
	 * not forwarded.
	 */

	@Override
	public void onPayloadReceived(byte[] payload) {
		// Only this callback filters null or empty arrays; the other byte callbacks forward
		// whatever arrives.
		if (payload != null && this.listener != null && payload.length > 0)
			this.listener.onDataReceived(payload);

	}

	/**
	 * Opens the device for communication. This call creates the channel for
	 * the connection type and protocol version, sets its address, creates the
	 * protocol and connects it.
	 * 
	 * @return true if the protocol connected; false if a connection already
	 *         exists, no channel matches the connection type or opening failed
	 */

	public boolean openDevice() {
		Log.i(TAG, "openDevice");
		boolean ret = false;
		// One channel at a time. Changes made by setConnectionType or setDeviceAddress take effect
		// only on the next open after the channel is cleared.
		if (this.connection != null) {
			Log.i(TAG, "*** There is an existing connection");
			return false;
		}
		// NONE and unlisted types leave the connection null, so no protocol is created and false
		// is returned.
		switch (this.connectionType) {
		case BLE:
			this.connection = protocolVersion == 2 ? new BleCarrierConnection()
					: new BluetoothCarrier();
			break;
		case NONE:
			break;
		case TCP:
			this.connection = protocolVersion == 2 ? new FramedTcpClient()
					: new PlainTcpClient();
			break;
		case USB:
			// USB uses NullTransport whatever the protocol version.
			this.connection = new NullTransport();
			break;
		default:
			break;
		}
		if (this.connection != null) {
			try {
				// Each open creates a new protocol, which replaces the previous protocol
				// reference.
				this.protocol = new CarrierProtocol();
				this.connection.setAddress(this.deviceAddress);
				if (this.protocol != null) {
					this.protocol.init(this.context, this, this.connection);
					ret = this.protocol.connect();
				}
			} catch (Exception e) {
				Log.e(TAG, "openDevice: ", e);
			}
			// A channel that did not connect is dropped, so the next open can start afresh.
			if (!ret)
				this.connection = null;
		}
		return ret;
	}

	/**
	 * The callback to receive send progress.
	 * 
	 * @param percent
	 *            The percentage forwarded to the listener
	 */

	@Override
	public void onPercentComplete(int percent) {
		if (this.listener != null)
			this.listener.onProgress(percent);
	}

	/**
	 * Requests a locked file from the board. Ignored for protocol version 1 over BLE.
	 * 
	 * @param name
	 *            The name of the file
	 */

	public void readLockedFile(String name) {
		if (protocolVersion == 1 && connectionType == CarrierType.BLE)
			return; // only version 2 for ble
		if (protocol != null)
			protocol.readLockedFile(name);
	}

	/**
	 * Forwards the result of a de-enroll to the client listener.
	 */

	@Override
	public void onDeenroll(boolean success) {
		if (this.listener != null)
			this.listener.onDeenroll(success);
	}

	/**
	 * The callback for the arrival of a random number.
	 */

	@Override
	public void onRandomNumber(byte[] data) {
		// The bytes reach the listener without the null or empty filtering.
		if (this.listener != null)
			this.listener.onRandomNumber(data);
	}

	/**
	 * Closes a device. This method disconnects the protocol and clears the
	 * connection reference so that a new channel can be created on a device
	 * re-open operation.
	 * 
	 * @return The disconnection status (false if the device was never opened)
	 */

	public boolean closeDevice() {
		Log.i(TAG, "closeDevice");
		boolean ret = false;
		// Without a protocol, nothing is disconnected and false is returned. The protocol is kept
		// after disconnect, so the send methods still reach it.
		if (this.protocol != null) {
			ret = this.protocol.disconnect();
			this.connection = null;
		}
		return ret;
	}

	/**
	 * Requests the number of enrolled fingers.
	 */

	public void getEnrolledCount() {
		if (this.protocol != null)
			this.protocol.getEnrolledCount();
	}

	/**
	 * Deletes a file on the board.
	 * 
	 * @param name
	 *            The name of the file
	 */

	public void deleteFile(String name) {
		if (this.protocol != null)
			this.protocol.deleteFile(name);
	}

	/**
	 * Forwards the fingerprint image to the client listener.
	 * 
	 * @param data
	 *            the received data
	 */

	@Override
	public void onFingerprint(byte[] data) {
		if (this.listener != null)
			this.listener.onFingerprint(data);
	}

	/**
	 * Requests the list of files on the board.
	 */

	public void getDirectory() {
		if (this.protocol != null)
			this.protocol.getDirectory();
	}

	/**
	 * The callback for the content of a file read.
	 * 
	 * @param data
	 *            The data as a byte array.
	 */

	@Override
	public void onFileRead(byte[] data) {
		if (this.listener != null)
			this.listener.onFileRead(data);
	}

	/**
	 * Lights the red LED.
	 */

	public void lightRedLed() {
		if (this.protocol != null)
			this.protocol.lightRedLed();
	}

	/**
	 * Lights the green LED.
	 */

	public void lightGreenLed() {
		if (this.protocol != null)
			this.protocol.lightGreenLed();
	}

	/**
	 * Lights the blue LED.
	 */

	public void lightBlueLed() {
		if (this.protocol != null)
			this.protocol.lightBlueLed();
	}

	/**
	 * Runs the LED chase.
	 */

	public void ledChase() {
		if (this.protocol != null)
			this.protocol.ledChase();
	}

	/**
	 * Requests the image of the finger on the scanner. Ignored for protocol version 1 over BLE.
	 */

	public void getFingerprint() {
		if (protocolVersion == 1 && connectionType == CarrierType.BLE)
			return; // only version 2 for ble
		if (this.protocol != null)
			this.protocol.getFingerprint();
	}

	/**
	 * Deletes every enrolled finger.
	 */

	public void deenrollAll() {
		// This method and the query methods below call the protocol without checking it, so
		// openDevice must have created one first.
		this.protocol.deenrollAll();
	}

	/**
	 * Requests the card status.
	 */

	public void getCardStatus() {
		this.protocol.getCardStatus();
	}

	/**
	 * Enrolls the finger placed on the scanner.
	 */

	public void enroll() {
		if (this.protocol != null)
			this.protocol.enroll();
	}

	/**
	 * Requests the vStatus.
	 */

	public void getVStatus() {
		this.protocol.getVStatus();
	}

	/**
	 * Requests the customer number.
	 */

	public void getCustomerNumber() {
		this.protocol.getCustomerNumber();
	}

	/**
	 * Verifies the finger placed on the scanner.
	 */

	public void verify() {
		this.protocol.verify();
	}

	/**
	 * Requests a random number.
	 */

	public void getRandomNumber() {
		this.protocol.getRandomNumber();
	}

	/**
	 * Requests the card serial number.
	 */

	public void getCardSerial() {
		this.protocol.getCardSerial();
	}

}
