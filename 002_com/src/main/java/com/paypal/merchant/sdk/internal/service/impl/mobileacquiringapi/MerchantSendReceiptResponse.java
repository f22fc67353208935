/*
 * Records only whether the send-receipt call succeeded. The response body is ignored, and
 * onSuccess and onFailure each just set isSuccess.
 */
package com.paypal.merchant.sdk.internal.service.impl.mobileacquiringapi;

import com.paypal.merchant.sdk.internal.service.ServiceNetworkResponse;

import org.json.JSONObject;

/**
 * Response Parser for MerchantSendReceipt
 */
public class MerchantSendReceiptResponse extends AbstractJsonResponse {
    @Override
    public void onSuccess(final JSONObject response) {
        isSuccess = true;
    }

    @Override
    public void onFailure(final ServiceNetworkResponse networkResponse) {
        isSuccess = false;
    }
}
