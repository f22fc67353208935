/*
 * Drives the signature screen for SignatureActivity. initComponents fetches the SDK transaction
 * manager and its session, which every later method reads, so it must run before them. After
 * layout, it shows the cancel button only for chip or contactless chip sessions and asks the
 * reader to prompt for a signature. Back and cancel go through alert dialogs that either confirm
 * cancellation with the controller or refuse it. Finalizing stores the signature bitmap on the
 * session and then hands off to the controller.
 */
package com.paypal.merchant.sdk.internal.ui.signature;

import android.graphics.Bitmap;

import com.paypal.merchant.sdk.PayPalHereSDK;
import com.paypal.merchant.sdk.R;
import com.paypal.merchant.sdk.TransactionManager;
import com.paypal.merchant.sdk.TransactionSession;
import com.paypal.merchant.sdk.internal.TransactionManagerImpl;
import com.paypal.merchant.sdk.internal.ui.Presenter;
import com.paypal.merchant.sdk.internal.ui.SDKUITransactionController;
import com.paypal.merchant.sdk.internal.ui.dialogs.SDKUIAlertDialogPresenter;
import com.paypal.merchant.sdk.internal.util.StringUtil;

public class SignaturePresenter extends Presenter {
    protected TransactionManager mTransactionManager;
    protected TransactionSession mTransactionSession;
    private SignatureActivity signatureActivity;
    private SDKUITransactionController mSDKUITransactionController;

    public SignaturePresenter(SignatureActivity activity, SDKUITransactionController controller) {
        this.signatureActivity = activity;
        mSDKUITransactionController = controller;
    }

    @Override
    public void initComponents() {
        super.initComponents();
        mTransactionManager = PayPalHereSDK.getTransactionManager();
        // The cast requires the manager to be a TransactionManagerImpl; the session kept here
        // backs all card and chip checks below.
        mTransactionSession = ((TransactionManagerImpl) mTransactionManager).getTransactionSession();
    }

    @Override
    public void onLayoutInitialized() {
        super.onLayoutInitialized();

        // Show Cancel button only for a key-inserted EMV transaction or contactless EMV transaction
        signatureActivity.setVisibilityOfCancelButton(mTransactionSession.isChipTransaction() || mTransactionSession.isContactLessChipTransaction());

        // Reader is waiting for the signature - show the prompt
        mSDKUITransactionController.showWaitingForSignatureDialogOnReader();
    }

    public String getCardType() {
        // Requires getCreditCard() to be non-null; a missing issuer gives "" so the screen title
        // never shows "null".
        if (null != mTransactionSession.getCreditCard().getCardIssuer()) {
            return StringUtil.emptyIfNull(mTransactionSession.getCreditCard().getCardIssuer().getCodeName());
        }
        return "";
    }

    public String getLastFourDigits() {
        return StringUtil.emptyIfNull(mTransactionSession.getCreditCard().getLastFourDigits());
    }

    public void handleBackPressed() {
        // Cancel transaction if this is a key-inserted or contactless EMV transaction, otherwise tell the user cancelling is not allowed.
        if (mTransactionSession.isChipTransaction() || mTransactionSession.isContactLessChipTransaction()) {
            cancelTransaction();
        } else {
            handleNoCancelAllowed();
        }
    }

    private void handleNoCancelAllowed() {
        // Only acknowledges the refusal; pressing OK closes the dialog and the signature screen
        // stays active.
        SDKUIAlertDialogPresenter.getDialogPresenter().showAlertDialog(signatureActivity,
                R.string.sdk_actvy_signature_cancel_transaction_notallowed,
                R.string.sdk_actvy_signature_cancel_transaction_notallowed_message,
                R.string.sdk_OK,
                -1,
                new SDKUIAlertDialogPresenter.SDKDialogListenerAdapter() {
                    @Override
                    public void onPositiveButtonClick() {
                        SDKUIAlertDialogPresenter.getDialogPresenter().closeDialog();
                    }
                });
    }

    public void cancelTransaction() {
        // Asks for confirmation; yes cancels through the controller, no only closes the dialog and
        // leaves the transaction running.
        SDKUIAlertDialogPresenter.getDialogPresenter().showAlertDialog(signatureActivity,
                R.string.sdk_actvy_signature_cancel_transaction,
                R.string.sdk_actvy_signature_cancel_transaction_message,
                R.string.sdk_yes,
                R.string.sdk_no,
                new SDKUIAlertDialogPresenter.SDKDialogListenerAdapter() {
                    @Override
                    public void onPositiveButtonClick() {
                        // The dialog is closed before the controller cancels, so it is not left
                        // open over whatever the cancel leads to.
                        SDKUIAlertDialogPresenter.getDialogPresenter().closeDialog();
                        mSDKUITransactionController.cancelTransactionOnSignatureScreen();
                    }

                    @Override
                    public void onNegativeButtonClick() {
                        SDKUIAlertDialogPresenter.getDialogPresenter().closeDialog();
                    }
                });
    }

    public void finalizePayment(Bitmap bitmap) {
        ((TransactionManagerImpl) mTransactionManager).setBitmapToTransactionSession(bitmap);
        mSDKUITransactionController.finalizePayment();
    }
}
