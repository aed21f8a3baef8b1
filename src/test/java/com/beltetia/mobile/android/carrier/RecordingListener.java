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
    public final LinkedBlockingQueue<String> events = new LinkedBlockingQueue<>();

    /**
     * Waits for the first event that starts with prefix, dropping the ones before it. Runs what
     * is posted to the main looper meanwhile.
     */
    public String await(String prefix) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            String event = events.poll(20, TimeUnit.MILLISECONDS);
            if (event != null && event.startsWith(prefix)) return event;
        }
        fail("no " + prefix);
        return null;
    }

    private void add(String event) {
        events.add(event);
    }

    public void notifyProgress(int progress) { add("notifyProgress:" + progress); }
    public void onResult(boolean success, int code) { add("onResult:" + success + ":" + code); }
    public void onStateChanged(ConnectionState state) { add("onStateChanged:" + state); }
    public void onDataReceived(byte[] data) { add("onDataReceived:" + Commands.bytesToHex(data)); }
    public void onAddressesReceived(String[] addresses) { add("onAddressesReceived:" + String.join(",", addresses)); }
    public void onRetryCount(int retryCount) { add("onRetryCount:" + retryCount); }
    public void onEnabledChanged(boolean enabled) { add("onEnabledChanged:" + enabled); }
    public void onBusyChanged(boolean busy) { add("onBusyChanged:" + busy); }
    public void onResponse(boolean success, int code) { add("onResponse:" + success + ":" + code); }
    public void onPayloadReceived(byte[] data) { add("onPayloadReceived:" + Commands.bytesToHex(data)); }
    public void onConnectionChanged(boolean connected) { add("onConnectionChanged:" + connected); }
    public void onCommandReceived(byte[] data) { add("onCommandReceived:" + data.length); }
    public void onRawDataReceived(byte[] data) { add("onRawDataReceived:" + Commands.bytesToHex(data)); }
}
