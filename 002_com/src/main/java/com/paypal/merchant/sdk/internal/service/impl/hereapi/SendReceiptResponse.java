/*
 * Records only whether the send-receipt call succeeded. The reply body is not read, so nothing
 * beyond isSuccess is kept.
 */
package com.paypal.merchant.sdk.internal.service.impl.hereapi;

import com.paypal.merchant.sdk.internal.service.ServiceNetworkResponse;

import org.json.JSONObject;

public class SendReceiptResponse extends AbstractHereJsonResponse {

    @Override
    public void onSuccess(JSONObject response) {
        isSuccess = true;
    }

    @Override
    public void onFailure(ServiceNetworkResponse response) {
        isSuccess = false;
    }
}
