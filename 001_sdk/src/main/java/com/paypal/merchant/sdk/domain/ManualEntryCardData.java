package com.paypal.merchant.sdk.domain;

/**
 * No card-number setter is shown. The number is supplied at creation through
 * DomainFactory.newManualEntryCardData, together with the CVV and expiry date.
 */
public interface ManualEntryCardData extends SecureCreditCard {

    /**
     * Sets the card holder name, as it appears on the credit card.
     *
     * @param holderName Credit card holder name.
     */
    public void setCardHoldersName(String holderName);

    /**
     * Sets the expiry date of the card.
     *
     * @param expiry Expiry date of the card
     */
    public void setExpiryDate(String expiry);

    /**
     * Sets the CVV/CVV2 number of the card.
     *
     * @param cvvNumber The CVV number.
     */
    public void setCVVNumber(String cvvNumber);

    /**
     * Sets the postal code associated with the card or buyer.
     *
     * @param postalCode Postal code associated with the card or buyer.
     */
    public void setPostalCode(String postalCode);

    /**
     * Creates an exact, deep copy of this manual entry card data.
     *
     * @return an exact, deep copy of this manual entry card data.
     */
    public ManualEntryCardData copy();
}
