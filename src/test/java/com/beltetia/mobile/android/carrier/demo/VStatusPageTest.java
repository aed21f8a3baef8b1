/*
 * Tests the vStatus tab after a Wi-Fi connect. Enrol writes an employee card built from the form
 * fields both to a local VCARD_1.TCARD file and to the board. Verify fetches the card back into
 * the fields, and save sends an edit. A failed verify re-enables the locked fields without
 * dropping the link, and the count, de-enrol and photo actions update the page. Stored cards are
 * CardProtos.EmployeeCard messages behind an 8-byte prefix that the board keeps.
 */
package com.beltetia.mobile.android.carrier.demo;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.design.widget.TabLayout;
import android.widget.EditText;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * J28 to J31: the vStatus page on a Wi-Fi link to the board stand-in.
 */
public class VStatusPageTest extends AppTestBase {

    @Before
    public void openVStatusPage() throws Exception {
        connectWifi();
        ((TabLayout) activity.findViewById(R.id.tab_layout)).getTabAt(3).select();
    }

    private EditText field(int id) {
        return activity.findViewById(id);
    }

    private CardProtos.EmployeeCard storedCard(String name) throws Exception {
        byte[] file = board.files().get(name);
        // Skips the 8 bytes the board holds ahead of the content before parsing; a file the board
        // lacks gives a NullPointerException here.
        return CardProtos.EmployeeCard.parseFrom(Arrays.copyOfRange(file, 8, file.length));
    }

    private void enroll() throws Exception {
        field(R.id.editTextFirstNameVerify).setText("Grace");
        field(R.id.editTextSurnameVerify).setText("Hopper");
        field(R.id.editTextEmailVerify).setText("grace@example.org");
        tap(R.id.button_enroll);
        waitForMessage("File write successful");
    }

    @Test
    public void enrollStoresAndSendsTheCard() throws Exception {
        enroll();
        assertTrue(new File(activity.getFilesDir(), "VCARD_1.TCARD").exists());
        assertEquals("Hopper", storedCard("VCARD_1.TCARD").getSurname());
    }

    @Test
    public void verifyFetchesAndShowsTheCardThenSaveSendsItBack() throws Exception {
        enroll();
        tap(R.id.button_verify);
        waitFor(() -> field(R.id.editTextFirstNameVerify).getText().toString().equals("Grace")
                && field(R.id.editTextEmailVerify).getText().toString().equals("grace@example.org"));
        // After a verify the surname field must become editable again before it is changed.
        waitFor(() -> field(R.id.editTextSurnameVerify).isEnabled());
        field(R.id.editTextSurnameVerify).setText("Murray Hopper");
        tap(R.id.imageButtonSaveInfo);
        // Save locks the field again at once, before the board holds the new card.
        assertFalse(field(R.id.editTextSurnameVerify).isEnabled());
        // The card reaches the board asynchronously, so the stored file is polled; a missing or
        // unparsable file counts as not yet written.
        waitFor(() -> {
            try {
                return storedCard("VCARD_1.TCARD").getSurname().equals("Murray Hopper");
            } catch (Exception e) {
                return false;
            }
        });
    }

    @Test
    public void aFailedVerifyUnlocksTheLockedFieldsAndKeepsTheLink() throws Exception {
        // Deleting the shown info locks the fields. A verify with nothing enrolled must then fail,
        // unlock them and leave the Wi-Fi link Connected.
        tap(R.id.imageButtonDeleteInfo);
        assertFalse(field(R.id.editTextFirstNameVerify).isEnabled());
        select(R.id.menu_verify);
        waitForMessage("Verify Failed");
        waitFor(() -> field(R.id.editTextFirstNameVerify).isEnabled());
        assertEquals("Connected", text(R.id.connection_state));
        assertTrue(MainActivity.primaryCarrier.isConnected());
    }

    @Test
    public void countDeenrollAndPhoto() throws Exception {
        enroll();
        tap(R.id.imageButtonEnrollInfo);
        waitForMessage("Total Enrolled: 1");
        tap(R.id.imageButtonDeleteAllEnrollment);
        waitForMessage("De-enrolled Successful");
        // The photo result goes straight to the fragment with request code 1 and the bitmap in the
        // "data" extra; the view must show that same Bitmap object, not a copy.
        Bitmap photo = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        Intent result = new Intent().putExtra("data", photo);
        ((VCardFragment) activity.enrollFragment).onActivityResult(1, Activity.RESULT_OK, result);
        assertSame(photo, ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.imageView_photoVerify)).getDrawable()).getBitmap());
    }
}
