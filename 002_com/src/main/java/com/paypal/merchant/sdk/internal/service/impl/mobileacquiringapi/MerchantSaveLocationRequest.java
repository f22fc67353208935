/*
 * Serialises a CheckedInMerchantLocationImpl into the MerchantSaveLocation POST body: a location
 * object plus a top-level default flag. Some fields go through put and others through putOpt. The
 * address is converted by AddressImpl.Converters.toJson, and locationId is included only when
 * non-empty.
 */
package com.paypal.merchant.sdk.internal.service.impl.mobileacquiringapi;

import com.paypal.merchant.sdk.domain.Address;
import com.paypal.merchant.sdk.internal.CheckedInMerchantLocationImpl;
import com.paypal.merchant.sdk.internal.domain.AddressImpl;
import com.paypal.merchant.sdk.internal.service.AllServers;
import com.paypal.merchant.sdk.internal.service.ServiceRequest;
import com.paypal.merchant.sdk.internal.util.Logging;
import com.paypal.merchant.sdk.internal.util.StringUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class MerchantSaveLocationRequest extends AbstractJsonRequest {
    private static final String LOG_TAG = MerchantSaveLocationRequest.class.getSimpleName();

    /**
     * Read on every getPayloadAsString call, so the payload reflects the location's state at
     * serialisation time, not at construction.
     */
    private final CheckedInMerchantLocationImpl _checkedInMerchantLocation;

    public MerchantSaveLocationRequest(CheckedInMerchantLocationImpl checkedInMerchantLocation) {
        _checkedInMerchantLocation = checkedInMerchantLocation;
    }

    @Override
    public String getURI() {
        return AllServers.getUrlForApi("MerchantSaveLocation");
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
        JSONObject payload = new JSONObject();
        JSONObject location = new JSONObject();
        try {
            location.put("locationName", _checkedInMerchantLocation.getName());
            // getAvailabilityType must not return null, since name() is called on it directly; the
            // enum constant's name is what gets sent.
            location.put("checkinAvailability", _checkedInMerchantLocation.getAvailabilityType().name());
            location.put("mobility", _checkedInMerchantLocation.getMobility());

            // Coordinates are nested under location.location rather than sent flat.
            JSONObject locationLatLng = new JSONObject();
            locationLatLng.put("longitude", _checkedInMerchantLocation.getLongitude());
            locationLatLng.put("latitude", _checkedInMerchantLocation.getLatitude());
            location.put("location", locationLatLng);

            location.put("checkinType", _checkedInMerchantLocation.getTabType());
            // putOpt skips the key when the value is null, so unset optional fields are simply
            // absent.
            location.putOpt("displayMessage", _checkedInMerchantLocation.getDisplayMessage());
            location.putOpt("gratuityType", _checkedInMerchantLocation.getGratuityType());
            Address address = _checkedInMerchantLocation.getAddress();
            // A null address leaves the address key out entirely.
            if(address != null) {
                location.put("address", AddressImpl.Converters.toJson(address));
            }
            location.putOpt("phoneNumber", _checkedInMerchantLocation.getPhoneNumber());
            location.putOpt("checkinExtensionUrl", _checkedInMerchantLocation.getTabExtensionUrl());
            location.put("internalName", _checkedInMerchantLocation.getInternalName());
            location.putOpt("logoUrl", _checkedInMerchantLocation.getMerchantLogo());
            location.putOpt("customerCheckinDuration", _checkedInMerchantLocation.getTabDuration());
            location.put("status", _checkedInMerchantLocation.getStatus());

            // A null or empty locationId is left out of the body; any other value is sent as
            // given.
            String locationId = _checkedInMerchantLocation.getLocationId();
            if (StringUtil.isNotEmpty(locationId)) {
                location.put("locationId", locationId);
            }

            payload.put("location", location);
            // default sits beside location at the top level, not inside it.
            payload.put("default", _checkedInMerchantLocation.isDefault());
        } catch (JSONException e) {
            // On a JSON error the returned body may be empty or partial, since only a log entry
            // records the failure.
            Logging.e(LOG_TAG, "Exception while getting the payload as string. Exception: ", e);
        }

        return payload.toString();
    }
}
