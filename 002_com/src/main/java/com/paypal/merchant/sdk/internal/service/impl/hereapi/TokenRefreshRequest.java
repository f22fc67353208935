package com.paypal.merchant.sdk.internal.service.impl.hereapi;

import android.net.Uri;
import android.util.Base64;

import com.android.volley.Request;
import com.paypal.merchant.sdk.internal.service.AbstractRequest;
import com.paypal.merchant.sdk.internal.service.AllServers;
import com.paypal.merchant.sdk.internal.service.ServiceRequest;

import java.util.HashMap;
import java.util.Map;

/**
 * Request for the refresh token call for SDK/Here system
 */

public class TokenRefreshRequest extends AbstractRequest {

    private static final String LOG_TAG = TokenRefreshRequest.class.getSimpleName();
    private String mClientId, mClientSecret, mRefreshToken;
    private byte[] mEncodedAuth;

    /**
     * To create a TokenRefreshRequest from the client credentials and the refresh token.
     */
    public TokenRefreshRequest(String ClientId, String ClientSecret, String RefreshToken) {

        mClientId = ClientId;
        mClientSecret = ClientSecret;
        mRefreshToken = RefreshToken;
        // The Basic credential is computed once, from "clientId:clientSecret". NO_WRAP keeps the
        // Base64 text on one line so the header value has no line break. New credentials need a
        // new request.
        mEncodedAuth = Base64.encode(new String(mClientId + ":" + mClientSecret).getBytes(), Base64.NO_WRAP);
    }

    @Override
    public String getURI() {
        return AllServers.getHereAPIBaseURI() + "/webapps/auth/protocol/openidconnect/v1/tokenservice";
    }

    @Override
    public String getLoggingName() {
        return LOG_TAG;
    }

    @Override
    public ServiceRequest.RequestMethod getRequestMethod() {
        return ServiceRequest.RequestMethod.POST;
    }

    @Override
    public Map<String, String> getHeaderValues() {

        final Map<String, String> headerMap = new HashMap<String, String>();

        headerMap.put("Authorization", "Basic " + new String(mEncodedAuth));
        headerMap.put("Content-type", "application/x-www-form-urlencoded; charset=UTF-8");
        headerMap.put("User-Agent", AllServers.getUserAgent());

        return headerMap;
    }

    /**
     * Build the payload to send refresh token request to the Server
     *
     * @return The payload
     */
    @Override
    public String getPayloadAsString() {

        // The body is form-encoded to match the Content-type header, and the refresh token is
        // percent-encoded.
        final String payloadJson = String.format("grant_type=refresh_token&refresh_token=%s", Uri.encode(mRefreshToken));

        return payloadJson;
    }


    @Override
    public int getMaxRetries() {
        // A failed refresh is not resent by the network layer.
        return 0;
    }

    @Override
    public int getMaxNetworkTimeout() {
        // Same timeout as TokenRequest, and half of the 20000 used by AbstractJsonRequest.
        return 10000;
    }


    @Override
    public Request.Priority getPriority() {
        return Request.Priority.NORMAL;
    }
}
