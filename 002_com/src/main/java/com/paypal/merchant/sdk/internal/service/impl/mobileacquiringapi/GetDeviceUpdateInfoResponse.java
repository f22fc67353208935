/*
 * Reads the device update URL from a successful JSON reply, and marks failure otherwise.
 * getDeviceUpdateInfoUrl returns null until onSuccess has stored a value.
 */
package com.paypal.merchant.sdk.internal.service.impl.mobileacquiringapi;

import com.paypal.merchant.sdk.internal.exception.ServiceError;
import com.paypal.merchant.sdk.internal.service.ServiceNetworkResponse;
import com.paypal.merchant.sdk.internal.util.Logging;

import org.json.JSONException;
import org.json.JSONObject;

public class GetDeviceUpdateInfoResponse extends AbstractJsonResponse {
    private static final String LOG_TAG = GetDeviceUpdateInfoResponse.class.getSimpleName();

    private String mDeviceUpdateUrl;

    @Override
    public void onSuccess(JSONObject response) {
        try {
            // A missing key throws JSONException, which marks failure without adding a
            // ServiceError.
            mDeviceUpdateUrl = response.getString("deviceUpdateInfoURL");

            isSuccess = true;
        } catch(JSONException e) {
            isSuccess = false;
            Logging.e(LOG_TAG, "Exception while processing invoice JSON response. Exception: ", e);
        }
    }

    @Override
    public void onFailure(ServiceNetworkResponse networkResponse) {
        isSuccess = false;
        // The raw response body becomes the detail text of the error.
        addError(new ServiceError("-1", "Error creating invoice.", new String(networkResponse.data)));
    }

    public String getDeviceUpdateInfoUrl() {
        return mDeviceUpdateUrl;
    }
}
