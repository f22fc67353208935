/*
 * Sends a GET to a caller-supplied refresh URL with no headers, no payload and no retries. These
 * settings replace the base class's bearer headers and its single retry.
 */
package com.paypal.merchant.sdk.internal.service.impl.hereapi;

import com.paypal.merchant.sdk.internal.service.ServiceRequest;

import java.util.Map;

public class AccessTokenRefreshRequest extends AbstractHereJsonRequest {

    private static final String LOG_TAG = AccessTokenRefreshRequest.class.getSimpleName();

    private String mRefreshUrl;

    public AccessTokenRefreshRequest(String refreshUrl) {
        mRefreshUrl = refreshUrl;
    }

    @Override
    public String getURI() {
        return mRefreshUrl;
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
    public Map<String, String> getHeaderValues() {
        // Header values not required for refresh token API calls
        return null;
    }

    @Override
    public String getPayloadAsString() {
        // Payload not required.
        return null;
    }

    @Override
    public int getMaxRetries() {
        // Zero retries overrides the base class's one, so a failed refresh is attempted only once.
        return 0;
    }
}
