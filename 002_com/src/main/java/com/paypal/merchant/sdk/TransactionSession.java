/*
 * Holds the state of one payment or refund flow: controller, record, payment and finalize
 * responses, card data, signature, amount and currencies, invoice, payment type, listeners and
 * card-reader flags. The fields are protected, so they are set by subclasses or by classes in this
 * package, while the class itself offers read access plus derived checks. The amount comes from
 * the invoice or from mAmount, depending on the refund flag. Status checks compare the single
 * mTransactionStatus value, and card-type checks classify mCreditCard by its data source type,
 * returning false when no card data is held.
 */
package com.paypal.merchant.sdk;

import android.graphics.Bitmap;

import com.paypal.merchant.sdk.domain.DefaultResponseHandler;
import com.paypal.merchant.sdk.domain.PPError;
import com.paypal.merchant.sdk.domain.SecureCreditCard;
import com.paypal.merchant.sdk.domain.TransactionRecord;
import com.paypal.merchant.sdk.internal.CardReaderEventSession;
import com.paypal.merchant.sdk.internal.CardReaderManagerImpl;
import com.paypal.merchant.sdk.internal.domain.InvoiceImpl;
import com.paypal.merchant.sdk.internal.domain.InvoiceStatus;

import java.math.BigDecimal;
import java.util.Currency;

/**
 * Related to the Payment flow. It holds the values that can be used by API, CardReaders and Activity.
 * This class is meant to hold and retain values related to Payment flow.
 */
public class TransactionSession {

    /**
     * Controller of the current transaction
     */
    protected TransactionController mTransactionController;
    /**
     * Record of the current transaction
     */
    protected TransactionRecord mTransactionRecord = null;
    /**
     * Response of the payment request
     */
    protected TransactionManager.PaymentResponse mPayResponse = null;
    /**
     * Response of the finalize payment request
     */
    protected TransactionManager.PaymentResponse mFinalizePaymentResponse = null;
    /**
     * Card data of the current transaction
     */
    protected SecureCreditCard mCreditCard = null;
    /**
     * Signature bitmap
     */
    protected Bitmap mBitmap = null;
    /**
     * Amount used when there is no invoice or for a refund
     */
    protected BigDecimal mAmount = null;
    /**
     * A java.util.Currency, separate from the SDK currency type in mSDKCurrency; each has its own
     * getter and nothing here keeps the two in step.
     */
    protected Currency mCurrency = null;
    /**
     * Starts as Unknown, so until an outcome is stored only isTransactionStatusUnknown returns
     * true.
     */
    protected TransactionStatus mTransactionStatus = TransactionStatus.Unknown;
    protected com.paypal.merchant.sdk.domain.Currency mSDKCurrency;
    /**
     * Current Transaction type
     */
    protected boolean mRefundTransaction = false;
    /**
     * For a non-refund flow, its grand total takes precedence over mAmount in getAmount.
     */
    protected InvoiceImpl mInvoice;
    protected TransactionManager.PaymentType mPaymentType;
    /**
     * Public, unlike the other fields, so code outside the package and hierarchy can assign it
     * directly.
     */
    public DefaultResponseHandler<TransactionManager.PaymentResponse, PPError<TransactionManager.PaymentErrors>> mTransactionResponseListener;
    protected boolean mTransactionAttemptNotified = false;

    protected boolean mIsOfflinePin = false;

    /**
     * Returns the handler held in mRefundResponseListener, typed for InvoiceStatus results like
     * the handler passed to the cash or check refund calls of TransactionManager.
     */
    public DefaultResponseHandler<InvoiceStatus, PPError<TransactionManager.PaymentErrors>> getCashorCheckRefundResponseListener() {
        return mRefundResponseListener;
    }

    public InvoiceStatus getCashorCheckRefunResponseStatus() {
        return mCashorCheckRefunResponseStatus;
    }

    public TransactionStatus getTransactionStatus() {
        return mTransactionStatus;
    }

    /**
     * Exactly one value is held in mTransactionStatus, so at most one of the status checks below
     * is true at a time.
     */
    public enum TransactionStatus {
        Unknown,
        TransactionSuccess,
        TransactionDecline,
        TransactionCancel,
        TransactionFail
    }

    protected CardReaderEventSession mCardReaderEventSession;
    protected DefaultResponseHandler<InvoiceStatus, PPError<TransactionManager.PaymentErrors>> mRefundResponseListener;
    protected InvoiceStatus mCashorCheckRefunResponseStatus;
    /**
     * These flags are only read here, through didReceiveWrongOnlinePinError,
     * didReceiveMaxOnlinePinRetryError, isFallbackSwipe and
     * isReaderActivatedForContactLessTransaction.
     */
    protected boolean mWrongOnlineErrorReceived;
    protected boolean mMaxOnlinePinRetryErrorReceived;
    protected boolean mIsFallbackSwipe;
    protected boolean mReaderActivatedForContactLessTransaction;
    protected InvoiceImpl.InvoiceUpdateListener mInvoiceListener;

    protected boolean mShouldFallbackToAContactTransaction = false;
    protected String mEMVDataForFinalize = null;

    protected boolean mWaitingForContactlessPIN = false;

    public DefaultResponseHandler<TransactionManager.PaymentResponse, PPError<TransactionManager.PaymentErrors>> getTransactionResponseListener() {
        return mTransactionResponseListener;
    }
    public TransactionController getTransactionController() {
        return mTransactionController;
    }
    public TransactionRecord getTransactionRecord() {
        return mTransactionRecord;
    }
    public TransactionManager.PaymentResponse getPayResponse() {
        return mPayResponse;
    }
    public TransactionManager.PaymentResponse getFinalizePaymentResponse() {
        return mFinalizePaymentResponse;
    }
    public SecureCreditCard getCreditCard() {
        return mCreditCard;
    }

    public boolean isOfflinePin() {
        return mIsOfflinePin;
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }
    /**
     * A sale whose invoice totals 25.00 returns 25.00 even if mAmount is 10; a refund returns
     * mAmount even when an invoice is set; with no invoice the result is mAmount, which may be
     * null.
     */
    public BigDecimal getAmount() {
        if (!mRefundTransaction && mInvoice != null) {
            return mInvoice.getGrandTotal();
        }
        else {
            return mAmount;
        }
    }

    /**
     * compareTo ignores scale, so 0.00 counts as invalid and 0.01 as valid; a null amount also
     * yields false.
     */
    public boolean hasValidAmount() {
        BigDecimal amount = getAmount();
        return (amount != null && amount.compareTo(BigDecimal.ZERO) > 0);
    }

    public Currency getCurrency() {
        return mCurrency;
    }
    /**
     * Comparing enum values by identity always yields a non-null Boolean, even when the status is
     * Unknown.
     */
    public Boolean isTransactionSuccess() {
        return TransactionStatus.TransactionSuccess == mTransactionStatus;
    }
    public Boolean isTransactionCancelled() {
        return TransactionStatus.TransactionCancel == mTransactionStatus;
    }
    public Boolean isTransactionDeclined() {
        return TransactionStatus.TransactionDecline == mTransactionStatus;
    }

    public boolean isTransactionFailed() {
        return TransactionStatus.TransactionFail == mTransactionStatus;
    }

    public Boolean isTransactionStatusUnknown() {
        return TransactionStatus.Unknown == mTransactionStatus;
    }

    public com.paypal.merchant.sdk.domain.Currency getSDKCurrency() {
        return mSDKCurrency;
    }
    public InvoiceImpl getInvoice() { return mInvoice; }
    public TransactionManager.PaymentType getPaymentType() {
        return mPaymentType;
    }
    public boolean isRefund() {
        return mRefundTransaction;
    }

    /**
     * Requires the manager from PayPalHereSDK.getCardReaderManager() to be a
     * CardReaderManagerImpl, since the cast throws ClassCastException for any other
     * implementation.
     */
    public Boolean isCardInserted() {
        return ((CardReaderManagerImpl) PayPalHereSDK.getCardReaderManager()).isCardInsertedInMiuraReader();
    }

    /**
     * Counts contact chip and contactless chip, but not contactless MSD, so a contactless chip
     * card is both a chip and a contactless transaction.
     */
    public boolean isChipTransaction() {

        // check whether credit card data present for chip case, contact or contactless.
        if( null != mCreditCard && (mCreditCard.getDataSourceType().equals(SecureCreditCard.DataSourceType.MIURA_CHIP) ||
                (mCreditCard.getDataSourceType().equals(SecureCreditCard.DataSourceType.MIURA_CONTACTLESS_CHIP)))) {
            return true;
        }

        return false;
    }

    /**
     * Contactless MSD appears here but not in isChipTransaction.
     */
    public boolean isContactLessTransaction() {

        // check whether credit card data present for contactless case.
        // CASE: contactless-chip, contactless-MSD
        if( null != mCreditCard && (mCreditCard.getDataSourceType().equals(SecureCreditCard.DataSourceType.MIURA_CONTACTLESS_CHIP) ||
                (mCreditCard.getDataSourceType().equals(SecureCreditCard.DataSourceType.MIURA_CONTACTLESS_MSD)))) {
            return true;
        }

        return false;
    }


    /**
     * Narrows isContactLessTransaction to the magnetic-stripe-data case alone.
     */
    public boolean isContactLessMSDTransaction() {

        // check whether credit card data present for contactless-MSD case.
        if( null != mCreditCard && (mCreditCard.getDataSourceType().equals(SecureCreditCard.DataSourceType.MIURA_CONTACTLESS_MSD))) {
            return true;
        }

        return false;
    }

    public boolean isContactLessChipTransaction() {

        // check whether credit card data present for contactless-chip case.
        if( null != mCreditCard && (mCreditCard.getDataSourceType().equals(SecureCreditCard.DataSourceType.MIURA_CONTACTLESS_CHIP))) {
            return true;
        }

        return false;
    }

    /**
     * A fallback swipe data source counts as a swipe here; the separate mIsFallbackSwipe flag is
     * not consulted.
     */
    public boolean isMiuraSwipeTransaction() {
        // check whether credit card data present for swipe or fallback swipe case.
        if( null != mCreditCard && (mCreditCard.getDataSourceType().equals(SecureCreditCard.DataSourceType.MIURA_SWIPE) ||
                (mCreditCard.getDataSourceType().equals(SecureCreditCard.DataSourceType.MIURA_FB_SWIPE)))) {
            return true;
        }
        return false;
    }

    /**
     * Any card data whose source type is none of the Miura types listed, or no card data at all,
     * yields false.
     */
    public boolean isMiuraTransaction() {
        // check whether credit card data present for chip, contactless and swipe case.
        return isChipTransaction() || isContactLessTransaction() || isMiuraSwipeTransaction();
    }

    /**
     * Applicable for ChipTransaction, Contactless Transactions
     *
     * @return true if the card of a chip or contactless transaction requires a signature
     */
    public boolean isSignatureRequiredForChipTransaction() {
        // The signature flag only counts for chip or contactless cards; a Miura swipe whose card
        // reports signature required still returns false here.
        if ((isChipTransaction() || isContactLessTransaction()) &&
                (null != mCreditCard) && mCreditCard.isSignatureRequired() == true)
            return true;
        return false;
    }

    /**
     * Decided by payment type, not card data, so it can be true while mCreditCard is still null.
     */
    public boolean isManualCardTransaction() {
        if( TransactionManager.PaymentType.UnencryptedCreditCard == mPaymentType) {
            return true;
        }
        return false;
    }

    /**
     *
     * @return true for cash or cheque payments
     */
    public boolean isCheckOrCashTransaction() {
        // Like isManualCardTransaction, this depends only on mPaymentType; CardReader and
        // CheckedInPayment types return false.
        if(TransactionManager.PaymentType.Cash == mPaymentType || (TransactionManager.PaymentType.Cheque == mPaymentType)) {
            return true;
        }
        return false;
    }

    /**
     * Returned boxed as Boolean; the underlying field is false until set.
     */
    public Boolean isTransactionAttemptNotified() {
        return mTransactionAttemptNotified;
    }

    public CardReaderEventSession getCardReaderEventSession() {
        return mCardReaderEventSession;
    }

    public boolean didReceiveWrongOnlinePinError() {
        return mWrongOnlineErrorReceived;
    }
    public boolean didReceiveMaxOnlinePinRetryError() {
        return mMaxOnlinePinRetryErrorReceived;
    }
    public boolean isFallbackSwipe() { return mIsFallbackSwipe; }
    public boolean isReaderActivatedForContactLessTransaction() { return mReaderActivatedForContactLessTransaction; }
    public InvoiceImpl.InvoiceUpdateListener getInvoiceListener() {
        return mInvoiceListener;
    }

    /**
     * Read-only here; set elsewhere to signal that a contactless attempt should continue as a
     * contact transaction.
     */
    public boolean shouldFallbackToAContactTransaction() {
        return mShouldFallbackToAContactTransaction;
    }
    /**
     * Null until EMV data for the finalize step is stored by code with access to the field.
     */
    public String getEMVDataForFinalize() {
        return mEMVDataForFinalize;
    }

    /**
     * Reflects mWaitingForContactlessPIN, which starts false and is only read in this class.
     */
    public boolean isWaitingForContactlessPIN() { return mWaitingForContactlessPIN; }
}
