/*
 * Builds a POST that sends card reader key material to the Here API card reader device keys
 * endpoint. getPayloadAsString pulls four values by tag from the EMVEncryptionKeysTransport given
 * to the constructor and places them in a JSON body.
 */
package com.paypal.merchant.sdk.internal.service.impl.hereapi;

import com.paypal.merchant.sdk.internal.SDKCore;
import com.paypal.merchant.sdk.internal.domain.EMVEncryptionKeysTransport;
import com.paypal.merchant.sdk.internal.service.AllServers;
import com.paypal.merchant.sdk.internal.service.ServiceRequest;
import com.paypal.merchant.sdk.internal.util.Logging;

import org.json.JSONException;
import org.json.JSONObject;

public class HereDeviceKeysRequest extends AbstractHereJsonRequest {

    private static final String LOG_TAG = HereDeviceKeysRequest.class.getSimpleName();

    private final String mEnvironment = SDKCore.getEMVConfigStage();

    private EMVEncryptionKeysTransport mKeysFromTerminal;

    /**
     * The transport is kept by reference, so changes made to it before getPayloadAsString runs
     * show up in the payload.
     */
    public HereDeviceKeysRequest(EMVEncryptionKeysTransport keysToSend) {
        mKeysFromTerminal = keysToSend;
    }

    @Override
    public String getURI() {
        String baseUri = AllServers.getHereAPIBaseURI();
        // The reader vendor and model are fixed in the path. String.format is given no arguments,
        // so the literal passes through unchanged.
        String moreURI = String.format("/webapps/hereapi/merchant/v1/cardReaderDevice/MIURA/M000/keys");
        return baseUri + moreURI;
    }

    @Override
    public String getLoggingName() {
        return LOG_TAG;
    }

    @Override
    public ServiceRequest.RequestMethod getRequestMethod() {
        return ServiceRequest.RequestMethod.POST;
    }

    @Override
    public String getPayloadAsString() {
        JSONObject createRequest = new JSONObject();

        try {
            // The init_KSN tag is sent under the initialKSN key, while the three certificate tags
            // keep their names. With org.json, put with a null value drops the key.
            createRequest.put("initialKSN", mKeysFromTerminal.getContentForTag("init_KSN"));
            createRequest.put("signedKeyLoadingCert", mKeysFromTerminal.getContentForTag("signedKeyLoadingCert"));
            createRequest.put("signedTerminalCert", mKeysFromTerminal.getContentForTag("signedTerminalCert"));
            createRequest.put("signedProductSigningCert", mKeysFromTerminal.getContentForTag("signedProductSigningCert"));

        } catch (JSONException e) {
            // The error is logged and the object built so far is still serialized, so the body may
            // lack later keys but is never null.
            Logging.e(LOG_TAG,"Exception while getPayloadAsString of HereDeviceKeysRequest. Exception: ",e);
        }

        String requestString = createRequest.toString();
        return requestString;
    }
}
