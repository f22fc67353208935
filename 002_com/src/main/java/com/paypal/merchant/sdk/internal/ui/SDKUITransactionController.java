package com.paypal.merchant.sdk.internal.ui;

import com.paypal.merchant.sdk.CardReaderConnectionListener;
import com.paypal.merchant.sdk.CardReaderListener;
import com.paypal.merchant.sdk.PayPalHereSDK;
import com.paypal.merchant.sdk.TransactionController;
import com.paypal.merchant.sdk.TransactionManager;
import com.paypal.merchant.sdk.TransactionManager.PaymentErrors;
import com.paypal.merchant.sdk.TransactionManager.PaymentResponse;
import com.paypal.merchant.sdk.TransactionSession;
import com.paypal.merchant.sdk.domain.DefaultResponseHandler;
import com.paypal.merchant.sdk.domain.PPError;
import com.paypal.merchant.sdk.domain.PaymentMethod;
import com.paypal.merchant.sdk.domain.TransactionRecord;
import com.paypal.merchant.sdk.internal.CardReaderEventListenerAdapter;
import com.paypal.merchant.sdk.internal.CardReaderEventSession;
import com.paypal.merchant.sdk.internal.CardReaderManagerImpl;
import com.paypal.merchant.sdk.internal.SDKCore;
import com.paypal.merchant.sdk.internal.TransactionManagerImpl;
import com.paypal.merchant.sdk.internal.TransactionRecordImpl;
import com.paypal.merchant.sdk.internal.domain.InvoiceImpl;
import com.paypal.merchant.sdk.internal.domain.InvoiceStatus;
import com.paypal.merchant.sdk.internal.ui.dialogs.SDKDialogManager;
import com.paypal.merchant.sdk.internal.ui.dialogs.SDKUIAlertDialogPresenter.SDKDialogListenerAdapter;
import com.paypal.merchant.sdk.internal.ui.interfaces.SDKDialogInterface;
import com.paypal.merchant.sdk.internal.ui.interfaces.SDKTxNavigationFlow;
import com.paypal.merchant.sdk.internal.util.Logging;
import com.paypal.merchant.sdk.internal.util.MerchantUtil;
import com.paypal.merchant.sdk.internal.util.StringUtil;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

/**
 * This class contains the common code used for EMV as well Swipe flow.
 */

public abstract class SDKUITransactionController implements CardReaderConnectionListener {
    private static final String LOG_TAG = SDKUITransactionController.class.getSimpleName();

    //Detail error code and key used in the error messages from the server
    public static final String InvoiceNumberAlreadyExists     = "580046";
    /**
     * Key searched for in a failure's detailed message, whose "&"-separated pairs are parsed by
     * getNameValuePair.
     */
    public static final String TXN_HANDLE                     = "txnHandle";

    /**
     * THIS IS THE card reader implementation from the cardReaderManager
     */
    protected         CardReaderManagerImpl mCardReaderManager = null;
    /**
     * THIS IS THE transaction manager object from the sdk interface
     */
    protected         TransactionManagerImpl      mTransactionManager;
    /**
     * This object represents the transaction session
     */
    protected static  TransactionSession          mTransactionSession;
    /**
     * This object represents the transaction navigation flow
     */
    protected         SDKTxNavigationFlow         mTransactionFlow;
    /**
     * This object is used to present all the dialog managers for displaying various states to user
     */
    protected         SDKDialogManager            mDialogManager;

    public SDKDialogInterface getDialogManager() {
        return mDialogManager;
    }

    /**
     * Pre-verification check results
     */
    public enum PreVerificationCheckResultType {
        Success,
        Failure,
        ShowFailureDialog
    }

    /**
     * This enum helps to differentiate between the various requests which the SDK uses
     * in response to which the error handling logic can be changed
     */
    protected enum TransactionManagerRequestType {
        BeginPayment,
        AuthorizePayment,
        FinalizePayment,
        PerformEligibilityCheck,
        PerformRefund
    }

    public SDKUITransactionController(SDKDialogManager dialogManager, SDKTxNavigationFlow txNavigationFlow) {
        mCardReaderManager = (CardReaderManagerImpl)PayPalHereSDK.getCardReaderManager();
        // The constructor registers this controller as a connection listener.
        // unRegisterAllListeners removes it again.
        mCardReaderManager.registerCardReaderConnectionListener(this);
        mTransactionManager = (TransactionManagerImpl)PayPalHereSDK.getTransactionManager();
        mTransactionSession = mTransactionManager.getTransactionSession();
        mDialogManager = dialogManager;
        mTransactionFlow = txNavigationFlow;
    }

    /**
     * This function will unregister all the listener and do the bare minimum cleanUP
     * It will check if there is any dialog present and clear it.
     * If cleanUP is set the transaction flow reference is dropped as well.
     */
    public void unRegisterAllListeners(boolean cleanUP) {
        Logging.d(LOG_TAG, "unRegisterAllListeners IN");

        mCardReaderManager.unregisterCardReaderConnectionListener(this);
        // Detaches this controller's handler from the card reader event session. Without a session
        // this does nothing.
        removeCardReaderEventHandler();

        if(null != mDialogManager) {
            mDialogManager.clearAnyDialog();
        }

        // Once the flow is dropped, the methods that call mTransactionFlow without a null check
        // must not run. reportErrorBackToApplication checks for null.
        if(cleanUP) {
            mTransactionFlow = null;
        }
    }

    /**
     * Returns the Transaction Navigation Steps so that the states can be moved with ease
     */
    public SDKTxNavigationFlow getTransactionFlow() {
        return mTransactionFlow;
    }

    /**
     * Performs pre-verification checks like the SDK version check and the amount checks
     */
    public PreVerificationCheckResultType performPreVerificationChecks() {
        // A version failure reports its error straight away and shows no dialog. Amount failures,
        // by contrast, report their error only when the user confirms the dialog.
        if(!MerchantUtil.isMinSDKVersionCheckSatisfied()) {
            Logging.e(LOG_TAG, "SDK Version is minimum than supported Version. Hence sending the error back to the application");
            mTransactionSession.getTransactionResponseListener().onError(new PPError<PaymentErrors>(TransactionManager.PaymentErrors.UpgradePPHSDK));
            return PreVerificationCheckResultType.Failure;
        }

        // The amount limits apply only to credit card payments, never to refunds. The too-low
        // check runs first, so an amount outside both limits shows only the too-low dialog.
        if(!mTransactionSession.isRefund() && mTransactionSession.getInvoice().getPaymentMethod() == PaymentMethod.CREDITCARD) {
            BigDecimal minAllowedAmount = PayPalHereSDK.getMerchantManager().getActiveMerchant().getPaymentLimits().getMinCardChargeAllowed();
            BigDecimal maxAllowedAmount = PayPalHereSDK.getMerchantManager().getActiveMerchant().getPaymentLimits().getMaxCardChargeAllowed();
            Logging.d(LOG_TAG, "For this active merchant MinAllowed Amount: " + minAllowedAmount + " Max Allowed Amount: " + maxAllowedAmount);
            BigDecimal amount = mTransactionSession.getAmount();
            if(MerchantUtil.isAmountTooLow(amount, minAllowedAmount)) {
                Logging.e(LOG_TAG, "Amount is less than the min allowed amount. Hence sending the error back to the application");
                displayAmountTooLowErrorDialogs(amount, minAllowedAmount);
                return PreVerificationCheckResultType.ShowFailureDialog;
            } else if(MerchantUtil.isAmountTooHigh(amount, maxAllowedAmount)) {
                Logging.e(LOG_TAG, "Amount is greater than the max allowed amount. Hence sending the error back to the application");
                displayAmountTooHighErrorDialogs(maxAllowedAmount);
                return PreVerificationCheckResultType.ShowFailureDialog;
            }
        }
        return PreVerificationCheckResultType.Success;
    }

    /**
     * This function sends the error back to the application
     */
    private void sendInvalidAmountErrorBackToApp(PPError<PaymentErrors> error) {
        Logging.e(LOG_TAG, "sendInvalidAmountErrorBackToApp Error: " + error);
        // The reader is deactivated, the invoice is marked failed and the card data is reset
        // before the application hears of the error. The activity is closed last.
        mTransactionManager.deActivateReaderForPayment();
        mTransactionSession.getInvoice().markAsFailed();
        mTransactionManager.resetCardData();
        mTransactionSession.getTransactionResponseListener().onError(error);
        closeSDKActivityOnAmountError();
    }

    /**
     * This is a common place which handles the clean up for amount error dialogs by finishing the activity
     */
    protected void closeSDKActivityOnAmountError() {
        mTransactionFlow.finishActivity();
    }

    /**
     * Display the dialog with an ok stating the amount too low. The dialog differs depending on
     * whether any amount was entered
     */
    private void displayAmountTooLowErrorDialogs(BigDecimal enteredAmount, BigDecimal minAllowedAmount) {
        Logging.e(LOG_TAG, "displayAmountTooLowErrorDialog EnteredAmount: " + enteredAmount + " minAllowedAmount: " + minAllowedAmount);
        if(null != mDialogManager) {
            // Only a strictly positive amount counts as entered. Zero and negative amounts choose
            // the "no amount entered" variant of the dialog.
            boolean isAmountEntered = (enteredAmount.compareTo(BigDecimal.ZERO) > 0)?true: false;
            final PPError<TransactionManager.PaymentErrors> error = new PPError<TransactionManager.PaymentErrors>(TransactionManager.PaymentErrors.AmountTooLow);

            mDialogManager.showAmountTooLowDialog(mTransactionFlow.getActivity(), isAmountEntered, minAllowedAmount, new SDKDialogListenerAdapter() {
                @Override
                public void onPositiveButtonClick() {
                    Logging.d(LOG_TAG, "showAmountTooLowDialog onPositiveButtonClick");
                    sendInvalidAmountErrorBackToApp(error);
                }
            });

        }
    }

    /**
     * Display the dialog with an ok stating the amount too high.
     */
    private void displayAmountTooHighErrorDialogs(BigDecimal maxAllowedAmount) {
        Logging.e(LOG_TAG, "displayAmountTooHighErrorDialog maxAllowedAmount: " + maxAllowedAmount);
        if(null != mDialogManager) {
            final PPError<TransactionManager.PaymentErrors> error = new PPError<TransactionManager.PaymentErrors>(TransactionManager.PaymentErrors.AmountTooHigh);

            mDialogManager.showAmountTooHighDialog(mTransactionFlow.getActivity(), maxAllowedAmount, new SDKDialogListenerAdapter() {
                @Override
                public void onPositiveButtonClick() {
                    Logging.d(LOG_TAG, "showAmountTooHighDialog onPositiveButtonClick");
                    sendInvalidAmountErrorBackToApp(error);
                }
            });
        }
    }

    public boolean validateBeginRefund() {
        // BigDecimal.compareTo returns -1, 0 or 1. Any amount that is not strictly positive is
        // rejected here, negative amounts included. The amount is checked before the record, so
        // only one error reaches the listener.
        if (1 != mTransactionSession.getAmount().compareTo(BigDecimal.ZERO)) {
            Logging.e(LOG_TAG, "validateBeginRefund: Amount to refund is zero. Hence stopping and returning error back to response handler");
            finishActivity(new
                    PPError<TransactionManager.PaymentErrors>(TransactionManager.PaymentErrors.InvalidRefundAmount));
            return false;
        } else if (null == mTransactionSession.getTransactionRecord()) {
            Logging.e(LOG_TAG, "validateBeginRefund: Transaction Record is null. Hence stopping here itself and " +
                    "returning back the error to response handler");
            finishActivity(new
                    PPError<TransactionManager.PaymentErrors>(TransactionManager.PaymentErrors.InvalidTransactionRecord));
            return false;
        }
        return true;
    }

    /**
     * In case if some error occurs which the sdk cannot handle then we want to report it back to
     * the application. This function helps in just clearing any dialog which the sdk might have
     * shown and report the error back to the application
     */

    public void reportErrorBackToApplication() {
        Logging.e(LOG_TAG, "reportErrorBackToApplication: clearing all the dialogs and Reporting error back to the application");
        mDialogManager.clearAnyDialog();
        // Guarded because the session or its listener may be absent when this is reached. The flow
        // is checked too, since unRegisterAllListeners(true) clears it.
        if(null != mTransactionSession && null != mTransactionSession.getTransactionResponseListener()) {
            mTransactionSession.getTransactionResponseListener().onError(new PPError<TransactionManager.PaymentErrors>(TransactionManager.PaymentErrors.ErrorHandledBySDK));
        }
        if(mTransactionFlow != null) {
            mTransactionFlow.finishActivity();
        }
    }

    /**
     * checks network availability. If its available then calls to MPT else shows retry
     */
    public void processPayment() {
        if (!SDKCore.isNetworkAvailable()) {
            Logging.logPaymentFlowStepInfo(SDKCore.getLoggingGUID(), mTransactionSession.getInvoice(), "processPayment: network not available. Hence showing retry dialog");

            mDialogManager.showRetryDialog(mTransactionFlow.getActivity(), true, new SDKDialogListenerAdapter() {
                @Override
                public void onPositiveButtonClick() {
                    Logging.d(LOG_TAG, "processPayment noNetwork retry dialog onPositiveButtonClick");
                    // Retrying re-enters processPayment, so the network is rechecked and this
                    // dialog reappears until the network is back or the user cancels.
                    processPayment();
                }

                @Override
                public void onNegativeButtonClick() {
                    Logging.e(LOG_TAG, "processPayment noNetwork retry dialog onNegativeButtonClick");
                    onAbortWhenUserCancel(new PPError<TransactionManager.PaymentErrors>(TransactionManager.PaymentErrors.
                            TransactionCancelledBecauseOfNoNetwork));
                }
            });
        } else {
            processPaymentInternal();
        }
    }

    /**
     * Private call to call the payment manager
     */
    private void processPaymentInternal() {
        showProcessPaymentDialog();
        // The processing dialog is shown first, so it stays up for the whole request.
        mTransactionManager.processPayment(new DefaultResponseHandler
                        <TransactionManager.PaymentResponse, PPError<TransactionManager.PaymentErrors>>() {
                    @Override
                    public void onSuccess(TransactionManager.PaymentResponse responseObject) {
                        // The response is wrapped into this class's own PaymentResponse before the
                        // subclass handles it.
                        PaymentResponseImpl payResponse = new PaymentResponseImpl(responseObject);
                        handlePayResponse(payResponse);
                    }

                    @Override
                    public void onError(PPError<TransactionManager.PaymentErrors> error) {
                        Logging.e(LOG_TAG, "processPaymentInternal processPayment onError. Error: " + error.getErrorCode());
                        // Tagged as AuthorizePayment, so after a token expiry the flow resumes at
                        // onSuccessfulCardRead.
                        handlePaymentError(error, TransactionManagerRequestType.AuthorizePayment);
                    }
                });
    }

    protected void showProcessPaymentDialog() {
        mDialogManager.showProcessPaymentDialog(mTransactionFlow.getActivity());
    }

    /**
     * Finalize payment for both swipe/emv.
     */
    public void finalizePayment() {
        // The completing dialog is shown before the finalize request starts.
        mDialogManager.showTransactionCompletingAlertDialog(mTransactionFlow.getActivity());
        // Precondition: a pay response must already be stored in the session, since its record is
        // finalized here.
        PaymentResponse paymentResponse = mTransactionSession.getPayResponse();
        mTransactionManager.finalizePayment(paymentResponse.getTransactionRecord(), mTransactionSession.getBitmap(),
                new DefaultResponseHandler<PaymentResponse, PPError<TransactionManager.PaymentErrors>>() {
                    @Override
                    public void onSuccess(PaymentResponse responseObject) {
                        PaymentResponseImpl finalizeResponse = new PaymentResponseImpl(responseObject);
                        handleFinalizeResponse(finalizeResponse);
                    }

                    @Override
                    public void onError(PPError<TransactionManager.PaymentErrors> error) {
                        Logging.e(LOG_TAG, "finalizePayment: onError. Error: " + error.getErrorCode());
                        // Tagged as FinalizePayment, so after a token expiry finalizePayment runs
                        // again.
                        handlePaymentError(error, TransactionManagerRequestType.FinalizePayment);
                    }
                });
    }

    /**
     * This function is called to start the transaction flow
     */
    public void startTransactionFlow() {
        Logging.d(LOG_TAG, "startTransactionFlow");
        onStartOfTransactionFlow();
    }

    /**
     * Called after the card was read successfully
     */
    public abstract void onSuccessfulCardRead();

    /**
     * Called when the transaction flow is started, to land in the screen
     * designated for the flow
     */
    public abstract void onStartOfTransactionFlow();

    /**
     * One of the stage where transaction is success and we can flow to next activity/screen
     */
    public abstract void onTransactionComplete();

    /**
     * On selecting the cancel option from the user at any stage in SDK after transaction is started
     * this event is called.
     */
    public abstract void onTransactionCancel();

    /**
     * On aborting the transaction after this function is called we report the error
     * back to the application.
     */
    protected abstract void onAbortWhenUserCancel(PPError<PaymentErrors> error);

    /**
     * Function which helps in cancelling the transaction on the signature capture screen and indicating
     * that the function should not wait for the signature.
     */
    public abstract void cancelTransactionOnSignatureScreen();

    /**
     * Function handles the failure which is during the finalize function call
     */
    protected abstract void onFinalizeFailed(PPError<PaymentErrors> error);

    /**
     * Function displays the receipt options for the user so that the receipt can be sent to the
     * resp parties
     */
    public void showReceiptOptionsDialog() {

    }

    /**
     * In EMV case
     */
    public void showIdleStateDialog() {

    }

    public void onUserDecision(int yesOrNo) {

    }

    public void setPostCardInsertionHandler() {

    }

    /**
     * Handles a failed transaction. A failure whose message carries a transaction handle is
     * treated as success with warning. Otherwise the error is reported depending on whether
     * it was handled by the SDK, happened before a pay response or during finalize.
     */
    public void onTransactionFail(PPError<PaymentErrors> error) {
        Logging.e(LOG_TAG, "onTransactionFail Error: " + error.getErrorCode());
        mDialogManager.clearAnyDialog();
        boolean isSuccessWithWarning = checkIsSuccessWithWarning(error);

        // Detail code 570065 is checked before the success-with-warning result, so it always ends
        // in failure, even when the message also carries a transaction handle. When a handle is
        // found and the code is not 570065, the transaction is completed as success with warning.
        if("570065".equals(error.getDetailErrorCode())) {
            informFailureAndFinish(error);
        } else if (!isSuccessWithWarning) {
            if(PaymentErrors.ErrorHandledBySDK.equals(error.getErrorCode())) {
                informFailureAndFinish(error);
            } else if (mTransactionSession.getPayResponse() == null) {
                onMTPFailed(error);
            } else {
                onFinalizeFailed(error);
            }
        } else {
            onTransactionComplete();
        }
    }

    /**
     * This function shows the dialog matching the error of a failed payment request.
     * Unknown errors show the retry dialog.
     */
    private void onMTPFailed(PPError<PaymentErrors> error) {
        Logging.e(LOG_TAG, "onMTPFailed Error: " + error.getErrorCode());
        final PPError<PaymentErrors> finalError = error;
        SDKDialogListenerAdapter alert = buildMTPFailedDialogAdapter(finalError);
        // The null error code is tested first, so the equals calls below never run on a null code.
        // Detail codes are tested in this order; the first match wins.
        if (error.getErrorCode() == null) {
            mDialogManager.showGenericError(mTransactionFlow.getActivity(), alert);
        }
        else if (error.getErrorCode().equals(TransactionManager.PaymentErrors.UnknownLocationError)) {
            mDialogManager.showLocationDisabledError(mTransactionFlow.getActivity(), alert);
        } else if (error.getDetailErrorCode() != null && error.getDetailErrorCode().equals("01016")) {
            mDialogManager.showNoNetworkConnectionDialog(mTransactionFlow.getActivity(), alert);
        } else if (error.getDetailErrorCode() != null && error.getDetailErrorCode().equals(InvoiceNumberAlreadyExists)) {
            // Shows the server's own message for a duplicate invoice number.
            mDialogManager.showServerErrorMessage(mTransactionFlow.getActivity(), finalError, alert);
        } else if (error.getDetailErrorCode() != null && error.getDetailErrorCode().equals("600152")) {
            mDialogManager.showCardReaderBlockedError(mTransactionFlow.getActivity(), alert);
        } else if (error.getDetailErrorCode() != null && error.getDetailErrorCode().equals("600020")) {
            handleCardIssuerNotAcceptedError(error);
        } else if (error.getDetailErrorCode() != null && error.getDetailErrorCode().equals("600153")) {
            mDialogManager.showRefundIncorrectCardDialog(mTransactionFlow.getActivity(), alert);
        } else {
            // Any unrecognised error offers a retry, which repeats a refund, or goes back through
            // processPayment and rechecks the network.
            handleUnknownMTPError(error);
        }
    }

    /**
     * In case of the card issuer not accepted error a dialog is displayed. If the user dismisses
     * it with the negative button the decline is reported and the activity is finished.
     */
    private void handleCardIssuerNotAcceptedError(final PPError<PaymentErrors> error) {
        Logging.e(LOG_TAG, "handleCardIssuerNotAcceptedError Error: " + error.getErrorCode());
        // Only the negative button is overridden. It reports the decline and finishes the
        // activity.
        mDialogManager.showCardIssuerNotAcceptedDialog(mTransactionFlow.getActivity(), new SDKDialogListenerAdapter() {
            @Override
            public void onNegativeButtonClick() {
                informDeclineAndFinish(error);
            }
        });
    }

   /**
     * Unknown mtp errors are handled here
     */
    protected void handleUnknownMTPError(PPError<PaymentErrors> error) {
        Logging.e(LOG_TAG, "handleUnKnownMTPError Error: " + error.getErrorCode() + ". Showing retry dialog");
        final PPError<PaymentErrors> finalError = error;
        mDialogManager.showRetryDialog(mTransactionFlow.getActivity(), false, new SDKDialogListenerAdapter() {
            @Override
            public void onPositiveButtonClick() {
                // A failed refund is retried as a refund; the session has no payment to send.
                if (mTransactionSession.isRefund()) {
                    doRefund();
                } else {
                    processPayment();
                }
            }

            @Override
            public void onNegativeButtonClick() {
                Logging.e(LOG_TAG, "handleUnknownMTPError retry dialog onNegativebuttonClick");
                informFailureAndFinish(finalError);
            }
        });
    }

    /**
     * Helps to build the alert dialog for the onSwipe failure for MTP dialog
     */
    private SDKDialogListenerAdapter buildMTPFailedDialogAdapter(final PPError<PaymentErrors> error) {
        return new SDKDialogListenerAdapter() {
            @Override
            public void onPositiveButtonClick() {
                informFailureAndFinish(error);
            }
        };
    }

    /**
     * This function helps to just alert the error back to the application and close the reader along with
     * finishing the activities and closing it
     */
    protected void informFailureAndFinish(PPError<PaymentErrors> error) {
        // The manager's failure handling runs before the application is told and the activity is
        // finished.
        mTransactionManager.onSwipeMTPFailure();
        finishActivity(error);
    }

    /**
     * Declined transactions when an issuer decline the transaction
     */
    protected void informDeclineAndFinish(PPError<PaymentErrors> error) {
        // Same order as informFailureAndFinish, but uses the manager's decline path.
        mTransactionManager.onSwipeDecline();
        finishActivity(error);
    }

    /**
     * Reports the error to the response listener and finishes the activity
     */
    private void finishActivity(PPError<PaymentErrors> error) {
        // The transaction listener takes precedence over the cash or check refund listener. One of
        // the two must be set, or this throws.
        if(null != mTransactionSession.getTransactionResponseListener()) {
            mTransactionSession.getTransactionResponseListener().onError(error);
        } else {
            mTransactionSession.getCashorCheckRefundResponseListener().onError(error);
        }
        mTransactionFlow.finishActivity();
    }

    /**
     * While parsing the message in the error we check if it matches the success Pattern for doing
     * the subsequent actions
     */
    private boolean checkIsSuccessWithWarning(PPError<PaymentErrors> error) {
        String detailedMessage = error.getDetailedMessage();
        String txHandle = tryParseTxHandle(detailedMessage);
        if (null == txHandle) {
            return false;
        } else {
            TransactionRecordImpl transactionRecord = new TransactionRecordImpl();
            transactionRecord.setTransactionHandle(txHandle);
            mTransactionManager.setResponseToTransactionSession(new PaymentResponseImpl(transactionRecord));
            return true;
        }
    }

    /**
     * Parsing this string as per the server response for the txHandle
     */
    private String tryParseTxHandle(String detailedMessage) {
        // The contains check is a plain substring test, but the map lookup needs an exact key. A
        // message like "xtxnHandle=1" passes the check and still returns null.
        if (StringUtil.isNotEmpty(detailedMessage) && detailedMessage.contains(TXN_HANDLE)) {
            Map<String, String> nameValuePairs = getNameValuePair(detailedMessage, "&");
            // Returns null when the key is absent.
            return nameValuePairs.get(TXN_HANDLE);
        }
        return null;
    }

    /**
     * Registers the handler on the card reader event session, if there is one
     */
    protected void setCardReaderEventHandler(CardReaderEventListenerAdapter handler) {
        Logging.v(LOG_TAG, "setCardReaderEventHandler handler: " + handler);
        // Without an event session the handler is not registered.
        CardReaderEventSession session = mTransactionSession.getCardReaderEventSession();
        if(null != session) {
            Logging.d(LOG_TAG, "setCardReaderEventHandler registering the listener handler: " + handler);
            session.setListener(handler);
        }
    }

    /**
     * Removes the handler from the card reader event session, if there is one
     */
    protected void removeCardReaderEventHandler() {
        Logging.v(LOG_TAG, "removeCardReaderEventHandler");
        CardReaderEventSession session = mTransactionSession.getCardReaderEventSession();
        if(null != session) {
            session.setListener(null);
        }
    }

    /**
     * A signature is only required for swiped cards whose amount reaches the signature threshold
     */
    public boolean isSignatureRequiredForSwipeTransaction() {
        Logging.v(LOG_TAG, "isSignatureRequiredForSwipeTransaction ");
        // Chip and contactless chip transactions never need a signature here. The swipe-like cases
        // that follow are excluded one by one before the amount is compared.
        if(!mTransactionSession.isChipTransaction() && !mTransactionSession.isContactLessChipTransaction()) {
            if(mTransactionSession.isContactLessMSDTransaction()) {
                Logging.v(LOG_TAG, "Its contactless MSD Transaction. Returning false");
                return false;
            }
            if(mTransactionSession.isManualCardTransaction()) {
                Logging.v(LOG_TAG, "Its manual card transaction. Returning false");
                return false;
            }
            if(mTransactionSession.isCheckOrCashTransaction()) {
                Logging.v(LOG_TAG, "Its cash or check transaction. Returning false");
                return false;
            }
            BigDecimal amount = mTransactionManager.getActiveInvoice().getGrandTotal();
            BigDecimal thresholdValue = SDKCore.getSignatureThreshold();
            // The threshold is inclusive. With a threshold of 25.00, an amount of 25.00 needs a
            // signature and 24.99 does not. The amount is the active invoice's grand total, not
            // the session amount.
            if(0 <= amount.compareTo(thresholdValue)) {
                Logging.d(LOG_TAG, "Amount is greater than the signature threshold limit. Returning true");
                return true;
            }
            Logging.d(LOG_TAG, "Amount is less than the signature threshold limit. Returning false");
            return false;
        }
        Logging.v(LOG_TAG, "Its contactless chip or normal chip transaction. Returning false");
        return false;
    }

    /**
     * Performs the refund. Cash or check refunds go through their own request.
     */
    public void doRefund() {
        // The processing dialog is shown before either request starts, so it covers the whole
        // wait.
        mDialogManager.showRefundProcessingDialog(mTransactionFlow.getActivity());
        Logging.v(LOG_TAG, "doRefund");
        // A cash or check refund is recognised by its listener being set, the same rule
        // finishActivity uses to choose whom to notify.
        if(mTransactionSession.getCashorCheckRefundResponseListener() != null) {
            mTransactionManager.doCashOrCheckRefund(mTransactionSession.getTransactionRecord().getInvoice().getId(),
                    new DefaultResponseHandler<InvoiceStatus, PPError<TransactionManager.PaymentErrors>>() {
                        @Override
                        public void onSuccess(InvoiceStatus responseObject) {
                            // Stores the cash or check refund status in the session before
                            // completion is signalled.
                            mTransactionManager.setCashCheckRefundResponseToTransactionSession(responseObject);
                            onRefundSuccess();
                        }

                        @Override
                        public void onError(PPError<TransactionManager.PaymentErrors> error) {
                            Logging.e(LOG_TAG, "doRefund doCashOrCheckRefund onError: Error: " + error.getErrorCode());
                            onRefundFail(error);
                        }
                    });
        } else {
            mTransactionManager.doRefund(new RefundHandler());
        }
    }

    /**
     * Handles the response of a card refund
     */
    private class RefundHandler implements DefaultResponseHandler<TransactionRecord, PPError<TransactionManager.PaymentErrors>> {
        @Override
        public void onSuccess(TransactionRecord responseObject) {
            Logging.d(LOG_TAG, "doRefund:doRefund onSuccess");
            // A card refund is stored as a response with no signature required and no receipt
            // sent.
            mTransactionManager.setResponseToTransactionSession(new PaymentResponseImpl(responseObject));
            onRefundSuccess();
        }

        @Override
        public void onError(PPError<TransactionManager.PaymentErrors> error) {
            Logging.e(LOG_TAG, "RefundHanlder onError. Error: " + error.getErrorCode());
            onRefundFail(error);
        }
    }

    private void onRefundSuccess() {
        // Refund success ends the same way as a completed payment.
        onTransactionComplete();
    }

    /**
     * A session time out lets the transaction controller decide whether to retry the refund
     */
    private void onRefundFail(PPError<PaymentErrors> error) {
        Logging.e(LOG_TAG, "onRefundFail reportErrorBackToApplication");
        // On a session timeout the refund can be replayed: continueTransaction with PerformRefund
        // calls doRefund again. All other refund errors take the normal failure path.
        if(MerchantUtil.isSessionTimeOutError(error.getDetailErrorCode())) {
            mDialogManager.clearAnyDialog();
            // Dialogs are cleared first so the expiration prompt is the only one shown.
            mTransactionSession.getTransactionController().onTokenExpired(mTransactionFlow.getActivity(),
                    onTokenExpired(TransactionManagerRequestType.PerformRefund));
        } else {
            onTransactionFail(error);
        }
    }

    public void clearDialog() {
        mDialogManager.clearAnyDialog();
    }

    /**
     * Nothing is happening here
     */
    @Override
    public void onPaymentReaderConnected(CardReaderListener.ReaderTypes readerTypes, CardReaderListener.ReaderConnectionTypes readerConnectionTypes) {

    }

    /**
     * The disconnection is handled in the activities as we throw messages from there
     */
    @Override
    public abstract void onPaymentReaderDisconnected(CardReaderListener.ReaderTypes readerTypes);

    /**
     * Nothing is happening here
     */
    @Override
    public void onConnectedReaderNeedsSoftwareUpdate(boolean b) {

    }

    /**
     * Nothing is happening here
     */
    @Override
    public void onConnectedReaderSoftwareUpdateComplete() {
    }

    /**
     * Check if the error code is that of a session timed out
     */
    private boolean isSessionTimeOutError(PPError<PaymentErrors> error) {
        boolean isSessionTimeOutError = error.getDetailErrorCode().equals("520003");
        Logging.d(LOG_TAG, "isSessionTimeOutError: " + isSessionTimeOutError);
        return isSessionTimeOutError;
    }

    /**
     * The TokenExpiration handler which will be called when the SDK notifies that the session
     * timeout is reached
     */
    public class TokenExpiration implements TransactionController.TokenExpirationHandler {
        private TransactionManagerRequestType mRequestType;

        public TokenExpiration(TransactionManagerRequestType requestType) {
            mRequestType = requestType;
        }

        @Override
        public void continueTransaction() {
            Logging.d(LOG_TAG, "TokenExpiration: continueTransaction: RequestType: " + mRequestType);
            // Both chains are evaluated, but each request type matches at most one branch, so at
            // most one action runs. AuthorizePayment and PerformEligibilityCheck resume at
            // onSuccessfulCardRead, and BeginPayment does nothing.
            if (TransactionManagerRequestType.AuthorizePayment == mRequestType) {
                onSuccessfulCardRead();
            } else if (TransactionManagerRequestType.FinalizePayment == mRequestType) {
                finalizePayment();
            }
            if (TransactionManagerRequestType.PerformEligibilityCheck == mRequestType) {
                onSuccessfulCardRead();
            } else if(TransactionManagerRequestType.PerformRefund == mRequestType) {
                doRefund();
            }
        }

        @Override
        public void abortTransaction() {
            Logging.e(LOG_TAG, "TokenExpiration: abortTransaction: RequestType: " + mRequestType);
            // Aborting after a token expiry always reports SessionTimedOut, whatever the request
            // type.
            onAbortWhenUserCancel(new PPError<PaymentErrors>(TransactionManager.PaymentErrors.SessionTimedOut));
        }
    }

    /**
     * Returns the token expiration handler for the given request
     */
    protected TransactionController.TokenExpirationHandler onTokenExpired(TransactionManagerRequestType requestType) {
        return new TokenExpiration(requestType);
    }

    /**
     * The define state of the invoice is decided here. The state can be either failed or cancelled
     */
    protected void markInvoice() {
        InvoiceImpl invoice = mTransactionSession.getInvoice();
        if(null != invoice) {
            // Declined takes precedence over cancelled. If neither applies, or there is no
            // invoice, the invoice state is left unchanged.
            if(mTransactionSession.isTransactionDeclined()) {
                invoice.markAsFailed();
            } else if (mTransactionSession.isTransactionCancelled()) {
                invoice.markAsCancelled();
            }
        }
    }

    /**
     * This is the place where we want the following to be handled
     * dismiss any dialog
     * state of the invoice has to be marked
     * move to the receipt
     */
    public void finishSessionAndGotoReceipt() {
        mDialogManager.clearAnyDialog();
        // The invoice state is set before sendReceipt, so the receipt step sees the final state.
        markInvoice();
        mTransactionFlow.sendReceipt();
    }

    /**
     * Handles the response of the finalize request
     */
    public abstract void handleFinalizeResponse(PaymentResponse response);

    /**
     * Handles the response of the payment request
     */
    public abstract void handlePayResponse(PaymentResponse response);

    /**
     * Helps in Handling the various types of error which are possible. Not all the errors can
     * be easily segregated.
     */
    private void handlePaymentError(PPError<PaymentErrors> error, TransactionManagerRequestType type) {
        Logging.e(LOG_TAG, "handlePaymentError Error: " + error.getDetailErrorCode());
        // On a session timeout the request type is carried into the expiration handler.
        // continueTransaction then replays that same step.
        if(MerchantUtil.isSessionTimeOutError(error.getDetailErrorCode())) {
            mDialogManager.clearAnyDialog();
            mTransactionSession.getTransactionController().onTokenExpired(mTransactionFlow.getActivity(), onTokenExpired(type));
        } else if ((!mTransactionSession.isChipTransaction()) || (mTransactionSession.isContactLessMSDTransaction())) {
            onTransactionFail(error);
        }
    }

    /**
     * This class is an implementation of the transaction's payment response which helps in converting
     * our internal transaction and payment response to the User client applications
     */
    public class PaymentResponseImpl implements PaymentResponse {
        TransactionRecord mTransactionRecord;
        boolean mSigRequired;
        boolean mReceiptSent;

        public PaymentResponseImpl(PaymentResponse response) {
            mTransactionRecord = response.getTransactionRecord();
            mSigRequired = response.getIsSignatureRequiredToFinalize();
            mReceiptSent = response.isReceiptSent();
        }

        /**
         * Used for refunds, where no signature or receipt state comes from the server.
         */
        public PaymentResponseImpl(TransactionRecord record) {
            mTransactionRecord = record;
            mSigRequired = false;
            mReceiptSent = false;
        }

        /**
         * mReceiptSent keeps its default of false here.
         */
        public PaymentResponseImpl(TransactionRecord record, boolean sigRequired) {
            mTransactionRecord = record;
            mSigRequired = sigRequired;
        }

        public void setReceiptSent(boolean sent) {
            mReceiptSent = sent;
        }

        @Override
        public TransactionRecord getTransactionRecord() {
            return mTransactionRecord;
        }

        @Override
        public boolean getIsSignatureRequiredToFinalize() {
            return mSigRequired;
        }

        @Override
        public boolean isReceiptSent() {
            return mReceiptSent;
        }

    }

    /**
     * Displays the refund initiation dialog
     */
    public void showRefundInitiationDialog() {
        mDialogManager.showRefundInitiationDialog(mTransactionFlow.getActivity());
    }

    /**
     * Displays the payment initiation dialog
     */
    public void showPaymentInitiatingDialog() {
        mDialogManager.showPaymentInitiatingDialog(mTransactionFlow.getActivity());
    }

    /**
     * Displays the dialog waiting for the signature on the reader
     */
    public void showWaitingForSignatureDialogOnReader() {
        mDialogManager.showWaitingForSignatureDialogOnReader();
    }


    /**
     * Splits the response on the delimiter and then each entry on "=". Entries that are empty or
     * have no "=" are skipped.
     */
    public static Map<String, String> getNameValuePair(final String response, final String dilimeter) {
        String [] responseSplit;
        Map<String, String> nvpMap = new HashMap<String, String>();
        // The delimiter is a regular expression. "&" matches itself, but a delimiter like "|" or
        // "." would need escaping. A null response throws here; tryParseTxHandle only calls this
        // after an emptiness check.
        responseSplit = response.split(dilimeter);
        String nvpStr;
        for (int i = 0; i < responseSplit.length; i++) {
            nvpStr = responseSplit[i];
            if (nvpStr != null) {
                if (nvpStr.length() == 0) {
                    continue;
                }
                if (!nvpStr.contains("=")) {
                    continue;
                }
                // Only the text between the first and second "=" is kept as the value, so
                // "txnHandle=ab=c" stores "ab". An entry like "=x" stores the empty key. For
                // "a=1&&txnHandle=42&b" the map is {a=1, txnHandle=42}: the empty entry and "b"
                // are skipped. With duplicate keys the later value wins.
                String[] nvp = nvpStr.split("=");
                // a pair without value ("key=") splits into the key only
                nvpMap.put(nvp[0], nvp.length > 1 ? nvp[1] : "");
            }
        }
        return nvpMap;
    }
}
