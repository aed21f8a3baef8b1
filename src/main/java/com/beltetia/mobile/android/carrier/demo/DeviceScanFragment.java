/*
 * Shows the landing screen where the user picks a carrier device, either from a filtered BLE scan
 * or by Wi-Fi, and hands the choice to MainActivity. onCreateView wires the views, reads the
 * "Device" shared preferences, checks BLE support and location permission, and builds a scan
 * filter on a service UUID. onResume asks for Bluetooth to be enabled and calls setScanning, which
 * runs a ten-second scan; results pass through scanCallback onto the UI thread into
 * DeviceListAdapter. The BLE dialog lists that adapter, and the Wi-Fi dialog feeds connectWifi.
 * Both paths end in saveConnection, which stores the choice, selects the second tab and calls
 * connectDevice(true).
 */
package com.beltetia.mobile.android.carrier.demo;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.ParcelUuid;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class DeviceScanFragment extends Fragment {

    /**
     * Scan filter UUID: only advertisements that list this service pass. It differs from the UUID
     * this fragment advertises in startAdvertising, so the phone's own beacon does not match its
     * own filter.
     */
    private final static ParcelUuid serviceUuid = ParcelUuid.fromString("2b881000-b6a7-abad-6944-5ae72b88e357");
    private BluetoothLeScanner leScanner;
    private BluetoothAdapter bluetoothAdapter;
    View rootView;

    /**
     * Set true when a scan starts and false when it is stopped or its ten-second timeout fires.
     */
    private boolean scanning;
    private Handler handler;
    /**
     * Static, so the value is shared by every instance of the fragment; when true, onCreateView
     * starts advertising.
     */
    private static boolean advertiseOnStart = false;
    private Menu menu = null;
    private ScanSettings scanSettings;
    private List<ScanFilter> scanFilters;

    /**
     * Shared by the scan callback, the BLE dialog, the menu and onPause; it is changed only on the
     * main thread.
     */
    private DeviceListAdapter deviceAdapter;
    private Button wifiButton;
    private Button bleButton;
    private WifiManager wifiManager;
    private Switch protocolSwitch;
    private ImageView carrierImage;

    final String tag = "DeviceScanActivity";

    /**
     * Caches a row's three text views in the row's tag, so a recycled row skips findViewById.
     */
    static class ViewHolder {
        TextView nameView;
        TextView rssiView;

        TextView addressView;
    }

    /**
     * Pairs a device with its latest RSSI; rssi is mutable so a repeated sighting updates the
     * entry in place.
     */
    private class DeviceEntry {
        private BluetoothDevice device;
        private int rssi;

        DeviceEntry(BluetoothDevice device, int rssi) {
            this.device = device;
            this.rssi = rssi;
        }

        public BluetoothDevice getDevice() {
            return device;
        }

        public void setRssi(int rssi) {
            this.rssi = rssi;
        }

        public int getRssi() {
            return rssi;
        }
    }

    /**
     * Holds one entry per device address, in order of first sighting.
     */
    private class DeviceListAdapter extends BaseAdapter {
        private ArrayList<DeviceEntry> devices;
        private LayoutInflater inflater;

        DeviceListAdapter() {
            super();
            devices = new ArrayList<>();
            inflater = getLayoutInflater();
        }

        BluetoothDevice deviceAt(int position) {
            return devices.get(position).getDevice();
        }

        /**
         * Observers are not notified here; the menu_scan case calls notifyDataSetChanged right
         * after.
         */
        void clear() {
            devices.clear();
        }

        /**
         * Does a linear, case-insensitive search by address. On a match only the RSSI changes, and
         * the first device object and its position are kept; otherwise the device is appended.
         * Example: an entry for "AA:BB:CC:DD:EE:FF" at -70 plus a result for "aa:bb:cc:dd:ee:ff"
         * at -60 leaves one entry at -60 and the count unchanged.
         */
        public void addOrUpdate(BluetoothDevice newDevice, int newRssi) {
            boolean found = false;
            for (int i = 0; i < devices.size(); i++) {
                DeviceEntry entry = devices.get(i);
                if (entry.getDevice().getAddress().compareToIgnoreCase(newDevice.getAddress()) == 0) {
                    found = true;
                    entry.setRssi(newRssi);
                    break;
                }
            }

            if (!found) {
                DeviceEntry entry = new DeviceEntry(newDevice, newRssi);
                devices.add(entry);
            }
        }

        @Override
        public int getCount() {
            return devices.size();
        }

        @Override
        public Object getItem(int arg0) {
            return devices.get(arg0);
        }

        @Override
        public long getItemId(int arg0) {
            // The position doubles as the id, so ids are not stable once the list is cleared or
            // reordered.
            return arg0;
        }

        @SuppressLint({"InflateParams", "DefaultLocale"})
        @Override
        public View getView(int position, View v, ViewGroup arg2) {
            ViewHolder handle;
            // Only new rows are inflated; a recycled row reuses the holder stored in its tag.
            if (v == null) {
                v = inflater.inflate(R.layout.listitem_device, null);
                handle = new ViewHolder();
                handle.addressView = v.findViewById(R.id.device_address);
                handle.nameView = v.findViewById(R.id.device_name);
                handle.rssiView = v.findViewById(R.id.device_rssi);
                v.setTag(handle);
            } else {
                handle = (ViewHolder) v.getTag();
            }
            DeviceEntry deviceEntry = devices.get(position);
            BluetoothDevice device = deviceEntry.getDevice();
            String name = device.getName();

            // A device with a null or empty name shows the unknown_device string.
            if (name != null && name.length() > 0)
                handle.nameView.setText(name);
            else
                handle.nameView.setText(R.string.unknown_device);

            handle.addressView.setText(device.getAddress());
            // Example: an RSSI of -60 shows as "RSSI: -60".
            handle.rssiView.setText(String.format("RSSI: %d", deviceEntry.getRssi()));
            return v;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        rootView = inflater.inflate(R.layout.landing_page, container, false);

        wifiManager = (WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // The "Device" preferences file is shared with both dialogs, connectWifi and
        // saveConnection.
        SharedPreferences preferences = getActivity().getSharedPreferences("Device", Context.MODE_PRIVATE);

        protocolSwitch = rootView.findViewById(R.id.protocol_switch);
        carrierImage = rootView.findViewById(R.id.carrier_image);

        // Defaults to the new carrier on first run. Toggling the switch is persisted only when
        // saveConnection runs.
        boolean isNew = preferences.getBoolean("isNewCarrier", true);
        protocolSwitch.setChecked(isNew);
        carrierImage.setImageResource(isNew ? R.drawable.newcarrier_new : R.drawable.oldcarrier_oldr);

        // The click only swaps the picture; nothing is stored until a connection is saved.
        protocolSwitch.setOnClickListener((v) -> {
            carrierImage.setImageResource(protocolSwitch.isChecked() ? R.drawable.newcarrier_new : R.drawable.oldcarrier_oldr);
        });

        wifiButton = rootView.findViewById(R.id.btnWifi);
        wifiButton.setOnClickListener((v) -> {
            showWifiDialog();
        });

        bleButton = rootView.findViewById(R.id.btnBLE);
        bleButton.setOnClickListener((v) -> {
            showBleDialog();
        });

        deviceAdapter = new DeviceListAdapter();
        // Created here, on the thread running onCreateView; it runs the scan and advertising
        // timeouts.
        handler = new Handler();

        if (!getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            ((MainActivity) getActivity()).showMessage("BLE is not supported");
            getActivity().finish();
        }

        // When a rationale should be shown, no request is made here.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION)) {
                ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 0);
            }
        }

        BluetoothManager bluetoothManager = (BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
        // requireNonNull throws if the system has no Bluetooth service. A null adapter means no
        // Bluetooth, and the method returns early with the scanner and filters unset; onResume and
        // setScanning then return at once.
        bluetoothAdapter = Objects.requireNonNull(bluetoothManager).getAdapter();
        if (bluetoothAdapter == null) {
            ((MainActivity) getActivity()).showMessage("Bluetooth is not Supported");
            getActivity().finish();
            return rootView;
        }
        // This can be null while Bluetooth is off; setScanning fetches it again in that case.
        leScanner = bluetoothAdapter.getBluetoothLeScanner();
        ScanFilter filter = new ScanFilter.Builder()
                .setServiceUuid(serviceUuid)
                .build();

        scanSettings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_BALANCED)
                .build();

        scanFilters = new ArrayList<>();
        scanFilters.add(filter);

        // advertiseOnStart is initialised to false.
        if (advertiseOnStart) {
            startAdvertising();
        }


        return rootView;
    }


    private void showWifiDialog() {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.ipconnection_info, null);
        final EditText ip_entry_text;
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setIconAttribute(android.R.attr.alertDialogIcon);
        builder.setTitle("WIFI Connection");
        builder.setView(view);

        SharedPreferences prefs = getActivity().getSharedPreferences("Device", Context.MODE_PRIVATE);

        // Get the IP ADDR from the TEXT Field
        ip_entry_text = view.findViewById(R.id.ip_entry_edittext);
        EditText wifi_ssid = view.findViewById(R.id.wifi_ssid);
        EditText wifi_password = view.findViewById(R.id.wifi_password);

        // Reloads the stored flag into the switch, so an unsaved toggle is discarded. Example: if
        // true is stored and the user turned the switch off, opening this dialog turns it back on.
        boolean isNew = prefs.getBoolean("isNewCarrier", true);
        protocolSwitch.setChecked(isNew);
        // These defaults fill the fields only when nothing has been stored under those keys.
        wifi_ssid.setText(prefs.getString("SSID", "CarrierNet"));
        wifi_password.setText(prefs.getString("Password", "YOUR_WIFI_PASSWORD"));
        ip_entry_text.setText(prefs.getString("IPAddress", "192.168.4.1:9001"));

        // The IP address is stored here; SSID and password are stored inside connectWifi.
        builder.setPositiveButton("OK", (arg0, arg1) -> {
            String ssid = wifi_ssid.getText().toString();
            String ipaddress = ip_entry_text.getText().toString();
            String password = wifi_password.getText().toString();

            getActivity().getSharedPreferences("Device", Context.MODE_PRIVATE).edit().putString("IPAddress", ipaddress).apply();
            connectWifi(ssid, password, ipaddress);
        });

        builder.setNegativeButton("Cancel", (arg0, arg1) -> {
        });

        builder.show();
    }

    private void showBleDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle("Choose BLE Connection");
        // Shows the live scan list; arg1 is the position of the tapped row, used to look up its
        // device.
        builder.setAdapter(deviceAdapter, (arg0, arg1) -> {
            BluetoothDevice device = deviceAdapter.deviceAt(arg1);

            if (device == null) return;

            // For an unnamed device the name is null and is stored as such.
            saveConnection(device.getName(),
                    "BLE",
                    device.getAddress()
            );
        });

        builder.setNegativeButton("Cancel", (arg0, arg1) -> {
        });

        builder.show();
    }


    /**
     * Persists the choice with apply(), which writes asynchronously, and copies it into
     * MainActivity's static fields. It then selects tab index 1 and starts the connection. The
     * activity must have a tab_layout with at least two tabs.
     */
    private void saveConnection(String deviceName, String connectionType, String deviceAddress) {
        SharedPreferences.Editor edit = getActivity().getSharedPreferences("Device", Context.MODE_PRIVATE).edit();
        edit.putBoolean("isNewCarrier", protocolSwitch.isChecked());
        edit.putString("DeviceName", deviceName);
        edit.putString("ConnectionType", connectionType);
        edit.putString("DeviceID", deviceAddress);

        edit.apply();

        MainActivity.connectionType = connectionType;
        MainActivity.deviceAddress = deviceAddress;

        TabLayout tabLayout = getActivity().findViewById(R.id.tab_layout);
        tabLayout.getTabAt(1).select();
        MainActivity.getInstance().setConnectionType(connectionType);
        MainActivity.getInstance().setDeviceAddress(deviceAddress);
        MainActivity.getInstance().connectDevice(true);
    }

    /**
     * ADVERTISE_FAILED_ALREADY_STARTED is ignored, since repeated beacon presses reuse this
     * callback; other failures are only logged.
     */
    private final AdvertiseCallback advertiseCallback = new AdvertiseCallback() {
        @Override
        public void onStartFailure(int errorCode) {
            if (errorCode == ADVERTISE_FAILED_ALREADY_STARTED) {
                return;
            }
            Log.d(tag, "onStartFailure: " + errorCode);
        }

        @Override
        public void onStartSuccess(AdvertiseSettings settingsInEffect) {
            Log.d(tag, "onStartSuccess: " + settingsInEffect);
        }
    };

    /**
     * Advertises, without connections, the adapter name and a service UUID at high power. With
     * setTimeout(0) the settings add no time limit, so the stop posted to the handler 30 seconds
     * later ends it.
     */
    private void startAdvertising() {

        BluetoothLeAdvertiser advertiser = bluetoothAdapter.getBluetoothLeAdvertiser();

        // Null when the device cannot advertise or Bluetooth is off.
        if (advertiser == null) return;

        handler.postDelayed(() -> {
            advertiser.stopAdvertising(advertiseCallback);
        }, 30000);

        AdvertiseSettings settings = new AdvertiseSettings.Builder()
                .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_BALANCED)
                .setTimeout(0)
                .setConnectable(false)
                .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH)
                .build();

        // The advertisement includes the device name (setIncludeDeviceName), so this name is what
        // scanners see.
        BluetoothAdapter.getDefaultAdapter().setName("TTLS");
        ParcelUuid parcelUuid = ParcelUuid.fromString("2b881007-b6a7-abad-6944-5ae72b88e357");

        Log.d(tag, "startAdvertising: " + parcelUuid);
        AdvertiseData data = new AdvertiseData.Builder()
                .setIncludeDeviceName(true)
                .setIncludeTxPowerLevel(false)
                .addServiceUuid(parcelUuid)
                .build();

        advertiser.startAdvertising(settings, data, advertiseCallback);
    }

    /**
     * Stores SSID, password and address, then joins the network. If the phone is already on that
     * SSID, the connection is saved at once. Otherwise it searches the configured networks for a
     * matching entry and switches to it.
     */
    private void connectWifi(String ssid, String password, String address) {

        SharedPreferences.Editor edit = getActivity().getSharedPreferences("Device", Context.MODE_PRIVATE).edit();
        edit.putString("SSID", ssid);
        edit.putString("Password", password);
        edit.putString("DeviceID", address);

        edit.apply();
        final WifiConfiguration wifiConfig = new WifiConfiguration();
        // WifiConfiguration expects quoted strings, so CarrierNet becomes "\"CarrierNet\"".
        wifiConfig.SSID = "\"" + ssid + "\"";
        wifiConfig.preSharedKey = "\"" + password + "\"";
        Log.d("Wifi: ", ssid);
        WifiInfo connectionInfo;
        wifiManager.addNetwork(wifiConfig);
        connectionInfo = wifiManager.getConnectionInfo();

        // getSSID returns the name in quotes for a UTF-8 SSID, hence the quoted comparison.
        String ssidWifi = connectionInfo.getSSID();
        boolean reconnected;
        if (ssidWifi.equals("\"" + ssid + "\"")) {
            // For Wi-Fi, the address doubles as the device name and the device ID.
            saveConnection(address, "WIFI", address);
            return;
        }

        List<WifiConfiguration> networks = wifiManager.getConfiguredNetworks();
        // With Wi-Fi switched off there is no list, and nothing to join.
        if (networks == null)
            return;
        // loop thru the networks in the network list searching for the ssid
        for (WifiConfiguration i : networks) {
            if (i.SSID != null && i.SSID.equals("\"" + ssid + "\"")) {
                wifiManager.disconnect();
                // The true argument disables the other configured networks so this one is chosen.
                wifiManager.enableNetwork(i.networkId, true);
                reconnected = wifiManager.reconnect();

                saveConnection(address, "WIFI", address);
                // Stops at the first matching entry whose reconnect() returns true; on false,
                // later entries with the same SSID are tried.
                if (reconnected)
                    break;
            }
        }


    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 is the Bluetooth enable request sent from onResume(). A cancelled result calls
        // finish().
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_CANCELED) {
                getActivity().finish();
                return;
            }
        }
        // Other request codes and results go to the superclass.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 0:
                if (grantResults.length > 0) {
                    int permission = grantResults[0];
                }
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The scan item empties and refreshes the list before a new ten-second scan. Stop ends the
        // current scan.
        switch (item.getItemId()) {
            case R.id.beacon:
                startAdvertising();
                break;
            case R.id.menu_stop:
                setScanning(false);
                break;
            case R.id.menu_scan:
                deviceAdapter.clear();
                deviceAdapter.notifyDataSetChanged();
                setScanning(true);
                break;
            case R.id.menu_wifi:
                showWifiDialog();
                break;
        }

        // Returns true even for items not matched above, so those are reported as handled.
        return true;
    }


    @Override
    public void onResume() {
        super.onResume();
        if (bluetoothAdapter == null)
            return;

        if (!bluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            // Request code 1 matches the check in onActivityResult.
            startActivityForResult(enableBtIntent, 1);
        }

        // Runs even while the enable prompt is showing; if the scanner is still null, setScanning
        // only fetches it.
        setScanning(true);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the scan and empties the list without notifying, so the displayed rows change at
        // the next notify.
        setScanning(false);
        deviceAdapter.clear();
    }

    /**
     * The callback object also serves as the handler token for the scheduled stop in setScanning.
     */
    private ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            super.onBatchScanResults(results);
        }

        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
        }

        @Override
        public void onScanResult(int callbackType, final ScanResult result) {
            super.onScanResult(callbackType, result);

            if (deviceAdapter == null) return;
            if (result == null) return;

            // Results can arrive after the fragment detaches, when there is no activity to post
            // to.
            if (getActivity() == null) {
                return;
            }

            // The adapter's list is only changed on the UI thread, where the list view reads it.
            getActivity().runOnUiThread(() -> {
                deviceAdapter.addOrUpdate(result.getDevice(), result.getRssi());
                deviceAdapter.notifyDataSetChanged();
            });
        }
    };

    /**
     * Starting a scan schedules a stop 10000 ms ahead, seeds bonded devices and starts the
     * filtered scan. Example: a start at uptime 50000 schedules a stop at 60000; a restart at
     * 55000 removes that stop and schedules one at 65000.
     */
    private void setScanning(boolean scanStatus) {

        if (bluetoothAdapter == null)
            return;
        if (leScanner != null) {

            if (scanStatus) {
                // The stop posted by an earlier start is replaced, so each scan gets its ten seconds.
                handler.removeCallbacksAndMessages(scanCallback);
                handler.postAtTime(() -> {
                    scanning = false;
                    leScanner.stopScan(scanCallback);
                }, scanCallback, SystemClock.uptimeMillis() + 10000);

                if (bluetoothAdapter.isEnabled()) {

                    // Bonded devices are listed with a fixed RSSI of -23 and without the UUID
                    // filter; a later scan result for the same address replaces that RSSI.
                    for (BluetoothDevice device : bluetoothAdapter.getBondedDevices()) {
                        deviceAdapter.addOrUpdate(device, -23);
                    }
                }

                scanning = true;
                leScanner.startScan(scanFilters, scanSettings, scanCallback);
            } else {
                scanning = false;
                leScanner.stopScan(scanCallback);
            }
            // Asks the activity to rebuild its options menu after each start or stop.
            getActivity().invalidateOptionsMenu();
        } else {
            // No scan starts on this call; the next call uses the scanner fetched here.
            leScanner = bluetoothAdapter.getBluetoothLeScanner();
        }
    }
}
