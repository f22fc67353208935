/*
 * Each call opens the preferences file by name again through SDKCore.getContext(), so no file
 * handle is cached and any name may be used. Writes go through apply(), and reads fall back to a
 * default when the key is missing.
 */
package com.paypal.merchant.sdk.internal.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.paypal.merchant.sdk.internal.SDKCore;

/**
 * Reads and writes the SDK's values kept in named shared preferences.
 */
public class SDKUtils {

    private static SharedPreferences getPreferences(String prefName) {
        return SDKCore.getContext().getSharedPreferences(prefName, Context.MODE_PRIVATE);
    }

    public static void setPreference(String prefName, String key, boolean value) {
        // apply() returns at once and writes to disk later; a read in this process sees the new
        // value straight away.
        getPreferences(prefName).edit().putBoolean(key, value).apply();
    }

    public static void setPreference(String prefName, String key, String value) {
        getPreferences(prefName).edit().putString(key, value).apply();
    }

    public static boolean getBooleanPreference(String prefName, String key) {
        // A missing key reads as false, so false can't be told apart from a value that was never
        // set.
        return getPreferences(prefName).getBoolean(key, false);
    }

    public static String getStringPreference(String prefName, String key) {
        // A missing key reads as null.
        return getPreferences(prefName).getString(key, null);
    }
}
