/*
 * Turns each transaction step reported through SDKDialogInterface into text, a bitmap name, or
 * both, and sends it to the card reader's own display through the shared SDKReaderDialogPresenter.
 * Most methods ignore their Activity and listener arguments. They pick a string resource id,
 * sometimes fill it with the session's formatted amount, and pass it to one of the private display
 * helpers. The choice between wording variants reads flags from the TransactionSession captured in
 * the constructor: whether a card is inserted, whether this is a refund or a fallback swipe, and
 * the outcome flags. All strings are built by the parent's getFormattedText(int, String), which
 * looks them up through the SDK context.
 */
package com.paypal.merchant.sdk.internal.ui.dialogs;

import android.app.Activity;

import com.paypal.merchant.sdk.CardReaderBatteryListener;
import com.paypal.merchant.sdk.PayPalHereSDK;
import com.paypal.merchant.sdk.R;
import com.paypal.merchant.sdk.TransactionSession;
import com.paypal.merchant.sdk.internal.DisplayMediaCoOrdinates;
import com.paypal.merchant.sdk.internal.TransactionManagerImpl;
import com.paypal.merchant.sdk.internal.ui.SDKUITransactionController;
import com.paypal.merchant.sdk.internal.util.Logging;
import com.paypal.merchant.sdk.internal.util.MerchantUtil;

import java.math.BigDecimal;
import java.util.ArrayList;

/**
 * This class is a View responsible for the Card Reader screen.
 * Text and images shown on the reader are determined by this class
 * and passed on to SDKReaderDialogPresenter.
 */
public class SDKReaderDialogView extends SDKReaderDialogViewAdapter {

    private static final String LOG_TAG = SDKReaderDialogView.class.getSimpleName();
    /**
     * Presenter singleton that drives the reader screen; every display helper below forwards to
     * it.
     */
    private SDKReaderDialogPresenter mReaderPresenter;
    /**
     * Source of every wording choice; it is assigned only in the constructor, so all later lookups
     * use the session that existed when this view was built.
     */
    private TransactionSession mTransactionSession;

    public SDKReaderDialogView()
    {
        mReaderPresenter = SDKReaderDialogPresenter.getInstance();
        // The cast expects the SDK's transaction manager to be a TransactionManagerImpl; any other
        // implementation makes construction throw ClassCastException.
        mTransactionSession = ((TransactionManagerImpl) PayPalHereSDK.getTransactionManager()).getTransactionSession();
    }

    @Override
    public void showInsertOrSwipeDialog(Activity activity, SDKUIAlertDialogPresenter.SDKDialogListenerAdapter adapter) {
        Logging.d(LOG_TAG, "Showing Insert Card Dialog");

        // In fallback-swipe mode only Swipe.bmp is shown beside the total; otherwise the combined
        // insertswipe.bmp image is used.
        if (mTransactionSession.isFallbackSwipe()) {
            displayMedia(getFormattedInvoiceTotal(), "Swipe.bmp");
        } else {
            displayMedia(getFormattedInvoiceTotal(), "insertswipe.bmp");
        }
    }

    @Override
    public void showInsertCardDialogOnlyOnReader() {
        Logging.d(LOG_TAG, "showing Insert Card Dialog Only On Reader");
        // Passing nulls works because showInsertOrSwipeDialog never reads its Activity or adapter
        // arguments.
        showInsertOrSwipeDialog(null, null);
    }

    @Override
    public void showSwipeCardDialog(Activity activity) {
        // Shows the card-insert title string with no amount filled in.
        displayText(getFormattedText(R.string.sdk_dlg_title_card_insert));
    }

    @Override
    public void showPaymentInitiatingDialog(Activity activity) {
        Logging.d(LOG_TAG, "Showing the payment initiation dialog");
        // The string id depends on whether a card is inserted (see
        // getStringIdForInitiatingPayment), and its format argument is the formatted invoice
        // total.
        displayText(getFormattedText(getStringIdForInitiatingPayment(), getFormattedInvoiceTotal()));
    }

    @Override
    public void showIncorrectPinDialog(Activity activity, SDKUIAlertDialogPresenter.SDKDialogListenerAdapter listenerAdapter) {
        Logging.d(LOG_TAG, "Showing the incorrect pin dialog");
        displayText(getFormattedText(R.string.sdk_reader_wrong_online_pin));
    }

    @Override
    public void showPinBlockedDialog(Activity activity) {
        Logging.d(LOG_TAG, "Showing the pin blocked dialog");
        // A blocked PIN shows the same declined wording and amount as
        // showTransactionDeclineAlertDialog.
        displayText(getFormattedText(getTransactionDeclinedTextId(), getFormattedInvoiceTotal()));
    }

    @Override
    public void showPinVerifiedDialog(Activity activity) {
        Logging.d(LOG_TAG, "Showing the pin verified dialog");
        displayText(getFormattedText(R.string.sdk_reader_payment_pin_ok));
    }

    @Override
    public void showTransactionCancellingDialog(Activity activity) {
        Logging.d(LOG_TAG, "Showing the transaction cancelled dialog");
        displayText(getFormattedText(R.string.sdk_reader_cancelling_payment));
    }

    @Override
    public void showBrokenChipDialog(Activity activity, boolean allowFallback) {
        Logging.d(LOG_TAG, "Showing the broken chip dialog allowFallback: " + allowFallback);

        // allowFallback true shows only the swipe image; false keeps the insert-or-swipe image,
        // matching the two branches of showInsertOrSwipeDialog.
        if (allowFallback) {
            displayMedia(getFormattedInvoiceTotal(), "Swipe.bmp");
        } else {
            displayMedia(getFormattedInvoiceTotal(), "insertswipe.bmp");
        }
    }

    @Override
    public void showSwipeNotAllowedDialog(Activity activity, SDKUIAlertDialogPresenter.SDKDialogListenerAdapter adapter) {
        Logging.d(LOG_TAG, "Showing the swipe not allowed dialog");
        // This and the cancel-option variant below render the same Insert.bmp with the total; they
        // differ only in arguments this view does not read.
        displayMedia(getFormattedInvoiceTotal(), "Insert.bmp");
    }

    @Override
    public void showSwipeNotAllowedDialogWithCancelOption(Activity activity, SDKUIAlertDialogPresenter.SDKDialogListenerAdapter adapter) {
        Logging.d(LOG_TAG, "Showing the swipe not allowed dialog");
        displayMedia(getFormattedInvoiceTotal(),  "Insert.bmp");
    }

    @Override
    public void showTransactionCompletingAlertDialog(Activity activity) {
        Logging.d(LOG_TAG, "showTransactionCompletingAlertDialog IN");
        displayText(getFormattedText(getStringIdForCompletingPayment()));
    }

    @Override
    public void showTransactionCompleteAlertDialog(Activity activity, BigDecimal totalAmount) {
        Logging.d(LOG_TAG, "[EMV] transactionComplete success");
        // The amount shown is read from the session through getFormattedInvoiceTotal.
        displayText(getFormattedText(R.string.sdk_reader_payment_remove_card, getFormattedInvoiceTotal()));
    }

    @Override
    public void showTransactionFailedAlertDialog(Activity activity) {
        Logging.d(LOG_TAG, "showTransactionCompleteAlertDialog IN");
        displayText(getFormattedText(R.string.sdk_dlg_title_trxn_failure));
    }

    @Override
    public void showTransactionCancelAlertDialog(Activity activity) {
        Logging.d(LOG_TAG, "[EMV] transactionComplete canceled");
        displayText(getFormattedText(getTransactionCancelledTextId(), getFormattedInvoiceTotal()));
    }

    @Override
    public void showRemoveCardDialog(Activity activity) {
        Logging.d(LOG_TAG, "showTransactionCompleteAlertDialog IN");
        displayText(getFormattedText(R.string.sdk_dlg_msg_card_remove));
    }

    @Override
    public void showTransactionDeclineAlertDialog(Activity activity) {
        Logging.d(LOG_TAG, "[EMV] transactionComplete declined");
        displayText(getFormattedText(getTransactionDeclinedTextId(), getFormattedInvoiceTotal()));
    }

    @Override
    public void showMultiAppSelectionDialog(Activity activity,
                                            ArrayList<String> appList,
                                            SDKUITransactionController transactionController) {
        Logging.d(LOG_TAG, "Showing the select application decision dialog");
        // Only a prompt string appears on the reader; none of the names in appList are rendered
        // here.
        displayText(getFormattedText(R.string.sdk_dlg_title_trxn_choose_from_multi_app));
    }

    @Override
    public void showTapInsertOrSwipeDialog(Activity activity, SDKUIAlertDialogPresenter.SDKDialogListenerAdapter adapter) {
        Logging.d(LOG_TAG, "showTapInsertOrSwipeDialog");
        // Shows the contactless logo bitmap alone, with no text, so no amount appears on this
        // screen.
        displayImage("ctls-logo.bmp");
    }

    @Override
    public void showRefundInitiationDialog(Activity activity) {
        Logging.d(LOG_TAG, "showing refund initiation dialog");
        // Refunds reuse the payment-initiating wording and amount, including its card-inserted
        // variant.
        displayText(getFormattedText(getStringIdForInitiatingPayment(), getFormattedInvoiceTotal()));
    }

    @Override
    public void showRefundProcessingDialog(Activity activity) {
        Logging.d(LOG_TAG, "showing refund processing dialog");
        displayText(getFormattedText(getStringIdForProcessingPayment()));
    }

    @Override
    public void showRefundSuccessfulDialog(Activity activity, BigDecimal totalAmount) {
        Logging.d(LOG_TAG, "showing refund successful dialog");
        displayText(getFormattedText(R.string.sdk_reader_refund_remove_card, getFormattedInvoiceTotal()));
    }

    @Override
    public void showRefundFailedDialog(Activity activity) {
        Logging.d(LOG_TAG, "showing refund failed dialog");
        displayText(getFormattedText(R.string.sdk_reader_refund_cancelled, getFormattedInvoiceTotal()));
    }

    @Override
    public void showRefundIncorrectCardDialog(Activity activity, SDKUIAlertDialogPresenter.SDKDialogListenerAdapter sdkDialogListenerAdapter) {
        Logging.d(LOG_TAG, "showRefundIncorrectCardDialog");
        displayText(getFormattedText(R.string.sdk_dlg_title_refund_incorrect_card));
    }

    @Override
    public void showProcessPaymentDialog(Activity activity) {
        Logging.d(LOG_TAG, "showProcessPaymentDialog");
        displayText(getFormattedText(getStringIdForProcessingPayment()));
    }

    @Override
    public void showReceiptOptionsDialogOnReader() {
        Logging.d(LOG_TAG, "showReceiptOptionsDialog");
        int transactionCompleteText = -1;

        // show refund specific strings
        String formattedText = "";
        // Refunds are checked first, so the payment outcome flags below are never consulted for a
        // refund; a refund shows the complete text on success and the cancelled text otherwise.
        if (mTransactionSession.isRefund()) {
            if (mTransactionSession.isTransactionSuccess()) {
                formattedText = getFormattedText(R.string.sdk_reader_refund_complete, getFormattedInvoiceTotal());
            } else {
                formattedText = getFormattedText(R.string.sdk_reader_refund_cancelled, getFormattedInvoiceTotal());
            }
        } else {
            // For payments the order of checks sets priority: cancelled beats declined, which
            // beats failed, and with none set the payment is shown as complete. Example: a session
            // flagged both cancelled and declined shows the cancelled text with the amount.
            if (mTransactionSession.isTransactionCancelled()) {
                formattedText = getFormattedText(getTransactionCancelledTextId(), getFormattedInvoiceTotal());
            } else if (mTransactionSession.isTransactionDeclined()) {
                // The declined receipt message takes no amount argument, unlike the other
                // outcomes.
                formattedText = getFormattedText(R.string.sdk_reader_payment_declined_receipt_message);
            } else if (mTransactionSession.isTransactionFailed()) {
                formattedText = getFormattedText(R.string.sdk_reader_payment_failed, getFormattedInvoiceTotal());
            } else {
                formattedText = getFormattedText(R.string.sdk_reader_payment_complete, getFormattedInvoiceTotal());
            }
        }

        displayText(formattedText);
    }

    @Override
    public void showIdleStateDialogOnReader(int batteryLevel, CardReaderBatteryListener.CardReaderBatteryEvents batteryStatus) {
        Logging.d(LOG_TAG, "goToIdleState");

        // The recharge prompt appears only when the level is under 15 and the status is not
        // ChargingBattery. Example: level 14 with any other status shows the recharge text; level
        // 14 while ChargingBattery, or level 15 in any state, shows the idle text.
        if (batteryLevel < 15 && batteryStatus != CardReaderBatteryListener.CardReaderBatteryEvents.ChargingBattery) {
            showRechargeDialog();
        } else {
            displayIdleScreenText();
        }
    }

    @Override
    public void showWaitingForSignatureDialogOnReader() {
        Logging.d(LOG_TAG, "showWaitingForSignatureDialogOnReader IN");
        displayText(getFormattedText(R.string.sdk_reader_waiting_for_signature));
    }

    @Override
    public void showContactlessTapRetry(Activity activity, boolean showTryAnotherCard, SDKUIAlertDialogPresenter.SDKDialogListenerAdapter adapter) {
        // showTryAnotherCard picks the try-another-card string, otherwise the insert-or-swipe
        // retry string; neither takes an amount.
        int retryStringId = showTryAnotherCard ? R.string.sdk_reader_contactless_try_another_card : R.string.sdk_reader_contactless_insert_swipe;
        displayText(getFormattedText(retryStringId));
    }

    @Override
    public void showAmountDialogOnReader() {
        // A leading line break is placed before the formatted total, with no label text.
        displayText("\n" + getFormattedInvoiceTotal());
    }

    @Override
    public void showContactlessTimeoutMessageOnReader() {
        displayText(getFormattedText(R.string.sdk_reader_contactless_timeout, getFormattedInvoiceTotal()));
    }

    @Override
    public void showSoftwareUpdateDialogOnReader(Activity activity, int stringId) {
        // Uses the presenter's system-icons path, like the idle screen, rather than plain
        // displayText; stringId is a resource id from the caller.
        mReaderPresenter.displayTextWithSystemIcons(getFormattedText(stringId));
    }

    @Override
    public void showAmountTooLowDialog(Activity activity, boolean isAmountEntered, BigDecimal minBigDecAllowedAmount, SDKUIAlertDialogPresenter.SDKDialogListenerAdapter sdkErrorButtonsAdapter) {
        // With an amount entered, the message names the minimum allowed amount formatted by
        // MerchantUtil; otherwise a prompt with no amount is shown.
        if (isAmountEntered) {
            displayText(getFormattedText(R.string.sdk_reader_amount_entered_too_low, MerchantUtil.getFormattedTotal(minBigDecAllowedAmount)));
        } else {
            displayText(getFormattedText(R.string.sdk_reader_amount_not_entered));
        }
    }

    @Override
    public void showAmountTooHighDialog(Activity activity, BigDecimal maxBigDecAllowedAmount, SDKUIAlertDialogPresenter.SDKDialogListenerAdapter sdkErrorButtonsAdapter) {
        displayText(getFormattedText(R.string.sdk_reader_amount_entered_too_high, MerchantUtil.getFormattedTotal(maxBigDecAllowedAmount)));
    }

    @Override
    public void showCardIssuerNotAcceptedDialog(Activity activity, SDKUIAlertDialogPresenter.SDKDialogListenerAdapter sdkErrorButtonsAdapter) {
        displayText(getFormattedText(R.string.sdk_reader_card_issuer_not_accepted));
    }

    @Override
    public void showFallbackCardInsertDialog(Activity activity, SDKUIAlertDialogPresenter.SDKDialogListenerAdapter adapter) {
        displayText(getFormattedText(R.string.sdk_reader_fallback_card_insert));
    }

    @Override
    public void showFallbackToContactTransactionDialog(Activity activity, SDKUIAlertDialogPresenter.SDKDialogListenerAdapter sdkErrorButtonsAdapter) {
        displayText(getFormattedText(R.string.sdk_reader_retry_with_contact_card));
    }

    @Override
    public void showAddTipDialogOnReader() {
        // The tip screens pass explicit all-zero DisplayMediaCoOrdinates along with the text and
        // bitmap name, whereas displayMedia passes null coordinates.
        displayMediaWithCoordinates(getFormattedText(R.string.sdk_reader_add_tip, getFormattedInvoiceTotal()), "add-tip.bmp", new DisplayMediaCoOrdinates(0,0,0,0));
    }

    @Override
    public void showConfirmTipDialogOnReader() {
        displayMediaWithCoordinates(getFormattedText(R.string.sdk_reader_confirm_tip, getFormattedInvoiceTotal()), "confirm-tip.bmp", new DisplayMediaCoOrdinates(0,0,0,0));
    }

    /**
     * Also called by showIdleStateDialogOnReader when the battery is low and not charging.
     */
    public void showRechargeDialog() {
        displayText(getFormattedText(R.string.sdk_reader_recharge));
    }

    private int getStringIdForInitiatingPayment()
    {
        // The card variant is chosen while a card is inserted; every caller fills the chosen
        // string with the invoice total.
        int stringId = mTransactionSession.isCardInserted() ? R.string.sdk_reader_processing_payment_with_amount_and_card : R.string.sdk_reader_processing_payment_with_amount;
        return stringId;
    }

    private int getStringIdForProcessingPayment()
    {
        // The processing text takes no amount; payment processing and refund processing both use
        // it.
        int stringId = mTransactionSession.isCardInserted() ? R.string.sdk_reader_processing_payment_with_card : R.string.sdk_reader_processing_payment;
        return stringId;
    }

    private int getStringIdForCompletingPayment()
    {
        // Completing text follows the same card-inserted rule and also takes no amount.
        int stringId = mTransactionSession.isCardInserted() ? R.string.sdk_reader_completing_payment_with_card : R.string.sdk_reader_completing_payment;
        return stringId;
    }

    //region Helpers
    private void displayIdleScreenText() {
        // Idle text goes through the system-icons display path rather than displayText.
        mReaderPresenter.displayTextWithSystemIcons(getFormattedText(R.string.sdk_reader_idle));
    }

    private void displayText(String textToDisplay) {
        mReaderPresenter.displayText(textToDisplay);
    }

    private void displayImage(String imageNameWithExtension) {
        mReaderPresenter.displayImage(imageNameWithExtension);
    }

    private void displayMedia(String textToDisplay, String imageNameWithExtension) {
        // Every non-tip media screen sends null coordinates; only the tip screens supply a
        // DisplayMediaCoOrdinates object.
        DisplayMediaCoOrdinates displayMediaCoOrdinates =  null;
        mReaderPresenter.displayMedia(textToDisplay, imageNameWithExtension, displayMediaCoOrdinates);
    }

    private void displayMediaWithCoordinates(String textToDisplay, String imageNameWithExtension, DisplayMediaCoOrdinates displayMediaCoOrdinates) {
        mReaderPresenter.displayMedia(textToDisplay, imageNameWithExtension, displayMediaCoOrdinates);
    }

    /**
     * Formats strings to fill a parameter. This method is used to fill strings with runtime payment values.
     *
     * @param formatStringId The format string to replace the value within.
     * @param value          The value to format into the string.
     * @return String
     */
    private String getFormattedText(String formatStringId, String value) {
        // Plain String.format on the given format string. Calls made with an int resource id
        // cannot bind to this String parameter, so they resolve to the parent's
        // getFormattedText(int, String).
        return String.format(formatStringId, value);
    }

    private String getFormattedText(int formatStringId) {
        // Passes null as the value to the parent's getFormattedText(int, String), which formats
        // only when StringUtil.isNotEmpty accepts the value and otherwise returns the resource
        // text as stored.
        return getFormattedText(formatStringId, null);
    }

    private String getFormattedInvoiceTotal() {
        // Reads the session amount on each call, so the text reflects the amount at display time,
        // formatted by MerchantUtil.getFormattedTotal.
        return MerchantUtil.getFormattedTotal(mTransactionSession.getAmount());
    }

    private int getTransactionCancelledTextId() {
        // Both cancelled and declined texts have card-inserted variants, and every caller in this
        // class fills them with the invoice total.
        return mTransactionSession.isCardInserted() ? R.string.sdk_reader_payment_cancelled_with_card : R.string.sdk_reader_payment_cancelled;
    }

    private int getTransactionDeclinedTextId() {
        return mTransactionSession.isCardInserted() ? R.string.sdk_reader_payment_declined_with_card : R.string.sdk_reader_payment_declined;
    }

    //endregion
}
