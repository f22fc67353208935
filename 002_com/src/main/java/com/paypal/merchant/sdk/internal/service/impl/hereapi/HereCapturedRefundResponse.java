/*
 * Parses the reply to a refund of a captured payment into the refund id, amount, state and HATEOAS
 * links. onSuccess reads each field with a throwing accessor and sets isSuccess only after all of
 * them succeed, while onFailure clears it.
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

/**
 * Represents the response for Capture refund call. Holds success & errors(if any).
 */
public class HereCapturedRefundResponse extends AbstractHereJsonResponse {

    private static final String LOG_TAG = HereCapturedRefundResponse.class.getSimpleName();

    private String mId;
    private Amount mAmount;
    private List<HATEOASLinks> mHateoasLinks;
    private String mState;

    @Override
    public void onSuccess(JSONObject jsonResponse) {
        // A missing or wrongly typed id, amount, state or links key throws JSONException and ends
        // parsing. Fields read before it keep their values, and isSuccess is left untouched.
        try {
            mId = jsonResponse.getString("id");
            mAmount = AmountImpl.Converters.fromJson(jsonResponse.getJSONObject("amount"));
            mState = jsonResponse.getString("state");
            mHateoasLinks = HATEOASLinksImpl.Converters.fromJson(jsonResponse.getJSONArray("links"));
            isSuccess = true;
        } catch (JSONException e) {
            // Parse errors are only logged, so isSuccess is the one signal a caller gets.
            Logging.e(LOG_TAG, "Exception while parsing the resposne. Exception: ", e);
        }
    }

    @Override
    public void onFailure(ServiceNetworkResponse rawResponse) {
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
