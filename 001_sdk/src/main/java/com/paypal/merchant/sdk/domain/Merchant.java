package com.paypal.merchant.sdk.domain;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;

/**
 * Extends PayPalUser with merchant-specific fields and the lookup enums below.
 */
@SuppressWarnings("JavaDoc")
public interface Merchant extends PayPalUser {
    public PaymentLimits getPaymentLimits();

    /**
     * The merchant status is a raw string; there is no enum for it here.
     */
    public String getMerchantStatus();

    /**
     * The list can include None as well as the real payment types.
     */
    public List<AvailablePaymentTypes> getAllowedPaymentTypes();

    /**
     * <p/>
     * Returns the user-provided business name or null.
     */
    public String getBusinessName();

    /**
     * @brief Sets the user provided business name.
     */
    void setBusinessName(String aName);

    /**
     * @brief The URL of the merchant's logo.
     */
    String getLogoUrl();

    /**
     * @brief Sets the URL of the merchant's logo.
     */
    void setLogoUrl(String aUrl);
    
    /**
     * <p/>
     * Returns the current address of this merchant.
     */
    public Address getCurrentAddress();

    /**
     * <p/>
     * Sets the address of this merchant.
     *
     * @param value the new address.
     */
    public void setAddress(Address value);
    
    /**
     * @brief The currency the merchant transacts in.
     */
    java.util.Currency getMerchantCurrency();

    /**
     * @brief Sets the currency our merchant transacts in.
     */
    void setMerchantCurrency(java.util.Currency aCurrency);

    /**
     * Returns the location this merchant is checked in at.
     *
     * @return the checked in merchant location
     */
    public CheckedInMerchantLocation getCheckedInMerchant();

    /**
     * <p/>
     * Returns the user provided internal name or null.
     */
    public String getInternalName();

    /**
     * <p/>
     * Sets the user provided internal name.
     *
     * @param value user provided internal name.
     */
    public void setInternalName(String value);

    /**
     * <p/>
     * Returns the type of business this merchant is in, either mobile or fixed.
     */
    public MobilityTypeEnum getMobilityType();

    /**
     * <p/>
     * Sets the type of business this merchant is in, either mobile or fixed.
     *
     * @param value denotes the type of business this merchant is in.
     */
    public void setMobilityType(MobilityTypeEnum value);

    /**
     * <p/>
     * Current availability of the merchant. Either open or closed.
     */
    public AvailabilityTypeEnum getAvailabilityType();

    /**
     * <p/>
     * Current availability of the merchant. Either open or closed.
     *
     * @param availabilityType
     */
    public void setAvailabilityType(AvailabilityTypeEnum availabilityType);

    /**
     * Provide the merchant id for a specific merchant organization.
     *
     * @return merchant ID
     */
    public String getMerchantId();

    /**
     * Set the merchant id for a specific merchant organization.
     *
     * @param merchantId ID for the merchant
     */
    public void setMerchantId(String merchantId);


    /**
     * Tells whether this merchant can process AMEX and Discover cards.
     */
    MerchantPrivilege getMerchantPrivilege();


    public String getReferrerCode();

    /**
     * Adds the payment types whose feature codes are not in the list of unavailable features.
     */
    public void setUnavailableFeatures(List<String> features);

    /**
     * @return true when the merchant may take card payments through an audio jack reader.
     */
    public boolean isAllowedToTakePaymentThroughAudioJackDevice();

    /**
     * @return true when the merchant may take card payments through a Bluetooth reader.
     */
    public boolean isAllowedToTakePaymentThroughBluetoothDevice();

    /**
     * @return the name that appears on the buyer's card statement.
     */
    public String getCCStatementName();

    /**
     * @return the merchant's tax (VAT) id.
     */
    public String getTaxID();

    /**
     * Saves the merchant's preferences on the back-end.
     */
    public void saveMerchantPreferences(MerchantPreferences preferences,
                                        DefaultResponseHandler<Boolean, PPError<PPError.BasicErrors>> resultHandler);

    /**
     * Gets the merchant's preferences from the back-end; the handler may be null.
     */
    public void getMerchantPreferences(DefaultResponseHandler<MerchantPreferences, PPError<PPError.BasicErrors>> responseHandler);

    /**
     * The merchant's preferences: the card statement name and the VAT id.
     */
    public interface MerchantPreferences {
        public String getCCStatementName();

        public String getVATID();
    }

    /**
     * Has no string mapping or getEnum, unlike the two enums below.
     */
    public enum AvailablePaymentTypes {
        None, Card, Checkin, Chip, Contactless_MSD, Contactless_EMV
    }

    public enum AvailabilityTypeEnum {
        /**
         * Keys are the lowercase names in parentheses.
         */
        OPEN("open"), CLOSED("closed");

        private String name;
        private static HashMap<String, AvailabilityTypeEnum> nameAndEnumMap = new HashMap<String, AvailabilityTypeEnum>();

        static {
            for (AvailabilityTypeEnum ate : EnumSet.allOf(AvailabilityTypeEnum.class)) {
                nameAndEnumMap.put(ate.getName(), ate);
            }
        }

        /**
         * Lookup is case-sensitive, and unknown names fall back to OPEN. So getEnum("CLOSED") and
         * getEnum(null) both return OPEN, never null.
         */
        public static AvailabilityTypeEnum getEnum(String name) {
            if (nameAndEnumMap.containsKey(name))
                return nameAndEnumMap.get(name);
            return OPEN;
        }

        private AvailabilityTypeEnum(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * @brief Defines the merchant's mobility.
     *
     */
    public enum MobilityTypeEnum {
        /**
         * Keys are the lowercase names in parentheses.
         */
        MOBILE("mobile"), FIXED("fixed");

        /**
         * Must stay above the static block below, which fills it. Static initializers run in
         * textual order.
         */
        private static HashMap<String, MobilityTypeEnum> nameAndEnumMap = new HashMap<String, MobilityTypeEnum>();
        private String name;

        static {
            for (MobilityTypeEnum mte : EnumSet.allOf(MobilityTypeEnum.class)) {
                nameAndEnumMap.put(mte.getName(), mte);
            }
        }

        /**
         * Unknown, differently cased or null names fall back to MOBILE; "Fixed" also returns
         * MOBILE.
         */
        public static MobilityTypeEnum getEnum(String name) {
            if (nameAndEnumMap.containsKey(name))
                return nameAndEnumMap.get(name);
            return MOBILE;
        }

        private MobilityTypeEnum(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * Has no string mapping or getEnum, unlike AvailabilityTypeEnum and MobilityTypeEnum.
     */
    public enum GratuityTypeEnum {
        STANDARD, NONE
    }
}
