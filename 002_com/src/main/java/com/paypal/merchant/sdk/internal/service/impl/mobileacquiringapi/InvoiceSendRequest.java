/*
 * Builds the endpoint and JSON body that ask the service to send one invoice, identified by the ID
 * given to the constructor. The body holds that ID plus a request envelope with the error language
 * and detail level.
 */
package com.paypal.merchant.sdk.internal.service.impl.mobileacquiringapi;

import com.paypal.merchant.sdk.internal.service.AllServers;
import com.paypal.merchant.sdk.internal.util.Logging;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The payload issued to REST API Gateway which includes the ID of the invoice
 * to be sent to the customer for bill payment.
 */
public class InvoiceSendRequest extends AbstractJsonRequest {

    private static final String LOG_TAG = InvoiceSendRequest.class.getSimpleName();
    private String mInvoiceId;

    public InvoiceSendRequest(String invoiceId) {
        mInvoiceId = invoiceId;
    }

    @Override
    public String getURI() {
        return AllServers.getUrlForApi("SendInvoice");
    }

    @Override
    public String getPayloadAsString() {
        JSONObject createRequest = new JSONObject();

        try {
            // org.json drops a key whose value is null, so a null ID yields a body with only the
            // envelope.
            createRequest.put("invoiceID", mInvoiceId);

            JSONObject requestEnvelope = new JSONObject();
            requestEnvelope.put("errorLanguage", "en_US");
            requestEnvelope.put("detailLevel", "ReturnAll");
            createRequest.put("requestEnvelope", requestEnvelope);

        } catch (JSONException e) {
            // The object built so far is still returned after a JSON error.
            Logging.e(LOG_TAG, "Exception in getPayloadAsString of InvoiceSendRequest. Exception: ", e);
        }

        return createRequest.toString();
    }

    @Override
    public String getLoggingName() {
        return LOG_TAG;
    }
}
