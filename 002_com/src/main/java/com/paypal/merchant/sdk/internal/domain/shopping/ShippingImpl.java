package com.paypal.merchant.sdk.internal.domain.shopping;

import android.os.Bundle;

import com.paypal.merchant.sdk.domain.Address;
import com.paypal.merchant.sdk.domain.shopping.Shipping;
import com.paypal.merchant.sdk.domain.shopping.TaxRate;
import com.paypal.merchant.sdk.internal.util.StringUtil;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Currency;
import java.util.Locale;

/**
 * Shipping object containing the required values for a successful transaction.
 */
public final class ShippingImpl implements Shipping, Serializable {

    /**
     * Constant for the empty shipping object
     */
    public static final Shipping Empty = new ShippingImpl(BigDecimal.ZERO, TaxRateImpl.NoTax);

    /**
     * Bundle keys shared by Converter.toBundle and Converter.fromBundle; changing one breaks
     * reading bundles written with the other.
     */
    private static final String Value = "value";
    private static final String TaxRate = "tax_rate";
    private static final String TaxName = "tax_name";

    private BigDecimal mCost;
    private TaxRate mTaxRate;
    private Address mAddress;

    /**
     * Constructor that initializes the shipping cost and tax rate
     *
     * @param shippingCost
     *            BigDecimal shipping cost
     * @param taxRate
     *            TaxRate to apply
     */
    public ShippingImpl(BigDecimal shippingCost, TaxRate taxRate) {
        mCost = shippingCost;
        mTaxRate = taxRate;
    }

    /**
     * Constructor that initializes the shipping cost and sets tax rate to
     * NoTax.
     */
    public ShippingImpl(BigDecimal shippingCost) {
        mCost = shippingCost;
        mTaxRate = TaxRateImpl.NoTax;
    }

    /**
     * Returns the shipping cost
     */
    @Override
    public BigDecimal getCost() {
        return mCost;
    }

    /**
     * Sets the shipping cost
     *
     * @param shippingCost
     *          BigDecimal shipping cost
     */
    @Override
    public void setCost(BigDecimal shippingCost) {
        mCost = shippingCost;
    }

    @Override
    public void setCosts(BigDecimal shippingAmount, BigDecimal shippingTax, String taxName) {
    }

    @Override
    public TaxRate getTaxRate() {
        return mTaxRate;
    }

    /**
     * Sets the tax rate to use
     *
     * @param taxRate
     *      TaxRate object
     */
    @Override
    public void setTaxRate(TaxRate taxRate) {
        mTaxRate = taxRate;
    }

    /**
     * Sets the shipping tax rate to use
     *
     * @param taxValue
     *      BigDecimal tax rate
     */
    @Override
    public void setTaxValue(BigDecimal taxValue) {
        mTaxRate = new TaxRateImpl(taxValue);
    }

    @Override
    public Address getAddress() {
        return mAddress;
    }

    @Override
    public void setAddress(Address shippingAddress) {
        mAddress = shippingAddress;
    }

    /**
     * Reads the name from the current TaxRate; throws NullPointerException if the tax rate was set
     * to null.
     */
    public String getTaxName() {
        return mTaxRate.getName();
    }

    /**
     * Renames the TaxRate object itself, so every holder of that object sees the new name. The
     * shared NoTax is not renamed; it is replaced by a new TaxRate with the same rate.
     */
    public void setTaxName(String taxName) {
        if (mTaxRate == TaxRateImpl.NoTax) {
            mTaxRate = new TaxRateImpl(taxName, mTaxRate.getRate());
            return;
        }
        mTaxRate.setName(taxName);
    }

    /**
     * Internal class for utility validation methods
     *
     * @hide
     */
    public static class Validators {
        /**
         * Checks the validity of a Shipping object
         *
         * @param shipping a shipping object
         * @return {@code true} if Shipping is valid, {@code false} if Shipping is null or empty
         */
        public static boolean isValid(Shipping shipping) {
            // Identity check: only null and the shared Empty instance fail; a new ShippingImpl
            // with zero cost passes.
            return !(shipping == null || shipping == Empty);
        }

        /**
         * Returns whether the Shipping object parameter has a tax rate or not
         * @param shipping a shipping object to validate
         * @return {@code true} if Shipping has a valid tax rate, {@code false} otherwise
         */
        public static boolean hasTax(Shipping shipping) {
            // Needs a non-zero rate by compareTo (so 0.00 counts as zero) and a non-empty name. A
            // null shipping, or a rate whose getRate() is null, throws NullPointerException.
            TaxRate rate = shipping.getTaxRate();
            return rate != null && rate != null && rate.getRate().compareTo(BigDecimal.ZERO) != 0 && rate.getName() != null && StringUtil
                    .isNotEmpty(rate.getName());
        }
    }

    /**
     * Internal class providing utility methods for Shipping Bundle conversion
     *
     * @hide
     */
    public static class Converter {
        /**
         * Constructs a Bundle corresponding to the given shipping object
         *
         * @param shipping the shipping object to convert to a bundle
         * @return a bundle representation of the passed in shipping
         */
        public static Bundle toBundle(Shipping shipping) {
            // Every value is stored as a string. A null cost, tax rate or tax name throws
            // NullPointerException. The address and the tax rate id are not written.
            Bundle bundle = new Bundle();
            bundle.putString(Value, shipping.getCost().toString());
            bundle.putString(TaxRate, shipping.getTaxRate().getRate().toString());
            bundle.putString(TaxName, shipping.getTaxRate().getName().toString());
            return bundle;
        }

        /**
         * Constructs a shipping object corresponding to the given Bundle
         *
         * @param tipBundle the bundle to convert to a shipping object
         * @return a shipping object representation of the passed in bundle
         */
        public static Shipping fromBundle(Bundle tipBundle) {
            // A missing key yields null and new BigDecimal(null) throws; a malformed number throws
            // NumberFormatException. The rebuilt tax rate gets the default id -1.
            String value = tipBundle.getString(Value);
            String taxRateStr = tipBundle.getString(TaxRate);
            String taxName = tipBundle.getString(TaxName);
            TaxRate taxRate = new TaxRateImpl(taxName, new BigDecimal(taxRateStr));
            Shipping shipping = new ShippingImpl(new BigDecimal(value), taxRate);
            return shipping;
        }
    }

    /**
     * Utility Class to format Shipping object values as String values
     *
     * @hide
     */
    public static class Formatters {
        /**
         * Constructs a String representation of the provided Shipping parameter
         *
         * @param shipping the Shipping object used to construct a String from
         * @param currency the currency whose symbol prefixes the cost
         * @return the string representation of the shipping parameter
         */
        public static String formatShippingAsString(Shipping shipping, Currency currency) {
            // Locale.US keeps '.' as the decimal separator on any device. A BigDecimal rounds
            // HALF_UP under %.2f, so "$" with cost 4.005 gives "$4.01".
            return new StringBuilder(currency.getSymbol()).append(String.format(Locale.US, "%.2f", shipping.getCost())).toString();
        }

        /**
         * Returns a formatted string of the tax rate as percent
         *
         * @param shipping
         *          Shipping object
         * @return
         *          Formatted tax as percent string
         */
        public static String taxRateAsPercent(Shipping shipping) {
            // The rate is stored as a fraction, so 0.0825 gives "8.25%".
            return String.format(Locale.US, "%.2f", shipping.getTaxRate().getRateAsPercent()) + "%";
        }
    }

    /**
     * Utility class for performing shipping tool operations
     */
    public static class Tools {

        /**
         * Return the tax amount for the shipping
         *
         * @param shippingCostsToConvert
         *          Shipping object
         * @return
         *          Tax amount
         */
        public static BigDecimal getTaxAmount(Shipping shippingCostsToConvert) {
            // A null or Empty shipping yields zero tax.
            if (Validators.isValid(shippingCostsToConvert)) {
                RoundingMode roundingMode = RoundingMode.HALF_UP;
                int maxDecimalDigits = 2;
                BigDecimal shippingAmount = shippingCostsToConvert.getCost();
                BigDecimal shippingTaxRate = shippingCostsToConvert.getTaxRate().getRate();

                // rates above 1 are treated as percentages and converted to a fraction
                if (shippingTaxRate.doubleValue() > 1) {
                    // Made from a double, so the factor is the binary value nearest 0.01, not
                    // exactly 0.01. The next rounding to four places removes that error: 8.25
                    // becomes 0.0825. A rate of exactly 1 skips this branch and is used as
                    // 100%.
                    BigDecimal oneHundreth = new BigDecimal(0.01);
                    shippingTaxRate = shippingTaxRate.setScale(4, roundingMode);
                    shippingTaxRate = shippingTaxRate.multiply(oneHundreth);
                    shippingTaxRate = shippingTaxRate.setScale(4, roundingMode);
                }

                // Example: a rate of 0.0825 on a cost of 10.00 gives 0.825000, which rounds
                // HALF_UP to 0.83.
                shippingTaxRate = shippingTaxRate.setScale(4, roundingMode);

                BigDecimal shippingTaxAmount = shippingAmount.multiply(shippingTaxRate);
                shippingTaxAmount = shippingTaxAmount.setScale(maxDecimalDigits, roundingMode);
                return shippingTaxAmount;
            } else {
                return BigDecimal.ZERO;
            }
        }
    }

}
