/*
 * Builds the JSON request for the MerchantGetCustomerCheckins API for one location, with the
 * results sorted newest first. For location "L1", the payload holds requestEnvelope
 * {errorLanguage: en_US}, sortType DATE_DESCENDING and locationId L1.
 */
package com.paypal.merchant.sdk.internal.service.impl.mobileacquiringapi;

import com.paypal.merchant.sdk.internal.service.AllServers;
import com.paypal.merchant.sdk.internal.util.Logging;

import org.json.JSONException;
import org.json.JSONObject;

public class GetCustomerCheckinsRequest extends AbstractJsonRequest {
    private static final String LOG_TAG = GetCustomerCheckinsRequest.class.getSimpleName();

    private String mLocationId;

    public GetCustomerCheckinsRequest(String locationId) {
        mLocationId = locationId;
    }

    @Override
    public String getURI() {
        return AllServers.getUrlForApi("MerchantGetCustomerCheckins");
    }

    @Override
    public String getLoggingName() {
        return LOG_TAG;
    }

    @Override
    public String getPayloadAsString() {
        JSONObject requestObject = new JSONObject();
        JSONObject requestEnvelope = new JSONObject();

        try {
            requestEnvelope.put("errorLanguage", "en_US");
            requestObject.put("requestEnvelope", requestEnvelope);
            requestObject.put("sortType", "DATE_DESCENDING");
            // With org.json, putting a null value removes the key, so a null location ID leaves
            // locationId out of the payload.
            requestObject.put("locationId", mLocationId);
        } catch (JSONException e) {
            // If building the payload fails, whatever keys were already added are still returned.
            Logging.e("PPHSDK", "Exceptin while constructing the payload for MerchantGetCheckins. Exception: ", e);
        }

        return requestObject.toString();
    }
}
