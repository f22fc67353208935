/*
 * Builds a POST asking the server to send a receipt, by email or to a phone number, for either a
 * transaction record or an invoice, depending on the constructor used. getURI places the record's
 * handle or ID in the path when one exists. getPayloadAsString fills in the invoice ID, the
 * destination, an optional transaction type and any buyer receipt identifiers. When a record is
 * set, both methods use it in preference to the invoice.
 */
package com.paypal.merchant.sdk.internal.service.impl.hereapi;

import com.paypal.merchant.sdk.domain.BuyerInfo;
import com.paypal.merchant.sdk.domain.Invoice;
import com.paypal.merchant.sdk.domain.TransactionRecord;
import com.paypal.merchant.sdk.internal.service.AllServers;
import com.paypal.merchant.sdk.internal.service.ServiceRequest;
import com.paypal.merchant.sdk.internal.util.Logging;
import com.paypal.merchant.sdk.internal.util.StringUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class SendReceiptRequest extends AbstractHereJsonRequest {

    private static final String LOG_TAG = SendReceiptRequest.class.getSimpleName();
    /**
     * Each constructor sets only one of mRecord and mInvoice, leaving the other null.
     */
    private TransactionRecord mRecord;
    private String mSendTo;
    /**
     * Decides whether mSendTo is sent under the "email" key or the "phoneNumber" key.
     */
    private boolean mIsEmail;
    private Invoice mInvoice;
    private String mTransactionType;

    public SendReceiptRequest(TransactionRecord transactionRecord, String sendTo, boolean isEmail,
            String transactionType) {
        mIsEmail = isEmail;
        mRecord = transactionRecord;
        mSendTo = sendTo;
        mTransactionType = transactionType;
    }

    public SendReceiptRequest(Invoice invoice, String sendTo, boolean isEmail,
            String transactionType) {
        mIsEmail = isEmail;
        mInvoice = invoice;
        mSendTo = sendTo;
        mTransactionType = transactionType;
    }

    @Override
    public String getURI() {
        String url =
                AllServers.getHereAPIBaseURI() + "/webapps/hereapi/merchant/v1/payment/";

        if (null != mRecord) {
            // The transaction handle is preferred; the transaction ID is used only when the handle
            // is empty.
            String id = StringUtil.isNotEmpty(mRecord.getTransactionHandle())
                    ? mRecord.getTransactionHandle()
                    : mRecord.getTransactionId();
            if (StringUtil.isNotEmpty(id)) {
                // For example, handle "H1" yields .../merchant/v1/payment/H1/sendReceipt.
                return String.format(url + "%s/sendReceipt", id);
            }
        }

        // Reached for invoice requests and for records with neither a handle nor an ID. The path
        // then carries no ID, leaving invoiceId in the body as the only identifier.
        return url + "sendReceipt";
    }

    @Override
    public ServiceRequest.RequestMethod getRequestMethod() {
        return ServiceRequest.RequestMethod.POST;
    }

    @Override
    public String getLoggingName() {
        return LOG_TAG;
    }

    @Override
    public String getPayloadAsString() {
        JSONObject request = new JSONObject();
        try {
            // Takes the record's invoice ID when a record was given, otherwise the standalone
            // invoice's ID.
            request.put("invoiceId", mRecord != null ? mRecord.getPayPalInvoiceId()
                    : mInvoice.getId());
            if (mIsEmail) {
                request.put("email", mSendTo);
            } else {
                request.put("phoneNumber", mSendTo);
            }

            // The key is added only when isNotEmpty accepts the value; otherwise it is absent from
            // the body.
            if (StringUtil.isNotEmpty(mTransactionType)) {
                request.put("transactionType", mTransactionType);
            }

            Invoice invoice = null;
            if (null != mRecord) {
                invoice = mRecord.getInvoice();
            } else {
                invoice = mInvoice;
            }
            // Both default to empty strings, so the customerId and receiptPreferenceToken keys are
            // always present, even without an invoice or buyer info.
            String customerID = "";
            String preferenceToken = "";
            if (null != invoice) {
                BuyerInfo buyerInfo = invoice.getBuyerInfo();
                if (null != buyerInfo) {
                    if (null != buyerInfo.getReceiptCustomerId()) {
                        customerID = invoice.getBuyerInfo().getReceiptCustomerId();
                    }

                    if (null != buyerInfo.getReceiptPreferenceToken()) {
                        preferenceToken = invoice.getBuyerInfo().getReceiptPreferenceToken();
                    }
                }
            }
            request.put("customerId", customerID);
            request.put("receiptPreferenceToken", preferenceToken);

            return request.toString();
        } catch (JSONException e) {
            Logging.e(LOG_TAG, "Exception while constructing request. Exception: ", e);

        }
        // Null is returned only when building the JSON throws.
        return null;
    }
}
