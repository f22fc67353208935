/*
 * Parses the take-payment reply into transaction numbers, codes and masked buyer contact details,
 * and exposes them through getters. onSuccess reads the top-level fields, then the optional
 * maskedBuyerInfo block, taking only the first masked email and first masked phone. Every field
 * starts as "", so getters never return null before parsing or after a failure.
 */
package com.paypal.merchant.sdk.internal.service.impl.mobileacquiringapi;

import com.paypal.merchant.sdk.internal.service.ServiceNetworkResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Response parser for MerchantTakePaymentAPI.
 */
public class MerchantTakePaymentResponse extends AbstractJsonResponse {

    private String mTxNum = "";
    private String mTxHandle = "";
    private String mResponseCode = "";
    private String mAuthCode = "";
    private String mCustomerId = "";
    private String mReceiptPreferenceToken = "";
    private String mMaskedEmail = "";
    private String mMaskedPhone = "";
    private String mPhoneCallingCode = "";

    @Override
    public void onSuccess(JSONObject response) {
        // optString returns "" for missing keys, so the empty-string defaults hold after parsing
        // too.
        mResponseCode = response.optString("responseCode");
        mTxHandle = response.optString("txnHandle");
        mTxNum = response.optString("txn_num");
        mAuthCode = response.optString("authCode");

        JSONObject maskedBuyerInfo = response.optJSONObject("maskedBuyerInfo");
        if (null != maskedBuyerInfo) {
            // customerId and the preference token are read only when maskedBuyerInfo is present.
            mCustomerId = maskedBuyerInfo.optString("customerId");
            mReceiptPreferenceToken = maskedBuyerInfo.optString("receiptPreferenceToken");
            JSONArray maskedEmail = maskedBuyerInfo.optJSONArray("maskedEmail");
            if (null != maskedEmail && maskedEmail.length() > 0) {
                // Only the first masked email in the array is kept.
                mMaskedEmail = maskedEmail.optString(0);
            }

            JSONArray maskedPhones = maskedBuyerInfo.optJSONArray("maskedPhones");
            if (null != maskedPhones && maskedPhones.length() > 0) {
                JSONObject maskedPhoneInfo = maskedPhones.optJSONObject(0);
                // The phone's "countryCode" field is stored as the calling code.
                mPhoneCallingCode = maskedPhoneInfo.optString("countryCode", "");
                mMaskedPhone = maskedPhoneInfo.optString("phoneNumber", "");
            }
        }
        // Success is set even when maskedBuyerInfo is absent.
        isSuccess = true;
    }

    @Override
    public void onFailure(ServiceNetworkResponse networkResponse) {
        isSuccess = false;
    }

    public String getTxNum() {
        return mTxNum;
    }

    public String getTxHandle() {
        return mTxHandle;
    }

    public String getResponseCode() {
        return mResponseCode;
    }

    public String getAuthCode() {
        return mAuthCode;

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
