/*
 * Describes a GET of the merchant profile preferences endpoint under the Here API base URI; the
 * request carries no body.
 */
package com.paypal.merchant.sdk.internal.service.impl.hereapi;

import com.paypal.merchant.sdk.internal.service.AllServers;
import com.paypal.merchant.sdk.internal.service.ServiceRequest;

public class GetMerchantPreferencesRequest extends AbstractHereJsonRequest {

    private static final String LOG_TAG = GetMerchantPreferencesRequest.class.getSimpleName();


    @Override
    public String getURI() {
        // String.format gets no arguments here, so any % in the base URI would be read as a format
        // specifier and could throw or alter the URL.
        String urlString = String.format(AllServers.getHereAPIBaseURI() +
                "/webapps/hereapi/merchant/v1/profile/preferences");
        return urlString;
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
        // Null payload, because a GET sends no body.
        return null;
    }
}
