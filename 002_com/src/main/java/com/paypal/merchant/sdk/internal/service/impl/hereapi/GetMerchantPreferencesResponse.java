/*
 * Parses the merchant preferences reply, taking the ccStmtName and vatID values from a nested
 * preferences object. The getters return null when that object is missing or only onFailure ran.
 */
package com.paypal.merchant.sdk.internal.service.impl.hereapi;

import com.paypal.merchant.sdk.internal.service.ServiceNetworkResponse;

import org.json.JSONObject;

public class GetMerchantPreferencesResponse extends AbstractHereJsonResponse {

    private static final String LOG_TAG = GetMerchantPreferencesResponse.class.getSimpleName();

    private String mCCStatementName;
    private String mVATID;

    @Override
    public void onSuccess(JSONObject jsonResponse) {
        // Success is set before parsing, so a reply without a preferences object still counts as
        // success and leaves both fields null.
        isSuccess = true;
        JSONObject merchantPreferenceObject = jsonResponse.optJSONObject("preferences");
        if (null != merchantPreferenceObject) {
            // optString gives an empty string, not null, when a key is absent inside preferences.
            mCCStatementName = merchantPreferenceObject.optString("ccStmtName");
            mVATID = merchantPreferenceObject.optString("vatID");
        }
    }

    @Override
    public void onFailure(ServiceNetworkResponse rawResponse) {
        isSuccess = false;
    }

    public String getCCStatementName() {
        return mCCStatementName;
    }

    public String getVATID() {
        return mVATID;
    }
}
