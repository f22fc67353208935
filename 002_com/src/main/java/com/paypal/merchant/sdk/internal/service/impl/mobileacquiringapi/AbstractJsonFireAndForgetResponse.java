package com.paypal.merchant.sdk.internal.service.impl.mobileacquiringapi;

import com.paypal.merchant.sdk.internal.exception.ServiceError;
import com.paypal.merchant.sdk.internal.service.ServiceNetworkResponse;
import com.paypal.merchant.sdk.internal.util.Logging;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An JsonReponse that doesn't require any response, just a basic "success" message
 * Net call doesn't return anything, just a successful HTTP code.
 */
public abstract class AbstractJsonFireAndForgetResponse extends AbstractJsonResponse {

    private static final String LOG_TAG = AbstractJsonFireAndForgetResponse.class.getSimpleName();

    /**
     * Only the HTTP status decides the outcome. The body is never parsed. Any code but 200,
     * including other 2xx codes, adds error 01031 and returns without calling onSuccess or
     * onFailure.
     */
    @Override
    public void parseResponse(final ServiceNetworkResponse networkResponse) {

        this.networkResponse = networkResponse;
        JSONObject jsonResponse = null;
        try {
            if (networkResponse.data != null) {
            }

            if (networkResponse.statusCode != 200) {
                addError(new ServiceError("01031", "We were unable to process the Http Request", null));
                return;
            }

            // all is well. return a "success"
            jsonResponse = new JSONObject();
            // On 200, a made-up {"ack":"success"} stands in for the body, which may be empty.
            jsonResponse.put("ack", "success");

        } catch (JSONException ex) {
            Logging.e(LOG_TAG,"Exception while parsing the response. Exception: ", ex);
        }

        // Also reached if put throws; onSuccess then gets an object without the ack key.
        onSuccess(jsonResponse);
    }

    @Override
    public boolean canHandleEmptyResponse() {
        return true;
    }
}
