/*
 * Builds the endpoint and JSON body for a merchant check-in: a location object with latitude and
 * longitude, plus the banner message sent under the key status.
 */
package com.paypal.merchant.sdk.internal.service.impl.mobileacquiringapi;

import com.paypal.merchant.sdk.internal.service.AllServers;
import com.paypal.merchant.sdk.internal.util.Logging;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The merchant checkin request object.
 */
public class MerchantCheckinRequest extends AbstractJsonRequest {

    private static final String LOG_TAG = MerchantCheckinRequest.class.getSimpleName();
    private static String mFingerprint = "";
    private double mLongitude;
    private double mlatitude;
    private String mBanner;

    /**
     * Latitude comes first, then longitude; swapping the arguments sends the coordinates under the
     * wrong keys.
     */
    public MerchantCheckinRequest(double latitude, double longitude, String bannerMessage) {
        mlatitude = latitude;
        mLongitude = longitude;
        mBanner = bannerMessage;
    }

    @Override
    public String getURI() {
        return AllServers.getUrlForApi("MerchantCheckin");
    }

    @Override
    public String getLoggingName() {
        return LOG_TAG;
    }

    @Override
    public String getPayloadAsString() {
        JSONObject jsonRequest = new JSONObject();

        try {
            JSONObject location = new JSONObject();
            location.put("latitude", mlatitude);
            location.put("longitude", mLongitude);

            jsonRequest.put("location", location);
            // The banner text is sent under status; org.json drops the key when the banner is
            // null.
            jsonRequest.put("status", mBanner);

        } catch (JSONException je) {
            Logging.e(LOG_TAG, "Exception in getPayloadAsString of MerchantCheckinRequest. Exception: ", je);
        }

        return jsonRequest.toString();
    }

    public enum Status {
        SWIPER_IN, SWIPER_OUT;
    }
}
