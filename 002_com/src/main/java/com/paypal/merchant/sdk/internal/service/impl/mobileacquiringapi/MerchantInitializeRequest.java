/*
 * Builds the MerchantInitialize request body: a swiper object whose status is
 * CardReaderInfo.Status.SWIPER_OUT, plus a fingerprint string.
 */
package com.paypal.merchant.sdk.internal.service.impl.mobileacquiringapi;

import com.paypal.merchant.sdk.internal.domain.CardReaderInfo;
import com.paypal.merchant.sdk.internal.service.AllServers;
import com.paypal.merchant.sdk.internal.util.Logging;

import org.json.JSONException;
import org.json.JSONObject;

public class MerchantInitializeRequest extends AbstractJsonRequest {

    private static final String LOG_TAG = MerchantInitializeRequest.class.getSimpleName();

    /**
     * Static, so one fingerprint value is shared by all instances and sent in every request body.
     */
    private static String mFingerprint = "";

    public MerchantInitializeRequest() {
    }

    @Override
    public String getURI() {
        return AllServers.getUrlForApi("MerchantInitialize");
    }

    @Override
    public String getLoggingName() {
        return LOG_TAG;
    }

    @Override
    public String getPayloadAsString() {
        JSONObject jsonRequest = new JSONObject();
        try {
            JSONObject swiper = new JSONObject();
            // The swiper status is fixed here; no constructor argument changes it.
            swiper.put("status", CardReaderInfo.Status.SWIPER_OUT);
            jsonRequest.put("swiper", swiper);
            jsonRequest.put("fingerprint", mFingerprint);
        } catch (JSONException je) {
            // A failure is only logged, and the partly filled object is still serialised.
            Logging.e(LOG_TAG, "Exception in getPayloadAsString of MerchantInitializeRequest. Exception: ", je);
        }

        return jsonRequest.toString();
    }
}
