package com.beltetia.mobile.android.carrier;

/**
 * Application-side callbacks, one for each kind of board reply. Send and receive progress both
 * arrive through onProgress.
 */
public interface ConnectionListener {
    void onEnrolledCount(int count);

    void onEnroll(boolean success, int id);

    void onStateChanged(ConnectionState state);

    void onDataReceived(byte[] data);

    void onDirectoryList(String[] fileNames);

    void onProgress(int percent);

    void onDeenroll(boolean success);

    void onFileWrite(boolean success);

    void onVerify(boolean success, int id);

    void onRandomNumber(byte[] data);

    void onFileDelete(boolean success);

    void onFingerprint(byte[] data);

    void onFileRead(byte[] data);
}
