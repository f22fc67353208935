/*
 * Turns a name-value-pair body such as "ACK=Success&TOKEN=abc" into a map, wraps the map in a
 * JSONObject and hands it to onSuccess when ACK is exactly "Success", or to onFailure otherwise.
 * On the failure path it first checks the first error code and may add an expired-token
 * ServiceError, so that error is already recorded when onFailure runs. Subclasses supply onSuccess
 * and onFailure and see NVP data through the same JSONObject callbacks as JSON responses.
 */
package com.paypal.merchant.sdk.internal.service.impl;

import com.paypal.merchant.sdk.internal.exception.ServiceError;
import com.paypal.merchant.sdk.internal.service.ServiceNetworkResponse;
import com.paypal.merchant.sdk.internal.service.impl.mobileacquiringapi.AbstractJsonResponse;

import java.util.HashMap;

import org.json.JSONObject;

public abstract class AbstractNVPResponse extends AbstractJsonResponse {

    private static final String LOG_TAG = AbstractNVPResponse.class.getSimpleName();

    /**
     * These three constants feed checkTokenExpirationFailure: the map key holding the first error
     * code, and the short and long messages of the expired-token error.
     */
    private static final String TOKEN_EXPIRATION_KEY = "L_ERRORCODE0";
    private static final String TOKEN_EXPIRATION_SHORT_MESSAGE =
            "Authentication Authorization Failed";
    private static final String TOKEN_EXPIRATION_LONG_MESSAGE = "Token is not valid";

    /**
     * {@inheritDoc}
     */
    @Override
    public void parseResponse(ServiceNetworkResponse networkResponse) {
        this.networkResponse = networkResponse;
        // No charset is given, so the body bytes are decoded with the platform default charset.
        String responseData = new String(networkResponse.data);

        // Pairs are split on "&" and then on "=", e.g. "ACK=Failure&L_ERRORCODE0=10002" gives
        // {ACK: Failure, L_ERRORCODE0: 10002}; a repeated name keeps the last value, and values
        // are stored exactly as received.
        String[] responseParts = responseData.split("&");
        HashMap<String, String> responseMap = new HashMap<String, String>();

        String part = null;
        for (int i = 0; i < responseParts.length; i++) {
            part = responseParts[i];
            String[] nameValuePair = part.split("=");
            // A pair with an empty value has no second element after splitting
            responseMap.put(nameValuePair[0], nameValuePair.length > 1 ? nameValuePair[1] : "");
        }
        // Every map value becomes a string entry of the JSONObject, so subclasses read fields with
        // getString or optString.
        JSONObject jsonResponse = new JSONObject(responseMap);

        if (null != jsonResponse) {
            // optString returns "" when ACK is absent, so a body without ACK, or with any value
            // other than exactly "Success", takes the failure path.
            String error = jsonResponse.optString("ACK");
            if (error.equals("Success")) {
                onSuccess(jsonResponse);
            } else {
                // Must run before onFailure so the 520003 error is already in the error list when
                // the subclass handles the failure.
                checkTokenExpirationFailure(responseMap);
                onFailure(networkResponse);
            }
        } else {
            onFailure(networkResponse);
        }
    }

    private void checkTokenExpirationFailure(HashMap<String, String> responseMap) {
        if (responseMap != null) {
            // A missing key gives null here, and the constant-first equals below then returns
            // false, so no error is added.
            String errorCode = responseMap.get(TOKEN_EXPIRATION_KEY);
            // Only the authentication failure code 10002 in L_ERRORCODE0 is reported as an expired
            // token.
            if ("10002".equals(errorCode)) {
                // Looks like the token has expired. Indicate the same in the error.
                addError(new ServiceError("520003",
                        TOKEN_EXPIRATION_SHORT_MESSAGE,
                        TOKEN_EXPIRATION_LONG_MESSAGE));
            }
        }
    }
}
