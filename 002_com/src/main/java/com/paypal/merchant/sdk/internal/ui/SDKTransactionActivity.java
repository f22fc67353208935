/*
 * Base screen for the transaction flow. SDKActivity.onCreate first calls isSessionValid, which
 * loads the transaction manager and checks that it has a session, and only then calls
 * initComponents, which asks TransactionControllerFactory for a controller matching the session.
 * Subclasses call finishIfNoController after super.onCreate. The SDKTxNavigationFlow methods start
 * the next screen and then call finishActivity, which unregisters the controller's listeners
 * before finish. onDestroy unregisters them again whenever a controller exists.
 */
package com.paypal.merchant.sdk.internal.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.paypal.merchant.sdk.PayPalHereSDK;
import com.paypal.merchant.sdk.TransactionSession;
import com.paypal.merchant.sdk.internal.SDKCore;
import com.paypal.merchant.sdk.internal.TransactionManagerImpl;
import com.paypal.merchant.sdk.internal.ui.interfaces.SDKTxNavigationFlow;
import com.paypal.merchant.sdk.internal.ui.receipts.receiptoptions.ReceiptOptionsActivity;
import com.paypal.merchant.sdk.internal.ui.signature.SignatureActivity;
import com.paypal.merchant.sdk.internal.util.Logging;

public abstract class SDKTransactionActivity extends SDKActivity implements SDKTxNavigationFlow {

    private static final String LOG_TAG = SDKTransactionActivity.class.getSimpleName();

    public static final int ACTIVITY_REQUEST_CODE_EMAIL = 5003;
    public static final int ACTIVITY_REQUEST_CODE_TEXT = 5004;

    public static final int ACTIVITY_RESULT_CODE_CANCELLED = 6003;
    public static final int ACTIVITY_RESULT_CODE_RECEIPT_SENT = 6006;

    protected TransactionSession mTransactionSession;
    protected TransactionManagerImpl mTransactionManager;

    protected SDKUITransactionController mSDKUITransactionController;

    @Override
    public void initLayout() {
        super.initLayout();
    }

    @Override
    public void initComponents() {
        // Instantiate the transaction manager and session in memory
        mTransactionManager = (TransactionManagerImpl) PayPalHereSDK.getTransactionManager();
        // Reassigns the manager that isSessionValid already loaded, then reads its session, which
        // that check found to be non-null.
        mTransactionSession = mTransactionManager.getTransactionSession();

        // The factory receives this activity as the navigation flow. Because isOnReceiptScreen
        // returns false here, the factory skips the receipts controller unless a subclass
        // overrides that method, and picks among the refund, EMV, checked-in and swipe controllers
        // instead.
        mSDKUITransactionController = TransactionControllerFactory.create(this, mTransactionSession);
    }

    @Override
    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        Logging.d(LOG_TAG, "onCreate");
    }

    /**
     * With an invalid session initComponents never ran, so there is no controller and the screen
     * finishes. Subclasses return from onCreate when this returns true.
     */
    protected boolean finishIfNoController() {
        if (mSDKUITransactionController != null) {
            return false;
        }
        Logging.d(LOG_TAG, "No transaction controller available. Hence returning from here itself.");
        finish();
        return true;
    }

    @Override
    protected boolean isSessionValid() {
        mTransactionManager = (TransactionManagerImpl) PayPalHereSDK.getTransactionManager();
        // Both the manager and its session must be present; otherwise SDKActivity skips
        // initComponents and the controller stays null.
        return mTransactionManager != null && mTransactionManager.getTransactionSession() != null;
    }

    @Override
    protected void onDestroy() {
        Logging.d(LOG_TAG, "onDestroy");
        // The null check covers screens whose session was invalid and so never got a controller.
        if (mSDKUITransactionController != null) {
            mSDKUITransactionController.unRegisterAllListeners(true);
        }
        super.onDestroy();
    }

    @Override
    public void finishActivity() {
        Logging.v(LOG_TAG, "finishActivity");

        // Even before this activity's onDestroy() can be called, let's unRegisterAllListeners()
        mSDKUITransactionController.unRegisterAllListeners(true);

        // finish current activity
        finish();
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    @Override
    public void sendReceipt() {
        // The receipt screen is started before this one finishes and unregisters the controller's
        // listeners.
        startReceiptActivity();
        finishActivity();
    }

    @Override
    public void startSignatureActivity() {
        Logging.logPaymentFlowStepInfo(SDKCore.getLoggingGUID(), mTransactionSession.getInvoice(), "starting signature Activity");

        final Intent intent = new Intent(this, SignatureActivity.class);
        startActivity(intent);

        // Since the next activity marks the end of the MVC model
        // I can safely destroy all the model and controller when the view is finished
        finishActivity();
    }

    @Override
    public boolean isOnReceiptScreen() {
        // Returned to TransactionControllerFactory.create, which then does not choose the receipts
        // controller.
        return false;
    }

    public void startReceiptActivity() {
        Logging.logPaymentFlowStepInfo(SDKCore.getLoggingGUID(), mTransactionSession.getInvoice(), "starting Receipt Activity");

        final Intent intent = new Intent(this, ReceiptOptionsActivity.class);
        startActivity(intent);
    }
}
