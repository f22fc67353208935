/*
 * Base for JSON POST calls to the mobile acquiring API. The constructor captures the SDK
 * credentials and a start time once. getHeaderValues later reads the device token from that
 * captured Credentials object. Subclasses add the URI and payload, while this class fixes one
 * retry, a timeout of 20000 and normal priority.
 */
package com.paypal.merchant.sdk.internal.service.impl.mobileacquiringapi;

import com.android.volley.Request;
import com.paypal.merchant.sdk.domain.credentials.Credentials;
import com.paypal.merchant.sdk.internal.SDKCore;
import com.paypal.merchant.sdk.internal.service.AbstractRequest;
import com.paypal.merchant.sdk.internal.service.AllServers;
import com.paypal.merchant.sdk.internal.service.ServiceRequest;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * A JSON basic "POST" Request.
 */
public abstract class AbstractJsonRequest extends AbstractRequest {

    /**
     * Set once in the constructor from SDKCore. getHeaderValues calls getToken on it, so it must
     * be non-null by the time headers are built.
     */
    private Credentials mCredentials;

    /**
     * Constructor.
     */
    public AbstractJsonRequest() {

        this.mCredentials = SDKCore.getCredentials();
        this.mStartTime = new Date();
    }

    @Override
    public ServiceRequest.RequestMethod getRequestMethod() {
        return ServiceRequest.RequestMethod.POST;
    }

    @Override
    public Map<String, String> getHeaderValues() {

        final Map<String, String> headerMap = new HashMap<String, String>();

        headerMap.put("X-PAYPAL-DEVICE-AUTH-TOKEN", mCredentials.getToken());
        headerMap.put("X-PAYPAL-REQUEST-DATA-FORMAT", "JSON");
        headerMap.put("X-PAYPAL-RESPONSE-DATA-FORMAT", "JSON");

        headerMap.put("X-PAYPAL-APPLICATION-ID", SDKCore.getAppID());
        headerMap.put("X-PAYPAL-REQUEST-SOURCE", AllServers.getRequestSource());
        headerMap.put("X-PAYPAL-DEVICE-IPADDRESS", "127.0.0.1");
        headerMap.put("User-Agent", AllServers.getUserAgent());
        // CLIENT-AUTH is added only when SDKCore reports a non-live server. Requests to the live
        // server carry no such header.
        if ( ! SDKCore.isLiveServer()) {
            headerMap.put("CLIENT-AUTH", "No Cert");// For non-live servers, skip sending a client cert.

        }

        return headerMap;

    }

    @Override
    public int getMaxRetries() {
        // One retry is allowed here, while the Here token requests allow none.
        return 1;
    }

    /**
     * @return Boolean true if logging is allowed
     */
    @Override
    public Boolean loggingAllowed() {
        return true;
    }

    @Override
    public String getCustomLoggingPayload() {
        return null;
    }

    @Override
    public int getMaxNetworkTimeout() {

        return 20000;
    }


    @Override
    public Request.Priority getPriority() {
        return Request.Priority.NORMAL;
    }
}
