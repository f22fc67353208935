/*
 * Turns the get-locations reply into a list of location objects, each built by
 * CheckedInMerchantLocationImpl.Converters.fromJson. onSuccess appends to a list that starts
 * empty. getCheckedInMerchantLocations returns that same list, so callers see later changes and
 * can modify it.
 */
package com.paypal.merchant.sdk.internal.service.impl.mobileacquiringapi;

import com.paypal.merchant.sdk.domain.CheckedInMerchantLocation;
import com.paypal.merchant.sdk.internal.CheckedInMerchantLocationImpl;
import com.paypal.merchant.sdk.internal.exception.ServiceError;
import com.paypal.merchant.sdk.internal.service.ServiceNetworkResponse;
import com.paypal.merchant.sdk.internal.util.Logging;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MerchantGetLocationResponse extends AbstractJsonResponse {
    private static final String LOG_TAG = MerchantGetLocationResponse.class.getSimpleName();
    private List<CheckedInMerchantLocation> mCheckedInMerchantLocations = new ArrayList<CheckedInMerchantLocation>();

    @Override
    public void onSuccess(JSONObject response) {
        try {
            // Success is set first, so a reply with no locations key counts as success with an
            // empty list; a parse error below flips it back.
            this.isSuccess = true;
            if (response.has("locations")) {
                JSONArray locationList = response.getJSONArray("locations");
                // Entries are appended in array order; if one fails to parse, those already added
                // stay in the list.
                for (int i = 0; i < locationList.length(); i++) {
                    JSONObject location = locationList.getJSONObject(i);
                    CheckedInMerchantLocationImpl merchantLocation = CheckedInMerchantLocationImpl.Converters.fromJson(location);
                    this.mCheckedInMerchantLocations.add(merchantLocation);
                }
            }
        } catch (JSONException e) {
            this.isSuccess = false;
            Logging.e(LOG_TAG, "Exception while parsing checked in merchants JSON response. Exception: ", e);
            // Attaches a ServiceError with code 01020 alongside the false flag.
            this.addError(new ServiceError("01020", "Error while processing JSON response.", ""));
        }
    }

    @Override
    public void onFailure(ServiceNetworkResponse response) {
        this.isSuccess = false;
    }

    public List<CheckedInMerchantLocation> getCheckedInMerchantLocations() {
        return this.mCheckedInMerchantLocations;
    }
}
