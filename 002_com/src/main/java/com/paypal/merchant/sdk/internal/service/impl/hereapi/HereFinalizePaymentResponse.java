/*
 * Keeps the transactionNumber from a finalize payment reply along with the success flag.
 */
package com.paypal.merchant.sdk.internal.service.impl.hereapi;

import com.paypal.merchant.sdk.internal.service.ServiceNetworkResponse;

import org.json.JSONObject;

/**
 * Represents the response for finalize payment call. Holds success & errors(if any).
 */
public class HereFinalizePaymentResponse extends AbstractHereJsonResponse {

    /**
     * Empty by default, and optString never returns null, so getTxNum never returns null.
     */
    private String mTxNum = "";

    @Override
    public void onSuccess(JSONObject jsonResponse) {
        mTxNum = jsonResponse.optString("transactionNumber");
        isSuccess = true;
    }

    @Override
    public void onFailure(ServiceNetworkResponse rawResponse) {
        isSuccess = false;
    }

    public String getTxNum() {
        return mTxNum;
    }
}
