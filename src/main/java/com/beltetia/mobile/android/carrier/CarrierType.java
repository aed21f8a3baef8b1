package com.beltetia.mobile.android.carrier;

/**
 * A set of values that identify the type of establishing an
 * IO connection.
 */
public enum CarrierType {
    /**
     * values() and ordinal() follow this order, with NONE at index 0.
     */
    NONE,
    BLE,
    SERIAL,
    TCP,
    USB
}
