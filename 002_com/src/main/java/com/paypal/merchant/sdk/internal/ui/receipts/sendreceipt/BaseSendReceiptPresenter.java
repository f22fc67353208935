package com.paypal.merchant.sdk.internal.ui.receipts.sendreceipt;

import com.paypal.merchant.sdk.internal.SDKCore;
import com.paypal.merchant.sdk.internal.ui.SDKUITransactionController;
import com.paypal.merchant.sdk.internal.ui.receipts.BaseReceiptPresenter;

/**
 * Shared presenter for the send-receipt screen. Subclasses supply the validation rule, the send
 * action and the send method.
 */
public abstract class BaseSendReceiptPresenter extends BaseReceiptPresenter {

    protected SendReceiptActivity mSendReceiptActivity;
    /**
     * Null until initComponents runs, so handleBackClick and reportNextClick need initComponents
     * to have run first.
     */
    protected SendReceiptReportingDescriptor.Descriptor mReportingDescriptor;

    public BaseSendReceiptPresenter(SendReceiptActivity parent,
                                    SDKUITransactionController sdkuiTransactionController) {
        super(parent, sdkuiTransactionController);
        mSendReceiptActivity = parent;
    }

    /**
     * Initializes the current Send activity view with relevant information and components based
     * on the send receipt method.
     */
    @Override
    public void initComponents() {
        super.initComponents();

        // Create the descriptor for this experience
        mReportingDescriptor = SendReceiptReportingDescriptor.getDescriptor(
                SDKCore.getTrackingService(), getSendMethod(), mTransactionSession.isRefund());

        // Log tracking information for the page
        mReportingDescriptor.logPageView();
    }

    /**
     * Empty by default. Each subclass overrides only the handler for its own send method.
     */
    public void handleSendEmailClick(String destination) {

    }

    public void handleSendPhoneClick(String destination, String countryCode) {

    }

    /**
     * Logs the back click and closes the activity without a receipt being sent.
     */
    public void handleBackClick() {
        mReportingDescriptor.logBackLink();
        mSendReceiptActivity.finishNoReceiptSent();
    }

    /**
     * Check that the input is a valid entry depending on the receipt
     * method (e-mail or SMS), and enable/disable the send button.
     *
     * @param email the value to validate
     */
    public void validateEntry(String email) {
        // The argument is whatever was entered, an e-mail address or a phone number, and the
        // subclass's validEntry decides.
        if(validEntry(email)) {
            mSendReceiptActivity.enableSendButton();
        } else {
            mSendReceiptActivity.disableSendButton();
        }
    }

    public void reportNextClick() {
        mReportingDescriptor.logNextLink();
    }

    /**
     * Check if the entered input is valid depending on the input type
     *
     * @param input entered by the user
     * @return boolean true if valid, false otherwise
     */
    abstract boolean validEntry(String input);

    /**
     * Handles a click on the send button.
     */
    abstract void handleSendClick();

    /**
     * Provides the method of transmitting the receipt that is being used.
     *
     * @return Send method type
     */
    abstract SendReceiptActivity.SendMethod getSendMethod();

}
