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
 * Request for the get token call for SDK/Here system
 */

public class TokenRequest extends AbstractRequest {

    private static final String LOG_TAG = TokenRequest.class.getSimpleName();
    private String mClientId, mClientSecret, mTemporaryAccessCode;
    private byte[] mEncodedAuth;

    /**
     * To create a TokenRequest from the client credentials and the temporary access code.
     */
    public TokenRequest(String ClientId, String ClientSecret, String TemporaryAccessCode) {

        mClientId = ClientId;
        mClientSecret = ClientSecret;
        mTemporaryAccessCode = TemporaryAccessCode;
        // The Basic credential is computed once, from "clientId:clientSecret". NO_WRAP keeps the
        // Base64 on a single line, which an HTTP header value needs.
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
     * Build the payload to send token request to the Server
     *
     * @return The payload
     */
    @Override
    public String getPayloadAsString() {

        // Uses the authorization_code grant with the temporary access code. The body is
        // form-encoded to match the Content-type header, and the code is percent-encoded.
        final String payloadJson = String.format("grant_type=authorization_code&code=%s", Uri.encode(mTemporaryAccessCode));

        return payloadJson;
    }


    @Override
    public int getMaxRetries() {
        // The code exchange is not retried by the network layer.
        return 0;
    }

    @Override
    public int getMaxNetworkTimeout() {

        // Same timeout as TokenRefreshRequest, and half of the 20000 used by AbstractJsonRequest.
        return 10000;
    }


    @Override
    public Request.Priority getPriority() {
        return Request.Priority.NORMAL;
    }
}
