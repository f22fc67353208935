package com.paypal.merchant.sdk.internal.util;

import com.paypal.merchant.sdk.internal.SDKCore;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * String helpers: empty checks, defaults, hex conversion and reading/writing text.
 */
public class StringUtil {
    private static final String LOG_TAG = StringUtil.class.getSimpleName();
    private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    /**
     * Returns the first string that is not empty, or the second one.
     */
    public static String coalesce(String first, String second) {
        return isNotEmpty(first) ? first : second;
    }

    public static String defaultIfEmpty(String s, String defaultValue) {
        return isEmpty(s) ? defaultValue : s;
    }

    public static String emptyIfNull(String s) {
        return s == null ? "" : s;
    }

    /**
     * Lower case hex of the bytes, two characters a byte.
     */
    public static String hex(byte[] data) {
        if (data == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(data.length * 2);
        for (byte b : data) {
            sb.append(HEX_DIGITS[(b >> 4) & 0x0f]).append(HEX_DIGITS[b & 0x0f]);
        }
        return sb.toString();
    }

    /**
     * Each pair of hex characters becomes one byte.
     */
    public static byte[] hexStringToByteArray(String hex) {
        byte[] data = new byte[hex.length() / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return data;
    }

    /**
     * Decodes hex to the ASCII text it holds.
     */
    public static String convertHexToString(String hex) {
        return new String(hexStringToByteArray(hex));
    }

    public static String getStringFromStream(InputStream is) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        try {
            while ((read = is.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } finally {
            is.close();
        }
        return out.toString("UTF-8");
    }

    /**
     * Reads a raw resource of the SDK as text; null when it can't be read.
     */
    public static String getStringFromResource(int resId) {
        try {
            return getStringFromStream(SDKCore.getContext().getResources().openRawResource(resId));
        } catch (Exception e) {
            Logging.e(LOG_TAG, "Could not read resource " + resId, e);
            return null;
        }
    }

    /**
     * Writes the text and closes the stream; a failure is only logged.
     */
    public static void writeToFile(FileOutputStream fos, String text) {
        try {
            fos.write(text.getBytes("UTF-8"));
        } catch (IOException e) {
            Logging.e(LOG_TAG, "Could not write file", e);
        } finally {
            try {
                fos.close();
            } catch (IOException e) {
                Logging.e(LOG_TAG, "Could not write file", e);
            }
        }
    }
}
