/*
 * Sends an invoice to the service as either a create or an update, depending on whether it already
 * has a service ID, and reuses the create request's JSON body. getURI chooses both the path and
 * the HTTP method, so getRequestMethod reports the right verb only after getURI has been called;
 * before that it returns the POST set in the constructor.
 */
package com.paypal.merchant.sdk.internal.service.impl.hereapi;

import com.paypal.merchant.sdk.internal.SDKCore;
import com.paypal.merchant.sdk.internal.domain.InvoiceImpl;
import com.paypal.merchant.sdk.internal.service.AllServers;
import com.paypal.merchant.sdk.internal.service.ServiceRequest;

public class HereInvoiceUpdateRequest extends AbstractHereJsonRequest {

    private final static String LOG_TAG = HereInvoiceUpdateRequest.class.getSimpleName();
    private InvoiceImpl mInvoice;
    private ServiceRequest.RequestMethod mRequestMethod;

    public HereInvoiceUpdateRequest(InvoiceImpl invoice) {
        this.mInvoice = invoice;
        mRequestMethod = ServiceRequest.RequestMethod.POST;
    }

    @Override
    public String getURI() {

        String requestUrl = null;
        String baseUri = null;
        // When the SDK reports that a mock server is in use, a fixed test base replaces the
        // configured Here API base.
        if (SDKCore.isMockServerBeingUsed()) {
            baseUri = "https://test-backend.example/base";
        } else {
            baseUri = AllServers.getHereAPIBaseURI();
        }
        // An invoice with an ID goes to PUT .../invoices/{id}; one without an ID goes to POST
        // .../invoices/ with a trailing slash.
        if (null != mInvoice.getId()) {
            requestUrl = baseUri + "/webapps/hereapi/merchant/v1/invoices/" + mInvoice.getId();
            mRequestMethod = ServiceRequest.RequestMethod.PUT;
        } else {
            requestUrl = baseUri + "/webapps/hereapi/merchant/v1/invoices/";
            mRequestMethod = ServiceRequest.RequestMethod.POST;
        }
        return requestUrl;
    }

    @Override
    public ServiceRequest.RequestMethod getRequestMethod() {
        return mRequestMethod;
    }

    /**
     * Creates the JSON representation of the request to be sent through API as a string
     *
     * @return JSONString representation of the request
     */
    @Override
    public String getPayloadAsString() {
        // The body is exactly the create payload, so any change there also changes updates.
        HereInvoiceCreateRequest createRequest = new HereInvoiceCreateRequest(mInvoice);
        return createRequest.getPayloadAsString();
    }

    @Override
    public String getLoggingName() {
        return LOG_TAG;
    }
}
