/*
 * Turns the "locations" array of a successful response into one CheckedInMerchantLocation per
 * entry, filled field by field, and collects them in a list the caller reads afterwards. Most
 * fields are required: a missing one throws JSONException, which sets isSuccess false and adds a
 * 01020 error. Only phoneNumber and tabExpirationDate are optional and become "" when absent.
 * Latitude and longitude arrive as strings and are converted to doubles.
 */
package com.paypal.merchant.sdk.internal.service.impl.hereapi;

import com.paypal.merchant.sdk.domain.CheckedInMerchantLocation;
import com.paypal.merchant.sdk.domain.Merchant;
import com.paypal.merchant.sdk.internal.CheckedInMerchantLocationImpl;
import com.paypal.merchant.sdk.internal.exception.ServiceError;
import com.paypal.merchant.sdk.internal.service.ServiceNetworkResponse;
import com.paypal.merchant.sdk.internal.util.Logging;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * POJO class to store response after calling PayPal Here
 * Mobile Server to request checked in merchant locations.
 */
public class CheckedInMerchantLocationsResponse extends AbstractHereJsonResponse {

    private static final String LOG_TAG = CheckedInMerchantLocationsResponse.class.getSimpleName();

    /**
     * Starts empty, so a failure before the first entry leaves an empty list rather than null.
     */
    private List<CheckedInMerchantLocation> mCheckedInMerchantLocations =
            new ArrayList<CheckedInMerchantLocation>();

    @Override
    public void onSuccess(JSONObject response) {
        try {
            // A body without a "locations" array throws here and ends in the 01020 error.
            JSONArray merchantList = response.getJSONArray("locations");

            for (int i = 0; i < merchantList.length(); i++) {
                JSONObject merchant = merchantList.getJSONObject(i);

                CheckedInMerchantLocationImpl checkedInMerchantLocation =
                        new CheckedInMerchantLocationImpl();
                checkedInMerchantLocation.setStatus(merchant.getString("status"));
                checkedInMerchantLocation.setName(merchant.getString("name"));
                checkedInMerchantLocation.setLocationId(merchant.getString("id"));
                // The string is parsed with Double.valueOf, e.g. "37.5" gives 37.5; a non-numeric
                // string raises NumberFormatException, which is not a JSONException and so is not
                // handled by this method's catch.
                checkedInMerchantLocation.setLatitude(Double.valueOf(merchant.getString("latitude")));
                checkedInMerchantLocation.setLongitude(Double.valueOf(merchant.getString("longitude")));
                checkedInMerchantLocation.setCreateDate(merchant.getString("createDate"));
                checkedInMerchantLocation.setUpdateDate(merchant.getString("updateDate"));
                checkedInMerchantLocation.setInternalName(merchant.getString("internalName"));
                checkedInMerchantLocation.setMobility(merchant.getString("mobility"));
                // optString makes the phone number optional, giving "" when it is absent.
                checkedInMerchantLocation.setPhoneNumber(merchant.optString("phoneNumber"));
                checkedInMerchantLocation.setGratuityType(merchant.getString("gratuityType"));
                checkedInMerchantLocation.setTabType(merchant.getString("tabType"));
                checkedInMerchantLocation.setTabExpirationDate(merchant.optString("tabExpirationDate"));
                checkedInMerchantLocation.setAvailabilityType(Merchant.AvailabilityTypeEnum.getEnum(merchant.getString("availability")));
                // Added only after every field has been read, so a location with a missing
                // required field is never added, though locations added before it remain.
                mCheckedInMerchantLocations.add(checkedInMerchantLocation);
            }

            isSuccess = true;
        } catch (JSONException je) {
            isSuccess = false;
            Logging.e(LOG_TAG,
                    "Exception while parsing checked in merchants JSON response. Exception: ", je);
            // The error is added after isSuccess is cleared and the failure logged; callers see
            // both the false flag and this 01020 entry.
            addError(new ServiceError("01020", "Error while processing JSON response.", ""));
        }
    }

    @Override
    public void onFailure(ServiceNetworkResponse networkResponse) {
        isSuccess = false;
    }

    public List<CheckedInMerchantLocation> getCheckedInMerchantLocations() {
        return mCheckedInMerchantLocations;
    }
}
