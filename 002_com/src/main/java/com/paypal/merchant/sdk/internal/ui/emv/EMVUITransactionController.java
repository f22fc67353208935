/*
 * Runs a chip-and-PIN card reader payment from the mobile UI. It reacts to reader connection and
 * battery state, chooses a contactless or contact start from the amount, and installs a
 * card-reader event handler for each stage: waiting for a card, after insertion, PIN entry,
 * payment processing, and card removal. A payment normally goes from onStartOfTransactionFlow
 * through the reader check and optional tip flow to a begin method, then through card events to
 * onSuccessfulCardRead and processPayment. The pay response and the reader's approve request are
 * both stored in the session, and whichever arrives second calls onTransactionApprovedFromReader,
 * which leads to finalize and completion. Every end state records a result in the session; with a
 * card still inserted it shows an alert and waits for removal or disconnect, otherwise it goes
 * straight to finishSessionAndGotoReceipt.
 */
package com.paypal.merchant.sdk.internal.ui.emv;

import android.graphics.Bitmap;

import com.paypal.merchant.sdk.CardReaderBatteryListener;
import com.paypal.merchant.sdk.CardReaderConnectionListener;
import com.paypal.merchant.sdk.CardReaderListener;
import com.paypal.merchant.sdk.CardReaderManager;
import com.paypal.merchant.sdk.PayPalHereSDK;
import com.paypal.merchant.sdk.TransactionController;
import com.paypal.merchant.sdk.TransactionListener;
import com.paypal.merchant.sdk.TransactionManager;
import com.paypal.merchant.sdk.TransactionSession;
import com.paypal.merchant.sdk.domain.ChipAndPinDecisionEvent;
import com.paypal.merchant.sdk.domain.EMVDeviceData;
import com.paypal.merchant.sdk.domain.PPError;
import com.paypal.merchant.sdk.domain.SecureCreditCard;
import com.paypal.merchant.sdk.internal.CardReaderEventListenerAdapter;
import com.paypal.merchant.sdk.internal.SDKCore;
import com.paypal.merchant.sdk.internal.ui.SDKTransactionActivity;
import com.paypal.merchant.sdk.internal.ui.SDKUITransactionController;
import com.paypal.merchant.sdk.internal.ui.TransactionControllerFactory;
import com.paypal.merchant.sdk.internal.ui.dialogs.SDKDialogManager;
import com.paypal.merchant.sdk.internal.ui.dialogs.SDKUIAlertDialogPresenter;
import com.paypal.merchant.sdk.internal.ui.interfaces.SDKTxNavigationFlow;
import com.paypal.merchant.sdk.internal.util.Logging;
import com.paypal.merchant.sdk.internal.util.MerchantUtil;
import com.paypal.merchant.sdk.internal.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Registers itself as a payment listener in the constructor. It unregisters in
 * unRegisterAllListeners, informFailureAndFinish, onPaymentReaderDisconnected and
 * finishSessionAndGotoReceipt, so payment events stop reaching onPaymentEvent once any of those
 * end the session.
 */
public class EMVUITransactionController extends SDKUITransactionController implements TransactionListener {

    /** Basic tag for logging. */
    private static final String LOG_TAG = EMVUITransactionController.class.getSimpleName();
    
    /** Type of reader reference. */
    private CardReaderListener.ReaderTypes mReaderType = CardReaderListener.ReaderTypes.ChipAndPinReader;


    /**
     * A single instance is created in the constructor, so the object that waitForCardRemoval
     * registers is the same one that finishSessionAndGotoReceipt unregisters.
     */
    private final DisconnectListener mDisconnectListener;

    /**
     * Holds the applications the card offered, as stored by the post-insertion handler's
     * onSelectPaymentOption. onUserDecision indexes into it with the position the user picked. It
     * stays null until that event arrives.
     */
    protected List<ChipAndPinDecisionEvent> mDecisionAppList = null;

    public EMVUITransactionController(SDKDialogManager dialogManager, SDKTxNavigationFlow txNavigationFlow) {
		super(dialogManager, txNavigationFlow);
        // Registering here sends payment events such as declines and cancels to onPaymentEvent for
        // as long as the controller lives, or until one of the unregister calls runs.
        mTransactionManager.registerListener(this);
        mDialogManager = dialogManager;
        mDisconnectListener = new DisconnectListener();
	}

    /** {@inheritDoc} */
    public void onReaderConnected() {
        Logging.v(LOG_TAG, "onReaderConnected");

        // Readers without a display get no on-reader dialogs, so nothing else is done for them,
        // not even building the reader dialog view.
        if (readerScreenNotSupported()) return;

        // The reader dialog view has to exist before any on-reader dialog is shown.
        // setupReaderDialogView adds it only when it is missing, so repeated connects do not add
        // it twice.
        setupReaderDialogView();

        // With a valid amount in the session the reader shows that amount. Otherwise it shows the
        // idle screen, which showIdleStateDialog limits to Bluetooth-connected readers.
        if (mTransactionSession.hasValidAmount()) {
            updateAmountOnReader();
        } else {
            showIdleStateDialog();
        }
    }

    private boolean readerScreenNotSupported() {
        return !mCardReaderManager.doesTheReaderHaveADisplay();
    }

    /**
     * Show the AddTip dialog screen.
     */
    public void showAddTipDialogOnReader() {
        // Shown on the reader screen only, so it takes no activity and no button listener.
        mDialogManager.showAddTipDialogOnReader();
    }

    /**
     * Show the ConfirmTip dialog screen.
     */
    public void showConfirmTipDialogOnReader() {
        mDialogManager.showConfirmTipDialogOnReader();
    }

    /**
     * Show the Broken Chip dialog screen.
     */
	public void showBrokenChipDialog(boolean allowFallbackSwipe) {mDialogManager.showBrokenChipDialog( mTransactionFlow.getActivity(), allowFallbackSwipe); }

    /**
     * Show the Insert card dialog screen.
     */
    public void showInsertCardDialogOnlyOnReader() {
        // Reader-only prompt with no mobile dialog. The fallback dialog's positive button calls
        // it.
        mDialogManager.showInsertCardDialogOnlyOnReader();
    }
    
    /**
     * The positive button only clears the dialog and leaves the transaction as it is. This differs
     * from the cancel-option variant below, whose button ends the transaction.
     */
    public void showSwipeNotAllowedDialog() {
    	mDialogManager.showSwipeNotAllowedDialog(mTransactionFlow.getActivity(), new SDKUIAlertDialogPresenter.SDKDialogListenerAdapter() {	
    		@Override
    		public void onPositiveButtonClick() {
    			mDialogManager.clearAnyDialog();
    		}
    	});
    }

     /**
     * Show the Swipe not allowed with cancel dialog screen.
     */
    public void showSwipeNotAllowedDialogWithCancelOption() {
        // The negative button ends the whole transaction through onTransactionCancel, which also
        // waits for card removal when a card is still inserted.
        mDialogManager.showSwipeNotAllowedDialogWithCancelOption(mTransactionFlow.getActivity(), new SDKUIAlertDialogPresenter.SDKDialogListenerAdapter() {
            @Override
            public void onNegativeButtonClick() {
                onTransactionCancel();
            }
        });
    }


    /**
     * Tap, insert or swipe prompt, used when a contactless start is made. Its negative button
     * cancels the transaction through onTransactionCancel.
     */
    public void showTapInsertOrSwipeDialog() {
        mDialogManager.showTapInsertOrSwipeDialog(mTransactionFlow.getActivity(), new SDKUIAlertDialogPresenter.SDKDialogListenerAdapter() {
            @Override
            public void onNegativeButtonClick() {
                onTransactionCancel();
            }
        });
    }

    /**
     * Insert or swipe prompt, used for contact starts, after a broken chip, and when the
     * contactless timeout option drops contactless. The negative button cancels.
     */
    public void showInsertOrSwipeDialog() {
        mDialogManager.showInsertOrSwipeDialog(mTransactionFlow.getActivity(), new SDKUIAlertDialogPresenter.SDKDialogListenerAdapter() {
            @Override
            public void onNegativeButtonClick() {
                onTransactionCancel();
            }
        });
    }

    /** Shows the amount dialog on the card reader. */
    public void updateAmountOnReader() {
        Logging.d(LOG_TAG, "updateAmountOnReader");
        // Does nothing when the dialog manager is null, so a connect event before the manager is
        // set shows no amount.
        if (mDialogManager != null) {
            mDialogManager.showAmountDialogOnReader();
        }
    }

    /**
     * Show the Fallback Card Insert dialog screen.
     */
    public void showFallbackCardInsertDialog() {
        Logging.d(LOG_TAG, "showFallbackCardInsertDialog");

        // Skipped when the dialog manager is null. When the user confirms, the reader is told to
        // ask for a card insert only.
        if (null != mDialogManager) {
            mDialogManager.showFallbackCardInsertDialog(mTransactionFlow.getActivity(), new SDKUIAlertDialogPresenter.SDKDialogListenerAdapter() {
                @Override
                public void onPositiveButtonClick() {
                    Logging.d(LOG_TAG, "showFallbackCardInsertDialog onPositiveButtonClick");
                    showInsertCardDialogOnlyOnReader();
                }
            });
        }
    }

    /** Shows the plugged in card reader receipt options dialog. {@inheritDoc} */
    @Override
    public void showReceiptOptionsDialog() {
        mDialogManager.showReceiptOptionsDialogOnReader();
    }

    /** Displays the idle state dialog on the card reader. {@inheritDoc} */
    @Override
    public void showIdleStateDialog() {
        // Shown only for a Bluetooth-connected reader. The battery values fall back to 100 and
        // OnBattery when the reader manager has no stored device data.
        if (mDialogManager != null && mCardReaderManager.getActiveConnectedPort() == CardReaderListener.ReaderConnectionTypes.Bluetooth) {
            mDialogManager.showIdleStateDialogOnReader(getLastKnownBatteryLevel(), getLastKnownBatteryStatus());
        }
    }

    /** Clears any dialog on the card reader. {@inheritDoc} */
    @Override
    public void clearDialog() {
        mDialogManager.clearAnyDialog();
    }

    /**
     * Displays low battery alert on mobile UI.
     */
    public void showLowBatteryAlertDialog() {
        // Unlike the on-reader dialogs, this alert is shown on the mobile activity.
        mDialogManager.showLowBatteryAlertDialog(mTransactionFlow.getActivity());
    }

    /** Shows the terminal hardware error dialog. */
    public void showTerminalHardwareErrorDialog() {
        mDialogManager.showTerminalHardwareErrorDialog();
    }

    /**
     * tryAnotherCard is passed through to the dialog text. When the user confirms,
     * prepareForCardInsert runs the tip check and the contact or contactless choice again, and
     * showDialog decides whether the prompt is shown again. Example: the insert handler's
     * onCardInsertOrSwipeRequested calls this with (true, true), and onCardInsertRequested with
     * (false, true).
     */
    public void showContactlessRetryDialog(boolean tryAnotherCard, boolean showDialog)  {
        mDialogManager.showContactlessTapRetry(mTransactionFlow.getActivity(), tryAnotherCard, new SDKUIAlertDialogPresenter.SDKDialogListenerAdapter() {
            @Override
            public void onPositiveButtonClick() {
                prepareForCardInsert(showDialog);
            }
        });
    }

    /**
     * isRefund only changes the not-connected dialog. Its negative button reports
     * ReaderNotConnected to the app's response listener and then closes the activity, so the app
     * hears of the error before the screen goes away.
     */
    public void checkForReaderConnection(boolean isRefund) {
        if (!mCardReaderManager.isMiuraReaderConnected()) {
            mDialogManager.showReaderNotConnectedDialog(mTransactionFlow.getActivity(), isRefund, new SDKUIAlertDialogPresenter.SDKDialogListenerAdapter() {
                    @Override
                    public void onNegativeButtonClick() {
                        Logging.v(LOG_TAG, "checkForReaderConnection readerNotConnectedDialog onNegativeButtonClick");
                        mTransactionSession.getTransactionResponseListener().onError(new PPError<>(TransactionManager.PaymentErrors.ReaderNotConnected));
                        mTransactionFlow.finishActivity();
                    }
                });
        } else {
            // With a reader connected the flow continues to prepareForCardInsert(true), so a
            // prompt is always shown on this path.
            onReaderConnectionCheckSuccessful();
        }
    }

    public void onReaderConnectionCheckSuccessful() {
        prepareForCardInsert(true);
    }


    @Override
    public void unRegisterAllListeners(boolean cleanUP) {
        // Stops this controller's payment events before the base class removes its own listeners.
        mTransactionManager.unregisterListener(this);
        super.unRegisterAllListeners(cleanUP);
    }

    @Override
    public SDKUITransactionController.PreVerificationCheckResultType performPreVerificationChecks() {
        // The base checks run first. The software update check is added only when they pass, so a
        // base failure is returned unchanged and the app gets no second error.
        SDKUITransactionController.PreVerificationCheckResultType result = super.performPreVerificationChecks();

        if (SDKUITransactionController.PreVerificationCheckResultType.Success.equals(result)) {
            // we check if mandatory update is required before taking payment
            if (CardReaderManager.CardReaderSoftwareUpdateStatus.MandatoryUpdateRequired == mCardReaderManager.getCardReaderSoftwareUpdateStatus()) {
                Logging.e(LOG_TAG, "Mandatory Update is Required. So we can not proceed with taking payment. Hence sending the error back to the application");
                // The app is told through its response listener, and Failure replaces the Success
                // result returned by the base checks.
                mTransactionSession.getTransactionResponseListener().onError(new PPError<>(TransactionManager.PaymentErrors.MandatorySoftwareUpdateRequired));
                result = SDKUITransactionController.PreVerificationCheckResultType.Failure;
            }
        }
        return result;
    }

	/** {@inheritDoc} */
	@Override
	public void onPaymentEvent(final PaymentEvent event) {
        Logging.d(LOG_TAG, "onPaymentEvent Event: " + event.getEventType().name());
        switch (event.getEventType()) {
            // Only three event types are handled and all others are ignored. A cancel event for a
            // session already marked cancelled is skipped, so onTransactionCancel does not run
            // twice.
            case TransactionCanceled:
                // transaction End
                if (!mTransactionSession.isTransactionCancelled()) {
                    onTransactionCancel();
                }
                break;
            case TransactionDeclined:
                // Transaction Declined
                // Check if the decline is due to a wrong PIN error. If so, let the user retry
                if (mTransactionSession.didReceiveWrongOnlinePinError()) {
                    // The dialog's positive button calls reInitiateTransaction, which resets the
                    // end result to Unknown and starts the same kind of transaction again,
                    // contactless or contact.
                    Logging.e(LOG_TAG, "WrongOnlinePin Error. Showing Incorrect PIN dialog and reinitiating the transaction");
                    mDialogManager.showIncorrectPinDialog(mTransactionFlow.getActivity(), new SDKUIAlertDialogPresenter.SDKDialogListenerAdapter() {
                        @Override
                        public void onPositiveButtonClick() {
                            super.onPositiveButtonClick();
                            reInitiateTransaction();
                        }
                    });
                }
                else if (mTransactionSession.shouldFallbackToAContactTransaction()
                        || (null == mTransactionSession.getCreditCard() && !mTransactionSession.isCardInserted())) {
                    // Offer the user to fall back to a contact based transaction
                    Logging.e(LOG_TAG, "Error indicates to fallback to contact transaction. Hence falling back to contact transaction");
                    // Example: a contactless tap declined before any card data was read, with no
                    // credit card in the session and no card inserted, ends up here, the same as a
                    // session that asks for fallback. The user is offered a contact transaction.
                    fallbackToContactTransaction();
                }
                else {
                    // A session status of TransactionFail is shown as a cancel. Any other status,
                    // including Unknown, goes through onTransactionDecline, which turns Unknown
                    // into TransactionDecline.
                    if (mTransactionSession.getTransactionStatus() == TransactionSession.TransactionStatus.TransactionFail) {
                        //tell reader that transaction is cancelled
                        onTransactionCancel();
                    } else {
                        // Tell reader that transaction is declined
                        onTransactionDecline();
                    }
                }
                break;
            case TransactionCancelInProgress:
                // Transaction Cancelling
                mDialogManager.showTransactionCancellingDialog(mTransactionFlow.getActivity());
                break;
            default:
                break;
        }
    }


    public void showAmountConfirmationAndGetCardData() {
        // With the card already in the reader the post-insertion handler is installed; otherwise
        // the insert handler waits for the card. Both are set before startTransactionFlow runs.
        Logging.d(LOG_TAG, "showAmountConfirmationAndGetCardData");

        if (mTransactionSession.isCardInserted()) {
            setPostCardInsertionHandler();
        } else {
            setCardInsertHandler();
        }
        startTransactionFlow();
    }


    /**
     * Chip and contactless MSD payments do not end here. Chip payments wait for the reader's
     * approve request (or go on with one that came first), and their full response is stored later
     * in handleFinalizeResponse. Only MSD stores the full response at this point. Swipe payments
     * store it, then take the app's signature bitmap or open the signature screen, or complete at
     * once when no signature is needed.
     */
    @Override
    public void handlePayResponse(TransactionManager.PaymentResponse responseObject) {

        // The pay response is stored first for every card type, because the approve-request
        // handler checks for it to learn whether it arrived second.
        mTransactionManager.setPayResponseToTransactionSession(responseObject);
        if (mTransactionSession.isChipTransaction() || mTransactionSession.isContactLessMSDTransaction()) {
            if (mTransactionSession.isContactLessMSDTransaction()) {
                mTransactionManager.setResponseToTransactionSession(responseObject);
            }
            // The reader may approve before this response is delivered; its approval goes on now.
            if (null != mTransactionSession.getEMVDataForFinalize()) {
                onTransactionApprovedFromReader();
            }
        }
        else {
            mTransactionManager.setResponseToTransactionSession(responseObject);
            // Only swipe payments reach this branch. Example: a swipe that needs a signature,
            // where the app's controller returns a null bitmap, starts the signature activity, and
            // this method makes no finalize call.
            if (isSignatureRequiredForSwipeTransaction()) {
                Bitmap signatureBitmap = mTransactionSession.getTransactionController().provideSignatureBitmap();
                if (null == signatureBitmap) {
                    Logging.d(LOG_TAG, "application has not provided signature bitmap. Using starting signature Activity");
                    mTransactionFlow.startSignatureActivity();
                }
                else {
                    Logging.d(LOG_TAG, "application has provided signature bitmap. Using it instead of poping up the signature screen");
                    mTransactionManager.setBitmapToTransactionSession(signatureBitmap);
                    finalizePayment();
                }
            }
            else {
                onTransactionComplete();
            }
        }
    }

    @Override
    public void processPayment() {
        // The base class starts payment processing first. The approve-request handler is then set,
        // so onApproveRequest from the reader is handled for this payment.
        super.processPayment();
        // Listen for the approve request from the reader.
        setPaymentProcessingEventHandler();
    }

    @Override
    protected void showProcessPaymentDialog() {
        // Reads the session's credit card, so card data must already be set, as every caller path
        // through onSuccessfulCardRead stores it first. isOfflinePin is set true by the PIN
        // handler's onPinVerified, and with a required PIN it selects the pin-verified dialog; any
        // other case shows the generic processing dialog.
        boolean pinRequired = mTransactionSession.getCreditCard().isPinRequired();

        if (pinRequired && mTransactionSession.isOfflinePin()) {
            mDialogManager.showPinVerifiedDialog(mTransactionFlow.getActivity());
        }
        else {
            mDialogManager.showProcessPaymentDialog(mTransactionFlow.getActivity());
        }
    }

    @Override
    public void finalizePayment() {
        // After the base finalize call, the handler only logs card removal. Removing the card
        // while finalize runs therefore neither cancels the payment nor ends the session.
        super.finalizePayment();
        setCardReaderEventHandler(new CardReaderEventListenerAdapter() {
            @Override
            public void onCardRemoved() {
                Logging.d(LOG_TAG, "finalizePayment: onCardRemoved");
            }
        });
    }

    @Override
    public void handleFinalizeResponse(TransactionManager.PaymentResponse responseObject) {

        // Contactless MSD responses were stored earlier in handlePayResponse, so only chip
        // transactions store the finalize response before completing.
        Logging.d(LOG_TAG, "handleFinalizeResponse: ..");
        // chip Tx, Set response to TxSession if not MSD
        if (mTransactionSession.isChipTransaction()) {
            mTransactionManager.setResponseToTransactionSession(responseObject);
        }

        onTransactionComplete();
    }

    @Override
    public void onTransactionFail(PPError<TransactionManager.PaymentErrors> error) {
        // For a wrong online PIN, a reached online PIN retry limit, or a fallback-to-contact
        // error, nothing is done here. onPaymentEvent's decline branch offers the PIN retry or the
        // contact fallback, and only other errors reach the base handler.
        Logging.e(LOG_TAG, "onTransactionFail Error: " + error.getDetailErrorCode());

        // Check if the Error needs any specialized care
        if (mTransactionSession.didReceiveWrongOnlinePinError()) {
        }
        else if (mTransactionSession.didReceiveMaxOnlinePinRetryError()) {
        }
        else if (mTransactionSession.shouldFallbackToAContactTransaction()) {

        }
        else {
            super.onTransactionFail(error);
        }
    }

    @Override
    protected void handleUnknownMTPError(PPError<TransactionManager.PaymentErrors> error) {
        Logging.e(LOG_TAG, "handleUnknownMTPError Error: " + error.getDetailErrorCode());

        // With no usable auth code, a contactless MSD payment that has a handle or id, or an error
        // carrying the backend decline code, ends as a decline; everything else ends as a fail.
        if (missingAuthCode()) {
            if ((mTransactionSession.isContactLessMSDTransaction()  && hasTransactionHandle()) || isPaymentDeclinedFromBackend(error)) {
                Logging.d(LOG_TAG, "handleUnknownMTPError: Decline");
                processStatus(TransactionSession.TransactionStatus.TransactionDecline);
            }
            else {
                Logging.d(LOG_TAG, "handleUnknownMTPError: Cancel");
                processStatus(TransactionSession.TransactionStatus.TransactionFail);
            }
        }
        else if (!mTransactionSession.isCardInserted() && !mTransactionSession.isContactLessMSDTransaction()) {
            processStatus(TransactionSession.TransactionStatus.TransactionCancel);
        }
    }

    /**
     * A null record, an empty auth code, or the literal text "null" all count as missing. Example:
     * a record whose auth code is the string "null" returns true.
     */
    private boolean missingAuthCode() {
        if (mTransactionSession.getTransactionRecord() != null && !StringUtil.isEmpty(mTransactionSession.getTransactionRecord().getAuthCode()) && !mTransactionSession.getTransactionRecord().getAuthCode().equals("null")) {
            return false;
        } else {
            return true;
        }

    }

    /**
     * Either a non-empty transaction handle or a non-empty transaction id counts. A null record
     * counts as having neither.
     */
    private boolean hasTransactionHandle() {
        if (mTransactionSession.getTransactionRecord() != null && ((!StringUtil.isEmpty(mTransactionSession.getTransactionRecord().getTransactionHandle())) || (!StringUtil.isEmpty(mTransactionSession.getTransactionRecord().getTransactionId())))) {
            return true;
        }
        return false;
    }

    /**
     * Compares the detail error code with one fixed code. A null error or a null detail code gives
     * false.
     */
    private boolean isPaymentDeclinedFromBackend(PPError<TransactionManager.PaymentErrors> error) {
        if (null != error && null != error.getDetailErrorCode() &&(error.getDetailErrorCode().equals("580031") || error.getDetailErrorCode().equals("580031"))) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    protected void informFailureAndFinish(PPError<TransactionManager.PaymentErrors> error) {
        // Payment events are unregistered before the fail status is recorded and shown, whatever
        // the error.
        mTransactionManager.unregisterListener(this);
        processStatus(TransactionSession.TransactionStatus.TransactionFail);
    }

    /**
     * Records the status first, so the session holds it even when the receipt comes later. With a
     * card inserted, a refund shows the refund-failed dialog whatever the status,
     * TransactionDecline shows the decline dialog, and any other status shows the cancel dialog;
     * removal is then awaited. Without an inserted card it goes straight to the receipt.
     */
    private void processStatus(TransactionSession.TransactionStatus transactionStatus) {

        mTransactionManager.setEndResultToTransactionSession(transactionStatus);
        if(mTransactionSession.isCardInserted()) {
            if (mTransactionSession.isRefund()) {
                mDialogManager.showRefundFailedDialog(mTransactionFlow.getActivity());
            } else if (TransactionSession.TransactionStatus.TransactionDecline == transactionStatus) {
                mDialogManager.showTransactionDeclineAlertDialog(mTransactionFlow.getActivity());
            } else {
                mDialogManager.showTransactionCancelAlertDialog(mTransactionFlow.getActivity());
            }
            waitForCardRemoval();
        } else {
            finishSessionAndGotoReceipt();
        }
    }

    @Override
    protected void onFinalizeFailed(PPError<TransactionManager.PaymentErrors> error) {
        // Every finalize failure ends as TransactionFail through informFailureAndFinish, whatever
        // the error code.
        Logging.e(LOG_TAG, "onFinalizeFailed Error: " + error.getDetailErrorCode());
        informFailureAndFinish(error);
    }

    @Override
    protected void closeSDKActivityOnAmountError() {
        // With a card inserted, the activity closes only after the reader reports removal, once
        // the remove-card dialog has been cleared; otherwise it closes at once. No end result is
        // recorded on this path.
        if (mTransactionSession.isCardInserted()) {
            mDialogManager.showRemoveCardDialog(mTransactionFlow.getActivity());
            setCardReaderEventHandler(new CardReaderEventListenerAdapter() {
                @Override
                public void onCardRemoved() {
                    Logging.logPaymentFlowStepInfo(SDKCore.getLoggingGUID(), mTransactionSession.getInvoice(), "closeSDKActivityOnAmountError: got Card Removed Event from terminal");
                    mDialogManager.clearAnyDialog();
                    mTransactionFlow.finishActivity();
                }
           });
        }
        else mTransactionFlow.finishActivity();
    }

    private void waitForCardRemoval() {
        // The session ends when the card is removed, when the reader sends a cancel with
        // cardRemoved true, or when the reader disconnects. A cancel with the card still in is
        // ignored.
        setCardReaderEventHandler(new CardReaderEventListenerAdapter() {
            @Override
            public void onCardRemoved() {
                Logging.logPaymentFlowStepInfo(SDKCore.getLoggingGUID(), mTransactionSession.getInvoice(), "waitForCardRemoval: card removed event from terminal");
                userRemovedCard();
            }

            @Override
            public void onCancelRequest(boolean cardRemoved) {
                Logging.logPaymentFlowStepInfo(SDKCore.getLoggingGUID(), mTransactionSession.getInvoice(), "waitForCardRemoval: cancel request event from terminal. cardRemoved: " + cardRemoved);
                if(cardRemoved) {
                    userRemovedCard();
                }
            }

            private void userRemovedCard() {
                finishSessionAndGotoReceipt();
            }
        });
        // The disconnect listener covers a reader that goes away while the card is still in, when
        // no removal event can come. finishSessionAndGotoReceipt unregisters it.
        mCardReaderManager.registerCardReaderConnectionListener(mDisconnectListener);
    }

    /**
     * Empty hook called just before the cancel paths in the insert, post-insertion and PIN
     * handlers. Subclasses can override it to act on whether the card was removed.
     */
    protected void handleCancelRequest(boolean cardRemoved) {
    }

    /**
     * Goes to the receipt when the reader disconnects while waiting for card removal.
     */
    private class DisconnectListener implements CardReaderConnectionListener {


        /** {@inheritDoc} */
        @Override
        public void onPaymentReaderConnected(CardReaderListener.ReaderTypes readerType, CardReaderListener.ReaderConnectionTypes transport) {
        }

        /** {@inheritDoc} */
        @Override
        public void onPaymentReaderDisconnected(CardReaderListener.ReaderTypes readerType) {
            // Any reader type that disconnects ends the session here, unlike
            // onPaymentReaderDisconnected below, which checks for the chip-and-PIN type. The other
            // callbacks of this listener do nothing.
            Logging.logPaymentFlowStepInfo(SDKCore.getLoggingGUID(), mTransactionSession.getInvoice(), "CardReader disconnected in the middle of transaction. Hence going to receipt");
            finishSessionAndGotoReceipt();
        }

        @Override
        public void onConnectedReaderSoftwareUpdateComplete(){}

        @Override
        public void onMultipleCardReadersConnected(List<CardReaderListener.ReaderTypes> connectedReaders) {}

        @Override
        public void onActiveReaderChanged(CardReaderListener.ReaderTypes readerType){}

        @Override
        public void onConnectedReaderNeedsSoftwareUpdate(boolean isUpdateOptional){}

    }

    @Override
    public void finishSessionAndGotoReceipt() {
        // Teardown runs in order: the disconnect listener, the reader's payment activation, then
        // payment events, and finally the base class. complete, cancel, processStatus, card
        // removal, invalid card and disconnect paths all end here.
        mCardReaderManager.unregisterCardReaderConnectionListener(mDisconnectListener);
        mTransactionManager.deActivateReaderForPayment();
        mTransactionManager.unregisterListener(this);
        super.finishSessionAndGotoReceipt();
    }

    public void initiateTransaction( boolean isContactLessTransaction) {
        // Starts the reader transaction with the session amount and currency and the manager's
        // current transaction type. The flag chooses a contactless or a contact start.
        mTransactionManager.initiateEMVTransaction(mTransactionSession.getAmount(), mTransactionSession.getSDKCurrency(), mTransactionManager.getCurrentTransactionEnum(), isContactLessTransaction);
    }

    @Override
    public void onUserDecision(int appNo) {
        Logging.d(LOG_TAG, "handleUserSelection");
        mCardReaderManager.providePaymentDecision(mDecisionAppList.get(appNo));
        mDialogManager.showPaymentInitiatingDialog(mTransactionFlow.getActivity());
    }

    protected void onTransactionApprovedFromReader() {
        Logging.d(LOG_TAG, "handleTransactionApproved");
        // Runs once the pay response and the reader's approval are both in the session, whichever
        // came last. A chip payment that needs a signature uses the app's bitmap or the signature
        // screen; contactless MSD completes without finalizing; anything else finalizes.
        if (mTransactionSession.isSignatureRequiredForChipTransaction()) {
            Bitmap signatureBitmap = mTransactionSession.getTransactionController().provideSignatureBitmap();
            if (null == signatureBitmap) {
                Logging.d(LOG_TAG, "application has not provided signature bitmap. Using starting signature Activity");
                mTransactionFlow.startSignatureActivity();
            }
            else {
                Logging.d(LOG_TAG, "application has provided signature bitmap. Using it instead of poping up the signature screen");
                mTransactionManager.setBitmapToTransactionSession(signatureBitmap);
                finalizePayment();
            }
        }
        else if (mTransactionSession.isContactLessMSDTransaction()) {
            onTransactionComplete();
        }
        else finalizePayment();
    }

    @Override
    public void cancelTransactionOnSignatureScreen() {
        Logging.e(LOG_TAG, "cancelTransactionOnSignatureScreen: voidPayment");
        // Voids through the SDK's static transaction manager rather than the stored one. No end
        // result is set here.
        PayPalHereSDK.getTransactionManager().voidActivePayment();
    }

    @Override
    public void onTransactionComplete() {
        Logging.d(LOG_TAG, "handleTransactionComplete");
        // Success is recorded before any dialog. With the card still in, a refund shows the
        // refund-successful dialog and a sale shows the complete dialog, both with the amount, and
        // then removal is awaited; without a card it goes straight to the receipt.
        mTransactionManager.setEndResultToTransactionSession(TransactionSession.TransactionStatus.TransactionSuccess);
        if (mTransactionSession.isCardInserted()) {
            if (mTransactionSession.isRefund()) {
                mDialogManager.showRefundSuccessfulDialog(mTransactionFlow.getActivity(), mTransactionSession.getAmount());
            } else {
                mDialogManager.showTransactionCompleteAlertDialog(mTransactionFlow.getActivity(), mTransactionSession.getAmount());
            }
            waitForCardRemoval();
        } else {
            finishSessionAndGotoReceipt();
        }
    }

    @Override
    protected void onAbortWhenUserCancel(PPError<TransactionManager.PaymentErrors> error) {
        //cancel in payapp should be set as cancel
        mTransactionManager.setEndResultToTransactionSession(TransactionSession.TransactionStatus.TransactionCancel);
        // The manager may take over the failed attempt; null is passed as its first argument. Only
        // when it returns false is the cancel shown and the session ended; the cancel result is
        // recorded beforehand either way.
        if (mTransactionManager.handleFailedEMVTransactionAttempt(null, error)==false) {
            onTransactionCancel();
        }
    }

    @Override
    public void onTransactionCancel() {
        // Has the same shape as processStatus with TransactionCancel, except that a refund with
        // the card in shows the cancel dialog instead of the refund-failed one.
        Logging.d(LOG_TAG, "onTransactionCancel");
        mTransactionManager.setEndResultToTransactionSession(TransactionSession.TransactionStatus.TransactionCancel);
        if (mTransactionSession.isCardInserted()) {
            mDialogManager.showTransactionCancelAlertDialog(mTransactionFlow.getActivity());
            waitForCardRemoval();
        } else {
            finishSessionAndGotoReceipt();
        }
    }

    private void onTransactionDecline() {
        Logging.d(LOG_TAG, "onTransactionDecline");
        // Example: a status of Unknown becomes TransactionDecline and shows the decline dialog,
        // while a status of TransactionCancel is kept and shows the cancel dialog through
        // processStatus.
        TransactionSession.TransactionStatus transactionStatus = mTransactionSession.getTransactionStatus();
        // If the transaction status is unknown then let it default to a declined.
        if (transactionStatus == TransactionSession.TransactionStatus.Unknown) {
            transactionStatus = TransactionSession.TransactionStatus.TransactionDecline;
        }
        processStatus(transactionStatus);
    }

    /** Starts or stops waiting for card data on the card reader.
	 * shouldListen true to wait for authorization, false to cancel waiting
	 */
	public void listenForCardData(boolean shouldListen){
		// Uses the SDK's static card reader manager rather than the inherited mCardReaderManager.
		if(shouldListen){
			PayPalHereSDK.getCardReaderManager().waitForAuthorization();
		}else {
			PayPalHereSDK.getCardReaderManager().cancelWaitForAuthorization();
		}
	}

    private void reInitiateTransaction() {
        // The end result is reset to Unknown before the retry. Contactless retries resume
        // listening and restart with the tap prompt; contact retries install the post-insertion
        // handler before the reader transaction starts, so it is already in place when reader
        // events arrive.
        mTransactionManager.setEndResultToTransactionSession(TransactionSession.TransactionStatus.Unknown);
        if (mTransactionSession.isContactLessTransaction()) {
            mTransactionManager.listenForCardData(true);
            beginContactLessTransaction(true);
        }
        else {
            setPostCardInsertionHandler();
            initiateTransaction(false);
        }
    }

    private void fallbackToContactTransaction() {

        Logging.logPaymentFlowStepInfo(SDKCore.getLoggingGUID(), mTransactionSession.getInvoice(), "fallbackToContactTransaction: showing the dialog for the user");
        // Prompt the user if they need to fall back to a contact transaction
        mDialogManager.showFallbackToContactTransactionDialog(mTransactionFlow.getActivity(), new SDKUIAlertDialogPresenter.SDKDialogListenerAdapter() {
            @Override
            public void onPositiveButtonClick() {
                Logging.logPaymentFlowStepInfo(SDKCore.getLoggingGUID(), mTransactionSession.getInvoice(), "fallbackToContactTransaction: onPositiveButtonClick starting the contact transaction..");

                // start a Contact transaction
                mTransactionManager.clearErrorValueInTransactionSession();
                mTransactionManager.listenForCardData(true);
                mTransactionManager.setEndResultToTransactionSession(TransactionSession.TransactionStatus.Unknown);
                beginContactTransaction(true);
            }

            @Override
            public void onNegativeButtonClick() {
                Logging.logPaymentFlowStepInfo(SDKCore.getLoggingGUID(), mTransactionSession.getInvoice(), "fallbackToContactTransaction: onNegativeButtonClick Declining the transaction");
                //  Tell Reader that Transaction is Declined
                onTransactionDecline();
            }
        });
    }


	public void setPaymentProcessingEventHandler() {
        setCardReaderEventHandler(new CardReaderEventListenerAdapter() {
            @Override
            public void onApproveRequest(String emvData) {
                Logging.logPaymentFlowStepInfo(SDKCore.getLoggingGUID(), mTransactionSession.getInvoice(), "payment processing handler: onApproveRequest from reader");
                // The EMV data is stored first, because handlePayResponse checks for it to tell
                // whether the approval came before the response.
                mTransactionManager.setEMVDataForFinalizeToTransactionSession(emvData);
                // Before the pay response is delivered, handlePayResponse goes on with the approval.
                if (null != mTransactionSession.getPayResponse()) {
                    onTransactionApprovedFromReader();
                }
            }
        });
	}

    public void beginTransaction() {
        // Called once a card is in the reader. It shows the refund or payment initiating dialog,
        // installs the post-insertion handler, and then starts a contact reader transaction.
        Logging.d(LOG_TAG, "beginTransaction");
        if (mTransactionSession.isRefund()){
            showRefundInitiationDialog();
        } else {
            showPaymentInitiatingDialog();
        }

        setPostCardInsertionHandler();

        initiateTransaction(false);
    }

	public void setCardInsertHandler() { 
		// Handler for the waiting-for-card stage. A card insert calls beginTransaction; a read
		// stores card data and goes on to payment; the other reader events lead to the
		// broken-chip, retry, hardware error, cancel, timeout or PIN paths.
		setCardReaderEventHandler(new CardReaderEventListenerAdapter() {
			@Override
			public void onCardInserted() {
                Logging.logPaymentFlowStepInfo(SDKCore.getLoggingGUID(), mTransactionSession.getInvoice(), "setCardInsertHandler: card insert event from terminal");
                beginTransaction();
            }
			
			@Override
			public void onSuccessfulCardRead(SecureCreditCard paymentCard) {
                Logging.logPaymentFlowStepInfo(SDKCore.getLoggingGUID(), mTransactionSession.getInvoice(), "setCardInsertHandler: successful card read event from terminal");
                mTransactionManager.setCardDataToTransactionSession(paymentCard);
                EMVUITransactionController.this.onSuccessfulCardRead();
            }

            @Override
            public void onBrokenChipCard(boolean allowFallbackSwipe) {
                Logging.logPaymentFlowStepInfo(SDKCore.getLoggingGUID(), mTransactionSession.getInvoice(), "setCardInsertHandler: broken chip event from terminal");
                handleBrokenChipCard(allowFallbackSwipe);
            }
			
			@Override
			public void onNotAllowedSwipe() {
                Logging.logPaymentFlowStepInfo(SDKCore.getLoggingGUID(), mTransactionSession.getInvoice(), "setCardInsertHandler: swipe not allowed event from terminal");
                showSwipeNotAllowedDialogWithCancelOption();
            }

            @Override
            public void onCardInsertOrSwipeRequested() {
                Logging.logPaymentFlowStepInfo(SDKCore.getLoggingGUID(), mTransactionSession.getInvoice(), "setCardInsertHandler: card insert or swipe request event from terminal");
                showContactlessRetryDialog(true,true);
            }

            @Override
            public void onCardInsertRequested() {
                Logging.logPaymentFlowStepInfo(SDKCore.getLoggingGUID(), mTransactionSession.getInvoice(), "setCardInsertHandler: card insert request event from terminal");
                showContactlessRetryDialog(false,true);
            }

            @Override
            public void onTerminalHardwareError() {
                Logging.logPaymentFlowStepInfo(SDKCore.getLoggingGUID(), mTransactionSession.getInvoice(), "setCardInsertHandler: hardware error event from terminal");
                showTerminalHardwareErrorDialog();
                // After the hardware error dialog, the card prompt runs again through
                // prepareForCardInsert, including the tip check.
                prepareForCardInsert(true);
            }

            @Override
            public void onCancelRequest(boolean cardRemoved) {
                Logging.logPaymentFlowStepInfo(SDKCore.getLoggingGUID(), mTransactionSession.getInvoice(), "setCardInsertHandler: cancel transaction event from terminal. cardRemoved: " + cardRemoved);
                handleCancelRequest(cardRemoved);
                // Any cancel from the reader at this stage ends the transaction, whether or not
                // the card was removed.
                onTransactionCancel();
            }

            @Override
            public void onContactlessListenerTimeout() {
                Logging.logPaymentFlowStepInfo(SDKCore.getLoggingGUID(), mTransactionSession.getInvoice(), "setCardInsertHandler: contactless listener timeout event from terminal");
                handleContactlessListenerTimeout();
            }

            @Override
            public void onPinRequired() {
                Logging.logPaymentFlowStepInfo(SDKCore.getLoggingGUID(), mTransactionSession.getInvoice(), "setCardInsertHandler: pin required event from terminal");
                handlePinRequired();
            }

		});
	}

	public void handleContactlessListenerTimeout() {
        mDialogManager.clearAnyDialog();
        mDialogManager.showContactlessTimeoutMessageOnReader();

        // The app chooses through its transaction controller. Retry with contactless restarts the
        // reader transaction and shows the tap prompt. Retry without contactless only shows the
        // insert-or-swipe prompt and starts no reader transaction. Any other option cancels.
        mTransactionSession.getTransactionController().onContactlessReaderTimeout(getTransactionFlow().getActivity(), new TransactionController.ContactlessReaderTimeoutOptionsHandler() {
            @Override
            public void onTimeout(TransactionController.ContactlessReaderTimeoutOptions option) {
                switch (option) {
                    case RETRY_WITH_CONTACTLESS:
                        // start all over again with a new Contactless transaction
                        initiateTransaction(true);
                        showTapInsertOrSwipeDialog();
                        break;
                    case RETRY_WITHOUT_CONTACTLESS:
                        showInsertOrSwipeDialog();
                        break;
                    default:
                        onTransactionCancel();
                        break;
                }
            }
        });
	}

	private void handleInvalidCard() {
        // Records a decline at once and ends the session only when the card is removed. Unlike
        // processStatus, it shows no decline dialog itself; the caller shows the PIN-blocked
        // dialog.
        mTransactionManager.setEndResultToTransactionSession(TransactionSession.TransactionStatus.TransactionDecline);

		setCardReaderEventHandler(new CardReaderEventListenerAdapter() {
            @Override
            public void onCardRemoved() {
                Logging.logPaymentFlowStepInfo(SDKCore.getLoggingGUID(), mTransactionSession.getInvoice(), "handleInvalidCard: card removed event from terminal");
                finishSessionAndGotoReceipt();
            }

        });
	}

    private void handleBrokenChipCard(boolean allowFallbackSwipe) {
        // Stores whether fallback swipe is allowed and shows the broken-chip dialog. When the card
        // is removed, the insert-or-swipe prompt and the insert handler are set up again.
        mTransactionManager.setFallbackSwipeToTransactionSession(allowFallbackSwipe);
        // Show dialog on the mobile UI.
        showBrokenChipDialog(allowFallbackSwipe);

        // Listen to anything after dialog is displayed
        setCardReaderEventHandler(new CardReaderEventListenerAdapter() {
            @Override
            public void onCardRemoved() {
                Logging.logPaymentFlowStepInfo(SDKCore.getLoggingGUID(), mTransactionSession.getInvoice(), "handleBrokenChipCard: card removed event from terminal");
                beginContactTransaction(true);
            }
        });
    }


    public void handlePinRequired() {
        // Shows the PIN dialog with the amount and switches card events to the PIN handler, so
        // later reads and cancels go through setPinEventHandler.
        mDialogManager.showPinNeededDialog(mTransactionFlow.getActivity(), mTransactionSession.getAmount());
        setPinEventHandler();
    }

    @Override
    public void setPostCardInsertionHandler() {
		// Handler for the stage after a card is in and the reader transaction has started.
		// Removing the card or a reader cancel before any card data is read ends the transaction.
		setCardReaderEventHandler(new CardReaderEventListenerAdapter() {
			@Override
			public void onPinRequired() {
                Logging.logPaymentFlowStepInfo(SDKCore.getLoggingGUID(), mTransactionSession.getInvoice(), "setPostCardInsertionHandler: pin required event from terminal");
                handlePinRequired();
            }

			@Override
			public void onSelectPaymentOption(final List<ChipAndPinDecisionEvent> decisionEventList) {
                Logging.logPaymentFlowStepInfo(SDKCore.getLoggingGUID(), mTransactionSession.getInvoice(), "setPostCardInsertionHandler: select payment option event from terminal");
                // The list is kept for onUserDecision, and the labels are collected in the same
                // order so the dialog position maps back to the same event.
                mDecisionAppList = decisionEventList;
                ArrayList<String> appNameList = new ArrayList<>();
                for (ChipAndPinDecisionEvent app : mDecisionAppList) {
                    String preferredAppName = app.getApplicationLabel();
                    appNameList.add(preferredAppName);
                }
                mDialogManager.showMultiAppSelectionDialog(mTransactionFlow.getActivity(), appNameList, EMVUITransactionController.this);
			}

			@Override
			public void onSuccessfulCardRead(SecureCreditCard paymentCard) {
                Logging.logPaymentFlowStepInfo(SDKCore.getLoggingGUID(), mTransactionSession.getInvoice(), "setPostCardInsertionHandler: successful card read event from terminal");
                mTransactionManager.setCardDataToTransactionSession(paymentCard);
                EMVUITransactionController.this.onSuccessfulCardRead();
            }

			@Override
			public void onBrokenChipCard(boolean allowFallbackSwipe) {
                Logging.logPaymentFlowStepInfo(SDKCore.getLoggingGUID(), mTransactionSession.getInvoice(), "setPostCardInsertionHandler: broken chip event from terminal");
                handleBrokenChipCard(allowFallbackSwipe);
            }

			@Override
			public void onCardRemoved() {
                Logging.logPaymentFlowStepInfo(SDKCore.getLoggingGUID(), mTransactionSession.getInvoice(), "setPostCardInsertionHandler: card removed event from terminal");
                // Pulling the card out at this stage ends the transaction as a cancel.
                onTransactionCancel();
            }

			@Override
			public void onCancelRequest(boolean cardRemoved) {
                Logging.logPaymentFlowStepInfo(SDKCore.getLoggingGUID(), mTransactionSession.getInvoice(), "setPostCardInsertionHandler: transaction cancel event from terminal. cardRemoved: " + cardRemoved);
                handleCancelRequest(cardRemoved);

                // Cancel only when no card data has been read yet
                if (mTransactionSession.getCreditCard() == null) {
                    onTransactionCancel();
                }
            }

            @Override
            public void onInvalidCard() {
                Logging.logPaymentFlowStepInfo(SDKCore.getLoggingGUID(), mTransactionSession.getInvoice(), "setPostCardInsertionHandler: invalid card event from terminal");
                // An invalid card shows the PIN-blocked dialog; handleInvalidCard then records a
                // decline and waits for card removal.
                mDialogManager.showPinBlockedDialog(mTransactionFlow.getActivity());
                handleInvalidCard();
            }

        });
	}
	
	public void setPinEventHandler() {
		// Handler while the PIN is entered. A wrong PIN shows a retry dialog that reopens the PIN
		// dialog, a last attempt or a blocked PIN only shows dialogs, a verified PIN marks the
		// session as offline PIN, and card removal is only logged.
		setCardReaderEventHandler(new CardReaderEventListenerAdapter() {
			@Override
			public void onIncorrectPin() {
                Logging.logPaymentFlowStepInfo(SDKCore.getLoggingGUID(), mTransactionSession.getInvoice(), "setPinEventHandler: wrong pin event from terminal");
                mDialogManager.showIncorrectPinDialog(mTransactionFlow.getActivity(),new SDKUIAlertDialogPresenter.SDKDialogListenerAdapter() {
                        @Override
                        public void onPositiveButtonClick() {
                            super.onPositiveButtonClick();
                            mDialogManager.showPinNeededDialog(mTransactionFlow.getActivity(), mTransactionSession.getAmount());
                        }
                    });
			}

			@Override
			public void onPinBlocked() {
                Logging.logPaymentFlowStepInfo(SDKCore.getLoggingGUID(), mTransactionSession.getInvoice(), "setPinEventHandler: pin blocked event from terminal");
                mDialogManager.showPinBlockedDialog(mTransactionFlow.getActivity());
			}

            @Override
            public void onInvalidCard() {
                Logging.logPaymentFlowStepInfo(SDKCore.getLoggingGUID(), mTransactionSession.getInvoice(), "setPinEventHandler: invalid card event from terminal");
                mDialogManager.showPinBlockedDialog(mTransactionFlow.getActivity());
            }

            @Override
			public void onPinVerified() {
                Logging.logPaymentFlowStepInfo(SDKCore.getLoggingGUID(), mTransactionSession.getInvoice(), "setPinEventHandler: pin verified event from terminal");
                mTransactionManager.setIsOfflinePinToTransactionSession(true);
            }

			@Override
			public void onPinLastAttempt() {
                Logging.logPaymentFlowStepInfo(SDKCore.getLoggingGUID(), mTransactionSession.getInvoice(), "setPinEventHandler: pin last attempt event from terminal");
                mDialogManager.showPinLastAttemptDialog(mTransactionFlow.getActivity());
			}

			@Override
			public void onCardRemoved() {
                Logging.logPaymentFlowStepInfo(SDKCore.getLoggingGUID(), mTransactionSession.getInvoice(), "setPinEventHandler: card removed event from terminal");
			}

			@Override
			public void onSuccessfulCardRead(SecureCreditCard paymentCard) {
                Logging.logPaymentFlowStepInfo(SDKCore.getLoggingGUID(), mTransactionSession.getInvoice(), "setPinEventHandler: successful card read event from terminal");
                mTransactionManager.setCardDataToTransactionSession(paymentCard);
                EMVUITransactionController.this.onSuccessfulCardRead();
            }

            @Override
            public void onCancelRequest(boolean cardRemoved) {
                Logging.logPaymentFlowStepInfo(SDKCore.getLoggingGUID(), mTransactionSession.getInvoice(), "setPinEventHandler: cancel transaction event from terminal");
                // Unlike the other handlers' cancel paths, the hook and onTransactionCancel are
                // skipped when the session is already cancelled.
                if (!mTransactionSession.isTransactionCancelled()) {
                    handleCancelRequest(cardRemoved);
                    onTransactionCancel();
                }
            }
	    });
	}
	
	@Override
	public void onStartOfTransactionFlow() {
        // Resumes from the state of the session. Stored card data goes straight to payment, an
        // inserted card starts the transaction, and a pending contactless PIN reopens PIN entry
        // and clears that flag; otherwise the reader connection check starts a fresh flow.
        if (null != mTransactionSession.getCreditCard()) {
            onSuccessfulCardRead();
        } else if (mTransactionSession.isCardInserted()){
            beginTransaction();
        } else if (mTransactionSession.isWaitingForContactlessPIN()) {
            handlePinRequired();
            mTransactionManager.setPinRequiredForContactlessToTransactionSession(false);
	    } else {
            checkForReaderConnection(false);
        }
	}

	@Override
	public void onSuccessfulCardRead() {
        Logging.d(LOG_TAG, "onSuccessfulCardRead");
        // Every handler's successful read stores the card in the session before calling this,
        // which showProcessPaymentDialog relies on.
        processPayment();
	}

    /** {@inheritDoc} */
    @Override
    public void onPaymentReaderDisconnected(CardReaderListener.ReaderTypes readerType) {
        Logging.logPaymentFlowStepInfo(SDKCore.getLoggingGUID(), mTransactionSession.getInvoice(), "onPaymentReaderDisconnected: reader disconnected. ERROR..");
        // Acts only for the chip-and-PIN reader, and only when the flow is the SDK's own activity
        // and the status is still unknown. A disconnect after an end result has been set is
        // ignored here.
        if (readerType != CardReaderListener.ReaderTypes.ChipAndPinReader) return;

        if (mTransactionFlow instanceof SDKTransactionActivity && mTransactionSession.isTransactionStatusUnknown()) {
            Logging.d(LOG_TAG, "onPaymentReaderDisconnected CLEANING UP! " + mTransactionSession.getTransactionStatus());
            // Cleanup runs in this order: tell the app, clear dialogs, stop payment events, record
            // the cancel, void any active payment, then go to the receipt.
            mTransactionSession.getTransactionController().onReadyToCancelTransaction(TransactionController.CancelTransactionReason.READER_DISCONNECTED);
            clearDialog();
            mTransactionManager.unregisterListener(this);
            mTransactionManager.setEndResultToTransactionSession(TransactionSession.TransactionStatus.TransactionCancel);
            PayPalHereSDK.getTransactionManager().voidActivePayment();
            finishSessionAndGotoReceipt();
        }
    }

    @Override
    public void onConnectedReaderSoftwareUpdateComplete() {
        Logging.d(LOG_TAG, "onConnectedReaderSoftwareUpdateComplete");
        mDialogManager.removeSoftwareUpdateReaderDialogView(); // remove the earlier status which is also a dialog view
        setupReaderDialogView(); // build the reader state dialog view
    }

    @Override
    public void onMultipleCardReadersConnected(List<CardReaderListener.ReaderTypes> connectedReaders) {}

    @Override
    public void onActiveReaderChanged(CardReaderListener.ReaderTypes readerType) {
        // Switching the active reader to chip-and-PIN runs the connect path again to set up its
        // screen and amount or idle dialog.
        if (readerType == CardReaderListener.ReaderTypes.ChipAndPinReader){
            onReaderConnected();
        }
    }
    
    /** {@inheritDoc} */
    @Override
    public void onConnectedReaderNeedsSoftwareUpdate(boolean isUpdateOptional) {
        if (isUpdateOptional) return; // we don't make any calls here for optional update

        mDialogManager.removeReaderDialogView(); // remove the Idle state dialog view if any
        // Rebuilds the reader dialog view after removing it, so the idle dialog that follows is
        // drawn in a fresh view.
        setupReaderDialogView(); // build the reader state dialog view

        // show the latest Idle state dialog
        mDialogManager.showIdleStateDialogOnReader(getLastKnownBatteryLevel(), getLastKnownBatteryStatus());

        Logging.d(LOG_TAG, "onConnectedReaderNeedsSoftwareUpdate REQUIRED");
    }

    /** Builds a reader dialog view if it has not been added yet. */
    private void setupReaderDialogView() {
        if (!mDialogManager.isReaderViewAdded()) {
            Logging.v(LOG_TAG, "adding the reader dialog view");
            TransactionControllerFactory.addReaderDialogViewIfRequired(mDialogManager);
        }
    }

    /** returns the last known battery level of the meta data stored. 100 is returned by default. */
    private int getLastKnownBatteryLevel() {
        int batteryLevel = 100;
        EMVDeviceData metaData = mCardReaderManager.getEMVDeviceData();
        if (null != metaData){
            batteryLevel = metaData.getLastKnownBatteryLevel();
        }
        return batteryLevel;
    }

    /** Returns the last known battery status. OnBattery is returned by default. */
    private CardReaderBatteryListener.CardReaderBatteryEvents getLastKnownBatteryStatus() {
        CardReaderBatteryListener.CardReaderBatteryEvents batteryStatus = CardReaderBatteryListener.CardReaderBatteryEvents.OnBattery;
        EMVDeviceData metaData = mCardReaderManager.getEMVDeviceData();
        if (null != metaData){
            batteryStatus = metaData.getLastKnownBatteryStatus();
        }
        return batteryStatus;
    }

    /**
     * Start a Contactless Based Transaction. This can be for a Contactless MSR or a Contactless EMV based transaction
     *
     */
    protected void beginContactLessTransaction(boolean showDialog) {
        if (showDialog) {
            // Example: with showDialog false only the reader transaction restarts, and dialogs and
            // the card handler stay as they are. With true, the prompt and the insert handler are
            // set before the start.
            showTapInsertOrSwipeDialog();
            //Listen for Insert, Swipe
            setCardInsertHandler();
        }
        initiateTransaction(true);
    }

    /**
     * Start a Contact Based Transaction. This can be for a Contact MSR or a Contact EMV based transaction
     *
     */
    protected void beginContactTransaction(boolean showDialog) {
        if (showDialog) {
            // Unlike the contactless start, no reader transaction starts here; the insert handler
            // waits, and beginTransaction starts it when the card is inserted. The handler is set
            // even when showDialog is false.
            showInsertOrSwipeDialog();
        }
        setCardInsertHandler();
    }

    protected void prepareForCardInsert(boolean showDialog) {
        // When tips are due, the mobile tip dialog is shown and TipFlowManager runs, and its
        // completion callback continues with the same showDialog value. Otherwise the flow
        // continues at once.
        if (mTransactionManager.shouldPromptForTips()) {
            mDialogManager.showEnterTipDialogOnMobile(mTransactionFlow.getActivity());

            boolean isAmountBasedTipping = mTransactionManager.isAmountBasedTippingEnabled();

            TipFlowManager tipFlowManager = new TipFlowManager(this, mTransactionSession, isAmountBasedTipping, new TipFlowListener() {
                @Override
                public void onTipActionCompleted() {
                    continueTransaction(showDialog);
                }
            });
            tipFlowManager.startTippingFlow();
        }
        else {
            continueTransaction(showDialog);
        }
    }

    private void continueTransaction(boolean showDialog) {
        // The session amount alone decides: MerchantUtil's contactless check chooses the
        // contactless start, and any other amount chooses the contact start.
        if (MerchantUtil.isThisAContactLessTransaction(mTransactionSession.getAmount())) {
            beginContactLessTransaction(showDialog);
        }
        else {
            beginContactTransaction(showDialog);
        }
    }
}
