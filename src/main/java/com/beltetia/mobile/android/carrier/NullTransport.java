/*
 * A carrier whose send, connect, disconnect and run overrides are all empty, so calls through them
 * send nothing and open no connection.
 */
package com.beltetia.mobile.android.carrier;

class NullTransport extends CarrierBase {

    public NullTransport() {
    }

    @Override
    public void sendCommand(final byte[] cmd) {
    }

    @Override
    public void sendCommandWithPayload(final byte[] cmd, final byte[] hdr, final byte[] payload) {
    }

    @Override
    public void run() {
    }

    @Override
    public void connect() {
    }

    @Override
    public void disconnect() {
    }
}
