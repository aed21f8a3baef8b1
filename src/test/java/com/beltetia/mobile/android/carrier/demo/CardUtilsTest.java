/*
 * Round-trips CardUtils.buildCard through the EmployeeCard protocol buffer parser. A small blank
 * photo is kept and every field comes back intact. A 400×400 photo of random colours is dropped,
 * while the text fields still come through.
 */
package com.beltetia.mobile.android.carrier.demo;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Random;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CardUtilsTest {
    @Test
    public void aBuiltCardParsesBackFieldForField() throws Exception {
        Bitmap photo = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888);
        byte[] bytes = CardUtils.buildCard("Ada", "Lovelace", "0123", "1 Analytical St", "ada@example.org", photo);
        CardProtos.EmployeeCard card = CardProtos.EmployeeCard.parseFrom(bytes);
        assertEquals("Ada", card.getFirstName());
        assertEquals("Lovelace", card.getSurname());
        assertEquals("0123", card.getMobilePhone());
        assertEquals("1 Analytical St", card.getCompanyAddress());
        assertEquals("ada@example.org", card.getEmailAddress());
        // No position is given, so the parsed getter returns the empty default.
        assertEquals("", card.getPosition());
        assertFalse(card.getPhoto().isEmpty());
    }

    @Test
    public void aPhotoTooDetailedToShrinkIsLeftOut() throws Exception {
        Bitmap photo = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
        // Seed 1 makes the noise, and with it the outcome, repeatable; ORing with 0xFF000000 keeps
        // every pixel fully opaque, so only the colour varies.
        Random random = new Random(1);
        for (int y = 0; y < 400; y++)
            for (int x = 0; x < 400; x++) photo.setPixel(x, y, 0xFF000000 | random.nextInt(0x1000000));
        byte[] bytes = CardUtils.buildCard("Ada", "Lovelace", "0123", "1 Analytical St", "ada@example.org", photo);
        CardProtos.EmployeeCard card = CardProtos.EmployeeCard.parseFrom(bytes);
        assertEquals("Lovelace", card.getSurname());
        assertTrue(card.getPhoto().isEmpty());
    }
}
