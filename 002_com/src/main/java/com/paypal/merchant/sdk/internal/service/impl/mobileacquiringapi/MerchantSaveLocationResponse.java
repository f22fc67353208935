/*
 * Parses the save-location reply by converting its location object with
 * CheckedInMerchantLocationImpl.Converters.fromJson, keeping the result for
 * getCheckedInMerchantLocation.
 */
package com.paypal.merchant.sdk.internal.service.impl.mobileacquiringapi;

import com.paypal.merchant.sdk.internal.CheckedInMerchantLocationImpl;
import com.paypal.merchant.sdk.internal.exception.ServiceError;
import com.paypal.merchant.sdk.internal.service.ServiceNetworkResponse;
import com.paypal.merchant.sdk.internal.util.Logging;

import org.json.JSONException;
import org.json.JSONObject;

public class MerchantSaveLocationResponse extends AbstractJsonResponse {
    private static final String LOG_TAG = MerchantSaveLocationResponse.class.getSimpleName();

    private CheckedInMerchantLocationImpl mCheckedInMerchantLocation;

    @Override
    public void onSuccess(JSONObject response) {
        try {
            // A missing location key throws from getJSONObject, so isSuccess ends false and the
            // field keeps its previous value.
            this.mCheckedInMerchantLocation = CheckedInMerchantLocationImpl.Converters.fromJson(response.getJSONObject("location"));
            this.isSuccess = true;
        } catch (JSONException e) {
            this.isSuccess = false;
            Logging.e(LOG_TAG, "Exception while parsing save merchants location JSON response. Exception: ", e);
            // The failure is recorded as ServiceError code 01020 as well as in the flag.
            this.addError(new ServiceError("01020", "Error while processing JSON response.", ""));
        }
    }

    @Override
    public void onFailure(ServiceNetworkResponse serviceNetworkResponse) {
        this.isSuccess = false;
    }

    /**
     * Null until a reply has been parsed successfully.
     */
    public CheckedInMerchantLocationImpl getCheckedInMerchantLocation() {
        return this.mCheckedInMerchantLocation;
    }
}
