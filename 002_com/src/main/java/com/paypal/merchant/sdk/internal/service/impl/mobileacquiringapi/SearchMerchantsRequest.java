package com.paypal.merchant.sdk.internal.service.impl.mobileacquiringapi;

import com.paypal.merchant.sdk.internal.service.AllServers;
import com.paypal.merchant.sdk.internal.util.Logging;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * Sends the search location's lat long to the service to find nearby merchants.
 */
public class SearchMerchantsRequest extends AbstractJsonRequest {
    /**
     * The Constant LOG_TAG.
     */
    private static final String LOG_TAG = SearchMerchantsRequest.class.getSimpleName();

    /**
     * The latitude value.
     */
    private double mSearchLat;

    /**
     * The longitude value.
     */
    private double mSearchLong;

    /*
     * constructor for SearchMerchantsRequest
     */
    public SearchMerchantsRequest(final double theLatitude, final double theLongitude) {
        // Coordinates are stored as given, with no range check.
        mSearchLong = theLongitude;
        mSearchLat = theLatitude;
    }

    /* (non-Javadoc)
     * @see com.paypal.merchant.sdk.internal.service.ServiceRequest#getURI()
     */
    @Override
    public String getURI() {
        return AllServers.getUrlForApi("CustomerSearchMerchants");
    }

    /* (non-Javadoc)
     * @see com.paypal.merchant.sdk.internal.service.ServiceRequest#getLoggingName()
     */
    @Override
    public String getLoggingName() {
        return LOG_TAG;
    }

    /* (non-Javadoc)
     * @see com.paypal.merchant.sdk.internal.service.ServiceRequest#getPayloadAsString()
     */
    @Override
    public String getPayloadAsString() {
        //create the object
        final JSONObject lCreateRequest = new JSONObject();
        try {
            // Creating a json with page, pageSize, location (latitude, longitude),
            // requestEnvelope (errorLanguage) and an empty parameters object
            final JSONObject parameters = new JSONObject();
            final JSONObject locationDetails = new JSONObject();

            // page and pageSize are sent as the strings "1", so at most one result page of one
            // item is requested.
            lCreateRequest.put("page", "1");
            lCreateRequest.put("pageSize", "1");
            // String.valueOf(double) switches to exponent form below 0.001, so 0.0001 is sent as
            // "1.0E-4".
            locationDetails.put("latitude", String.valueOf(mSearchLat));
            locationDetails.put("longitude", String.valueOf(mSearchLong));
            lCreateRequest.put("location", locationDetails);

            // Creating a request envelope parameter.
            final JSONObject requestEnvelope = new JSONObject().put("errorLanguage", "en_US");
            lCreateRequest.put("requestEnvelope", requestEnvelope);
            // An empty parameters object is still sent, not omitted.
            lCreateRequest.put("parameters", parameters);

        } catch (JSONException e) {
            Logging.e(LOG_TAG, "Exception in getPayloadAsString of SearchMerchantsRequest. Exception: ", e);
        }
        return lCreateRequest.toString();
    }
}
