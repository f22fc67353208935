/*
 * Refund controller that, right after the base constructor runs, unregisters itself from the
 * transaction manager's listeners and otherwise behaves like its parent.
 */
package com.paypal.merchant.sdk.internal.ui.emv;

import com.paypal.merchant.sdk.internal.ui.dialogs.SDKDialogManager;
import com.paypal.merchant.sdk.internal.ui.interfaces.SDKTxNavigationFlow;

public class EMVRefundUIControllerForTransactionMngr extends EMVRefundUITransactionController {

    public EMVRefundUIControllerForTransactionMngr(SDKDialogManager dialogManager, SDKTxNavigationFlow txNavigationFlow) {
        super(dialogManager, txNavigationFlow);
        mTransactionManager.unregisterListener(this);
    }
}
