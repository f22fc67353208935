/*
 * Records the outcome of a logo upload as a MerchantLogo holding "Success" or "Failure". The reply
 * body itself is not read.
 */
package com.paypal.merchant.sdk.internal.service.impl.hereapi;

import com.paypal.merchant.sdk.domain.MerchantLogo;
import com.paypal.merchant.sdk.internal.MerchantLogoImpl;
import com.paypal.merchant.sdk.internal.service.ServiceNetworkResponse;

import org.json.JSONObject;

public class SetMerchantLogoResponse extends AbstractHereJsonResponse {

    /**
     * Null until either callback runs; each callback replaces it.
     */
    private MerchantLogo mMerchantLogo;

    @Override
    public void onSuccess(JSONObject response) {
        mMerchantLogo = new MerchantLogoImpl("Success");
        isSuccess = true;
    }

    @Override
    public void onFailure(ServiceNetworkResponse networkResponse) {
        isSuccess = false;
        mMerchantLogo = new MerchantLogoImpl("Failure");
    }

    public MerchantLogo getMerchantLogo() {
        return mMerchantLogo;
    }
}
