/*
 * Runs the text-message branch of the send-receipt screen. When the layout is set up, it shows the
 * merchant country's dialing prefix and prefills a phone number already on the buyer info, except
 * for refunds. A send click is passed to the activity; handleSendPhoneClick then checks the number
 * against Android's phone pattern. Valid input is written to the buyer info and sent as a receipt;
 * invalid input makes the activity show an error.
 */
package com.paypal.merchant.sdk.internal.ui.receipts.sendreceipt;

import android.util.Patterns;

import com.paypal.merchant.sdk.domain.BuyerInfo;
import com.paypal.merchant.sdk.internal.PerCountryData;
import com.paypal.merchant.sdk.internal.SDKCore;
import com.paypal.merchant.sdk.internal.domain.BuyerInfoImpl;
import com.paypal.merchant.sdk.internal.domain.Country;
import com.paypal.merchant.sdk.internal.ui.SDKUITransactionController;
import com.paypal.merchant.sdk.internal.util.Logging;
import com.paypal.merchant.sdk.internal.util.StringUtil;

/**
 * Controller for sending sms receipts
 */
public class SendTextReceiptPresenter extends BaseSendReceiptPresenter {
    private static final String LOG_TAG = SendTextReceiptPresenter.class.getSimpleName();

    public SendTextReceiptPresenter(final SendReceiptActivity parent, final SDKUITransactionController sdkuiTransactionController) {
        super(parent, sdkuiTransactionController);
    }

    @Override
    public void onLayoutInitialized() {
        super.onLayoutInitialized();

        String merchantCountryPhoneCode = getDialingPrefix();

        mSendReceiptActivity.setUpForTextReceipt(merchantCountryPhoneCode);

        populateExistingPhone();
    }

    private void populateExistingPhone() {
        final BuyerInfo buyerInfo = getBuyerInfo();
        // Refunds never get the prefill, even when the buyer info already carries a phone number.
        if (null != buyerInfo && !mTransactionSession.isRefund()) {
            String existingPhone = buyerInfo.getPhone();
            // Only a non-empty stored number is copied in, so an empty value never replaces what
            // the field already shows.
            if (null != existingPhone && !existingPhone.isEmpty()) {
                mSendReceiptActivity.setInput(existingPhone);
            }
        }
    }

    private String getDialingPrefix() {
        final Country country = SDKCore.getCurrentCountry();
        StringBuilder dialingPrefix = new StringBuilder();
        // A leading plus is added to the country's prefix, so a country whose prefix is 44 yields
        // "+44".
        dialingPrefix.append("+").append(PerCountryData.getDialingPrefix(country));
        return dialingPrefix.toString();
    }

    @Override
    public void handleSendPhoneClick(String phone, String countryCode) {
        reportNextClick();

        Logging.d(LOG_TAG, "handleSendPhoneClick phone: " + phone);
        // Only the number itself is validated; the country code is passed through unchecked.
        if (validEntry(phone)) {
            sendTextReceipt(phone, countryCode);
        } else {
            mSendReceiptActivity.showInvalidPhone();
        }
    }

    @Override
    SendReceiptActivity.SendMethod getSendMethod() {
        return SendReceiptActivity.SendMethod.PHONE;
    }

    @Override
    void handleSendClick() {
        mSendReceiptActivity.handlePhoneSendClick();
    }

    private void sendTextReceipt(String phone, String countryCode) {
        Logging.d(LOG_TAG, "sendTextReceipt phone: " + phone + "callingCode: " + countryCode);
        BuyerInfoImpl.Builder infoBuilder = new BuyerInfoImpl.Builder();
        infoBuilder.setPhoneNumber(phone);
        infoBuilder.setPhoneCallingCode(countryCode);

        setupBuyerInfo(infoBuilder);

        // The receipt target joins the calling code and the number with a hyphen, e.g. code "1"
        // and phone "5551234" give "1-5551234".
        sendReceipt(countryCode + "-" + phone);
    }

    @Override
    boolean validEntry(final String phoneWithCode) {
        // Empty input is rejected by StringUtil before Patterns.PHONE is tried, and matches()
        // requires the whole string to fit the pattern, not just part of it.
        return StringUtil.isNotEmpty(phoneWithCode) && Patterns.PHONE.matcher(phoneWithCode).matches();
    }
}
