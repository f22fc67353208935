/*
 * Refund form of the swipe controller: starting the flow clears any dialog and calls doRefund at
 * once, without the parent's swipe-card dialog or card-read wait.
 */
package com.paypal.merchant.sdk.internal.ui.swipe;

import com.paypal.merchant.sdk.internal.ui.dialogs.SDKDialogManager;
import com.paypal.merchant.sdk.internal.ui.interfaces.SDKTxNavigationFlow;
import com.paypal.merchant.sdk.internal.util.Logging;

public class SwipeRefundUITransactionController extends SwipeUITransactionController{
    private static final String LOG_TAG = SwipeRefundUITransactionController.class.getSimpleName();

    public SwipeRefundUITransactionController(SDKDialogManager dialogManager, SDKTxNavigationFlow sdkTxNavigationFlow) {
        super(dialogManager, sdkTxNavigationFlow);
    }

    /**
     * Clears any dialog shown and performs the refund.
     */
    @Override
    public void onStartOfTransactionFlow() {
        Logging.d(LOG_TAG, "onStartOfTransactionFlow");
        clearDialog();
        doRefund();
    }

    /**
     * Empty so a card read never reaches the parent's processPayment pay call.
     */
    @Override
    public void onSuccessfulCardRead() {

    }
}
