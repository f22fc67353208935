/*
 * Sends a GET to any caller-supplied URL with the base class's bearer-token headers, single retry
 * and no payload.
 */
package com.paypal.merchant.sdk.internal.service.impl.hereapi;

import com.paypal.merchant.sdk.internal.service.ServiceRequest;

public class DefaultHereJsonRequest extends AbstractHereJsonRequest {

    private static final String LOG_TAG = DefaultHereJsonRequest.class.getSimpleName();

    private String mUrl;

    public DefaultHereJsonRequest(String url) {
        mUrl = url;
    }

    @Override
    public String getURI() {
        // The URL is used as given; no base URI is prepended.
        return mUrl;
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
