package com.beltetia.mobile.android.carrier;

/**
 * Application-side callbacks. The enrolled count arrives through notifyProgress, and send and
 * receive progress through onRetryCount.
 */
public interface ConnectionListener {
    void notifyProgress(int progress);

    void onResult(boolean success, int code);

    void onStateChanged(ConnectionState state);

    void onDataReceived(byte[] data);

    void onAddressesReceived(String[] addresses);

    void onRetryCount(int retryCount);

    void onEnabledChanged(boolean enabled);

    void onBusyChanged(boolean busy);

    void onResponse(boolean success, int code);

    void onPayloadReceived(byte[] data);

    void onConnectionChanged(boolean connected);

    void onCommandReceived(byte[] data);

    void onRawDataReceived(byte[] data);
}
