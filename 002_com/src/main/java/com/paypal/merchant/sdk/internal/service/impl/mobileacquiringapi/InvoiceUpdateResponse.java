/*
 * Reads the reply to an invoice create or update call into an InvoiceStatus holding the invoice
 * ID, number and service-computed total. The invoice passed to the constructor is only held and
 * handed back by getInvoice; onSuccess does not change it.
 */
package com.paypal.merchant.sdk.internal.service.impl.mobileacquiringapi;

import com.paypal.merchant.sdk.internal.domain.InvoiceImpl;
import com.paypal.merchant.sdk.internal.domain.InvoiceStatus;
import com.paypal.merchant.sdk.internal.service.ServiceNetworkResponse;
import com.paypal.merchant.sdk.internal.util.Logging;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Calls back handler methods to handle success or failure of a invoice update
 * call.
 */
public class InvoiceUpdateResponse extends AbstractJsonResponse {

    private static final String LOG_TAG = InvoiceUpdateResponse.class.getSimpleName();
    private InvoiceStatus mInvoiceUpdateStatus;
    private InvoiceImpl mInvoice;

    public InvoiceUpdateResponse(InvoiceImpl invoice) {
        mInvoice = invoice;
    }

    @Override
    public void onSuccess(JSONObject response) {
        try {
            // All three keys are read before the status object is created, so a missing one leaves
            // mInvoiceUpdateStatus null or unchanged.
            String invoiceID = response.getString("invoiceID");
            String invoiceNumber = response.getString("invoiceNumber");
            String totalAmount = response.getString("totalAmount");

            mInvoiceUpdateStatus = new InvoiceStatus();
            mInvoiceUpdateStatus.setInvoiceId(invoiceID);
            mInvoiceUpdateStatus.setInvoiceNumber(invoiceNumber);

            // totalAmount arrives as text in hundredths and is divided by 100, so "1250" becomes
            // 12.5.
            Double total = Double.parseDouble(totalAmount) / 100.0;
            mInvoiceUpdateStatus.setServiceComputedTotal(total);
            // Set only after the total has been stored.
            isSuccess = true;
        } catch (JSONException e) {
            isSuccess = false;
            Logging.e(LOG_TAG, "Exception while processing invoice JSON response. Exception: ", e);
        }
    }

    @Override
    public void onFailure(ServiceNetworkResponse networkResponse) {
        isSuccess = false;
    }

    public InvoiceStatus getInvoiceStatus() {
        return mInvoiceUpdateStatus;
    }

    public InvoiceImpl getInvoice() {
        return mInvoice;
    }

}
