package com.paypal.merchant.sdk.internal.domain;

/**
 * All fields start empty: the strings are null and the total is 0.0 until set. A total of 0.0
 * therefore cannot be told apart from a total that was never set.
 */
public class InvoiceStatus {

    private String mInvoiceId;
    private String mInvoiceNumber;
    private String mUrl;
    /**
     * Stored as a double, not a BigDecimal like the item prices, so decimal amounts such as 0.1
     * are not held exactly.
     */
    private double mServiceComputedTotal;

    /**
     *
     * @return the invoiceId if available.
     */
    public String getInvoiceId()
    {
        return mInvoiceId;
    }

    /**
     *
     * @param invoiceId invoiceId
     */
    public void setInvoiceId(String invoiceId)
    {
        this.mInvoiceId = invoiceId;
    }

    /**
     *
     * @return invoice Number
     */
    public String getInvoiceNumber() {
        return mInvoiceNumber;
    }

    /**
     *
     * @param number invoice Number
     */
    public void setInvoiceNumber(String number) {
        this.mInvoiceNumber = number;
    }

    /**
     *
     * @return a URL to display invoice status in a browser.
     */
    public String getUrl() {
        return mUrl;
    }

    /**
     *
     * @param url url
     */
    public void setUrl(String url) {
        this.mUrl = url;
    }

    /**
     *
     * @return The total invoice amount computed in the service.
     */
    public double getServiceComputedTotal() {
        return mServiceComputedTotal;
    }

    /**
     *
     * @param computedTotal total invoice amount
     */
    public void setServiceComputedTotal(double computedTotal)
    {
        this.mServiceComputedTotal = computedTotal;
    }
}
