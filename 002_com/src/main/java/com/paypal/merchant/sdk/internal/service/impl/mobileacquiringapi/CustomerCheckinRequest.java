package com.paypal.merchant.sdk.internal.service.impl.mobileacquiringapi;

import com.paypal.merchant.sdk.internal.service.AllServers;
import com.paypal.merchant.sdk.internal.util.Logging;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is to create the customer check in request for the service call "CustomerCheckin".
 */
public class CustomerCheckinRequest extends AbstractJsonRequest {

    private static final String LOG_TAG = CustomerCheckinRequest.class.getSimpleName();
    private double mCustomerLat;
    private double mCustomerLon;
    private String mMerchantId;

    /**
     * Creates the request for the given location and merchant.
     * @param latitude Customer latitude
     * @param longitude Customer longitude
     * @param merchantId Merchant Id of the client.
     */
    public CustomerCheckinRequest(double latitude, double longitude, String merchantId) {
        mCustomerLon = longitude;
        mCustomerLat = latitude;
        mMerchantId = merchantId;
    }

    @Override
    public String getURI() {
        return AllServers.getUrlForApi("CustomerCheckin");
    }

    @Override
    public String getLoggingName() {
        return LOG_TAG;
    }

    @Override
    public  String getPayloadAsString() {

        JSONObject createRequest = new JSONObject();

        JSONObject parameters;
        JSONObject locationDetails;
        JSONObject errorLanguage;
        try {
            //build parameters
            parameters = new JSONObject();

            //build location
            locationDetails = new JSONObject();
            locationDetails.put("latitude", String.valueOf(mCustomerLat));
            locationDetails.put("longitude", String.valueOf(mCustomerLon));
            createRequest.put("location", locationDetails);

            //add merchantId
            createRequest.put("merchantId", mMerchantId);

            //add error language
            errorLanguage = new JSONObject().put("errorLanguage", "en_US");
            createRequest.put("requestEnvelope", errorLanguage);

            createRequest.put("parameters", parameters);
        } catch (JSONException e) {
            Logging.e(LOG_TAG, "Exception while getting the payload as string ", e);
        }
        return createRequest.toString();
    }
}
