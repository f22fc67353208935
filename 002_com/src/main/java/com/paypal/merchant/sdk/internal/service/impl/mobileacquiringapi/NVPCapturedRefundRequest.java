/*
 * Sets up a GET refund request for a captured payment by transaction id, adding the request-source
 * and user-agent headers. It supplies neither a URI nor a body.
 */
package com.paypal.merchant.sdk.internal.service.impl.mobileacquiringapi;

import com.paypal.merchant.sdk.internal.service.AllServers;
import com.paypal.merchant.sdk.internal.service.ServiceRequest;

import java.util.HashMap;
import java.util.Map;

/**
 * Request builder for refunding a captured payment.
 */
public class NVPCapturedRefundRequest extends AbstractJsonRequest {

    private static final String LOG_TAG = NVPCapturedRefundRequest.class.getSimpleName();

    /**
     * Set once in the constructor.
     */
    private String mTransactionId;

    public NVPCapturedRefundRequest(String transactionId) {
        mTransactionId = transactionId;
    }

    @Override
    public Map<String, String> getHeaderValues() {
        // The same two headers as the capture request.
        Map<String, String> headerMap = new HashMap<String, String>();
        headerMap.put("X-PAYPAL-REQUEST-SOURCE", AllServers.getRequestSource());
        headerMap.put("User-Agent", AllServers.getUserAgent());
        return headerMap;
    }

    @Override
    public String getURI() {
        return null;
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
