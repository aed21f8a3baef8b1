package com.beltetia.mobile.android.carrier.demo;

/**
 * Callbacks for file download and file listing results
 */
interface FileCallbacks {
    /**
     * readFile is the raw response with its header; the shown implementation drops the first 8
     * bytes.
     */
    void onFileDownloaded(byte[] readFile);
    void onFileListed(String[] fileNames);
}
