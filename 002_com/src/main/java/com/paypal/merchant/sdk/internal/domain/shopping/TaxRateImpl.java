/*
 * Holds a named tax rate, stored as a fraction, with a numeric id. Static helpers validate it,
 * compute tax on a double amount, track the highest id, convert it to and from an Android Bundle,
 * and format it as a percent. Equality and hashing go by name and rate, never by id. The shared
 * NoTax instance, named "NoTax" with a zero rate, stands for no tax, and constructors without an
 * id give NoID.
 */
package com.paypal.merchant.sdk.internal.domain.shopping;

import android.os.Bundle;
import android.text.TextUtils;

import com.paypal.merchant.sdk.domain.shopping.TaxRate;
import com.paypal.merchant.sdk.internal.util.BigDecimalUtils;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.Locale;

public final class TaxRateImpl implements TaxRate, Serializable {

    /**
     * Has scale 1, so a rate of 0.0825 multiplied by it gives 8.25000, not 8.25.
     */
    private static final BigDecimal PercentFactor = new BigDecimal("100.0");
    private static final String NoTaxName = "NoTax";

    public static final TaxRate NoTax = new TaxRateImpl(NoTaxName, BigDecimal.ZERO);

    /**
     * The constructors that take no id use this value, and isIdValid accepts only ids above it.
     */
    private static final long NoID = -1;

    private static long mId_counter = 0;
    private long mId;
    private String mName;
    private BigDecimal mRate;

    /**
     * The object is named "NoTax" whatever the rate, so it equals NoTax only when its rate
     * compares equal to zero.
     */
    public TaxRateImpl(BigDecimal rateFraction) {
        this(NoID, NoTaxName, rateFraction);
    }

    public TaxRateImpl(String name, BigDecimal rateFraction) {
        this(NoID, name, rateFraction);
    }

    public TaxRateImpl(long id, String name, BigDecimal rateFraction) {
        mId = id;
        mName = name;
        mRate = rateFraction;
    }

    @Override
    public String getName() {
        return mName;
    }

    @Override
    public void setName(String name) {
        mName = name;
    }

    @Override
    public BigDecimal getRate() {
        return mRate;
    }

    @Override
    public void setRate(BigDecimal rateFraction) {
        mRate = rateFraction;
    }

    @Override
    public BigDecimal getRateAsPercent() {
        return mRate.multiply(PercentFactor);
    }

    @Override
    public long getId() {
        return mId;
    }

    @Override
    public void setId(long id) {
        this.mId = id;
    }

    @Override
    public boolean equals(Object obj) {
        // Null and a non-TaxRate argument return false. The id is not compared. Rates are equal
        // by compareTo, so 0.08 equals 0.080. A null name on this object throws.
        boolean equals = false;

        if (!(obj instanceof TaxRate)) {
            return equals;
        }
        TaxRate that = (TaxRate) obj;

        BigDecimal thatRate = that.getRate();
        equals = this.mName.equals(that.getName()) && (this.mRate == thatRate
                || (this.mRate != null && thatRate != null && this.mRate.compareTo(thatRate) == 0));

        return equals;
    }

    @Override
    public int hashCode() {
        // Spaces are removed from the name and the two-place percent is appended, so "State Tax"
        // at 0.0825 hashes the string "StateTax8.25%". A null name throws.
        String nameRate = this.mName.replace(" ", "");
        nameRate.toLowerCase();
        String rateAsPercent = TaxRateImpl.Formatter.taxRateAsPercent(this);
        nameRate += rateAsPercent;
        return nameRate.hashCode();
    }

    public static class Validator {


        /**
         * Rejects null, the NoTax instance itself, and a null or empty name.
         */
        public static boolean isValid(TaxRate taxRate) {
            return taxRate != null && taxRate != NoTax && taxRate.getRate() != BigDecimal.ZERO && !TextUtils.isEmpty(taxRate.getName());
        }

        public static boolean isIdValid(long id) {
            return id > NoID;
        }
    }

    public static class Tools {

        /**
         * Calculate the tax amount to be applied based on the tax rate
         * @param totalAmount
         *      double amount before tax
         * @return the calculated tax amount
         */
        public static double getTaxAmount(TaxRate taxRate, double totalAmount) {
            // Going through String.valueOf keeps the double's printed digits, so 10.5 becomes
            // exactly 10.5 rather than its binary expansion. Times a rate of 0.0825 that gives
            // 0.866250 before formatting. The rate is used as a fraction, with no percent
            // conversion.
            BigDecimal beforeTax = new BigDecimal(String.valueOf(totalAmount));
            BigDecimal taxAmount = beforeTax.multiply(taxRate.getRate());
            double formatAsDouble = BigDecimalUtils.formatAsDouble(taxAmount);

            return formatAsDouble;
        }


        public static boolean isNoTax(TaxRate tax) {
            // Compares by equals, so for a TaxRateImpl argument any rate named "NoTax" that
            // compares equal to zero matches, not only the shared instance. A null argument
            // throws.
            return tax.equals(NoTax);
        }

        public static void refreshIdCounter(List<TaxRate> taxRateItems) {
            long maxIdnumber = getMaxIdNumber(taxRateItems);
            setIdCounter(maxIdnumber);
        }

        private static long getMaxIdNumber(List<TaxRate> taxes) {
            // Because the maximum starts at 0, an empty list, or one holding only NoID ids, sets
            // the counter to 0.
            long maxId = 0;
            for (TaxRate item : taxes) {
                long id = item.getId();
                if (id > maxId) {
                    maxId = id;
                }
            }
            return maxId;
        }

        private static void setIdCounter(long n) {
            if (n > NoID) {
                mId_counter = n;
            }
        }

    }

    public static class Converters {

        private static final String NAME = "name";
        private static final String RATE = "rate";
        private static final String ID   = "id";

        public static Bundle toBundle(TaxRate taxRate) {
            if (taxRate == null) {
                // A null rate gives a null Bundle, and fromBundle maps null back to null.
                return null;
            }

            Bundle bundledTaxRate = new Bundle();
            bundledTaxRate.putString(NAME, taxRate.getName());
            // The rate is kept as its decimal string, so fromBundle rebuilds the exact BigDecimal,
            // scale included.
            bundledTaxRate.putString(RATE, taxRate.getRate().toString());
            bundledTaxRate.putLong(ID, taxRate.getId());
            return bundledTaxRate;
        }

        public static TaxRate fromBundle(Bundle bundle) {
            if (bundle == null) {
                return null;
            }

            String nameStr = bundle.getString(NAME);
            String rateStr = bundle.getString(RATE);
            // A missing id reads as 0, not NoID, because Bundle.getLong defaults to 0. A missing
            // rate string makes the BigDecimal constructor throw.
            long id = bundle.getLong(ID);
            BigDecimal rateBD = new BigDecimal(rateStr);

            TaxRate taxRate = new TaxRateImpl(id, nameStr, rateBD);
            return taxRate;
        }

    }

    public static class Formatter {

        /**
         * Returns a formatted string of the tax rate as percent
         * @param taxRate  TaxRate
         * @return formatted tax as percent string
         */
        public static String taxRateAsPercent(TaxRate taxRate) {
            // Locale.US fixes the decimal point, so 0.0825 gives "8.25%".
            return String.format(Locale.US, "%.2f", Double.parseDouble(taxRate.getRateAsPercent().toString()))+ "%";
        }

        /**
         * Formats the tax rate as a percent string with two decimal digits
         *
         * @param taxRate TaxRate
         * @return the formatted rate string
         */
        public static String formatTaxrateForHereAPI(TaxRate taxRate) {
            RoundingMode roundingMode = RoundingMode.HALF_UP;
            int maxDecimalDigits = 2;

            BigDecimal total = taxRate.getRate();
            // Rounds half up to two places and adds no percent sign: 0.08125 becomes 8.125000 and
            // then "8.13".
            total = total.multiply(new BigDecimal("100.0"));
            total = total.setScale(maxDecimalDigits, roundingMode);

            return total.toString();
        }
    }

}
