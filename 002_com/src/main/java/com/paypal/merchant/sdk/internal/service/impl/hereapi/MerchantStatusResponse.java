/*
 * Turns the merchant status reply into a MerchantStatus object. The status string is stored first.
 * Only when it matches the Ready enum name, ignoring case, are payment types, card charge limits,
 * the signature threshold and the capture tolerance read. A JSONException at any point marks the
 * call failed but leaves the partly filled MerchantStatus available through getMerchantStatus.
 */
package com.paypal.merchant.sdk.internal.service.impl.hereapi;

import com.paypal.merchant.sdk.internal.SDKFeatureMap;
import com.paypal.merchant.sdk.internal.domain.MerchantStatus;
import com.paypal.merchant.sdk.internal.service.ServiceNetworkResponse;
import com.paypal.merchant.sdk.internal.util.Logging;
import com.paypal.merchant.sdk.internal.util.StringUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MerchantStatusResponse extends AbstractHereJsonResponse {

    private static final String LOG_TAG = MerchantStatusResponse.class.getSimpleName();
    private MerchantStatus mMerchantStatus;

    @Override
    public void onSuccess(JSONObject response) {

        try {
            mMerchantStatus = new MerchantStatus();
            mMerchantStatus.setStatus(response.getString("status"));
            // Any other status skips the rest, leaving payment types, limits and tolerance unset.
            if (mMerchantStatus.getStatus().equalsIgnoreCase(MerchantStatus.Status.Ready.name())) {
                List<String> paymentTypes = new ArrayList<String>();
                // When Ready, paymentTypes is required: a missing array throws JSONException and
                // marks the call failed.
                JSONArray jsonArray = response.getJSONArray("paymentTypes");
                for (int i = 0; i <= jsonArray.length() - 1; i++) {
                    paymentTypes.add(jsonArray.getString(i));
                }
                mMerchantStatus.setPaymentTypes(paymentTypes);

                // Starts empty so that the category-code lookup below runs whenever cardSettings
                // or its captureThresholdPercentage is absent.
                String mccTolerance = "";
                JSONObject cardSettings = response.optJSONObject("cardSettings");
                if (cardSettings != null) {
                    String minimum = cardSettings.optString("minimum");
                    String maximum = cardSettings.optString("maximum");
                    String signatureRequiredAbove = cardSettings.optString("signatureRequiredAbove");
                    mccTolerance = cardSettings.optString("captureThresholdPercentage");
                    // optString returns an empty string for missing keys
                    if (StringUtil.isNotEmpty(minimum)) {
                        // new BigDecimal throws NumberFormatException, not JSONException, on a
                        // non-numeric value, so such a value is not caught here.
                        mMerchantStatus.setMinCardChargeAllowed(new BigDecimal(minimum));
                    }
                    if (StringUtil.isNotEmpty(maximum)) {
                        mMerchantStatus.setMaxCardChargeAllowed(new BigDecimal(maximum));
                    }
                    if (StringUtil.isNotEmpty(signatureRequiredAbove)) {
                        mMerchantStatus
                                .setSignatureRequiredAmount(new BigDecimal(signatureRequiredAbove));
                    }
                }
                String mccCode = response.optString("categoryCode");
                // A server-supplied threshold wins: "20" is used as is. Only an empty value falls
                // back to the tolerance that SDKFeatureMap gives for categoryCode, which is an
                // empty string when that key is missing.
                if (StringUtil.isEmpty(mccTolerance)) {
                    mccTolerance =
                            SDKFeatureMap.getInstance().getCaptureToleranceByMccCode(mccCode);
                }
                // If the fallback lookup also yields an empty or null string, this constructor
                // throws instead of setting a value.
                mMerchantStatus.setCaptureTolerancePercentage(new BigDecimal(mccTolerance));
            }
            isSuccess = true;
        } catch (JSONException e) {
            Logging.e(LOG_TAG,
                    "Exception while parsing merchant status JSON response. Excetion: ", e);
            isSuccess = false;
        }
    }

    @Override
    public void onFailure(ServiceNetworkResponse networkResponse) {
        isSuccess = false;
    }

    public MerchantStatus getMerchantStatus() {
        return mMerchantStatus;
    }
}
