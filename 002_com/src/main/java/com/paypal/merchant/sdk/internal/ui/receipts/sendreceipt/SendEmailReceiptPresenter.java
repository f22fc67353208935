package com.paypal.merchant.sdk.internal.ui.receipts.sendreceipt;

import android.util.Patterns;

import com.paypal.merchant.sdk.domain.BuyerInfo;
import com.paypal.merchant.sdk.internal.domain.BuyerInfoImpl;
import com.paypal.merchant.sdk.internal.ui.SDKUITransactionController;
import com.paypal.merchant.sdk.internal.util.Logging;
import com.paypal.merchant.sdk.internal.util.StringUtil;

/**
 * Contains logic to handle send email receipt interactions.
 */
public class SendEmailReceiptPresenter extends BaseSendReceiptPresenter {

    private static final String LOG_TAG = SendEmailReceiptPresenter.class.getSimpleName();

    public SendEmailReceiptPresenter(SendReceiptActivity parent,
                                     SDKUITransactionController sdkuiTransactionController) {
        super(parent, sdkuiTransactionController);
    }

    /**
     * Performs on layout creation customizations to the email layout.
     */
    @Override
    public void onLayoutInitialized() {
        // Order matters: the layout switches to e-mail mode and may be filled from the intent
        // extra first, then populateExistingEmail overwrites it with a captured address if there
        // is one.
        super.onLayoutInitialized();
        mSendReceiptActivity.setUpForEmailReceipt();
        populateExistingEmail();
    }

    /**
     * If an e-mail was previously captured, populate that value.
     * Don't populate the default placeholder address.
     */
    private void populateExistingEmail() {
        BuyerInfo buyerInfo = getBuyerInfo();

        // Refunds never get a prefilled address.
        if (null != buyerInfo && !mTransactionSession.isRefund()) {
            String existingEmail = buyerInfo.getEmail();
            if (null != existingEmail && !existingEmail.equals(SendReceiptActivity.DEFAULT_EMAIL) &&
                    !existingEmail.isEmpty()) {
                mSendReceiptActivity.setInput(existingEmail);
            }
        }
    }

    /**
     * Sends the e-mail receipt if the address is valid, otherwise shows an error.
     *
     * @param email the e-mail address to which the receipt will be sent
     */
    @Override
    public void handleSendEmailClick(String email) {
        // The next link is logged even when the address is then rejected.
        reportNextClick();
        Logging.d(LOG_TAG, "handleSendEmailClick email: " + email);
        if (validEntry(email)) {
            sendEmailReceipt(email);
        } else {
            mSendReceiptActivity.showInvalidEmailToast();
        }
    }

    @Override
    SendReceiptActivity.SendMethod getSendMethod() {
        return SendReceiptActivity.SendMethod.EMAIL;
    }

    /**
     * Landed on the page because the button was clicked.
     * Lets the activity pass the entered address on to
     * handleSendEmailClick.
     */
    @Override
    void handleSendClick() {
        Logging.d(LOG_TAG, "handleSendClick");
        mSendReceiptActivity.handleEmailSendClick();
    }

    /**
     * Sets up the buyer info with the given address and sends the receipt.
     *
     * @param email
     */
    private void sendEmailReceipt(String email) {
        Logging.d(LOG_TAG, "sendEmailReceipt Email: " + email);
        // The builder carries the entered address into the buyer info before the receipt goes out.
        BuyerInfoImpl.Builder infoBuilder = new BuyerInfoImpl.Builder();
        infoBuilder.setEmail(email);
        setupBuyerInfo(infoBuilder);
        sendReceipt(email);
    }

    /**
     * @param email
     * @return boolean value for whether or not the email is valid.
     */
    @Override
    boolean validEntry(String email) {
        return StringUtil.isNotEmpty(email) &&
                Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

}
