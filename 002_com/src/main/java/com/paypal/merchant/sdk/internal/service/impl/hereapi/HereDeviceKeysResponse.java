/*
 * Wraps the whole successful reply in an EMVEncryptionKeysTransport, which getFinalEncryptionKeys
 * returns. The transport stays null if only onFailure ran.
 */
package com.paypal.merchant.sdk.internal.service.impl.hereapi;

import com.paypal.merchant.sdk.internal.domain.EMVEncryptionKeysTransport;
import com.paypal.merchant.sdk.internal.service.ServiceNetworkResponse;

import org.json.JSONObject;

public class HereDeviceKeysResponse extends AbstractHereJsonResponse {

    private EMVEncryptionKeysTransport mNetworkKeys;

    @Override
    public void onSuccess(JSONObject jsonResponse) {
        // The full JSON body is passed as is to the transport constructor.
        mNetworkKeys = new EMVEncryptionKeysTransport(jsonResponse);
        isSuccess = true;
    }

    @Override
    public void onFailure(ServiceNetworkResponse rawResponse) {
        isSuccess = false;
    }

    public EMVEncryptionKeysTransport getFinalEncryptionKeys() {
        return mNetworkKeys;
    }
}
