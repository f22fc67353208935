/*
 * Forwards every dialog request to a list of registered SDKDialogInterface views, so one call can
 * update several presentations at once. Because the manager implements SDKDialogInterface itself,
 * it can be used wherever a single view is expected. Views join through addReaderDialogView, which
 * first replaces an earlier SDKReaderDialogViewAdapter, or through addDialogView, which only
 * appends; removeView drops one view matched by class. Each show or clear method logs, then calls
 * the same method on every view in list order with its arguments unchanged. Besides the list, the
 * only state is msReaderViewAttached, which isReaderViewAdded reads.
 */
package com.paypal.merchant.sdk.internal.ui.dialogs;

import android.app.Activity;

import com.paypal.merchant.sdk.CardReaderBatteryListener;
import com.paypal.merchant.sdk.TransactionManager;
import com.paypal.merchant.sdk.domain.PPError;
import com.paypal.merchant.sdk.internal.ui.SDKUITransactionController;
import com.paypal.merchant.sdk.internal.ui.interfaces.SDKDialogInterface;
import com.paypal.merchant.sdk.internal.util.Logging;

import java.math.BigDecimal;
import java.util.ArrayList;

/**
 * Dialog Manager class for SDK.
 */
public class SDKDialogManager implements SDKDialogInterface{

    private static final String LOG_TAG = SDKDialogManager.class.getSimpleName();

    /**
     * Registered views in insertion order. Every forwarding loop walks this list front to back, so
     * registration order decides which view is told first. With an empty list, every show call
     * only logs.
     */
    ArrayList<SDKDialogInterface> mDialogViews;

    /**
     * Set by addReaderDialogView and cleared whenever removeView finds a match. addDialogView
     * never touches it, so views appended that way do not count as a reader view.
     */
    boolean msReaderViewAttached = false;

    public SDKDialogManager() {
        // Starts empty, so no dialog reaches any view until one of the add methods has run.
        mDialogViews = new ArrayList<SDKDialogInterface>();
    }

    /**
     * Replaces the first SDKReaderDialogViewAdapter already registered, so repeated calls do not
     * stack reader views. Example: with [A (adapter), B] registered, adding C gives [B, C],
     * because the old adapter is removed and the new one is appended at the end. A null argument
     * returns without changing the list or the flag.
     */
    public void addReaderDialogView(SDKReaderDialogViewAdapter sdkReaderDialogView) {
        if(sdkReaderDialogView == null) {
            return;
        }

        // Remove the Old View
        for(SDKDialogInterface s: mDialogViews) {
            if(s instanceof  SDKReaderDialogViewAdapter) {
                mDialogViews.remove(s);
                // The loop must stop right after remove, because continuing a for-each over an
                // ArrayList after removing from it throws ConcurrentModificationException.
                break;
            }
        }

        mDialogViews.add(sdkReaderDialogView);
        msReaderViewAttached = true;
    }

    /**
     * Removes only the first view that is an instance of viewClass, subclasses included, even if
     * several match. When nothing matches, neither the list nor the flag changes.
     */
    private void removeView(Class<?> viewClass) {
        for(SDKDialogInterface s: mDialogViews) {
            if(viewClass.isInstance(s)) {
                mDialogViews.remove(s);
                msReaderViewAttached = false;
                break;
            }
        }
    }

    public void removeSoftwareUpdateReaderDialogView() {
        removeView(SDKReaderWithPendingSWUpdateDialogView.class);
    }

    public void removeReaderDialogView() {
        // The match uses isInstance, so a registered view of SDKReaderDialogView or of any
        // subclass of it is removed.
        removeView(SDKReaderDialogView.class);
    }

    /**
     * Appends without replacing anything, so adding the same view twice makes it receive every
     * call twice. The argument must not be null, because each forwarding loop calls a method on
     * every element.
     */
    public void addDialogView(SDKDialogInterface sdkReaderWithPendingSWUpdateDialogView) {
        mDialogViews.add(sdkReaderWithPendingSWUpdateDialogView);
    }

    @Override
    public void showInsertOrSwipeDialog(Activity activity, SDKUIAlertDialogPresenter.SDKDialogListenerAdapter listener) {
        Logging.d(LOG_TAG,"Showing Insert Card Dialog");

        // If a view throws, the loop ends and the later views in the list are not called; the same
        // holds for every forwarding method below.
        for(SDKDialogInterface sdkDialogInterface : mDialogViews) {
            sdkDialogInterface.showInsertOrSwipeDialog(activity, listener);
        }
    }

    @Override
    public void showInsertCardDialogOnlyOnReader() {
        Logging.d(LOG_TAG,"Showing Insert Card Dialog Only On Reader");

        for(SDKDialogInterface sdkDialogInterface : mDialogViews) {
            sdkDialogInterface.showInsertCardDialogOnlyOnReader();
        }
    }

    @Override
    public void showSwipeCardDialog(Activity activity) {
        Logging.d(LOG_TAG, "showSwipeCardDialog");

        for(SDKDialogInterface sdkDialogInterface : mDialogViews) {
            sdkDialogInterface.showSwipeCardDialog(activity);
        }
    }

    @Override
    public void showReceiptOptionsDialogOnReader() {
        Logging.d(LOG_TAG, "showReceiptOptionsDialogOnReader");

        for(SDKDialogInterface sdkDialogInterface : mDialogViews) {
            sdkDialogInterface.showReceiptOptionsDialogOnReader();
        }

    }

    @Override
    public void showIdleStateDialogOnReader(int batteryLevel, CardReaderBatteryListener.CardReaderBatteryEvents batteryLowEvent) {
        Logging.d(LOG_TAG, "showIdleStateDialogOnReader");

        for(SDKDialogInterface sdkDialogInterface : mDialogViews) {
            sdkDialogInterface.showIdleStateDialogOnReader(batteryLevel, batteryLowEvent);
        }
    }

    @Override
    public void showPaymentInitiatingDialog(Activity activity) {
        Logging.d(LOG_TAG, "Showing the payment initiation dialog");

        for(SDKDialogInterface sdkDialogInterface : mDialogViews) {
            sdkDialogInterface.showPaymentInitiatingDialog(activity);
        }
    }

    @Override
    public void showPinNeededDialog(Activity activity, BigDecimal amount) {
        Logging.d(LOG_TAG, "Showing the pin needed dialog");

        for(SDKDialogInterface sdkDialogInterface : mDialogViews) {
            sdkDialogInterface.showPinNeededDialog(activity, amount);
        }
    }

    @Override
    public void showIncorrectPinDialog(Activity activity, SDKUIAlertDialogPresenter.SDKDialogListenerAdapter adapter) {
        Logging.d(LOG_TAG, "Showing the incorrect pin dialog");

        for(SDKDialogInterface sdkDialogInterface : mDialogViews) {
            sdkDialogInterface.showIncorrectPinDialog(activity, adapter);
        }
    }

    @Override
    public void showPinLastAttemptDialog(Activity activity) {
        Logging.d(LOG_TAG, "Showing the pin last attempt dialog");

        for(SDKDialogInterface sdkDialogInterface : mDialogViews) {
            sdkDialogInterface.showPinLastAttemptDialog(activity);
        }
    }

    @Override
    public void showPinBlockedDialog(Activity activity) {
        Logging.d(LOG_TAG, "Showing the pin blocked dialog");

        for(SDKDialogInterface sdkDialogInterface : mDialogViews) {
            sdkDialogInterface.showPinBlockedDialog(activity);
        }
    }

    @Override
    public void showPinVerifiedDialog(Activity activity) {
        Logging.d(LOG_TAG, "Showing the pin verified dialog");

        for(SDKDialogInterface sdkDialogInterface : mDialogViews) {
            sdkDialogInterface.showPinVerifiedDialog(activity);
        }
    }

    @Override
    public void showTransactionCancellingDialog(Activity activity) {
        Logging.d(LOG_TAG, "Showing the transaction cancelled dialog");

        for(SDKDialogInterface sdkDialogInterface : mDialogViews) {
            sdkDialogInterface.showTransactionCancellingDialog(activity);
        }
    }

    @Override
    public void showBrokenChipDialog(Activity activity, boolean iccFallbackToSwipeAllowed) {
        Logging.d(LOG_TAG, "Showing the broken chip dialog allowFallback: " + iccFallbackToSwipeAllowed);

        for(SDKDialogInterface sdkDialogInterface : mDialogViews) {
            sdkDialogInterface.showBrokenChipDialog(activity, iccFallbackToSwipeAllowed);
        }
    }

    @Override
    public void showSwipeNotAllowedDialog(Activity activity, SDKUIAlertDialogPresenter.SDKDialogListenerAdapter listener) {
        Logging.d(LOG_TAG, "Showing the swipe not allowed dialog");

        for(SDKDialogInterface sdkDialogInterface : mDialogViews) {
            sdkDialogInterface.showSwipeNotAllowedDialog(activity, listener);
        }
    }

    @Override
    public void showSwipeNotAllowedDialogWithCancelOption(Activity activity, SDKUIAlertDialogPresenter.SDKDialogListenerAdapter listener) {
        Logging.d(LOG_TAG, "Showing the swipe not allowed dialog");

        for(SDKDialogInterface sdkDialogInterface : mDialogViews) {
            sdkDialogInterface.showSwipeNotAllowedDialogWithCancelOption(activity, listener);
        }
    }

    @Override
    public void showTransactionCompletingAlertDialog(Activity activity) {
        Logging.d(LOG_TAG, "showTransactionCompletingAlertDialog IN");

        for(SDKDialogInterface sdkDialogInterface : mDialogViews) {
            sdkDialogInterface.showTransactionCompletingAlertDialog(activity);
        }
    }

    @Override
    public void showTransactionCompleteAlertDialog(Activity activity, BigDecimal tipAmount) {
        Logging.d(LOG_TAG, "showTransactionCompleteAlertDialog IN");

        for(SDKDialogInterface sdkDialogInterface : mDialogViews) {
            sdkDialogInterface.showTransactionCompleteAlertDialog(activity, tipAmount);
        }
    }

    @Override
    public void showTransactionFailedAlertDialog(Activity activity) {
        Logging.d(LOG_TAG, "showTransactionCompleteAlertDialog IN");

        for(SDKDialogInterface sdkDialogInterface : mDialogViews) {
            sdkDialogInterface.showTransactionFailedAlertDialog(activity);
        }
    }

    @Override
    public void showLowBatteryAlertDialog(Activity activity) {
        Logging.d(LOG_TAG, "showTransactionCompleteAlertDialog IN");

        for(SDKDialogInterface sdkDialogInterface : mDialogViews) {
            sdkDialogInterface.showLowBatteryAlertDialog(activity);
        }
    }

    @Override
    public void showTransactionCancelAlertDialog(Activity activity) {
        Logging.d(LOG_TAG, "showTransactionCancelAlertDialog");

        for(SDKDialogInterface sdkDialogInterface : mDialogViews) {
            sdkDialogInterface.showTransactionCancelAlertDialog(activity);
        }
    }

    @Override
    public void showRemoveCardDialog(Activity activity) {
        Logging.d(LOG_TAG, "showRemoveCardDialog");

        for(SDKDialogInterface sdkDialogInterface : mDialogViews) {
            sdkDialogInterface.showRemoveCardDialog(activity);
        }
    }

    @Override
    public void showTransactionDeclineAlertDialog(Activity activity) {
        Logging.d(LOG_TAG, "showTransactionDeclineAlertDialog");

        for(SDKDialogInterface sdkDialogInterface : mDialogViews) {
            sdkDialogInterface.showTransactionDeclineAlertDialog(activity);
        }
    }

    @Override
    public void showMultiAppSelectionDialog(Activity activity, ArrayList<String> applicationLabelList, SDKUITransactionController transactionController) {
        Logging.d(LOG_TAG, "Showing the select application decision dialog");

        for(SDKDialogInterface sdkDialogInterface : mDialogViews) {
            sdkDialogInterface.showMultiAppSelectionDialog(activity, applicationLabelList, transactionController);
        }
    }

    @Override
    public boolean isReaderViewAdded() {
        return msReaderViewAttached;
    }

    @Override
    public void clearAnyDialog() {
        Logging.d(LOG_TAG, "clearAnyDialog");

        for(SDKDialogInterface sdkDialogInterface : mDialogViews) {
            sdkDialogInterface.clearAnyDialog();
        }
    }

    @Override
    public void showTapInsertOrSwipeDialog(Activity activity, SDKUIAlertDialogPresenter.SDKDialogListenerAdapter listener) {
        Logging.d(LOG_TAG, "showTapInsertOrSwipeDialog");

        for(SDKDialogInterface sdkDialogInterface : mDialogViews) {
            sdkDialogInterface.showTapInsertOrSwipeDialog(activity, listener);
        }
    }

    @Override
    public void showRefundInitiationDialog(Activity activity) {
        Logging.d(LOG_TAG, "showing refund initiation dialog");

        for(SDKDialogInterface sdkDialogInterface : mDialogViews) {
            sdkDialogInterface.showRefundInitiationDialog(activity);
        }
    }

    @Override
    public void showRefundProcessingDialog(Activity activity) {
        Logging.d(LOG_TAG, "showing refund processing dialog");

        for(SDKDialogInterface sdkDialogInterface : mDialogViews) {
            sdkDialogInterface.showRefundProcessingDialog(activity);
        }
    }

    @Override
    public void showRefundSuccessfulDialog(Activity activity, BigDecimal amount) {
        Logging.d(LOG_TAG, "showing refund successful dialog");

        for(SDKDialogInterface sdkDialogInterface : mDialogViews) {
            sdkDialogInterface.showRefundSuccessfulDialog(activity, amount);
        }
    }

    @Override
    public void showRefundFailedDialog(Activity activity) {
        Logging.d(LOG_TAG, "showing refund failed dialog");

        for(SDKDialogInterface sdkDialogInterface : mDialogViews) {
            sdkDialogInterface.showRefundFailedDialog(activity);
        }
    }

    @Override
    public void showProcessPaymentDialog(Activity activity) {
        Logging.d(LOG_TAG, "showProcessPaymentDialog");

        for(SDKDialogInterface sdkDialogInterface : mDialogViews) {
            sdkDialogInterface.showProcessPaymentDialog(activity);
        }
    }

    @Override
    public void showWaitingForSignatureDialogOnReader() {
        Logging.d(LOG_TAG, "showWaitingForSignatureDialogOnReader");

        for (SDKDialogInterface sdkDialogInterface : mDialogViews) {
            sdkDialogInterface.showWaitingForSignatureDialogOnReader();
        }
    }

    @Override
    public void showGenericError(Activity activity, SDKUIAlertDialogPresenter.SDKDialogListenerAdapter sdkDialogListenerAdapter) {
        Logging.d(LOG_TAG, "showGenericError");

        for (SDKDialogInterface sdkDialogInterface : mDialogViews) {
            sdkDialogInterface.showGenericError(activity, sdkDialogListenerAdapter);
        }
    }

    @Override
    public void showNoNetworkConnectionDialog(Activity activity, SDKUIAlertDialogPresenter.SDKDialogListenerAdapter sdkDialogListenerAdapter) {
        Logging.d(LOG_TAG, "showNoNetworkConnectionDialog");

        for (SDKDialogInterface sdkDialogInterface : mDialogViews) {
            sdkDialogInterface.showNoNetworkConnectionDialog(activity, sdkDialogListenerAdapter);
        }
    }

    @Override
    public void showLocationDisabledError(Activity activity, SDKUIAlertDialogPresenter.SDKDialogListenerAdapter sdkDialogListenerAdapter) {
        Logging.d(LOG_TAG, "showLocationDisabledError");

        for (SDKDialogInterface sdkDialogInterface : mDialogViews) {
            sdkDialogInterface.showLocationDisabledError(activity, sdkDialogListenerAdapter);
        }
    }

    @Override
    public void showServerErrorMessage(Activity activity, PPError<TransactionManager.PaymentErrors> errors, SDKUIAlertDialogPresenter.SDKDialogListenerAdapter sdkDialogListenerAdapter) {
        Logging.d(LOG_TAG, "showServerErrorMessage");

        for (SDKDialogInterface sdkDialogInterface : mDialogViews) {
            sdkDialogInterface.showServerErrorMessage(activity, errors, sdkDialogListenerAdapter);
        }
    }

    @Override
    public void showRefundIncorrectCardDialog(Activity activity, SDKUIAlertDialogPresenter.SDKDialogListenerAdapter sdkDialogListenerAdapter) {
        Logging.d(LOG_TAG, "showRefundIncorrectCardDialog");

        for (SDKDialogInterface sdkDialogInterface : mDialogViews) {
            sdkDialogInterface.showRefundIncorrectCardDialog(activity, sdkDialogListenerAdapter);
        }
    }

    @Override
    public void showRetryDialog(Activity activity, boolean isReaderConnected, SDKUIAlertDialogPresenter.SDKDialogListenerAdapter sdkDialogListenerAdapter) {
        Logging.d(LOG_TAG, "showRetryDialog");

        for (SDKDialogInterface sdkDialogInterface : mDialogViews) {
            sdkDialogInterface.showRetryDialog(activity, isReaderConnected, sdkDialogListenerAdapter);
        }
    }

    @Override
    public void showTerminalHardwareErrorDialog() {
        Logging.d(LOG_TAG, "showTerminalHardwareErrorDialog");

        for (SDKDialogInterface sdkDialogInterface : mDialogViews) {
            sdkDialogInterface.showTerminalHardwareErrorDialog();
        }
    }

    @Override
    public void showContactlessTapRetry(Activity activity, boolean is2NDTapMsg, SDKUIAlertDialogPresenter.SDKDialogListenerAdapter sdkDialogListenerAdapter) {
        Logging.d(LOG_TAG, "showContactlessTapRetry");

        for (SDKDialogInterface sdkDialogInterface : mDialogViews) {
            sdkDialogInterface.showContactlessTapRetry(activity, is2NDTapMsg, sdkDialogListenerAdapter);
        }
    }

    @Override
    public void showCardReaderBlockedError(Activity activity, SDKUIAlertDialogPresenter.SDKDialogListenerAdapter sdkDialogListenerAdapter) {
        Logging.d(LOG_TAG, "showCardReaderBlocked");

        for (SDKDialogInterface sdkDialogInterface : mDialogViews) {
            sdkDialogInterface.showCardReaderBlockedError(activity, sdkDialogListenerAdapter);
        }
    }

    @Override
    public void showAmountDialogOnReader() {
        Logging.d(LOG_TAG, "showAmountDialogOnReader");

        for (SDKDialogInterface sdkDialogInterface : mDialogViews) {
            sdkDialogInterface.showAmountDialogOnReader();
        }
    }

    @Override
    public void showContactlessTimeoutMessageOnReader() {
        Logging.d(LOG_TAG, "showAmountDialogOnReader");

        for (SDKDialogInterface sdkDialogInterface : mDialogViews) {
            sdkDialogInterface.showContactlessTimeoutMessageOnReader();
        }
    }

    @Override
    public void showFallbackToContactTransactionDialog(final Activity activity, SDKUIAlertDialogPresenter.SDKDialogListenerAdapter sdkDialogListenerAdapter) {
        Logging.d(LOG_TAG, "showFallbackToContactTransactionDialog");

        for (SDKDialogInterface sdkDialogInterface : mDialogViews) {
            sdkDialogInterface.showFallbackToContactTransactionDialog(activity, sdkDialogListenerAdapter);
        }

    }

    @Override
    public void showSoftwareUpdateDialogOnReader(Activity currentActivity, int currentScreen) {
        Logging.d(LOG_TAG, "showSoftwareUpdateDialogOnReader");

        for (SDKDialogInterface sdkDialogInterface : mDialogViews) {
            sdkDialogInterface.showSoftwareUpdateDialogOnReader(currentActivity, currentScreen);
        }
    }

    @Override
    public void showAmountTooLowDialog(final Activity activity, boolean initialSplash, BigDecimal minimumAllowedAmount, SDKUIAlertDialogPresenter.SDKDialogListenerAdapter sdkDialogListenerAdapter) {
        Logging.d(LOG_TAG, "showAmountTooLowDialog");

        for (SDKDialogInterface sdkDialogInterface : mDialogViews) {
            sdkDialogInterface.showAmountTooLowDialog(activity, initialSplash, minimumAllowedAmount, sdkDialogListenerAdapter);
        }
    }

    @Override
    public void showAmountTooHighDialog(Activity activity, BigDecimal maximumAllowedAmount, SDKUIAlertDialogPresenter.SDKDialogListenerAdapter sdkDialogListenerAdapter) {
        Logging.d(LOG_TAG, "showAmountTooLowDialog");

        for (SDKDialogInterface sdkDialogInterface : mDialogViews) {
            sdkDialogInterface.showAmountTooHighDialog(activity, maximumAllowedAmount, sdkDialogListenerAdapter);
        }
    }

    @Override
    public void showReaderNotConnectedDialog(Activity activity, boolean initialSplash, SDKUIAlertDialogPresenter.SDKDialogListenerAdapter sdkDialogListenerAdapter) {
        // Logs at verbose level through Logging.v, whereas the other forwarding methods here log
        // through Logging.d.
        Logging.v(LOG_TAG, "showReaderNotConnectedDialog");

        for (SDKDialogInterface sdkDialogInterface : mDialogViews) {
            sdkDialogInterface.showReaderNotConnectedDialog(activity, initialSplash, sdkDialogListenerAdapter);
        }
    }

    @Override
    public void showCardIssuerNotAcceptedDialog(Activity activity, SDKUIAlertDialogPresenter.SDKDialogListenerAdapter sdkDialogListenerAdapter) {
        Logging.d(LOG_TAG, "showCardIssuerNotAcceptedDialog");

        for (SDKDialogInterface sdkDialogInterface : mDialogViews) {
            sdkDialogInterface.showCardIssuerNotAcceptedDialog(activity, sdkDialogListenerAdapter);
        }
    }

    @Override
    public void showFallbackCardInsertDialog(Activity activity, SDKUIAlertDialogPresenter.SDKDialogListenerAdapter listener) {
        Logging.d(LOG_TAG, "showFallbackCardInsertDialog");

        for(SDKDialogInterface sdkDialogInterface : mDialogViews) {
            sdkDialogInterface.showFallbackCardInsertDialog(activity, listener);
        }
    }

    @Override
    public void showAddTipDialogOnReader() {
        Logging.d(LOG_TAG, "showAddTipDialogOnReader");

        for(SDKDialogInterface sdkDialogInterface : mDialogViews) {
            sdkDialogInterface.showAddTipDialogOnReader();
        }
    }

    @Override
    public void showConfirmTipDialogOnReader() {
        Logging.d(LOG_TAG, "showConfirmTipDialogOnReader");

        for(SDKDialogInterface sdkDialogInterface : mDialogViews) {
            sdkDialogInterface.showConfirmTipDialogOnReader();
        }
    }

    @Override
    public void showEnterTipDialogOnMobile(Activity activity) {
        Logging.d(LOG_TAG, "showEnterTipDialogOnMobile");

        for(SDKDialogInterface sdkDialogInterface : mDialogViews) {
            sdkDialogInterface.showEnterTipDialogOnMobile(activity);
        }
    }
}
