/*
 * Builds a POST that voids an earlier authorization, identified by its transaction ID, for a given
 * total. getURI puts the ID into the void endpoint path. getPayloadAsString sends the amount in
 * the SDK's default currency.
 */
package com.paypal.merchant.sdk.internal.service.impl.hereapi;

import com.paypal.merchant.sdk.internal.SDKCore;
import com.paypal.merchant.sdk.internal.service.AllServers;
import com.paypal.merchant.sdk.internal.service.ServiceRequest;
import com.paypal.merchant.sdk.internal.util.Logging;

import java.math.BigDecimal;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The service call to denote void Transactions
 */
public class HereVoidRequest extends AbstractHereJsonRequest {

    private static final String LOG_TAG = HereVoidRequest.class.getSimpleName();

    private String mTransactionId;

    private BigDecimal mTotal;

    public HereVoidRequest(String transactionId, BigDecimal total) {
        mTransactionId = transactionId;
        mTotal = total;
    }

    @Override
    public String getURI() {
        // The base URI goes through the OAuth URL transform before the versioned payments path is
        // appended.
        String url = AllServers.Utils.transformUrlOAuth(AllServers.getHereAPIBaseURI());
        // For transaction ID "ABC" this gives <transformed
        // base>/v1/payments/authorization/ABC/void.
        return String.format(url + "/v1/payments/authorization/%s/void", mTransactionId);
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
    public String getPayloadAsString() {
        try {
            JSONObject request = new JSONObject();
            JSONObject amount = new JSONObject();
            // The total is sent via BigDecimal.toString(), so 10.50 stays "10.50". Currency is the
            // ISO code of the default currency.
            amount.put("total", mTotal.toString());
            amount.put("currency", SDKCore.getDefaultCurrency().getCurrencyCode());
            request.put("amount", amount);

            return request.toString();
        } catch (JSONException e) {
            Logging.e(LOG_TAG, "Exception while creating the json request. Exception:  ", e);
        }
        // Null is returned only when building the JSON throws.
        return null;
    }
}
