/*
 * Refund screen for chip-and-pin, built on the shared transaction activity. It takes the base
 * controller as a refund controller and finishes if there is none. It then runs pre-verification
 * checks and, if they pass, validates the refund before starting the transaction flow.
 */
package com.paypal.merchant.sdk.internal.ui.emv;

import android.os.Bundle;

import com.paypal.merchant.sdk.internal.ui.SDKTransactionActivity;
import com.paypal.merchant.sdk.internal.ui.SDKUITransactionController;
import com.paypal.merchant.sdk.internal.util.Logging;

public class EMVRefundActivity extends SDKTransactionActivity {

    private static final String LOG_TAG = EMVRefundActivity.class.getSimpleName();

    protected EMVRefundUITransactionController mEMVUITransactionController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logging.d(LOG_TAG, "onCreate IN");

        // finishIfNoController runs after the cast and decides whether the screen can go on.
        mEMVUITransactionController = (EMVRefundUITransactionController) mSDKUITransactionController;
        if (finishIfNoController()) {
            return;
        }
        SDKUITransactionController.PreVerificationCheckResultType resultType = mEMVUITransactionController.performPreVerificationChecks();

        // On Failure the controller has already handled the error, so only finish is needed.
        if(resultType.equals(SDKUITransactionController.PreVerificationCheckResultType.Failure)){
            Logging.d(LOG_TAG, "Error handled in performPreVerificationChecks. Hence returning from here itself.");
            finish();
        }
        else if(resultType.equals(SDKUITransactionController.PreVerificationCheckResultType.ShowFailureDialog)){
            // The screen stays open while the controller shows its failure dialog.
            Logging.d(LOG_TAG, "PreVerificationCheck failed and the SDK is displaying a dialog for the same.");
        }
        else {
            // A refund that fails validation closes the screen without starting the flow.
            if (mEMVUITransactionController.validateBeginRefund() == false) {
                finish();
                return;
            }
            // Enters the controller's flow, which begins at onStartOfTransactionFlow in the refund
            // controller.
            mEMVUITransactionController.startTransactionFlow();
        }
    }
}
