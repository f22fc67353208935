package com.paypal.merchant.sdk.internal.service.impl.mobileacquiringapi;

import com.paypal.merchant.sdk.internal.service.ServiceNetworkResponse;
import com.paypal.merchant.sdk.internal.service.impl.AbstractNVPResponse;

import org.json.JSONObject;

/**
 * Represents the implementation of NVP Captured Refund's response (Refunds the captured payment).
 */
public class NVPCapturedRefundResponse extends AbstractNVPResponse {

    /**
     * The mId.
     */
    private String mId;

    /* (non-Javadoc)
     * @see com.paypal.merchant.sdk.internal.service.impl.AbstractNVPResponse#onSuccess(org.json.JSONObject)
     */
    @Override
    public void onSuccess(JSONObject result) {
    }

    /* (non-Javadoc)
     * @see com.paypal.merchant.sdk.internal.service.impl.AbstractNVPResponse#onFailure(com.paypal.merchant.sdk.internal.service.ServiceNetworkResponse)
     */
    @Override
    public void onFailure(ServiceNetworkResponse res) {
    }

    /**
     * Retrieves the id.
     *
     * @return the mId
     */
    public String getId() {
        // Neither callback assigns mId, and it is private to this class, so this getter always
        // returns null.
        return mId;
    }
}
