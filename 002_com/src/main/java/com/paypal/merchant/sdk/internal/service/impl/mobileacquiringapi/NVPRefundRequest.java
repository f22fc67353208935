package com.paypal.merchant.sdk.internal.service.impl.mobileacquiringapi;

import com.paypal.merchant.sdk.domain.credentials.Credentials;
import com.paypal.merchant.sdk.internal.SDKCore;
import com.paypal.merchant.sdk.internal.service.AllServers;
import com.paypal.merchant.sdk.internal.service.ServiceRequest;
import com.paypal.merchant.sdk.internal.service.impl.hereapi.AbstractHereJsonRequest;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

/**
 * Represents the implementation of NVP Refund's request (Refunds the captured payment).
 * The main data in NVP refund request are: TransactionId for a payment to refund; Total refund amount; Refund type ("Full" when no amount is given).
 * Amount is optional (if has no amount specified the full amount of the captured payment is refunded).
 * NVP refund request is GET request.
 */
public class NVPRefundRequest extends AbstractHereJsonRequest {
    /**
     * The Constant LOG_TAG.
     */
    private static final String LOG_TAG = NVPRefundRequest.class.getSimpleName();

    /**
     * The TransactionId.
     */
    private String mTransactionId = null;

    /**
     * The amount to refund or null if full refund.
     */
    private BigDecimal mAmountOrNull = null;

    /**
     * Whether it is full.
     *
     * @var true if full
     */
    private boolean mIsFull = false;

    /**
     * Instantiates a new NVP refund request.
     *
     * @param theTransactionIdToRefund the transaction id to refund
     * @param theAmountOrNull the amount to refund or null if full refund.
     */
    public NVPRefundRequest(final String theTransactionIdToRefund, final BigDecimal theAmountOrNull) {
        // A null amount means a full refund. For example, null sends REFUNDTYPE=Full with no AMT,
        // and 12.50 sends REFUNDTYPE=Partial&AMT=12.50 plus CURRENCYCODE.
        mIsFull = ((null == theAmountOrNull)?true:false);
        mAmountOrNull = theAmountOrNull;
        mTransactionId = theTransactionIdToRefund;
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
        // These are the same two headers the void request sends.
        headerMap.put("User-Agent", AllServers.getUserAgent());

        // return it
        return headerMap;
    }

    /* (non-Javadoc)
     * @see com.paypal.merchant.sdk.internal.service.ServiceRequest#getMaxNetworkTimeout()
     */
    @Override
    public int getMaxNetworkTimeout() {
        // network timeout in milliseconds
        return 60000;
    }

    /* (non-Javadoc)
     * @see com.paypal.merchant.sdk.internal.service.ServiceRequest#getURI()
     */
    @Override
    public String getURI() {
        // get the URL transformed for the current session
        final String lBaseUrl = AllServers.Utils.transformUrlSession(AllServers.getUrlForApi("NVPRefund"));

        // The query string carries every parameter, including the auth token, because this is a
        // GET with no payload. The result looks like
        // base?METHOD=RefundTransaction&VERSION=82.0&AUTHTOKEN=<token>&REFUNDTYPE=Full&TRANSACTIONID=<id>.
        final StringBuilder lUrlBuilder = new StringBuilder();
        lUrlBuilder.append(lBaseUrl);
        lUrlBuilder.append("?");
        lUrlBuilder.append("METHOD=");
        lUrlBuilder.append("RefundTransaction");
        lUrlBuilder.append("&");
        lUrlBuilder.append("VERSION=");
        lUrlBuilder.append("82.0");

        // fetch the valid credentials
        Credentials lCredentials = SDKCore.getCredentials();
        lUrlBuilder.append("&");
        lUrlBuilder.append("AUTHTOKEN=");
        lUrlBuilder.append(lCredentials.getToken());

        lUrlBuilder.append("&");
        lUrlBuilder.append("REFUNDTYPE=");
        lUrlBuilder.append(mIsFull ? "Full" : "Partial");

        lUrlBuilder.append("&");
        lUrlBuilder.append("TRANSACTIONID=");
        lUrlBuilder.append(mTransactionId);

        // BigDecimal.equals also compares scale, so only a zero with scale 0 leaves out AMT. A
        // value of 0.00 is still sent as AMT=0.00.
        if (null != mAmountOrNull && !mAmountOrNull.equals(BigDecimal.ZERO)) {
            lUrlBuilder.append("&");
            lUrlBuilder.append("AMT=");
            // BigDecimal.toString gives plain digits such as 12.50 for amounts with a normal
            // scale. A negative scale would print in exponent form, for example 1E+2.
            lUrlBuilder.append(mAmountOrNull.toString());

            lUrlBuilder.append("&");
            lUrlBuilder.append("CURRENCYCODE=");
            // The currency is the SDK default, not one carried with the payment. The amount is
            // therefore read in the default currency.
            lUrlBuilder.append(SDKCore.getDefaultCurrency().getCurrencyCode());
        }

        final String lFullUrl = lUrlBuilder.toString();

        return lFullUrl;
    }

    /* (non-Javadoc)
     * @see com.paypal.merchant.sdk.internal.service.ServiceRequest#getRequestMethod()
     */
    @Override
    public ServiceRequest.RequestMethod getRequestMethod() {
        // GET matches getPayloadAsString returning null. All data travels in the query string
        // built by getURI.
        return ServiceRequest.RequestMethod.GET;
    }

    /**
     * There is no payload for this GET request.
     *
     * @return null
     * @see com.paypal.merchant.sdk.internal.service.ServiceRequest
     * #getPayloadAsString()
     */
    @Override
    public String getPayloadAsString() {
        return null;
    }
}
