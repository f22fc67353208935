/*
 * Parses the reply to a capture of an authorized payment into its id, amount, state, final-capture
 * flag and HATEOAS links, which the getters expose. Unlike the other responses here it extends
 * AbstractPlatformResponse. onSuccess sets isSuccess to true only after every field has parsed,
 * and onFailure clears it.
 */
package com.paypal.merchant.sdk.internal.service.impl.hereapi;

import com.paypal.merchant.sdk.internal.domain.Amount;
import com.paypal.merchant.sdk.internal.domain.AmountImpl;
import com.paypal.merchant.sdk.internal.domain.HATEOASLinks;
import com.paypal.merchant.sdk.internal.domain.HATEOASLinksImpl;
import com.paypal.merchant.sdk.internal.service.ServiceNetworkResponse;
import com.paypal.merchant.sdk.internal.service.impl.AbstractPlatformResponse;
import com.paypal.merchant.sdk.internal.util.Logging;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents the response for Capture call. Holds success & errors(if any).
 */
public class HereCaptureResponse extends AbstractPlatformResponse {

    private static final String LOG_TAG = HereCaptureResponse.class.getSimpleName();

    private String mCaptureId;
    private Amount mAmount;
    private List<HATEOASLinks> mHateoasLinks;
    private String mState;
    private boolean mIsFinalCapture;

    @Override
    public void onSuccess(JSONObject jsonResponse) {
        // Every read uses a throwing get accessor, so a missing or wrongly typed key stops parsing
        // at that point. Fields read before it keep their new values, later ones keep their old
        // values, and isSuccess is not set to true.
        try {
            mCaptureId = jsonResponse.getString("id");
            mAmount = AmountImpl.Converters.fromJson(jsonResponse.getJSONObject("amount"));
            mIsFinalCapture = jsonResponse.getBoolean("is_final_capture");
            mState = jsonResponse.getString("state");
            mHateoasLinks = HATEOASLinksImpl.Converters.fromJson(jsonResponse.getJSONArray("links"));
            // Set last so that it becomes true only when every field above parsed.
            isSuccess = true;
        } catch (JSONException e) {
            // The exception is logged and swallowed, so callers learn of a parse failure only
            // through isSuccess.
            Logging.e(LOG_TAG, "Exception while parsing the json. Exception: ", e);
        }
    }

    @Override
    public void onFailure(ServiceNetworkResponse rawResponse) {
        isSuccess = false;
    }

    public String getCaptureId() {
        return mCaptureId;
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

    public boolean isFinalCapture() {
        return mIsFinalCapture;
    }
}
