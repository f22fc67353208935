/*
 * Acts as a dialog interface implementation that shows nothing and only records analytics. Each
 * EMV payment event it handles logs exactly one tracking link, and every other dialog request
 * returns without doing anything. All methods share one tracking service, taken from SDKCore when
 * the instance is built. Activities, amounts, flags and listener adapters passed in are ignored,
 * so no callback ever reaches a listener from this class. It can therefore sit alongside a visible
 * dialog view, and any flow that waits on a listener must be driven by something else.
 */
package com.paypal.merchant.sdk.internal.ui.dialogs;

import android.app.Activity;

import com.paypal.merchant.sdk.CardReaderBatteryListener;
import com.paypal.merchant.sdk.TransactionManager;
import com.paypal.merchant.sdk.domain.PPError;
import com.paypal.merchant.sdk.internal.SDKCore;
import com.paypal.merchant.sdk.internal.tracking.TrackingLinks;
import com.paypal.merchant.sdk.internal.tracking.TrackingService;
import com.paypal.merchant.sdk.internal.ui.SDKUITransactionController;
import com.paypal.merchant.sdk.internal.ui.interfaces.SDKDialogInterface;

import java.math.BigDecimal;
import java.util.ArrayList;

public class SDKEMVTrackingView implements SDKDialogInterface {

    /**
     * Holds the reference obtained at construction, so every logLink call in this instance goes to
     * that same service object even if the core later hands out another.
     */
    private final TrackingService trackingService = SDKCore.getTrackingService();

    @Override
    public void showPinVerifiedDialog(Activity activity) {
        trackingService.logLink(TrackingLinks.Payment.EMVPinOk);
    }

    @Override
    public void showPinNeededDialog(Activity context, BigDecimal transactionAmount) {
        trackingService.logLink(TrackingLinks.Payment.EMVEnterPin);
    }

    @Override
    public void showIncorrectPinDialog(Activity activity, SDKUIAlertDialogPresenter.SDKDialogListenerAdapter dialogListenerAdapter) {
        trackingService.logLink(TrackingLinks.Payment.EMVPinWrong);
    }

    @Override
    public void showPinBlockedDialog(Activity activity) {
        // Pin-blocked, last-attempt and wrong-pin each log their own link, so the three outcomes
        // stay separable in tracking.
        trackingService.logLink(TrackingLinks.Payment.EMVPinBlocked);
    }

    @Override
    public void showProcessPaymentDialog(Activity activity) {
        trackingService.logLink(TrackingLinks.Payment.EMVProcessing);
    }

    @Override
    public void showPinLastAttemptDialog(Activity activity) {
        trackingService.logLink(TrackingLinks.Payment.EMVPinLastAttempt);
    }

    @Override
    public void showTransactionCancelAlertDialog(Activity activity) {
        trackingService.logLink(TrackingLinks.Payment.EMVTransactionCancel);
    }

    @Override
    public void showTransactionDeclineAlertDialog(Activity activity) {
        trackingService.logLink(TrackingLinks.Payment.EMVTransactionDecline);
    }

    @Override
    public void showRemoveCardDialog(Activity activity) {
        trackingService.logLink(TrackingLinks.Payment.EMVRemoveCard);
    }

    @Override
    public void showTransactionFailedAlertDialog(Activity activity) {
        trackingService.logLink(TrackingLinks.Payment.EMVTransactionFailed);
    }

    @Override
    public void showLowBatteryAlertDialog(Activity activity) {
        trackingService.logLink(TrackingLinks.Payment.EMVLowBattery);
    }

    @Override
    public void showRefundProcessingDialog(Activity activity) {
        trackingService.logLink(TrackingLinks.Payment.EMVTransactionRefundProcessing);
    }

    @Override
    public void showRefundSuccessfulDialog(Activity activity, BigDecimal transactionAmount) {
        trackingService.logLink(TrackingLinks.Payment.EMVTransactionRefundSuccess);
    }

    @Override
    public void showRefundFailedDialog(Activity activity) {
        trackingService.logLink(TrackingLinks.Payment.EMVTransactionRefundFailed);
    }

    @Override
    public void showContactlessTapRetry(Activity activity, boolean isSwipeAllowed, SDKUIAlertDialogPresenter.SDKDialogListenerAdapter listener) {
        trackingService.logLink(TrackingLinks.Payment.EMVContactlessTapRetry);
    }

    @Override
    public void showBrokenChipDialog(Activity activity, boolean isSwipeAllowed) {
        trackingService.logLink(TrackingLinks.Payment.EMVBrokenChip);
    }

    @Override
    public void showInsertOrSwipeDialog(Activity activity, SDKUIAlertDialogPresenter.SDKDialogListenerAdapter listener) {
        trackingService.logLink(TrackingLinks.Payment.EMVInsertOrSwipeCard);
    }

    @Override
    public void showTapInsertOrSwipeDialog(Activity activity, SDKUIAlertDialogPresenter.SDKDialogListenerAdapter listener) {
        trackingService.logLink(TrackingLinks.Payment.EMVInsertTapOrSwipeCard);
    }

    @Override
    public void showContactlessTimeoutMessageOnReader() {
        trackingService.logLink(TrackingLinks.Payment.EMVContactlessTimeout);
    }

    @Override
    public void showFallbackToContactTransactionDialog(Activity activity,
                                                       SDKUIAlertDialogPresenter.SDKDialogListenerAdapter sdkDialogListenerAdapter) {
        trackingService.logLink(TrackingLinks.Payment.EMVContactlessFallback);
    }

    @Override
    public void showAmountTooLowDialog(Activity activity,
                                       boolean isTipScreenDisplayed,
                                       BigDecimal minimumAmount,
                                       SDKUIAlertDialogPresenter.SDKDialogListenerAdapter listenerAdapter) {
        trackingService.logLink(TrackingLinks.Payment.EMVAmountTooLow);
    }

    @Override
    public void showAmountTooHighDialog(Activity activity,
                                        BigDecimal maximumAmount,
                                        SDKUIAlertDialogPresenter.SDKDialogListenerAdapter sdkDialogListenerAdapter) {
        trackingService.logLink(TrackingLinks.Payment.EMVAmountTooHigh);
    }

    @Override
    public void showTransactionCompletingAlertDialog(Activity activity) {
        // The completing alert maps to the EMVProcessingDNRCard link, not to a link carrying the
        // method's own name, so reports for this step appear under that link.
        trackingService.logLink(TrackingLinks.Payment.EMVProcessingDNRCard);
    }

    /**
     * This method and every one after it records no tracking link and returns immediately.
     */
    @Override
    public void showSwipeNotAllowedDialog(Activity activity,
                                          SDKUIAlertDialogPresenter.SDKDialogListenerAdapter listener) {

    }

    @Override
    public void showMultiAppSelectionDialog(Activity activity, ArrayList<String> listOfApplications,
                                            SDKUITransactionController transactionController) {

    }

    @Override
    public void showSwipeNotAllowedDialogWithCancelOption(Activity activity,
                                                          SDKUIAlertDialogPresenter.SDKDialogListenerAdapter listener) {

    }

    /**
     * Always false, since this class never adds a reader view.
     */
    @Override
    public boolean isReaderViewAdded() {
        return false;
    }

    /**
     * Nothing to clear, because no dialog is ever shown.
     */
    @Override
    public void clearAnyDialog() {

    }

    @Override
    public void showInsertCardDialogOnlyOnReader() {

    }

    @Override
    public void showReaderNotConnectedDialog(Activity activity, boolean finishCallback,
                                             SDKUIAlertDialogPresenter.SDKDialogListenerAdapter listenerAdapter) {

    }

    /**
     * Unlike refund success, a completed sale logs nothing here.
     */
    @Override
    public void showTransactionCompleteAlertDialog(Activity activity, BigDecimal transactionAmount) {

    }

    @Override
    public void showAddTipDialogOnReader() {

    }

    @Override
    public void showConfirmTipDialogOnReader() {

    }

    @Override
    public void showReceiptOptionsDialogOnReader() {

    }

    @Override
    public void showIdleStateDialogOnReader(int imageId,
                                            CardReaderBatteryListener.CardReaderBatteryEvents cardReaderBatteryEvent) {

    }

    @Override
    public void showWaitingForSignatureDialogOnReader() {

    }

    @Override
    public void showTransactionCancellingDialog(Activity activity) {

    }

    @Override
    public void showRefundInitiationDialog(Activity activity) {

    }

    @Override
    public void showCardIssuerNotAcceptedDialog(Activity activity,
                                                SDKUIAlertDialogPresenter.SDKDialogListenerAdapter sdkDialogListenerAdapter) {

    }

    @Override
    public void showFallbackCardInsertDialog(Activity activity,
                                             SDKUIAlertDialogPresenter.SDKDialogListenerAdapter listenerAdapter) {

    }

    @Override
    public void showSwipeCardDialog(Activity activity) {

    }

    @Override
    public void showGenericError(Activity activity, SDKUIAlertDialogPresenter.SDKDialogListenerAdapter sdkDialogListenerAdapter) {

    }

    @Override
    public void showNoNetworkConnectionDialog(Activity activity, SDKUIAlertDialogPresenter.SDKDialogListenerAdapter sdkDialogListenerAdapter) {

    }

    @Override
    public void showLocationDisabledError(Activity activity, SDKUIAlertDialogPresenter.SDKDialogListenerAdapter sdkDialogListenerAdapter) {

    }

    @Override
    public void showServerErrorMessage(Activity activity,
                                       PPError<TransactionManager.PaymentErrors> ppError,
                                       SDKUIAlertDialogPresenter.SDKDialogListenerAdapter sdkDialogListenerAdapter) {

    }

    @Override
    public void showRefundIncorrectCardDialog(Activity activity,
                                              SDKUIAlertDialogPresenter.SDKDialogListenerAdapter sdkDialogListenerAdapter) {

    }

    @Override
    public void showRetryDialog(Activity activity, boolean isNoNetwork, SDKUIAlertDialogPresenter.SDKDialogListenerAdapter sdkDialogListenerAdapter) {

    }

    @Override
    public void showTerminalHardwareErrorDialog() {

    }

    @Override
    public void showAmountDialogOnReader() {

    }

    @Override
    public void showCardReaderBlockedError(final Activity activity, final SDKUIAlertDialogPresenter.SDKDialogListenerAdapter sdkDialogListenerAdapter) {

    }

    @Override
    public void showPaymentInitiatingDialog(Activity activity) {

    }

    @Override
    public void showEnterTipDialogOnMobile(Activity activity) {

    }

    /**
     * The message resource id is ignored; software update prompts are not tracked.
     */
    @Override
    public void showSoftwareUpdateDialogOnReader(Activity activity, int messageResourceId) {

    }
}
