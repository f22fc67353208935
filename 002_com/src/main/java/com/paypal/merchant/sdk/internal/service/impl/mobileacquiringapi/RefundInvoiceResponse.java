/*
 * Turns an invoice JSON reply into an InvoiceStatus and a success flag. onSuccess builds a new
 * status from invoiceID, invoiceURL and invoiceNumber, while onFailure only clears the flag.
 * Callers read isSuccessfulCancel and getInvoiceStatus after one of these callbacks has run.
 */
package com.paypal.merchant.sdk.internal.service.impl.mobileacquiringapi;

import com.paypal.merchant.sdk.internal.domain.InvoiceStatus;
import com.paypal.merchant.sdk.internal.service.ServiceNetworkResponse;
import com.paypal.merchant.sdk.internal.util.Logging;

import org.json.JSONException;
import org.json.JSONObject;

public class RefundInvoiceResponse extends AbstractJsonResponse {
    /**
     * The Constant LOG_TAG.
     */
    private static final String LOG_TAG = RefundInvoiceResponse.class.getSimpleName();

    /**
     * The invoice status.
     */
    private InvoiceStatus mInvoiceStatus;

    /* (non-Javadoc)
     * @see com.paypal.merchant.sdk.internal.service.impl.AbstractJsonResponse#onSuccess(org.json.JSONObject)
     */
    @Override
    public void onSuccess(JSONObject jsonResponse) {
        // getString throws JSONException when a key is missing, so a partial reply leaves
        // mInvoiceStatus created but only partly filled, with isSuccess false.
        try {
            mInvoiceStatus = new InvoiceStatus();
            mInvoiceStatus.setInvoiceId(jsonResponse.getString("invoiceID"));
            mInvoiceStatus.setUrl(jsonResponse.getString("invoiceURL"));
            mInvoiceStatus.setInvoiceNumber(jsonResponse.getString("invoiceNumber"));
            // Set after all three reads, so it becomes true only when every field was found.
            isSuccess = true;
        } catch (JSONException e) {
            isSuccess = false;
            Logging.e(LOG_TAG, "Exception while processing invoice JSON response. Exception: ", e);
        }
    }

    /* (non-Javadoc)
     * @see com.paypal.merchant.sdk.internal.service.impl.AbstractJsonResponse#onFailure(com.paypal.merchant.sdk.internal.service.ServiceNetworkResponse)
     */
    @Override
    public void onFailure(ServiceNetworkResponse res) {
        isSuccess = false;
    }

    /**
     * Checks if the request succeeded.
     *
     * @return the boolean
     */
    public Boolean isSuccessfulCancel() {
        return isSuccess;
    }

    /**
     * Returns the mInvoiceStatus.
     *
     * @return the mInvoiceStatus
     */
    public InvoiceStatus getInvoiceStatus() {
        // Null until onSuccess runs, and onFailure leaves any earlier value in place.
        return mInvoiceStatus;
    }

}
