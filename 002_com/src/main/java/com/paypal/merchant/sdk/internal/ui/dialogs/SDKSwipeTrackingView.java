/*
 * Implements every display method of SDKDialogInterface without building any dialog or writing
 * anything to a card reader. Three methods, for processing, amount too low and amount too high,
 * each send one link to the shared TrackingService on every call, so the count of logged events
 * equals the count of calls. isReaderViewAdded reports false, and no listener handed in is ever
 * called back. The only state is the tracking service reference, so calls may arrive in any order.
 */
package com.paypal.merchant.sdk.internal.ui.dialogs;

import android.app.Activity;

import com.paypal.merchant.sdk.CardReaderBatteryListener;
import com.paypal.merchant.sdk.TransactionManager;
import com.paypal.merchant.sdk.domain.PPError;
import com.paypal.merchant.sdk.internal.tracking.TrackingLinks;
import com.paypal.merchant.sdk.internal.tracking.TrackingService;
import com.paypal.merchant.sdk.internal.ui.SDKUITransactionController;
import com.paypal.merchant.sdk.internal.ui.dialogs.SDKUIAlertDialogPresenter.SDKDialogListenerAdapter;
import com.paypal.merchant.sdk.internal.ui.interfaces.SDKDialogInterface;

import java.math.BigDecimal;
import java.util.ArrayList;

/**
 * class SDKSwipeTrackingView
 * Empty implementation of SDKDialogInterface, to only track swipe analytics, while displaying nothing.
 */

public class SDKSwipeTrackingView implements SDKDialogInterface {
    /**
     * Taken from the TrackingService singleton when the view is constructed and reused for every
     * logged link.
     */
    private final TrackingService trackingService = TrackingService.getInstance();

    /**
     * Draws nothing and never calls the listener, so a flow that waits for a button press to
     * continue gets no callback from this view.
     */
    @Override
    public void showTapInsertOrSwipeDialog(Activity activity,
                                           SDKDialogListenerAdapter sdkDialogListenerAdapter) {

    }

    @Override
    public void showInsertOrSwipeDialog(Activity activity,
                                        SDKDialogListenerAdapter sdkDialogListenerAdapter) {

    }

    /**
     * Sends nothing to the card reader; the same holds for every other method here whose name ends
     * in OnReader.
     */
    @Override
    public void showInsertCardDialogOnlyOnReader() {
    }

    /**
     * Has nothing to dismiss, because no method of this class opens a dialog.
     */
    @Override
    public void clearAnyDialog() {
    }

    @Override
    public void showBrokenChipDialog(Activity activity, boolean isSwipeAllowed) {
    }

    @Override
    public void showSwipeNotAllowedDialog(Activity activity, SDKDialogListenerAdapter sdkDialogListenerAdapter) {
    }

    @Override
    public void showPinNeededDialog(Activity activity, BigDecimal amount) {
    }

    @Override
    public void showIncorrectPinDialog(Activity activity, SDKDialogListenerAdapter sdkDialogListenerAdapter) {
    }

    @Override
    public void showPinBlockedDialog(Activity activity) {
    }

    @Override
    public void showPinVerifiedDialog(Activity activity) {
    }

    @Override
    public void showPinLastAttemptDialog(Activity activity) {
    }

    /**
     * No selection list appears, so no application choice is made through this view.
     */
    @Override
    public void showMultiAppSelectionDialog(Activity activity, ArrayList<String> appNames,
                                            SDKUITransactionController transactionController) {
    }

    @Override
    public void showPaymentInitiatingDialog(Activity activity) {
    }

    @Override
    public void showTransactionCancellingDialog(Activity activity) {
    }

    @Override
    public void showTransactionCancelAlertDialog(Activity activity) {
    }

    @Override
    public void showRemoveCardDialog(Activity activity) {
    }

    @Override
    public void showTransactionDeclineAlertDialog(Activity activity) {
    }

    @Override
    public void showSwipeNotAllowedDialogWithCancelOption(Activity activity,
                                                          SDKDialogListenerAdapter sdkDialogListenerAdapter) {
    }

    @Override
    public void showTransactionCompletingAlertDialog(Activity activity) {
    }

    @Override
    public void showTransactionCompleteAlertDialog(Activity activity, BigDecimal amount) {
    }

    @Override
    public void showTransactionFailedAlertDialog(Activity activity) {
    }

    /**
     * A low battery warning is neither shown nor tracked here.
     */
    @Override
    public void showLowBatteryAlertDialog(Activity activity) {
    }

    @Override
    public void showRefundInitiationDialog(Activity activity) {
    }

    @Override
    public void showRefundProcessingDialog(Activity activity) {
    }

    @Override
    public void showRefundSuccessfulDialog(Activity activity, BigDecimal amount) {
    }

    /**
     * Refund outcomes are not logged; this view tracks only payment links.
     */
    @Override
    public void showRefundFailedDialog(Activity activity) {
    }

    @Override
    public void showSwipeCardDialog(Activity activity) {
    }

    @Override
    public void showReceiptOptionsDialogOnReader() {
    }

    @Override
    public void showIdleStateDialogOnReader(int batteryLevel,
                                            CardReaderBatteryListener.CardReaderBatteryEvents batteryStatus) {
    }

    @Override
    public void showWaitingForSignatureDialogOnReader() {
    }


    /**
     * Always false, since this view never attaches anything to the reader.
     */
    @Override
    public boolean isReaderViewAdded() {
        return false;
    }

    /**
     * Logs SwipeProcessing on every call, with no check for a repeat, and then shows nothing.
     */
    @Override
    public void showProcessPaymentDialog(Activity activity) {
        trackingService.logLink(TrackingLinks.Payment.SwipeProcessing);
    }

    @Override
    public void showGenericError(Activity activity, SDKDialogListenerAdapter sdkDialogListenerAdapter) {
    }

    @Override
    public void showNoNetworkConnectionDialog(Activity activity, SDKDialogListenerAdapter sdkDialogListenerAdapter) {
    }

    @Override
    public void showLocationDisabledError(Activity activity, SDKDialogListenerAdapter sdkDialogListenerAdapter) {
    }

    /**
     * Server errors reach this view without being logged; only the processing and amount paths
     * send tracking links.
     */
    @Override
    public void showServerErrorMessage(Activity activity, PPError<TransactionManager.PaymentErrors> thePayPalHereError,
                                       SDKDialogListenerAdapter sdkDialogListenerAdapter) {
    }

    /**
     * Logs SwipeAmountTooLow whether or not an amount was entered and whatever its value, so the
     * event does not tell those cases apart.
     */
    @Override
    public void showAmountTooLowDialog(Activity activity, boolean isAmountEntered, BigDecimal amount, SDKDialogListenerAdapter sdkDialogListenerAdapter) {
        trackingService.logLink(TrackingLinks.Payment.SwipeAmountTooLow);
    }

    /**
     * Logs SwipeAmountTooHigh for any maxAmount; the limit itself is not carried in the link.
     */
    @Override
    public void showAmountTooHighDialog(Activity activity, BigDecimal maxAmount, SDKDialogListenerAdapter sdkDialogListenerAdapter) {
        trackingService.logLink(TrackingLinks.Payment.SwipeAmountTooHigh);
    }

    @Override
    public void showRefundIncorrectCardDialog(Activity activity, SDKDialogListenerAdapter sdkDialogListenerAdapter) {
    }

    /**
     * Retry is neither offered nor logged, whether or not noNetwork is set.
     */
    @Override
    public void showRetryDialog(Activity activity, boolean noNetwork, SDKDialogListenerAdapter sdkDialogListenerAdapter) {
    }

    @Override
    public void showTerminalHardwareErrorDialog() {
    }

    /**
     * A contactless retry produces no prompt and no tracking link.
     */
    @Override
    public void showContactlessTapRetry(Activity activity, boolean tryAnotherCard, SDKDialogListenerAdapter sdkDialogListenerAdapter) {
    }

    @Override
    public void showAmountDialogOnReader() {
    }

    @Override
    public void showContactlessTimeoutMessageOnReader() {
    }

    @Override
    public void showCardReaderBlockedError(Activity activity, SDKDialogListenerAdapter sdkDialogListenerAdapter) {
    }

    /**
     * Fallback to a contact transaction is not announced, and the caller's listener receives no
     * callback.
     */
    @Override
    public void showFallbackToContactTransactionDialog(Activity activity,
                                                       SDKDialogListenerAdapter sdkDialogListenerAdapter) {
    }

    @Override
    public void showSoftwareUpdateDialogOnReader(Activity activity, int noPaymentSDKResourceIdForm) {
    }

    @Override
    public void showReaderNotConnectedDialog(Activity activity, boolean isMessageWithRefund,
                                             SDKDialogListenerAdapter listenerAdapter) {
    }

    @Override
    public void showCardIssuerNotAcceptedDialog(Activity activity, SDKDialogListenerAdapter sdkDialogListenerAdapter) {
    }

    @Override
    public void showFallbackCardInsertDialog(Activity activity,
                                             SDKDialogListenerAdapter sdkDialogListenerAdapter) {
    }

    /**
     * Tip prompts on the reader, like the mobile one below, display nothing.
     */
    @Override
    public void showAddTipDialogOnReader() {
    }

    @Override
    public void showConfirmTipDialogOnReader() {
    }

    /**
     * No tip entry screen appears on the device from this view.
     */
    @Override
    public void showEnterTipDialogOnMobile(Activity activity) {
    }
}
