/*
 * Marks a delete call as successful on any success callback without reading the body, and as
 * failed on any failure.
 */
package com.paypal.merchant.sdk.internal.service.impl.hereapi;

import com.paypal.merchant.sdk.internal.service.ServiceNetworkResponse;

import org.json.JSONObject;

public class HereInvoiceDeleteResponse extends AbstractHereJsonResponse {

    @Override
    public void onSuccess(JSONObject response) {
        isSuccess = true;
    }

    @Override
    public void onFailure(ServiceNetworkResponse networkResponse) {
        isSuccess = false;
    }
}
