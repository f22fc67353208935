/*
 * Starts payment processing on the inherited transaction controller as soon as the activity is
 * created.
 */
package com.paypal.merchant.sdk.internal.ui.checkin;

import android.os.Bundle;

import com.paypal.merchant.sdk.internal.ui.SDKTransactionActivity;
import com.paypal.merchant.sdk.internal.util.Logging;

public class CheckinPaymentActivity extends SDKTransactionActivity {
    private static final String LOG_TAG = CheckinPaymentActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Logging.d(LOG_TAG, "onCreate IN");
        // Returns before touching the controller when finishIfNoController reports that none is
        // available.
        if (finishIfNoController()) {
            return;
        }
        mSDKUITransactionController.processPayment();
    }
}
