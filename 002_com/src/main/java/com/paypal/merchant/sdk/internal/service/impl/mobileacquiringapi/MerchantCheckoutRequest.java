/*
 * Builds the request that sends a location ID to the endpoint registered under the
 * MerchantCancelCheckin API name. The JSON body holds an errorLanguage envelope and the ID.
 */
package com.paypal.merchant.sdk.internal.service.impl.mobileacquiringapi;

import com.paypal.merchant.sdk.internal.service.AllServers;
import com.paypal.merchant.sdk.internal.util.Logging;

import org.json.JSONException;
import org.json.JSONObject;

public class MerchantCheckoutRequest extends AbstractJsonRequest {
    private static final String LOG_TAG = MerchantCheckoutRequest.class.getSimpleName();
    /**
     * Sent as locationId; org.json drops that key when the value is null rather than failing.
     */
    private String mLocationId;

    public MerchantCheckoutRequest(String locactionId) {
        this.mLocationId = locactionId;
    }

    @Override
    public String getURI() {
        return AllServers.getUrlForApi("MerchantCancelCheckin");
    }

    @Override
    public String getLoggingName() {
        return LOG_TAG;
    }

    @Override
    public String getPayloadAsString() {
        JSONObject createRequest = new JSONObject();

        try {
            JSONObject requestEnvelope = new JSONObject();
            requestEnvelope.put("errorLanguage", "en_US");
            createRequest.put("requestEnvelope", requestEnvelope);

            createRequest.put("locationId", this.mLocationId);
        } catch (JSONException e) {
            // A JSONException is only logged, so the caller still gets whatever was added before
            // the failure, at worst an empty object.
            Logging.e(LOG_TAG, "Exception while getting the payload as string. Exception: ", e);
        }

        return createRequest.toString();
    }
}
