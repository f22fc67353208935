/*
 * Builds a GET for one location's logo by putting the location ID into a fixed path after the Here
 * API base URI, with no payload. It shares that path with DeleteMerchantLogoRequest.
 */
package com.paypal.merchant.sdk.internal.service.impl.hereapi;

import com.paypal.merchant.sdk.internal.service.AllServers;
import com.paypal.merchant.sdk.internal.service.ServiceRequest;

/**
 * The GetMerchantLogo REST implementation that returns the logo for a merchant location.
 *
 */
public class GetMerchantLogoRequest extends AbstractHereJsonRequest {

    private static final String LOG_TAG = GetMerchantLogoRequest.class.getSimpleName();

    private String mLocationId;

    public GetMerchantLogoRequest(String locationId) {
        this.mLocationId = locationId;
    }

    @Override
    public String getURI() {
        // The ID replaces %s, e.g. "L1" gives the base URI followed by
        // "/webapps/hereapi/merchant/v1/locations/L1/logo".
        return String.format(AllServers.getHereAPIBaseURI()
                        + "/webapps/hereapi/merchant/v1/locations/%s/logo",
                mLocationId);
    }

    @Override
    public String getLoggingName() {
        return LOG_TAG;
    }

    @Override
    public ServiceRequest.RequestMethod getRequestMethod() {
        // GET reads the logo; DeleteMerchantLogoRequest sends DELETE to this same URI.
        return ServiceRequest.RequestMethod.GET;
    }

    @Override
    public String getPayloadAsString() {
        return null;
    }
}
