/*
 * Taps each Commands page button on a connected app and waits for its reply text. The order
 * matters because the enroll changes what verify and count report afterwards.
 */
package com.beltetia.mobile.android.carrier.demo;

import android.widget.ImageButton;

import org.junit.Test;

/**
 * J23: the Commands page's buttons on a Wi-Fi link to the board stand-in.
 */
public class CommandsPageTest extends AppTestBase {

    @Test
    public void buttonsSendTheirCommands() throws Exception {
        connectWifi();
        tap(R.id.btnVerify);
        waitForMessage("Verify Failed");
        tap(R.id.btnEnroll);
        waitForMessage("Enrolled Successful, id=1");
        // The tint is posted right after the message.
        waitFor(() -> ((ImageButton) activity.findViewById(R.id.btnEnroll)).getImageTintList().getDefaultColor() == 0xFF32C800);
        tap(R.id.btnVerify);
        waitForMessage("Verified Successful, id=1");
        tap(R.id.btn_enroll_count);
        waitForMessage("Total Enrolled: 1");
        tap(R.id.btnDeenroll);
        waitForMessage("De-enrolled Successful");
        tap(R.id.btn_fingerprint);
        waitForMessage("FPData Size=46080");
        tap(R.id.btn_random);
        waitFor(() -> text(R.id.data_value).matches("::Random Number: [0-9A-F]{16}"));
        // buttons and replies are parallel arrays, and each reply is a regex matched against the
        // whole data_value text.
        int[] buttons = {R.id.led_r, R.id.led_g, R.id.led_b, R.id.btn_chase, R.id.btn_vStatus,
                R.id.customer_number, R.id.card_number};
        String[] replies = {"::900001", "::900002", "::900003", "::900004", "::90000000",
                "::9000[0-9A-F]{8}", "::9000[0-9A-F]{16}"};
        for (int i = 0; i < buttons.length; i++) {
            // Copied into a local variable so the lambda captures an effectively final value.
            String reply = replies[i];
            tap(buttons[i]);
            waitFor(() -> text(R.id.data_value).matches(reply));
        }
    }
}
