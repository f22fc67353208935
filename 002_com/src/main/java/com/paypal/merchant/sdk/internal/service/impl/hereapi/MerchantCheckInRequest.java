/*
 * Builds a POST to the here-API locations endpoint that registers a merchant at a given position.
 * The constructor captures the merchant, the coordinates and optional banner text. getURI and
 * getRequestMethod fix the endpoint and the verb. getPayloadAsString reads the merchant's profile
 * and current address when it is called and assembles the JSON body, adding optional fields only
 * when they are set.
 */
package com.paypal.merchant.sdk.internal.service.impl.hereapi;

import com.paypal.merchant.sdk.domain.Address;
import com.paypal.merchant.sdk.domain.Merchant;
import com.paypal.merchant.sdk.internal.service.AllServers;
import com.paypal.merchant.sdk.internal.service.ServiceRequest;
import com.paypal.merchant.sdk.internal.util.Logging;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Service class for making a check in request, which registers the merchant's location.
 *
 */
public class MerchantCheckInRequest extends AbstractHereJsonRequest {

    /**
     * Read through its getters only when the payload is built, not at construction.
     */
    private Merchant mMerchant;
    private double mLat;
    private double mLong;
    /**
     * Optional; when null, no displayMessage field is sent.
     */
    private String mBannerMsg;

    public MerchantCheckInRequest(Merchant merchant, double latitude, double longitude, String bannerMessage) {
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

    /**
     * Check in takes a payload of
     *
     *   name
     *   latitude
     *   longitude
     *   mobility (if set)
     *   internalName
     *   phoneNumber (if set)
     *   tabType
     *   availability (if set)
     *   displayMessage (if set)
     *   address:
     *      line1
     *      line2 (if not blank)
     *      city
     *      state
     *      postalCode
     *      country
     */
    @Override
    public String getPayloadAsString(){

        JSONObject jsonReq = new JSONObject();
        // Any JSONException is logged and swallowed, so the method still returns a body, holding
        // only the fields put before the failure.
        try {
            jsonReq.put("name", mMerchant.getBusinessName());
            jsonReq.put("latitude", mLat);
            jsonReq.put("longitude", mLong);
            if (null != mMerchant.getMobilityType()) {
                jsonReq.put("mobility", mMerchant.getMobilityType().getName());
            }
            jsonReq.put("internalName", mMerchant.getInternalName());
            if (null != mMerchant.getPhoneNumber()) {
                jsonReq.put("phoneNumber", mMerchant.getPhoneNumber());
            }
            // A constant, so every check-in is sent with the standard tab type.
            jsonReq.put("tabType", "standard");

            if(null != mMerchant.getAvailabilityType()) {
                jsonReq.put("availability", mMerchant.getAvailabilityType().getName());
            }

            if (null != mBannerMsg) {
                jsonReq.put("displayMessage", mBannerMsg);
            }

            JSONObject address = new JSONObject();
            // The merchant must have a current address, since its fields are read here without a
            // null check.
            Address merchantAddress = mMerchant.getCurrentAddress();
            address.put("line1", merchantAddress.getLine1());

            String line2 = merchantAddress.getLine2();
            // Whitespace-only values count as blank, so a line2 of "  " is left out, while a
            // non-blank value is sent untrimmed.
            if(line2!= null && (!line2.trim().equalsIgnoreCase(""))) {
               address.put("line2", line2);
            }

            address.put("city", merchantAddress.getCity());
            address.put("state", merchantAddress.getState());
            address.put("postalCode", merchantAddress.getPostalCode());
            address.put("country", merchantAddress.getCountryCode());
            jsonReq.put("address", address);

        } catch (JSONException e) {
            Logging.e("PPHSDK", "Encountered exception while setting the JSON request.");
        }

        // Logs the whole body at debug level, including phone number and address when present.
        Logging.d("PPHSDK", jsonReq.toString());

        return jsonReq.toString();

    }

}
