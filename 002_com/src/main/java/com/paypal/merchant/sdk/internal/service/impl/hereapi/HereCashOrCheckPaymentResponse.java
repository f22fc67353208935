/*
 * Records only whether a cash or check payment call succeeded. The reply body is ignored, and
 * isSuccess is the only state set.
 */
package com.paypal.merchant.sdk.internal.service.impl.hereapi;

import com.paypal.merchant.sdk.internal.service.ServiceNetworkResponse;

import org.json.JSONObject;

public class HereCashOrCheckPaymentResponse extends AbstractHereJsonResponse {

    @Override
    public void onSuccess(JSONObject jsonResponse) {
        isSuccess = true;
    }

    @Override
    public void onFailure(ServiceNetworkResponse rawResponse) {
        isSuccess = false;
    }
}
