/*
 * Builds a GET for the tabs of one location by putting the location ID into a fixed path after the
 * Here API base URI, with no payload.
 */
package com.paypal.merchant.sdk.internal.service.impl.hereapi;

import com.paypal.merchant.sdk.internal.service.AllServers;
import com.paypal.merchant.sdk.internal.service.ServiceRequest;

public class CheckedInClientsRequest extends AbstractHereJsonRequest {

    private static final String LOG_TAG = CheckedInClientsRequest.class.getSimpleName();

    private String mLocationId;

    public CheckedInClientsRequest(String locationId) {
        mLocationId = locationId;
    }

    @Override
    public String getURI() {
        // The ID replaces %s, e.g. "L1" gives the base URI followed by
        // "/webapps/hereapi/merchant/v1/locations/L1/tabs".
        return String.format(AllServers.getHereAPIBaseURI()
                        + "/webapps/hereapi/merchant/v1/locations/%s/tabs",
                mLocationId);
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
