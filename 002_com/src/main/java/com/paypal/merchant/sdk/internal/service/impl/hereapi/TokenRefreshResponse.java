/*
 * Turns the JSON reply of a refresh-token call into a Token holding the access token, token type
 * and expires_in, and records in isSuccess whether that worked. Callers fetch the result through
 * getToken.
 */
package com.paypal.merchant.sdk.internal.service.impl.hereapi;

import com.paypal.merchant.sdk.internal.domain.Token;
import com.paypal.merchant.sdk.internal.service.ServiceNetworkResponse;
import com.paypal.merchant.sdk.internal.util.Logging;

import org.json.JSONException;
import org.json.JSONObject;

public class TokenRefreshResponse extends AbstractHereJsonResponse {

    private static final String LOG_TAG = TokenRefreshResponse.class.getSimpleName();
    private Token mToken = null;

    @Override
    public void onSuccess(final JSONObject jsonResponse) {

        // The Token is created before parsing. If a key is missing, getToken returns a partly
        // filled Token while isSuccess is false. Before any success callback it returns null.
        mToken = new Token();

        try {
            this.mToken.setAccessToken(jsonResponse.getString("access_token"));
            this.mToken.setTokenType(jsonResponse.getString("token_type"));
            this.mToken.setExpiresIn(jsonResponse.getInt("expires_in"));

            this.isSuccess = true;

        } catch (JSONException e) {
            this.isSuccess = false;
            Logging.e(LOG_TAG, "Exception while parsing response. Exception: ", e);
        }

    }

    @Override
    public void onFailure(final ServiceNetworkResponse networkResponse) {
        this.isSuccess = false;
    }

    public Token getToken() {
        return mToken;
    }
}
