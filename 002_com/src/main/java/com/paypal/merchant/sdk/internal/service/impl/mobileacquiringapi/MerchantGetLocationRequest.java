/*
 * Requests the merchant's locations from the MerchantGetLocations API, sending an empty JSON
 * object as the body.
 */
package com.paypal.merchant.sdk.internal.service.impl.mobileacquiringapi;

import com.paypal.merchant.sdk.internal.service.AllServers;
import com.paypal.merchant.sdk.internal.service.ServiceRequest;

public class MerchantGetLocationRequest  extends AbstractJsonRequest {
    private static final String LOG_TAG = MerchantGetLocationRequest.class.getSimpleName();

    @Override
    public String getURI() {
        return AllServers.getUrlForApi("MerchantGetLocations");
    }

    @Override
    public String getLoggingName() {
        return LOG_TAG;
    }

    /**
     * Overrides the request method so that the parameterless body goes out as a POST.
     */
    @Override
    public ServiceRequest.RequestMethod getRequestMethod() {
        return ServiceRequest.RequestMethod.POST;
    }

    @Override
    public String getPayloadAsString() {
        return "{}";
    }
}
