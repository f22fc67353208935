/*
 * Parses the finalize-transaction reply into a transaction number and the buyer's masked receipt
 * contact details, which the getters expose. Every field starts as an empty string, so the getters
 * return empty text for anything the reply leaves out, or for everything if only onFailure ran.
 */
package com.paypal.merchant.sdk.internal.service.impl.mobileacquiringapi;

import com.paypal.merchant.sdk.internal.service.ServiceNetworkResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class MerchantFinalizePaymentResponse extends AbstractJsonResponse {

    private String mTxNum = "";
    private String mCustomerId = "";
    private String mReceiptPreferenceToken = "";
    private String mMaskedEmail = "";
    private String mMaskedPhone = "";
    private String mPhoneCallingCode = "";


    @Override
    public void onSuccess(JSONObject jsonEntity) {
        // optString yields an empty string when txn_num is absent, overwriting the initial value
        // rather than failing.
        mTxNum = jsonEntity.optString("txn_num");

        JSONObject maskedBuyerInfo = jsonEntity.optJSONObject("maskedBuyerInfo");
        if (null != maskedBuyerInfo) {
            mCustomerId = maskedBuyerInfo.optString("customerId");
            mReceiptPreferenceToken = maskedBuyerInfo.optString("receiptPreferenceToken");
            JSONArray maskedEmail = maskedBuyerInfo.optJSONArray("maskedEmail");
            // Only the first masked email is kept; an empty or missing array leaves the field
            // empty.
            if (null != maskedEmail && maskedEmail.length() > 0) {
                mMaskedEmail = maskedEmail.optString(0);
            }

            JSONArray maskedPhones = maskedBuyerInfo.optJSONArray("maskedPhones");
            // Only the first phone entry is used, taking its countryCode and phoneNumber with
            // empty-string defaults.
            if (null != maskedPhones && maskedPhones.length() > 0) {
                JSONObject maskedPhoneInfo = maskedPhones.optJSONObject(0);
                mPhoneCallingCode = maskedPhoneInfo.optString("countryCode", "");
                mMaskedPhone = maskedPhoneInfo.optString("phoneNumber", "");
            }
        }
        // Success is set even when maskedBuyerInfo is missing.
        this.isSuccess = true;
    }

    @Override
    public void onFailure(ServiceNetworkResponse networkResponse) {
        this.isSuccess = false;

    }

    public String getTxNum() {
        return mTxNum;
    }

    public String getCustomerId() {
        return mCustomerId;
    }

    public String getReceiptPreferenceToken() {
        return mReceiptPreferenceToken;
    }

    public String getMaskedEmail() {
        return mMaskedEmail;
    }

    public String getMaskedPhone() {
        return mMaskedPhone;
    }

    public String getPhoneCallingCode() {
        return mPhoneCallingCode;
    }
}
