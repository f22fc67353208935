package com.paypal.merchant.sdk.internal.service.impl.mobileacquiringapi;

import com.paypal.merchant.sdk.internal.domain.InvoiceImpl;
import com.paypal.merchant.sdk.internal.service.AllServers;
import com.paypal.merchant.sdk.internal.util.Logging;
import com.paypal.merchant.sdk.internal.util.StringUtil;

import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The payload issued to REST API Gateway which includes the invoice JSON
 * payload, which will get saved in the Invoicing Service.
 */
public class InvoiceUpdateRequest extends AbstractJsonRequest {

    /**
     * Invoice ID length is fixed and is of 24 char. Upper case alphabets and
     * numbers. Each 4 char groups are separated by "-" as shown below.
     * 1234-1234-1234-1234-1234
     */
    private static final Pattern INVOICE_ID_PATTERN = Pattern.compile("^[A-Z0-9]{4}-[A-Z0-9]{4}-[A-Z0-9]{4}-[A-Z0-9]{4}-[A-Z0-9]{4}$");
    private static final String LOG_TAG = InvoiceUpdateRequest.class.getSimpleName();
    private InvoiceImpl mInvoice;

    public InvoiceUpdateRequest(InvoiceImpl invoice) {
        mInvoice = invoice;
    }

    /**
     * Create or update is chosen only by the id's format. A null id, or one not shaped like a
     * server id, goes to CreateInvoice.
     */
    @Override
    public String getURI() {
        String requestUrl = null;
        if (null == mInvoice.getId() || !isCreatedOnServer(mInvoice.getId())) {
            // if we don't have an id or the id is not from the server then
            // create
            requestUrl = AllServers.getUrlForApi("CreateInvoice");
        } else {
            requestUrl = AllServers.getUrlForApi("UpdateInvoice");
        }
        return requestUrl;
    }

    /**
     * Returns logging name
     *
     * @return LOG_TAG
     */
    @Override
    public String getLoggingName() {
        return LOG_TAG;
    }

    /**
     * Must apply the same test as getURI and getPayloadAsString, so the verb, URL and payload
     * agree.
     */
    public String getVerb() {
        if (null == mInvoice.getId() || !isCreatedOnServer(mInvoice.getId())) {
            return "CreateInvoice";
        } else {
            return "UpdateInvoice";
        }
    }

    @Override
    public String getPayloadAsString() {
        JSONObject createRequest = new JSONObject();

        try {
            // Reparses the invoice's own JSON string. If it is invalid, the catch below logs the
            // error and "{}" is returned.
            JSONObject invoiceAsJSON = new JSONObject(mInvoice.getAsJSON());

            // if it isn't from the server, don't send the id
            if (null != mInvoice.getId() && isCreatedOnServer(mInvoice.getId())) {
                // invoiceID is sent only with a server-shaped id, so create requests carry no
                // local id.
                createRequest.put("invoiceID", mInvoice.getId());
            }
            createRequest.put("invoice", invoiceAsJSON);

            // Add a request envelope
            JSONObject errorLanguage = new JSONObject().put("errorLanguage", "en_US");
            createRequest.put("requestEnvelope", errorLanguage);
        } catch (JSONException e) {
            Logging.e(LOG_TAG, "Exception in getPayloadAsString of InvoiceUpdateRequest. Exception: ", e);
        }

        return createRequest.toString();
    }

    /**
     * Checks if invoice exists on sever.
     *
     * @param id
     * @return boolean
     */
    private boolean isCreatedOnServer(String id) {
        // A null or empty id counts as not created on the server.
        if (StringUtil.isEmpty(id)) {
            return false;
        }
        // For example, "AB12-CD34-EF56-GH78-JK90" matches, while lower-case letters or missing
        // dashes do not.
        return INVOICE_ID_PATTERN.matcher(id).matches();
    }
}
