/*
 * Reads the new access token, refresh URL and expiry from a successful refresh response. Only
 * access_token is required; the other two become "" when absent. Callers check isSuccess before
 * using the getters.
 */
package com.paypal.merchant.sdk.internal.service.impl.hereapi;

import com.paypal.merchant.sdk.internal.service.ServiceNetworkResponse;
import com.paypal.merchant.sdk.internal.util.Logging;

import org.json.JSONException;
import org.json.JSONObject;

public class AccessTokenRefreshResponse extends AbstractHereJsonResponse {

    private static final String LOG_TAG = AccessTokenRefreshResponse.class.getSimpleName();

    private String mNewAccessToken;
    private String mNewRefreshUrl;
    /**
     * Kept as the string received from expires_in; no unit or conversion is applied here.
     */
    private String mNewExpirationTime;

    @Override
    public void onSuccess(JSONObject response) {
        try {
            // Read first and required: if access_token is missing the exception fires before any
            // field is assigned, and isSuccess ends false.
            mNewAccessToken = response.getString("access_token");
            mNewRefreshUrl = response.optString("refresh_url");
            mNewExpirationTime = response.optString("expires_in");
            isSuccess = true;
        } catch (JSONException je) {
            Logging.e(LOG_TAG, "Exception while parsing the json response. Exception: ", je);
            isSuccess = false;
        }
    }

    @Override
    public void onFailure(ServiceNetworkResponse response) {
        isSuccess = false;
    }

    public String getNewAccessToken() {
        return mNewAccessToken;
    }

    public String getRefreshUrl() {
        return mNewRefreshUrl;
    }

    public String getNewExpirationTime() {
        return mNewExpirationTime;
    }
}
