/*
 * Ignores the body and reports the delete outcome as a MerchantLogoImpl holding "Success" or
 * "Failure", alongside isSuccess.
 */
package com.paypal.merchant.sdk.internal.service.impl.hereapi;

import com.paypal.merchant.sdk.domain.MerchantLogo;
import com.paypal.merchant.sdk.internal.MerchantLogoImpl;
import com.paypal.merchant.sdk.internal.service.ServiceNetworkResponse;

import org.json.JSONObject;

/**
 * POJO class to store response after calling PayPal Here
 * Mobile Server to delete merchant logo.
 */
public class DeleteMerchantLogoResponse extends AbstractHereJsonResponse {

    /**
     * Stays null if neither callback runs, as on the inherited JSON parse-error path.
     */
    private MerchantLogo mMerchantLogo;

    @Override
    public void onSuccess(JSONObject response) {

        // The body is not read; reaching onSuccess alone marks the delete as done.
        mMerchantLogo = new MerchantLogoImpl("Success");
        isSuccess = true;
    }

    @Override
    public void onFailure(ServiceNetworkResponse networkResponse) {
        mMerchantLogo = new MerchantLogoImpl("Failure");
        isSuccess = false;
    }

    public MerchantLogo getMerchantLogo() {
        return mMerchantLogo;
    }

}
