package com.paypal.merchant.sdk.internal.ui.swipe;

import android.graphics.Bitmap;

import com.paypal.merchant.sdk.CardReaderListener;
import com.paypal.merchant.sdk.TransactionManager;
import com.paypal.merchant.sdk.TransactionSession;
import com.paypal.merchant.sdk.domain.PPError;
import com.paypal.merchant.sdk.domain.SecureCreditCard;
import com.paypal.merchant.sdk.internal.CardReaderEventListenerAdapter;
import com.paypal.merchant.sdk.internal.ui.SDKUITransactionController;
import com.paypal.merchant.sdk.internal.ui.dialogs.SDKDialogManager;
import com.paypal.merchant.sdk.internal.ui.interfaces.SDKTxNavigationFlow;
import com.paypal.merchant.sdk.internal.util.Logging;

import java.util.List;

/**
 * Drives a card-reader payment: swipe, pay, an optional signature and finalize, then the receipt.
 */
public class SwipeUITransactionController extends SDKUITransactionController {
    private static final String LOG_TAG = SwipeUITransactionController.class.getSimpleName();

    public SwipeUITransactionController(SDKDialogManager dialogManager, SDKTxNavigationFlow sdkTxNavigationFlow) {
        super(dialogManager, sdkTxNavigationFlow);
    }

    /**
     * Handles the response from Pay call and initiates the next logical step
     *
     * @param responseObject - for Pay call
     */
    @Override
    public void handlePayResponse(TransactionManager.PaymentResponse responseObject) {
        // Both responses are stored on the session before branching, so the signature, finalize
        // and receipt steps all see them.
        mTransactionManager.setPayResponseToTransactionSession(responseObject);
        mTransactionManager.setResponseToTransactionSession(responseObject);

        // If the application supplies a bitmap, the signature screen is skipped and the payment is
        // finalized at once. A null bitmap opens the signature activity instead.
        if (isSignatureRequiredForSwipeTransaction()) {
            //Check if bitmap is already available. If not available, start signature activity to get bitmap
            final Bitmap bitmap = mTransactionSession.getTransactionController().provideSignatureBitmap();

            if(null == bitmap) {
                Logging.d(LOG_TAG, "application has not provided signature bitmap. Using starting signature Activity");
                mTransactionFlow.startSignatureActivity();
            } else {
                Logging.d(LOG_TAG, "application has provided signature bitmap. Using it instead of poping up the signature screen");
                mTransactionManager.setBitmapToTransactionSession(bitmap);
                finalizePayment();
            }
        }else{
            onTransactionComplete();
        }
    }

    @Override
    public void handleFinalizeResponse(TransactionManager.PaymentResponse responseObject) {
        this.onTransactionComplete();
    }

    /**
     * A failed finalize still ends as TransactionSuccess and goes to the receipt, the same as a
     * successful finalize.
     */
    @Override
    protected void onFinalizeFailed(PPError<TransactionManager.PaymentErrors> error) {
        onTransactionComplete();
    }

    /**
     * <p>
     * This method helps the next level driver to perform the activities related to the following
     * cases:
     * </p>
     * <ul>
     * <li>Pay success, signature activity completion without Finalize success</li>
     * <li>Finalize response handling</li>
     * </ul>
     * <p>
     * For Card Reader, performs following actions :
     * - Sets endResultInTransactionSession to successful transaction
     * - Handle closure clean up and navigate to transaction complete screen
     * </p>
     */
    @Override
    public void onTransactionComplete() {
        Logging.d(LOG_TAG, "handleTransactionComplete");

        mTransactionManager.setEndResultToTransactionSession(TransactionSession.TransactionStatus.TransactionSuccess);

        finishSessionAndGotoReceipt();
    }

    /**
     * Unlike onTransactionCancel, this reports the error and finishes; it does not show the
     * receipt.
     */
    @Override
    protected void onAbortWhenUserCancel(PPError<TransactionManager.PaymentErrors> error) {
        informFailureAndFinish(error);
    }

    @Override
    public void onTransactionCancel() {
        Logging.d(LOG_TAG, "onTransactionCancel");

        mTransactionManager.setEndResultToTransactionSession(TransactionSession.TransactionStatus.TransactionCancel);

        finishSessionAndGotoReceipt();
    }

    @Override
    public void cancelTransactionOnSignatureScreen() {
        Logging.d(LOG_TAG, "cancelTransactionOnSignatureScreen");
    }


    /**
     * This method sets the interruption handler for Card Reader
     *
     * It performs the following :
     * - Shows the SwipeCard Dialog
     * - Handle when card was swiped. Performs following steps :
     *      - Sets the card details to the TransactionSession
     *      - Proceeds with the successful card read handling
     */
    public void setTransactionTriggerEventHandler() {

        // The swipe dialog is shown before the listener is registered.
        mDialogManager.showSwipeCardDialog(mTransactionFlow.getActivity());

        setCardReaderEventHandler(new CardReaderEventListenerAdapter() {
            @Override
            public void onSuccessfulCardRead(SecureCreditCard paymentCard) {
                Logging.d(LOG_TAG, "setPostCardInsertionHandler: onSuccessfulCardRead");
                // Card data must be on the session before the pay call reads it. The qualified
                // this is needed because the adapter's own onSuccessfulCardRead(SecureCreditCard)
                // hides the outer name. The call is still virtual, so the refund subclass's empty
                // version applies.
                mTransactionManager.setCardDataToTransactionSession(paymentCard);
                SwipeUITransactionController.this.onSuccessfulCardRead();
            }
        });
    }

    /**
     * This method provides implementation of post successful card read behavior
     * For Card Reader, it performs the Pay call
     */
    @Override
    public void onSuccessfulCardRead() {
        Logging.d(LOG_TAG, "onSuccessfulCardRead");
        processPayment();
    }

    /**
     * This method provides implementation of post start of transaction behavior
     *
     * For Card Reader without card data yet, it shows the Swipe Card dialog and
     * sets the card read handler; otherwise it proceeds with the pay call.
     */
    @Override
    public void onStartOfTransactionFlow() {
        Logging.d(LOG_TAG, "handleStartTransaction");

        // Waits for a swipe only when there is no card yet and the payment type is CardReader. Any
        // other case, including a non-reader type with no card, goes straight to the pay call.
        if (null == mTransactionSession.getCreditCard() && TransactionManager.PaymentType.CardReader == mTransactionSession.getPaymentType()) {
            // No card read yet - set up the card reader listeners
            setTransactionTriggerEventHandler();
        } else {
            // Card details are available, proceed with pay call
            onSuccessfulCardRead();
        }
    }

    @Override
    public void onPaymentReaderDisconnected(CardReaderListener.ReaderTypes disconnectedAudioDevice) {

    }

    @Override
    public void onMultipleCardReadersConnected(List<CardReaderListener.ReaderTypes> activeReaderList) {

    }

    @Override
    public void onActiveReaderChanged(CardReaderListener.ReaderTypes activeReaderType) {

    }
}
