/*
 * Builds a GET for every location of the authenticated merchant from the Here API base URI and a
 * fixed path, with no payload; the base class supplies the bearer headers.
 */
package com.paypal.merchant.sdk.internal.service.impl.hereapi;

import com.paypal.merchant.sdk.internal.service.AllServers;
import com.paypal.merchant.sdk.internal.service.ServiceRequest;

/**
 * Returns a list of checked in locations for the authenticated merchant.
 *
 */
public class CheckedInMerchantLocationsRequest extends AbstractHereJsonRequest {

    private static final String LOG_TAG = CheckedInMerchantLocationsRequest.class.getSimpleName();


    @Override
    public String getURI() {
        // Unlike the per-location requests, no ID is inserted, so the path ends at "/locations".
        return AllServers.getHereAPIBaseURI() + "/webapps/hereapi/merchant/v1/locations";
    }

    @Override
    public String getLoggingName() {
        return LOG_TAG;
    }

    @Override
    public ServiceRequest.RequestMethod getRequestMethod() {
        return ServiceRequest.RequestMethod.GET;
    }

    @Override
    public String getPayloadAsString() {
        return null;
    }
}
