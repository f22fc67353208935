/*
 * Builds the JSON body for the MerchantFinalizeTransaction API from an invoice ID, a transaction
 * handle, an action, and an optional response code, signature and EMV data. The constructors fix
 * all values, and getPayloadAsString serialises them, leaving out each optional field that
 * StringUtil.isNotEmpty rejects.
 */
package com.paypal.merchant.sdk.internal.service.impl.mobileacquiringapi;

import com.paypal.merchant.sdk.internal.service.AllServers;
import com.paypal.merchant.sdk.internal.util.Logging;
import com.paypal.merchant.sdk.internal.util.StringUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class MerchantFinalizePaymentRequest extends AbstractJsonRequest {

    private static final String LOG_TAG = MerchantFinalizePaymentRequest.class.getSimpleName();
    private String mInvoiceId;
    private String mTxnHandle;
    private String mAction;
    private String mRespCode;
    private String mEmv;
    private String mSignature;

    /**
     * Leaves mEmv null, so the payload carries no emv key.
     */
    public MerchantFinalizePaymentRequest(String invoiceId, String txnHandle, String action, String respCode, String signature) {
        mInvoiceId = invoiceId;
        this.mTxnHandle = txnHandle;
        this.mAction = action;
        this.mRespCode = respCode;
        this.mSignature = signature;
    }

    /**
     * Same as the five-argument form plus EMV data, which reaches the payload only when non-empty.
     */
    public MerchantFinalizePaymentRequest(String invoiceId, String txnHandle, String action, String respCode, String signature, String emv) {
        mInvoiceId = invoiceId;
        this.mTxnHandle = txnHandle;
        this.mAction = action;
        this.mRespCode = respCode;
        this.mSignature = signature;
        this.mEmv = emv;
    }

    @Override
    public String getURI() {
        return AllServers.getUrlForApi("MerchantFinalizeTransaction");
    }

    @Override
    public String getLoggingName() {
        return LOG_TAG;
    }

    @Override
    public String getPayloadAsString() {
        JSONObject request = new JSONObject();
        try {
            // The three leading fields are always put; a null value here makes org.json omit the
            // key instead of throwing.
            request.put("invoiceId", mInvoiceId);
            request.put("txnHandle", mTxnHandle);
            request.put("action", mAction);
            if(StringUtil.isNotEmpty(mRespCode)) {
                request.put("responseCode", mRespCode);
            }

            if (StringUtil.isNotEmpty(mEmv)) {
                request.put("emv", mEmv);
            }

            if (StringUtil.isNotEmpty(mSignature)) {
                request.put("signature", mSignature);
            }

        } catch (JSONException je) {
            // The failure is only logged; the partly built object is still serialised and
            // returned.
            Logging.e(LOG_TAG, "Exception in getPayloadAsString of MerchantFinalizePaymentRequest. Exception: ", je);
        }
        return request.toString();
    }
}
