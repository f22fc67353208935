/*
 * Describes a DELETE on one here-API location, which checks the merchant out of it. The location
 * id given at construction becomes the last path segment, and no body is sent.
 */
package com.paypal.merchant.sdk.internal.service.impl.hereapi;

import com.paypal.merchant.sdk.internal.service.AllServers;
import com.paypal.merchant.sdk.internal.service.ServiceRequest;

/**
 * A request object to check out of PayPal.
 *
 */
public class MerchantCheckoutRequest extends AbstractHereJsonRequest {

    private String mLocationId;

    public MerchantCheckoutRequest(String locationId) {
        mLocationId = locationId;
    }

    @Override
    public String getURI() {
        // For example, an id of "abc" yields the base URI followed by
        // /webapps/hereapi/merchant/v1/locations/abc.
        return String.format(AllServers.getHereAPIBaseURI() + "/webapps/hereapi/merchant/v1/locations/%s",
                mLocationId);
    }

    @Override
    public ServiceRequest.RequestMethod getRequestMethod() {
        return ServiceRequest.RequestMethod.DELETE;
    }

    @Override
    public String getPayloadAsString() {
        // The DELETE carries no body, so the payload is null.
        return null;
    }

}
