/*
 * Turns the "checkins" array of a JSON reply into CheckedInClient objects, each with an optional
 * tip. Each entry supplies a status, ID, creation date, name and photo URL, plus a gratuity that
 * is read either as a percentage or as a nested amount.
 */
package com.paypal.merchant.sdk.internal.service.impl.mobileacquiringapi;

import com.paypal.merchant.sdk.domain.CheckedInClient;
import com.paypal.merchant.sdk.domain.shopping.Tip;
import com.paypal.merchant.sdk.internal.CheckedInClientImpl;
import com.paypal.merchant.sdk.internal.exception.ServiceError;
import com.paypal.merchant.sdk.internal.service.ServiceNetworkResponse;
import com.paypal.merchant.sdk.internal.util.Logging;
import com.paypal.merchant.sdk.internal.util.StringUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetCustomerCheckinsResponse extends AbstractJsonResponse {
    private static final String LOG_TAG = GetCustomerCheckinsResponse.class.getSimpleName();

    /**
     * The list is never cleared, so each call to onSuccess appends to the clients already held.
     */
    private List<CheckedInClient> mCheckedInClients = new ArrayList<CheckedInClient>();

    @Override
    public void onSuccess(JSONObject response) {
        // A reply without the array yields an empty list and still counts as success.
        JSONArray checkins = response.optJSONArray("checkins");

        try {
            if (checkins != null) {
                for (int i = 0; i < checkins.length(); i++) {
                    JSONObject checkin = checkins.getJSONObject(i);
                    // A missing status defaults to "ACTIVE"; the other missing strings become "".
                    CheckedInClientImpl customer = CheckedInClientImpl.createNewInstance(checkin.optString("status", "ACTIVE"), checkin.optString("checkinId"), checkin.optString("createDate"));
                    customer.setClientsName(checkin.optString("customerName"));
                    customer.setPhotoUrl(checkin.optString("photoUrl"));

                    if (checkin.has("gratuity")) {
                        JSONObject gratuity = checkin.getJSONObject("gratuity");
                        String type = gratuity.getString("type");

                        // Only the type PERCENTAGE reads the percentage field; any other type
                        // reads amount.amount. For example, {type: AMOUNT, amount: {amount:
                        // "2.50"}} gives an AMOUNT tip of 2.5.
                        boolean isPercentageTip = GratuityTypes.PERCENTAGE.name().equals(type);
                        Tip.Type gratuityType = isPercentageTip ? Tip.Type.PERCENT : Tip.Type.AMOUNT;
                        String value = isPercentageTip ? gratuity.getString("percentage") : gratuity.getJSONObject("amount").getString("amount");

                        // An empty gratuity value adds no tip to the client.
                        if (StringUtil.isNotEmpty(value)) {
                            Tip tip = new Tip(gratuityType, BigDecimal.valueOf(Double.parseDouble(value)));
                            customer.setTip(tip);
                        }
                    }

                    mCheckedInClients.add(customer);
                }
            }

            isSuccess = true;
        } catch (JSONException ex) {
            // A JSONException partway through leaves the clients added earlier in the list, while
            // the response is marked as failed.
            isSuccess = false;
            addError(new ServiceError("01020", "Error while processing JSON response.", ""));
            Logging.e(LOG_TAG, "Exception while processing checked in clients JSON response. Exception: ", ex);
        }
    }

    @Override
    public void onFailure(ServiceNetworkResponse response) {
        isSuccess = false;
    }

    public List<CheckedInClient> getCheckedInClients() {
        return mCheckedInClients;
    }

    private enum GratuityTypes  {
        PERCENTAGE,
        AMOUNT
    }
}
