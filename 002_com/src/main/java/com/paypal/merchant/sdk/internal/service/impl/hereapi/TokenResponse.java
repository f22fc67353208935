/*
 * Parses the reply of the get-token call into a Token carrying the access token, refresh token,
 * token type and expires_in. isSuccess reports the outcome, and getToken hands the Token to the
 * caller.
 */
package com.paypal.merchant.sdk.internal.service.impl.hereapi;

import com.paypal.merchant.sdk.internal.domain.Token;
import com.paypal.merchant.sdk.internal.service.ServiceNetworkResponse;
import com.paypal.merchant.sdk.internal.util.Logging;

import org.json.JSONException;
import org.json.JSONObject;

public class TokenResponse extends AbstractHereJsonResponse {

    private static final String LOG_TAG = TokenResponse.class.getSimpleName();
    private Token mToken = null;

    @Override
    public void onSuccess(final JSONObject jsonResponse) {

        // Fields are set in order, so a missing key stops parsing at that point. The Token keeps
        // the fields set before it, isSuccess is false and the error is logged. Without a success
        // callback getToken stays null.
        mToken = new Token();

        try {

            this.mToken.setAccessToken(jsonResponse.getString("access_token"));
            this.mToken.setRefreshToken(jsonResponse.getString("refresh_token"));
            this.mToken.setTokenType(jsonResponse.getString("token_type"));
            this.mToken.setExpiresIn(jsonResponse.getInt("expires_in"));
            this.isSuccess = true;
        } catch (JSONException e) {
            this.isSuccess = false;
            Logging.e(LOG_TAG, "JSONException in onSuccess of TokenResponse.", e);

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
