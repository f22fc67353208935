/*
 * Opens a swipe refund screen once the base class has set up the controller. It runs the
 * pre-verification checks, then validateBeginRefund, and starts the transaction flow only if both
 * pass. Each failed step ends onCreate early.
 */
package com.paypal.merchant.sdk.internal.ui;

import android.os.Bundle;

import com.paypal.merchant.sdk.internal.ui.swipe.SwipeRefundUITransactionController;
import com.paypal.merchant.sdk.internal.util.Logging;

public class SDKRefundActivity extends SDKTransactionActivity {

    private static final String LOG_TAG = SDKRefundActivity.class.getSimpleName();

    protected SwipeRefundUITransactionController mSwipeUiTransactionController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Logging.d(LOG_TAG, "onCreate IN");

        // Casting a null controller yields null, so the cast can safely come before
        // finishIfNoController checks for a missing controller.
        mSwipeUiTransactionController = (SwipeRefundUITransactionController) mSDKUITransactionController;
        if (finishIfNoController()) {
            return;
        }

        SDKUITransactionController.PreVerificationCheckResultType preAuthchecksResult = mSwipeUiTransactionController.performPreVerificationChecks();
        if (preAuthchecksResult.equals(SDKUITransactionController.PreVerificationCheckResultType.Failure)) {
            // Error should be handled inside SDKUITransactionController.performPreVerificationChecks
            // So we can safely return from here
            Logging.d(LOG_TAG, "Error handled in performPreVerificationChecks. Hence returning from here itself.");
            finish();
            return;
        } else if (preAuthchecksResult.equals(SDKUITransactionController.PreVerificationCheckResultType.ShowFailureDialog)) {
            Logging.d(LOG_TAG, "PreVerificationCheck failed and the SDK is displaying a dialog for the same.");
            return;
        }

        if (!mSwipeUiTransactionController.validateBeginRefund()) {
            finish();
            return;
        }
       
        // Reached only when the controller exists, the checks passed and validateBeginRefund
        // returned true.
        mSwipeUiTransactionController.startTransactionFlow();
    }
}
