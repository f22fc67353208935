/*
 * Reads an invoice update reply into a new InvoiceStatus holding the invoice ID, the number and
 * the total the service computed. Unlike the create reply, it writes nothing back to an invoice
 * object.
 */
package com.paypal.merchant.sdk.internal.service.impl.hereapi;

import com.paypal.merchant.sdk.internal.domain.InvoiceStatus;
import com.paypal.merchant.sdk.internal.exception.ServiceError;
import com.paypal.merchant.sdk.internal.service.ServiceNetworkResponse;
import com.paypal.merchant.sdk.internal.util.Logging;

import org.json.JSONException;
import org.json.JSONObject;

public class HereInvoiceUpdateResponse extends AbstractHereJsonResponse {

    private final static String LOG_TAG = HereInvoiceUpdateResponse.class.getSimpleName();
    private InvoiceStatus mInvoiceStatus;

    @Override
    public void onSuccess(JSONObject response) {

        mInvoiceStatus = new InvoiceStatus();

        try {
            // ID and number are required and throw into the catch. total is optional and falls
            // back to 0.0, so a reply without a total still parses successfully.
            mInvoiceStatus.setInvoiceId(response.getString("invoiceID"));
            mInvoiceStatus.setInvoiceNumber(response.getString("number"));
            mInvoiceStatus.setServiceComputedTotal(response.optDouble("total", 0.0));

            isSuccess = true;

        } catch (JSONException e) {
            isSuccess = false;
            addError(new ServiceError("01020", "Error while processing JSON response.", ""));
            Logging.e(LOG_TAG, "Exception while processing JSON response. Exception: ", e);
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
        return mInvoiceStatus;
    }

}
