/*
 * Reads the refund result. A required id becomes the refund ID returned by
 * getTransactionIdForRefund, and a missing id marks the call failed.
 */
package com.paypal.merchant.sdk.internal.service.impl.hereapi;

import com.paypal.merchant.sdk.internal.service.ServiceNetworkResponse;
import com.paypal.merchant.sdk.internal.util.Logging;

import org.json.JSONException;
import org.json.JSONObject;

public class RefundResponse extends AbstractHereJsonResponse {

    private static final String LOG_TAG = RefundResponse.class.getSimpleName();

    private String mRefundId;

    @Override
    public void onSuccess(JSONObject response) {
        try {
            mRefundId = response.getString("id");
            response.optString("state");
            isSuccess = true;
        } catch (JSONException ex) {
            isSuccess = false;
            Logging.e(LOG_TAG,
                    "Exception while parsing JSON success response from Here RefundRequest. " +
                            "Exception: ",
                    ex);
        }
    }

    @Override
    public void onFailure(ServiceNetworkResponse networkResponse) {
        // mRefundId is left as is, so it stays null unless a prior success set it.
        isSuccess = false;
    }

    public String getTransactionIdForRefund() {
        return mRefundId;
    }
}
