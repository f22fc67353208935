/*
 * Records whether a refund-eligibility call succeeded and whether the reply's status was ELIGIBLE;
 * onFailure clears both flags.
 */
package com.paypal.merchant.sdk.internal.service.impl.mobileacquiringapi;

import com.paypal.merchant.sdk.internal.service.ServiceNetworkResponse;

import org.json.JSONObject;

/**
 * Calls back handler methods to handle success or failure of a refund
 * eligibility call.
 */
public class MerchantCheckRefundEligibilityResponse extends AbstractJsonResponse {

    private Boolean isEligible = false;

    public Boolean getIsEligible() {
        return isEligible;
    }

    @Override
    public void onSuccess(JSONObject response) {
        String status = response.optString("status");
        // Only the exact, case-sensitive value ELIGIBLE counts; a missing status or any other
        // value gives false while the call still counts as a success.
        isEligible = status.equals("ELIGIBLE");
        isSuccess = true;
    }

    @Override
    public void onFailure(ServiceNetworkResponse networkResponse) {
        isSuccess = false;
        // Reset so a failed call never reports an earlier true.
        isEligible = false;
    }

}
