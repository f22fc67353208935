/*
 * Parses the capture reply into ids, type, status and amounts. Plain string fields are copied with
 * optString, so missing keys become "". AMT, FEEAMT and TAXAMT are URL-decoded as UTF-8 first and
 * turned into BigDecimal only when non-empty, so missing amounts stay null. A null response leaves
 * every field and isSuccess untouched.
 */
package com.paypal.merchant.sdk.internal.service.impl.mobileacquiringapi;

import com.paypal.merchant.sdk.internal.service.ServiceNetworkResponse;
import com.paypal.merchant.sdk.internal.service.impl.AbstractNVPResponse;
import com.paypal.merchant.sdk.internal.util.Logging;
import com.paypal.merchant.sdk.internal.util.StringUtil;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URLDecoder;

import org.json.JSONObject;

/**
 * Response parser for the NVP Capture API. The amounts are url encoded, so they are decoded
 * using UTF-8 encoding.
 */
public class NVPCaptureResponse extends AbstractNVPResponse {

    private static final String LOG_TAG = NVPCaptureResponse.class.getSimpleName();

    private static final String URL_ENCODING = "UTF-8";

    /**
     * All fields stay null until onSuccess runs with a non-null response.
     */
    private String mCaptureId;
    private String mAuthorizationId;
    private String mCorrelationId;
    private String mParentTransanctionId;
    private String mReceiptId;
    private String mTransactionType;
    private String mPaymentType;
    private BigDecimal mAmount;
    private BigDecimal mFeeAmount;
    private BigDecimal mTaxAmount;
    private String mPaymentStatus;

    @Override
    public void onSuccess(JSONObject response) {
        // On a null response nothing is parsed and isSuccess is not set here.
        if (response != null) {
            mCaptureId = response.optString("TRANSACTIONID");
            mAuthorizationId = response.optString("AUTHORIZATIONID");
            mCorrelationId = response.optString("CORRELATIONID");
            mParentTransanctionId = response.optString("PARENTTRANSACTIONID");
            mReceiptId = response.optString("RECEIPTID");
            mTransactionType = response.optString("TRANSACTIONTYPE");
            mPaymentType = response.optString("PAYMENTTYPE");

            // Decode all the url encoded strings & initialize the BigDecimal value.
            try {
                String temp = response.optString("AMT");
                // Decoding turns e.g. "12%2E50" into "12.50" before parsing.
                temp = URLDecoder.decode(temp, URL_ENCODING);
                // An empty amount leaves mAmount null instead of zero.
                if (StringUtil.isNotEmpty(temp)) {
                    mAmount = new BigDecimal(temp);
                }

                temp = response.optString("FEEAMT");
                temp = URLDecoder.decode(temp, URL_ENCODING);
                if (StringUtil.isNotEmpty(temp)) {
                    mFeeAmount = new BigDecimal(temp);
                }

                temp = response.optString("TAXAMT");
                temp = URLDecoder.decode(temp, URL_ENCODING);
                if (StringUtil.isNotEmpty(temp)) {
                    mTaxAmount = new BigDecimal(temp);
                }
            } catch (UnsupportedEncodingException e1) {
                Logging.e(LOG_TAG, "Exception while parsing the response. Exception: ", e1);
            }

            mPaymentStatus = response.optString("PAYMENTSTATUS");
            isSuccess = true;
        }
    }

    @Override
    public void onFailure(ServiceNetworkResponse response) {
        isSuccess = false;
    }


    public String getCaptureId() {
        return mCaptureId;
    }

    public String getAuthorizationId() {
        return mAuthorizationId;
    }

    /**
     * Overrides the base response's correlation id with the value parsed here.
     */
    @Override
    public String getCorrelationId() {
        return mCorrelationId;
    }

    public String getParentTransanctionId() {
        return mParentTransanctionId;
    }

    public String getReceiptId() {
        return mReceiptId;
    }

    public String getTransactionType() {
        return mTransactionType;
    }

    public String getPaymentType() {
        return mPaymentType;
    }

    public BigDecimal getAmount() {
        return mAmount;
    }

    public BigDecimal getFeeAmount() {
        return mFeeAmount;
    }

    public BigDecimal getTaxAmount() {
        return mTaxAmount;
    }

    public String getPaymentStatus() {
        return mPaymentStatus;
    }
}
