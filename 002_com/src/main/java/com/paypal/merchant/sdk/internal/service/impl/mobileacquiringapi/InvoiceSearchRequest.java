/*
 * Builds the endpoint and JSON body for a paged invoice search for one merchant email, optionally
 * filtered by invoice status. The constructor fixes the page number, page size, email and status
 * list, and getURI, getLoggingName and getPayloadAsString only read them, so one instance yields
 * the same payload on every call.
 */
package com.paypal.merchant.sdk.internal.service.impl.mobileacquiringapi;

import com.paypal.merchant.sdk.domain.Invoice;
import com.paypal.merchant.sdk.internal.service.AllServers;
import com.paypal.merchant.sdk.internal.util.Logging;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The payload issued to REST API Gateway which includes page info for searching
 * invoices from remote.
 */
public class InvoiceSearchRequest extends AbstractJsonRequest {

    private static final String LOG_TAG = InvoiceSearchRequest.class.getSimpleName();
    private final int _pageNum;
    private final int _pageSize;
    private final String _merchantEmail;
    /**
     * May be null, which leaves the parameters object empty; an empty list sends an empty status
     * array instead.
     */
    private List<Invoice.Status> _invoiceStatusList;

    public InvoiceSearchRequest(String merchantEmail, int pageNum, int pageSize, List<Invoice.Status> statuses) {
        _merchantEmail = merchantEmail;
        _pageNum = pageNum;
        _pageSize = pageSize;
        _invoiceStatusList = statuses;
    }

    @Override
    public String getURI() {
        return AllServers.getUrlForApi("SearchInvoices");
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

    @Override
    public String getPayloadAsString() {
        JSONObject createRequest = new JSONObject();

        try {
            // Add parameters
            JSONObject parameters = new JSONObject();

            // Add status collection if available
            if (_invoiceStatusList != null) {
                JSONArray statusJSONArray = new JSONArray();
                for (Invoice.Status status : _invoiceStatusList) {
                    // Each status is sent by its getName value, in list order.
                    statusJSONArray.put(status.getName());
                }
                parameters.put("status", statusJSONArray);
            }

            createRequest.put("merchantEmail", _merchantEmail);
            // Page number and size are sent as JSON strings, not numbers: page 2 with size 20
            // becomes "2" and "20".
            createRequest.put("page", String.valueOf(_pageNum));
            createRequest.put("pageSize", String.valueOf(_pageSize));

            // Add a request envelope
            JSONObject errorLanguage = new JSONObject().put("errorLanguage", "en_US");
            createRequest.put("requestEnvelope", errorLanguage);
            // parameters is always added, even when it holds no status array.
            createRequest.put("parameters", parameters);

        } catch (JSONException e) {
            // On a JSON error the partly built object is still serialized and returned.
            Logging.e(LOG_TAG, "Exception in getPayloadAsString of InvoiceSearchRequest. Exception: ", e);
        }

        return createRequest.toString();
    }
}
