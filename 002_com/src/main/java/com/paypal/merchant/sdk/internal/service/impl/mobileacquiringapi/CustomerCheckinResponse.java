/*
 * Records the outcome of a customer check-in call. On a JSON success it keeps the check-in id and
 * marks success; on failure it only clears the success flag. The checked-in client list starts
 * empty and is returned as the same instance on every call.
 */
package com.paypal.merchant.sdk.internal.service.impl.mobileacquiringapi;

import com.paypal.merchant.sdk.domain.CheckedInClient;
import com.paypal.merchant.sdk.internal.service.ServiceNetworkResponse;
import com.paypal.merchant.sdk.internal.util.Logging;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class implements the onSuccess() and onFailure() methods of AbstractJsonResponse
 * for customer check in response.
 */
public class CustomerCheckinResponse extends AbstractJsonResponse {
    private static final String LOG_TAG = CustomerCheckinResponse.class.getSimpleName();
    private String mCheckInId;
    private List<CheckedInClient> mCheckedInClientList = new ArrayList<CheckedInClient>();

    @Override
    public void onSuccess(JSONObject response) {

        try {
            // getString throws JSONException when checkinId is absent or not convertible. That
            // exception is only logged, so mCheckInId then stays null.
            mCheckInId = response.getString("checkinId");
        } catch (JSONException ex) {
            Logging.e(LOG_TAG, "Exception while parsing the response. Exception: ", ex);
        }

        // This is set even when checkinId could not be read, so success does not guarantee a
        // non-null check-in id.
        isSuccess = true;
    }

    @Override
    public void onFailure(ServiceNetworkResponse networkResponse) {
        isSuccess = false;
    }

    /**
     *
     * @return Returns the List of CheckedInClients
     */
    public List<CheckedInClient> getCheckedInClients() {
        return mCheckedInClientList;
    }

}
