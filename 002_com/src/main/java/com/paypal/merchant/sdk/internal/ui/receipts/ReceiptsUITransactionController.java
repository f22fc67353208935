package com.paypal.merchant.sdk.internal.ui.receipts;

import com.paypal.merchant.sdk.internal.ui.dialogs.SDKDialogManager;
import com.paypal.merchant.sdk.internal.ui.emv.EMVUITransactionController;
import com.paypal.merchant.sdk.internal.ui.interfaces.SDKTxNavigationFlow;

/**
 * This class is to extend {@link EMVUITransactionController} controller for customer receipts.
 *
 * It unregisters itself as transaction listener and as card reader connection listener, so it
 * does not receive those callbacks.
 */
public class ReceiptsUITransactionController extends EMVUITransactionController {

    public ReceiptsUITransactionController (SDKDialogManager dialogManager
        , SDKTxNavigationFlow txNavigationFlow) {

        super(dialogManager, txNavigationFlow);
        // Unregistering right after super means this receipt controller gets no transaction or
        // card reader connection callbacks.
        mTransactionManager.unregisterListener(this);
        mCardReaderManager.unregisterCardReaderConnectionListener(this);
    }
}
