/*
 * Builds a POST that refunds a completed sale, identified by its transaction ID, for a given
 * amount. getURI places the ID into the OAuth-transformed refund path. getPayloadAsString sends
 * the amount, the default currency and a non-platform flag.
 */
package com.paypal.merchant.sdk.internal.service.impl.hereapi;

import com.paypal.merchant.sdk.internal.SDKCore;
import com.paypal.merchant.sdk.internal.service.AllServers;
import com.paypal.merchant.sdk.internal.service.ServiceRequest;
import com.paypal.merchant.sdk.internal.util.Logging;

import java.math.BigDecimal;

import org.json.JSONException;
import org.json.JSONObject;

public class RefundRequest extends AbstractHereJsonRequest {

    private static final String LOG_TAG = RefundRequest.class.getSimpleName();

    private String mTransactionId;

    private BigDecimal mRefundAmount;

    public RefundRequest(String transactionId, BigDecimal refundAmount) {
        mRefundAmount = refundAmount;
        mTransactionId = transactionId;
    }

    @Override
    public String getURI() {
        String baseUrl = AllServers.Utils.transformUrlOAuth(AllServers.getHereAPIBaseURI());
        // For ID "XYZ" the result is <transformed base>/v1/payments/sale/XYZ/refund.
        return String.format(baseUrl + "/v1/payments/sale/%s/refund", mTransactionId);
    }

    @Override
    public ServiceRequest.RequestMethod getRequestMethod() {
        return ServiceRequest.RequestMethod.POST;
    }

    @Override
    public String getLoggingName() {
        return LOG_TAG;
    }

    @Override
    public String getPayloadAsString() {
        JSONObject jsonRefundPayload = new JSONObject();
        try {
            JSONObject amount = new JSONObject();
            // The refund amount is sent via BigDecimal.toString(), so its scale is kept; 5.00 goes
            // out as "5.00".
            amount.put("total", mRefundAmount.toString());
            amount.put("currency", SDKCore.getDefaultCurrency());
            jsonRefundPayload.put("amount", amount);
            // Sent as the string "yes", not a boolean, in every refund payload.
            jsonRefundPayload.put("is_non_platform_transaction", "yes");
            return jsonRefundPayload.toString();

        } catch (JSONException e) {
            Logging.e(LOG_TAG,
                    "Exception while creating payload for refund request. Exception: ", e);
        }
        // Null is returned only when building the JSON throws.
        return null;
    }
}
