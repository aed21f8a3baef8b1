/*
 * Helpers that turn contact details and an optional photo into serialized EmployeeCard bytes, plus
 * small utilities for card file names and byte arrays.
 */
package com.beltetia.mobile.android.carrier.demo;

import android.graphics.Bitmap;

import com.google.protobuf.ByteString;

import java.io.ByteArrayOutputStream;
import java.util.Locale;

public class CardUtils {

    /**
     * Locale.ENGLISH keeps the digits ASCII on every device; for example, index 7 gives
     * VCARD_7.TCARD and -1 gives VCARD_-1.TCARD.
     */
    static String cardFileName(int index) {
        return String.format(Locale.ENGLISH, "VCARD_%d.TCARD", index);
    }

    static String toHexString(final byte[] data) {
        final StringBuilder stringBuilder = new StringBuilder();
        for (final byte b : data) stringBuilder.append(String.format("", b));
        return stringBuilder.toString();
    }

    // Lowers the JPEG quality step by step until the result is smaller than 10000 bytes; null
    // when even quality 20 is not
    static byte[] compressPhoto(Bitmap image) {
        boolean success = false;
        byte[] buffer = null;
        // Each attempt writes to a new stream, so the size tested is that of one encoding only;
        // there are at most eight attempts.
        for (int quality = 90; quality > 10 && !success; quality -= 10) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            if (image.compress(Bitmap.CompressFormat.JPEG, quality, out) && out.size() < 10000) {
                success = true;
                buffer = out.toByteArray();
            }
        }
        return buffer;
    }

    static byte[] buildCard(String firstName, String lastName, String number,
                            String address, String email, Bitmap image) {
        // The text setters throw NullPointerException on null, so all five strings must be
        // non-null; fields not set here keep their empty or zero defaults.
        CardProtos.EmployeeCard.Builder builder = CardProtos.EmployeeCard.newBuilder()
                .setFirstName(firstName)
                .setSurname(lastName)
                .setMobilePhone(number)
                .setCompanyAddress(address)
                .setEmailAddress(email);

        if (image != null) {
            byte[] bitmapBytes = compressPhoto(image);
            // A photo that does not shrink below the limit is left out of the card.
            if (bitmapBytes != null)
                builder.setPhoto(ByteString.copyFrom(bitmapBytes));
        }
        CardProtos.EmployeeCard card = builder.build();
        return card.toByteArray();
    }

    /**
     * Copies length bytes starting at offset; if offset plus length runs past the source's end,
     * ArrayIndexOutOfBoundsException is thrown, and a length of 0 gives an empty array.
     */
    static byte[] copyRange(byte[] original, int offset, int length) {
        byte[] copy = new byte[length];
        for (int i = 0; i < length; i++) copy[i] = original[i + offset];
        return copy;
    }
}
