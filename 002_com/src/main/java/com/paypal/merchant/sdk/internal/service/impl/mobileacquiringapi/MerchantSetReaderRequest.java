/*
 * Builds the JSON body for the set-reader call, wrapping the card reader's status, serial, batch
 * and family in a "swiper" object. With no reader info the body is an empty object, and a
 * JSONException is logged and the partly filled object is still returned.
 */
package com.paypal.merchant.sdk.internal.service.impl.mobileacquiringapi;

import com.paypal.merchant.sdk.internal.domain.CardReaderInfo;
import com.paypal.merchant.sdk.internal.service.AllServers;
import com.paypal.merchant.sdk.internal.util.Logging;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Request builder for MerchantSetReaderAPI.
 */
public class MerchantSetReaderRequest extends AbstractJsonRequest {
    private static final String LOG_TAG = MerchantSetReaderRequest.class.getSimpleName();

    /**
     * May be null, in which case no "swiper" key is written.
     */
    private CardReaderInfo mCardReaderInfo; // Info of the card reader for which we need to set the reader.

    public MerchantSetReaderRequest(CardReaderInfo cardReaderInfo) {
        mCardReaderInfo = cardReaderInfo;
    }

    @Override
    public String getURI() {
        return AllServers.getUrlForApi("MerchantSetReader");
    }

    @Override
    public String getLoggingName() {
        return LOG_TAG;
    }

    @Override
    public String getPayloadAsString() {
        JSONObject jsonRequest = new JSONObject();

        try {
            // A null reader yields the payload "{}" instead of an exception.
            if (mCardReaderInfo != null) {
                JSONObject swiper = new JSONObject();
                swiper.put("status", mCardReaderInfo.getStatus());
                swiper.put("serial", mCardReaderInfo.getSerial());
                swiper.put("batch", mCardReaderInfo.getBatch());
                swiper.put("family", mCardReaderInfo.getFamily());
                jsonRequest.put("swiper", swiper);
            }
        } catch (JSONException je) {
            Logging.e(LOG_TAG, "Exception in getPayloadAsString of MerchantSetReaderRequest. Exception: ", je);
        }
        // Always returns a string, even after a logged JSONException.
        return jsonRequest.toString();
    }
}
