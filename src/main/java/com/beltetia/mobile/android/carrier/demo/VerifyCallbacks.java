package com.beltetia.mobile.android.carrier.demo;

/**
 * Callbacks for verify, file read, enroll and de-enroll results
 */
interface VerifyCallbacks {
    /**
     * index selects the card slot that CardUtils.cardFileName turns into a file name.
     */
    void onVerify(boolean success, int index);
    void onFileRead(byte[] readFile);
    void onEnroll(boolean success, int index);
    void onDeenroll(boolean success);
}
