/*
 * Starts each test with a listening board, the BLE feature, an enabled adapter, the location
 * permission and a built MainActivity. After each test it closes the app's two carrier clients and
 * then the board. The helpers wait by idling the main looper in a loop. They act on views and menu
 * items only when a user could reach them, so a test fails on a hidden or disabled control.
 */
package com.beltetia.mobile.android.carrier.demo;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.function.BooleanSupplier;

import stubs.CarrierBoard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts MainActivity as the launcher does, on a device with Bluetooth LE switched on, beside a
 * board stand-in listening on a free port of 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * JUnit makes a new instance for each test, so each test gets a fresh board; subclasses read
     * its port and its logged commands.
     */
    protected final CarrierBoard board = new CarrierBoard();
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before
    public void startActivity() throws Exception {
        board.listen(0);
        // The feature, adapter and permission are set before the activity is built, so its setup
        // sees BLE available and location granted.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // setup drives the activity through create, start and resume until it is visible.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void closeLinks() throws Exception {
        // primaryCarrier and secondaryCarrier are static and outlive the activity; closing them
        // and waiting until both are down keeps a link from carrying over into the next test.
        MainActivity.primaryCarrier.closeDevice();
        MainActivity.secondaryCarrier.closeDevice();
        waitFor(() -> !MainActivity.primaryCarrier.isConnected() && !MainActivity.secondaryCarrier.isConnected());
        // The board closes last, once no client is connected to it.
        board.close();
    }

    /** Runs what is posted to the main thread until condition holds. */
    protected void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Idles the looper before each check so posted work runs first, checking every 20 ms for
        // up to 20 seconds.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(20);
        }
        fail("timed out");
    }

    protected void waitForMessage(String message) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        // The comparison covers the whole label, including the :: prefix.
        while (!text(R.id.data_value).equals("::" + message) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // On timeout this assertion reports the label's actual text instead of a bare failure.
        assertEquals("::" + message, text(R.id.data_value));
    }

    /** Fills the Connect page's Wi-Fi dialog with the board's address and presses OK. */
    protected void connectWifi() throws InterruptedException {
        confirmWifiDialog();
        // Both the client's connection and the state label must show the link before the test
        // continues.
        waitFor(() -> MainActivity.primaryCarrier.isConnected() && text(R.id.connection_state).equals("Connected"));
    }

    protected void confirmWifiDialog() {
        tap(R.id.btnWifi);
        // The dialog that btnWifi opens is the latest one Robolectric has recorded.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.ip_entry_edittext)).setText("127.0.0.1:" + board.getPort());
        ((EditText) dialog.findViewById(R.id.wifi_ssid)).setText("BoardNet");
        ((EditText) dialog.findViewById(R.id.wifi_password)).setText("secret99");
        // OK is pressed through tap, so the button must be enabled and shown.
        tap(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
    }

    protected MenuItem menuItem(int id) {
        // The activity's toolbar has appcompat's action_bar id, and its menu holds the items.
        Toolbar bar = activity.findViewById(android.support.v7.appcompat.R.id.action_bar);
        return bar.getMenu().findItem(id);
    }

    /** Selects the action bar item as a touch on it does: only a visible, enabled one. */
    protected void select(int id) {
        assertTrue(menuItem(id).isVisible() && menuItem(id).isEnabled());
        // Goes through onMenuItemSelected with the options-panel feature, the path a real touch
        // takes.
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menuItem(id));
    }

    /** Clicks the view as a touch on it does: only an enabled one that is shown. */
    protected void tap(View view) {
        // isShown also requires every ancestor to be visible.
        assertTrue(view.isEnabled() && view.isShown());
        view.performClick();
    }

    protected void tap(int id) {
        tap(activity.findViewById(id));
    }

    protected String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
