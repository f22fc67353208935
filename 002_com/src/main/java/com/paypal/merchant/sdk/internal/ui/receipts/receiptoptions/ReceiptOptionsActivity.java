/*
 * Builds the receipt-options screen for a finished payment or refund and passes every user action
 * to a ReceiptOptionsPresenter. initComponents creates the presenter and connects it to the
 * activity. initLayout inflates the options body into the template's scroll view and wires four
 * fixed click listeners. The presenter calls back into the public setters to show the status
 * title, icon, message, action-bar amount and masked buyer contact, and to add option buttons.
 * Send-receipt screens are started for a result, and that result goes back to the presenter, which
 * decides how the flow ends.
 */
package com.paypal.merchant.sdk.internal.ui.receipts.receiptoptions;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.paypal.merchant.sdk.R;
import com.paypal.merchant.sdk.domain.SDKReceiptScreenOptions;
import com.paypal.merchant.sdk.internal.ui.SDKUIFactory;
import com.paypal.merchant.sdk.internal.ui.receipts.BaseReceiptActivity;
import com.paypal.merchant.sdk.internal.ui.receipts.sendreceipt.SendReceiptActivity;
import com.paypal.merchant.sdk.internal.util.Logging;

/**
 * mSDKUITransactionController, BUYER_INFO_EXTRA, finishReceiptSent and finishNoReceiptSent are not
 * declared here, so they come from BaseReceiptActivity or above.
 */
public class ReceiptOptionsActivity extends BaseReceiptActivity {
    protected static final String LOG_TAG = ReceiptOptionsActivity.class.getSimpleName();

    /**
     * The edit icons beside the email and text buttons are made visible only by showMaskedEmail
     * and showMaskedPhone, and they open the send screen so a different contact can be entered.
     */
    private ImageView mEditEmailButton;
    private ImageView mEditTextButton;
    private TextView mStatus;
    private TextView mEmailButton;
    private TextView mTextButton;
    private TextView mActionBarTitle;
    private TextView mMessage;
    private ImageView mIcon;

    /**
     * Set in initComponents; all click listeners and onActivityResult delegate to it, so no click
     * should arrive before initComponents has run.
     */
    private ReceiptOptionsPresenter mPresenter;

    @Override
    public void initComponents() {
        super.initComponents();

        mPresenter = new ReceiptOptionsPresenter(this, mSDKUITransactionController);
        SDKUIFactory.hookupActivityAndPresenter(this, mPresenter);
    }

    @Override
    public void initLayout() {
        setContentView(R.layout.sdk_receipt_options_screen_template);
        // The template supplies the action bar and a ScrollView with id content. The options body
        // is inflated without a parent and then added to it, so the findViewById calls below only
        // find views from the options layout after addView.
        final ScrollView content = (ScrollView)findViewById(R.id.content);
        final View optionsView = getLayoutInflater().inflate(R.layout.sdk_activity_receipt_options, null);

        content.addView(optionsView);
        mActionBarTitle = (TextView)findViewById(R.id.ab_title);
        mIcon = (ImageView)findViewById(R.id.ab_status);
        mStatus = (TextView)findViewById(R.id.payment_complete_title);
        mMessage = (TextView)findViewById(R.id.payment_complete_msg);
        mEmailButton = (TextView)findViewById(R.id.id_email_button);
        mEmailButton.setOnClickListener(new EmailButtonClickListener());

        mTextButton = (TextView)findViewById(R.id.id_text_button);
        mTextButton.setOnClickListener(new TextButtonClickListener());

        mEditEmailButton = (ImageView)findViewById(R.id.id_change_receipt_email);
        mEditEmailButton.setOnClickListener(new ChangeEmailButtonClickListener());

        mEditTextButton = (ImageView)findViewById(R.id.id_change_receipt_text);
        mEditTextButton.setOnClickListener(new ChangeTextButtonClickListener());
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        Logging.d(LOG_TAG, "onActivityResult requestCode: " + requestCode + " resultCode: " + resultCode);
        mPresenter.handleActivityResult(requestCode, resultCode);
    }

    @Override
    public void onBackPressed() {
        // Back presses are ignored on this screen
    }

    public void setActionBarTitle(final String actionBarTitle) {
        mActionBarTitle.setText(actionBarTitle);
    }

    /**
     * Success titles leave the status icon as the layout defines it. Failure, decline, cancel and
     * refund-failure titles also switch it to the declined drawable.
     */
    public void setPaymentCompleteTitle() {
        setTitle(getString(R.string.sdk_actvy_receipt_title_payment_complete));
    }

    public void setPaymentFailedTitle() {
        setTitle(getString(R.string.sdk_actvy_receipt_title_payment_failed));
        setFailedStatus();
    }

    public void setPaymentDeclineTitle() {
        setTitle(getString(R.string.sdk_actvy_receipt_title_payment_declined));
        setFailedStatus();
    }

    /**
     * Only the cancelled case also replaces the message text below the title.
     */
    public void setPaymentCancelledTitle() {
        setTitle(getString(R.string.sdk_actvy_receipt_title_transaction_cancelled));
        setMessage(getString(R.string.sdk_actvy_receipt_trxn_cancelled_msg_ask_customer));
        setFailedStatus();
    }

    public void setRefundSuccessTitle() {
        setTitle(getString(R.string.sdk_actvy_receipt_title_refund_success));
    }

    public void setRefundFailureTitle() {
        setTitle(getString(R.string.sdk_actvy_receipt_title_refund_failure));
        setFailedStatus();
    }

    private void setTitle(final String title) {
        mStatus.setText(title);
    }

    private void setFailedStatus() {
        mIcon.setBackgroundResource(R.drawable.ic_x_declined);
    }

    private void setMessage(final String msg) {
        mMessage.setText(msg);
    }

    /**
     * Adds a single button to the screen.
     * @param btnText Button text
     * @param callback Button callback
     */
    public void addButton(final String btnText,
            final SDKReceiptScreenOptions.SDKTransactionScreenOptionCallback callback) {
        // The container is looked up on every call, so this only works after initLayout; without
        // the container the button is dropped. Buttons are appended in call order, and a null
        // callback still adds a button whose clicks do nothing.
        final LinearLayout linearLayout = (LinearLayout) findViewById(R.id.id_options_layout);
        if (null == linearLayout) {
            return;
        }
        final LayoutInflater inflater = LayoutInflater.from(this);
        final View view = inflater.inflate(R.layout.sdk_layout_receipt_options_item, null);
        final TextView textView = (TextView) view.findViewById(R.id.id_receipt_options_button);
        textView.setText(btnText);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                if (null != callback) {
                    // Hands this activity to the callback, matching the Activity parameter of
                    // onOptionSelected.
                    callback.onOptionSelected(ReceiptOptionsActivity.this);
                }
            }
        });
        linearLayout.addView(view);
    }

    private class EmailButtonClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            Logging.d(LOG_TAG, "Email Button onClick");
            mPresenter.handleSendReceiptViaEmailClicked();
        }
    }

    private class TextButtonClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            Logging.d(LOG_TAG, "Text Button onClick");
            mPresenter.handleSendReceiptViaTextClicked();
        }
    }

    private class ChangeTextButtonClickListener implements View.OnClickListener {
        @Override
        public void onClick(final View view) {
            mPresenter.goToTextReceipt();
        }
    }

    private class ChangeEmailButtonClickListener implements View.OnClickListener {
        @Override
        public void onClick(final View view) {
            mPresenter.goToEmailReceipt();
        }
    }

    /**
     * The presenter passes the calling code and masked number already joined; showing the edit
     * icon lets a different number be entered instead.
     */
    public void showMaskedPhone(final String maskedPhone) {
        mTextButton.setText(maskedPhone);
        mEditTextButton.setVisibility(View.VISIBLE);
    }

    public void showMaskedEmail(final String maskedEmail) {
        mEmailButton.setText(maskedEmail);
        mEditEmailButton.setVisibility(View.VISIBLE);
    }

    /**
     * Added after the host-supplied options in addReceiptOptionButtons, so it is the last button
     * in the list.
     */
    public void addNoReceiptButton() {
        addButton(getString(R.string.sdk_actvy_receipt_option_no_receipt), new SDKReceiptScreenOptions.SDKTransactionScreenOptionCallback() {
            @Override
            public void onOptionSelected(final Activity activity) {
                mPresenter.handleNoReceiptClicked();
            }
        });
    }

    public void goToEmailReceiptScreen(final String email) {
        final Intent intent = buildSendReceiptIntent(email, SendReceiptActivity.SendMethod.EMAIL);
        // The request code comes back in onActivityResult, where only the result code affects the
        // outcome.
        startActivityForResult(intent, 5003);
    }

    public void goToTextReceiptScreen(final String phoneNumber) {
        final Intent intent = buildSendReceiptIntent(phoneNumber, SendReceiptActivity.SendMethod.PHONE);
        startActivityForResult(intent, 5004);
    }

    /**
     * data is the full email or phone from the buyer info, or an empty string when none is known;
     * SendReceiptActivity receives it under BUYER_INFO_EXTRA together with the method code.
     */
    private Intent buildSendReceiptIntent(final String data, final SendReceiptActivity.SendMethod sendMethod) {
        final Intent intent = new Intent(this, SendReceiptActivity.class);
        intent.putExtra(SendReceiptActivity.RECEIPT_SEND_METHOD, sendMethod.getMethod());
        intent.putExtra(BUYER_INFO_EXTRA, data);

        return intent;
    }
}
