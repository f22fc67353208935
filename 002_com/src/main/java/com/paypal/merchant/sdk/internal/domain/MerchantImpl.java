/*
 * Holds the SDK's in-memory picture of a merchant account on top of the user fields of
 * PayPalUserImpl, and decides which card-reading paths the merchant may use. The allowed
 * payment-type list is built up by two setters: setMerchantStatusInfo adds types from server
 * payment-type strings and setUnavailableFeatures adds them from feature codes, both appending to
 * the same list. getAllowedPaymentTypes hands out copies of that list, and the audio-jack and
 * Bluetooth checks read those copies. Statement name and tax ID are filled only through the
 * asynchronous MerchantService callbacks of getMerchantPreferences and saveMerchantPreferences.
 * Country-based checks read mUserCountry, inherited from the parent.
 */
package com.paypal.merchant.sdk.internal.domain;

import android.provider.Settings;

import com.paypal.merchant.sdk.domain.Address;
import com.paypal.merchant.sdk.domain.CheckedInMerchantLocation;
import com.paypal.merchant.sdk.domain.DefaultResponseHandler;
import com.paypal.merchant.sdk.domain.Merchant;
import com.paypal.merchant.sdk.domain.MerchantPrivilege;
import com.paypal.merchant.sdk.domain.PPError;
import com.paypal.merchant.sdk.domain.PPError.BasicErrors;
import com.paypal.merchant.sdk.domain.PaymentLimits;
import com.paypal.merchant.sdk.domain.credentials.Credentials;
import com.paypal.merchant.sdk.internal.SDKCore;
import com.paypal.merchant.sdk.internal.service.MerchantService;
import com.paypal.merchant.sdk.internal.service.MerchantServiceImpl;
import com.paypal.merchant.sdk.internal.util.StringUtil;

import java.util.ArrayList;
import java.util.Currency;
import java.util.HashMap;
import java.util.List;

/**
 * Base implementation of the Merchant class. Contains only data the SDK knows about the
 * merchant.
 */
public class MerchantImpl extends PayPalUserImpl implements Merchant {
    private String mBusinessName;
    private String mLogoUrl;
    private Address mAddress;
    private Currency mMerchantCurrency;
    private String mUniqueMerchantId;
    /**
     * Together with mVATID, filled only inside the preference service callbacks below; neither has
     * a public setter in this class.
     */
    private String mCCStatementName;
    private String mVATID;
    private CheckedInMerchantLocation mCheckedInMerchantLocation;
    /**
     * Set in the constructor to the device's ANDROID_ID, falling back to the business name, and
     * replaceable through setInternalName.
     */
    private String mInternalName;
    private MobilityTypeEnum mMobilityType;
    private AvailabilityTypeEnum mAvailabilityType;
    private GratuityTypeEnum mGratuityType;
    /**
     * Shared by setUnavailableFeatures and setMerchantStatusInfo, which only append; nothing in
     * this class removes entries, so the same type can appear more than once.
     */
    private List<AvailablePaymentTypes> mAvailablePaymentTypes = new ArrayList<AvailablePaymentTypes>();
    private List<String> mUnavailableFeatures = new ArrayList<String>();
    private String mParsedMerchantStatus;
    private PaymentLimits mPaymentLimits;
    private MerchantPrivilege mMerchantPrivilege;
    /**
     * Key/value map from which getReferrerCode reads the PPH_PARTNER entry; null until
     * setPreferences is called.
     */
    private HashMap<String, String> mPreferences;
    /**
     * Preference keys; of these, only PPH_PARTNER is read inside this class.
     */
    public static final String PPH_PARTNER = "PPH_Partner";
    public static final String EXCLUSIVE_TAX = "ExclusiveTax";
    public static final String USE_DISCOUNTS = "UseDiscounts";
    public static final String ADD_TAX = "AddTax";
    public static final String SIGNATURE_OPTIONAL = "SignatureOptional";
    public static final String ITEM_MODE = "ItemMode";
    public static final String TIP_AS_AMOUNT = "TipAsAmount";
    public static final String CHECKIN_ENABLED = "CheckinEnabled";
    public static final String ALLOW_TIPS = "AllowTips";

    public MerchantImpl(String businessName, String logoUrl, Address address,
            String merchantEmail, Currency merchantCurrency, String phoneNumber) {
        super(merchantEmail, phoneNumber);
        // getDeviceId is protected and overridable, so a subclass override changes which id the
        // constructor sees here.
        String androidID = getDeviceId();

        mBusinessName = businessName;
        // Prefers a non-empty ANDROID_ID as the internal name; if the id is null or an empty
        // string, the business name is used instead.
        mInternalName = (null != androidID && !StringUtil.isEmpty(androidID)) ? androidID : businessName;
        mLogoUrl = logoUrl;
        mAddress = address;
        mMerchantCurrency = merchantCurrency;
        // Defaults until the setters change them: a mobile, open merchant that takes no gratuity.
        mMobilityType = MobilityTypeEnum.MOBILE;
        mAvailabilityType = AvailabilityTypeEnum.OPEN;
        mGratuityType = GratuityTypeEnum.NONE;
    }

    protected String getDeviceId() {
        // Reads ANDROID_ID through the content resolver of the context held by SDKCore; the
        // provider can return null, which the constructor falls back from.
        return Settings.Secure.getString(SDKCore.getContext().getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }

    @Override
    public PaymentLimits getPaymentLimits() {
        return mPaymentLimits;
    }

    @Override
    public String getBusinessName() {
        return mBusinessName;
    }

    @Override
    public void setBusinessName(String businessName) {
        mBusinessName = businessName;
    }

    @Override
    public String getLogoUrl() {
        return mLogoUrl;
    }

    @Override
    public void setLogoUrl(String logoUrl) {
        mLogoUrl = logoUrl;
    }

    @Override
    public Address getCurrentAddress() {
        return mAddress;
    }

    @Override
    public void setAddress(Address newAddress) {
        mAddress = newAddress;
    }

    @Override
    public Currency getMerchantCurrency() {
        return mMerchantCurrency;
    }

    @Override
    public void setMerchantCurrency(Currency merchantCurrency) {
        mMerchantCurrency = merchantCurrency;
    }

    @Override
    public CheckedInMerchantLocation getCheckedInMerchant() {
        return mCheckedInMerchantLocation;
    }

    @Override
    public String getInternalName() {
        return mInternalName;
    }

    @Override
    public void setInternalName(String newName) {
        mInternalName = newName;
    }

    @Override
    public MobilityTypeEnum getMobilityType() {
        return mMobilityType;
    }

    @Override
    public void setMobilityType(MobilityTypeEnum mobilityTypeEnum) {
        mMobilityType = mobilityTypeEnum;
    }

    @Override
    public AvailabilityTypeEnum getAvailabilityType() {
        return mAvailabilityType;
    }

    @Override
    public void setAvailabilityType(AvailabilityTypeEnum availabilityTypeEnum) {
        mAvailabilityType = availabilityTypeEnum;
    }

    @Override
    public String getMerchantId() {
        return mUniqueMerchantId;
    }

    @Override
    public void setMerchantId(String merchantId) {
        mUniqueMerchantId = merchantId;
    }

    public void setCheckedInMerchantLocation(CheckedInMerchantLocation l) {
        mCheckedInMerchantLocation = l;
    }

    @Override
    public MerchantPrivilege getMerchantPrivilege() {
        return mMerchantPrivilege;
    }

    public void setMerchantPrivilege(MerchantPrivilege mp) {
        mMerchantPrivilege = mp;
    }

    /**
     * Each listed code switches off one payment type: a type is appended unless its code is
     * present. Example: features ["ICC"] appends Card, Contactless_MSD and Contactless_EMV but not
     * Chip; an empty list appends all four; null appends nothing. Matching is exact,
     * case-sensitive String equality, and the list is not cleared first.
     */
    @Override
    public void setUnavailableFeatures(List<String> features) {
        if (null != features) {
            if (!features.contains("ICC")) {
                mAvailablePaymentTypes.add(AvailablePaymentTypes.Chip);
            }

            if (!features.contains("CCSW")) {
                mAvailablePaymentTypes.add(AvailablePaymentTypes.Card);
            }

            if (!features.contains("CLSMSD")) {
                mAvailablePaymentTypes.add(AvailablePaymentTypes.Contactless_MSD);
            }

            if (!features.contains("CLSEMV")) {
                mAvailablePaymentTypes.add(AvailablePaymentTypes.Contactless_EMV);
            }
        }
    }

    @Override
    public String getMerchantStatus() {
        return mParsedMerchantStatus;
    }

    /**
     * Returns a fresh copy, so callers can change their list without altering the merchant's.
     */
    @Override
    public List<AvailablePaymentTypes> getAllowedPaymentTypes() {
        return new ArrayList<AvailablePaymentTypes>(mAvailablePaymentTypes);
    }

    /**
     * Stores limits, status string and payment types from a server status. merchantStatus and its
     * payment-type list must not be null, since both are dereferenced. Known lower-case names map
     * to types and any other string is skipped, e.g. ["tab", "cash"] appends only Checkin.
     */
    public void setMerchantStatusInfo(MerchantStatus merchantStatus) {
        // Limits are copied out of the status into a new object, replacing any earlier limits.
        mPaymentLimits = new PaymentLimitsImpl(merchantStatus);

        List<String> paymentTypes = merchantStatus.getPaymentTypes();
        for (String paymentType : paymentTypes) {
            if (paymentType.equals("card")) {
                mAvailablePaymentTypes.add(AvailablePaymentTypes.Card);
            } else if (paymentType.equals("tab")) {
                mAvailablePaymentTypes.add(AvailablePaymentTypes.Checkin);
            } else if (paymentType.equals("chip")) {
                mAvailablePaymentTypes.add(AvailablePaymentTypes.Chip);
            } else if (paymentType.equals("contactless_msd")) {
                mAvailablePaymentTypes.add(AvailablePaymentTypes.Contactless_MSD);
            } else if (paymentType.equals("contactless_chip")) {
                mAvailablePaymentTypes.add(AvailablePaymentTypes.Contactless_EMV);
            }
        }

        // None is added only when the shared list is still empty, counting entries added earlier
        // by setUnavailableFeatures or previous calls; so an empty type list on a fresh merchant
        // gives [None].
        if (mAvailablePaymentTypes.size() <= 0) {
            mAvailablePaymentTypes.add(AvailablePaymentTypes.None);
        }

        mParsedMerchantStatus = merchantStatus.getStatus();
    }

    public HashMap<String, String> getPreferences() {
        return mPreferences;
    }

    public void setPreferences(HashMap<String, String> prefs) {
        mPreferences = prefs;
    }

    /* (non-Javadoc)
     * @see com.paypal.merchant.sdk.domain.Merchant#getReferrerCode()
     */
    @Override
    public String getReferrerCode() {
        // Yields null both when no preferences map is set and when the map lacks the PPH_PARTNER
        // key.
        String referrerCode = null;
        if (mPreferences != null) {
            referrerCode = mPreferences.get(PPH_PARTNER);
        }
        return referrerCode;
    }

    /* (non-Javadoc)
         * @see com.paypal.merchant.sdk.domain.Merchant#isAllowedToTakePaymentThroughAudioJackDevice()
         */
    @Override
    public boolean isAllowedToTakePaymentThroughAudioJackDevice() {
        // True exactly when Card is among the allowed types, which comes from either a "card"
        // status entry or a feature list without "CCSW".
        return getAllowedPaymentTypes().contains(AvailablePaymentTypes.Card);
    }

    /* (non-Javadoc)
          * @see com.paypal.merchant.sdk.domain.Merchant#isAllowedToTakePaymentThroughBluetoothDevice()
         */
    @Override
    public boolean isAllowedToTakePaymentThroughBluetoothDevice() {

        // US, AU BT chip payments are always allowed
        if (null != mUserCountry  && (mUserCountry.getCode().equalsIgnoreCase("AU") ||
                mUserCountry.getCode().equalsIgnoreCase("US"))) {
            return true;
        }

        // Country codes above are compared ignoring case, so "us" also matches. Outside AU and US,
        // Bluetooth use depends on Chip being allowed, from a "chip" status entry or a feature
        // list without "ICC".
        return getAllowedPaymentTypes().contains(AvailablePaymentTypes.Chip);
    }

    @Override
    public String getCCStatementName() {
        return mCCStatementName;
    }

    @Override
    public String getTaxID() {
        return mVATID;
    }

    @Override
    public void saveMerchantPreferences(
            final MerchantPreferences preferences,
            final DefaultResponseHandler<Boolean, PPError<BasicErrors>> resultHandler) {
        // Rejects the call with Failure before any network work when both fields are empty; one
        // non-empty field is enough to proceed. preferences and resultHandler must not be null, as
        // both are used without checks.
        if ((StringUtil.isEmpty(preferences.getCCStatementName()))
                && (StringUtil.isEmpty(preferences.getVATID()))) {
            resultHandler.onError(new PPError<BasicErrors>(BasicErrors.Failure));
            return;
        }

        // Credentials are read only to confirm a session exists; they are not passed to the
        // service call.
        final Credentials credentials = SDKCore.getCredentials();

        if (null == credentials) {
            resultHandler.onError(new PPError<BasicErrors>(BasicErrors.Failure));
            return;
        }

        MerchantService merchantService = MerchantServiceImpl.getInstance();

        merchantService.saveMerchantPreferences(preferences.getCCStatementName(),
                preferences.getVATID(),
                new DefaultResponseHandler<Boolean, PPError<BasicErrors>>() {
                    @Override
                    public void onSuccess(Boolean responseObject) {
                        // Only non-empty submitted values overwrite the cached ones, so saving
                        // just a VAT ID keeps the earlier statement name. The caller's handler
                        // runs after the cache update.
                        if (!StringUtil.isEmpty(preferences.getCCStatementName())) {
                            mCCStatementName = preferences.getCCStatementName();
                        }

                        if (!StringUtil.isEmpty(preferences.getVATID())) {
                            mVATID = preferences.getVATID();
                        }

                        resultHandler.onSuccess(responseObject);
                    }

                    @Override
                    public void onError(PPError<BasicErrors> error) {
                        resultHandler.onError(error);
                    }
                });
    }

    @Override
    public void getMerchantPreferences(
            final DefaultResponseHandler<MerchantPreferences, PPError<BasicErrors>> responseHandler) {
        // Unlike saveMerchantPreferences, a null responseHandler is allowed: the fetched values
        // are still cached and only the callbacks are skipped.
        MerchantService merchantService = MerchantServiceImpl.getInstance();

        merchantService.getMerchantPreferences(
                new DefaultResponseHandler<MerchantPreferences, PPError<BasicErrors>>() {
                    @Override
                    public void onSuccess(MerchantPreferences responseObject) {
                        // Both cached fields are overwritten unconditionally, including with null
                        // or empty values from the response.
                        mCCStatementName = responseObject.getCCStatementName();
                        mVATID = responseObject.getVATID();

                        if (null != responseHandler) {
                            responseHandler.onSuccess(responseObject);
                        }
                    }

                    @Override
                    public void onError(PPError<BasicErrors> error) {
                        if (null != responseHandler) {
                            responseHandler.onError(error);
                        }
                    }
                });
    }

    // online PIN is enabled for AU and US
    public boolean isOnlinePinEnabled() {
        // Same case-insensitive AU/US country test as the Bluetooth check; false when no country
        // is set.
        return (null != mUserCountry)
                && (mUserCountry.getCode().equalsIgnoreCase("AU") ||
                mUserCountry.getCode().equalsIgnoreCase("US"));
    }

    public GratuityTypeEnum getGratuityType() {
        return mGratuityType;
    }

    public void setGratuityType(GratuityTypeEnum gratuityType) {
        mGratuityType = gratuityType;
    }
}
