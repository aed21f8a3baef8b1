/*
 * Turns every ConnectionListener callback into a "name:arguments" string on a thread-safe queue,
 * so callbacks made on any thread can be checked from the test thread. await takes events off the
 * queue in order and runs main-looper tasks meanwhile, so callbacks posted to the main thread are
 * delivered during the wait.
 */
package com.beltetia.mobile.android.carrier;

import android.os.Looper;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Records each ConnectionListener call as "name:arguments" for the tests to wait on.
 */
public class RecordingListener implements ConnectionListener {
    /**
     * Public so that tests can poll, clear or iterate it directly.
     */
    public final LinkedBlockingQueue<String> events = new LinkedBlockingQueue<>();

    /**
     * Waits for the first event that starts with prefix, dropping the ones before it. Runs what
     * is posted to the main looper meanwhile.
     */
    public String await(String prefix) throws InterruptedException {
        // The deadline is 10 seconds, and idling the looper before each 20 ms poll lets callbacks
        // posted to the main thread arrive.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            String event = events.poll(20, TimeUnit.MILLISECONDS);
            // Unmatched events are removed for good, so a later await cannot find an event that an
            // earlier await skipped.
            if (event != null && event.startsWith(prefix)) return event;
        }
        // fail throws, so the return is never reached.
        fail("no " + prefix);
        return null;
    }

    private void add(String event) {
        events.add(event);
    }

    public void onEnrolledCount(int count) { add("onEnrolledCount:" + count); }
    public void onEnroll(boolean success, int code) { add("onEnroll:" + success + ":" + code); }
    public void onStateChanged(ConnectionState state) { add("onStateChanged:" + state); }
    /**
     * Byte arrays become hex text, and the tests count two characters per byte.
     */
    public void onDataReceived(byte[] data) { add("onDataReceived:" + Commands.bytesToHex(data)); }
    public void onDirectoryList(String[] fileNames) { add("onDirectoryList:" + String.join(",", fileNames)); }
    public void onProgress(int percent) { add("onProgress:" + percent); }
    public void onDeenroll(boolean success) { add("onDeenroll:" + success); }
    public void onFileWrite(boolean success) { add("onFileWrite:" + success); }
    public void onVerify(boolean success, int code) { add("onVerify:" + success + ":" + code); }
    public void onRandomNumber(byte[] data) { add("onRandomNumber:" + Commands.bytesToHex(data)); }
    public void onFileDelete(boolean success) { add("onFileDelete:" + success); }
    /**
     * Only the length is recorded, so tests compare sizes such as 46080.
     */
    public void onFingerprint(byte[] data) { add("onFingerprint:" + data.length); }
    public void onFileRead(byte[] data) { add("onFileRead:" + Commands.bytesToHex(data)); }
}
