package com.paypal.merchant.sdk.internal.service.impl.hereapi;

import com.paypal.merchant.sdk.internal.SDKCore;
import com.paypal.merchant.sdk.internal.service.AllServers;
import com.paypal.merchant.sdk.internal.service.ServiceRequest;
import com.paypal.merchant.sdk.internal.util.Logging;
import com.paypal.merchant.sdk.internal.util.StringUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents the request object for finalizing or voiding a payment
 */
public class HereFinalizePaymentRequest extends AbstractHereJsonRequest {

    // Logging TAG for the class - Using the class name
    private static final String LOG_TAG = HereFinalizePaymentRequest.class.getSimpleName();

    private String mTxnIdentifier;
    private String mInvoiceId;
    private String mEmv;
    private String mSignature;
    private String mRespCode;
    private String mAction;

    /**
     * Creates an object of HereFinalizePaymentRequest
     *
     * @param invoiceId - InvoiceId
     * @param txnId     - transaction identifier received in the 1st call
     * @param action    - Action string (Authorize, Sale, Void)
     * @param respCode    - response code
     * @param signature - signature captured from the customer to be uploaded
     */
    public HereFinalizePaymentRequest(String invoiceId, String txnId,
                                      String action, String respCode,
                                      String signature) {
        // This constructor leaves mEmv null, so the payload always takes the non-EMV path.
        mTxnIdentifier = txnId;
        mInvoiceId = invoiceId;
        mRespCode = respCode;
        mSignature = signature;
        mAction = action;
    }

    /**
     * Creates an object of HereFinalizePaymentRequest
     * @param invoiceId - InvoiceId
     * @param txnHandle - transaction identifier received in 1st call
     * @param action - Action string (Authorize, Sale, Void)
     * @param respCode - response code
     * @param signature - signature captured
     * @param emv - EMV data
     */
    public HereFinalizePaymentRequest(String invoiceId, String txnHandle, String action, String respCode, String signature, String emv) {
        mTxnIdentifier = txnHandle;
        mInvoiceId = invoiceId;
        mRespCode = respCode;
        mSignature = signature;
        mEmv = emv;
        mAction = action;
    }

    /**
     * @return String representing the URI for finalizing or voiding the payment
     */
    @Override
    public String getURI() {
        // When the mock server is in use, a fixed base URI replaces the configured Here API base
        // URI.
        String baseUri = null;
        if (SDKCore.isMockServerBeingUsed()) {
            baseUri = "https://mock-server.example/server";
        } else {
            baseUri = AllServers.getHereAPIBaseURI();
        }
        // "Void" in any letter case goes to the /void path. Every other action, including null,
        // goes to the payment itself.
        if (null != mAction && mAction.equalsIgnoreCase("Void")) {
            return String.format(baseUri + "/webapps/hereapi/merchant/v1/payment/%s/void", mTxnIdentifier);
        }
        return String.format(baseUri + "/webapps/hereapi/merchant/v1/payment/%s", mTxnIdentifier);
    }

    /**
     * @return String representing the LOG TAG for this class
     */
    @Override
    public String getLoggingName() {
        return LOG_TAG;
    }

    /**
     * @return Request type for this request - POST for Void, PUT otherwise
     */
    @Override
    public ServiceRequest.RequestMethod getRequestMethod() {
        // Must agree with getURI: a void is a POST to .../void, and any other action is a PUT to
        // the payment.
        if (null != mAction && mAction.equalsIgnoreCase("Void")) {
            return ServiceRequest.RequestMethod.POST;
        }
        return ServiceRequest.RequestMethod.PUT;
    }

    /**
     * Forms the JSON payload of the request
     *
     * @return String representing the payload
     */
    @Override
    public String getPayloadAsString() {
        JSONObject request = new JSONObject();
        try {
            request.put("invoiceId", mInvoiceId);
            // responseCode is sent only with EMV data or for a void. A non-EMV, non-void finalize
            // omits it even when one is given.
            if (StringUtil.isNotEmpty(mEmv)) {
                request.put("emvData", mEmv);
                if (StringUtil.isNotEmpty(mRespCode)) {
                    request.put("responseCode", mRespCode);
                }
            } else if (null != mAction && mAction.equalsIgnoreCase("Void")) {
                if (StringUtil.isNotEmpty(mRespCode)) {
                    request.put("responseCode", mRespCode);
                }
            }
            if (StringUtil.isNotEmpty(mSignature)) {
                // Under the mock server, the captured signature is replaced by a fixed string.
                if (SDKCore.isMockServerBeingUsed()) {
                    request.put("signature", "FAKE_SIGNATURE");
                } else {
                    request.put("signature", mSignature);
                }
            }
        } catch (JSONException e) {
            Logging.e(LOG_TAG, "Exception while creating Finalize payment JSON. Exception: ", e);
        }
        // Always returns the object built so far, even after a JSON failure, so the payload is
        // never null.
        return request.toString();
    }
}
