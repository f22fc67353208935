/*
 * Exposes read-only, serializable details of a completed transaction: the parties, currency,
 * identifiers, date, processor responses, the card used and the invoice.
 */
package com.paypal.merchant.sdk.domain;

import java.io.Serializable;
import java.util.Date;

public interface TransactionRecord extends Serializable {

    public BuyerInfo getBuyerInfo();

    public Merchant getSeller();

    public java.util.Currency getCurrency();

    public String getTransactionId();

    public String getPayPalInvoiceId();

    public Date getTransactionDate();

    public boolean getPaidWithPayPal();

    public String getCorrelationId();

    public String getAuthCode();

    public String getTransactionHandle();

    public String getResponseCode();

    public SecureCreditCard getSecureCreditCard();

    public Invoice getInvoice();

}
