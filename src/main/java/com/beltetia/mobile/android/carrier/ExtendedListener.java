package com.beltetia.mobile.android.carrier;

/**
 * Listener for the replies that CarrierProtocol has routed, plus state and progress callbacks.
 * onProgress carries receive progress and onPercentComplete send progress.
 */
interface ExtendedListener {
    void onDirectoryList(String[] fileNames);

    void onFileDelete(boolean success);

    void onEnroll(boolean success, int id);

    void onStateChanged(ConnectionState state);

    void onEnrolledCount(int count);

    void onFileWrite(boolean success);

    void onVerify(boolean success, int id);

    void onPayloadReceived(byte[] data);

    void onProgress(int progress);

    void onDeenroll(boolean success);

    void onRandomNumber(byte[] data);

    void onPercentComplete(int progress);

    void onFingerprint(byte[] data);

    void onFileRead(byte[] data);
}
