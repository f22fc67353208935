package com.paypal.merchant.sdk.domain;

import com.paypal.merchant.sdk.domain.shopping.Shipping;

/**
 * Represents the buyer information for an Invoice
 */

@SuppressWarnings("JavaDoc")
public interface BuyerInfo {


    /**
     * <p/>
     * Returns the billing address of this buyer or null.
     */
    public Address getBillingAddress();

    /**
     * <p/>
     * Set the billing address of this buyer.
     *
     * @param address the new billing address for this buyer.
     */
    public void setBillingAddress(Address address);

    /**
     * <p/>
     * Returns the email address associated with this buyer.
     */
    public String getEmail();


    /**
     * <p/>
     * Sets the email address associated with this buyer.
     *
     * @param email Email address for the buyer.
     */
    public void setEmail(String email);

    /**
     * <p/>
     * Returns the masked email address associated with this buyer.
     */
    String getMaskedEmail();

    /**
     * Sets the masked email address for the buyer.
     *
     * @param maskedEmail Masked email address for the buyer
     */
    void setMaskedEmail(String maskedEmail);

    /**
     * Returns the phone number associated with this buyer.
     *
     * @return Phone number for the buyer
     */
    String getPhone();

    /**
     * Sets the phone number for the buyer.
     *
     * @param phone Phone number of the buyer.
     */
    void setPhone(String phone);

    /**
     * Returns the phone number calling code associated with this buyer.
     *
     * @return Phone number calling code for the buyer
     */
    String getPhoneCallingCode();

    /**
     * Sets the phone number Calling code for the buyer.
     *
     * @param phoneCallingCode Phone number calling code of the buyer.
     */
    void setPhoneCallingCode(String phoneCallingCode);

    /**
     * Returns masked phone number for the buyer.
     *
     * @return Masked phone number of the buyer
     */
    String getMaskedPhone();

    /**
     * Sets the masked phone number of the buyer.
     *
     * @param maskedPhone Masked phone number of the buyer.
     */
    void setMaskedPhone(String maskedPhone);

    /**
     * Specifies whether the buyer is a PayPal user.
     *
     * @return True if the buyer is PayPal user, false otherwise
     */
    boolean isPayPalUser();

    /**
     * <p/>
     * Returns the full name of the buyer (may not be known).
     */
    public String getFullName();

    /**
     * Sets the full name of the buyer.
     *
     * @param firstName Given name of the buyer
     * @param lastName  Surname of the buyer
     */
    void setFullName(String firstName, String lastName);

    /**
     * Returns the first name of the buyer.
     *
     * @return First name of the buyer.
     */
    String getFirstName();

    /**
     * Returns the last name of the buyer.
     *
     * @return Last name of the buyer.
     */
    String getLastName();

    /**
     * General business name if that applies for this buyertype
     */
    String getBusinessName();

    /**
     * Business name has a setter both here and on BuyerInfo.Builder.
     */
    void setBusinessName(String businessName);


    /**
     * Shipping set on the buyer is a separate field from Invoice.setShipping; the two are not
     * linked in this interface.
     */
    Shipping getShipping();

    void setShipping(Shipping shipping);

    /**
     * Receipt preference token and receipt customer id are opaque strings, stored and returned as
     * given.
     */
    String getReceiptPreferenceToken();

    void setReceiptPreferenceToken(String value);

    String getReceiptCustomerId();

    void setReceiptCustomerId(String value);


    /**
     * <p/>
     * Defines the interface for a builder to create a buyer.
     */
    interface Builder {

        /**
         * All Builder setters return the Builder so calls can be chained before build().
         */
        BuyerInfo build();

        /**
         * The Builder calls this setPhoneNumber, while BuyerInfo itself uses setPhone and
         * getPhone.
         */
        Builder setPhoneNumber(String phoneNumber);

        Builder setShipping(Shipping shipping);

        Builder setBillingAddress(Address address);

        /**
         * BuyerInfo has no matching getter for this value; isPayPalUser is the only PayPal-related
         * accessor on the interface.
         */
        Builder setPayPalId(String payPalId);

        /**
         * Takes both name parts at once, like BuyerInfo.setFullName. Neither interface has a
         * setter for just the first or just the last name.
         */
        Builder setFullName(String firstName, String lastName);

        Builder setEmail(String email);

        Builder setBusinessName(String businessName);

        Builder setReceiptPreferenceToken(String token);

        Builder setMaskedPhone(String maskedPhone);

        Builder setPhoneCallingCode(String phoneCallingCode);

        Builder setMaskedEmail(String maskedEmail);

        Builder setReceiptCustomerId(String receiptCustomerId);
    }
}
