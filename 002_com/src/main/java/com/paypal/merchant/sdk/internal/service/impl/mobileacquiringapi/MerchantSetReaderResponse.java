/*
 * Parses the set-reader reply by keeping only its "status" field and flagging success or failure.
 */
package com.paypal.merchant.sdk.internal.service.impl.mobileacquiringapi;

import com.paypal.merchant.sdk.internal.service.ServiceNetworkResponse;

import org.json.JSONObject;

/**
 * Response parser for MerchantSetReaderAPI.
 */
public class MerchantSetReaderResponse extends AbstractJsonResponse {

    private static final String LOG_TAG = MerchantSetReaderResponse.class.getSimpleName();

    /**
     * Stays null until onSuccess runs, so it is null after a failure.
     */
    private String mStatus; // Returned status

    @Override
    public void onSuccess(JSONObject response) {
        // A missing status becomes "" instead of null.
        mStatus = response.optString("status", "");
        isSuccess = true;
    }

    @Override
    public void onFailure(ServiceNetworkResponse response) {
        isSuccess = false;
    }

    public String getStatus() {
        return mStatus;
    }
}
