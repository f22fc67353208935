/*
 * Describes a GET to the OpenID Connect userinfo endpoint under the Here API base URI, asking for
 * the openid schema and sent without a body.
 */
package com.paypal.merchant.sdk.internal.service.impl.hereapi;

import com.paypal.merchant.sdk.internal.service.AllServers;
import com.paypal.merchant.sdk.internal.service.ServiceRequest;

/**
 * Fetches the merchant information from the user. Uses OpenId token
 */
public class MerchantUserInfoRequest extends AbstractHereJsonRequest {

    private static final String LOG_TAG = MerchantUserInfoRequest.class.getSimpleName();

    @Override
    public String getURI() {
        return AllServers.getHereAPIBaseURI()
                + "/webapps/auth/protocol/openidconnect/v1/userinfo?schema=openid";
    }

    @Override
    public ServiceRequest.RequestMethod getRequestMethod() {
        return ServiceRequest.RequestMethod.GET;
    }

    @Override
    public String getPayloadAsString() {
        // No body is sent; the request is defined by its URI alone.
        return null;
    }

    @Override
    public String getLoggingName() {
        return LOG_TAG;
    }
}
