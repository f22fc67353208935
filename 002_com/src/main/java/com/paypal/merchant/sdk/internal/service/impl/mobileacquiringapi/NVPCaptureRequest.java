/*
 * Builds a capture request for an earlier authorization as a GET, with every parameter in the URL
 * query string and no body. getURI assembles the query at call time from the session-transformed
 * base URL, the current credential token and the stored transaction id, amount and final-capture
 * flag. getHeaderValues adds the request-source and user-agent headers.
 */
package com.paypal.merchant.sdk.internal.service.impl.mobileacquiringapi;

import com.paypal.merchant.sdk.internal.SDKCore;
import com.paypal.merchant.sdk.internal.service.AllServers;
import com.paypal.merchant.sdk.internal.service.ServiceRequest;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

/**
 * Request builder for the NVP Capture API.
 */
public class NVPCaptureRequest extends AbstractJsonRequest {

    private static final String LOG_TAG = NVPCaptureRequest.class.getSimpleName();

    private BigDecimal mAmount;
    private String mTransactionId;
    /**
     * Selects "Complete" or "NotComplete" for COMPLETETYPE.
     */
    private boolean mIsFinalCapture;

    public NVPCaptureRequest(String transactionId, BigDecimal amount, boolean isFinalCapture) {
        mTransactionId = transactionId;
        mAmount = amount;
        mIsFinalCapture = isFinalCapture;
    }

    @Override
    public Map<String, String> getHeaderValues() {
        Map<String, String> headerMap = new HashMap<String, String>();
        // These two headers are the only ones this request sets.
        headerMap.put("X-PAYPAL-REQUEST-SOURCE", AllServers.getRequestSource());
        headerMap.put("User-Agent", AllServers.getUserAgent());
        return headerMap;
    }

    @Override
    public String getLoggingName() {
        return LOG_TAG;
    }

    @Override
    public String getURI() {
        String url = AllServers.Utils.transformUrlSession(AllServers.getUrlForApi("NVPCapture"));
        StringBuilder builder = new StringBuilder();
        // Values are appended without URL encoding; the transaction id is sent as AUTHORIZATIONID
        // and the amount as BigDecimal text, e.g. 25.00 gives "AMT=25.00".
        builder.append(url)
                .append("?")
                .append("METHOD=")
                .append("DoCapture")
                .append("&")
                .append("VERSION=")
                .append("92.0")
                .append("&")
                .append("AUTHTOKEN=")
                .append(SDKCore.getCredentials().getToken())
                .append("&")
                .append("AUTHORIZATIONID=")
                .append(mTransactionId)
                .append("&")
                .append("AMT=")
                .append(mAmount)
                .append("&")
                .append("COMPLETETYPE=")
                .append(mIsFinalCapture ? "Complete" : "NotComplete");
        return builder.toString();
    }

    @Override
    public ServiceRequest.RequestMethod getRequestMethod() {
        // GET matches the design of carrying everything in the query string.
        return ServiceRequest.RequestMethod.GET;
    }

    @Override
    public String getPayloadAsString() {
        // No body is sent; all data is in the URI.
        return null;
    }
}
