/*
 * Reads the result of a void call. The void record's id, amount, state and HATEOAS links are
 * parsed from the success JSON and exposed through getters. isSuccess becomes true only after all
 * four fields parse without error.
 */
package com.paypal.merchant.sdk.internal.service.impl.hereapi;

import com.paypal.merchant.sdk.internal.domain.Amount;
import com.paypal.merchant.sdk.internal.domain.AmountImpl;
import com.paypal.merchant.sdk.internal.domain.HATEOASLinks;
import com.paypal.merchant.sdk.internal.domain.HATEOASLinksImpl;
import com.paypal.merchant.sdk.internal.service.ServiceNetworkResponse;
import com.paypal.merchant.sdk.internal.util.Logging;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class HereVoidResponse extends AbstractHereJsonResponse {

    private static final String LOG_TAG = HereVoidResponse.class.getSimpleName();

    private String mId;

    private Amount mAmount;

    private List<HATEOASLinks> mHateoasLinks;

    private String mState;

    @Override
    public void onSuccess(JSONObject response) {
        try {
            mId = response.getString("id");
            mAmount = AmountImpl.Converters.fromJson(response.getJSONObject("amount"));
            mState = response.getString("state");
            mHateoasLinks = HATEOASLinksImpl.Converters.fromJson(response.getJSONArray("links"));
            // Set last, so a missing required key leaves isSuccess untouched. Fields parsed before
            // the failing key keep their values.
            isSuccess = true;
        } catch (JSONException e) {
            Logging.e(LOG_TAG, "Exception while parsing Json. Exception: ", e);
        }
    }

    @Override
    public void onFailure(ServiceNetworkResponse response) {
        // Leaves any parsed fields as they were. Fields never set by onSuccess stay null.
        isSuccess = false;
    }

    public String getId() {
        return mId;
    }

    public Amount getAmount() {
        return mAmount;
    }

    public List<HATEOASLinks> getHateoasLinks() {
        return mHateoasLinks;
    }

    public String getState() {
        return mState;
    }
}
