package com.lanlazo.paypal.util;

/**
 * Decodes the Base64 text found in the service's replies.
 */
public class Base64 {
    private static final Base64 INSTANCE = new Base64();

    public static Base64 instance() {
        return INSTANCE;
    }

    /**
     * Line breaks and other whitespace in the text are skipped.
     */
    public byte[] decode(String text) {
        return android.util.Base64.decode(text, android.util.Base64.DEFAULT);
    }
}
