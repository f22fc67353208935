/*
 * Gives SDKDialogInterface methods defaults that draw nothing, so a subclass such as the reader
 * view overrides only the screens it renders and keeps silent no-ops for the rest. A few defaults
 * only write a debug log line, and isReaderViewAdded reports false. The one working helper,
 * getFormattedText, resolves a string resource through the SDK's global context and fills it with
 * a single value when one is given; the reader view builds every message on it.
 */
package com.paypal.merchant.sdk.internal.ui.dialogs;

import android.app.Activity;
import android.content.Context;

import com.paypal.merchant.sdk.CardReaderBatteryListener;
import com.paypal.merchant.sdk.TransactionManager;
import com.paypal.merchant.sdk.domain.PPError;
import com.paypal.merchant.sdk.internal.SDKCore;
import com.paypal.merchant.sdk.internal.ui.SDKUITransactionController;
import com.paypal.merchant.sdk.internal.ui.interfaces.SDKDialogInterface;
import com.paypal.merchant.sdk.internal.util.Logging;
import com.paypal.merchant.sdk.internal.util.StringUtil;

import java.math.BigDecimal;
import java.util.ArrayList;

public abstract class SDKReaderDialogViewAdapter implements SDKDialogInterface {
    /**
     * Uses the fully qualified class name as its tag, while the reader view's tag is the simple
     * name.
     */
    private static final String LOG_TAG = SDKReaderDialogViewAdapter.class.getName();

    @Override
    public boolean isReaderViewAdded() {
        // Any subclass that does not override this reports false; the reader view keeps this
        // default.
        return false;
    }

    @Override
    public void showPinNeededDialog(Activity activity, BigDecimal amountEntered) {
        // Only logs; the reader view does not override this, so no PIN-needed screen reaches the
        // reader from here.
        Logging.d(LOG_TAG, "Showing the pin needed dialog");
    }

    @Override
    public void showIncorrectPinDialog(Activity activity, SDKUIAlertDialogPresenter.SDKDialogListenerAdapter listenerAdapter) {
    }

    @Override
    public void showPinBlockedDialog(Activity activity) {
    }

    @Override
    public void showPinVerifiedDialog(Activity activity) {
    }

    @Override
    public void showPinLastAttemptDialog(Activity activity) {
        // Only logs, and the reader view keeps this default as well.
        Logging.d(LOG_TAG, "Showing the pin last attempt dialog");
    }

    @Override
    public void showMultiAppSelectionDialog(Activity activity,
                                            ArrayList<String> appList,
                                            SDKUITransactionController transactionController) {
    }

    @Override
    public void showPaymentInitiatingDialog(Activity activity) {
    }

    @Override
    public void showProcessPaymentDialog(Activity activity) {
    }

    @Override
    public void showTransactionCancellingDialog(Activity activity) {
    }

    @Override
    public void showRemoveCardDialog(Activity activity) {
    }

    @Override
    public void showTransactionCancelAlertDialog(Activity activity) {
    }

    @Override
    public void showTransactionDeclineAlertDialog(Activity activity) {
    }

    @Override
    public void showSwipeNotAllowedDialogWithCancelOption(Activity activity, SDKUIAlertDialogPresenter.SDKDialogListenerAdapter listenerAdapter) {
    }

    @Override
    public void showTransactionCompletingAlertDialog(Activity activity) {
    }

    @Override
    public void showTransactionCompleteAlertDialog(Activity activity, BigDecimal totalAmount) {
    }

    @Override
    public void showTransactionFailedAlertDialog(Activity activity) {
    }

    @Override
    public void showLowBatteryAlertDialog(Activity activity) {
        // Only logs; the reader view handles low battery inside showIdleStateDialogOnReader
        // instead.
        Logging.d(LOG_TAG, "showLowBatteryAlertDialog IN");
    }

    @Override
    //region Refund callbacks
    public void showRefundInitiationDialog(Activity activity) {
    }

    @Override
    public void showRefundProcessingDialog(Activity activity) {
    }

    @Override
    public void showRefundSuccessfulDialog(Activity activity, BigDecimal totalAmount) {
    }

    @Override
    public void showRefundFailedDialog(Activity activity) {
    }

    @Override
    public void showRefundIncorrectCardDialog(Activity activity, SDKUIAlertDialogPresenter.SDKDialogListenerAdapter sdkDialogListenerAdapter) {
    }

    @Override
    //endregion

    public void showSwipeCardDialog(Activity activity) {
    }

    @Override
    public void showReceiptOptionsDialogOnReader() {
    }

    @Override
    public void showIdleStateDialogOnReader(int batteryLevel, CardReaderBatteryListener.CardReaderBatteryEvents batteryStatus) {
    }

    @Override
    public void showWaitingForSignatureDialogOnReader() {
    }

    @Override
    public void clearAnyDialog() {
        // Only logs and makes no presenter call; the reader view does not override it, so whatever
        // the reader shows stays until the next display call.
        Logging.d(LOG_TAG, "Clearing any text on the display");
    }

    @Override
    public void showTapInsertOrSwipeDialog(Activity activity, SDKUIAlertDialogPresenter.SDKDialogListenerAdapter listenerAdapter) {
    }

    @Override
    public void showInsertOrSwipeDialog(Activity activity, SDKUIAlertDialogPresenter.SDKDialogListenerAdapter listenerAdapter) {
    }

    @Override
    public void showInsertCardDialogOnlyOnReader() {
    }

    @Override
    public void showBrokenChipDialog(Activity activity, boolean allowSwipe) {
    }

    @Override
    public void showSwipeNotAllowedDialog(Activity activity, SDKUIAlertDialogPresenter.SDKDialogListenerAdapter listenerAdapter) {
    }

    /**
     * Neither this callback nor any error callback down to showTerminalHardwareErrorDialog is
     * overridden in the reader view, so none of them draws anything on the reader.
     */
    @Override
    public void showGenericError(Activity activity, SDKUIAlertDialogPresenter.SDKDialogListenerAdapter sdkErrorButtonsAdapter) {
    }

    @Override
    public void showNoNetworkConnectionDialog(Activity activity, SDKUIAlertDialogPresenter.SDKDialogListenerAdapter sdkErrorButtonsAdapter) {
    }

    @Override
    public void showLocationDisabledError(Activity activity, SDKUIAlertDialogPresenter.SDKDialogListenerAdapter sdkErrorButtonsAdapter) {
    }

    @Override
    public void showServerErrorMessage(Activity activity, PPError<TransactionManager.PaymentErrors> ppError, SDKUIAlertDialogPresenter.SDKDialogListenerAdapter sdkErrorButtonsAdapter) {
    }

    @Override
    public void showRetryDialog(Activity activity, boolean noNetwork, SDKUIAlertDialogPresenter.SDKDialogListenerAdapter sdkErrorButtonsAdapter) {
    }

    @Override
    public void showTerminalHardwareErrorDialog() {
    }

    @Override
    public void showContactlessTapRetry(Activity activity, boolean showTryAnotherCard, SDKUIAlertDialogPresenter.SDKDialogListenerAdapter listenerAdapter) {
    }

    @Override
    public void showAmountDialogOnReader() {
    }

    @Override
    public void showContactlessTimeoutMessageOnReader() {
    }

    @Override
    public void showFallbackToContactTransactionDialog(Activity activity, SDKUIAlertDialogPresenter.SDKDialogListenerAdapter sdkErrorButtonsAdapter) {
    }

    @Override
    public void showSoftwareUpdateDialogOnReader(Activity activity, int stringId) {
    }

    @Override
    public void showAmountTooLowDialog(Activity activity, boolean isAmountEntered, BigDecimal minBigDecAllowedAmount, SDKUIAlertDialogPresenter.SDKDialogListenerAdapter sdkErrorButtonsAdapter) {
    }

    @Override
    public void showAmountTooHighDialog(Activity activity, BigDecimal maxBigDecAllowedAmount, SDKUIAlertDialogPresenter.SDKDialogListenerAdapter sdkErrorButtonsAdapter) {
    }

    /**
     * Reader-blocked and reader-not-connected errors also keep these empty defaults in the reader
     * view.
     */
    @Override
    public void showCardReaderBlockedError(Activity activity, SDKUIAlertDialogPresenter.SDKDialogListenerAdapter sdkErrorButtonsAdapter) {
    }

    @Override
    public void showReaderNotConnectedDialog(Activity activity, boolean isRefund, SDKUIAlertDialogPresenter.SDKDialogListenerAdapter listenerAdapter) {
    }

    @Override
    public void showCardIssuerNotAcceptedDialog(Activity activity, SDKUIAlertDialogPresenter.SDKDialogListenerAdapter sdkErrorButtonsAdapter) {
    }

    @Override
    public void showFallbackCardInsertDialog(Activity activity, SDKUIAlertDialogPresenter.SDKDialogListenerAdapter listenerAdapter) {
    }

    @Override
    public void showAddTipDialogOnReader() {
    }

    @Override
    public void showConfirmTipDialogOnReader() {
    }

    /**
     * Mobile tip entry has no reader counterpart; the reader view overrides only the add-tip and
     * confirm-tip screens.
     */
    @Override
    public void showEnterTipDialogOnMobile(Activity activity) {
    }

    /**
     * Looks up the resource through the Context held by SDKCore; if that context is null,
     * ctx.getString throws NullPointerException.
     */
    protected String getFormattedText(int formatStringId, String value) {
        Context ctx = SDKCore.getContext();
        // When StringUtil.isNotEmpty accepts the value, it fills the resource's format argument;
        // otherwise the resource text comes back unformatted. Example: a resource reading "Total
        // %s" with value "$5.00" gives "Total $5.00", while a value the check rejects leaves
        // "Total %s" as is.
        return StringUtil.isNotEmpty(value) ? String.format(ctx.getString(formatStringId), value) : ctx.getString(formatStringId);
    }
}
