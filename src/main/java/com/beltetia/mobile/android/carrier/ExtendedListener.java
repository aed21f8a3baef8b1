package com.beltetia.mobile.android.carrier;

/**
 * Listener combining connection, response, progress and raw-data callbacks. setRetryCount carries
 * the enrolled count, which reaches ConnectionListener's notifyProgress.
 */
interface ExtendedListener {
    void onAddressesReceived(String[] strings);

    void onEnabledChanged(boolean enabled);

    void onResult(boolean success, int code);

    void onStateChanged(ConnectionState state);

    void setRetryCount(int retryCount);

    void onBusyChanged(boolean busy);

    void onResponse(boolean success, int code);

    void onPayloadReceived(byte[] data);

    void onProgress(int progress);

    void onConnectionChanged(boolean connected);

    void onCommandReceived(byte[] data);

    void onPercentComplete(int progress);

    void onRawDataReceived(byte[] data);

    void onExtraDataReceived(byte[] data);
}
