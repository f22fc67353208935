/*
 * Keeps a registry of known currencies keyed by numeric ISO 4217 code, which every constructor
 * call fills, so the nine constants register themselves as the class initialises. Callers look
 * currencies up by numeric code, by a java.util.Currency, or by ISO string; the two lookups by ISO
 * code scan the registry's values ignoring case and return null when nothing matches.
 */
package com.paypal.merchant.sdk.domain;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Defines the known currencies
 */
@SuppressWarnings("JavaDoc")
public final class Currency {

    /**
     * An unregistered code yields a fresh Currency that the constructor also registers, so
     * toCurrency(999) returns "Unknown (999)" with ISO code "Unknown", and later calls for 999 get
     * that same instance.
     */
    public static Currency toCurrency(int code) {
        Currency knownCurrency = knownCurrencies.get(new Integer(code));

        if (knownCurrency == null) {
            return new Currency(code, "Unknown (" + code + ")", "Unknown");
        }

        return knownCurrency;
    }

    /**
     * A null argument throws NullPointerException, since getCurrencyCode is called on it inside
     * the loop.
     */
    public static Currency toCurrency(java.util.Currency currency) {
        Currency pphCurrency = null;

        for (Currency value : knownCurrencies.values()) {
            if (value.isoCurrencyCode.equalsIgnoreCase(currency.getCurrencyCode())) {
                pphCurrency = value;
                break;
            }
        }

        return pphCurrency;
    }

    /**
     * Looks a known currency up by its ISO 4217 code, ignoring case; null when none matches.
     */
    public static Currency getCurrency(String isoCurrencyCode) {
        for (Currency value : knownCurrencies.values()) {
            if (value.isoCurrencyCode.equalsIgnoreCase(isoCurrencyCode)) {
                return value;
            }
        }

        return null;
    }

    /**
     * Must stay declared above the constants: static fields initialise in textual order, and each
     * constant's constructor puts itself into this map, which would still be null if it were
     * declared below them.
     */
    private static ConcurrentHashMap<Integer, Currency> knownCurrencies = new ConcurrentHashMap<Integer, Currency>();

    public static final Currency EURO = new Currency(978, "Euro", "EUR");
    public static final Currency TURKISH_LIRA = new Currency(949, "Turkish Lira", "TRY");
    public static final Currency POLISH_ZLOTY = new Currency(985, "Polish Zloty", "PLN");
    public static final Currency BRITISH_POUND = new Currency(826, "British Pound", "GBP");
    public static final Currency SWISS_FRANC = new Currency(756, "Swiss Franc", "CHF");
    public static final Currency SWEDISH_KRONA = new Currency(752, "Swedish Krona", "SEK");
    public static final Currency NORWEGIAN_KRONER = new Currency(578, "Norwegian Krona", "NOK");
    public static final Currency UNITED_STATES_DOLLAR = new Currency(840, "US Dollar", "USD");
    public static final Currency AUSTRALIAN_DOLLAR  = new Currency(36, "Australian Dollar", "AUD");

    private int code;
    private String debugName;
    private String isoCurrencyCode;

    private Currency(int code, String debugName, String currencyCode) {
        this.code = code;
        this.debugName = debugName;
        this.isoCurrencyCode = currencyCode;
        knownCurrencies.put(code, this);
    }

    public int getCode() {
        return this.code;
    }

    public String getISOCurrencyCode() {
        return this.isoCurrencyCode;
    }

    @Override
    public String toString() {
        return this.debugName;
    }

}
