/*
 * Drives MainActivity through its connect paths: a Wi-Fi dialog that saves the board's address,
 * network and password to the "Device" preferences and joins that network; a BLE scan that merges
 * bonded devices with advertising ones; a BLE pick that stores the protocol switch and opens
 * MainActivity.secondaryCarrier; a timed beacon advertisement; and start-up without BLE or without
 * a Bluetooth adapter. Each test begins from the activity and board fields of AppTestBase. Results
 * are read back through Robolectric shadows, the preferences file or the static clients
 * MainActivity exposes.
 */
package com.beltetia.mobile.android.carrier.demo;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.Switch;
import android.widget.TextView;

import com.beltetia.mobile.android.carrier.CarrierClient;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.Collections;
import java.util.HashSet;
import java.util.Arrays;

import stubs.BlePeripheral;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J2 to J7: the Connect page.
 */
public class ConnectPageTest extends AppTestBase {
    /**
     * MAC of the device BlePeripheral serves in these tests; the pick test expects it back as the
     * saved DeviceID.
     */
    private static final String ADDRESS = "00:11:22:33:AA:BB";

    /**
     * Opens the same private "Device" preferences file the app commits its connection choice to,
     * so each call sees the latest saved values.
     */
    private SharedPreferences device() {
        return activity.getSharedPreferences("Device", Context.MODE_PRIVATE);
    }

    /**
     * Gives the resource id the ImageView's current drawable was created from, read through its
     * Robolectric shadow, so a test can tell which picture is shown without comparing bitmaps.
     */
    private int imageOf(int id) {
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void wifiDialogStoresJoinsAndConnects() throws Exception {
        connectWifi();
        // The stored address is the loopback host plus the board's port, so the Wi-Fi link in
        // these tests reaches the board through that port.
        assertEquals("127.0.0.1:" + board.getPort(), device().getString("IPAddress", ""));
        assertEquals("BoardNet", device().getString("SSID", ""));
        assertEquals("secret99", device().getString("Password", ""));
        assertEquals("WIFI", device().getString("ConnectionType", ""));
        WifiManager wifi = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        boolean joined = false;
        // WifiConfiguration keeps SSIDs wrapped in double quotes, so the match is against the
        // quoted form; any one configured network carrying it is enough.
        for (WifiConfiguration network : wifi.getConfiguredNetworks())
            joined |= network.SSID.equals("\"BoardNet\"");
        assertTrue(joined);
        // A successful connect also moves the pager from the first page to page 1.
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.view_pager)).getCurrentItem());
    }

    @Test
    public void recreatingTheActivityClosesTheLinkItOpened() throws Exception {
        connectWifi();
        // Kept in a local so that the wait below checks the client that existed before recreate,
        // whatever the static field holds afterwards.
        CarrierClient link = MainActivity.primaryCarrier;
        controller.recreate();
        waitFor(() -> !link.isConnected());
    }

    @Test
    public void bleScanListsBondedAndAdvertisingDevicesOnce() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice bonded = adapter.getRemoteDevice("00:11:22:33:44:01");
        shadowOf(bonded).setName("Bonded carrier");
        shadowOf(adapter).setBondedDevices(new HashSet<>(Collections.singletonList(bonded)));
        new BlePeripheral(board, false, adapter.getRemoteDevice(ADDRESS)).advertise(adapter.getBluetoothLeScanner(), -60);
        // Scan is chosen twice and the main looper drained; the dialog must still list each device
        // once, so a repeated scan may not add duplicate rows.
        select(R.id.menu_scan);
        select(R.id.menu_scan);
        ShadowLooper.idleMainLooper();
        tap(R.id.btnBLE);
        ListAdapter rows = ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getListView().getAdapter();
        // Two rows: the bonded device first, then the advertising one, which has no name set, so
        // it shows the unknown_device string and the RSSI passed to advertise.
        assertEquals(2, rows.getCount());
        assertEquals("Bonded carrier", ((TextView) rows.getView(0, null, null).findViewById(R.id.device_name)).getText());
        TextView unknown = rows.getView(1, null, null).findViewById(R.id.device_name);
        assertEquals(activity.getString(R.string.unknown_device), unknown.getText());
        assertEquals("RSSI: -60", ((TextView) rows.getView(1, null, null).findViewById(R.id.device_rssi)).getText());
        // A scan callback stays registered while scanning; after ten seconds of main-looper time
        // it must be gone, so the scan stops on a timer of at most that length.
        assertFalse(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
    }

    @Test
    public void pickingABleDeviceStoresTheProtocolChoiceAndConnects() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
        shadowOf(adapter).setBondedDevices(new HashSet<>(Collections.singletonList(device)));
        new BlePeripheral(board, false, device);
        select(R.id.menu_scan);
        Switch protocol = activity.findViewById(R.id.protocol_switch);
        // Toggling the protocol switch must change the carrier picture to
        // R.drawable.oldcarrier_oldr, and after the pick leave isNewCarrier false in the
        // preferences.
        tap(protocol);
        assertEquals(R.drawable.oldcarrier_oldr, imageOf(R.id.carrier_image));
        tap(R.id.btnBLE);
        // Row 0 is the single bonded device; picking it opens the BLE link on
        // MainActivity.secondaryCarrier rather than on the primary client.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        waitFor(() -> MainActivity.secondaryCarrier.isConnected());
        assertFalse(device().getBoolean("isNewCarrier", true));
        assertEquals("BLE", device().getString("ConnectionType", ""));
        assertEquals(ADDRESS, device().getString("DeviceID", ""));
    }

    @Test
    public void beaconAdvertisesForThirtySeconds() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The shadow adapter is marked as supporting multiple advertisement before the beacon item
        // is chosen, so the app's beacon start has an advertiser to use.
        shadowOf(adapter).setIsMultipleAdvertisementSupported(true);
        select(R.id.beacon);
        BluetoothLeAdvertiser advertiser = adapter.getBluetoothLeAdvertiser();
        assertEquals(1, shadowOf(advertiser).getAdvertisementRequestCount());
        assertEquals("2b881007-b6a7-abad-6944-5ae72b88e357",
                shadowOf(advertiser).getLastAdvertisingData().getServiceUuids().get(0).toString());
        // After 30 seconds of looper time the request count must be back to 0, so the beacon stops
        // itself on a timer rather than on a later user action.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals(0, shadowOf(advertiser).getAdvertisementRequestCount());
    }

    @Test
    public void withoutBleTheActivityFinishes() {
        // FEATURE_BLUETOOTH_LE is cleared before a second MainActivity is built, so its start-up
        // check sees a phone without BLE; it must finish and leave its reason in the static
        // MainActivity.message.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        MainActivity second = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(second.isFinishing());
        assertEquals("BLE is not supported", MainActivity.message);
    }

    @Test
    public void withoutABluetoothAdapterTheActivityFinishes() {
        // With no adapter at all the activity also finishes, but its reason appears in the
        // data_value view rather than in MainActivity.message.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        MainActivity second = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(second.isFinishing());
        assertEquals("::Bluetooth is not Supported", ((TextView) second.findViewById(R.id.data_value)).getText().toString());
    }
}
