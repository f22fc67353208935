package com.paypal.merchant.sdk.internal.util;

import com.paypal.merchant.sdk.PayPalHereSDK;
import com.paypal.merchant.sdk.internal.CardReaderManagerImpl;
import com.paypal.merchant.sdk.internal.SDKCore;
import com.paypal.merchant.sdk.internal.SDKFeatureMap;
import com.paypal.merchant.sdk.internal.domain.Country;
import com.paypal.merchant.sdk.internal.domain.MerchantImpl;

import java.math.BigDecimal;
import java.util.regex.Pattern;

/**
 * Helpers that read the active merchant. All but getActiveMerchantCountryCode assume one exists
 * and throw if it is null.
 */
public class MerchantUtil {

    /**
     * Check if online PIN is enabled for the active merchant
     * @return true if online PIN is enabled
     */
    public static boolean isOnlinePinEnabled(){
        // Assumes the active merchant is a MerchantImpl; any other implementation throws
        // ClassCastException.
        return (((MerchantImpl) SDKCore.getActiveMerchant()).isOnlinePinEnabled());
    }

    /**
     * Get the current merchant's country code in ISO 3166 alpha-2 format
     * Returns the empty string if there is no active merchant ...
     * doesn't return null
     *
     * @return Returns ISO code of country in two letter ALPHA-2 code format
     */
    public static String getActiveMerchantCountryCode() {

        String twoLetterCode = "";

        if( null != SDKCore.getActiveMerchant() && (null != SDKCore.getActiveMerchant().getUserCountry()) ) {
            twoLetterCode = SDKCore.getActiveMerchant().getUserCountry().getCode();
        }

        return twoLetterCode;
    }

    public static String getCurrencyForCountry(Country country) {
        if (null == country) {
            return null;
        }

        // Comparison ignores case. Both "UK" and "GB" map to GBP; any other code gives null.
        if (country.getCode().equalsIgnoreCase("US")) {
            return "USD";
        }

        if (country.getCode().equalsIgnoreCase("UK")
                || country.getCode().equalsIgnoreCase("GB")) {
            return "GBP";
        }

        if (country.getCode().equalsIgnoreCase("AU")) {
            return "AUD";
        }

        if (country.getCode().equalsIgnoreCase("JP")) {
            return "JPY";
        }
        if (country.getCode().equalsIgnoreCase("HK")) {
            return "HKD";
        }
        if (country.getCode().equalsIgnoreCase("CA")) {
            return "CAD";
        }

        // Unsupported country
        return null;
    }

    public static boolean isMinSDKVersionCheckSatisfied() {
        String sdkVersion = SDKCore.getVersionString();
        String minSDKversionFeatureSettingKey = SDKFeatureMap.getInstance().getMinSDKVersion();
        // Remote config is not configured with min sdk version or feature is disabled ...
        // we should continue init
        if(StringUtil.isEmpty(minSDKversionFeatureSettingKey)) {
            return true;
        }
        // Parts are compared numerically, so "2.10" is newer than "2.9". A non-numeric part throws
        // NumberFormatException.
        String []sdkVersions = sdkVersion.split(Pattern.quote("."));
        String []minSDKVersions = minSDKversionFeatureSettingKey.split(Pattern.quote("."));
        int i =0;
        // There might be not equal number of levels. Like sdk version might be 2.5.1 and minsdk version might be 2.5
        // So in case of partial match, think the deeper level is greater, making the above example valid
        while(i < sdkVersions.length && i < minSDKVersions.length) {
            int sdkVersionValue = Integer.valueOf(sdkVersions[i]);
            int minSDKVersionValue = Integer.valueOf(minSDKVersions[i]);
            if(sdkVersionValue < minSDKVersionValue) {
                return false;
            }
            if(sdkVersionValue > minSDKVersionValue) {
                return true;
            }
            i++;
        }

        // Extra parts on the minimum count only if nonzero. Example: 2.5 satisfies 2.5.0 but not
        // 2.5.1; 2.5.1 satisfies 2.5.
        while(i < minSDKVersions.length) {
            int minSDKVersionValue = Integer.valueOf(minSDKVersions[i++]);
            if(minSDKVersionValue > 0) { // Handle the case of like sdkversion is 2.5 and min version is like 2.5.1
                return false;
            }
        }

        // All levels match the minimum version
        return true;
    }

    public static boolean isSessionTimeOutError( String errorCode ) {
        // A null code is never a timeout. The match is exact, with no trimming or case folding.
        return (errorCode!=null)? errorCode.equals( "520003" ) : false ;
    }

    public static boolean isThisAContactLessTransaction(BigDecimal total) {
        CardReaderManagerImpl cardReaderManager = (CardReaderManagerImpl)PayPalHereSDK.getCardReaderManager();
        boolean doesTheReaderHaveADisplay = cardReaderManager.doesTheReaderHaveADisplay();
        if(doesTheReaderHaveADisplay && SDKCore.isContactLessPaymentsEnabled()) {
            BigDecimal contactlessLimit = SDKFeatureMap.getInstance().getContactlessLimit();
            // Compared as doubles, and a total equal to the limit still counts as contactless.
            // With no configured limit the result is false.
            if(contactlessLimit != null && contactlessLimit.doubleValue() >= total.doubleValue() ) {
                return true;
            }
        }
        return false;
    }

    public static String getFormattedTotal( BigDecimal total ) {

        // The symbol is prepended with no space, for the active merchant's currency and not the
        // amount's.
        String totalStr = CurrencyUtil.getCurrencySymbol(PayPalHereSDK.getMerchantManager().getActiveMerchant().getMerchantCurrency().getCurrencyCode()) + BigDecimalUtils.formatAsString(total);

        return totalStr;
    }

    /**
     * Check if the amount is less than the amount allowed as minimum charge amount for the
     * active merchant
     * @param amount The amount to be charged
     * @return True if the amount is less than the min charge amount for this merchant
     */
    public static boolean isAmountTooLow(BigDecimal amount) {
        BigDecimal minAllowedAmount = PayPalHereSDK.getMerchantManager().getActiveMerchant().getPaymentLimits().getMinCardChargeAllowed();
        return MerchantUtil.isAmountTooLow(amount, minAllowedAmount);
    }

    /**
     * Check if the amount is greater than the amount allowed as maximum charge amount for the
     * active merchant
     * @param amount The amount to be charged
     * @return True if the amount is greater than the max charge amount for this merchant
     */
    public static boolean isAmountTooHigh(BigDecimal amount) {
        BigDecimal maxAllowedAmount = PayPalHereSDK.getMerchantManager().getActiveMerchant().getPaymentLimits().getMaxCardChargeAllowed();
        return MerchantUtil.isAmountTooHigh(amount, maxAllowedAmount);
    }


    /**
     * Checks if amount is less than minimum (same) amount.
     * They had better be same currency ...
     * @param amount
     * @param minAllowedAmount
     * @return true amount less than minimum allowed
     */
    public static boolean isAmountTooLow(BigDecimal amount, BigDecimal minAllowedAmount) {
        // BigDecimal.compareTo ignores scale, so 5.0 and 5.00 are equal and not too low. Both
        // values must be non-null.
        return -1 == amount.compareTo(minAllowedAmount);
    }

    /**
     * Checks if amount greater than maximum amount.
     * They need to be in the same currency for this to work ...
     *
     * @param amount
     * @param maxAllowedAmount
     * @return true if amount greater than the maxAllowed
     */
    public static boolean isAmountTooHigh(BigDecimal amount, BigDecimal maxAllowedAmount){
        // Equal to the maximum is allowed; only an amount strictly above it counts as too high.
        return -1 == maxAllowedAmount.compareTo(amount);
    }

}
