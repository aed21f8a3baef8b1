/*
 * Covers switching between the BLE link on MainActivity.secondaryCarrier and the Wi-Fi link on
 * primaryCarrier. Before each test, BlePeripheral serves a bonded BLE device and a scan is run, so
 * the BLE dialog can offer that device. Each case ends by waiting for the activity's private
 * switching flag to clear. It then checks the board's first two raw commands: an RF mode set
 * followed by a reset.
 */
package com.beltetia.mobile.android.carrier.demo;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.Button;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWifiInfo;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.HashSet;

import stubs.BlePeripheral;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J22: asking for one link while the other is up hands over through the board's RF mode.
 */
public class SwitchingTest extends AppTestBase {

    @Before
    public void boardAlsoAdvertisesOverBle() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:AA:BB");
        shadowOf(adapter).setBondedDevices(new HashSet<>(Collections.singletonList(device)));
        // The constructor hooks the peripheral into the device's GATT connection, so the object
        // need not be kept in a field.
        new BlePeripheral(board, false, device);
        select(R.id.menu_scan);
    }

    private void pickBle() {
        tap(R.id.btnBLE);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
    }

    /** Lets the hand-over thread finish, so that it touches no later test's clients. */
    private void waitForHandOver() throws Exception {
        // Read by reflection because the field is private; each poll of waitFor reads the current
        // value afresh.
        Field switching = MainActivity.class.getDeclaredField("switching");
        switching.setAccessible(true);
        waitFor(() -> {
            try {
                return !switching.getBoolean(activity);
            } catch (IllegalAccessException e) {
                // An access failure becomes a test failure rather than a false result that would
                // keep the wait polling.
                throw new AssertionError(e);
            }
        });
    }

    private void assertModeCommandsSent() throws Exception {
        waitForHandOver();
        // Order matters: the mode command must be the very first raw command, and the reset the
        // second.
        assertTrue(board.rawCommands().get(0).startsWith("ESP32_SET_RFMODE"));
        assertTrue(board.rawCommands().get(1).equals("ESP32_RESET"));
    }

    @Test
    public void wifiWhileBleIsUp() throws Exception {
        pickBle();
        waitFor(() -> MainActivity.secondaryCarrier.isConnected());
        connectWifi();
        waitFor(() -> !MainActivity.secondaryCarrier.isConnected());
        assertModeCommandsSent();
    }

    @Test
    public void aSwitchToANetworkThePhoneNoLongerHasConnectsStraightToTheBoard() throws Exception {
        pickBle();
        waitFor(() -> MainActivity.secondaryCarrier.isConnected());
        confirmWifiDialog();
        shadowOf(Looper.getMainLooper()).idle();
        WifiManager wifi = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // After the Wi-Fi dialog is confirmed, every configured network is removed, the connection
        // info is reset and adding a network is made to fail, so the phone cannot join that
        // network. The app must still reach the board and end up Connected over WIFI.
        for (WifiConfiguration network : wifi.getConfiguredNetworks()) wifi.removeNetwork(network.networkId);
        shadowOf(wifi).setConnectionInfo(ShadowWifiInfo.newInstance());
        shadowOf(wifi).setAddNetworkFailure();
        waitFor(() -> !MainActivity.secondaryCarrier.isConnected());
        assertModeCommandsSent();
        waitFor(() -> MainActivity.primaryCarrier.isConnected() && text(R.id.connection_state).equals("Connected"));
        assertEquals("WIFI:", text(R.id.connection_type));
    }

    @Test
    public void bleWhileWifiIsUp() throws Exception {
        connectWifi();
        pickBle();
        // Waits for both conditions together, BLE up and Wi-Fi down, since the hand-over closes
        // the old link.
        waitFor(() -> MainActivity.secondaryCarrier.isConnected() && !MainActivity.primaryCarrier.isConnected());
        assertModeCommandsSent();
        assertEquals("BLE:", text(R.id.connection_type));
        assertEquals("Connected", text(R.id.connection_state));
        // After the switch, the BLE menu button must offer Disconnect and the count item must be
        // visible.
        Button ble = menuItem(R.id.menu_connect_ble).getActionView().findViewById(R.id.connection);
        assertEquals("Disconnect", ble.getText().toString());
        assertTrue(menuItem(R.id.menu_count).isVisible());
    }
}
