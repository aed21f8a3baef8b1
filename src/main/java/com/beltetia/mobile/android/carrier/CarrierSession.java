/*
 * Holds the CarrierClient passed at construction, together with its own Commands instance.
 */
package com.beltetia.mobile.android.carrier;

public class CarrierSession {
    protected CarrierClient service = null;
    Commands commands = new Commands();

    public CarrierSession(CarrierClient client) {
        this.service = client;
    }

}
