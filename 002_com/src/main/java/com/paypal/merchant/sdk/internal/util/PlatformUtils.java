package com.paypal.merchant.sdk.internal.util;

import com.paypal.merchant.sdk.internal.domain.Country;

import java.util.Locale;

public final class PlatformUtils {
    /**
     * Never returns a locale with an empty country or language. A bare "en" locale becomes en_US.
     */
    public final static Locale getApplicatonDefaultLocale() {
        // Default JVM locale as reported by Android.

        Locale l = Locale.getDefault();

        // Fall back to US when either the country or the language is missing.

        if (l.getCountry().equals("") || l.getLanguage().equals("")) {
            l = Locale.US;
        }

        return l;
    }

    /**
     * The country code is never empty, because the locale falls back to US.
     */
    public static final Country getDeviceLocaleCountry() {
        // Gets the default locale country of the device
        // according to Android.
        return new Country(getApplicatonDefaultLocale().getCountry());
    }
}
