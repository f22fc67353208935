/*
 * Turns card-payment and refund events into alert dialogs on the phone screen, routing every
 * visible dialog through the shared SDKUIAlertDialogPresenter singleton. Events meant for a
 * reader's own display only log or do nothing here. The constructor fetches the SDK transaction
 * manager and caches its current session, and several dialogs then branch on that session's
 * card-inserted, fallback-swipe and refund flags. Amount dialogs build their text from the active
 * merchant's currency symbol and a formatted amount. Across the presenter calls, -1 is passed
 * wherever a title, message, button or image resource is left out.
 */
package com.paypal.merchant.sdk.internal.ui.dialogs;

import android.app.Activity;
import android.widget.ArrayAdapter;

import com.paypal.merchant.sdk.CardReaderBatteryListener;
import com.paypal.merchant.sdk.PayPalHereSDK;
import com.paypal.merchant.sdk.R;
import com.paypal.merchant.sdk.TransactionManager;
import com.paypal.merchant.sdk.TransactionSession;
import com.paypal.merchant.sdk.domain.PPError;
import com.paypal.merchant.sdk.internal.TransactionManagerImpl;
import com.paypal.merchant.sdk.internal.ui.SDKUITransactionController;
import com.paypal.merchant.sdk.internal.ui.dialogs.SDKUIAlertDialogPresenter.SDKDialogListenerAdapter;
import com.paypal.merchant.sdk.internal.ui.interfaces.SDKDialogInterface;
import com.paypal.merchant.sdk.internal.util.BigDecimalUtils;
import com.paypal.merchant.sdk.internal.util.CurrencyUtil;
import com.paypal.merchant.sdk.internal.util.Logging;
import com.paypal.merchant.sdk.internal.util.MerchantUtil;

import java.math.BigDecimal;
import java.util.ArrayList;

/**
 * Keeps no dialog objects of its own; each method hands a full dialog description to the presenter
 * singleton. clearAnyDialog closes whatever that presenter currently holds, whichever method
 * opened it.
 */
public class SDKUIDialogView implements SDKDialogInterface {

    private static final String LOG_TAG = SDKUIDialogView.class.getSimpleName();
    /**
     * Read once in the constructor and never refreshed, so every isCardInserted, isFallbackSwipe
     * and isRefund check below sees the session the manager returned when this view was built.
     */
    private TransactionSession mTransactionSession;
    /**
     * Typed as the implementation class because the constructor needs its getTransactionSession
     * call.
     */
    private TransactionManagerImpl mTransactionManager;


    public SDKUIDialogView() {
        // The manager must be fetched before the session. If the SDK hands back a manager of any
        // other class, this cast throws ClassCastException and no view is created.
        mTransactionManager = (TransactionManagerImpl) PayPalHereSDK.getTransactionManager();
        mTransactionSession = mTransactionManager.getTransactionSession();
    }

    @Override
    public void showInsertCardDialogOnlyOnReader() {
        // Only logs, because the reader's own display is not driven from this phone-side view.
        Logging.d(LOG_TAG, "Show Insert Card Dialog Only On Reader. Don't need to handle this in this view..");
    }

    @Override
    public void showSwipeCardDialog(Activity cActivity) {
        // The swipe prompt has a title and no message (-1). It goes through
        // showInformationalAlertDialog, so the presenter's final flag is false.
        showInformationalAlertDialog(cActivity, R.string.sdk_dlg_title_card_waiting_for_swipe, -1);
    }

    @Override
    public void showReceiptOptionsDialogOnReader() {
        Logging.d(LOG_TAG, "showReceiptOptionsDialogOnReader");
    }

    @Override
    public void showIdleStateDialogOnReader(int percentage, CardReaderBatteryListener.CardReaderBatteryEvents status) {
        Logging.d(LOG_TAG, "showIdleStateDialogOnReader");
    }

    @Override
    public void showPaymentInitiatingDialog(Activity cActivity) {

        Logging.d(LOG_TAG, "Showing the payment initiation dialog");
        // Title-only chip-processing dialog sized by R.dimen.text_24. showProcessPaymentDialog
        // reuses exactly this call when a card is inserted.
        SDKUIAlertDialogPresenter.getDialogPresenter().showAlertDialogWithCustomTitleAndMessageTextSize(cActivity,
                R.string.sdk_dlg_title_trxn_processing_with_chip, -1, R.dimen.text_24, -1, true);
    }

    @Override
    public void showPinNeededDialog(Activity cActivity, BigDecimal amount) {

        Logging.d(LOG_TAG, "Showing the pin needed dialog");
        // The refund flag comes from the cached session, so the presenter can word the amount
        // title differently for a refund than for a sale.
        showAlertDialogWithAmountTitle(cActivity, mTransactionSession.isRefund(), amount, R.string.sdk_dlg_title_card_enter_pin);
    }

    @Override
    public void showIncorrectPinDialog(Activity cActivity, final SDKDialogListenerAdapter listenerAdapter) {
        Logging.d(LOG_TAG, "Showing the incorrect pin dialog");
        // OK sits in the third button slot and -1 in the fourth. Elsewhere OK or Try again fills
        // the third slot and Cancel the fourth, so this gives a single confirming button whose
        // press reaches listenerAdapter.
        SDKUIAlertDialogPresenter.getDialogPresenter().showAlertDialog(cActivity, R.string.sdk_dlg_title_card_incorrect_pin,
                R.string.sdk_dlg_msg_card_incorrect_pin, R.string.sdk_OK, -1 , listenerAdapter);
    }

    @Override
    public void showPinLastAttemptDialog(Activity cActivity) {
        Logging.d(LOG_TAG, "Showing the pin last attempt dialog");
        // Same title as the incorrect-PIN dialog but with the final-attempt message. There are no
        // buttons or listener, so the flow moves on without waiting for the user.
        showInformationalAlertDialog(cActivity, R.string.sdk_dlg_title_card_incorrect_pin, R.string.sdk_dlg_msg_card_incorrect_pin_final);;
    }

    @Override
    public void showPinBlockedDialog(Activity cActivity) {
        Logging.d(LOG_TAG, "Showing the pin blocked dialog");
        // A blocked PIN reuses the generic failure title and the "remove card, declined" message,
        // with the presenter's flag false as in the other terminal outcomes.
        SDKUIAlertDialogPresenter.getDialogPresenter().showAlertDialogWithProgressbar(cActivity, R.string.sdk_dlg_title_trxn_failure,
                R.string.sdk_dlg_msg_card_remove_declined, false);
    }

    @Override
    public void showPinVerifiedDialog(Activity cActivity) {
        Logging.d(LOG_TAG, "Showing the pin verified dialog");
        SDKUIAlertDialogPresenter.getDialogPresenter().showAlertDialogWithCustomTitleAndMessageTextSize(cActivity,
                R.string.sdk_reader_payment_pin_ok, -1, R.dimen.text_24, -1, true);
    }

    @Override
    public void showTransactionCancellingDialog(Activity cActivity) {
        Logging.d(LOG_TAG, "Showing the transaction cancelled dialog");
        // The cancelling state passes true through showProgressDialog, unlike the informational
        // helper, and has no message line.
        showProgressDialog(cActivity, R.string.sdk_dlg_msg_trxn_cancelling, -1);
    }

    @Override
    public void showBrokenChipDialog(Activity cActivity, boolean isFallbackSwipe) {
        Logging.d(LOG_TAG, "Showing the broken chip dialog allowFallback: " + isFallbackSwipe);
        // When fallback swipe is allowed, the dialog asks for a swipe with the swipe image.
        // Otherwise it reports the chip as broken with the insert image.
        if (isFallbackSwipe) {
            showInvalidCardAlertDialog(cActivity, R.string.sdk_dlg_title_card_waiting_for_swipe,
                    R.string.sdk_dlg_msg_card_fallback_swipe, R.drawable.img_emv_swipe);
        } else {
            showInvalidCardAlertDialog(cActivity, R.string.sdk_dlg_title_card_broken_chip,
                    R.string.sdk_dlg_msg_card_invalid, R.drawable.img_emv_insert);
        }
    }

    @Override
    public void showSwipeNotAllowedDialog(Activity cActivity, SDKDialogListenerAdapter listenerAdapter) {
        Logging.d(LOG_TAG, "Showing the swipe not allowed dialog");
        SDKUIAlertDialogPresenter.getDialogPresenter().showAlertDialogWithImage(cActivity,
                R.string.sdk_dlg_title_card_swipe_not_allowed, R.string.sdk_dlg_msg_card_swipe_not_allowed,
                R.string.sdk_OK, -1, R.drawable.img_emv_insert, listenerAdapter);
    }

    @Override
    public void showSwipeNotAllowedDialogWithCancelOption(Activity cActivity,
            SDKDialogListenerAdapter listenerAdapter) {
        Logging.d(LOG_TAG, "Showing the swipe not allowed dialog");
        SDKUIAlertDialogPresenter.getDialogPresenter().showAlertDialog(cActivity,
                R.string.sdk_dlg_title_card_swipe_not_allowed, R.string.sdk_dlg_msg_card_swipe_not_allowed,
                -1, R.string.sdk_cancel, listenerAdapter);
    }

    @Override
    public void showTransactionCompletingAlertDialog(Activity cActivity) {
        Logging.d(LOG_TAG, "showTransactionCompletingAlertDialog IN");
        // An inserted card adds the "do not remove" message. Without a card only the completing
        // title is shown.
        if (mTransactionSession.isCardInserted()) {
            SDKUIAlertDialogPresenter.getDialogPresenter().showAlertDialogWithProgressbar(cActivity,
                    R.string.sdk_dlg_title_trxn_completing, R.string.sdk_dlg_msg_do_not_remove, true);
        } else {
            SDKUIAlertDialogPresenter.getDialogPresenter().showAlertDialogWithProgressbar(cActivity,
                    R.string.sdk_dlg_title_trxn_completing, -1, true);
        }
    }

    @Override
    public void showTransactionCompleteAlertDialog(Activity cActivity, BigDecimal amount) {
        Logging.d(LOG_TAG, "showTransactionCompleteAlertDialog IN");
        // If the symbol is "$" and formatAsString gives "12.50", amountString is "$12.50" and
        // fills the placeholder in the success title. A null active merchant or currency anywhere
        // in this chain throws NullPointerException.
        String currencySymbol = CurrencyUtil.getCurrencySymbol(PayPalHereSDK.getMerchantManager().getActiveMerchant().getMerchantCurrency().getCurrencyCode());
        String amountString = currencySymbol + BigDecimalUtils.formatAsString(amount);
        String title = String.format(cActivity.getString(R.string.sdk_dlg_title_trxn_successful_amount), amountString);
        String msg = cActivity.getString(R.string.sdk_dlg_msg_card_remove);
        // Title and message are already resolved strings here, so this uses the presenter's String
        // overload rather than the resource-id one.
        SDKUIAlertDialogPresenter.getDialogPresenter().showAlertDialogWithProgressbar(cActivity, title, msg, false);
    }

    @Override
    public void showTransactionFailedAlertDialog(Activity cActivity) {
        Logging.d(LOG_TAG, "showTransactionCompleteAlertDialog IN");
        SDKUIAlertDialogPresenter.getDialogPresenter().showAlertDialogWithProgressbar(cActivity,
                R.string.sdk_dlg_title_trxn_failure, R.string.sdk_dlg_msg_card_remove, false);
    }

    @Override
    public void showLowBatteryAlertDialog(Activity cActivity) {
        Logging.d(LOG_TAG, "showTransactionCompleteAlertDialog IN");
        SDKUIAlertDialogPresenter.getDialogPresenter().showAlertDialogWithProgressbar(cActivity,
                R.string.sdk_dlg_title_low_battery, R.string.sdk_dlg_msg_low_battery, false);
    }

    @Override
    public void showTransactionCancelAlertDialog(Activity cActivity) {
        Logging.d(LOG_TAG, "showTransactionCancelAlertDialog");
        // The cancelled title is borrowed from the receipt screen's strings. It is paired with the
        // remove-card message like the failure and decline dialogs.
        SDKUIAlertDialogPresenter.getDialogPresenter().showAlertDialogWithProgressbar(cActivity,
                R.string.sdk_actvy_receipt_title_transaction_cancelled, R.string.sdk_dlg_msg_card_remove, false);
    }

    @Override
    public void showRemoveCardDialog(Activity cActivity) {
        Logging.d(LOG_TAG, "showRemoveCardDialog");
        // The remove-card string is passed as the title, with no message, no buttons and a null
        // listener, so nothing is called back.
        SDKUIAlertDialogPresenter.getDialogPresenter().showAlertDialog(cActivity,
                R.string.sdk_dlg_msg_card_remove, -1, -1, -1, null);
    }

    @Override
    public void showTransactionDeclineAlertDialog(Activity cActivity) {
        Logging.d(LOG_TAG, "showTransactionDeclineAlertDialog");
        SDKUIAlertDialogPresenter.getDialogPresenter().showAlertDialogWithProgressbar(cActivity,
                R.string.sdk_dlg_title_trxn_failure, R.string.sdk_dlg_msg_card_remove_declined, false);
    }

    @Override
    public void showRefundIncorrectCardDialog(Activity cActivity, SDKDialogListenerAdapter listenerAdapter) {
        Logging.d(LOG_TAG, "showRefundIncorrectCardDialog");
        SDKUIAlertDialogPresenter.getDialogPresenter().showAlertDialog(cActivity,
                R.string.sdk_dlg_title_refund_incorrect_card, R.string.sdk_dlg_msg_refund_incorrect_card,
                R.string.sdk_OK, -1, listenerAdapter);
    }

    @Override
    public boolean isReaderViewAdded() {
        // Always false, because this view never attaches a view to a reader.
        return false;
    }

    @Override
    public void clearAnyDialog() {
        // Closes through the same presenter singleton every show method uses.
        SDKUIAlertDialogPresenter.getDialogPresenter().closeDialog();
    }

    @Override
    public void showInsertOrSwipeDialog(Activity cActivity,
                                        SDKDialogListenerAdapter listenerAdapter) {
        Logging.d(LOG_TAG, "Showing Insert Card Dialog");
        // Insert is not visualized in case it is a fallback swipe.
        if (mTransactionSession.isFallbackSwipe()) {
            // Show Fallback message
            SDKUIAlertDialogPresenter.getDialogPresenter().showAlertDialog(cActivity,
                    R.string.sdk_dlg_title_card_waiting_for_swipe,
                    R.string.sdk_dlg_msg_card_fallback_swipe, -1, R.string.sdk_cancel, listenerAdapter);
        } else {
            // For a non-fallback entry, the contactless insert-or-swipe string is the title and
            // the only button is Cancel in the fourth slot, wired to listenerAdapter.
            SDKUIAlertDialogPresenter.getDialogPresenter().showAlertDialog(cActivity,
                    R.string.sdk_dlg_msg_contactless_insert_swipe, -1, -1, R.string.sdk_cancel,
                    listenerAdapter);
        }
    }

    @Override
    public void showTapInsertOrSwipeDialog(Activity cActivity,
            SDKDialogListenerAdapter listenerAdapter) {
        Logging.d(LOG_TAG, "showTapInsertOrSwipeDialog");

        // Tap-or-insert prompt offering only Cancel; the listener receives that press.
        SDKUIAlertDialogPresenter.getDialogPresenter().showAlertDialog(cActivity,
                R.string.sdk_dlg_title_card_tap_insert, -1, -1, R.string.sdk_cancel,
                listenerAdapter);
    }

    @Override
    public void showRefundInitiationDialog(Activity cActivity) {
        Logging.d(LOG_TAG, "showing refund initiation dialog");
        // An inserted card adds the processing message under the initiating title. Otherwise the
        // progress dialog shows the title alone.
        if (mTransactionSession.isCardInserted()) {
            showProgressDialog(cActivity, R.string.sdk_dlg_title_refund_initiating, R.string.sdk_dlg_msg_refund_processing);
        } else {
            showProgressDialog(cActivity, R.string.sdk_dlg_title_refund_initiating, -1);
        }
    }

    @Override
    public void showRefundProcessingDialog(Activity cActivity) {
        Logging.d(LOG_TAG, "showing refund processing dialog");
        // Same card-inserted split as refund initiation, but with the processing title.
        if (mTransactionSession.isCardInserted()) {
            showProgressDialog(cActivity, R.string.sdk_dlg_title_refund_processing, R.string.sdk_dlg_msg_refund_processing);
        } else {
            showProgressDialog(cActivity, R.string.sdk_dlg_title_refund_processing, -1);
        }
    }
    @Override
    public void showRefundSuccessfulDialog(Activity cActivity, BigDecimal amtOfRefund) {
        Logging.d(LOG_TAG, "showing refund successful dialog");
        String currencySymbol = CurrencyUtil.getCurrencySymbol(PayPalHereSDK.getMerchantManager().getActiveMerchant().getMerchantCurrency().getCurrencyCode());
        String amountString = currencySymbol + BigDecimalUtils.formatAsString(amtOfRefund);
        String title = String.format(cActivity.getString(R.string.sdk_dlg_title_refund_success), amountString);
        // msg stays null unless a card is inserted. Both branches make the same call and differ
        // only in whether msg is null or holds the remove-card text. For example, a refund of 5.00
        // shown with "$" gets the remove-card line only when a card is in.
        String msg = null;
        if (mTransactionSession.isCardInserted()) {
            msg = cActivity.getString(R.string.sdk_dlg_msg_card_remove);
            SDKUIAlertDialogPresenter.getDialogPresenter().showAlertDialogWithProgressbar(cActivity, title, msg, false);
        } else {
            SDKUIAlertDialogPresenter.getDialogPresenter().showAlertDialogWithProgressbar(cActivity, title, msg, false);
        }
    }

    @Override
    public void showRefundFailedDialog(Activity cActivity) {
        Logging.d(LOG_TAG, "showing refund failed dialog");

        // The failure message is added only while a card is inserted; otherwise the title appears
        // alone. Both go through the informational helper, so the flag is false.
        if (mTransactionSession.isCardInserted()) {
            showInformationalAlertDialog(cActivity, R.string.sdk_dlg_title_refund_failure, R.string.sdk_dlg_msg_refund_failure);
        } else {
            showInformationalAlertDialog(cActivity, R.string.sdk_dlg_title_refund_failure, -1);
        }
    }
    @Override
    public void showProcessPaymentDialog(Activity cActivity) {
        Logging.d(LOG_TAG, "showProcessPaymentDialog");
        // A chip transaction gets the large-text chip title. Other entry methods get the plain
        // processing title, with the presenter's flag set to true.
        if (mTransactionSession.isCardInserted()) {
            SDKUIAlertDialogPresenter.getDialogPresenter().showAlertDialogWithCustomTitleAndMessageTextSize(cActivity,
                    R.string.sdk_dlg_title_trxn_processing_with_chip, -1, R.dimen.text_24, -1, true);
        } else {
            SDKUIAlertDialogPresenter.getDialogPresenter().showAlertDialogWithProgressbar(cActivity,
                    R.string.sdk_dlg_title_trxn_processing, -1, true);
        }
    }

    @Override
    public void showWaitingForSignatureDialogOnReader() {
        Logging.d(LOG_TAG, "showWaitingForSignatureDialogOnReader IN");
    }

    /**
     * Image dialogs built here have no buttons and a null listener, so they stay until another
     * dialog replaces them or clearAnyDialog runs.
     */
    private void showInvalidCardAlertDialog(Activity cActivity, int title, int msg, int img) {
        Logging.d(LOG_TAG, "showInvalidCardAlertDialog IN");
        SDKUIAlertDialogPresenter.getDialogPresenter().showAlertDialogWithImage(cActivity, title,
                msg, -1, -1, img, null);
    }

    private void showAlertDialogWithAmountTitle(Activity cActivity, boolean isRefundTrxn,
            BigDecimal strAmount, int strMsg) {
        Logging.d(LOG_TAG, "showInformationalAlertDialog IN");
        // Passes the amount and refund flag through unchanged; the presenter builds the title from
        // them.
        SDKUIAlertDialogPresenter.getDialogPresenter().showAlertDialogWithAmountTitle(cActivity, isRefundTrxn, strAmount, strMsg);
    }

    /**
     * Shares the presenter call with showProgressDialog and differs only in passing false as the
     * last argument.
     */
    private void showInformationalAlertDialog(Activity cActivity, int title, int strMsg) {
        Logging.d(LOG_TAG, "showInformationalAlertDialog IN");
        SDKUIAlertDialogPresenter.getDialogPresenter().showAlertDialogWithProgressbar(cActivity, title, strMsg, false);
    }

    /**
     * Passes true as the last argument; the refund, cancelling and processing waits use this
     * helper.
     */
    private void showProgressDialog(Activity cActivity, int titleStringId, int messageStringId) {
        Logging.d(LOG_TAG, "showProgressDialog IN");
        SDKUIAlertDialogPresenter.getDialogPresenter().showAlertDialogWithProgressbar(cActivity, titleStringId, messageStringId, true);
    }

    @Override
    public void showGenericError(Activity cActivity, SDKDialogListenerAdapter listenerAdapter) {
        Logging.d(LOG_TAG, "showInvalidCardAlertDialog IN");
        // Error title, generic message and one OK button whose press goes to listenerAdapter.
        SDKUIAlertDialogPresenter.getDialogPresenter().showAlertDialog(cActivity, R.string.sdk_error,
                R.string.sdk_generic_error, R.string.sdk_OK, -1, listenerAdapter);
    }

    @Override
    public void showNoNetworkConnectionDialog(Activity cActivity, SDKDialogListenerAdapter listenerAdapter) {
        SDKUIAlertDialogPresenter.getDialogPresenter().showAlertDialog(cActivity, R.string.sdk_error,
                R.string.sdk_network_not_reachable, R.string.sdk_OK, -1, listenerAdapter);
    }

    @Override
    public void showLocationDisabledError(Activity cActivity, SDKDialogListenerAdapter listenerAdapter) {
        SDKUIAlertDialogPresenter.getDialogPresenter().showAlertDialog(cActivity,
                R.string.sdk_disabled_location_title, R.string.sdk_disabled_location_descr,
                R.string.sdk_OK, -1, listenerAdapter);
    }

    @Override
    public void showServerErrorMessage(Activity cActivity, PPError<TransactionManager.PaymentErrors> error,
            SDKDialogListenerAdapter listenerAdapter) {
        // Shows the same title, message and OK button as showGenericError, so the dialog text is
        // the same for every value of error.
        SDKUIAlertDialogPresenter.getDialogPresenter().showAlertDialog(cActivity, R.string.sdk_error,
                R.string.sdk_generic_error, R.string.sdk_OK, -1, listenerAdapter);
    }

    @Override
    public void showTerminalHardwareErrorDialog() {
        // N/A
    }

    @Override
    public void showRetryDialog(Activity cActivity, boolean isNetworkError,
                                             SDKDialogListenerAdapter listenerAdapter) {
        // The network flag only picks the message. The title and the third button both use the
        // try-again string and the fourth is Cancel, so listenerAdapter can tell retry from
        // cancel.
        int msgDesc = -1;
        if (isNetworkError) {
            msgDesc = R.string.sdk_try_again_no_netowrk_message;
        } else {
            msgDesc = R.string.sdk_mtp_failure_message;
        }

        SDKUIAlertDialogPresenter.getDialogPresenter().showAlertDialog(cActivity, R.string.sdk_try_again,
                msgDesc, R.string.sdk_try_again, R.string.sdk_cancel, listenerAdapter);
    }

    @Override
    public void showContactlessTapRetry(Activity cActivity, boolean contactlessLimitReached,
            SDKDialogListenerAdapter listenerAdapter) {
        int titleStringId = -1;
        int messageStringId = -1;
        // Both branches set the same broken-chip title. Only the message changes, asking for
        // another card once the contactless limit is reached and for insert or swipe otherwise.
        if (contactlessLimitReached) {
            titleStringId = R.string.sdk_dlg_title_card_broken_chip;
            messageStringId = R.string.sdk_dlg_msg_contactless_try_another_card;
        } else {
            titleStringId = R.string.sdk_dlg_title_card_broken_chip;
            messageStringId = R.string.sdk_dlg_msg_contactless_insert_swipe;
        }

        SDKUIAlertDialogPresenter.getDialogPresenter().showAlertDialog(cActivity, titleStringId,
                messageStringId, R.string.sdk_OK, -1, listenerAdapter);
    }

    @Override
    public void showContactlessTimeoutMessageOnReader() {
        // N/A
    }

    @Override
    public void showCardReaderBlockedError(Activity cActivity, SDKDialogListenerAdapter listenerAdapter) {
        // A blocked reader gets its own title and message with a single OK.
        SDKUIAlertDialogPresenter.getDialogPresenter().showAlertDialog(cActivity,
                R.string.sdk_dlg_title_disabled_reader, R.string.sdk_dlg_msg_disabled_reader,
                R.string.sdk_OK, -1, listenerAdapter);
    }

    @Override
    public void showAmountDialogOnReader() {
        // N/A
    }

    @Override
    public void showFallbackToContactTransactionDialog(Activity cActivity, SDKDialogListenerAdapter listenerAdapter) {
        // This dialog offers both OK and Cancel, and listenerAdapter receives whichever is
        // pressed.
        SDKUIAlertDialogPresenter.getDialogPresenter().showAlertDialog(cActivity,
                R.string.sdk_dlg_msg_fallback_to_contact_title, R.string.sdk_dlg_msg_fallback_to_contact_msg,
                R.string.sdk_OK, R.string.sdk_cancel, listenerAdapter);
    }

    @Override
    public void showSoftwareUpdateDialogOnReader(Activity activity, int stringId) {
    }

    @Override
    public void showAmountTooLowDialog(Activity cActivity, boolean isTransactionAmountIsEntered,
            BigDecimal minAllowed, SDKDialogListenerAdapter listenerAdapter) {
        // MerchantUtil.getFormattedTotal turns minAllowed into text that fills the message
        // template's placeholder. The title is resolved to a String first because this presenter
        // overload takes strings for both title and message.
        SDKUIAlertDialogPresenter.getDialogPresenter().showAlertDialog(cActivity,
                cActivity.getString(R.string.sdk_dlg_title_amount_too_low),
                String.format(cActivity.getString(R.string.sdk_dlg_msg_amount_too_low),
                        MerchantUtil.getFormattedTotal(minAllowed)),
                R.string.sdk_OK, -1, listenerAdapter);
    }

    @Override
    public void showAmountTooHighDialog(Activity cActivity, BigDecimal maximumSpendLimit, SDKDialogListenerAdapter listenerAdapter) {
        // Same shape as the too-low dialog. The formatted maximum spend limit fills the too-high
        // message template and one OK button is shown.
        SDKUIAlertDialogPresenter.getDialogPresenter().showAlertDialog(cActivity,
                cActivity.getString(R.string.sdk_dlg_title_amount_too_high),
                String.format(cActivity.getString(R.string.sdk_dlg_msg_amount_too_high),
                        MerchantUtil.getFormattedTotal(maximumSpendLimit)),
                R.string.sdk_OK, -1, listenerAdapter);
    }

    @Override
    public void showReaderNotConnectedDialog(Activity cActivity, boolean isRefundActivity,
            SDKDialogListenerAdapter listenerAdapter) {
        Logging.v(LOG_TAG, "showReaderNotConnectedDialog");
        int msg = -1;
        // The refund flag only chooses between the refund and payment messages. The dialog always
        // offers just Cancel.
        if (isRefundActivity) {
            msg = R.string.sdk_dlg_title_reader_not_connected_msg_refund;
        } else {
            msg = R.string.sdk_dlg_title_reader_not_connected_msg_payment;
        }
        SDKUIAlertDialogPresenter.getDialogPresenter().showAlertDialog(cActivity,
                R.string.sdk_dlg_title_reader_not_connected_title, msg, -1, R.string.sdk_cancel, listenerAdapter);
    }
    @Override
    public void showCardIssuerNotAcceptedDialog(Activity activity, SDKDialogListenerAdapter listenerAdapter) {
        // Here OK is passed in the fourth slot with -1 in the third, the position Cancel takes in
        // other calls.
        SDKUIAlertDialogPresenter.getDialogPresenter().showAlertDialog(activity, R.string.sdk_error,
                R.string.sdk_dlg_msg_card_issuer_not_accepted, -1, R.string.sdk_OK, listenerAdapter);
    }

    @Override
    public void showFallbackCardInsertDialog(Activity activity, SDKDialogListenerAdapter listenerAdapter) {
        // Insert-card fallback prompt with a single OK in the usual third slot.
        SDKUIAlertDialogPresenter.getDialogPresenter().showAlertDialog(activity,
                R.string.sdk_dlg_fallback_insert_card_title,  R.string.sdk_dlg_fallback_insert_card_msg,
                R.string.sdk_OK, -1, listenerAdapter);
    }

    @Override
    public void showMultiAppSelectionDialog(Activity activity, final ArrayList<String> applist, final SDKUITransactionController controller) {
        Logging.d(LOG_TAG, "Showing the select application decision dialog");
        // Rows use the sdk_device_name layout. Names are added in list order, so a row's position
        // equals its index in applist, and that index is what reaches the controller. A null
        // applist throws NullPointerException in the loop; an empty one yields a dialog with no
        // options.
        final ArrayAdapter<String> appAdapter = new ArrayAdapter<String>(activity, R.layout.sdk_device_name);

        for (String appName : applist) {
            appAdapter.add(appName);
        }
        SDKUIAlertDialogPresenter.getDialogPresenter().showAlertDialogWithOptions(activity,
                R.string.sdk_dlg_title_trxn_choose_from_multi_app, appAdapter, new SDKDialogListenerAdapter(){
                    // Only onOptionSelected is overridden, so the chosen position goes straight to
                    // controller.onUserDecision; any other callback is left to the adapter's
                    // defaults.
                    @Override
                    public void onOptionSelected(int which) {
                        controller.onUserDecision(which);
                    }
                });
    }

    @Override
    public void showAddTipDialogOnReader() {
    }

    @Override
    public void showConfirmTipDialogOnReader() {
    }
    @Override
    public void showEnterTipDialogOnMobile(Activity context) {
        // A title-only customer-input notice with no buttons and a null listener, so it stays up
        // until another dialog or clearAnyDialog replaces it.
        SDKUIAlertDialogPresenter.getDialogPresenter().showAlertDialog(context,
                R.string.sdk_alert_dialog_customer_input, -1, -1, -1, null);
    }
}
