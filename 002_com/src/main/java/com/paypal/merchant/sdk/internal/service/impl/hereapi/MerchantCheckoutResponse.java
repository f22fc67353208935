/*
 * Records the outcome of a check-out. Any successful reply counts as success without its body
 * being read, and a failure stores a ServiceError holding the raw response text.
 */
package com.paypal.merchant.sdk.internal.service.impl.hereapi;

import com.paypal.merchant.sdk.internal.exception.ServiceError;
import com.paypal.merchant.sdk.internal.service.ServiceNetworkResponse;

import org.json.JSONObject;

/**
 * A response object to check out of PayPal.
 *
 */
public class MerchantCheckoutResponse extends AbstractHereJsonResponse {


    public MerchantCheckoutResponse() {
        // NOOP
    }

    @Override
    public void onSuccess(JSONObject response) {
        // The response JSON is ignored; only reaching onSuccess matters.
        isSuccess = true;
    }

    @Override
    public void onFailure(ServiceNetworkResponse networkResponse) {
        isSuccess = false;
        addError(new ServiceError("-1", "Error with MerchantCheckInResponse.", new String(networkResponse.data)));
    }

}
