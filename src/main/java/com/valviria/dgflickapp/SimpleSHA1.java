/*
 * Computes the SHA-1 digest of a string and returns it as lowercase hexadecimal: 40 characters for
 * the 20-byte digest.
 */
package com.valviria.dgflickapp;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SimpleSHA1 {


    /**
     * Writes two hex digits per byte, high nibble first; the do-while runs twice, with two_halfs
     * at 0 and then 1. Example: a byte of -1 gives 15 for each nibble, so it appends "ff".
     */
    private static String convertToHex(byte[] data) {
        StringBuilder buf = new StringBuilder();
        for (byte aData : data) {
            int halfbyte = (aData >>> 4) & 0x0F;
            int two_halfs = 0;
            do {
                if ((0 <= halfbyte) && (halfbyte <= 9))
                    buf.append((char) ('0' + halfbyte));
                else
                    buf.append((char) ('a' + (halfbyte - 10)));
                halfbyte = (aData & 0x0F);
            } while (two_halfs++ < 1);
        }
        return buf.toString();
    }

    public static String SHA1(String text)
            throws NoSuchAlgorithmException, UnsupportedEncodingException {
        MessageDigest md = MessageDigest.getInstance("SHA-1");
        // ISO-8859-1 encodes each char up to U+00FF as one byte; any other character, a surrogate
        // pair included, is encoded as one '?'.
        byte[] textBytes = text.getBytes("iso-8859-1");
        md.update(textBytes, 0, textBytes.length);
        byte[] sha1hash = md.digest();
        return convertToHex(sha1hash);
    }

}
