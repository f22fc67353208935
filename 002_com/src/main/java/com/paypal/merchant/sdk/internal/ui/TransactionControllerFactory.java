/*
 * Chooses and builds the UI transaction controller for a session, each time with a new dialog
 * manager. create serves SDK screens and picks receipts, refund, EMV, checked-in or swipe handling
 * from the session and the connected card reader. The transaction-manager variant wraps the
 * caller's own activity in an SDKTxNavigationFlow and always returns an EMV controller. The dialog
 * manager always gets the general dialog view, then a reader view when the reader has a display,
 * then a swipe or EMV tracking view.
 */
package com.paypal.merchant.sdk.internal.ui;

import android.app.Activity;
import android.content.Intent;

import com.paypal.merchant.sdk.CardReaderListener;
import com.paypal.merchant.sdk.PayPalHereSDK;
import com.paypal.merchant.sdk.TransactionManager;
import com.paypal.merchant.sdk.TransactionSession;
import com.paypal.merchant.sdk.internal.CardReaderManagerImpl;
import com.paypal.merchant.sdk.internal.TransactionUtils;
import com.paypal.merchant.sdk.internal.ui.checkin.CheckinUITransactionController;
import com.paypal.merchant.sdk.internal.ui.dialogs.SDKDialogManager;
import com.paypal.merchant.sdk.internal.ui.dialogs.SDKEMVTrackingView;
import com.paypal.merchant.sdk.internal.ui.dialogs.SDKReaderDialogView;
import com.paypal.merchant.sdk.internal.ui.dialogs.SDKReaderDialogViewAdapter;
import com.paypal.merchant.sdk.internal.ui.dialogs.SDKReaderWithPendingSWUpdateDialogView;
import com.paypal.merchant.sdk.internal.ui.dialogs.SDKSwipeTrackingView;
import com.paypal.merchant.sdk.internal.ui.dialogs.SDKUIDialogView;
import com.paypal.merchant.sdk.internal.ui.emv.EMVRefundUIControllerForTransactionMngr;
import com.paypal.merchant.sdk.internal.ui.emv.EMVRefundUITransactionController;
import com.paypal.merchant.sdk.internal.ui.emv.EMVUIControllerForTransactionMngr;
import com.paypal.merchant.sdk.internal.ui.emv.EMVUITransactionController;
import com.paypal.merchant.sdk.internal.ui.interfaces.SDKDialogInterface;
import com.paypal.merchant.sdk.internal.ui.interfaces.SDKTxNavigationFlow;
import com.paypal.merchant.sdk.internal.ui.receipts.ReceiptsUITransactionController;
import com.paypal.merchant.sdk.internal.ui.receipts.receiptoptions.ReceiptOptionsActivity;
import com.paypal.merchant.sdk.internal.ui.swipe.SwipeRefundUITransactionController;
import com.paypal.merchant.sdk.internal.ui.swipe.SwipeUITransactionController;
import com.paypal.merchant.sdk.internal.util.Logging;

public class TransactionControllerFactory {
    private static final String LOG_TAG = TransactionControllerFactory.class.getName();

    /**
     * 
     * @param sdkTxNavigationFlow Abstraction SDKActivity must implement
     * @param transactionSession Current transaction session
     * @return type of controller that handles the specific usecase of a transaction
     */
    public static SDKUITransactionController create(SDKTxNavigationFlow sdkTxNavigationFlow, TransactionSession transactionSession) {
        // A new dialog manager for each call, so each controller gets its own set of views built
        // from the card reader state at this moment.
        SDKDialogManager dialogManager = setupDialogManager();
        SDKUITransactionController mSDKUITransactionController = null;

        // If we're at the receipts screen of an transaction that has already been finished
        if (sdkTxNavigationFlow.isOnReceiptScreen()) {
            mSDKUITransactionController = new ReceiptsUITransactionController(dialogManager, sdkTxNavigationFlow);

        } else {

            // Figure out if this is going to be an EMV transaction
            boolean isEmvTransaction = transactionSession.getPaymentType() == TransactionManager.PaymentType.CardReader;
            // The EMV payment controller needs both PaymentType.CardReader and a Bluetooth active
            // port. For example, a CardReader payment on a non-Bluetooth port fails that test, is
            // not CheckedInPayment, and ends up with SwipeUITransactionController.
            boolean isDBRT = CardReaderListener.ReaderConnectionTypes.Bluetooth == PayPalHereSDK.getCardReaderManager().getActiveConnectedPort();

            // Refund is tested before payment type, so a refund never reaches the EMV, checked-in
            // or swipe payment controllers. A refund gets the EMV refund controller only when its
            // transaction record is non-null and TransactionUtils.isEmvRefund accepts it; any
            // other refund, including one with no record, gets the swipe refund controller.
            if (transactionSession.isRefund()) {
                if ((null != transactionSession.getTransactionRecord()) && TransactionUtils.isEmvRefund(transactionSession.getTransactionRecord())) {
                    mSDKUITransactionController = new EMVRefundUITransactionController(dialogManager, sdkTxNavigationFlow);
                } else {
                    mSDKUITransactionController = new SwipeRefundUITransactionController(dialogManager, sdkTxNavigationFlow);
                }
            } else if (isEmvTransaction && isDBRT) {
                // Create PaymentType = CardReader and Bluetooth Connection Type = Bluetooth
                mSDKUITransactionController = new EMVUITransactionController(dialogManager, sdkTxNavigationFlow);
            } else if (null != transactionSession.getPaymentType() && transactionSession.getPaymentType().equals(TransactionManager.PaymentType.CheckedInPayment)) {
                mSDKUITransactionController = new CheckinUITransactionController(dialogManager, sdkTxNavigationFlow);

            } else {
                // Default for any non-refund payment that is neither EMV over Bluetooth nor
                // checked-in, including a session whose payment type is null.
                mSDKUITransactionController = new SwipeUITransactionController(dialogManager, sdkTxNavigationFlow);
            }
        }
        return mSDKUITransactionController;
    }

    /**
     * Used when the transaction manager drives the flow from an activity the SDK did not create.
     * The anonymous flow reads that activity from the session's transaction controller on each
     * call and does nothing in finishActivity or startSignatureActivity. Its sendReceipt opens the
     * receipt options screen on top of that activity without finishing it.
     */
    public static EMVUITransactionController createEMVUITransactionControllerForTransactionManager(final TransactionSession transactionSession) {
        Logging.i(LOG_TAG, "createEMVUITransactionControllerForTransactionManager");
        SDKDialogManager dialogManager = setupDialogManager();
        SDKTxNavigationFlow sdkTxNavigationFlow = new SDKTxNavigationFlow() {
            // Shadows the factory's LOG_TAG, so sendReceipt logs under the SDKTxNavigationFlow
            // simple name.
            private final String LOG_TAG = SDKTxNavigationFlow.class.getSimpleName();

            @Override
            public Activity getActivity() {
                return transactionSession.getTransactionController().getCurrentActivity();
            }

            @Override
            public void finishActivity() {
                // Do nothing, because activity is not created from SDK.
            }

            @Override
            public void startSignatureActivity() {
                // Do nothing, because activity is not created from SDK.
            }

            @Override
            public boolean isOnReceiptScreen() {
                return false;
            }

            @Override
            public void sendReceipt() {
                Logging.d(LOG_TAG, "startReceiptActivity: starting the receipt activity");

                // Create the intent for starting receipt activity
                final Activity currentActivity = getActivity();
                final Intent intent = new Intent(currentActivity, ReceiptOptionsActivity.class);
                currentActivity.startActivity(intent);
            }
        };

        // EMV is the only available hardpath to use transaction manager
        EMVUITransactionController mSDKUITransactionController;
        // Refund sessions get the refund variant; both classes are assignable to
        // EMVUITransactionController, the declared return type.
        if (transactionSession.isRefund()) {
            mSDKUITransactionController = new EMVRefundUIControllerForTransactionMngr(dialogManager, sdkTxNavigationFlow);
        } else {
            mSDKUITransactionController = new EMVUIControllerForTransactionMngr(dialogManager, sdkTxNavigationFlow);
        }
        return mSDKUITransactionController;
    }

    private static SDKDialogManager setupDialogManager() {
        SDKDialogManager mSDKDialogManager = new SDKDialogManager();

        // Always add the SDKUIDialogView
        SDKUIDialogView mSDKUIDialogView = new SDKUIDialogView();
        mSDKDialogManager.addDialogView(mSDKUIDialogView);

        // If the card reader that we're connected to has a display then add the reader view
        addReaderDialogViewIfRequired(mSDKDialogManager);

        // Add the view that shows that required swipe or insert to the screen
        // based on the card reader that we have connected
        addTrackingView(mSDKDialogManager);

        return mSDKDialogManager;
    }

    /**
     * Public so a caller can add the reader view to an existing dialog manager. It uses
     * addReaderDialogView, not the addDialogView used for the other views, and adds nothing when
     * the reader has no display.
     */
    public static void addReaderDialogViewIfRequired(final SDKDialogManager sdkDialogManager) {
        SDKReaderDialogViewAdapter readerDialogView = getDialogViewForReaderWithDisplay();
        if (readerDialogView != null) {
            sdkDialogManager.addReaderDialogView(readerDialogView);
        }
    }

    private static void addTrackingView(SDKDialogManager dialogManager) {
        CardReaderManagerImpl cardReaderManager = (CardReaderManagerImpl) PayPalHereSDK.getCardReaderManager();
        // With no EMV device data the swipe tracking view is used; with any EMV device data, the
        // EMV tracking view is used.
        SDKDialogInterface trackingView = (cardReaderManager.getEMVDeviceData() == null) ? new SDKSwipeTrackingView()
                : new SDKEMVTrackingView();
        dialogManager.addDialogView(trackingView);
    }

    public static SDKReaderDialogViewAdapter getDialogViewForReaderWithDisplay() {
        CardReaderManagerImpl cardReaderManager = (CardReaderManagerImpl) PayPalHereSDK.getCardReaderManager();
        // There are three outcomes. No display gives null, so no reader view is added. A display
        // with a mandatory update pending gives the pending software update view. Any other
        // display gives the regular reader view.
        if (cardReaderManager.doesTheReaderHaveADisplay()) {
            if (cardReaderManager.isMandatoryUpdateRequired()) {
                Logging.d(LOG_TAG, "Returning sofware update view");
                return new SDKReaderWithPendingSWUpdateDialogView();
            } else {
                Logging.d(LOG_TAG, "Returning Regular dialog view for reader");
                return new SDKReaderDialogView();
            }
        }

        return null;
    }
}
