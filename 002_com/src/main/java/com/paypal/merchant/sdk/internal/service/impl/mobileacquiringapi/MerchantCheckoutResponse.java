/*
 * Records only whether the checkout call succeeded; the success body is never read.
 */
package com.paypal.merchant.sdk.internal.service.impl.mobileacquiringapi;

import com.paypal.merchant.sdk.internal.service.ServiceNetworkResponse;

import org.json.JSONObject;

public class MerchantCheckoutResponse extends AbstractJsonResponse {

    @Override
    public void onSuccess(JSONObject result) {
        this.isSuccess = true;
    }

    @Override
    public void onFailure(ServiceNetworkResponse response) {
        this.isSuccess = false;
    }
}
