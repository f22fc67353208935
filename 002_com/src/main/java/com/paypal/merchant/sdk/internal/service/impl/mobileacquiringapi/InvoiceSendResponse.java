/*
 * Turns the reply of a send-invoice call into an InvoiceStatus holding the invoice ID and its URL,
 * and records whether the call succeeded. Callers check isSuccessfulSend before reading
 * getInvoiceStatus.
 */
package com.paypal.merchant.sdk.internal.service.impl.mobileacquiringapi;

import com.paypal.merchant.sdk.internal.domain.InvoiceStatus;
import com.paypal.merchant.sdk.internal.service.ServiceNetworkResponse;
import com.paypal.merchant.sdk.internal.util.Logging;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Calls callback handlers to process success or failure of send invoice call.
 */
public class InvoiceSendResponse extends AbstractJsonResponse {

    private static final String LOG_TAG = InvoiceSendResponse.class.getSimpleName();
    /**
     * Null until onSuccess runs; if invoiceID or invoiceURL is missing it is a non-null object
     * with only the fields read before the failure.
     */
    private InvoiceStatus mInvoiceStatus;

    @Override
    public void onSuccess(JSONObject response) {
        try {
            mInvoiceStatus = new InvoiceStatus();
            mInvoiceStatus.setInvoiceId(response.getString("invoiceID"));
            mInvoiceStatus.setUrl(response.getString("invoiceURL"));
            // Set only after both keys were read.
            isSuccess = true;
        } catch (JSONException e) {
            isSuccess = false;
            Logging.e(LOG_TAG, "Exception while processing invoice JSON response. Exception: ", e);
        }
    }

    @Override
    public void onFailure(ServiceNetworkResponse response) {
        isSuccess = false;
    }

    /**
     * Returns if invoice was successfully sent.
     *
     * @return Boolean
     */
    public Boolean isSuccessfulSend() {
        // Boxes the inherited flag, which is false after onFailure or a parse error.
        return this.isSuccess;
    }

    public InvoiceStatus getInvoiceStatus() {
        return this.mInvoiceStatus;
    }
}
