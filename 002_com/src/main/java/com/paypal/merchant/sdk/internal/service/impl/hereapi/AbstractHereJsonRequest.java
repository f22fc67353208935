/*
 * Base for authenticated JSON requests: it builds bearer-token headers from the SDK's current
 * credentials and fixes shared transport settings of one retry, a timeout value of 20000, normal
 * priority and logging allowed. It records the time of construction so elapsed time can be
 * measured from when the request object was built. Subclasses add the URI, method, payload and
 * logging name, and may override any of these defaults.
 */
package com.paypal.merchant.sdk.internal.service.impl.hereapi;

import com.android.volley.Request;
import com.paypal.merchant.sdk.domain.credentials.Credentials;
import com.paypal.merchant.sdk.domain.credentials.HybridCredentials;
import com.paypal.merchant.sdk.internal.SDKCore;
import com.paypal.merchant.sdk.internal.service.AbstractRequest;
import com.paypal.merchant.sdk.internal.service.AllServers;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public abstract class AbstractHereJsonRequest extends AbstractRequest {
    private static final String LOG_TAG = AbstractHereJsonRequest.class.getSimpleName();

    /**
     * Start time is populated when this event is constructed
     */
    private Date mStartTime = null;

    /**
     * Default Constructor
     */
    public AbstractHereJsonRequest() {
        // The clock starts when the object is built, not when it is sent, so any waiting before
        // dispatch counts toward getTimeSinceRequestBegan.
        mStartTime = new Date();
    }

    @Override
    public Map<String, String> getHeaderValues() {
        // Hybrid credentials are unwrapped to their OAuth part, and the token of that part goes
        // into the header.
        Credentials candidate = SDKCore.getCredentials();
        if (candidate instanceof HybridCredentials) {
            candidate = ((HybridCredentials) candidate).getOAuthCredentials();
        }
        // Checked after unwrapping, so hybrid credentials without an OAuth part also throw here.
        if (candidate == null) {
            throw new NullPointerException("No current SDK credentials are available for API calls.");
        }
        HashMap<String, String> headerMap = new HashMap<String, String>();
        // A token "abc" gives the header value "Bearer abc".
        headerMap.put("Authorization", "Bearer " + candidate.getToken());
        headerMap.put("X-PAYPAL-REQUEST-SOURCE", AllServers.getRequestSource());
        return headerMap;
    }

    @Override
    public int getMaxRetries() {
        return 1;
    }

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

    @Override
    public Date getStartTime() {
        return mStartTime;
    }

    @Override
    public long getTimeSinceRequestBegan() {
        // Difference of Date.getTime values, so the result is in milliseconds since construction.
        return (new Date().getTime() - getStartTime().getTime());
    }
}
