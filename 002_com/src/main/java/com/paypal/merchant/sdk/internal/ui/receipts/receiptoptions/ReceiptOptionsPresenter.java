/*
 * Decides what the receipt-options screen shows and how the transaction flow ends. After layout it
 * exits at once if the session has neither a transaction record nor an invoice. Otherwise it shows
 * the controller's dialog, sets titles from the session state, adds host-supplied option buttons
 * plus a no-receipt button, and shows any masked buyer contact. Email and text clicks either send
 * straight to a known masked contact or open the send screen so a contact can be entered. The
 * exits shown all go through finishTransactionFlow, which reports the outcome to the session's
 * listener, unregisters the controller's listeners and closes the activity.
 */
package com.paypal.merchant.sdk.internal.ui.receipts.receiptoptions;

import com.paypal.merchant.sdk.PayPalHereSDK;
import com.paypal.merchant.sdk.TransactionManager;
import com.paypal.merchant.sdk.domain.PPError;
import com.paypal.merchant.sdk.domain.SDKReceiptScreenOptions;
import com.paypal.merchant.sdk.internal.SDKCore;
import com.paypal.merchant.sdk.internal.domain.BuyerInfoImpl;
import com.paypal.merchant.sdk.internal.ui.SDKUITransactionController;
import com.paypal.merchant.sdk.internal.ui.receipts.BaseReceiptPresenter;
import com.paypal.merchant.sdk.internal.util.BigDecimalUtils;
import com.paypal.merchant.sdk.internal.util.CurrencyUtil;
import com.paypal.merchant.sdk.internal.util.StringUtil;

import java.util.Map;

public class ReceiptOptionsPresenter extends BaseReceiptPresenter {

    /**
     * Kept as the concrete activity type so the presenter can call its screen-specific setters and
     * navigation methods.
     */
    private ReceiptOptionsActivity mOptionsActivity;
    /**
     * Chosen in initComponents from the session's refund and cancel or decline state, so the click
     * handlers log the link names that match the transaction type.
     */
    private ReceiptOptionsReportingDescriptor.Descriptor mReportingDescriptor;

    public ReceiptOptionsPresenter(ReceiptOptionsActivity activity, SDKUITransactionController sdkUITransactionController) {
        super(activity, sdkUITransactionController);

        mOptionsActivity = activity;
    }

    @Override
    public void initComponents() {
        super.initComponents();
        mReportingDescriptor = ReceiptOptionsReportingDescriptor.getDescriptor(SDKCore.getTrackingService(), mTransactionSession);
        // Reported once each time initComponents runs, with the page chosen by the descriptor.
        mReportingDescriptor.logPageView();
    }

    @Override
    public void onLayoutInitialized() {
        super.onLayoutInitialized();

        // With neither a record nor an invoice there is nothing to give a receipt for, so the flow
        // ends as no-receipt-sent before any view is filled in.
        if (null == mTransactionSession.getTransactionRecord() && null == mTransactionSession.getInvoice()) {
            finishTransactionFlow(false);
            return;
        }

        mSDKUITransactionController.showReceiptOptionsDialog();

        // Titles, buttons and contact details are set here rather than in initComponents because
        // they need the activity's views, which exist only once the layout is initialized.
        setupTitles();
        addReceiptOptionButtons();
        checkForBuyerInfo();
    }

    /**
     * Email and phone are checked separately, so either, both or neither edit icon can appear. The
     * phone label is the calling code, a space, then the masked number; for example "44" and "***
     * 789" become "44 *** 789".
     */
    private void checkForBuyerInfo() {
        if (null != mBuyerInfo) {
            String maskedEmail = mBuyerInfo.getMaskedEmail();
            String callingCode = mBuyerInfo.getPhoneCallingCode();
            String maskedPhone = mBuyerInfo.getMaskedPhone();

            if (StringUtil.isNotEmpty(maskedEmail)) {
                mOptionsActivity.showMaskedEmail(maskedEmail);
            }

            if (StringUtil.isNotEmpty(maskedPhone)) {
                mOptionsActivity.showMaskedPhone(callingCode + " " + maskedPhone);
            }
        }
    }

    private void setupTitles() {

        // Success is checked first. A cancelled refund uses the refund-failure title, a decline
        // uses the payment-declined title whether or not it is a refund, and if no state matches
        // the title text is left unchanged.
        if (mTransactionSession.isTransactionSuccess()) {
            if (mTransactionSession.isRefund()) {
                mOptionsActivity.setRefundSuccessTitle();
            } else {
                mOptionsActivity.setPaymentCompleteTitle();
            }
        } else if (mTransactionSession.isTransactionFailed()) {
            if (mTransactionSession.isRefund()) {
                mOptionsActivity.setRefundFailureTitle();
            } else {
                mOptionsActivity.setPaymentFailedTitle();
            }
        } else if (mTransactionSession.isTransactionCancelled()) {
            if (mTransactionSession.isRefund()) {
                mOptionsActivity.setRefundFailureTitle();
            } else {
                mOptionsActivity.setPaymentCancelledTitle();
            }
        } else if (mTransactionSession.isTransactionDeclined()) {
            mOptionsActivity.setPaymentDeclineTitle();
        }

        // Format action bar title
        final String actionBarTitle = CurrencyUtil.getCurrencySymbol(PayPalHereSDK.getMerchantManager().getActiveMerchant().getMerchantCurrency().getCurrencyCode()) +
                BigDecimalUtils.formatAsString(mTransactionSession.getAmount());

        mOptionsActivity.setActionBarTitle(actionBarTitle);
    }

    private void addReceiptOptionButtons() {
        // Host options are added in the map's iteration order, and entries whose callback is null
        // are skipped.
        SDKReceiptScreenOptions screenOption = getScreenOptions();
        if (null != screenOption) {
            Map<String, SDKReceiptScreenOptions.SDKTransactionScreenOptionCallback> options = screenOption.getScreenOptions();
            if (null != options) {
                for (Map.Entry<String, SDKReceiptScreenOptions.SDKTransactionScreenOptionCallback> option : options.entrySet()) {
                    String txt = option.getKey().toString();
                    SDKReceiptScreenOptions.SDKTransactionScreenOptionCallback callback = option.getValue();
                    if (null != txt && null != callback) {
                        mOptionsActivity.addButton(txt, callback);
                    }
                }
            }
        }

        // Appended even when the host supplies no options, so the screen always offers a way to
        // finish without a receipt.
        mOptionsActivity.addNoReceiptButton();
    }

    public SDKReceiptScreenOptions getScreenOptions() {
        return mTransactionSession.getTransactionController().getReceiptScreenOptions();
    }

    public TransactionManager.PaymentResponse getFinalizePaymentResponseWithUpdatedReceiptOptions(final boolean receiptsSent) {
        // The session's response must be a PaymentResponseImpl for the cast to succeed. The
        // receipt-sent flag is set on that same object, which is then returned.
        final TransactionManager.PaymentResponse paymentResponse = mTransactionSession.getFinalizePaymentResponse();
        if (receiptsSent) {
            ((SDKUITransactionController.PaymentResponseImpl)paymentResponse).setReceiptSent(true);
        } else {
            ((SDKUITransactionController.PaymentResponseImpl)paymentResponse).setReceiptSent(false);
        }

        return paymentResponse;
    }

    private void finishTransactionFlow(boolean receiptSent) {
        // Refunds that have a cash-or-check listener report to it. Everything else reports to the
        // transaction listener if one is set. A successful session reaches onSuccess; every other
        // state reports ErrorHandledBySDK, and the payment error also carries receiptSent as
        // "true" or "false".
        if (mTransactionSession.isRefund() && mTransactionSession.getCashorCheckRefundResponseListener() != null) {
            if (mTransactionSession.isTransactionSuccess()) {
                mTransactionSession.getCashorCheckRefundResponseListener().onSuccess(mTransactionSession.getCashorCheckRefunResponseStatus());
            } else {
                mTransactionSession.getCashorCheckRefundResponseListener().onError(new PPError<>(TransactionManager.PaymentErrors.ErrorHandledBySDK));
            }
        } else {
            if (mTransactionSession.getTransactionResponseListener() != null) {
                if (mTransactionSession.isTransactionSuccess()) {
                    mTransactionSession.getTransactionResponseListener().onSuccess(getFinalizePaymentResponseWithUpdatedReceiptOptions(receiptSent));
                } else {
                    mTransactionSession.getTransactionResponseListener().onError(new PPError<>(TransactionManager.PaymentErrors.ErrorHandledBySDK, Boolean.toString(receiptSent)));
                }
            }
        }

        // Runs after the listener callbacks, so the host is notified before the controller drops
        // its listeners.
        mSDKUITransactionController.unRegisterAllListeners(true);

        // The activity finishes through the variant that matches whether a receipt was sent.
        if (receiptSent) {
            mOptionsActivity.finishReceiptSent();
        } else {
            mOptionsActivity.finishNoReceiptSent();
        }
    }

    public void handleNoReceiptClicked() {
        // Logs the tap before ending the flow, because finishing closes the activity.
        mReportingDescriptor.logNoneLink();
        finishTransactionFlow(false);
    }

    public void handleSendReceiptViaEmailClicked() {

        mReportingDescriptor.logEmailLink();

        // A known masked email lets the receipt go straight to that contact without opening the
        // entry screen; otherwise the send screen opens so an address can be entered.
        if (null != mBuyerInfo && StringUtil.isNotEmpty(mBuyerInfo.getMaskedEmail())) {
            sendEmailReceipt();
        } else {
            goToEmailReceipt();
        }
    }

    public void handleSendReceiptViaTextClicked() {

        mReportingDescriptor.logTextLink();

        // Same choice as for email, keyed on the masked phone.
        if (null != mBuyerInfo && StringUtil.isNotEmpty(mBuyerInfo.getMaskedPhone())) {
            sendTextReceipt();
        } else {
            goToTextReceipt();
        }
    }

    public void goToEmailReceipt() {
        String email = "";
        // Passes the full email, not the masked one, to the send screen, or an empty string when
        // there is none.
        if (null != mBuyerInfo && StringUtil.isNotEmpty(mBuyerInfo.getEmail())) {
            email = mBuyerInfo.getEmail();
        }

        mOptionsActivity.goToEmailReceiptScreen(email);
    }

    public void goToTextReceipt() {
        String phone = "";
        if (null != mBuyerInfo && StringUtil.isNotEmpty(mBuyerInfo.getPhone())) {
            phone = mBuyerInfo.getPhone();
        }

        mOptionsActivity.goToTextReceiptScreen(phone);
    }

    private void sendEmailReceipt() {
        final String maskedEmail = mBuyerInfo.getMaskedEmail();
        // Starts from an empty builder, so the buyer info handed to setupBuyerInfo carries only
        // the masked email.
        final BuyerInfoImpl.Builder builder = new BuyerInfoImpl.Builder();
        builder.setMaskedEmail(maskedEmail);

        setupBuyerInfo(builder);
        sendReceipt(maskedEmail);
    }

    private void sendTextReceipt() {
        final String maskedPhone = mBuyerInfo.getMaskedPhone();
        final String phoneCC = mBuyerInfo.getPhoneCallingCode();

        // Sets both the masked number and its calling code, because the masked number alone lacks
        // the calling code.
        final BuyerInfoImpl.Builder builder = new BuyerInfoImpl.Builder();
        builder.setMaskedPhone(maskedPhone);
        builder.setPhoneCallingCode(phoneCC);

        setupBuyerInfo(builder);
        sendReceipt(maskedPhone);
    }

    public void handleActivityResult(final int requestCode, final int resultCode) {
        // requestCode is not consulted, so results from the email and text screens are handled
        // alike. Any result code other than the two named ones, including the platform's cancel
        // result, ends the flow with receiptSent false.
        boolean receiptSent;

        // 6003: returned without finishing, 6006: receipt was sent
        if (6003 == resultCode) {
            return;
        } else if (6006 == resultCode) {
            receiptSent = true;
        } else {
            receiptSent = false;
        }

        finishTransactionFlow(receiptSent);
    }

    @Override
    protected void handleReceiptSuccess() {
        // Base-class hooks: success ends the flow with receiptSent true and failure with false, so
        // a failed send still closes the screen and notifies the listener.
        finishTransactionFlow(true);
    }

    @Override
    protected void handleReceiptFailure() {
        finishTransactionFlow(false);
    }
}
