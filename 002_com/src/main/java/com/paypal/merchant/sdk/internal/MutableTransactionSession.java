/*
 * Gives SDK-internal code write access to the state a TransactionSession exposes by setting its
 * inherited fields directly. That state covers listeners, payment responses, the card, the
 * invoice, amounts, both currency types, and flags for PIN, fallback and contactless handling.
 * Most setters simply overwrite their field. setFinalTransactionResult is the exception: it
 * records a status only while the stored one is Unknown. Whether the session is a refund is fixed
 * when the session is built.
 */
package com.paypal.merchant.sdk.internal;

import android.graphics.Bitmap;

import com.paypal.merchant.sdk.TransactionController;
import com.paypal.merchant.sdk.TransactionManager;
import com.paypal.merchant.sdk.TransactionSession;
import com.paypal.merchant.sdk.domain.DefaultResponseHandler;
import com.paypal.merchant.sdk.domain.PPError;
import com.paypal.merchant.sdk.domain.SecureCreditCard;
import com.paypal.merchant.sdk.domain.TransactionRecord;
import com.paypal.merchant.sdk.internal.domain.InvoiceImpl;
import com.paypal.merchant.sdk.internal.domain.InvoiceStatus;

import java.math.BigDecimal;
import java.util.Currency;

public class MutableTransactionSession extends TransactionSession {

    public MutableTransactionSession(boolean isRefund) {
        super();
        // The refund flag is set only here; this class has no setter that changes it later.
        mRefundTransaction = isRefund;
    }

    public void setTransactionResponseListener(DefaultResponseHandler<TransactionManager.PaymentResponse, PPError<TransactionManager.PaymentErrors>> transactionResponseListener) {
        this.mTransactionResponseListener = transactionResponseListener;
    }

    public void setPayResponse(TransactionManager.PaymentResponse payResponse) {
        this.mPayResponse = payResponse;
    }

    public void setTransactionResponse(TransactionManager.PaymentResponse transactionResponse) {
        this.mFinalizePaymentResponse = transactionResponse;
    }

    public void setCreditCard(SecureCreditCard creditCard) {
        this.mCreditCard = creditCard;
    }

    public void setIsOfflinePin(boolean isOfflinePin) {
        this.mIsOfflinePin = isOfflinePin;
    }

    public void setBitmap(Bitmap bitmap) {
        this.mBitmap = bitmap;
    }

    public void setRefundAmount(BigDecimal amount) {
        this.mAmount = amount;
    }

    public void setCurrency(Currency currency) {
        this.mCurrency = currency;
    }

    /**
     * A stored result is kept once it is set. Any status other than Unknown is accepted only while
     * the current status is Unknown, and passing Unknown always resets it. For example, with
     * status A stored, a call with B is dropped; a call with Unknown followed by B ends with B.
     */
    public void setFinalTransactionResult(TransactionStatus cause) {
        // Reset path: passing Unknown clears whatever result was stored, so the next call can
        // record a new result.
        if (TransactionStatus.Unknown == cause) {
            this.mTransactionStatus = cause;
        } else if (mTransactionStatus == TransactionStatus.Unknown) {
            this.mTransactionStatus = cause;
        }
    }

    /**
     * Takes the SDK's own Currency type, stored apart from the java.util.Currency that setCurrency
     * writes.
     */
    public void setSDKCurrency(com.paypal.merchant.sdk.domain.Currency currency) {
        this.mSDKCurrency = currency;
    }

    public void setTransactionRecord(TransactionRecord transactionRecord) {
        this.mTransactionRecord = transactionRecord;
    }

    public void setTransactionController(TransactionController transactionController) {
        this.mTransactionController = transactionController;
    }

    public void setInvoice(InvoiceImpl invoice) {
        this.mInvoice = invoice;
    }

    public void setPaymentType(TransactionManager.PaymentType paymentType) {
        this.mPaymentType = paymentType;
    }

    public void setTransactionAttemptNotified(boolean state) {
        this.mTransactionAttemptNotified = state;
    }

    public void setCardReaderEventSession(CardReaderEventSession cardReaderEventSession) {
        this.mCardReaderEventSession = cardReaderEventSession;
    }

    public void setCashorCheckRefundResponseListener(DefaultResponseHandler<InvoiceStatus, PPError<TransactionManager.PaymentErrors>> mRefundInvResponseListener) {
        this.mRefundResponseListener = mRefundInvResponseListener;
    }

    public void setCashorCheckRefunResponseStatus(InvoiceStatus status) {
        this.mCashorCheckRefunResponseStatus = status;
    }

    public void setWrongOnlineErrorReceived(boolean wrongOnlineError) {
        this.mWrongOnlineErrorReceived = wrongOnlineError;
    }

    public void setMaxOnlinePinRetryErrorReceived(boolean maxOnlinePinRetryError) {
        this.mMaxOnlinePinRetryErrorReceived = maxOnlinePinRetryError;
    }

    public void setFallbackSwipe(boolean fallbackSwipe) {
        this.mIsFallbackSwipe = fallbackSwipe;
    }

    public void setReaderActivatedForContactLessTransaction(boolean enabledForContactlessTransaction) {
        this.mReaderActivatedForContactLessTransaction = enabledForContactlessTransaction;
    }

    public void setInvoiceListener(InvoiceImpl.InvoiceUpdateListener invoiceListener) {
        this.mInvoiceListener = invoiceListener;
    }

    public void setFallbackToAContactTransaction(boolean fallback) {
        this.mShouldFallbackToAContactTransaction = fallback;
    }

    public void setEMVDataForFinalize(String emvDataForFinalize) {
        this.mEMVDataForFinalize = emvDataForFinalize;
    }

    public void setWaitingForContactlessPIN(boolean waitingForContactlessPIN) {
        this.mWaitingForContactlessPIN = waitingForContactlessPIN;
    }
}
