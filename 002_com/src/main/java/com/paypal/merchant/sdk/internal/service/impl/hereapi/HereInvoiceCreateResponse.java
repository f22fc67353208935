/*
 * Handles the service reply to an invoice create call. On success it reads the service-assigned
 * invoice ID and number into a new InvoiceStatus and copies both onto the invoice given to the
 * constructor, so the caller's own invoice object is updated in place. A parse failure or a
 * network failure leaves isSuccess false.
 */
package com.paypal.merchant.sdk.internal.service.impl.hereapi;

import com.paypal.merchant.sdk.internal.domain.InvoiceImpl;
import com.paypal.merchant.sdk.internal.domain.InvoiceStatus;
import com.paypal.merchant.sdk.internal.exception.ServiceError;
import com.paypal.merchant.sdk.internal.service.ServiceNetworkResponse;
import com.paypal.merchant.sdk.internal.util.Logging;

import org.json.JSONException;
import org.json.JSONObject;

public class HereInvoiceCreateResponse extends AbstractHereJsonResponse {

    private final static String LOG_TAG = HereInvoiceCreateResponse.class.getSimpleName();
    /**
     * This is the reference passed to the constructor, so the invoice the caller holds is the one
     * that receives the ID and number.
     */
    private InvoiceImpl mInvoice;
    private InvoiceStatus invoiceStatus;

    public HereInvoiceCreateResponse(InvoiceImpl invoice) {

        this.mInvoice = invoice;
    }

    @Override
    public void onSuccess(JSONObject response) {

        invoiceStatus = new InvoiceStatus();

        try {
            // Both keys are required. If either is missing, getString throws, and the catch
            // records a parse error and clears isSuccess.
            invoiceStatus.setInvoiceId(response.getString("invoiceID"));
            invoiceStatus.setInvoiceNumber(response.getString("number"));

            mInvoice.setInvoiceID(invoiceStatus.getInvoiceId());
            mInvoice.setInvoiceNumber(invoiceStatus.getInvoiceNumber());
            isSuccess = true;
        } catch (JSONException e) {
            ServiceError error = new ServiceError("01020", "Error while processing JSON response.", "");
            addError(error);
            Logging.e(LOG_TAG, "Exception in onSuccess of HereInvoiceCreateResponse. Exception: ", e);
            isSuccess = false;
        }
    }

    @Override
    public void onFailure(ServiceNetworkResponse networkResponse) {
        isSuccess = false;
    }

    /**
     * Null until onSuccess has run.
     */
    public InvoiceStatus getInvoiceStatus() {
        return this.invoiceStatus;
    }
}
