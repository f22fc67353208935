package com.paypal.merchant.sdk.internal.util;

import com.paypal.merchant.sdk.internal.domain.Country;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Currency;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Utility class for formatting the given amount into decimal and currency format
 */
public class CurrencyUtil {
    /**
     * Built once when the class loads, from the default locale at that moment.
     * getCurrencySymbolLocation changes its currency on every call.
     */
    private static NumberFormat currencyFormatter = DecimalFormat.getCurrencyInstance(getApplicatonDefaultLocale());

    // ISO 4217 currencies supported by PayPal
    private static String supportedISO4217Currencies = "AUD, BRL, CAD, CZK, DKK, EUR, HKD, HUF, ILS, JPY, MYR, MXN, NOK, NZD, PHP, PLN, GBP, SGD, SEK, CHF, TWD, THB, USD";

    // ISO 4217 currencies not allowed to have decimals
    private static String decimalsNotAllowedStrings = "JPY, HUF, TWD";

    public static final String EUR_CURRENCY = "EUR";

    private static final Locale LOCALE_WITH_PERIOD = Locale.US;

    private static final Locale LOCALE_WITH_COMMA = Locale.GERMANY;

    /**
     * The ISO 4217 currency code for Japan.
     */
    public static final String CURRENCY_JAPAN = "JPY";

    /**
     * The ISO 4217 currency code for Hongkong.
     */
    public static final String CURRENCY_HONGKONG = "HKD";

    /**
     * Keeps at most two fraction digits and drops trailing zeros, using the default locale's
     * separator. Under Locale.GERMANY, 11.30 gives "11,3".
     */
    private static final DecimalFormat STRIP_TRAILING_ZEROS_DECIMAL_FORMAT = new DecimalFormat("#.##");

    /**
     * Filled lazily by getLocaleFromCurrencyCode. Codes with no matching locale are never stored.
     */
    private static final Map<String, Locale> LOCALES = new HashMap<String, Locale>();

    private static List<Currency> supportedCurrencies = null;

    public static final int CURRENCY_SYMBOL_LEFT = 0;

    private static final int CURRENCY_SYMBOL_RIGHT = 1;

    private static Locale getApplicatonDefaultLocale() {
        Locale locale = Locale.getDefault();

        // A locale missing either its country or its language falls back to Locale.US.
        if (locale.getCountry().equals("") || locale.getLanguage().equals("")) {
            locale = Locale.US;
        }

        return locale;
    }

    /**
     * This method is should be used to display amount where there is only an integer value without decimal
     *
     * @param amount
     *         - the amount passed
     * @param currencyCode
     *         - the currency code for formatting
     * @param format
     *         - boolean value for enabling/disabling the America formatting of decimal separated by a period
     * @return the formatted string in a proper currency format that was passed in data
     */
    protected static String formatAmountWithoutDecimalWithCurrencySymbolAndNoSpace(double amount, String currencyCode, boolean format) {
        return formatAmountWithoutDecimalWithCurrencySymbolAndNoSpace(amount, currencyCode, format, false);
    }

    /**
     * This method is should be used to display amount where there is only an integer value without decimal
     *
     * @param amount
     *         - the amount passed
     * @param currencyCode
     *         - the currency code for formatting
     * @param format
     *         - boolean value for enabling/disabling the America formatting of decimal separated by a period
     * @param isPercent
     *         - sets whether to leave value as is, or convert to percentage formatting instead of money formatting
     * @return the formatted string in a proper currency format that was passed in data
     */
    private static String formatAmountWithoutDecimalWithCurrencySymbolAndNoSpace(double amount, String currencyCode, boolean format, boolean isPercent) {
        String formattedString = "";
        String symbol = "";

        Locale locale = getLocaleFromCurrencyCode(currencyCode);
        if (locale != null) {
            DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance(locale);
            symbol = symbols.getCurrencySymbol();
        } else {
            // Used when no available locale has this currency. Currency.getInstance throws
            // IllegalArgumentException for an unknown code.
            symbol = Currency.getInstance(currencyCode).getSymbol();
        }

        // Amounts arrive in minor units and are divided by 100, except JPY and HKD, which are
        // taken as whole units. isPercent always divides. USD 1234 becomes 12.34; JPY 1234 stays
        // 1234.
        if (!currencyCode.equals(CurrencyUtil.CURRENCY_JAPAN) && !currencyCode.equals(CurrencyUtil.CURRENCY_HONGKONG) || isPercent) {
            amount /= 100.0;
        }

        boolean symbolIsLeft = getCurrencySymbolLocation(currencyCode) == CURRENCY_SYMBOL_LEFT;

        // A currency whose symbol is just its code gets no symbol at all.
        if (symbol.equals(currencyCode)) {
            symbol = "";
        }

        // Without format, Double.toString is used, so 12.5 gives "12.5" and 1.0E7 appears in
        // exponent form.
        formattedString = (symbolIsLeft ? symbol : "") + (format ? formatAmount(amount, currencyCode) : Double.toString(amount)) + (!symbolIsLeft ? symbol : "");

        return formattedString;
    }

    /**
     * Formats the entered amount for the given currency as string.
     *
     * @param amount
     *         Amount to be converted to displayString
     * @param currencyCode
     *         Currency to be formatted, such as 'USD'
     * @return Amount converted into decimal format, without currency symbol
     */
    private static String formatAmount(double amount, String currencyCode) {
        String formattedString = null;
        DecimalFormat tempFormatter;

        // Only the decimal separator comes from the locale; the patterns below have no grouping.
        if (getDecimalString(currencyCode).equals(",")) {
            tempFormatter = (DecimalFormat) DecimalFormat.getInstance(LOCALE_WITH_COMMA);
        } else {
            tempFormatter = (DecimalFormat) DecimalFormat.getInstance(LOCALE_WITH_PERIOD);
        }

        // Default format of decimal amount
        String numberPattern = "#######0";

        // JPY, HUF and TWD get no fraction digits, HKD gets one and every other code two. For
        // example 5 gives "5", "5.0" or "5.00".
        if (decimalsAllowedForCurrency(currencyCode)) {

            // Remove  the trailing zero for hongkong
            if (currencyCode.equalsIgnoreCase(CURRENCY_HONGKONG)) {
                numberPattern = "#####0.0";
            } else {
                numberPattern = "#####0.00";
            }
        }

        tempFormatter.applyPattern(numberPattern);
        formattedString = tempFormatter.format(amount);

        return formattedString;
    }

    /**
     * Get the list of supported currencies for the application
     */
    public static List<Currency> getSupportedCurrencies() {
        // Built once and cached. Every caller gets the same list instance.
        if (supportedCurrencies == null) {
            supportedCurrencies = new ArrayList<Currency>();

            String[] codeStrings = supportedISO4217Currencies.split(",");
            for (String code : codeStrings) {
                supportedCurrencies.add(Currency.getInstance(code.trim()));
            }

            Collections.sort(supportedCurrencies, new CurrencyComparator());
        }

        return supportedCurrencies;
    }

    /**
     * Orders currencies by their ISO 4217 code.
     */
    private static class CurrencyComparator implements Comparator<Currency> {
        @Override
        public int compare(Currency lhs, Currency rhs) {
            return lhs.getCurrencyCode().compareTo(rhs.getCurrencyCode());
        }
    }

    private static boolean decimalsAllowedForCurrency(String currencyCode) {
        // Matches any substring of the list, so a fragment such as "PY" also counts as a
        // no-decimals currency.
        return decimalsNotAllowedStrings.indexOf(currencyCode.toUpperCase()) == -1;
    }

    public static int getCurrencySymbolLocation(String currencyCode) {
        // Formats 1234.56 in the default locale. Output that does not start with '1', such as
        // "$1,234.56", means the symbol is on the left; "1.234,56 €" means it is on the right.
        currencyFormatter.setCurrency(Currency.getInstance(currencyCode));

        String sample = currencyFormatter.format(1234.56);

        if (sample.indexOf('1') != 0) {
            return CURRENCY_SYMBOL_LEFT;
        }

        return CURRENCY_SYMBOL_RIGHT;
    }

    private static String getDecimalString(String currencyCode) {
        // The pattern has no currency sign, so the sample uses the default locale's plain decimal
        // separator. "1.56" gives "."; anything else, such as "1,56", gives ",".
        DecimalFormat temp = new DecimalFormat("0.00");

        temp.setCurrency(Currency.getInstance(currencyCode));

        String sample = temp.format(1.56);

        if (sample.indexOf('.') > 0) {
            return ".";
        }

        return ",";
    }

    public static String getCurrencyCodeForCountry(Country c) {
        // c must be non-null.
        return getCurrencyCodeForCountry(c.getCode());
    }

    public static String getCurrencyCodeForCountry(String countryCode) {
        // Matching ignores case, and "UK" is accepted as well as "GB". Any code not listed, like
        // ZA, gets USD. A null countryCode throws NullPointerException.
        if (countryCode.equalsIgnoreCase("AU")) {
            return "AUD";
        } else if (countryCode.equalsIgnoreCase("GB")) {
            return "GBP";
        } else if (countryCode.equalsIgnoreCase("UK")) {
            return "GBP";
        } else if (countryCode.equalsIgnoreCase("CA")) {
            return "CAD";
        } else if (countryCode.equalsIgnoreCase("AT")) {
            return "EUR";
        } else if (countryCode.equalsIgnoreCase("CZ")) {
            return "CZK";
        } else if (countryCode.equalsIgnoreCase("DK")) {
            return "DKK";
        } else if (countryCode.equalsIgnoreCase("FR")) {
            return "EUR";
        } else if (countryCode.equalsIgnoreCase("DE")) {
            return "EUR";
        } else if (countryCode.equalsIgnoreCase("HU")) {
            return "HUF";
        } else if (countryCode.equalsIgnoreCase("HK")) {
            return "HKD";
        } else if (countryCode.equalsIgnoreCase("IE")) {
            return "EUR";
        } else if (countryCode.equalsIgnoreCase("IT")) {
            return "EUR";
        } else if (countryCode.equalsIgnoreCase("NL")) {
            return "EUR";
        } else if (countryCode.equalsIgnoreCase("PL")) {
            return "PLN";
        } else if (countryCode.equalsIgnoreCase("PT")) {
            return "EUR";
        } else if (countryCode.equalsIgnoreCase("ES")) {
            return "EUR";
        } else if (countryCode.equalsIgnoreCase("SE")) {
            return "SEK";
        } else if (countryCode.equalsIgnoreCase("ZA")) {
            // South Africa maps to USD
            return "USD";
        } else if (countryCode.equalsIgnoreCase("NZ")) {
            return "NZD";
        } else if (countryCode.equalsIgnoreCase("LT")) {
            return "EUR";
        } else if (countryCode.equalsIgnoreCase("JP")) {
            return "JPY";
        } else {
            return "USD";
        }
    }

    /**
     * Returns the locale that represents the currencyCode or null if the currency code was invalid.
     * The Locale is used to format the currency symbol, such as to separate thousands.
     *
     * @param strCode
     *         ISO currency code
     */
    private static Locale getLocaleFromCurrencyCode(String strCode) {
        // Only hits are cached, so an unknown code rescans every locale on each call.
        if (LOCALES.containsKey(strCode)) {
            return LOCALES.get(strCode);
        }
        // The first available locale whose default currency matches wins. That order comes from
        // the platform.
        for (Locale locale : NumberFormat.getAvailableLocales()) {
            String code = NumberFormat.getCurrencyInstance(locale).getCurrency().getCurrencyCode();
            if (strCode.equals(code)) {
                LOCALES.put(strCode, locale);
                return locale;
            }
        }
        return null;
    }

    /**
     * Convenience method for getting the currency symbol to display next to the amount.
     *
     * @param currencyCode
     *         ISO currency code
     * @return Currency symbol of a locale that uses this currency.
     */
    public static String getCurrencySymbol(String currencyCode) {
        String symbol = "";
        Locale locale = getLocaleFromCurrencyCode(currencyCode);
        // currencyCode must be some available locale's default currency. Otherwise the locale is
        // null and getInstance throws NullPointerException.
        DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance(locale);
        symbol = symbols.getCurrencySymbol();
        return symbol;
    }

    /**
     * Returns the default number of fractional digits used with this currency.
     * For example, the default number of fraction digits for the Euro is 2, while for the Japanese Yen it's 0.
     */
    public static int getDefaultFractionDigits(String currencyCode) {
        // JPY and HKD are handled specially
        if ("JPY".equals(currencyCode)) {
            // Matches the one-digit HKD pattern in formatAmount. All other codes, HUF and TWD
            // included, report 2.
            return 0;
        } else if ("HKD".equals(currencyCode)) {
            return 1;
        }

        return 2;
    }

    /**
     * Formats the input BigDecimal value to a proper format with up to two decimal places.
     * This method strips off trailing zeros for lower precision scale.
     * <p/>
     * Example:
     * 11.00 -> 11
     * 11.30 -> 11.3
     * 11.33 -> 11.33
     *
     * @param value
     *         of payment
     */
    protected static String formatStripTrailingZeros(BigDecimal value) {
        return STRIP_TRAILING_ZEROS_DECIMAL_FORMAT.format(value);
    }


    @Deprecated
    protected static String toFormattedCurrency(Double value, Locale locale) {
        // JP and HK locales take the custom path, where JPY and HKD are not divided by 100. value
        // is therefore in whole units on both paths.
        if (locale.getCountry().equals("JP")) {
            return formatAmountWithoutDecimalWithCurrencySymbolAndNoSpace(value, "JPY", true);
        } else if(locale.getCountry().equals("HK")) {
            return formatAmountWithoutDecimalWithCurrencySymbolAndNoSpace(value, "HKD", true);
        }

        final NumberFormat format = NumberFormat.getCurrencyInstance(locale);
        return format.format(value);
    }

    protected static String toFormattedCurrency(Double value, Currency currency) {
        // JPY and HKD use the custom formatting

        if (currency.getCurrencyCode().equals("JPY")) {
            return formatAmountWithoutDecimalWithCurrencySymbolAndNoSpace(value, "JPY", true);
        } else if(currency.getCurrencyCode().equals("HKD")) {
            return formatAmountWithoutDecimalWithCurrencySymbolAndNoSpace(value, "HKD", true);
        }

        // Uses the locale found for the currency. If none is found, getCurrencyInstance receives
        // null and throws NullPointerException.
        final NumberFormat format = NumberFormat.getCurrencyInstance(getLocaleFromCurrencyCode(currency.getCurrencyCode()));
        return format.format(value);
    }

    protected static String toFormattedCurrencyNoSymbol(Double value, Currency currency) {
        String string;
        // JPY and HKD use the custom formatting
        if (currency.getCurrencyCode().equals("JPY")) {
            string = formatAmountWithoutDecimalWithCurrencySymbolAndNoSpace(value, "JPY", true);
        } else if(currency.getCurrencyCode().equals("HKD")) {
            string = formatAmountWithoutDecimalWithCurrencySymbolAndNoSpace(value, "HKD", true);
        } else {
            final NumberFormat format = NumberFormat.getCurrencyInstance(getLocaleFromCurrencyCode(currency.getCurrencyCode()));
            format.setGroupingUsed(false);
            if (format instanceof DecimalFormat) {
                DecimalFormatSymbols symbols = ((DecimalFormat) format).getDecimalFormatSymbols();
                symbols.setMonetaryDecimalSeparator('.');
                ((DecimalFormat) format).setDecimalFormatSymbols(symbols);
            }
            string = format.format(value);
        }

        // Keep only digits and periods
        string = string.replaceAll("[^0-9.]", "");
        return string;
    }
}
