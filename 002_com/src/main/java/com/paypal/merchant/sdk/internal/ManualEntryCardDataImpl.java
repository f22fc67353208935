/*
 * Holds card details for a card that was not read by a reader. It answers the card-data interface
 * with fixed values: manual entry is true, no signature or PIN is required, the data source is
 * ENTER, the encryption mode is UnEncrypted and there is no secure JSON data. The issuer is worked
 * out once from the number given at construction. The number has no setter, so it cannot change
 * afterwards.
 */
package com.paypal.merchant.sdk.internal;

import com.paypal.merchant.sdk.domain.CardIssuer;
import com.paypal.merchant.sdk.domain.ManualEntryCardData;
import com.paypal.merchant.sdk.domain.SecureCreditCard;

import org.json.JSONObject;

import java.io.Serializable;

public class ManualEntryCardDataImpl implements ManualEntryCardData, Serializable {

    private String mCardNumber;
    private String mCvv2;
    private CardIssuer mCardIssuer;
    private SecureCreditCard.DataSourceType mDataSourceType;
    private String mExpirationDate;
    private String mPostalCode;
    /**
     * Static, so every instance shares this value and it is not part of the serialized form.
     */
    private static final SecureCreditCard.EncryptionMode mEncryptionMode = SecureCreditCard.EncryptionMode.UnEncrypted;
    private String mCardHoldersName;


    /**
     * Parameterised Constructor
     * @param cardNo {@code String} captured card number
     * @param expiration {@code String} captured expiration date of card
     * @param cvv {@code String} captured Cvv of card
     * @param postalCode {@code String} captured postal code of card
     */
    public ManualEntryCardDataImpl(String cardNo, String expiration, String cvv, String postalCode)  {
        mCardNumber = cardNo;
        mExpirationDate = expiration;
        mCvv2 = cvv;
        // The issuer is derived from the full number here. copy() goes through this constructor,
        // so a copy derives its issuer the same way.
        mCardIssuer = CardIssuer.getType(cardNo);
        mPostalCode = postalCode;
    }

    @Override
    public String getCardHoldersName() {
        return mCardHoldersName;
    }

    @Override
    public void setCardHoldersName(String cardHoldersName) {
        this.mCardHoldersName = cardHoldersName;
    }

    @Override
    public String getLastFourDigits() {
        String fourDigits = null;
        // A number shorter than four characters gives null rather than a partial string, and a
        // null number throws. For 1234567890123456 this returns 3456.
        if(mCardNumber.length() >= 4) {
            fourDigits = mCardNumber.substring(mCardNumber.length() - 4, mCardNumber.length());
        }
        return fourDigits;
    }

    @Override
    public String getFirstFourDigits() {
        String fourDigits = null;
        // Same length guard as getLastFourDigits; for 1234567890123456 this returns 1234.
        if(mCardNumber.length() >= 4) {
            fourDigits = mCardNumber.substring(0, 4);
        }
        return fourDigits;
    }

    @Override
    public String getCVVNumber() {
        return mCvv2;
    }

    @Override
    public void setCVVNumber(String cvvNumber) {
        this.mCvv2 = cvvNumber;
    }

    @Override
    public String getExpiryDate() {
        return mExpirationDate;
    }

    @Override
    public void setExpiryDate(String cardexpiryDate) {
        this.mExpirationDate = cardexpiryDate;
    }

    @Override
    public JSONObject getSecureData() {
        // Always null for this type, so callers must check for null before reading fields from the
        // result.
        return null;
    }

    @Override
    public boolean isManualEntry() {
        return true;
    }

    @Override
    public boolean isSignatureRequired() {
        return false;
    }

    @Override
    public boolean isPinRequired() {
        return false;
    }

    @Override
    public SecureCreditCard.DataSourceType getDataSourceType() {
        return SecureCreditCard.DataSourceType.ENTER;
    }

    public SecureCreditCard.DataSourceType getReaderType() {
        return mDataSourceType;
    }

    @Override
    public CardIssuer getCardIssuer() {
        return mCardIssuer;
    }

    @Override
    public SecureCreditCard.EncryptionMode getEncryptionMode() {
        return mEncryptionMode;
    }

    @Override
    public String getPostalCode() {
        return this.mPostalCode;
    }

    @Override
    public void setPostalCode(String postalCode) {
        this.mPostalCode = postalCode;
    }

    @Override
    public String getRawCardNumber() {
        return mCardNumber;
    }

    @Override
    public ManualEntryCardData copy() {
        // Builds the copy through the constructor so the issuer is derived again from the number.
        // The holder name has no constructor parameter and is copied separately.
        ManualEntryCardDataImpl newCardData = new ManualEntryCardDataImpl(mCardNumber, mExpirationDate, mCvv2, mPostalCode);
        newCardData.mCardHoldersName = mCardHoldersName;
        return newCardData;
    }
}
