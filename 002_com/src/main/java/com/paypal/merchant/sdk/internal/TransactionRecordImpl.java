/*
 * Mutable record of one transaction, implementing TransactionRecord with a field per getter and a
 * public setter for each. Callers build it through one of the constructors, which set the
 * identifiers, date and invoice, and then fill the remaining fields through setters as results
 * become known. Getters return the stored references as they are. Unset fields stay null and the
 * paid-with-PayPal flag stays false.
 */
package com.paypal.merchant.sdk.internal;

import com.paypal.merchant.sdk.domain.BuyerInfo;
import com.paypal.merchant.sdk.domain.Invoice;
import com.paypal.merchant.sdk.domain.Merchant;
import com.paypal.merchant.sdk.domain.SecureCreditCard;
import com.paypal.merchant.sdk.domain.TransactionRecord;

import java.util.Currency;
import java.util.Date;

/**
 * Every getter only returns its field, so a value read back is exactly the last one set by a
 * constructor or setter.
 */
public class TransactionRecordImpl implements TransactionRecord {

    /**
     * Initialized only by constructors; it has no setter, so the invoice cannot be changed
     * afterward.
     */
    private Invoice mInvoiceForRecord;
    private Merchant mSeller = null;
    private String mTransactionId = null;
    private String mPayPalInvoiceId = null;
    private String mCorrelationId = null;
    private BuyerInfo mBuyerInfo = null;
    private Currency mCurrency = null;
    /**
     * False unless setPaidWithPayPal is called; no constructor sets it, and the copy constructor
     * does not carry it over.
     */
    private boolean mPaidWithPaypal = false;
    private Date mTransactionDate = null;
    private String mAuthCode = null;
    private String mTransactionHandle = null;
    private SecureCreditCard mSecureCreditCard = null;
    private String mResponseCode = null;
    private String mAuthorizationId = null;

    /**
     * Leaves every field at its default, so every value must come from setters.
     */
    public TransactionRecordImpl() {
    }

    /**
     * Sets only the transaction id, invoice id, date and invoice; the authorization id, handle and
     * auth code stay null.
     */
    public TransactionRecordImpl(String transactionId, String payPalInvoiceId, Date transactionDate,
            Invoice invoice) {
        mTransactionId = transactionId;
        mTransactionDate = transactionDate;
        mPayPalInvoiceId = payPalInvoiceId;
        mInvoiceForRecord = invoice;
    }

    /**
     * Same as the four-argument form, with the authorization id also set.
     */
    public TransactionRecordImpl(String transactionId, String authorizationId,
            String payPalInvoiceId, Date transactionDate, Invoice invoice) {
        mTransactionId = transactionId;
        mAuthorizationId = authorizationId;
        mTransactionDate = transactionDate;
        mPayPalInvoiceId = payPalInvoiceId;
        mInvoiceForRecord = invoice;
    }

    /**
     * Sets the handle and auth code in place of an authorization id, which stays null.
     */
    public TransactionRecordImpl(String transactionId, String transactionHandle, String authCode,
            String payPalInvoiceId, Date transactionDate, Invoice invoice) {
        this.mTransactionId = transactionId;
        this.mTransactionHandle = transactionHandle;
        this.mTransactionDate = transactionDate;
        this.mPayPalInvoiceId = payPalInvoiceId;
        this.mInvoiceForRecord = invoice;
        this.mAuthCode = authCode;
    }

    /**
     * Copies eight values from another record: id, handle, date, invoice id, invoice, auth code,
     * authorization id and card. Buyer info, seller, currency, correlation id, response code and
     * the paid-with-PayPal flag are not copied and keep their defaults. The referenced objects are
     * shared with the source record, not duplicated.
     */
    public TransactionRecordImpl(TransactionRecord record) {
        this.mTransactionId = record.getTransactionId();
        this.mTransactionHandle = record.getTransactionHandle();
        this.mTransactionDate = record.getTransactionDate();
        this.mPayPalInvoiceId = record.getPayPalInvoiceId();
        this.mInvoiceForRecord = record.getInvoice();
        this.mAuthCode = record.getAuthCode();
        this.mAuthorizationId = record.getAuthorizationId();
        this.mSecureCreditCard = record.getSecureCreditCard();
    }

    /**
     * @see TransactionRecord#getInvoice()
     */
    @Override
    public Invoice getInvoice() {
        // Returns the invoice reference held by the record, so changes made through it are seen by
        // every holder of the same invoice.
        return mInvoiceForRecord;
    }

    /**
     * @see TransactionRecord#getBuyerInfo()
     */
    @Override
    public BuyerInfo getBuyerInfo() {
        return this.mBuyerInfo;
    }

    public void setBuyerInfo(BuyerInfo buyerInfo) {
        this.mBuyerInfo = buyerInfo;
    }

    /**
     * @see TransactionRecord#getSeller()
     */
    @Override
    public Merchant getSeller() {
        return this.mSeller;
    }

    public void setSeller(Merchant m) {
        this.mSeller = m;
    }

    /**
     * @see TransactionRecord#getCurrency()
     */
    @Override
    public Currency getCurrency() {
        return mCurrency;
    }

    public void setCurrency(Currency currency) {
        mCurrency = currency;
    }

    /**
     * @see TransactionRecord#getTransactionId()
     */
    @Override
    public String getTransactionId() {
        return mTransactionId;
    }

    public void setTransactionId(String id) {
        mTransactionId = id;
    }

    /**
     * @see TransactionRecord#getPayPalInvoiceId()
     */
    @Override
    public String getPayPalInvoiceId() {
        return mPayPalInvoiceId;
    }

    public void setPayPalInvoiceId(String id) {
        mPayPalInvoiceId = id;
    }

    /**
     * @see TransactionRecord#getTransactionDate()
     */
    @Override
    public Date getTransactionDate() {
        return mTransactionDate;
    }

    public void setTransactionDate(Date d) {
        mTransactionDate = d;
    }

    /**
     * @see TransactionRecord#getPaidWithPayPal()
     */
    @Override
    public boolean getPaidWithPayPal() {
        return mPaidWithPaypal;
    }

    public void setPaidWithPayPal(boolean paidWithPaypal) {
        mPaidWithPaypal = paidWithPaypal;
    }

    /**
     * @see TransactionRecord#getCorrelationId()
     */
    @Override
    public String getCorrelationId() {
        return mCorrelationId;
    }

    public void setCorrelationId(String id) {
        mCorrelationId = id;
    }

    /**
     * @see TransactionRecord#getAuthCode()
     */
    @Override
    public String getAuthCode() {
        return mAuthCode;
    }

    public void setAuthCode(String authCode) {
        this.mAuthCode = authCode;
    }

    /**
     * @see TransactionRecord#getTransactionHandle()
     */
    @Override
    public String getTransactionHandle() {
        return mTransactionHandle;
    }

    public void setTransactionHandle(String handle) {
        mTransactionHandle = handle;
    }

    /**
     * @see TransactionRecord#getSecureCreditCard()
     */
    @Override
    public SecureCreditCard getSecureCreditCard() {
        return mSecureCreditCard;
    }

    /**
     * Replaces the card that a copy constructor may have taken from another record; that record
     * keeps its own reference.
     */
    public void setSecureCreditCard(SecureCreditCard secureCreditCard) {
        mSecureCreditCard = secureCreditCard;
    }

    /**
     * @see TransactionRecord#getResponseCode()
     */
    @Override
    public String getResponseCode() {
        return mResponseCode;
    }

    public void setResponseCode(String respCode) {
        mResponseCode = respCode;
    }

    /**
     * @see TransactionRecord#getAuthorizationId()
     */
    @Override
    public String getAuthorizationId() {
        return mAuthorizationId;
    }

    /**
     * The only way to set the authorization id on a record built by the constructors that have no
     * authorization id argument.
     */
    public void setAuthorizationId(String authId) {
        this.mAuthorizationId = authId;
    }
}
