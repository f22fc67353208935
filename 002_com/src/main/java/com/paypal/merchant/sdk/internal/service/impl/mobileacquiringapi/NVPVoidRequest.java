package com.paypal.merchant.sdk.internal.service.impl.mobileacquiringapi;

import com.paypal.merchant.sdk.internal.SDKCore;
import com.paypal.merchant.sdk.internal.service.AllServers;
import com.paypal.merchant.sdk.internal.service.ServiceRequest;

import java.util.HashMap;
import java.util.Map;

/**
 * Represents the implementation of NVP Void's request (Marks the payment as void and the money is not captured).
 * The main data in NVP void request is the TransactionId for a payment to void. NVP void request is GET request.
 */
public class NVPVoidRequest extends AbstractJsonRequest {
    /**
     * The Constant LOG_TAG.
     */
    private static final String LOG_TAG = NVPVoidRequest.class.getSimpleName();

    /**
     * The TransactionId.
     */
    private String mTransactionId;

    /**
     * Instantiates a new NVP void request.
     *
     * @param transactionId
     *            the transaction id
     */
    public NVPVoidRequest(final String transactionId) {
        // getURI sends this value as AUTHORIZATIONID, so it must identify the authorization being
        // voided.
        this.mTransactionId = transactionId;
    }

    /* (non-Javadoc)
     * @see com.paypal.merchant.sdk.internal.service.ServiceRequest#getLoggingName()
     */
    @Override
    public String getLoggingName() {
        // return the name of the current class form the private field
        return LOG_TAG;
    }

    /* (non-Javadoc)
     * @see com.paypal.merchant.sdk.internal.service.ServiceRequest#getHeaderValues()
     * Returns the header values for the request source and user agent
     */
    @Override
    public Map<String, String> getHeaderValues() {
        // construct the hashmap object
        Map<String, String> headerMap = new HashMap<String, String>();

        //add the header parameters
        headerMap.put("X-PAYPAL-REQUEST-SOURCE", AllServers.getRequestSource());
        // These are the same two headers the refund request sends.
        headerMap.put("User-Agent", AllServers.getUserAgent());

        // return it
        return headerMap;
    }

    /* (non-Javadoc)
     * @see com.paypal.merchant.sdk.internal.service.ServiceRequest#getURI()
     */
    @Override
    public String getURI() {
        //transform the url for the current session
        String lBaseUrl = AllServers.Utils.transformUrlSession(AllServers.getUrlForApi("NVPVoid"));
        // construct the string builder to build the URL
        StringBuilder lUrlBuilder = new StringBuilder();
        //construct the URL
        lUrlBuilder.append(lBaseUrl)
                .append("?")
                .append("METHOD=")
                .append("DoVoid")
                .append("&")
                .append("VERSION=")
                .append("92.0")
                .append("&")
                .append("AUTHTOKEN=")
                .append(SDKCore.getCredentials().getToken())
                .append("&")
                .append("AUTHORIZATIONID=")
                .append(mTransactionId);
        //get the entire uri
        String lFullUrl = lUrlBuilder.toString();

        //return the url
        return lFullUrl;
    }

    /* (non-Javadoc)
     * @see com.paypal.merchant.sdk.internal.service.ServiceRequest#getRequestMethod()
     */
    @Override
    public ServiceRequest.RequestMethod getRequestMethod() {
        // Everything, including the auth token, goes in the query string:
        // base?METHOD=DoVoid&VERSION=92.0&AUTHTOKEN=<token>&AUTHORIZATIONID=<id>. This API version
        // differs from the refund's 82.0.
        return ServiceRequest.RequestMethod.GET;
    }

    /**
     * A GET carries no body, which matches getRequestMethod.
     */
    @Override
    public String getPayloadAsString() {
        //there is no payload for get request
        return null;
    }
}
