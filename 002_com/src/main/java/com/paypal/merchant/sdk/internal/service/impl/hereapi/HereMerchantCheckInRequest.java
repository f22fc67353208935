/*
 * Builds a POST to the locations endpoint announcing that a merchant is at a given position. The
 * body carries the merchant's business and internal names, phone, mobility and availability, an
 * optional banner, and the current address. Merchant values are read when getPayloadAsString runs;
 * only the coordinates and banner are fixed in the constructor.
 */
package com.paypal.merchant.sdk.internal.service.impl.hereapi;

import com.paypal.merchant.sdk.domain.Address;
import com.paypal.merchant.sdk.domain.Merchant;
import com.paypal.merchant.sdk.internal.service.AllServers;
import com.paypal.merchant.sdk.internal.service.ServiceRequest;
import com.paypal.merchant.sdk.internal.util.Logging;

import org.json.JSONException;
import org.json.JSONObject;

public class HereMerchantCheckInRequest extends AbstractHereJsonRequest {

    private final static String LOG_TAG = HereMerchantCheckInRequest.class.getSimpleName();
    /**
     * Merchant whose check in notification should be sent
     */
    private Merchant mMerchant;

    /**
     * Merchant current latitude
     */
    private double mLat;
    /**
     * Merchant current longitude
     */
    private double mLong;

    /**
     * Optional banner message sent as the location's display message.
     */
    private String mBannerMsg;

    /**
     * Latitude and longitude are stored as given, with no range check here.
     */
    public HereMerchantCheckInRequest(Merchant merchant, double latitude, double longitude, String bannerMessage) {

        mMerchant = merchant;

        mLat = latitude;

        mLong = longitude;

        mBannerMsg = bannerMessage;
    }

    @Override
    public String getURI() {
        return AllServers.getHereAPIBaseURI() + "/webapps/hereapi/merchant/v1/locations";
    }

    @Override
    public ServiceRequest.RequestMethod getRequestMethod() {
        return ServiceRequest.RequestMethod.POST;
    }

    @Override
    public String getPayloadAsString() {
        JSONObject jsonReq = new JSONObject();

        try {
            // With org.json, a put with a null value removes the key, so a merchant with no
            // business name or internal name produces a body without those keys.
            jsonReq.put("name", mMerchant.getBusinessName());

            // org.json rejects a NaN or infinite double with a JSONException, which stops building
            // the body after the name.
            jsonReq.put("latitude", mLat);
            jsonReq.put("longitude", mLong);

            if (null != mMerchant.getMobilityType()) {
                jsonReq.put("mobility", mMerchant.getMobilityType().getName());
            }

            jsonReq.put("internalName", mMerchant.getInternalName());
            if (null != mMerchant.getPhoneNumber()) {
                jsonReq.put("phoneNumber", mMerchant.getPhoneNumber());
            }

            jsonReq.put("tabType", "standard");

            if (null != mMerchant.getAvailabilityType()) {
                jsonReq.put("availability", mMerchant.getAvailabilityType().getName());
            }

            if (null != mBannerMsg) {
                jsonReq.put("displayMessage", mBannerMsg);
            }

            JSONObject address = new JSONObject();
            Address merchantAddress = mMerchant.getCurrentAddress();
            address.put("line1", merchantAddress.getLine1());
            String line2 = merchantAddress.getLine2();
            // A blank or whitespace-only second line, such as two spaces, is left out instead of
            // being sent as text.
            if (line2 != null && !line2.trim().equalsIgnoreCase("")) {
                address.put("line2", line2);
            }
            address.put("city", merchantAddress.getCity());
            address.put("state", merchantAddress.getState());
            address.put("postalCode", merchantAddress.getPostalCode());
            address.put("country", merchantAddress.getCountryCode());
            jsonReq.put("address", address);

        } catch (JSONException e) {
            // After a failure, the partly built object is still returned rather than null.
            Logging.e(LOG_TAG, "Exception while setting the JSON request. Exception: ", e);
        }

        return jsonReq.toString();
    }


    @Override
    public String getLoggingName() {
        return LOG_TAG;
    }
}
