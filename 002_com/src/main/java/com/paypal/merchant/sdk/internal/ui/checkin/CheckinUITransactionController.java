/*
 * Runs the check-in variant of an SDK transaction by overriding callbacks from
 * SDKUITransactionController. A pay response is stored in the transaction session, and the flow
 * then ends as a success and goes to the receipt step. A cancel ends the same way but is marked as
 * cancelled. Errors go to the session's response listener, and the activity is then finished.
 */
package com.paypal.merchant.sdk.internal.ui.checkin;

import com.paypal.merchant.sdk.CardReaderListener;
import com.paypal.merchant.sdk.TransactionManager;
import com.paypal.merchant.sdk.TransactionSession;
import com.paypal.merchant.sdk.domain.PPError;
import com.paypal.merchant.sdk.internal.ui.SDKUITransactionController;
import com.paypal.merchant.sdk.internal.ui.dialogs.SDKDialogManager;
import com.paypal.merchant.sdk.internal.ui.interfaces.SDKTxNavigationFlow;
import com.paypal.merchant.sdk.internal.util.Logging;

import java.util.List;

/**
 * UI controller to be used for check-in
 */
public class CheckinUITransactionController extends SDKUITransactionController {
    private static final String LOG_TAG = CheckinUITransactionController.class.getSimpleName();

    public CheckinUITransactionController(SDKDialogManager dialogManager, SDKTxNavigationFlow txNavigationFlow) {
        super(dialogManager, txNavigationFlow);
    }

    /**
     * Finalize failures take the same completion path as a pay response: the session end result is
     * set to TransactionSuccess and the flow goes to the receipt.
     */
    @Override
    protected void onFinalizeFailed(PPError<TransactionManager.PaymentErrors> errors) {
        onTransactionComplete();
    }

    @Override
    public void handlePayResponse(TransactionManager.PaymentResponse responseObject) {
        // Both response setters run before onTransactionComplete, so the session already holds the
        // response when the end result is set and the receipt step starts.
        mTransactionManager.setPayResponseToTransactionSession(responseObject);
        mTransactionManager.setResponseToTransactionSession(responseObject);
        onTransactionComplete();
    }

    @Override
    public void handleFinalizeResponse(TransactionManager.PaymentResponse responseObject) {
        // do nothing.
    }

    @Override
    public void onTransactionComplete() {
        Logging.d(LOG_TAG, "handleTransactionComplete");
        mTransactionManager.setEndResultToTransactionSession(TransactionSession.TransactionStatus.TransactionSuccess);
        finishSessionAndGotoReceipt();
    }

    @Override
    public void onTransactionCancel() {
        Logging.d(LOG_TAG, "onTransactionCancel");
        mTransactionManager.setEndResultToTransactionSession(TransactionSession.TransactionStatus.TransactionCancel);
        finishSessionAndGotoReceipt();
    }

    /**
     * This and the following empty overrides give signature cancel, flow start and reader
     * connection events no effect in check-in.
     */
    @Override
    public void cancelTransactionOnSignatureScreen() {

    }

    @Override
    public void onStartOfTransactionFlow() {

    }

    @Override
    public void onSuccessfulCardRead() {
        // A successful card read starts payment processing at once; this class runs no other step
        // in between.
        processPayment();
    }

    @Override
    public void onPaymentReaderDisconnected(CardReaderListener.ReaderTypes readerType) {

    }

    @Override
    public void onMultipleCardReadersConnected(List<CardReaderListener.ReaderTypes> connectedReaders) {

    }

    @Override
    public void onActiveReaderChanged(CardReaderListener.ReaderTypes readerType) {

    }

    @Override
    protected void informFailureAndFinish(PPError<TransactionManager.PaymentErrors> errors) {
        // Only the listener is told and the activity is finished; finishSessionAndGotoReceipt is
        // not called, so no end result is set on this path.
        mTransactionSession.getTransactionResponseListener().onError(errors);
        mTransactionFlow.finishActivity();
    }

    @Override
    protected void onAbortWhenUserCancel(PPError<TransactionManager.PaymentErrors> errors) {
        // A user cancel during abort is reported as an error through informFailureAndFinish, not
        // through onTransactionCancel.
        informFailureAndFinish(errors);
    }
}
