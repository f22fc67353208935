package com.paypal.merchant.sdk.internal.service;

import com.paypal.merchant.sdk.internal.domain.InvoiceImpl;
import com.paypal.merchant.sdk.internal.domain.InvoiceStatus;

import java.util.List;

/**
 * Exposes the interface for performing invoice operations against the
 * PayPal Mobile Acquiring Service.
 */
public interface InvoiceService {

    /**
     * Calls the Mobile Acquiring Service to create an invoice and retrieve its
     * unique identifier.
     *
     * @param invoice  The domain {@link InvoiceImpl} object.
     * @param callback The callback instance to be invoked once the call completes.
     */
    void createInvoice(InvoiceImpl invoice,
                       ServiceCallback<InvoiceStatus> callback);

    /**
     * Calls the Mobile Acquiring Service to update an invoice.
     *
     * @param invoice  The domain {@link InvoiceImpl} object.
     * @param callback The callback instance to be invoked once the call completes.
     */
    void updateInvoice(InvoiceImpl invoice,
                       ServiceCallback<InvoiceStatus> callback);

    /**
     * Calls the Mobile Acquiring Service to delete an invoice
     *
     * @param invoice  The domain {@link InvoiceImpl} object.
     * @param callback The callback instance to be invoked once the call completes.
     */
    void deleteInvoice(InvoiceImpl invoice,
                       ServiceCallback<Boolean> callback);


    /**
     * Calls the Mobile Acquiring Service to fetch an invoice details for a given id.
     *
     * @param invoice  The domain {@link InvoiceImpl} object.
     * @param callback The callback instance to be invoked once the call completes.
     */
    void getInvoice(InvoiceImpl invoice,
                    ServiceCallback<InvoiceImpl> callback);

    /**
     * Calls the Mobile Acquiring Service to send an invoice
     *
     * @param invoiceId The invoice id of the invoice to be sent.
     * @param callback  The callback instance to be invoked once the call completes.
     */
    void sendInvoice(String invoiceId,
                     ServiceCallback<InvoiceStatus> callback);

    /**
     * Calls the Mobile Acquiring Service to cancel an Invoice.
     *
     * @param invoiceId The invoice id of the invoice to be cancelled.
     * @param callback  The callback instance to be invoked once the call completes.
     */
    void cancelInvoice(String invoiceId, ServiceCallback<InvoiceStatus> callback);

    /**
     * Calls the Mobile Acquiring Service to search Invoices.
     *
     * @param fulltext The search text.
     * @param sort     The sort order.
     * @param page     The page to fetch.
     * @param pageSize The number of invoices per page.
     * @param callback The callback instance to be invoked once the call completes.
     */
    void searchInvoices(String fulltext,
                        String sort,
                        int page,
                        int pageSize,
                        ServiceCallback<List<InvoiceImpl>> callback);

}
