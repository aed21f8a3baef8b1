package com.beltetia.mobile.android.carrier.demo;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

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
        assertEquals("", card.getPosition());
        assertFalse(card.getPhoto().isEmpty());
    }
}
