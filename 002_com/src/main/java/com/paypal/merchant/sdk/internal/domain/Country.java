/*
 * Holds a country code and compares countries by that code without regard to case; the hash uses
 * the upper-cased code so that equal countries hash alike.
 */
package com.paypal.merchant.sdk.internal.domain;

import java.io.Serializable;
import java.util.Locale;

/**
 * A country, known by its ISO 3166 two-letter code (e.g. "US", "GB").
 */
public class Country implements Serializable {

    private final String mCode;

    public Country(String code) {
        mCode = code;
    }

    public String getCode() {
        return mCode;
    }

    @Override
    public boolean equals(Object o) {
        // A Country whose code is null equals no object.
        return o instanceof Country && mCode != null && mCode.equalsIgnoreCase(((Country) o).mCode);
    }

    @Override
    public int hashCode() {
        return mCode == null ? 0 : mCode.toUpperCase(Locale.ROOT).hashCode();
    }
}
