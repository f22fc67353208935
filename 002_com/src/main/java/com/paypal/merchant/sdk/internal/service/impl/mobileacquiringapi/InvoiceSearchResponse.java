package com.paypal.merchant.sdk.internal.service.impl.mobileacquiringapi;

import com.paypal.merchant.sdk.internal.service.ServiceNetworkResponse;

import org.json.JSONObject;

/**
 * Calls back handler methods to handle success or failure of a search Invoice
 * call.
 */
public class InvoiceSearchResponse extends AbstractJsonResponse {

    @Override
    public void onSuccess(JSONObject response) {
        // The body is ignored. Any successful reply counts as success and no results are kept.
        isSuccess = true;
    }

    @Override
    public void onFailure(ServiceNetworkResponse networkResponse) {
        isSuccess = false;
    }
}
