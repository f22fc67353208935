/*
 * Contract for every dialog the SDK transaction UI can ask for, separate from how each one is
 * drawn. Most methods take the host Activity, and many also take an SDKDialogListenerAdapter
 * through which the implementation returns the user's button choice to the caller. A few take no
 * Activity, so the implementation must already hold whatever it needs to render them. Callers
 * depend only on these signatures, so adding a dialog means adding it here and to every
 * implementer.
 */
package com.paypal.merchant.sdk.internal.ui.interfaces;

import android.app.Activity;

import com.paypal.merchant.sdk.CardReaderBatteryListener;
import com.paypal.merchant.sdk.TransactionManager;
import com.paypal.merchant.sdk.domain.PPError;
import com.paypal.merchant.sdk.internal.ui.SDKUITransactionController;
import com.paypal.merchant.sdk.internal.ui.dialogs.SDKUIAlertDialogPresenter;

import java.math.BigDecimal;
import java.util.ArrayList;

public interface SDKDialogInterface {
    boolean isReaderViewAdded();

    /**
     * Takes no arguments, so the implementation has to track which dialog is currently showing in
     * order to dismiss it.
     */
    void clearAnyDialog();

    void showTapInsertOrSwipeDialog(Activity activity, SDKUIAlertDialogPresenter.SDKDialogListenerAdapter dialogListener);

    void showInsertOrSwipeDialog(Activity activity, SDKUIAlertDialogPresenter.SDKDialogListenerAdapter dialogListener);

    void showInsertCardDialogOnlyOnReader();

    void showBrokenChipDialog(Activity activity, boolean isHardStop);

    void showSwipeNotAllowedDialog(Activity activity, SDKUIAlertDialogPresenter.SDKDialogListenerAdapter dialogListener);

    /**
     * The amount is a BigDecimal, so the value shown keeps its exact decimal scale.
     */
    void showPinNeededDialog(Activity activity, BigDecimal amount);

    void showIncorrectPinDialog(Activity activity, SDKUIAlertDialogPresenter.SDKDialogListenerAdapter dialogListener);

    void showPinBlockedDialog(Activity activity);

    void showPinVerifiedDialog(Activity activity);

    void showPinLastAttemptDialog(Activity activity);

    /**
     * Receives the candidate identifiers as a list of strings and, instead of a listener adapter,
     * the SDKUITransactionController given as pushBackToCommandInterface.
     */
    void showMultiAppSelectionDialog(Activity activity, ArrayList<String> aids, SDKUITransactionController pushBackToCommandInterface);

    void showPaymentInitiatingDialog(Activity activity);

    void showProcessPaymentDialog(Activity activity);

    void showTransactionCancellingDialog(Activity activity);

    void showTransactionCancelAlertDialog(Activity activity);

    void showRemoveCardDialog(Activity activity);

    void showTransactionDeclineAlertDialog(Activity activity);

    /**
     * Takes the same parameters as showSwipeNotAllowedDialog, so the caller picks the variant only
     * by choosing the method.
     */
    void showSwipeNotAllowedDialogWithCancelOption(Activity activity, SDKUIAlertDialogPresenter.SDKDialogListenerAdapter dialogListener);

    void showTransactionCompletingAlertDialog(Activity activity);

    void showTransactionCompleteAlertDialog(Activity activity, BigDecimal amount);

    void showTransactionFailedAlertDialog(Activity activity);

    void showLowBatteryAlertDialog(Activity activity);

    void showRefundInitiationDialog(Activity activity);

    void showRefundProcessingDialog(Activity activity);

    void showRefundSuccessfulDialog(Activity activity, BigDecimal amount);

    void showRefundFailedDialog(Activity activity);

    void showSwipeCardDialog(Activity activity);

    void showReceiptOptionsDialogOnReader();

    /**
     * Receives the battery level as a plain int together with the battery event, and no Activity.
     */
    void showIdleStateDialogOnReader(int batteryLevel, CardReaderBatteryListener.CardReaderBatteryEvents event);

    void showWaitingForSignatureDialogOnReader();

    void showGenericError(Activity activity, SDKUIAlertDialogPresenter.SDKDialogListenerAdapter listener);

    void showNoNetworkConnectionDialog(Activity activity, SDKUIAlertDialogPresenter.SDKDialogListenerAdapter dialogListener);

    void showLocationDisabledError(Activity activity, SDKUIAlertDialogPresenter.SDKDialogListenerAdapter dialogListener);

    /**
     * Only errors typed by TransactionManager.PaymentErrors fit this parameter, so other error
     * kinds need a different method.
     */
    void showServerErrorMessage(Activity activity, PPError<TransactionManager.PaymentErrors> ppError, SDKUIAlertDialogPresenter.SDKDialogListenerAdapter dialogListener);

    void showRefundIncorrectCardDialog(Activity activity, SDKUIAlertDialogPresenter.SDKDialogListenerAdapter dialogListener);

    /**
     * Retry, contactless retry, amount-too-low and reader-not-connected take a cancelable flag.
     * Amount-too-high and the other listener-based dialogs take none, so their cancel behaviour is
     * left to the implementation.
     */
    void showRetryDialog(Activity activity, boolean cancelable, SDKUIAlertDialogPresenter.SDKDialogListenerAdapter dialogListener);

    void showTerminalHardwareErrorDialog();

    void showContactlessTapRetry(Activity activity, boolean cancelable, SDKUIAlertDialogPresenter.SDKDialogListenerAdapter dialogListener);

    void showAmountDialogOnReader();

    void showContactlessTimeoutMessageOnReader();

    void showCardReaderBlockedError(Activity activity, SDKUIAlertDialogPresenter.SDKDialogListenerAdapter dialogListener);

    void showFallbackToContactTransactionDialog(Activity activity, SDKUIAlertDialogPresenter.SDKDialogListenerAdapter dialogListener);

    /**
     * Unlike the other reader display methods it takes both an Activity and an int icon.
     */
    void showSoftwareUpdateDialogOnReader(Activity activity, int icon);

    /**
     * The minimum and maximum limits are supplied by the caller, and this contract does not
     * compare them with any transaction amount.
     */
    void showAmountTooLowDialog(Activity activity, boolean cancelable, BigDecimal minimumCCAmount, SDKUIAlertDialogPresenter.SDKDialogListenerAdapter pushBackToCommandInterface);

    void showAmountTooHighDialog(Activity activity, BigDecimal maximumCCAmount, SDKUIAlertDialogPresenter.SDKDialogListenerAdapter pushBackToCommandInterface);

    void showReaderNotConnectedDialog(Activity activity, boolean cancelable, SDKUIAlertDialogPresenter.SDKDialogListenerAdapter pushBackToCommandInterface);

    void showCardIssuerNotAcceptedDialog(Activity activity, SDKUIAlertDialogPresenter.SDKDialogListenerAdapter dialogListener);

    void showFallbackCardInsertDialog(Activity activity, SDKUIAlertDialogPresenter.SDKDialogListenerAdapter pushBackToCommandInterface);

    /**
     * None of the tip methods receive a tip value; they only change what is displayed.
     */
    void showAddTipDialogOnReader();

    void showConfirmTipDialogOnReader();

    void showEnterTipDialogOnMobile(Activity activity);
}
