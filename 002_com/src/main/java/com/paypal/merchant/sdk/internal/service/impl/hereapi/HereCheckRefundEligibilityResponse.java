/*
 * Turns a refund eligibility reply into a flag that is true only when the status field is exactly
 * ELIGIBLE.
 */
package com.paypal.merchant.sdk.internal.service.impl.hereapi;

import com.paypal.merchant.sdk.internal.service.ServiceNetworkResponse;

import org.json.JSONObject;

/**
 * Represents the response for refund eligibility call. Holds success & errors(if any).
 */
public class HereCheckRefundEligibilityResponse extends AbstractHereJsonResponse {

    private Boolean isEligible;

    public HereCheckRefundEligibilityResponse(){
        // Starts false, so reading it before any callback reports not eligible.
        isEligible = false;
    }

    public Boolean getIsEligible() {
        return isEligible;
    }

    @Override
    public void onSuccess(JSONObject jsonResponse) {
        // optString yields an empty string for a missing status, so equals cannot hit null. Any
        // other value, including a differently cased ELIGIBLE, gives false.
        String status = jsonResponse.optString("status");
        isEligible = status.equals("ELIGIBLE");
        isSuccess = true;
    }

    @Override
    public void onFailure(ServiceNetworkResponse rawResponse) {
        isSuccess = false;
        isEligible = false;
    }
}
