/*
 * The operations a carrier offers: initialize with an observer, set the address, connect,
 * disconnect, send commands, payloads or raw data, and report state.
 */
package com.beltetia.mobile.android.carrier;

import android.content.Context;

interface Transport
{
    void initialize(Context context, TransportObserver observer);

    void sendCommand(byte[] cmd);

    void sendCommandWithPayload(byte[] cmd, byte[] hdr, byte[] data);

    void setAddress(String address);

    void sendData(byte[] data);

    void connect();

    void disconnect();

    ConnectionState getState();
}
