/*
 * Builds a DELETE call for one existing invoice: the invoice's service ID is appended to the
 * invoices path, and no body is sent.
 */
package com.paypal.merchant.sdk.internal.service.impl.hereapi;

import com.paypal.merchant.sdk.internal.domain.InvoiceImpl;
import com.paypal.merchant.sdk.internal.service.AllServers;
import com.paypal.merchant.sdk.internal.service.ServiceRequest;

public class HereInvoiceDeleteRequest extends AbstractHereJsonRequest {

    private final static String LOG_TAG = HereInvoiceDeleteRequest.class.getSimpleName();
    private InvoiceImpl mInvoice;

    public HereInvoiceDeleteRequest(InvoiceImpl invoice) {
        mInvoice = invoice;
    }

    @Override
    public String getURI() {
        // The invoice must already carry a service ID, and it is read each time the URI is built.
        return AllServers.getHereAPIBaseURI() + "/webapps/hereapi/merchant/v1/invoices/" + mInvoice.getId();
    }

    @Override
    public ServiceRequest.RequestMethod getRequestMethod() {
        return ServiceRequest.RequestMethod.DELETE;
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
