package com.paypal.merchant.sdk.internal.domain.shopping;

import com.paypal.merchant.sdk.domain.shopping.Discount;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * Discount allows adjustment to the overall cost by a specific amount or percentage.
 * It is stored as a {@link BigDecimal} object.
 */
public class DiscountImpl implements Discount, Serializable {

    /**
     * A predefined Discount instance with the value of {@code 0}.
     */
    public static final Discount Empty = new DiscountImpl(Type.TotalOff, BigDecimal.ZERO);
	
	/**
	 * Both fields can change through the setters, including on the shared Empty instance.
	 */
	private BigDecimal mValue;
	private Type mType;

	
	/**
     * Instantiates a Discount object.
     *
     * @param type the type of the discount
     * @param value the value of the discount as a {@link BigDecimal}
     */
    public DiscountImpl(Type type, BigDecimal value) {
		mValue = value;
		mType = type;
	}

    /**
     * Returns the value of this Discount.
     *
     * @return the value of this Discount as a {@code BigDecimal}
     */
    @Override
	public BigDecimal getValue() {
		return mValue;
	}

    /**
     * Sets the value of this Discount.
     * The input must be a {@code BigDecimal} object.
     *
     * @param value a {@code BigDecimal} object
     */
    @Override
	public void setValue(BigDecimal value) {
		mValue = value;
	}

    /**
     * Returns the type of this Discount.
     *
     * @return the type of this Discount.
     * @see Type
     */
    @Override
	public Type getType() {
		return mType;
	}

    /**
     * Sets the type of this Discount.
     *
     * @param type the type of the discount.
     * @see Type
     */
    @Override
	public void setType(Type type) {
		mType = type;
	}

    /**
     * Compares this Discount with the provided {@code otherDiscount}.
     *
     * @param otherDiscount the discount to compare with
     * @return {@code true} if the value and type are equal to this Discount's, {@code false} otherwise
     */
    @Override
	public boolean equals(Discount otherDiscount) {
		// BigDecimal.equals also compares scale, so 5.0 and 5.00 are unequal here; the types are
		// compared with ==. Throws NullPointerException if the other discount or this value is
		// null.
		return this.getValue().equals(otherDiscount.getValue()) && this.getType() == otherDiscount.getType();
	}

    /**
     * Internal class responsible for any utility methods for validating a Discount object
     *
     * @hide
     */
    public static class Validator {
        /**
         * Checks validity of a Discount object.
         *
         * @param discount a discount to validate
         * @return {@code true} if not the empty discount, {@code false} otherwise
         */
        public static boolean isValid(Discount discount) {
            // Compares identity, so only the shared Empty instance is invalid; a new DiscountImpl
            // with a zero value still passes.
            return discount != DiscountImpl.Empty;
        }
    }
}
