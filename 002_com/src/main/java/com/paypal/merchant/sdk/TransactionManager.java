package com.paypal.merchant.sdk;

import android.graphics.Bitmap;

import com.paypal.merchant.sdk.domain.CheckedInClient;
import com.paypal.merchant.sdk.domain.Currency;
import com.paypal.merchant.sdk.domain.DefaultResponseHandler;
import com.paypal.merchant.sdk.domain.Invoice;
import com.paypal.merchant.sdk.domain.PPError;
import com.paypal.merchant.sdk.domain.SecureCreditCard;
import com.paypal.merchant.sdk.domain.TransactionRecord;
import com.paypal.merchant.sdk.internal.domain.InvoiceStatus;

import java.math.BigDecimal;

/**
 * TransactionManager is responsible for all payment related activities.
 */

public interface TransactionManager {

    /**
     * Percentage below which the battery counts as low. Interface fields are implicitly public
     * static final, so this is a compile-time constant that gets inlined into callers, and
     * changing it needs them rebuilt too.
     */
    public static final int LOW_BATTERY_LEVEL_THRESHOLD_VALUE_PERCENTAGE = 20;
    /**
     * The same kind of threshold, kept separate for software updates. Both are 20 now, but each
     * can be changed without affecting the other.
     */
    public static final int LOW_BATTERY_LEVEL_THRESHOLD_VALUE_PERCENTAGE_FOR_SW_UPDATE = 20;

    /**
     * Card Reader SDK checks System BLE and Audio Jack status when
     * cardReaderMonitor is set to true.
     *
     * @param value
     */
    public void setCardReaderMonitor(boolean value);

    /**
     * Indicates whether hardware reader transactions are disabled.
     *
     * @return True if hardware reader transactions are disabled, false otherwise.
     */
    public boolean getIgnoreHardwareReaders();

    /**
     * Sets whether hardware readers should be ignored.
     *
     * @param ignore True to disable transaction via hardware reader, false otherwise.
     */
    public void setIgnoreHardwareReaders(boolean ignore);


    /**
     * Returns the current state of transaction processing.
     * @return True if a payment is being processed via processPayment, false otherwise.
     */
    boolean isProcessingAPayment();

    /**
     * Indicates whether or not the merchant has an active transaction.
     *
     * @return True if the merchant has an open transaction, false otherwise.
     */
    public boolean hasActiveTransaction();

    /**
     * Register a listener to receive transaction events.
     *
     * @param _listener - The object to register.
     */
    public void registerListener(TransactionListener _listener);

    /**
     * Unregister a previously registered transaction listener.
     *
     * @param _listener - The object to unregister.
     */
    public void unregisterListener(TransactionListener _listener);

    /**
     * Raise/show a dialog that will prompt the user to get set for transaction.
     * called after invoiceCreate is called and the amount is known prior to beginning a hardware
     * transaction for the shared credit card form, hardware, and barcode.
     *
     * @param amount
     * @param controller - An instance implementing the TransactionController interface.
     *
     */
    public Invoice beginPayment(BigDecimal amount, TransactionController controller);

    /**
     * Raise/show a dialog that will prompt the user to get set for transaction.
     * called after invoice create is called for the shared credit card form, hardware, and barcode
     * transaction.
     *
     * Invoice has to have parameters such as amount.
     *
     * @param controller - An instance implementing the TransactionController interface.
     */
    public Invoice beginPayment(TransactionController controller);

    /**
     * Raise/show a dialog that will prompt the user to get set for transaction.
     *
     * @param invoice - The invoice to be paid.
     * @param controller - An instance implementing a {@link TransactionController} interface.
     *
     */
    public void beginPayment(Invoice invoice, TransactionController controller);

    /**
     * <p>
     *     Allows the SDK to communicate with your application while an invoice total is updated.
     * </p>
     * @param controller - An instance implementing a {@link TransactionController} interface.
     */
    public void setTransactionController(TransactionController controller);

    /**
     * Retrieve the active invoice if it exists.
     *
     * @return - The active invoice, null if not set.
     */
    public Invoice getActiveInvoice();

    /**
     * Set the active invoice.
     *
     * @param invoice - The new active invoice
     */
    public void setActiveInvoice(Invoice invoice);

    /**
     * Do we currently have credit card data.
     *
     * @return - true if we have credit card data, false otherwise.
     */
    public boolean hasCardData();

    /**
     * Return the current credit card data.
     *
     * @return - The set credit card data, null if not set.
     */
    public SecureCreditCard getCardData();

    /**
     * Save the card data.
     *
     * @param data - The credit card data to save.
     */
    public void setCardData(SecureCreditCard data);

    /**
     * Process the payment of specified type for this transaction.
     *
     * @param type - The type of payment to process. This can be one of the types supported by
     *             {@link PaymentType}.
     * @param transactionController - The controller for this transaction.
     * @param listener - A handler that receives the result or any errors of the payment request.
     */
    public void processPayment(PaymentType type,
                               TransactionController transactionController,
                               DefaultResponseHandler<PaymentResponse, PPError<PaymentErrors>> listener);

    /**
     * Process the payment specified secure credit card data.
     *
     * @param data - The {@link com.paypal.merchant.sdk.domain.SecureCreditCard} to use in this
     *             payment.
     * @param transactionController - The controller for this transaction.
     * @param listener - A handler that receives the result or any errors of the payment request.
     */
    public void processPayment(SecureCreditCard data,
                               TransactionController transactionController,
                               DefaultResponseHandler<PaymentResponse, PPError<PaymentErrors>> listener);
    /**
     * Process the payment specified by the CheckedInclient.
     *
     * @param data - The {@link CheckedInClient} client to used in this
     *             payment.
     * @param transactionController - The controller for this transaction.
     * @param listener - A handler that receives the result or any errors of the payment request.
     */
    public void processPayment(CheckedInClient data,
                               TransactionController transactionController,
                               DefaultResponseHandler<PaymentResponse, PPError<PaymentErrors>> listener);

    /**
     * Process the payment of a checked-in client with sdk ui.
     *
     * @param client - The {@link CheckedInClient} to use in this payment.
     * @param transactionController - The controller for this transaction.
     * @param listener - A handler that receives the result or any errors of the payment request.
     */
    public void processCheckinPaymentWithSDKUI(CheckedInClient client,
                                               TransactionController transactionController,
                                               DefaultResponseHandler<PaymentResponse, PPError<PaymentErrors>> listener);
    /**
     * Process the payment with sdk ui {@link com.paypal.merchant.sdk.domain.Invoice} in the shopping cart.
     *
     * @param paymentType - The {@link TransactionManager.PaymentType} to use in this payment.
     * @param listener - A handler that receives the result or any errors of the payment request.
     */
    public void processPaymentWithSDKUI(PaymentType paymentType,
                                        DefaultResponseHandler<PaymentResponse, PPError<PaymentErrors>> listener);

    /**
     * No amount or controller is passed, so this works from whatever state the manager already
     * holds.
     */
    public void showTapOrInsertCardDialogOnReader();
    /**
     * Begin the logic flow for voiding a previous transaction. If a reader exists that supports this
     * the flow will leverage the reader otherwise it will prompt for card details.
     */
    public void beginRefund();

    /**
     * Begin the logic flow for voiding a previous transaction. If a reader exists that supports this
     * the flow will leverage the reader otherwise it will prompt for card details.
     */
    public void beginRefund(TransactionRecord record, TransactionController transactionController);


    /**
     * Process the refund of a SINGLE LAST transaction (by SDK).  This call will attempt to
     * refund the amount specified against the last Transaction that occurred.
     *
     * Also, this request will not result in a CardReader refund operation request even if the last
     * financial actuated by the CardReader.  WARNING:  Only call this method if you are SURE that
     * the last transaction you wish to refund was NOT initiated using a CardReader device.
     *
     * @param amount - The amount of the refund to attempt.
     * @param listener - A handler that receives the result or any errors of this call.
     */
    public void processRefund(
            BigDecimal amount,
            DefaultResponseHandler<PaymentResponse, PPError<PaymentErrors>> listener);

    /**
     * Process the refund of a SINGLE LAST Cash/Check (IE: Offline) transaction (by SDK).
     *
     * Also, this request will not result in a CardReader refund operation request even if the last
     * offline transaction was actuated by a CardReader.  WARNING:  Only call this method if you are
     * SURE that the last transaction was a Cash or Check transaction, NOT AN ONLINE PAYMENT.
     *
     * @param amount - The amount of the refund to attempt.
     * @param listenerCustom - A handler that receives the result or any errors of this call.
     */
    public void processCashOrCheckRefund(BigDecimal amount, DefaultResponseHandler<InvoiceStatus, PPError<PaymentErrors>> listenerCustom);

    /**
     * Attempt a refund on the specified transaction and for the given amount.
     *
     * @param targetTransaction - The transaction to refund.
     * @param amount - The amount of money to refund.
     * @param listener - A handler that receives the result or any errors of this refund.
     */
    public void doRefund(
            TransactionRecord targetTransaction,
            BigDecimal amount,
            DefaultResponseHandler<TransactionRecord, PPError<PaymentErrors>> listener);

    /**
     * Attempt a refund on the payment with the specified insertId.
     *
     * @param refundPaymentInsertId - The insertId of the payment to refund.
     * @param responseHandler - A handler that receives the result or any errors of this refund.
     */
    public void doCashOrCheckRefund(
            String refundPaymentInsertId,
            DefaultResponseHandler<InvoiceStatus, PPError<PaymentErrors>> responseHandler);

    /**
     * Perform an operation that results in a boolean flag if a refund on the specified transaction
     * would be allowable for the given credit card data.
     *
     * @param id - The credit card data to check.
     * @param targetTransaction - The target transaction to check against.
     * @param listener - A handler that receives the result or any errors of the request.
     */
    public void checkRefundEligibility(
            SecureCreditCard id, TransactionRecord targetTransaction,
            DefaultResponseHandler<Boolean, PPError<PaymentErrors>> listener);

    /**
     * This will cancel the payment request in the current transaction even if a card swipe is in
     * progress. If no transaction is in progress this method does nothing.
     *
     *
     * @return {@link CancelPaymentErrors} Success or Illegal state (if there is no transaction active)
     */
    public PPError<CancelPaymentErrors> cancelPayment();

    /*
     * converts a {@link com.paypal.merchant.sdk.domain.TransactionRecord} object into a string
     *
     * @returns A string which represents the transaction record
     */
    public String serializeTransactionRecord(TransactionRecord record);

    /**
     * Reconstruct a {@link TransactionRecord} instance from the passed transaction string.   If the
     * resulting record is valid, it will become the current active transaction whereas all other
     * interactions with TransactionManager will depend on this newly reconstructed transaction.  It
     * will remain the active transaction until the transaction is complete.
     *
     * @param transactionString - The string containing a serialized representation of the
     *                          transaction to reconstruct. This should be the same string that was
     *                          returned from a call to
     *                          {@link TransactionManager#serializeTransactionRecord(TransactionRecord)}.
     * @return The reconstructed {@link TransactionRecord} based on the transactionString
     */
    public TransactionRecord reconstructTransactionRecord(String transactionString);

    /**
     * Finalize a payment based off of a card swipe.
     *
     * @param transactionRecord - The record of the payment to finalize.
     * @param signatureBitmap - optional if there is a signature
     * @param listener - A handler that receives the response.
     */
    public void finalizePayment(
            TransactionRecord transactionRecord, Bitmap signatureBitmap,
            DefaultResponseHandler<PaymentResponse, PPError<PaymentErrors>> listener);

    /**
     * This method is called to void the currently presented card data to the SDK that has NOT YET
     * been financially actuated.
     */
    public void voidActivePayment();

    /**
     * Enum denoting types of receipt transactions
     */
    public enum SendReceiptTransactionType {
        /**
         * The receipt type is passed in by the caller rather than read from the record or invoice,
         * so a declined or cancelled receipt can be sent for either.
         */
        SaleTransaction,
        DeclinedTransaction,
        CancelledTransaction,
        RefundTransaction
    }

    /**
     * Sends a receipt via email to a customer after a transaction.
     *
     * @param tr - The transaction record to be used for the receipt.
     * @param recipientEmailAddress - The email address to send the receipt to.
     * @param transactionType - The type of the transaction the receipt is for.
     * @param listener - A handler that receives the response.
     */
    public void sendReceipt(TransactionRecord tr, String recipientEmailAddress, SendReceiptTransactionType transactionType, DefaultResponseHandler<Boolean, PPError<SendReceiptErrors>> listener);

    /**
     * Sends a receipt via email to a customer after a transaction.
     *
     * @param invoice         the invoice to be used for the receipt
     * @param emailAddress    the email address to send the receipt to
     * @param transactionType the type of the transaction the receipt is for
     * @param listener        A handler that receives the response.
     */
    public void sendReceipt(Invoice invoice, String emailAddress, SendReceiptTransactionType transactionType, DefaultResponseHandler<Boolean, PPError<SendReceiptErrors>> listener);

    /**
     * Starts an EMV transaction for the given amount and currency.
     */
    public void initiateEMVTransaction(BigDecimal amount, Currency currency, InitiateTransactionEnum transactionType, boolean flag);

    /**
     * Selects sale or refund for initiateEMVTransaction. Refund here is a separate path from the
     * beginRefund and doRefund methods.
     */
    public enum InitiateTransactionEnum {
        Sale,
        Refund
    }

    /**
     * Nested interfaces in an interface are implicitly public and static. This is the result type
     * shared by processPayment, processRefund, finalizePayment and the authorize, capture and void
     * calls, so adding a method breaks every implementation.
     */
    public interface PaymentResponse {
        //Use this transaction record for doing a subsequent refund on the payments
        public TransactionRecord getTransactionRecord();
        /**
         * Pairs with the signatureBitmap argument of finalizePayment, which the javadoc there
         * describes as optional.
         */
        public boolean getIsSignatureRequiredToFinalize();

        /**
         * Reports whether a receipt went out as part of this response. It is separate from the
         * result of sendReceipt.
         */
        public boolean isReceiptSent();
    }

    /**
     * Handlers are typed on PaymentResponse, so callers must check the type and downcast to read
     * the auth code.
     */
    public interface ChipAndPinAuthResponse extends PaymentResponse {
        public String getAuthCode();
    }

    /**
     * Enum denoting the types of payment supported by the processPayment method.
     *
     * @see #processPayment(PaymentType, TransactionController, DefaultResponseHandler)
     */
    public enum PaymentType {
        /**
         * TransactionSession maps these values: UnencryptedCreditCard means a manual card entry,
         * and Cash and Cheque are grouped as offline payments. Renaming them changes those checks.
         */
        CardReader,
        UnencryptedCreditCard,
        Cash,
        Cheque,
        /**
         * Matches the processPayment overload that takes a CheckedInClient.
         */
        CheckedInPayment
    }

    /**
     * Errors codes returned to the user from processPayment.
     */
    public enum PaymentErrors {
        /**
         * Success is a member, so a PPError of this type can carry a success result. Handlers must
         * check the value, not just whether an error object arrived. The same enum serves
         * payments, refunds, eligibility checks and cash or check refunds.
         */
        Success,
        Failure,
        NotYetImplemented,
        NetworkTimeout,
        Retrying,
        TimeoutWaitingForSwipe,
        PaymentDeclined,
        NoDeviceForCardPresentPayment,
        NoPaymentInfoPresent,
        BadUserCredentials,
        EmptyShoppingCart,
        ServerError,
        NetworkError,
        BadConfiguration,
        InvalidOperation, /* User couldn't refund this transaction */
        InvalidInvoiceDetail,
        UnknownLocationError,
        MerchantAccountLimited,
        NoActiveMerchant,
        NoTransactionControllerSet,
        ErrorHandledBySDK,
        UpgradePPHSDK,
        AmountTooLow,
        AmountTooHigh,
        InvalidTransactionRecord,
        InvalidRefundAmount,
        MandatorySoftwareUpdateRequired,
        BatteryLow,
        AmountModifiedDuringContactLessTransaction,
        ReaderNotConnected,
        SessionTimedOut,
        TransactionCancelledBecauseOfNoNetwork,
        /**
         * Catch-all kept last. New codes belong above it so that Unknown keeps meaning
         * unrecognised.
         */
        Unknown
    }

    /**
     * Error codes returned from cancelPayment
     */
    public enum CancelPaymentErrors {
        /**
         * cancelPayment always returns a PPError. Success means something was cancelled, and
         * IllegalState means there was nothing active to cancel.
         */
        Success,
        IllegalState, /* Fatal error, there is no card swipe in progress and there is no active
                        transaction, so there is nothing to cancel */

    }

    /**
     * Enum denoting send receipt errors
     */

    public enum SendReceiptErrors {
        /**
         * Shared by both sendReceipt overloads. Success is again a value inside the error wrapper,
         * not the absence of one.
         */
        Success,
        BadConfiguration,
        Failure,
        Unknown
    }

    /**
     *  This function activates the reader for the payment.
     *
     */
    public void activateReaderForPayment();
    /**
     *  This function deactivates the reader for the payment.
     *
     */
    public void deActivateReaderForPayment();

    /**
     * With no modifier written, these three are still public, because interface methods are
     * implicitly public. Every implementer must provide them.
     */
    void authorizePayment(PaymentType paymentType, DefaultResponseHandler<PaymentResponse, PPError<PaymentErrors>> responseHandler);

    /**
     * previousTransactionRecord is a record from an earlier response, which
     * PaymentResponse.getTransactionRecord supplies.
     */
    void capturePayment(TransactionRecord previousTransactionRecord, DefaultResponseHandler<PaymentResponse, PPError<PaymentErrors>> responseHandler);

    /**
     * Takes the same kind of prior record as capturePayment and answers through the same
     * PaymentResponse handler.
     */
    void voidAuthorization(TransactionRecord previousTransactionRecord, DefaultResponseHandler<PaymentResponse, PPError<PaymentErrors>> responseHandler);
}
