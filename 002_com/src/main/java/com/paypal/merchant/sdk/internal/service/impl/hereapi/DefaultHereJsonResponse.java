package com.paypal.merchant.sdk.internal.service.impl.hereapi;

import com.paypal.merchant.sdk.internal.exception.ServiceError;
import com.paypal.merchant.sdk.internal.service.ServiceNetworkResponse;
import com.paypal.merchant.sdk.internal.util.Logging;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is a default implementation of the JSON response.  It simply captures the response
 * as a string and provides it back to clients to let them parse the JSON according to their
 * needs.
 */
public class DefaultHereJsonResponse extends AbstractHereJsonResponse {

    private static final String LOG_TAG = DefaultHereJsonResponse.class.getSimpleName();

    private String mPiggybackData;

    @Override
    public void onSuccess(JSONObject response) {
        // This is set first, so it stays true even when the deviceUpdateInfo check below adds an
        // error.
        isSuccess = true;

        if (response != null) {
            try {
                // The payload is captured before the check, so it is still available when
                // deviceUpdateInfo is missing.
                mPiggybackData = response.toString();

                // The value is discarded. The call only checks that deviceUpdateInfo is present.
                response.getJSONObject("deviceUpdateInfo");
            } catch (JSONException ex) {
                Logging.e(LOG_TAG, "Exception in onSuccess of DefaultHereJsonResponse. "
                        + "Exception: ", ex);
                addError(new ServiceError("01020", "Error while processing JSON response.", ""));
            }
        }
    }

    @Override
    public void onFailure(ServiceNetworkResponse networkResponse) {
        isSuccess = false;
    }

    public String getResponsePayload() {
        return mPiggybackData;
    }
}
