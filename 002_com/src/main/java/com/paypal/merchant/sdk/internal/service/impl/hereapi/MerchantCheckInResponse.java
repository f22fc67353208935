/*
 * Turns the here-API reply to a check-in into a CheckedInMerchantLocationImpl and records success
 * or an error on the inherited state. onSuccess copies status, id, timestamps and coordinates from
 * the JSON. onFailure adds a ServiceError carrying the raw response body. Callers read the result
 * through getCheckedInMerchant after one of these has run.
 */
package com.paypal.merchant.sdk.internal.service.impl.hereapi;

import com.paypal.merchant.sdk.domain.CheckedInMerchantLocation;
import com.paypal.merchant.sdk.internal.CheckedInMerchantLocationImpl;
import com.paypal.merchant.sdk.internal.exception.ServiceError;
import com.paypal.merchant.sdk.internal.service.ServiceNetworkResponse;
import com.paypal.merchant.sdk.internal.util.Logging;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Response to a check in request, holding the checked in merchant location.
 *
 */
public class MerchantCheckInResponse extends AbstractHereJsonResponse {

    /**
     * Null until onSuccess runs; if parsing stops partway, it keeps only the fields set before the
     * missing key.
     */
    private CheckedInMerchantLocationImpl mCheckedInMerchant;

    @Override
    public void onSuccess(JSONObject response) {
        try {
            mCheckedInMerchant = new CheckedInMerchantLocationImpl();
            // getString throws JSONException when a key is absent, so any missing field turns the
            // whole reply into a failure.
            mCheckedInMerchant.setStatus(response.getString("status"));
            mCheckedInMerchant.setLocationId(response.getString("id"));
            mCheckedInMerchant.setCreateDate(response.getString("createDate"));
            mCheckedInMerchant.setUpdateDate(response.getString("updateDate"));
            // Both coordinates are fetched with getString and converted with Double.valueOf before
            // being stored as doubles.
            mCheckedInMerchant.setLatitude(Double.valueOf(response.getString("latitude")));
            mCheckedInMerchant.setLongitude(Double.valueOf(response.getString("longitude")));

            isSuccess = true;

        } catch (JSONException e) {
            isSuccess = false;
            Logging.e("PPHSDK", "Encountered exception while parsing checked in merchants JSON response.");
            addError(new ServiceError("-1", "Error while processing JSON response.", ""));
        }
    }

    @Override
    public void onFailure(ServiceNetworkResponse networkResponse) {
        isSuccess = false;
        // The raw response bytes are decoded with the platform default charset and kept as the
        // error detail.
        addError(new ServiceError("-1", "Error with MerchantCheckInResponse.", new String(networkResponse.data)));
    }

    public CheckedInMerchantLocation getCheckedInMerchant() {
        return mCheckedInMerchant;
    }

}
