/*
 * Parses the MerchantInitialize reply into merchant profile fields, card-brand permissions,
 * product settings and preferences, which the getters expose. onSuccess creates fresh maps first,
 * then reads unavailableFeatures, userDetails, productSettings and preferences in that order.
 * userDetails and productSettings are required: a missing one throws and stops parsing, leaving
 * isSuccess false while whatever was read before it stays stored. Before onSuccess runs, or when
 * only onFailure runs, both maps are null and the string fields are empty.
 */
package com.paypal.merchant.sdk.internal.service.impl.mobileacquiringapi;

import com.paypal.merchant.sdk.domain.CardIssuer;
import com.paypal.merchant.sdk.internal.service.ServiceNetworkResponse;
import com.paypal.merchant.sdk.internal.util.Logging;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MerchantInitializeResponse extends AbstractJsonResponse {
    private static final String LOG_TAG = MerchantInitializeResponse.class.getSimpleName();

    private String mEmail = "";
    private String mBusinessName = "";
    private String mPhoneNumber = "";
    private String mPhoneCountryCode = "";
    private String mPhoneType = "";
    private String mPayerId = "";
    private String mPayerCountry = "";
    /**
     * Both card flags default to true and are only ever cleared, when the brand's code name
     * appears in unavailableFeatures.
     */
    private boolean mCanProcessAmex = true;
    private boolean mCanProcessDiscover = true;
    private HashMap<String, String> mProductSettingsMap;
    private HashMap<String, String> mPreferenceMap;

    public String getEmail() {
        return mEmail;
    }

    public String getBusinessName() {
        return mBusinessName;
    }

    /**
     * getPhoneNumber
     *
     * @return return phone number
     */
    public String getPhoneNumber() {
        return mPhoneNumber;
    }

    public String getPhoneCountryCode() {
        return mPhoneCountryCode;
    }

    public String getPhoneType() {
        return mPhoneType;
    }

    public String getPayerId() {
        return mPayerId;
    }

    public String getPayerCountry() {
        return mPayerCountry;
    }

    /**
     * Reads the CurrencyCode product setting; returns null before onSuccess has built the map or
     * when the reply had no such setting.
     */
    public String getCurrencyCode() {
        String currencyCode = null;
        if (mProductSettingsMap != null) {
            currencyCode = mProductSettingsMap.get("CurrencyCode");
        }
        return currencyCode;
    }

    /**
     * Returns whether or not we can process American Express cards
     *
     * @return returns true or false
     */
    public boolean canProcessAMEX() {
        return mCanProcessAmex;
    }

    /**
     * Returns whether or not we can process Discover cards.
     *
     * @return true or false
     */
    public boolean canProcessDiscover() {
        return mCanProcessDiscover;
    }

    /**
     * Returns the map itself, or null if onSuccess never ran.
     */
    public HashMap<String, String> getPreferences() {
        return mPreferenceMap;
    }

    @Override
    public void onSuccess(JSONObject response) {
        mProductSettingsMap = new HashMap<String, String>();
        mPreferenceMap = new HashMap<String, String>();
        try {
            response.toString(3);
            JSONArray unavailableFeatures = response.optJSONArray("unavailableFeatures");
            if (unavailableFeatures != null) {
                String unavailableFeature = "";
                // Each feature is compared, ignoring case, against the AMEX and DISCOVER code
                // names; any other feature has no effect.
                for (int i = 0; i < unavailableFeatures.length(); ++i) {
                    unavailableFeature = unavailableFeatures.getString(i);
                    if (unavailableFeature.equalsIgnoreCase(CardIssuer.AMEX.getCodeName())) {
                        mCanProcessAmex = false;
                    }
                    if (unavailableFeature.equalsIgnoreCase(CardIssuer.DISCOVER.getCodeName())) {
                        mCanProcessDiscover = false;
                    }
                }
            }
            JSONObject userDetails = response.getJSONObject("userDetails");

            if (userDetails != null) {
                // email and businessName are required and throw when absent, while payerId and
                // payerCountry fall back to empty strings.
                mEmail = userDetails.getString("email");
                mBusinessName = userDetails.getString("businessName");
                mPayerId = userDetails.optString("payerId");
                mPayerCountry = userDetails.optString("payerCountry");
                // phones is required too; only its first entry is read, and all three of its
                // fields must be present.
                JSONArray phones = userDetails.getJSONArray("phones");
                if (phones != null && phones.length() >= 1) {
                    //just get the first phone
                    JSONObject phone = (JSONObject) phones.get(0);
                    mPhoneNumber = phone.getString("phoneNumber");
                    mPhoneCountryCode = phone.getString("countryCode");
                    mPhoneType = phone.getString("phoneType");
                }
            }

            JSONArray productSettings = response.getJSONArray("productSettings");

            if (productSettings != null) {
                int len = productSettings.length();
                for (int i = 0; i < len; i++) {
                    JSONObject entry = (JSONObject) productSettings.get(i);
                    // Settings arrive as n/v pairs, and a later duplicate name overwrites an
                    // earlier one; for example an entry {"n":"CurrencyCode","v":"USD"} makes
                    // getCurrencyCode return USD.
                    String name = entry.getString("n");
                    String value = entry.getString("v");
                    mProductSettingsMap.put(name, value);
                }
            }

            // preferences is optional; optString turns a missing name or value into an empty
            // string, so such entries are still stored, and duplicate names overwrite.
            JSONArray preferences = response.optJSONArray("preferences");
            if (preferences != null) {
                int len = preferences.length();
                for (int i = 0; i < len; i++) {
                    JSONObject entry = (JSONObject) preferences.get(i);
                    String name = entry.optString("name");
                    String value = entry.optString("value");
                    if (value != null && name != null) {
                        mPreferenceMap.put(name, value);
                    }
                }
            }
            // Reached only after every required section has parsed.
            this.isSuccess = true;
        } catch (JSONException je) {
            // Fields and map entries set before the error keep their values.
            this.isSuccess = false;
            Logging.e(LOG_TAG, "Exception in onSuccess of MerchantInitializeResponse. Exception: ", je);
        }
    }

    @Override
    public void onFailure(ServiceNetworkResponse networkResponse) {
        this.isSuccess = false;
    }
}
