/*
 * Callbacks for state changes, two kinds of progress and completed received payloads.
 */
package com.beltetia.mobile.android.carrier;

interface TransportObserver {
    void onStateChanged(ConnectionState state);

    void onProgress(int percent);

    void onPayloadReceived(byte[] data);

    void onPercentComplete(int progress);
}
