/*
 * Reads the location ID from a merchant check-in reply into a CheckedInMerchantLocationImpl and
 * records success. A reply without locationId sets isSuccess false and adds a ServiceError, so
 * callers check success before reading getCheckedInMerchant.
 */
package com.paypal.merchant.sdk.internal.service.impl.mobileacquiringapi;

import com.paypal.merchant.sdk.domain.CheckedInMerchantLocation;
import com.paypal.merchant.sdk.internal.CheckedInMerchantLocationImpl;
import com.paypal.merchant.sdk.internal.exception.ServiceError;
import com.paypal.merchant.sdk.internal.service.ServiceNetworkResponse;
import com.paypal.merchant.sdk.internal.util.Logging;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Calls callback handlers to process success or failure of a merchant checkin
 * call.
 */
public class MerchantCheckinResponse extends AbstractJsonResponse {

    private static final String LOG_TAG = MerchantCheckinResponse.class.getSimpleName();
    /**
     * Null before onSuccess; after a missing locationId it is a new object with no location ID
     * set.
     */
    private CheckedInMerchantLocationImpl mCheckedInMerchant;

    @Override
    public void onSuccess(JSONObject response) {
        try {

            mCheckedInMerchant = new CheckedInMerchantLocationImpl();
            mCheckedInMerchant.setLocationId(response.getString("locationId"));
            isSuccess = true;

        } catch (JSONException e) {
            isSuccess = false;
            Logging.e(LOG_TAG, "Exception while parsing checked in merchants JSON response. Exception: ", e);
            // Uses the same code and message as the invoice-details parse failure, so callers see
            // one generic processing error.
            addError(new ServiceError("01020", "Error while processing JSON response.", ""));
        }
    }

    @Override
    public void onFailure(ServiceNetworkResponse networkResponse) {
        isSuccess = false;
    }

    public CheckedInMerchantLocation getCheckedInMerchant() {
        // Exposed as the interface type; may be null or lack a location ID, as described for the
        // field.
        return mCheckedInMerchant;
    }
}
