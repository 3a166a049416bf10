/*
 * Hashes text to a 32-character lowercase hex MD5 string; each byte is masked to 0–255 and padded
 * to two digits.
 */
package com.talneza.peiyinbao.utils;

import java.security.MessageDigest;

public class MD5Util {
    /**
     * The lower-case hex MD5 of the text's UTF-8 bytes.
     */
    public static String stringToMD5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b & 0xFF));
            }
            return hex.toString();
        } catch (Exception e) {
            // A missing MD5 or UTF-8 becomes an unchecked exception, so callers need no try.
            throw new IllegalStateException(e);
        }
    }
}
