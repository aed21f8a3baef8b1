package com.beltetia.mobile.android.carrier;

/**
 * An enumerated list of values that represent any state of connectivity.
 */
public enum ConnectionState {
    /**
     * Disconnected is the state every CarrierBase starts in.
     */
    Disconnected,
    Connected,
    Error,
    Connecting,
    Disconnecting,
    Listening
}
