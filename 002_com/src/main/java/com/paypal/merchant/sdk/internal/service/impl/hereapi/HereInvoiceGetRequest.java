/*
 * Describes a GET for a single invoice by its service ID with no request body; only the ID and the
 * fixed invoices path go into the URI.
 */
package com.paypal.merchant.sdk.internal.service.impl.hereapi;

import com.paypal.merchant.sdk.internal.service.AllServers;
import com.paypal.merchant.sdk.internal.service.ServiceRequest;

public class HereInvoiceGetRequest extends AbstractHereJsonRequest {

    private final static String LOG_TAG = HereInvoiceGetRequest.class.getSimpleName();
    private String mInvoiceId;

    /**
     * Constructor for the invoice get request object.
     *
     * @param invoiceId The invoiceId of the invoice to fetch from the service.
     */
    public HereInvoiceGetRequest(String invoiceId) {

        mInvoiceId = invoiceId;
    }

    @Override
    public String getURI() {
        // The ID is concatenated without any encoding, so it must already be a valid path segment.
        return AllServers.getHereAPIBaseURI() + "/webapps/hereapi/merchant/v1/invoices/" + mInvoiceId;
    }

    @Override
    public ServiceRequest.RequestMethod getRequestMethod() {
        return ServiceRequest.RequestMethod.GET;
    }

    @Override
    public String getPayloadAsString() {

        return null;
    }


    @Override
    public String getLoggingName() {
        return LOG_TAG;
    }
}
