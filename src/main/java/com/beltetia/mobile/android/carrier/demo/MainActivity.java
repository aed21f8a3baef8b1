/*
 * Runs the demo's single screen: a four-page tabbed pager plus an options menu that drive two
 * CarrierClient links, primaryCarrier opened in TCP mode for Wi-Fi and secondaryCarrier opened for
 * BLE. Most menu commands go to whichever client reports connected, Wi-Fi first, and the clients
 * answer through the ConnectionListener callbacks, which post text and button changes to the UI
 * thread and pass file and enrollment results to the page callbacks. applyConnectionState records
 * each link state and rebuilds menu visibility through updateMenuState. switchToWifi and
 * switchToBle move from one link to the other on a worker thread by sending commands, closing one
 * client and polling until the other connects. Settings such as SSID, password, protocol
 * generation and the file key live in the private "Device" preferences.
 */
package com.beltetia.mobile.android.carrier.demo;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.beltetia.mobile.android.carrier.CarrierClient;
import com.beltetia.mobile.android.carrier.CarrierSession;
import com.beltetia.mobile.android.carrier.CarrierType;
import com.beltetia.mobile.android.carrier.ConnectionListener;
import com.beltetia.mobile.android.carrier.ConnectionState;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.Date;
import java.util.List;
import java.util.Objects;

public class MainActivity extends AppCompatActivity implements ConnectionListener
{
    private static final String         _TAG = "MainActivity";
    /**
     * Set to the current activity in onCreate and returned by getInstance, so other classes can
     * reach the live screen without being handed a reference.
     */
    private static MainActivity   instance = null;

    /**
     * Link kind as text; getConnectionMode matches it case-insensitively against BLE, WIFI and
     * USB, and the switch threads overwrite it before reconnecting.
     */
    public static String connectionType;
    /**
     * Address given to whichever client connectDevice or connectBle opens next.
     */
    public static String deviceAddress;
    /**
     * Last text passed to showMessage, kept after the view is updated.
     */
    public static String message;
    /**
     * Client opened in TCP mode by connectDevice; applyConnectionState records its connection as
     * WIFI. It is created in onCreate with the application context.
     */
    @SuppressLint("StaticFieldLeak")
    public static CarrierClient primaryCarrier;
    /**
     * Client opened for BLE by connectBle and connectDevice; applyConnectionState records its
     * connection as BLE.
     */
    @SuppressLint("StaticFieldLeak")
    public static CarrierClient secondaryCarrier;
    /**
     * Session wrappers around the two clients, rebuilt together with them in onCreate.
     */
    public static CarrierSession primaryWrapper;
    public static CarrierSession secondaryWrapper;
    /**
     * Name shown in progress and read-finished messages; set when a file is picked for writing and
     * cleared before a fingerprint request.
     */
    public static String fileName = "";

    public TextView             connectionTypeView;

    /**
     * Receives directory listings and downloaded file data; it is assigned outside this class, so
     * it must be set before those callbacks arrive.
     */
    public FileCallbacks        directoryFragment;
    /**
     * Assigned only inside updateMenuState; the switch and connect code reads them, so they stay
     * null until the options menu has been built.
     */
    MenuItem connectBleItem, connectWifiItem;
    /**
     * Receives enroll, verify, de-enroll and file-read results while the pager shows page index 3.
     */
    public VerifyCallbacks      enrollFragment;

    private WifiManager                 wifiManager;
    private TextView                    connectionStateView;
    private TextView                    dataValueView;
    InputMethodManager inputMethodManager;
    private String                      stateText;
    private ViewPager viewPager;
    TabLayout tabLayout;

    TabPagerAdapter pagerAdapter;

    /**
     * Image for the next fingerprint dialog; onFingerprint sets it right before showing the
     * dialog.
     */
    private Bitmap                      fingerprintBitmap = null;
    /**
     * True while a switch thread has closed one link and waits for the other; while set,
     * updateMenuState and connectBle leave the header text alone so the "Connecting to ..." text
     * stays visible.
     */
    private boolean switching = false;
    /**
     * Read from "isNewCarrier" (default true) in onCreate; it chooses protocol version 2 over 1
     * and makes the menu show only the connect button for the current mode.
     */
    boolean newCarrier = false;
    /**
     * Null until onCreateOptionsMenu runs, and updateMenuState does nothing while it is null.
     */
    private Menu        menu = null;

/**
 * Asks for read and write storage together when either is missing, so a grant of only one still
 * leads to a request for both; 1999 is the request code carried back to the permission result
 * callback.
 */
private void requestStoragePermissions()
{
    if (ContextCompat.checkSelfPermission(this,Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
            || ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
    {
        ActivityCompat.requestPermissions(this, new String[]
                {
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                }, 1999);
    }
}




    /**
     * Rebuilds the options menu from connectionType, connectionState and newCarrier: the current
     * link's connect button shows Connect in green, Disconnect in red or Connecting in yellow,
     * device commands appear only while connected, and the switch items stay hidden. It is reached
     * from applyConnectionState's posted block and from onCreateOptionsMenu, both on the UI
     * thread.
     */
    private void updateMenuState()
    {
        if (menu!=null)
        {

            MenuItem resetItem = menu.findItem(R.id.menu_reset);
            MenuItem rebootItem = menu.findItem(R.id.menu_reboot);
            MenuItem disconnectBLE = menu.findItem(R.id.menu_disconnect_ble);
            connectBleItem = menu.findItem(R.id.menu_connect_ble);
            connectWifiItem = menu.findItem(R.id.menu_connect_wifi);
            MenuItem disconnectWiFi = menu.findItem(R.id.menu_disconnect_wifi);
            MenuItem disconnectWiFiNetwork = menu.findItem(R.id.menu_disconnect_remove_from_wifi);
            MenuItem connectToWiFiNetwork = menu.findItem(R.id.menu_connect_add_to_wifi);

            MenuItem switchToWifi= menu.findItem(R.id.menu_switch_to_wifi);
            MenuItem switchToBLE= menu.findItem(R.id.menu_switch_to_ble);
            MenuItem enroll = menu.findItem(R.id.menu_enroll);
            MenuItem verify = menu.findItem(R.id.menu_verify);
            MenuItem getFP = menu.findItem(R.id.menu_getfingerprint);
            MenuItem deenroll = menu.findItem(R.id.menu_deenroll);
            MenuItem cardStatus = menu.findItem(R.id.menu_card_status);
            MenuItem cardSerial = menu.findItem(R.id.menu_card_serial);
            MenuItem ledRed = menu.findItem(R.id.led_red);
            MenuItem ledBlue = menu.findItem(R.id.led_blue);
            MenuItem ledGreen = menu.findItem(R.id.led_green);
            MenuItem ledChase = menu.findItem(R.id.menu_led_chase);
            MenuItem count = menu.findItem(R.id.menu_count);
            MenuItem vstatus = menu.findItem(R.id.menu_vstatus);
            MenuItem custno = menu.findItem(R.id.menu_cust);
            MenuItem rndnumber = menu.findItem(R.id.menu_random_number);
            MenuItem saveEnrolled = menu.findItem(R.id.menu_store_enrolled);
            // Device commands, shown or hidden all together by enableState.
            MenuItem[] deviceOpStateMenus = new MenuItem[]
                    {
                            enroll,
                            verify,
                            getFP,
                            deenroll,
                            cardSerial,
                            cardStatus,
                            ledRed,
                            ledBlue,
                            ledGreen,
                            ledChase,
                            count,
                            vstatus,
                            custno,
                            rndnumber,
                            saveEnrolled,
                            resetItem,
                            rebootItem
                    };
            // Disconnect and network items, shown unless the newer device is configured.
            MenuItem[] connectionStateMenus = new MenuItem[]
                    {
                            disconnectBLE,
                            disconnectWiFi,
                            disconnectWiFiNetwork,
                            connectToWiFiNetwork
                    };

            // Stays false unless the state is Connected, so Disconnected, Disconnecting and
            // Connecting all hide the device commands.
            boolean enableState = false;


            // With no link kind chosen yet, the connect buttons keep their current look and the
            // device commands are hidden.
            if (connectionType!=null)
            {
                // Skipped during a switch so the "Connecting to ..." header written by the switch
                // code is not replaced.
                if (!switching)
                    connectionTypeView.setText(connectionType + ":");
                // Example: connectionType "wifi" with state Disconnected turns the Wi-Fi button
                // green with text "Connect"; a type that is neither BLE nor WIFI changes no
                // button.
                if (connectionState == ConnectionState.Disconnected) {

                    if (connectionType.equalsIgnoreCase("BLE")) {
                        connectBleItem.setTitle("Connect");
                        // The user sees the button inside the action view, not the menu title, so
                        // its background and text are set alongside the title.
                        connectBleItem.getActionView().findViewById(R.id.connection).setBackground(getDrawable(R.drawable.greenbutton));
                        ((Button) connectBleItem.getActionView().findViewById(R.id.connection)).setText("Connect");
                    } else if (connectionType.equalsIgnoreCase("WIFI")) {
                        connectWifiItem.setTitle("Connect");
                        connectWifiItem.getActionView().findViewById(R.id.connection).setBackground(getDrawable(R.drawable.greenbutton));
                        ((Button) connectWifiItem.getActionView().findViewById(R.id.connection)).setText("Connect");
                    }

                } else if (connectionState == ConnectionState.Connected) {

                    if (connectionType.equalsIgnoreCase("BLE")) {
                        // On the UI thread runOnUiThread runs the block at once, so these updates
                        // still happen before the visibility changes below.
                        runOnUiThread(()->{
                            connectBleItem.setTitle("Disconnect");
                            connectBleItem.getActionView().findViewById(R.id.connection).setBackground(getDrawable(R.drawable.redbutton));
                            ((Button) connectBleItem.getActionView().findViewById(R.id.connection)).setText("Disconnect");
                        });


                    } else if (connectionType.equalsIgnoreCase("WIFI")) {
                        runOnUiThread(()->{
                        connectWifiItem.setTitle("Disconnect");
                        connectWifiItem.getActionView().findViewById(R.id.connection).setBackground(getDrawable(R.drawable.redbutton));
                        ((Button) connectWifiItem.getActionView().findViewById(R.id.connection)).setText("Disconnect");
                        });
                    }

                    enableState = true;
                } else {
                    if (connectionType.equalsIgnoreCase("BLE")) {
                        runOnUiThread(()->{
                        connectBleItem.setTitle("Connecting");
                        connectBleItem.getActionView().findViewById(R.id.connection).setBackground(getDrawable(R.drawable.yellowbutton));
                        ((Button) connectBleItem.getActionView().findViewById(R.id.connection)).setText("Connecting");
                            });
                    } else if (connectionType.equalsIgnoreCase("WIFI")) {
                        runOnUiThread(()->{
                        connectWifiItem.setTitle("Connecting");
                        connectWifiItem.getActionView().findViewById(R.id.connection).setBackground(getDrawable(R.drawable.yellowbutton));
                        ((Button) connectWifiItem.getActionView().findViewById(R.id.connection)).setText("Connecting");
                            });
                    }
                }
            }

            for (MenuItem item : deviceOpStateMenus)
                item.setVisible(enableState);
            // The switch items are hidden in every state; switching starts from connectDevice
            // instead.
            switchToBLE.setVisible(false);
            switchToWifi.setVisible(false);

            // For the newer device only the connect button matching the mode is shown: TCP shows
            // Wi-Fi, BLE shows BLE, and NONE or USB leaves both hidden.
            if (newCarrier)
            {

                connectBleItem.setVisible(false);
                connectWifiItem.setVisible(false);
                for (MenuItem item : connectionStateMenus)
                    item.setVisible(false);
                if(getConnectionMode()== CarrierType.TCP)
                {
                    connectBleItem.setVisible(false);
                    connectWifiItem.setVisible(true);
                }
                else if(getConnectionMode()== CarrierType.BLE)
                {
                    connectBleItem.setVisible(true);
                    connectWifiItem.setVisible(false);
                }

            }
            else
            {
                // Older device: both connect items keep whatever visibility they had, and all
                // disconnect and network items are shown.
                for (MenuItem item : connectionStateMenus)
                    item.setVisible(true);

            }
        }
    }
    /**
     * Moves from the BLE link to Wi-Fi. It acts only while the BLE client reports connected; it
     * hides both connect items and shows Connecting, then on a new thread sends two commands over
     * BLE, closes that link, joins the saved network and polls until the Wi-Fi client connects.
     */
    private void switchToWifi()
    {
        Log.d(_TAG,"switchToWIFI:");
        if(secondaryCarrier.isConnected())
        {
            // UI work is posted because this is reached both from the UI thread and from switch
            // threads.
            runOnUiThread(() ->
            {
                connectBleItem.setVisible(false);
                connectWifiItem.setVisible(false);
            });

            runOnUiThread(() -> {connectionTypeView.setText("Connecting to WIFI.....");
                connectWifiItem.setTitle("Connecting");
                connectWifiItem.getActionView().findViewById(R.id.connection).setBackground(getDrawable(R.drawable.yellowbutton));
                ((Button) connectWifiItem.getActionView().findViewById(R.id.connection)).setText("Connecting");
            });
        }
        else
        {
            return;
        }
        // The sends, sleeps and network join all block, so they run off the UI thread.
        new Thread(() -> {
            try {

                // Set first so that connectDevice inside the loop takes the TCP branch and the
                // header reads WIFI once connected.
                connectionType = "WIFI";
                // The pauses give the device time to act on each command; the BLE link is closed
                // only after both were sent.
                secondaryCarrier.sendData(hexToBytes("000015EA45535033325F5345545F52464D4F44450000013000"));
                Thread.sleep(500);
                secondaryCarrier.sendData(hexToBytes("00000CF345535033325F524553455400"));
                Thread.sleep(1000);
                // Set just before closing the BLE link so the Disconnected state that follows
                // keeps the switch's header text.
                switching = true;
                secondaryCarrier.closeDevice();
                // SSID and password come from the "Device" preferences, with built-in defaults
                // when none were saved.
                SharedPreferences prefs = getSharedPreferences("Device", MODE_PRIVATE);
                String ssid = prefs.getString("SSID", "CarrierNet");
                String password = prefs.getString("Password", "12345678");
                // If the phone is not on the network and no saved entry matches, the else branch
                // falls back to connectDevice(true).
                if (joinWifiNetwork(ssid, password)) {
                    Log.d(_TAG, "switchToWIFI:Device Found");
                    // If the Wi-Fi client already reports connected, no reconnect loop runs.
                    if (!primaryCarrier.isConnected()) {
                        // Gives the phone time to settle on the network before the first open.
                        Thread.sleep(2000);
                        Log.d(_TAG, "switchToWIFI:Device Disconnected");
                        int retryCount = 0;
                        // Each round rejoins the network, opens the Wi-Fi client if it is not
                        // connected, then waits 50 x 100 ms = 5 s; the check ++retryCount > 30
                        // allows at most 31 rounds, about 155 s of waiting plus join time.
                        while (true) {
                            // Connecting is shown again each round, since state callbacks in
                            // between may have changed the button.
                            if (connectionState != ConnectionState.Connected) {

                                runOnUiThread(()->{ connectionTypeView.setText("Connecting to WIFI.....");
                                    connectWifiItem.setTitle("Connecting");
                                    connectWifiItem.getActionView().findViewById(R.id.connection).setBackground(getDrawable(R.drawable.yellowbutton));
                                    ((Button) connectWifiItem.getActionView().findViewById(R.id.connection)).setText("Connecting");
                                });
                            }
                            if (joinWifiNetwork(ssid, password)) {
                                connectDevice(false);
                            }
                            if (!primaryCarrier.isConnected()) {
                                for (int i = 0; i < 50; i++) {
                                    Thread.sleep(100);

                                }
                            } else {
                                break;
                            }
                            if (++retryCount > 30) {
                                break;
                            }

                        }
                        switching = false;
                    }else{
                        Log.d(_TAG, "switchToWIFI:Device Still Connected");
                    }
                } else {
                    Log.d(_TAG, "switchToWIFI:Device Not Found");

                    // Falls back to an ordinary Wi-Fi connect with button display; closeDevice has
                    // already been called on the BLE client by now.
                    connectDevice(true);
                }
            } catch (Exception ex) {
                // Any exception, including an interrupted sleep, ends the switch with only a
                // printed trace.
                ex.printStackTrace();
            } finally {
                // However the switch ends, the header follows the link again.
                switching = false;
            }
        }).start();
    }
    /**
     * Moves from Wi-Fi to BLE in the same way as switchToWifi: it acts only while the Wi-Fi client
     * is connected, sends the two commands over it, closes it, then reopens over BLE in rounds
     * until the BLE client reports connected. No network join is involved.
     */
    private void switchToBle()
    {

        Log.d(_TAG,"switchToBLE:");
        if(primaryCarrier.isConnected())
        {

            runOnUiThread(() -> connectionTypeView.setText("Connecting to BLE....."));
            runOnUiThread(()->{
                connectBleItem.setVisible(false);
                connectWifiItem.setVisible(false);
            });
        }
        else
        {
            return;
        }
        new Thread(() -> {
            try {
                // Set first so connectDevice in the loop takes the BLE branch.
                connectionType = "BLE";
                primaryCarrier.sendData(hexToBytes("000015EA45535033325F5345545F52464D4F44450000013200"));
                Thread.sleep(500);
                primaryCarrier.sendData(hexToBytes("00000CF345535033325F524553455400"));
                Thread.sleep(1000);
                switching = true;
                primaryCarrier.closeDevice();
                int retryCount = 0;
                // Each round opens the BLE client if needed and waits 5 s (50 x 100 ms); it stops
                // once the BLE client is connected or after 31 rounds.
                while(true){

                    if(connectionState != ConnectionState.Connected){

                        runOnUiThread(() -> connectionTypeView.setText("Connecting to BLE....."));
                    }
                    connectDevice(false);
                    for(int i=0; i<50; i++)
                    {
                        Thread.sleep(100);

                    }
                    if(secondaryCarrier.isConnected())
                    {

                        break;
                    }else if (connectionState==ConnectionState.Connecting){

                    }

                    if(++retryCount > 30){
                        break;
                    }

                }
                switching = false;
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
            finally
            {
                // Cleared here too, so an exception thrown mid-loop does not leave the header
                // frozen.
                switching = false;
            }
        }).start();
    }
    /**
     * Maps connectionType to a CarrierType, ignoring case: "ble" gives BLE, "Wifi" gives TCP,
     * "USB" gives USB, anything else NONE.
     */
    private CarrierType getConnectionMode()
    {
        // A null type is replaced in the static field by the empty string, which maps to NONE, so
        // the equalsIgnoreCase calls here do not meet null.
        if (connectionType==null)
            connectionType = "";

        CarrierType mode = CarrierType.NONE;
        if (connectionType.equalsIgnoreCase("BLE"))
            mode = CarrierType.BLE;
        else if (connectionType.equalsIgnoreCase("WIFI"))
            mode = CarrierType.TCP;
        else if (connectionType.equalsIgnoreCase("USB"))
            mode = CarrierType.USB;
        return mode;
    }
    /**
     * Reads the picked document into memory and sends it through whichever client is connected,
     * Wi-Fi client first. Encrypted files use writeLockedFile, plain ones writeFile.
     */
    @SuppressLint("SetTextI18n")
    private void writeFileToDevice(Uri data,boolean encrypted)
    {
        try
        {
            int size;
            Log.d(_TAG,"URI Path=: "+data.getPath());
            // Path and name come from FilePathUtils; the name is kept in fileName for the progress
            // and read messages.
            final String filePath = FilePathUtils.getPath(this,data);
            Log.d(_TAG,"File Path="+filePath);
            final String filename = FilePathUtils.getFileName(filePath);
            Log.d(_TAG,"File Name="+filename);
            MainActivity.fileName = filename;
            // Content is read through the resolver with the Uri, not through the resolved path.
            InputStream in = getContentResolver().openInputStream(data);
            // available() is the gate: a stream that reports 0 here is neither read nor sent, and
            // requireNonNull turns a null stream into an exception that the catch below logs.
            size = Objects.requireNonNull(in).available();
            Log.d(_TAG,"File Size="+size);
            if (size > 0)
            {
                // readStream reads to end of stream, so the byte count can differ from the
                // available() figure logged above.
                byte[] bytes = readStream(in);
                in.close();
                Log.i(_TAG,"File Size="+bytes.length);
                // Called from onActivityResult on the UI thread, so the view is set directly.
                dataValueView.setText(String.format("Writing File:  %s", MainActivity.fileName));

                // One timestamp, taken once, is passed as the file's date to whichever client
                // sends it.
                Date date = new Date();

                if (encrypted)
                {
                    // If neither client is connected nothing is sent, though the status text still
                    // changes.
                    if(primaryCarrier.isConnected())
                    {
                        primaryCarrier.writeLockedFile(
                                filename,
                                recordKey(), date, bytes);
                    }
                    else if(secondaryCarrier.isConnected())
                    {
                        secondaryCarrier.writeLockedFile(
                                filename,
                                recordKey(), date, bytes);
                    }

                }
                else
                {
                    if(primaryCarrier.isConnected())
                    {
                        primaryCarrier.writeFile(
                                filename,date, bytes);
                    }
                    else if(secondaryCarrier.isConnected())
                    {
                        secondaryCarrier.writeFile(
                                filename,date, bytes);
                    }

                }
                // Replaces the "Writing File" text at once; the outcome arrives later through
                // listener callbacks such as onFileWrite.
                dataValueView.setText("Writing File...");
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    /**
     * The key that locks encrypted files. It is made at random on first use and kept in the app's
     * private "Device" preferences, so no two installs share it.
     */
    private String recordKey()
    {
        SharedPreferences prefs = getSharedPreferences("Device", MODE_PRIVATE);
        String key = prefs.getString("RecordKey", null);
        if (key == null)
        {
            // 16 random bytes become a 32-character upper-case hex string via bytesToHex.
            byte[] random = new byte[16];
            new SecureRandom().nextBytes(random);
            key = bytesToHex(random);
            // apply() writes asynchronously; the key is returned at once either way, and later
            // calls read the stored value.
            prefs.edit().putString("RecordKey", key).apply();
        }
        return key;
    }
    /**
     * Adds a WPA entry for ssid. Returns true if the phone is already on that network, or once
     * reconnect() reports success for a matching configured entry; false when no entry matches.
     */
    private boolean joinWifiNetwork(String ssid,String passwd)
    {
        WifiConfiguration conf = new WifiConfiguration();
        conf.SSID = "\"" + ssid + "\"";   // Please note the quotes. String should contain ssid in quotes
        // The passphrase is quoted too, which marks it as ASCII text rather than raw hex.
        conf.preSharedKey = "\""+ passwd +"\"";
        Log.d("Wifi: ",ssid);
        // The entry is added on every call, before the configured list is read; that list is read
        // once and reused in every polling round.
        wifiManager.addNetwork(conf);
        List<WifiConfiguration> list = wifiManager.getConfiguredNetworks();
        boolean complete=false;
        // The current SSID is reported in quotes, so it is compared with the quoted form.
        if(wifiManager.getConnectionInfo().getSSID().equals("\"" + ssid + "\"")){
            return true;
        }
        else
        {
            try {
                // Keeps retrying the configured network until a reconnect succeeds
                while (true) {

                    // Polling continues every 100 ms while an entry matches. Without a matching
                    // entry, or on an exception, false is returned.
                    boolean matched = false;
                    for (WifiConfiguration i : list) {

                        // Some configured entries carry a null SSID, hence the check before
                        // comparing.
                        if (i.SSID != null && i.SSID.equals("\"" + ssid + "\"")) {
                            matched = true;
                            // Disconnects, enables this entry with the others disabled (second
                            // argument true), then asks for a reconnect.
                            wifiManager.disconnect();
                            wifiManager.enableNetwork(i.networkId, true);
                            if (wifiManager.reconnect()) {
                                return true;
                            }
                        }
                    }
                    if (!matched) {
                        return complete;
                    }
                    Thread.sleep(100);
                }
            }catch (Exception ex){
                return complete;
            }
        }
    }
    /**
     * Reads to end of stream in 1024-byte chunks; null when a read fails. The caller closes the
     * stream.
     */
    public static byte[] readStream(InputStream is)
    {
        ByteArrayOutputStream buffer = null;
        byte[] data = null;
        try
        {
            buffer = new ByteArrayOutputStream();
            data = new byte[1024];
            // Example: a 2,500-byte stream is read as 1024 + 1024 + 452 bytes, then read returns
            // -1 and the loop ends.
            for (int len = is.read(data, 0, 1024); len != -1; len = is.read(data, 0, 1024))
            {
                buffer.write(data, 0, len);
            }
            // data, first the 1024-byte scratch buffer, now holds exactly the bytes read.
            data = buffer.toByteArray();
        }
        catch (Exception ex)
        {
            Log.e(_TAG, "getFileBytes: ", ex);
            // Not the scratch buffer: a failed read gives no content.
            data = null;
        }
        return data;
    }
    /**
     * Turns pairs of hex digits, upper or lower case, into bytes: "0a1F" gives {0x0A, 0x1F}. An
     * odd-length string makes charAt(i+1) throw on the last digit.
     */
    public static byte[] hexToBytes(final String data)
    {
        int len = data.length();
        byte[] bytes = new byte[len / 2];
        for(int i=0; i< len; i+=2)
        {
            // High digit shifted left 4 plus low digit: "1F" is (1 << 4) + 15 = 31.
            bytes[i/2] = (byte) ((Character.digit(data.charAt(i), 16) << 4) + Character.digit(data.charAt(i+1), 16));
        }
        return bytes;
    }
    /**
     * Null or empty input gives an empty string; otherwise each byte becomes two upper-case hex
     * digits.
     */
    public static String bytesToHex(byte [] data)
    {
        String result = "";
        if (data!= null && data.length>0)
        {
            StringBuilder builder = new StringBuilder(data.length*2+1);
            for (byte i: data)
            {
                try
                {
                    // A Byte formatted with %X prints unsigned, so (byte) -1 gives "FF" rather
                    // than a minus sign.
                    builder.append(String.format("%02X", i));
                }
                catch (Exception ex)
                {
                    builder.append("XX");
                }
            }
            result = builder.toString();
        }
        return result;
    }
    /**
     * Accepts only a 256 x 180 grayscale frame, 46,080 bytes, and returns null for any other
     * length; a null array throws.
     */
    public static Bitmap toBitmap(final byte[] data)
    {
        Bitmap bitmap = null;
        if (data.length == 256*180)
        {
            // Expand 8-bit grayscale into opaque ARGB pixels
            byte[] rgbData = new byte[data.length*4];
            for (int i = 0; i< data.length; i++)
            {
                // Index i fills bytes 4i to 4i+3 with three equal gray bytes and an alpha of 255,
                // so each pixel keeps its gray level and is opaque.
                rgbData[i*4+2]=rgbData[i*4+1]=rgbData[i*4]= data[i];
                rgbData[i*4+3] = (byte)255;
            }
            bitmap = Bitmap.createBitmap(256, 180, Bitmap.Config.ARGB_8888);
            // copyPixelsFromBuffer needs width x height x 4 bytes, here 256 x 180 x 4 = 184,320.
            bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(rgbData));
            Matrix mat = new Matrix();
            // Rotating by 90 degrees turns the 256-wide, 180-high image into one 180 wide and 256
            // high.
            mat.postRotate(90);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), mat, true);
        }
        return bitmap;
    }
    public static MainActivity getInstance()
    {
        return instance;
    }
    @Override
    public void onEnrolledCount(int total)
    {
        // showMessage posts to the UI thread, so this callback works from any thread.
        showMessage("Total Enrolled: "+total);
    }
    @Override
    public void onStateChanged(ConnectionState state)
    {

        // All state handling sits in applyConnectionState, which other code can also call
        // directly.
        applyConnectionState(state);
    }
    public void setConnectionType(String type)
    {
        // Writes the shared static field, so the choice outlives this activity instance and is
        // read by the next connectDevice.
        MainActivity.connectionType = type;
    }
    @Override
    public void onEnroll(boolean ok, int id)
    {
        showMessage((ok?"Enrolled Successful, id="+id:"Enroll Failed"));
        final ImageButton enrollButton = findViewById(R.id.btnEnroll);
        // Page index 3 is the fourth page added in onCreate (vStatus); results go to
        // enrollFragment there, and on any other page the Enroll button is tinted green on
        // success, red on failure.
        switch (viewPager.getCurrentItem())
        {
            case 3:
            enrollFragment.onEnroll(ok,id);
            break;
            default:
                runOnUiThread(() -> enrollButton.setImageTintList(ColorStateList.valueOf(ok?enrolledColor:failedColor)));
            break;

        }
    }
    @Override
    public void onDataReceived(byte[] data)
    {
        // Raw device data is shown as upper-case hex; null data is ignored.
        if (data!=null)
        {
            String dataString = bytesToHex(data);
            Log.i(_TAG,"OnDeviceData: "+dataString);
            showMessage(dataString);
        }
    }
    @Override
    public void onDirectoryList(String[] data)
    {
        Log.d(_TAG,"onDirectoryList: "+viewPager.getCurrentItem());
        // Forwarded to directoryFragment whatever page is shown, unlike the enroll and read
        // results.
        directoryFragment.onFileListed(data);
    }
    @Override
    public void onProgress(int i)
    {
        // Example: 40 while fileName is "a.txt" shows "::Progress: 40% [a.txt]".
        final String text = "Progress: "+i+"% ["+fileName+"]";
        Log.i(_TAG,text);
        showMessage(text);
    }
    @Override
    public void onDeenroll(boolean state)
    {
        showMessage(state?"De-enrolled Successful":"De-enroll Failed");
        // Only page index 3 gets the result beyond the message; on other pages nothing else
        // changes.
        switch(viewPager.getCurrentItem())
        {
            case 3:
            enrollFragment.onDeenroll(state);
            break;
        }
    }
    /**
     * Opaque ARGB tints (alpha byte FF) used for success and failure on the Enroll and Verify
     * buttons.
     */
    private int enrolledColor = 0xFF32C800;
    private int failedColor= 0xFFD50000;
    /**
     * Moves the pager to the tapped tab and closes the soft keyboard on every selection; unselect
     * and reselect do nothing.
     */
    private final TabLayout.OnTabSelectedListener tabSelectedListener = new TabLayout.OnTabSelectedListener()
    {
        @Override
        public void onTabSelected(TabLayout.Tab tab)
        {
            viewPager.setCurrentItem(tab.getPosition());
            // The pager's token serves the whole window; after a recreate the adapter's pages are
            // not the ones shown and have no view.
            inputMethodManager.hideSoftInputFromWindow(viewPager.getWindowToken(), 0);
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab)
        {

        }

        @Override
        public void onTabReselected(TabLayout.Tab tab)
        {

        }
    };
    /**
     * Last state reported by a client, starting at Disconnected; updateMenuState and the switch
     * loops read it to decide what to show.
     */
    private ConnectionState connectionState = ConnectionState.Disconnected;
    /**
     * Records the state and its status text and, on Connected, saves which link is up under
     * "ConnectionType", checking the BLE client first; then it posts the status text and a menu
     * rebuild.
     */
    public void applyConnectionState(ConnectionState state)
    {
        connectionState = state;
        switch (state)
        {
            case Disconnected:
                stateText = "Disconnected";
                // onDisconnected has no body, so Disconnected changes only the text and menus.
                onDisconnected();
                break;
            case Disconnecting:
                stateText = "Disconnecting";
                break;
            case Connecting:
                stateText = "Connecting";
                break;
            case Connected:
                stateText = "Connected";
                SharedPreferences mySPR = getSharedPreferences("Device", MODE_PRIVATE);
                SharedPreferences.Editor edit;
                edit = mySPR.edit();
                // If neither client reports connected yet, nothing is saved.
                if(secondaryCarrier.isConnected())
                {
                    edit.putString("ConnectionType","BLE");
                    edit.apply();
                }else if(primaryCarrier.isConnected())
                {
                    edit.putString("ConnectionType","WIFI");
                    edit.apply();
                }
                runOnUiThread(() -> connectionTypeView.setText(connectionType + ":"));
                break;
        }
        // Posted so the text and menu changes happen on the UI thread whichever thread reported
        // the state.
        runOnUiThread(() -> {
            connectionStateView.setText(stateText);
            updateMenuState();
        });

    }
    public void setDeviceAddress(String address)
    {
        // Stored statically and read when a client is next opened.
        MainActivity.deviceAddress = address;
    }
    @Override
    public void onFileWrite(boolean busy)
    {
        Log.d(_TAG,"onFileWrite: "+busy);
        // true is reported as success, false as an error.
        showMessage(busy?"File write successful":"File write error");
    }
    @Override
    public void onVerify(boolean success, int id)
    {
        showMessage((success?"Verified Successful, id="+id:"Verify Failed"));
        // On page index 3 the result goes to enrollFragment; elsewhere the Verify button gets the
        // verified or failed image and the matching tint.
        switch(viewPager.getCurrentItem())
        {
            case 3:
            enrollFragment.onVerify(success,id);
            break;

            default:
            ImageButton verifyButton = findViewById(R.id.btnVerify);
            runOnUiThread(() -> {
                verifyButton.setImageResource(success?R.drawable.verified:R.drawable.v_fail);
                verifyButton.setImageTintList(ColorStateList.valueOf(success?enrolledColor:failedColor));
            });
            break;
        }
    }
    @Override
    public void onRandomNumber(byte[] data)
    {
        if (data!=null)
        {
            // The random bytes are shown as upper-case hex; null is ignored.
            showMessage("Random Number: "+bytesToHex(data));
        }
    }
    public void showMessage(String msg)
    {
        // Stored in the static message, then posted with a "::" prefix, so "ok" shows "::ok" and
        // the call works from any thread.
        MainActivity.message = msg;
        runOnUiThread(() -> dataValueView.setText(String.format("::%s", MainActivity.message)));
    }
    @Override
    public void onFileDelete(boolean state)
    {
        showMessage(state?"File delete successful":"File delete error");
        // After a delete the listing is requested again from the connected client, Wi-Fi first, so
        // the new list arrives through onDirectoryList.
        if(primaryCarrier.isConnected())
        {
            primaryCarrier.getDirectory();
        }
        else if(secondaryCarrier.isConnected())
        {
            secondaryCarrier.getDirectory();
        }
    }
    @Override
    public void onFingerprint(byte[] data)
    {
        if (data!=null)
        {
            String text = "FPData Size="+data.length;
            Log.i(_TAG,text);
            showMessage(text);
            // A frame of the wrong size gives a null bitmap, and the dialog then opens with an
            // empty image.
            fingerprintBitmap = toBitmap(data);
            showFingerprintDialog();
            }
    }
    /**
     * Opens the link chosen by connectionType. display=true updates the connect button and, when
     * the other link is up, starts a switch instead; display=false only changes the header text.
     * Nothing happens for NONE or USB, or when the target client is already connected and display
     * is false.
     */
    public void connectDevice(boolean display)
    {
        Log.i(_TAG,"connectDevice:"+connectionType);
        if (getConnectionMode() == CarrierType.BLE)
        {
            if (display || !secondaryCarrier.isConnected())
            {
                runOnUiThread(() -> {

                    if(!display)
                        connectionTypeView.setText("Connecting to BLE.....");
                    else{

                        connectBleItem.setTitle("Connecting");
                        connectBleItem.getActionView().findViewById(R.id.connection).setBackground(getDrawable(R.drawable.yellowbutton));
                        ((Button) connectBleItem.getActionView().findViewById(R.id.connection)).setText("Connecting");
                        // Runs inside the posted block, so the switch starts from the UI thread;
                        // switchToBle moves its blocking work to its own thread.
                        if(primaryCarrier.isConnected() && display)
                        {
                            runOnUiThread(() -> connectionTypeView.setText("Connecting to BLE....."));
                            switchToBle();
                        }

                    }
                });
                // The BLE client is opened here only when no switch was started; switchToBle opens
                // it itself once the Wi-Fi link is closed.
                if(!(primaryCarrier.isConnected() && display))
                {
                    // Mode and address are set right before each open, since the same client
                    // object is reused for every connection.
                    secondaryCarrier.setConnectionType(getConnectionMode());
                    secondaryCarrier.setDeviceAddress(deviceAddress);
                    secondaryCarrier.openDevice();
                }
            }
        }
        else if (getConnectionMode() == CarrierType.TCP)
        {
            if (display || !primaryCarrier.isConnected())
            {
                runOnUiThread(() -> {
                        if (!display) {
                            connectionTypeView.setText("Connecting to WIFI.....");

                        } else {
                            connectWifiItem.setTitle("Connecting");
                            connectWifiItem.getActionView().findViewById(R.id.connection).setBackground(getDrawable(R.drawable.yellowbutton));
                            ((Button) connectWifiItem.getActionView().findViewById(R.id.connection)).setText("Connecting");
                        }
                });
                // With BLE up, a displayed Wi-Fi connect becomes a switch rather than a second
                // open.
                if(secondaryCarrier.isConnected() && display){
                    runOnUiThread(() -> connectionTypeView.setText("Connecting to WIFI....."));
                    switchToWifi();
                }
                else
                {
                    primaryCarrier.setConnectionType(getConnectionMode());
                    primaryCarrier.setDeviceAddress(deviceAddress);
                    primaryCarrier.openDevice();
                }
            }
        }
    }
    @Override
    public void onFileRead(byte[] data)
    {
        String text = "Finished Read: ["+fileName+"]";
        Log.i(_TAG,text);
        showMessage(text);
        // Page index 3 passes file data to enrollFragment; every other page passes it to
        // directoryFragment as a download.
        switch (viewPager.getCurrentItem())
        {
            case 3:
            enrollFragment.onFileRead(data);
            break;

            default:
            directoryFragment.onFileDownloaded(data);
            break;
        }
    }
    @SuppressLint("SetTextI18n")
    public void connectWifi()
    {
        // Toggles the Wi-Fi link: closes it when connected, otherwise connectDevice(false) opens
        // whichever link connectionType selects, without starting a switch.
        if(primaryCarrier.isConnected())
        {
            primaryCarrier.closeDevice();
        }
        else {
            secondaryCarrier.setConnectionType(CarrierType.TCP);
            connectDevice(false);
        }
    }
    @SuppressLint("SetTextI18n")
    public void connectBle()
    {
        // Toggles the BLE link directly, bypassing connectDevice, so it does not start a switch
        // away from Wi-Fi.
        if(secondaryCarrier.isConnected())
        {
            secondaryCarrier.closeDevice();
        }
        else
        {
            secondaryCarrier.setConnectionType(CarrierType.BLE);
            runOnUiThread(() -> {
                if (!switching)
                    connectionTypeView.setText("BLE:");
            });
            secondaryCarrier.setDeviceAddress(deviceAddress);
            secondaryCarrier.openDevice();
        }
    }
    /**
     * Called by applyConnectionState on each Disconnected state; its body is empty.
     */
    public void onDisconnected(){
        }
    public void showFingerprintDialog()
    {

        // The dialog is built anew on the UI thread for each call from fingerprintBitmap; its OK
        // button only dismisses it.
        runOnUiThread(() ->
        {


            // Inflated without a parent because the dialog attaches the view through setView.
            View v = LayoutInflater.from(this).inflate(R.layout.finger_view, null);
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setIconAttribute(android.R.attr.alertDialogIcon);
            alert.setTitle("Finger Print");

            alert.setView(v);
            ImageView fingerPrintView;
            fingerPrintView = v.findViewById(R.id.fingerprint_img);
            fingerPrintView.setImageBitmap(fingerprintBitmap);
            alert.setNegativeButton("OK", (dialog, which) -> {
            });
            alert.show();
        });

    }
    @Override
    protected void onActivityResult(int req, final int res, Intent data)
    {
        Uri datum;
        Log.d(_TAG, "onActivityResult:Send_file " + req);
        // Request 1001 writes the picked document as a plain file and 1002 as an encrypted one; a
        // cancelled pick or another code does nothing here, and a result without a Uri makes
        // requireNonNull throw.
        switch (req)
        {
            case 1001:
                if (res == RESULT_OK) {
                    datum = data.getData();
                    Log.d(_TAG, "Send File Uri: " + Objects.requireNonNull(datum).toString());
                    writeFileToDevice(datum,false);
                }
                break;
            case 1002:
                if (res == RESULT_OK) {
                    datum = data.getData();
                    Log.d(_TAG, "Send Encrypted File Uri: " + Objects.requireNonNull(datum).toString());
                    writeFileToDevice(datum,true);
                }
                break;

        }
        super.onActivityResult(req, res, data);
    }
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Both clients take the application context and this activity as listener; the fields are
        // static, so each onCreate replaces the previous clients.
        primaryCarrier = new CarrierClient(getApplicationContext(),this);
        secondaryCarrier = new CarrierClient(getApplicationContext(), this);
        secondaryWrapper = new CarrierSession(secondaryCarrier);
        primaryWrapper = new CarrierSession(primaryCarrier);
        wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);

        instance = this;
        SharedPreferences mySPR = getSharedPreferences("Device", MODE_PRIVATE);
     // A missing preference counts as the newer device, so both clients then start on protocol
     // version 2.
     newCarrier = mySPR.getBoolean("isNewCarrier",true);
     if(!newCarrier){

         primaryCarrier.setProtocolVersion((byte) 1);
         secondaryCarrier.setProtocolVersion((byte) 1);
     }
     else {
         primaryCarrier.setProtocolVersion((byte)2);
         secondaryCarrier.setProtocolVersion((byte)2);
     }

        setContentView(R.layout.activity_main);

        // requireNonNull fails fast when the theme gives no action bar, which the following calls
        // rely on.
        Objects.requireNonNull(getSupportActionBar()).setTitle("");
        //Left Logo
        getSupportActionBar().setLogo(R.drawable.logo_beltetia);
        getSupportActionBar().setDisplayUseLogoEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);


        Intent intent = getIntent();
        final String deviceName = intent.getStringExtra("DEVICE_NAME");
        final String demoVersion= intent.getStringExtra("DEMO_VERSION");
        // connectionType and deviceAddress are statics that may already hold values from before
        // this activity started.
        Log.d(_TAG, "onCreate: "+deviceName+connectionType+deviceAddress+demoVersion);
        String versionName = "Carrier Demo";
        // Falls back to "Carrier Demo" when the package lookup fails.
        try
        {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionName = packageInfo.versionName;
        }
        catch (Exception e)
        {
            Log.e(_TAG, "onCreate: ",e );
        }
        ((TextView)findViewById(R.id.demo_version)).setText(versionName);
        connectionTypeView = findViewById(R.id.connection_type);
        // On the UI thread runOnUiThread runs this at once, so the header starts as a single
        // space.
        runOnUiThread(() -> connectionTypeView.setText(" "));
        connectionStateView = findViewById(R.id.connection_state);

        dataValueView = findViewById(R.id.data_value);
        viewPager = findViewById(R.id.view_pager);
        tabLayout = findViewById(R.id.tab_layout);
        // Pages are added in order, so their indices 0 to 3 (Connect, Commands, Files, vStatus)
        // are what the callbacks compare with getCurrentItem.
        pagerAdapter = new TabPagerAdapter(getSupportFragmentManager());
        pagerAdapter.addFragment(new DeviceScanFragment(), "Connect");
        pagerAdapter.addFragment(new SimpleCommandFragment(), "Commands");
        pagerAdapter.addFragment(new FilesFragment(),"Files");
        pagerAdapter.addFragment(new VCardFragment(), "vStatus");
        viewPager.setAdapter(pagerAdapter);
        tabLayout.setupWithViewPager(viewPager);
        // setupWithViewPager creates one tab per page, so tabs 0 to 3 exist here; each icon is
        // tinted white with SRC_IN.
        tabLayout.getTabAt(0).setIcon(R.drawable.ic_carrier);
        tabLayout.getTabAt(0).getIcon().setColorFilter(0xFFFFFFFF, PorterDuff.Mode.SRC_IN);
        tabLayout.getTabAt(1).setIcon(R.drawable.ic_card);
        tabLayout.getTabAt(1).getIcon().setColorFilter(0xFFFFFFFF, PorterDuff.Mode.SRC_IN);
        tabLayout.getTabAt(2).setIcon(R.drawable.ic_folder);
        tabLayout.getTabAt(2).getIcon().setColorFilter(0xFFFFFFFF, PorterDuff.Mode.SRC_IN);
        tabLayout.getTabAt(3).setIcon(R.drawable.ic_vstatus);
        tabLayout.getTabAt(3).getIcon().setColorFilter(0xFFFFFFFF, PorterDuff.Mode.SRC_IN);
        tabLayout.addOnTabSelectedListener(tabSelectedListener);

       // Runtime permission requests exist from API 23 (M); on older versions the manifest grants
       // them at install.
       if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
       {
            requestStoragePermissions();
       }

        // The tab listener uses this manager whenever a tab is selected.
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

    }

    /**
     * Inflates the menu, hides the file, protocol and stored-enrollment items, and gives both
     * connect items one button layout whose clicks are routed back into onOptionsItemSelected with
     * the menu item, so taps reach the menu_connect_ble and menu_connect_wifi cases.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.carrier_menu,menu);
        // Stored before updateMenuState runs, since that method does nothing while menu is null.
        this.menu = menu;
        this.menu.findItem(R.id.menu_carrier_v1).setVisible(false);
        this.menu.findItem(R.id.menu_carrier_v2).setVisible(false);
        this.menu.findItem(R.id.menu_read_encrypted).setVisible(false);
        this.menu.findItem(R.id.menu_readfile).setVisible(false);
        this.menu.findItem(R.id.menu_write_encrypted).setVisible(false);
        this.menu.findItem(R.id.menu_writefile).setVisible(false);
        this.menu.findItem(R.id.menu_deletefile).setVisible(false);
        this.menu.findItem(R.id.menu_directory).setVisible(false);
        this.menu.findItem(R.id.menu_deletefile).setVisible(false);
        this.menu.findItem(R.id.menu_delete_enrolled).setVisible(false);
        this.menu.findItem(R.id.menu_store_enrolled).setVisible(false);
        MenuItem item = menu.findItem(R.id.menu_connect_ble);
        MenuItem itemWifi = menu.findItem(R.id.menu_connect_wifi);

        // Both action views use one layout, so each button is found by the same id inside its own
        // view.
        item.setActionView(R.layout.connection_button);
        itemWifi.setActionView(R.layout.connection_button);


        View actionBlueTooth = item.getActionView();
        View actionWifi=itemWifi.getActionView();
        Button connectButton = actionBlueTooth.findViewById(R.id.connection);
        Button connectWifiButton = actionWifi.findViewById(R.id.connection);

        connectButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
             onOptionsItemSelected(item);
            }
        });
        connectWifiButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                onOptionsItemSelected(itemWifi);
            }
        });
        // Sets button looks and item visibility for the state known at creation time.
        updateMenuState();
        return true;
    }

    /**
     * Closes both links, since the next onCreate replaces the clients with new ones.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // The static clients outlive this activity object, so both links are closed when it is
        // destroyed.
        primaryCarrier.closeDevice();
        secondaryCarrier.closeDevice();
    }
    /**
     * Dispatches each menu item. Device commands go to the Wi-Fi client when it is connected,
     * otherwise to the BLE client, and do nothing when neither is; most then set the status text
     * at once, before any reply. Items without an action still return true so the selection is
     * consumed.
     */
    @SuppressLint("SetTextI18n")
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {

        SharedPreferences mySPR = getSharedPreferences("Device", MODE_PRIVATE);
        switch(item.getItemId())
        {
            case R.id.connection:
            connectBle();
            Log.d(_TAG, "onOptionsItemSelected: This happened");
            return true;
            case R.id.menu_carrier_v1:
            if(primaryCarrier.isConnected())
            {
                primaryCarrier.setProtocolVersion((byte)1);
            }
            else if(secondaryCarrier.isConnected())
            {
                secondaryCarrier.setProtocolVersion((byte)1);
            }
            dataValueView.setText("");
            return true;

            case R.id.menu_carrier_v2:
            // Unlike the v1 case, v2 always picks a client: the BLE one whenever Wi-Fi is not
            // connected.
            CarrierClient client2 = primaryCarrier.isConnected() ? primaryCarrier : secondaryCarrier;
            client2.setProtocolVersion((byte)2);
            dataValueView.setText("");
            return true;

            case R.id.menu_connect_ble:
            Log.d(_TAG, "onOptionsItemSelected: This connect ble");
            connectBle();
            return true;

            case R.id.menu_connect_wifi:
            Log.d(_TAG, "onOptionsItemSelected: This connect wifi");
            connectWifi();
            return true;

            case R.id.menu_disconnect_wifi:
                primaryCarrier.closeDevice();
                return true;

            // Besides closing the Wi-Fi client, the phone also leaves its current network.
            case R.id.menu_disconnect_remove_from_wifi:
                primaryCarrier.closeDevice();
                wifiManager.disconnect();
                return true;

            case  R.id.menu_connect_add_to_wifi:
                // Same search as in joinWifiNetwork but a single pass: it stops at the first
                // matching entry whose reconnect succeeds, and does nothing when none matches.
                String ssid_main = mySPR.getString("SSID","CarrierNet");
                List<WifiConfiguration> list = wifiManager.getConfiguredNetworks();
                for( WifiConfiguration i : list ) {
                    if(i.SSID != null && i.SSID.equals("\"" + ssid_main + "\"")) {
                        wifiManager.disconnect();
                        wifiManager.enableNetwork(i.networkId, true);
                        if (wifiManager.reconnect())
                            break;

                    }
                }
                return true;
            case R.id.menu_disconnect_ble:
            secondaryCarrier.closeDevice();
            return true;

            // Sent as a raw frame through sendData; the same bytes are the second command sent at
            // the start of each switch.
            case R.id.menu_reset:
            if(primaryCarrier.isConnected())
            {
                primaryCarrier.sendData(hexToBytes("00000CF345535033325F524553455400"));
            }
            else if(secondaryCarrier.isConnected())
            {
                secondaryCarrier.sendData(hexToBytes("00000CF345535033325F524553455400"));
            }
            return true;

            // Raw frame for the reboot item, sent to one client like the commands below.
            case R.id.menu_reboot:
            if(primaryCarrier.isConnected())
            {
                primaryCarrier.sendData(hexToBytes("000006F95245424F4F54"));
            }
            else if(secondaryCarrier.isConnected())
            {
                secondaryCarrier.sendData(hexToBytes("000006F95245424F4F54"));
            }
            return true;


            case R.id.menu_deletefile:

            return true;

            // The prompt appears at once; the outcome arrives later in onEnroll.
            case R.id.menu_enroll:

            if(primaryCarrier.isConnected())
            {
                primaryCarrier.enroll();
            }
            else if(secondaryCarrier.isConnected())
            {
                secondaryCarrier.enroll();
            }
            dataValueView.setText("Wait for Blue LED- Then place finger on scanner");
            return true;

            // The outcome arrives later in onVerify, which also updates the Verify button or the
            // page at index 3.
            case R.id.menu_verify:
            if(primaryCarrier.isConnected())
            {
                primaryCarrier.verify();
            }
            else if(secondaryCarrier.isConnected())
            {
                secondaryCarrier.verify();
            }
            dataValueView.setText("");


            return true;

            case R.id.menu_getfingerprint:
            // Cleared so later progress messages carry no stale name; the image itself arrives in
            // onFingerprint.
            MainActivity.fileName="";
            if(primaryCarrier.isConnected())
            {
                primaryCarrier.getFingerprint();
            }
            else if(secondaryCarrier.isConnected())
            {
                secondaryCarrier.getFingerprint();
            }
            dataValueView.setText("");
            return true;

            case R.id.menu_card_serial:
            if(primaryCarrier.isConnected())
            {
                primaryCarrier.getCardSerial();
            }
            else if(secondaryCarrier.isConnected())
            {

                secondaryCarrier.getCardSerial();
            }
            dataValueView.setText("Getting Card Serial Number...");
            return true;

            case R.id.menu_card_status:
            if(primaryCarrier.isConnected())
            {
                primaryCarrier.getCardStatus();
            }
            else if(secondaryCarrier.isConnected())
            {

                secondaryCarrier.getCardStatus();
            }
            dataValueView.setText("Getting Card Status...");
            return true;

            case R.id.menu_directory:
            if(primaryCarrier.isConnected())
            {
                primaryCarrier.getDirectory();
            }
            else if(secondaryCarrier.isConnected())
            {

                secondaryCarrier.getDirectory();
            }
            dataValueView.setText("");
            return true;

            case R.id.menu_deenroll:
            if(primaryCarrier.isConnected())
            {
                primaryCarrier.deenrollAll();
            }
            else if(secondaryCarrier.isConnected())
            {

                secondaryCarrier.deenrollAll();
            }
            dataValueView.setText("");
            return true;

            case R.id.menu_readfile:

            return true;

            case R.id.menu_writefile:

            return true;

            case R.id.menu_count:
            if(primaryCarrier.isConnected())
            {
                primaryCarrier.getEnrolledCount();
            }
            else if(secondaryCarrier.isConnected())
            {

                secondaryCarrier.getEnrolledCount();
            }

            dataValueView.setText("");
            return true;


            case R.id.menu_vstatus:
            if(primaryCarrier.isConnected())
            {
                primaryCarrier.getVStatus();
            }
            else if(secondaryCarrier.isConnected())
            {

                secondaryCarrier.getVStatus();
            }
            dataValueView.setText("Getting VStatus.....");
            return true;

            case R.id.menu_cust:
            if(primaryCarrier.isConnected())
            {
                primaryCarrier.getCustomerNumber();
            }
            else if(secondaryCarrier.isConnected())
            {

                secondaryCarrier.getCustomerNumber();
            }
            dataValueView.setText("Getting Customer Number");
            return true;

            case R.id.menu_random_number:
            if(primaryCarrier.isConnected())
            {
                primaryCarrier.getRandomNumber();
            }
            else if(secondaryCarrier.isConnected())
            {

                secondaryCarrier.getRandomNumber();
            }
            dataValueView.setText("");
            return true;


            case R.id.menu_led_chase:
            if(primaryCarrier.isConnected())
            {
                primaryCarrier.ledChase();
            }
            else if(secondaryCarrier.isConnected())
            {

                secondaryCarrier.ledChase();
            }
            dataValueView.setText("");
            return true;

            case R.id.led_red:
            if(primaryCarrier.isConnected())
            {
                primaryCarrier.lightGreenLed();
            }
            else if(secondaryCarrier.isConnected())
            {

                secondaryCarrier.lightGreenLed();
            }
            dataValueView.setText("");
            return true;

            case R.id.led_green:
            if(primaryCarrier.isConnected())
            {
                primaryCarrier.lightRedLed();
            }
            else if(secondaryCarrier.isConnected())
            {

                secondaryCarrier.lightRedLed();
            }
            dataValueView.setText("");
            return true;

            case R.id.led_blue:
            if(primaryCarrier.isConnected())
            {
                primaryCarrier.lightBlueLed();
            }
            else if(secondaryCarrier.isConnected())
            {

                secondaryCarrier.lightBlueLed();
            }
            dataValueView.setText("");
            return true;

            case R.id.menu_switch_to_ble:

            return true;

            case R.id.menu_switch_to_wifi:

            return true;

            case R.id.menu_setup_wifi:
            return true;


            case R.id.menu_read_encrypted:

            return true;

            case R.id.menu_write_encrypted:

            return true;

            case R.id.menu_delete_enrolled:

            return true;

            case R.id.menu_store_enrolled:

            return true;

            // The action bar's home item acts as Back.
            case android.R.id.home:
            onBackPressed();
            return true;

        }
        // Any other id goes to the base class.
        return super.onOptionsItemSelected(item);
    }
    /**
     * This and the remaining lifecycle overrides only call through to the base class.
     */
    @Override
    public void onPause()
    {
        super.onPause();
    }
    @Override
    public void onPostResume()
    {
        super.onPostResume();
    }
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }
    @Override
    public void onRestart()
    {
        super.onRestart();
    }
    @Override
    public void onResume()
    {
        super.onResume();
    }
    @Override
    public void onStart()
    {
        super.onStart();
    }
    @Override
    public void onStop()
    {
        super.onStop();
    }
}
