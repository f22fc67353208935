package com.paypal.merchant.sdk.internal.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Currency;

/**
 * Helpers for the BigDecimal amounts, rates and quantities of invoices.
 */
public class BigDecimalUtils {
    private static final int AMOUNT_FRACTION_DIGITS = 2;
    private static final int QUANTITY_FRACTION_DIGITS = 3;

    public static int getDefaultFractionDigits(Currency currency) {
        return CurrencyUtil.getDefaultFractionDigits(currency.getCurrencyCode());
    }

    public static boolean isZero(BigDecimal value) {
        return value.compareTo(BigDecimal.ZERO) == 0;
    }

    /**
     * Rounds a quantity to at most three fraction digits; null stays null.
     */
    public static BigDecimal roundingQuantityFraction(BigDecimal quantity) {
        if (quantity == null || quantity.scale() <= QUANTITY_FRACTION_DIGITS) {
            return quantity;
        }
        return quantity.setScale(QUANTITY_FRACTION_DIGITS, RoundingMode.HALF_UP);
    }

    public static double formatAsDouble(BigDecimal value) {
        return value.doubleValue();
    }

    public static String formatAsString(BigDecimal value) {
        return value.setScale(AMOUNT_FRACTION_DIGITS, RoundingMode.HALF_UP).toPlainString();
    }

    /**
     * A tax percentage as plain text without trailing zeros, e.g. 8.25 or 10.
     */
    public static String formatTaxAsString(BigDecimal percent) {
        return percent.stripTrailingZeros().toPlainString();
    }
}
