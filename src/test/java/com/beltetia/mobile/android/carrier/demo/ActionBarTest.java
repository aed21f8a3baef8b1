/*
 * Drives MainActivity's action bar the way a user would, through AppTestBase's select and tap,
 * after connecting over Wi-Fi to a CarrierBoard. Each test checks a visible result: the button
 * text and drawable, item visibility, the data_value message, a dialog image, or the raw commands
 * the board logged. Menu items are looked up on the toolbar every time, so they reflect the menu
 * as it is currently shown.
 */
package com.beltetia.mobile.android.carrier.demo;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.widget.Button;
import android.widget.ImageView;

import com.beltetia.mobile.android.carrier.CarrierClient;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J8 to J21: the action bar's items on a Wi-Fi link to the board stand-in. The app keeps Directory
 * and Carrier v1/v2 hidden; a user reaches their work through the Files page and the protocol choice.
 */
public class ActionBarTest extends AppTestBase {

    /**
     * The Wi-Fi item uses an action view, and the connect button is the view with id connection
     * inside it.
     */
    private Button wifiButton() {
        return menuItem(R.id.menu_connect_wifi).getActionView().findViewById(R.id.connection);
    }

    /**
     * Drawables are compared by the resource id they were created from, as recorded by the
     * Robolectric shadow.
     */
    private int background(Button button) {
        return shadowOf(button.getBackground()).getCreatedFromResId();
    }

    @Test
    public void theConnectButtonFollowsTheLink() throws Exception {
        // Template items stay hidden until a link is up.
        assertFalse(menuItem(R.id.menu_enroll).isVisible());
        connectWifi();
        assertEquals("Disconnect", wifiButton().getText().toString());
        assertEquals(R.drawable.redbutton, background(wifiButton()));
        assertTrue(menuItem(R.id.menu_enroll).isVisible());
        // Connecting saves the link type in the Device preferences.
        assertEquals("WIFI", activity.getSharedPreferences("Device", Context.MODE_PRIVATE).getString("ConnectionType", ""));
        // Tapping the same button disconnects; waiting on the state label lets posted updates run
        // before the button is checked.
        tap(wifiButton());
        waitFor(() -> text(R.id.connection_state).equals("Disconnected"));
        assertEquals("Connect", wifiButton().getText().toString());
        assertEquals(R.drawable.greenbutton, background(wifiButton()));
        assertFalse(menuItem(R.id.menu_enroll).isVisible());
        // A second tap reconnects, which shows when the button text returns to Disconnect.
        tap(wifiButton());
        waitFor(() -> wifiButton().getText().toString().equals("Disconnect"));
    }

    @Test
    public void templateItemsShowTheirResults() throws Exception {
        connectWifi();
        // Verify must fail before any enroll; after an enroll with id 1 it succeeds with the same
        // id.
        select(R.id.menu_verify);
        waitForMessage("Verify Failed");
        select(R.id.menu_enroll);
        waitForMessage("Enrolled Successful, id=1");
        select(R.id.menu_verify);
        waitForMessage("Verified Successful, id=1");
        // The image is posted right after the message.
        waitFor(() -> shadowOf(((ImageView) activity.findViewById(R.id.btnVerify)).getDrawable()).getCreatedFromResId() == R.drawable.verified);
        // The count follows the board: 1 after the enroll and 0 after the de-enroll.
        select(R.id.menu_count);
        waitForMessage("Total Enrolled: 1");
        select(R.id.menu_deenroll);
        waitForMessage("De-enrolled Successful");
        select(R.id.menu_count);
        waitForMessage("Total Enrolled: 0");
    }

    @Test
    public void fingerprintShowsItsImage() throws Exception {
        connectWifi();
        select(R.id.menu_getfingerprint);
        // 46080 is 180 × 256, the width and height the dialog's bitmap must have.
        waitForMessage("FPData Size=46080");
        // The dialog appears after the message, so the test waits for its image view to exist.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.fingerprint_img) != null);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Finger Print", shadowOf(dialog).getTitle().toString());
        BitmapDrawable image = (BitmapDrawable) ((ImageView) dialog.findViewById(R.id.fingerprint_img)).getDrawable();
        assertEquals(180, image.getBitmap().getWidth());
        assertEquals(256, image.getBitmap().getHeight());
    }

    @Test
    public void queriesShowTheBoardsReply() throws Exception {
        connectWifi();
        select(R.id.menu_random_number);
        waitFor(() -> text(R.id.data_value).matches("::Random Number: [0-9A-F]{16}"));
        // items and replies are parallel arrays, and each reply is a regex matched against the
        // whole data_value text.
        int[] items = {R.id.menu_card_serial, R.id.menu_card_status, R.id.menu_vstatus, R.id.menu_cust,
                R.id.led_red, R.id.led_green, R.id.led_blue, R.id.menu_led_chase};
        String[] replies = {"::9000[0-9A-F]{16}", "::9000[0-9A-F]{6}", "::90000000", "::9000[0-9A-F]{8}",
                "::900002", "::900001", "::900003", "::900004"};
        for (int i = 0; i < items.length; i++) {
            // Copied into a local variable so the lambda captures an effectively final value.
            String reply = replies[i];
            select(items[i]);
            waitFor(() -> text(R.id.data_value).matches(reply));
        }
    }

    @Test
    public void resetAndReboot() throws Exception {
        connectWifi();
        select(R.id.menu_reset);
        select(R.id.menu_reboot);
        // Each raw frame goes out on a thread of its own, so their order is not fixed.
        waitFor(() -> new HashSet<>(board.rawCommands()).equals(new HashSet<>(Arrays.asList("ESP32_RESET", "REBOOT"))));
    }

    @Test
    public void networkItemsOfTheOlderCarrier() throws Exception {
        // The older carrier was chosen before; the network items show only for it.
        activity.getSharedPreferences("Device", Context.MODE_PRIVATE).edit().putBoolean("isNewCarrier", false).commit();
        // commit writes synchronously, so this newly built activity reads false at startup.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        connectWifi();
        // protocolVersion is private; reflection confirms that the older carrier gives the primary
        // client version 1.
        Field version = CarrierClient.class.getDeclaredField("protocolVersion");
        version.setAccessible(true);
        assertEquals((byte) 1, version.get(MainActivity.primaryCarrier));
        // Removing from Wi-Fi ends the link; the add-to-Wi-Fi item is only selected, and its
        // result is not checked.
        select(R.id.menu_disconnect_remove_from_wifi);
        waitFor(() -> text(R.id.connection_state).equals("Disconnected"));
        select(R.id.menu_connect_add_to_wifi);
        // Selecting home finishes the activity.
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(activity.isFinishing());
    }
}
