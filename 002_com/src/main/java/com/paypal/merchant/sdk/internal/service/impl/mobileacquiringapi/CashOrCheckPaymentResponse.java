package com.paypal.merchant.sdk.internal.service.impl.mobileacquiringapi;

import com.paypal.merchant.sdk.internal.service.ServiceNetworkResponse;

import org.json.JSONObject;

/**
 * This class implements the onSuccess() and onFailure() methods of AbstractJsonResponse
 * for cash or check payment.
 */
public class CashOrCheckPaymentResponse extends AbstractJsonResponse {
    @Override
    public void onSuccess(JSONObject response) {
        isSuccess = true;
    }

    @Override
    public void onFailure(ServiceNetworkResponse response) {
        isSuccess = false;
    }
}
