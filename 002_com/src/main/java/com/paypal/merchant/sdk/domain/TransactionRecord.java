package com.paypal.merchant.sdk.domain;

import java.io.Serializable;
import java.util.Date;

/**
 * Interface defining a Transaction record.
 */
public interface TransactionRecord extends Serializable {
    /**
     * Buyer information.
     * @return BuyerInformation Object.
     */
    public BuyerInfo getBuyerInfo();

    /**
     * Seller information.
     * @return Seller information  Object.
     */
    public Merchant getSeller();

    /**
     * The currency used in this transaction.
     * @return Currency object.
     */
    public java.util.Currency getCurrency();

    /**
     * The transaction id from PayPal.
     * @return transaction id from PayPal
     */
    public String getTransactionId();

    /**
     * The PayPal invoice id from PayPal.
     * @return paypal invoice id from PayPal
     */
    public String getPayPalInvoiceId();

    /**
     * The transaction's date.
     * @return transaction date Object.
     */
    public Date getTransactionDate();

    /**
     * Determines if the transaction was done by PayPal.
     * @return True if the transaction was performed with PayPal.
     */
    public boolean getPaidWithPayPal();

    /**
     * The PayPal correlation id(GUID) of the transaction.
     * @return correlation id
     */
    public String getCorrelationId();

    /**
     * The authorization code of the transaction.
     * @return authorization code of the transaction
     */
    public String getAuthCode();

    /**
     * The transaction handle.
     * @return transaction handle
     */
    public String getTransactionHandle();

    /**
     * The response code for the transaction.
     * @return response code
     */
    public String getResponseCode();
    
    /**
     * The secure account number.
     * @return secure creditcard object.
     */
    public SecureCreditCard getSecureCreditCard();
    
    /**
     * @return {@link Invoice} object
     */
    public Invoice getInvoice();

    /**
     * @return The authorization Id returned by PayPal for the transaction.
     */
    public String getAuthorizationId();
}
