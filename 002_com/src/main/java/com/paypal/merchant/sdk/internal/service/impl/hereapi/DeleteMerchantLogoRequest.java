/*
 * Builds a DELETE for one location's logo by putting the location ID into a fixed path after the
 * Here API base URI, with no payload. The path is the same one GetMerchantLogoRequest uses; only
 * the method differs.
 */
package com.paypal.merchant.sdk.internal.service.impl.hereapi;

import com.paypal.merchant.sdk.internal.service.AllServers;
import com.paypal.merchant.sdk.internal.service.ServiceRequest;

/**
 * The DeleteMerchantLogo REST implementation that returns whether merchant logo has
 * been successfully deleted from the PayPal Here Server or not.
 *
 */
public class DeleteMerchantLogoRequest extends AbstractHereJsonRequest {

    private static final String LOG_TAG = DeleteMerchantLogoRequest.class.getSimpleName();

    private String mLocationId;

    public DeleteMerchantLogoRequest(String locationId) {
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
        // DELETE is the only thing that tells this request apart from GetMerchantLogoRequest,
        // since both build the same URI.
        return ServiceRequest.RequestMethod.DELETE;
    }

    @Override
    public String getPayloadAsString() {
        return null;
    }
}
