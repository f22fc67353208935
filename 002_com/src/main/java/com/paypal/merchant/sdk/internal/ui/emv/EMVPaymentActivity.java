/*
 * Payment screen for a chip-and-pin transaction, built on the shared transaction activity. After
 * the base setup it logs the payment step, takes the base controller as an EMV controller and
 * finishes if there is none. It then runs pre-verification checks and either finishes, waits on a
 * failure dialog, or starts amount confirmation and card reading.
 */
package com.paypal.merchant.sdk.internal.ui.emv;

import android.os.Bundle;

import com.paypal.merchant.sdk.domain.Invoice;
import com.paypal.merchant.sdk.internal.SDKCore;
import com.paypal.merchant.sdk.internal.ui.SDKTransactionActivity;
import com.paypal.merchant.sdk.internal.ui.SDKUITransactionController;
import com.paypal.merchant.sdk.internal.util.Logging;

public class EMVPaymentActivity extends SDKTransactionActivity {

    private static final String LOG_TAG = EMVPaymentActivity.class.getSimpleName();

    protected EMVUITransactionController mEMVUITransactionController;

    @Override
    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);

        // Stays null when there is no transaction session, and the step is logged either way.
        Invoice invoiceData = null;
        if (null != mTransactionSession) {
            invoiceData = mTransactionSession.getInvoice();
        }
        Logging.logPaymentFlowStepInfo(SDKCore.getLoggingGUID(), invoiceData, "EMVPaymentActivity onCreate");

        // The cast happens before the null check; finishIfNoController decides whether the screen
        // can go on.
        mEMVUITransactionController = (EMVUITransactionController) mSDKUITransactionController;
        if (finishIfNoController()) {
            return;
        }

        SDKUITransactionController.PreVerificationCheckResultType resultType = mEMVUITransactionController.performPreVerificationChecks();
        // On Failure the controller has already handled the error, so the screen just closes.
        if(resultType.equals(SDKUITransactionController.PreVerificationCheckResultType.Failure)){
            Logging.d(LOG_TAG, "Error handled in performPreVerificationChecks. Hence returning from here itself.");
            finish();
        }
        else if(resultType.equals(SDKUITransactionController.PreVerificationCheckResultType.ShowFailureDialog)){
            // On ShowFailureDialog the activity stays open so the controller's dialog can be shown
            // over it.
            Logging.d(LOG_TAG, "PreVerificationCheck failed and the SDK is displaying a dialog for the same.");
        }
        else {
            // Only a check result other than the two failure kinds reaches the card flow.
            mEMVUITransactionController.showAmountConfirmationAndGetCardData();
        }
    }
}
