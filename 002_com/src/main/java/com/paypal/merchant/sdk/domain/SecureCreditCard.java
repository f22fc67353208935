package com.paypal.merchant.sdk.domain;

import org.json.JSONObject;

/**
 * Entity holding information for the credit card.
 *
 */
public interface SecureCreditCard {

    /**
     * getName is not always the constant name: ENTER reports "KEY" and MIURA_CHIP reports "MIURA".
     * getType is shared by several constants, with four reporting "Swipe". So neither value maps
     * back to a single constant.
     */
    public enum DataSourceType {
        SCAN("SCAN", "Scan"),
        ENTER("KEY", "Manual"),
        SYVIVIA("SYVIVIA", "Swipe"),
        ROAM("ROAM", "Swipe"),
        MIURA_FB_SWIPE("MIURA_FB_SWIPE", "Swipe"),
        MIURA_SWIPE("MIURA_SWIPE", "Swipe"),
        MIURA_CHIP("MIURA", "Miura"),
        MIURA_CONTACTLESS_MSD("MIURA_CONTACTLESS_MSD", "Contact_Less_MSD"),
        MIURA_CONTACTLESS_CHIP("MIURA_CONTACTLESS_CHIP", "Contact_Less_Chip"),
        UNKNOWN("UNKNOWN", "Unknown");

        private String _name;
        private String _type;

        private DataSourceType(String name, String type) {
            _name = name;
            _type = type;
        }

        public String getName() {
            return _name;
        }

        public String getType() {
            return _type;
        }
    }

    public static enum EncryptionMode {
        Encrypted, UnEncrypted;
    }

    /**
     * Separate from getDataSourceType; nothing in this interface requires the two answers to
     * agree.
     */
    public boolean isManualEntry();

    /**
     * Method that indicates the type of data source used.
     * If a card was entered manually, see {@link DataSourceType#ENTER}
     */
    public DataSourceType getDataSourceType();

    /**
     * Method to get the credit type.
     * The credit card type should only be used for display purposes, if any, only.
     *
     * @return The credit card type the app classifies the card as.
     */
    public CardIssuer getCardIssuer();

    /**
     * Returns last four digits from the card number if it is entered manually or swiped through card reader
     */

    public String getLastFourDigits();

    /**
     * Returns first four digits from the card number if it is entered manually or swiped through card reader
     */

    public String getFirstFourDigits();

    /**
     * Method returns CVV number.
     *
     * @return CVV number.
     */
    public String getCVVNumber();

    /**
     * Method returns expiry date.
     *
     * @return Expiry date
     */
    public String getExpiryDate();

    /**
     * Gets the encryption mode
     *
     * @return Encryption mode
     */
    public EncryptionMode getEncryptionMode();

    /**
     * @return true if a signature is required for this transaction, false otherwise
     */
    public boolean isSignatureRequired();

    /**
     * @return true if a pin is required for this transaction, false otherwise
     */
    public boolean isPinRequired();

    /**
     * Method provides raw card number .
     *
     * @return card number
     */
    public String getRawCardNumber();

    /**
     * Returns the secure data in json format.
     *
     * @return Secure data in Json format.
     */
    public JSONObject getSecureData();

    /**
     * Return the postal code for this credit card(if available).
     *
     * @return Postal code
     */
    public String getPostalCode();

    /**
     * Method returns the card holders name.
     *
     * @return Card holders name.
     */
    public String getCardHoldersName();

    /**
     * Method returns {@link SecureCreditCard} copy.
     */
    public SecureCreditCard copy();
}
