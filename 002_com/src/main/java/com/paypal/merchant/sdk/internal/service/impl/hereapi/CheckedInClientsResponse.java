/*
 * Turns the "tabs" array of a successful response into one CheckedInClient per entry and collects
 * them in a list the caller reads afterwards. Every tab field read here is required except
 * photoUrl, whose absence is only logged. Any missing required field ends parsing with a 01020
 * error and isSuccess false.
 */
package com.paypal.merchant.sdk.internal.service.impl.hereapi;

import com.paypal.merchant.sdk.domain.CheckedInClient;
import com.paypal.merchant.sdk.internal.CheckedInClientImpl;
import com.paypal.merchant.sdk.internal.exception.ServiceError;
import com.paypal.merchant.sdk.internal.service.ServiceNetworkResponse;
import com.paypal.merchant.sdk.internal.util.Logging;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CheckedInClientsResponse extends AbstractHereJsonResponse {

    private static final String LOG_TAG = CheckedInClientsResponse.class.getSimpleName();

    /**
     * Starts empty, so a failure before the first tab leaves an empty list rather than null.
     */
    private List<CheckedInClient> mCheckedInClientList = new ArrayList<CheckedInClient>();

    @Override
    public void onSuccess(JSONObject response) {
        try {
            // A body without a "tabs" array throws here and goes straight to the 01020 error.
            JSONArray jsonArray = response.getJSONArray("tabs");

            // Clients are appended in array order; if a later tab throws, the clients already
            // added stay in the list even though isSuccess becomes false.
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject tab = jsonArray.getJSONObject(i);
                CheckedInClientImpl client = CheckedInClientImpl.createNewInstance(
                        tab.getString("status"),
                        tab.getString("id"),
                        tab.getString("createDate"));

                client.setClientId(tab.getString("customerId"));
                client.setClientsName(tab.getString("customerName"));
                client.setDateExpires(tab.getString("expirationDate"));
                client.setDateUpdated(tab.getString("updateDate"));

                // photoUrl is optional: a missing value is logged and the client is still added
                // without a photo URL.
                try {
                    client.setPhotoUrl(tab.getString("photoUrl"));
                } catch (JSONException je) {
                    Logging.e(LOG_TAG,
                            "Exception while finding the photo url in JSON response. Exception: ",
                            je);
                }

                mCheckedInClientList.add(client);
            }

            isSuccess = true;
        } catch (JSONException e) {
            isSuccess = false;
            addError(new ServiceError("01020", "Error while processing JSON response.", ""));
            Logging.e(LOG_TAG,
                    "Exception while processing checked in clients JSON response. Exception: " +
                            e.getMessage());
        }
    }

    @Override
    public void onFailure(ServiceNetworkResponse networkResponse) {
        isSuccess = false;
    }

    public List<CheckedInClient> getCheckedInClients() {
        return mCheckedInClientList;
    }
}
