/*
 * Sends the card reader's EMV key material to the MerchantInitReader API. The constructor stores
 * an EMVEncryptionKeysTransport, and getPayloadAsString copies five tagged values out of it into a
 * flat JSON object. Each tag name is reused as its JSON key.
 */
package com.paypal.merchant.sdk.internal.service.impl.mobileacquiringapi;

import com.paypal.merchant.sdk.internal.domain.EMVEncryptionKeysTransport;
import com.paypal.merchant.sdk.internal.service.AllServers;
import com.paypal.merchant.sdk.internal.util.Logging;

import org.json.JSONException;
import org.json.JSONObject;

public class MerchantInitReaderRequest extends AbstractJsonRequest {
    private static final String LOG_TAG = MerchantInitReaderRequest.class.getSimpleName();
    private EMVEncryptionKeysTransport mKeysFromTerminal;

    /**
     * keys must not be null, because getPayloadAsString calls into it without a check.
     */
    public MerchantInitReaderRequest(EMVEncryptionKeysTransport keys) {
        mKeysFromTerminal = keys;
    }

    @Override
    public String getURI() {
        return AllServers.getUrlForApi("MerchantInitReader");
    }

    @Override
    public String getLoggingName() {
        return LOG_TAG;
    }

    @Override
    public String getPayloadAsString() {
        JSONObject createRequest = new JSONObject();

        try {
            // Each value is looked up by the same string used as its key; if a tag yields null,
            // org.json leaves that key out.
            createRequest.put("dukptChannel", mKeysFromTerminal.getContentForTag("dukptChannel"));
            createRequest.put("init_KSN", mKeysFromTerminal.getContentForTag("init_KSN"));
            createRequest.put("signedKeyLoadingCert", mKeysFromTerminal.getContentForTag("signedKeyLoadingCert"));
            createRequest.put("signedTerminalCert", mKeysFromTerminal.getContentForTag("signedTerminalCert"));
            createRequest.put("signedProductSigningCert", mKeysFromTerminal.getContentForTag("signedProductSigningCert"));
        } catch (JSONException e) {
            // Errors are only logged, so the body may lack the keys after the failing one.
            Logging.e(LOG_TAG, "JSONException in getPayloadAsString of MerchantInitReaderRequest. Exception: ", e);
        }

        String requestString = createRequest.toString();
        return requestString;
    }
}
