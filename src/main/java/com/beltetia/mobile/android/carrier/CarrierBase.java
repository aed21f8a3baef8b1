/*
 * Provides a Transport and Runnable base whose connect, disconnect, run and send methods do
 * nothing. It keeps the context, observer and address it is handed, and tracks a ConnectionState
 * that starts as Disconnected. initialize must run before state changes can reach an observer.
 */
package com.beltetia.mobile.android.carrier;

import android.content.Context;

class CarrierBase implements Transport, Runnable {
    protected Context context = null;
    protected TransportObserver listener = null;
    protected String address = "";
    protected ConnectionState state = ConnectionState.Disconnected;

    @Override
    public void initialize(Context context, TransportObserver listener) {
        this.context = context;
        this.listener = listener;
    }

    @Override
    public void connect() {
        // Implemented by subclasses if needed
    }

    @Override
    public void disconnect() {
        // Implemented by subclasses if needed
    }

    /**
     * The state is stored before the observer is told, so an observer that calls getState sees the
     * new value. With no observer set, the change is recorded silently.
     */
    protected void setState(ConnectionState newState) {
        this.state = newState;
        if (listener != null) {
            listener.onStateChanged(state);
        }
    }

    @Override
    public ConnectionState getState() {
        return state;
    }

    @Override
    public void setAddress(String address) {
        this.address = address;
    }

    @Override
    public void run() {
        // Implemented by subclasses if needed
    }

    @Override
    public void sendData(byte[] data) {
        // Subclasses should implement
    }

    @Override
    public void sendCommand(byte[] command) {
        // Subclasses should implement
    }

    @Override
    public void sendCommandWithPayload(byte[] command, byte[] subCommand, byte[] payload) {
        // Subclasses should implement
    }

    /**
     * Keeps only the low 16 bits, high byte first, so 0x1234 becomes 12 34 and 0x12345 also
     * becomes 23 45.
     */
    static byte[] toShortBytes(int value) {
        return new byte[]{
            (byte) ((value >> 8) & 0xFF),
            (byte) (value & 0xFF)
        };
    }
}
