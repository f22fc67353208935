/*
 * Records only whether the preferences update worked. isSuccess becomes true on the success
 * callback and false on failure, and the reply body is never read.
 */
package com.paypal.merchant.sdk.internal.service.impl.hereapi;

import com.paypal.merchant.sdk.internal.service.ServiceNetworkResponse;

import org.json.JSONObject;

/**
 * Response for the Set call for SDK/Here system
 */
public class SetMerchantPreferencesResponse extends AbstractHereJsonResponse {

    private static final String LOG_TAG = SetMerchantPreferencesResponse.class.getSimpleName();


    @Override
    public void onSuccess(final JSONObject jsonResponse) {
        this.isSuccess = true;
    }

    @Override
    public void onFailure(final ServiceNetworkResponse networkResponse) {
        this.isSuccess = false;
    }
}
