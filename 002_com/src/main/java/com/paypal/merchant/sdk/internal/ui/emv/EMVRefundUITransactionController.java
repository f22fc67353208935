/*
 * Drives the UI for a chip-and-pin refund. At the start of the flow it uses card data already in
 * the session, confirms the amount for an inserted card, or asks whether to refund with or without
 * a card. After a card read it stops listening for card data, shows a processing dialog and checks
 * refund eligibility asynchronously. While that check runs, a temporary reader handler turns card
 * removal or a cancel request into a flag that the eligibility callback reads before acting. An
 * eligible card leads to doRefund with a reader handler that routes cancel requests.
 */
package com.paypal.merchant.sdk.internal.ui.emv;

import com.paypal.merchant.sdk.R;
import com.paypal.merchant.sdk.TransactionManager;
import com.paypal.merchant.sdk.domain.DefaultResponseHandler;
import com.paypal.merchant.sdk.domain.PPError;
import com.paypal.merchant.sdk.domain.SecureCreditCard;
import com.paypal.merchant.sdk.domain.TransactionRecord;
import com.paypal.merchant.sdk.internal.CardReaderEventListenerAdapter;
import com.paypal.merchant.sdk.internal.ui.SDKUITransactionController;
import com.paypal.merchant.sdk.internal.ui.dialogs.SDKDialogManager;
import com.paypal.merchant.sdk.internal.ui.dialogs.SDKUIAlertDialogPresenter;
import com.paypal.merchant.sdk.internal.ui.interfaces.SDKTxNavigationFlow;
import com.paypal.merchant.sdk.internal.util.Logging;
import com.paypal.merchant.sdk.internal.util.MerchantUtil;

public class EMVRefundUITransactionController extends EMVUITransactionController {

    private static final String LOG_TAG = EMVRefundUITransactionController.class.getSimpleName();
    /**
     * Lets an inserted card pass through onStartOfTransactionFlow twice. The first call sets it
     * and shows amount confirmation; the second call begins the transaction.
     */
    boolean isTerminalReadyForTransaction = false;
    /**
     * Read only by canContinue in the eligibility callback.
     */
    boolean mTransactionCanceledDuringEligibilityCheck = false; //As the eligibility check happens in side a callback, added a flag for tracking the cancel request while in eligibility check.

    public EMVRefundUITransactionController(SDKDialogManager dialogManager, SDKTxNavigationFlow txNavigationFlow) {
        super(dialogManager, txNavigationFlow);
    }

    @Override
    public void onSuccessfulCardRead() {
        Logging.d(LOG_TAG, "onSuccessfulCardRead");

        // Card data is no longer listened for once a card has been read.
        listenForCardData(false);

        doEligibilityCheck();
        // Installed after the request is sent, so removal or cancel during the asynchronous check
        // only sets the flag that the callback consults.
        setListenerDuringEligibilityCheck();
    }

    /**
     * Shows the refund processing dialog, then asks the transaction manager whether the session's
     * card may refund the session's transaction record.
     */
    public void doEligibilityCheck() {
        Logging.d(LOG_TAG, "checkRefundEligibility");
        mDialogManager.showRefundProcessingDialog(mTransactionFlow.getActivity());
        mTransactionManager.checkRefundEligibility(mTransactionSession.getCreditCard(), mTransactionSession.getTransactionRecord(), new DefaultResponseHandler<Boolean, PPError<TransactionManager.PaymentErrors>>() {
            @Override
            public void onSuccess(Boolean isEligible) {
                Logging.d(LOG_TAG, "doEligibilityCheck:checkRefundEligibility onSuccess");
                // canContinue runs before the result is looked at, so a cancel raised during the
                // check wins over both success and error.
                if (canContinue() == false) {
                    return;
                }
                // A null result counts as not eligible, and that cancels the transaction.
                if (!Boolean.TRUE.equals(isEligible)) {
                    Logging.d(LOG_TAG, "doEligibilityCheck:checkRefundEligibility card not eligible");
                    onTransactionCancel();
                    return;
                }
                continueWithRefund();
            }

            @Override
            public void onError(PPError<TransactionManager.PaymentErrors> error) {
                Logging.e(LOG_TAG, "doEligibilityCheck:checkRefundEligibility reportErrorBackToApplication");
                if (canContinue() == false) {
                    return;
                }
                // A session timeout clears the dialog and hands the token expiry to the session's
                // controller, tagged with the PerformEligibilityCheck request type. Any other
                // error fails the transaction.
                if (MerchantUtil.isSessionTimeOutError(error.getDetailErrorCode())) {
                    mDialogManager.clearAnyDialog();
                    mTransactionSession.getTransactionController().onTokenExpired(mTransactionFlow.getActivity(), onTokenExpired(SDKUITransactionController.TransactionManagerRequestType.PerformEligibilityCheck));
                } else {
                    Logging.d(LOG_TAG, "handleSuccessfulCardRead:checkRefundEligibility reportErrorBackToApplication");
                    onTransactionFail(error);
                }
            }

            // Returns false, after cancelling, when a removal or cancel request was flagged during
            // the check.
            private boolean canContinue() {
                if (mTransactionCanceledDuringEligibilityCheck == true) {
                    Logging.d(LOG_TAG, "handleSuccessfulCardRead:checkRefundEligibility onSuccess.. CANCELING");
                    onTransactionCancel();
                    return false;
                }
                return true;
            }
        });
    }

    /**
     * Starts the refund, then swaps the reader handler: card removal is only logged from now on,
     * and cancel requests go to handleCancelRequest.
     */
    private void continueWithRefund() {
        doRefund();
        setCardReaderEventHandler(new CardReaderEventListenerAdapter() {
            @Override
            public void onCardRemoved() {
                Logging.d(LOG_TAG, "onCardRemoved");
            }

            @Override
            public void onCancelRequest(final boolean cardRemoved) {
                Logging.d(LOG_TAG, "PostCardInsertHandler: onCancelRequest cardRemoved: " + cardRemoved);
                handleCancelRequest(cardRemoved);
            }
        });
    }

    /**
     * Removing the card only sets the flag, and the cancel happens when the eligibility result
     * arrives. A cancel request is handled at once and also flagged, so the later callback cancels
     * as well.
     */
    public void setListenerDuringEligibilityCheck() {
        setCardReaderEventHandler(new CardReaderEventListenerAdapter() {
            @Override
            public void onCardRemoved() {
                Logging.d(LOG_TAG, "setListenerDuringEligibilityCheck: onCardRemoved");
                mTransactionCanceledDuringEligibilityCheck = true;
            }

            @Override
            public void onCancelRequest(final boolean cardRemoved) {
                Logging.d(LOG_TAG, "setListenerDuringEligibilityCheck: onCancelRequest cardRemoved: " + cardRemoved);
                handleCancelRequest(cardRemoved);
                mTransactionCanceledDuringEligibilityCheck = true;
            }
        });
    }

    /**
     * The branches are checked in order. Existing card data is processed directly, an inserted
     * card goes through amount confirmation, and otherwise the merchant chooses between refunding
     * with or without a card.
     */
    @Override
    public void onStartOfTransactionFlow() {
        Logging.d(LOG_TAG, "handleStartTransaction");

        // Card data already present: process it directly
        if (null != mTransactionSession.getCreditCard()) {
            onSuccessfulCardRead();
        } else if (mTransactionSession.isCardInserted()) {
            if (isTerminalReadyForTransaction) {
                beginTransaction();
            } else {
                isTerminalReadyForTransaction = true;
                showAmountConfirmationAndGetCardData();
            }
        } else {
            showRefundOptionsAlertDialog();
        }
    }

    @Override
    public void onReaderConnectionCheckSuccessful() {
        // Reached after the with-card option passes the reader connection check.
        beginRefundWithCard();
    }

    private void beginRefundWithCard() {
        clearDialog();
        // An inserted card goes to amount confirmation. Otherwise a record whose card was read by
        // MIURA contactless MSD or chip starts a contactless transaction, and any other source, or
        // no record or card, starts a contact transaction.
        if (mTransactionSession.isCardInserted() == true) //Case for card insertion first
        {
            showAmountConfirmationAndGetCardData();
        } else {
            //case for swipe
            TransactionRecord transactionRecord = mTransactionSession.getTransactionRecord();
            if (null != transactionRecord && null != transactionRecord.getSecureCreditCard()) {
                SecureCreditCard secureCreditCard = transactionRecord.getSecureCreditCard();
                if (secureCreditCard.getDataSourceType() == SecureCreditCard.DataSourceType.MIURA_CONTACTLESS_MSD || secureCreditCard.getDataSourceType() == SecureCreditCard.DataSourceType.MIURA_CONTACTLESS_CHIP) {
                    beginContactLessTransaction(true);
                    return;
                }
            }
            beginContactTransaction(true);
        }
    }

    private void showRefundOptionsAlertDialog() {
        Logging.d(LOG_TAG, "showRefundOptionsAlertDialog IN");

        // The positive button refunds with a card, after a reader connection check. The negative
        // button clears the dialog and refunds at once without any card or reader. Cancelling the
        // dialog cancels the transaction.
        SDKUIAlertDialogPresenter.getDialogPresenter().showAlertDialog(mTransactionFlow.getActivity(), R.string.sdk_alert_dialog_refund_options_title, -1, R.string.sdk_alert_dialog_refund_option_with_card, R.string.sdk_alert_dialog_refund_option_with_out_card, new SDKUIAlertDialogPresenter.SDKDialogListenerAdapter() {
            @Override
            public void onPositiveButtonClick() {
                checkForReaderConnection(true);
            }

            @Override
            public void onNegativeButtonClick() {
                clearDialog();
                doRefund();
            }

            @Override
            public boolean isCancelable() {
                return true;
            }

            @Override
            public void onCancelled() {
                onTransactionCancel();
            }

        });
    }
}
