/*
 * Runs the swipe payment screen: after base setup it takes the base class's controller as a swipe
 * controller and returns early if finishIfNoController says so. It then runs the controller's
 * pre-verification checks and, by the result, finishes, stays open or starts the transaction flow.
 */
package com.paypal.merchant.sdk.internal.ui.swipe;

import android.os.Bundle;

import com.paypal.merchant.sdk.internal.ui.SDKTransactionActivity;
import com.paypal.merchant.sdk.internal.ui.SDKUITransactionController;
import com.paypal.merchant.sdk.internal.util.Logging;

public class SwipePaymentActivity extends SDKTransactionActivity {
    private static final String LOG_TAG = SwipePaymentActivity.class.getSimpleName();

    protected SwipeUITransactionController mSwipeUiTransactionController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Logging.d(LOG_TAG, "onCreate IN");

        mSwipeUiTransactionController = (SwipeUITransactionController) mSDKUITransactionController;
        if (finishIfNoController()) {
            return;
        }

        SDKUITransactionController.PreVerificationCheckResultType result = mSwipeUiTransactionController.performPreVerificationChecks();

        // Failure means the controller already handled the error, so the activity only finishes.
        // ShowFailureDialog leaves the activity open behind the SDK's dialog.
        if (result.equals(SDKUITransactionController.PreVerificationCheckResultType.Failure)) {
            Logging.d(LOG_TAG, "Error handled in performPreVerificationChecks. Hence returning from here itself.");
            finish();
        }
        else if(result.equals(SDKUITransactionController.PreVerificationCheckResultType.ShowFailureDialog)) {
            Logging.d(LOG_TAG, "PreVerificationCheck failed and the SDK is displaying a dialog for the same.");
        }
        else {
            mSwipeUiTransactionController.startTransactionFlow();
        }
    }
}
