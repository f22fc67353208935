package com.paypal.merchant.sdk.domain.shopping;

import android.os.Bundle;

import com.paypal.merchant.sdk.internal.util.BigDecimalUtils;
import com.paypal.merchant.sdk.internal.util.SDKAssert;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Currency;

/**
 * Entity modeling a tip for a given custom amount.
 * The Tip may be a percentage or an amount.
 *
 */
public class Tip implements Serializable {

    private final static String TIP = "tip";
    private final static String TYPE = "type";


    /**
     * Enumeration of the possible types of a tip.
     *
     */
    public enum Type {
        /** The tip should be added as an amount. */
        AMOUNT,
        /** The tip should be added as a percent of the amount. */
        PERCENT;
    }

    private Type type;
    private BigDecimal value;

    /** A tip with an amount of 0. */
    public static final Tip EMPTY = new Tip(Type.AMOUNT, BigDecimal.ZERO);

    /**
     * Constructor needing all parameters.
     *
     * @param type Tip type: AMOUNT or PERCENT
     * @param value Tip value.
     */
    public Tip(Type type, BigDecimal value) {
        this.type = type;
        this.value = value;
    }

    /**
     * Retrieves the type of tip as in AMOUNT or PERCENT.
     *
     * @return tip type: AMOUNT or PERCENT.
     */
    public Type getType() {
        return type;
    }

    /**
     * Modify the tip type.
     *
     * @param type AMOUNT or PERCENT.
     */
    public void setType(Type type) {
        this.type = type;
    }
    /**
     * Retrieves the value of the tip.
     *
     * @return the value of the tip.
     */
    public BigDecimal getValue() {
        return value;
    }

    /**
     * Modify the value of the tip.
     *
     * @param value new value of the tip,
     */
    public void setValue(BigDecimal value) {
        this.value = value;
    }

    /**
     * Helper facilities to calculate a tip.
     *
     * These tips may be of type amount or percent.
     * When the type is amount we do not modify the tip amount by any means.
     * When the type is percent the tip is taken as that percentage of the subtotal,
     * rounded half up to the given number of decimal digits.
     */
    public static class Tools {
        /**
         * Calculates the tip amount, if the tip is a percent,
         * else the stored tip amount is returned.
         *
         * @param tip Tip for which the tip amount has to be calculated.
         * @param subTotal current bill value to be calculated as a tip.
         * @return tip value.
         */
        public static BigDecimal calculateTipAmount(Tip tip, BigDecimal subTotal, int maxDecimalDigits) {
            // Only the tip itself is checked. A null type fails with NullPointerException below,
            // and a null subtotal fails only for PERCENT.
            SDKAssert.assertNotNull("Tip is null", tip);

            if (tip.getType().equals(Type.PERCENT)) {
                // if (tip is percentage value) 15 (15%) ->
                // ((15) * 0.01 = 0.15
                BigDecimal tipFactor = tip.getValue().multiply(new BigDecimal("0.01"));
                // Example: 15% of 10.33 is 10.33 × 0.15 = 1.5495, which rounds half up to 1.55
                // with two digits.
                BigDecimal amount = subTotal.multiply(tipFactor);
                amount = amount.setScale(maxDecimalDigits, RoundingMode.HALF_UP);

                return amount;
            }

            // AMOUNT tips come back exactly as stored, neither scaled to maxDecimalDigits nor
            // rounded.
            return tip.getValue();
        }

        /**
         * Sum the subtotal with the tip value.
         *
         * @param tip Tip to apply.
         * @param subTotal subtotal previously calculated for the bill.
         * @return the amount to charge.
         */
        public static BigDecimal calculateTotalWithTip(Tip tip, BigDecimal subTotal, int maxDecimalDigits) {
            // Example: a PERCENT tip of 15 on 20.00 with two digits gives 3.00, so the total is
            // 23.00.
            BigDecimal tipAmount = calculateTipAmount(tip, subTotal, maxDecimalDigits);
            return subTotal.add(tipAmount);
        }
    }

    /**
     * Utility formatters to display the Tip information to the User.
     *
     */
    public static class Formatters {

        /**
         * Formats the Tip's value in a user-readable string.
         *
         * @param tip Tip to be formatted
         * @return the string representation of the Tip.
         */
        public static String formatTipAsString(Tip tip, Currency currency) {
            // The currency is read only for AMOUNT, so it may be null for a PERCENT tip.
            if (tip.getType().equals(Type.PERCENT)) {
                return new StringBuilder(BigDecimalUtils.formatAsString(tip.getValue())).append("%").toString();
            }

            if (tip.getType().equals(Type.AMOUNT)) {
                // The symbol comes from Currency.getSymbol() for the default locale, so the same
                // currency can display differently under other locales.
                return new StringBuilder(currency.getSymbol()).append(BigDecimalUtils.formatAsString(tip.getValue())).toString();
            }

            // Reached only if a Type constant is added without a branch here. A null type fails
            // earlier with NullPointerException.
            throw new RuntimeException("Impossible code path reached!");

        }
    }

    /**
     * Validator for tip values.
     *
     */
    public static class Validators {
        /**
         * Verifies whether the tip value is valid,
         * that is that its amount is a positive value.
         * @param tip The tip.
         * @return Whether the tip is a valid value.
         */
        public static boolean isValid(Tip tip) {
            // The value must be strictly positive, so zero, and therefore Tip.EMPTY, is invalid.
            int val = tip.getValue().compareTo(BigDecimal.ZERO);
            if (1 == val) {
                return true;
            }
            return false;
        }

        /**
         * Verifies if both Tip values are the same.
         * @param tip1 Tip value.
         * @param tip2 Tip value.
         * @return Whether both tips has been set to the same value.
         */
        public static boolean isEqual(Tip tip1, Tip tip2) {
            // compareTo ignores scale, so 1.5 and 1.50 count as equal, unlike BigDecimal.equals.
            if (tip1.getType() == tip2.getType() && 0 == tip1.getValue().compareTo(tip2.getValue())) {
                return true;
            }
            return false;
        }
    }

    /**
     * Utility methods to transform a Tip into a bundle and from a bundle.
     *
     */
    public static class Converter {
        /**
         * Creates a Bundle from a Tip.
         * @param tip The tip object.
         * @return the constructed bundle.
         */
        public static Bundle toBundle(Tip tip) {
            Bundle bundle = new Bundle();
            // BigDecimal.toString keeps both value and scale, including exponent forms, and new
            // BigDecimal(String) reads them back.
            bundle.putString(TIP, tip.getValue().toString());
            // Stored as the enum constant name so that Type.valueOf can restore it.
            bundle.putString(TYPE, tip.getType().toString());

            return bundle;
        }

        /**
         * Constructs a Tip from its bundle representation.
         * @param tipBundle the bundle containing the Tip information.
         * @return the tip.
         */
        public static Tip fromBundle(Bundle tipBundle) {
            String value = tipBundle.getString(TIP);
            // Throws if either key is missing or the type string matches no constant, because
            // valueOf rejects null and unknown names.
            Type type = Type.valueOf(tipBundle.getString(TYPE));

            return new Tip(type, new BigDecimal(value));
        }
    }
}
