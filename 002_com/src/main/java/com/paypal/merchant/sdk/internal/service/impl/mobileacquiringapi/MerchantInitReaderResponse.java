/*
 * Wraps the whole MerchantInitReader reply in an EMVEncryptionKeysTransport, exposed through
 * getFinalEncryptionKeys. The getter returns null until onSuccess has run, including after
 * onFailure.
 */
package com.paypal.merchant.sdk.internal.service.impl.mobileacquiringapi;

import com.paypal.merchant.sdk.internal.domain.EMVEncryptionKeysTransport;
import com.paypal.merchant.sdk.internal.service.ServiceNetworkResponse;

import org.json.JSONObject;

public class MerchantInitReaderResponse extends AbstractJsonResponse {

    private EMVEncryptionKeysTransport mNetworkKeys;

    @Override
    public void onSuccess(JSONObject jsonEntity) {
        // The entire reply object is handed over, not a sub-field.
        mNetworkKeys = new EMVEncryptionKeysTransport(jsonEntity);
        this.isSuccess = true;
    }

    @Override
    public void onFailure(ServiceNetworkResponse networkResponse) {
        this.isSuccess = false;
    }

    public EMVEncryptionKeysTransport getFinalEncryptionKeys() {
        return mNetworkKeys;
    }
}
