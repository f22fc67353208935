package com.paypal.merchant.sdk.internal.ui.receipts.sendreceipt;

import android.content.Intent;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.paypal.merchant.sdk.R;
import com.paypal.merchant.sdk.internal.ui.SDKUIFactory;
import com.paypal.merchant.sdk.internal.ui.receipts.BaseReceiptActivity;
import com.paypal.merchant.sdk.internal.util.Logging;
import com.paypal.merchant.sdk.internal.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Send a receipt via E-mail or Text (SMS) activity.
 * <p/>
 * Accepts an extra for a buyer information object, and
 * an extra for receipt delivery method.
 */
public class SendReceiptActivity extends BaseReceiptActivity {

    private static final String LOG_TAG = SendReceiptActivity.class.getSimpleName();

    public static String RECEIPT_SEND_METHOD = "receiptsendmethod";

    // Default placeholder e-mail address, never shown to the user
    public static final String DEFAULT_EMAIL = "noreply@merchant.example";

    /**
     * A "+" plus at least one digit, e.g. "+1".
     */
    private final int MIN_COUNTRY_CODE_LENGTH = 2;

    // Input fields
    protected EditText mSendInput;

    // Buttons
    protected TextView mSendButton;

    // Selectors
    protected Spinner mCountryCodeSpinner;

    // Views
    private TextView mInternationalCodeMsg;
    private TextView mTitleView;

    // Input fields
    private EditText mCountryCodeInput;

    // Country code map and list
    private final Map<String, String> mInternationalDialCodeMap = new HashMap<String, String>();
    private final List<String> mDisplayedCountryNames = new ArrayList<String>();
    private String[] mRawCountryArray;

    // Image views
    private ImageView mReceiptTypeIcon;

    // Variable to know receipt to be sent via SMS/E-mail
    private SendMethod mSendMethod;

    // Send Receipt presenter
    private BaseSendReceiptPresenter mController;

    // TextView for disclaimer message
    private TextView mReceiptsDisclaimer;

    // Boolean that tracks whether the receipt has been sent or not.
    private boolean receiptSent = false;

    public enum SendMethod {

        EMAIL("email"), PHONE("phone");

        private final String _method;

        SendMethod(String method) {
            this._method = method;
        }

        public String getMethod() {
            return this._method;
        }

    }

    /**
     * Initializes the base activity and custom Send Receipt components.
     */
    @Override
    public void initComponents() {
        super.initComponents();
        Intent intent = this.getIntent();

        // Any value other than "phone", including a missing extra, falls back to e-mail.
        String sendMethod = intent.getStringExtra(RECEIPT_SEND_METHOD);
        if(null != sendMethod && sendMethod.equals(SendMethod.PHONE.getMethod())) {
            mSendMethod = SendMethod.PHONE;
            mController = new SendTextReceiptPresenter(this, mSDKUITransactionController);
        } else {
            mSendMethod = SendMethod.EMAIL;
            mController = new SendEmailReceiptPresenter(this, mSDKUITransactionController);
        }

        // Runs after the presenter is built, so the hookup always gets a non-null presenter.
        SDKUIFactory.hookupActivityAndPresenter(this, mController);
    }

    /**
     * Populates the send input with the supplied text.
     * @param input Email or phone to use
     */
    public void setInput(String input) {
        // setText fires DestinationChangeListener, so prefilled input is validated and may enable
        // the send button.
        mSendInput.setText(input);
    }

    /**
     * Initialize the resources related to this layout.
     * Add input text and send click listeners,
     * set the country code selector.
     */
    @Override
    public void initLayout() {
        setContentView(R.layout.sdk_screen_template_destination);
        ScrollView content =
                (ScrollView) findViewById(R.id.content);

        // Inflated without a parent, then added to the scroll view below.
        View layout =
                getLayoutInflater()
                        .inflate(R.layout.sdk_activity_send_receipt, null);

        content.addView(layout);

        mSendButton =
                (TextView) findViewById(R.id.ab_right_button);
        // Starts disabled. Only validateEntry enables it, once the input passes the presenter's
        // check.
        mSendButton.setEnabled(false);
        mSendButton.setVisibility(View.VISIBLE);
        mSendButton.setText(getString(R.string.sdk_actvy_receipt_title_send));
        mSendButton.setTextColor(getResources().getColor(R.color.sdk_dark_grey));
        mSendInput = (EditText) findViewById(R.id.send_location);
        mReceiptTypeIcon =
                (ImageView) findViewById(R.id.receipt_type_icon);

        mInternationalCodeMsg =
                (TextView) findViewById(R.id.sms_intl_code_msg);

        mCountryCodeSpinner =
                (Spinner) findViewById(R.id.country_selector);

        mCountryCodeInput =
                (EditText) findViewById(R.id.country_code);

        ImageView backView =
                (ImageView) findViewById(R.id.ab_left_image);
        backView.setVisibility(View.VISIBLE);
        backView.setOnClickListener(new BackClickListener());

        mReceiptsDisclaimer =
                (TextView) findViewById(R.id.receipts_disclaimer);

        mTitleView =
                (TextView)findViewById(R.id.ab_title);

        mSendInput.addTextChangedListener(new DestinationChangeListener());
        mSendButton.setOnClickListener(new SendClickListener());

        initializeIMEActions();
    }

    /**
     * Add the relevant IME actions to the EditText fields.
     */
    private void initializeIMEActions() {

        // Sends the receipt when the enter key is pressed.
        final View.OnKeyListener doneKeyListener = new View.OnKeyListener() {
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                // Acts only on ACTION_DOWN, so the key-up event of the same Enter press does not
                // send again.
                if (event.getAction() == KeyEvent.ACTION_DOWN
                        && keyCode == KeyEvent.KEYCODE_ENTER
                        && !receiptSent) {
                    handleSendClick();
                }
                // Returning false leaves the event unconsumed, so the field's default handling
                // still runs.
                return false;
            }
        };

        mSendInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {
                // The receiptSent check stops a second send when both the IME action and the Enter
                // key fire for one press.
                if (actionId == EditorInfo.IME_ACTION_SEND && !receiptSent) {
                    handleSendClick();
                }
                return false;
            }
        });
        mSendInput.setOnKeyListener(doneKeyListener);

        // For SMS, a country code needs to also be present, so manage
        // that an appropriate action needs to be triggered.
        mCountryCodeInput.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                    mSendInput.requestFocus();
                }
                return false;
            }
        });

        // Move on to the send input on the "next" action
        mCountryCodeInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    mSendInput.requestFocus();
                }
                return false;
            }
        });

    }

    /**
     * Perform the action of the click.  Wrapped in separate method
     * so that keyboard actions can also invoke this.
     */
    private void handleSendClick() {
        // receiptSent is set after the presenter call, and only when the entry was valid. The
        // send button listener calls the presenter directly and never sets it.
        final boolean entryValid = mController.validEntry(mSendInput.getText().toString());
        mController.handleSendClick();
        receiptSent = entryValid;
    }

    /**
     * Set up the UI for sending an e-mail receipt.
     * E-mail icon.  Country code selector is not visible.
     * Country code text view is not visible.
     * Send input field has the e-mail hint.
     * Send input text field is set to e-mail input type.
     */
    public void setUpForEmailReceipt() {
        mReceiptTypeIcon
                .setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_email_xhdpi));
        mCountryCodeSpinner.setVisibility(View.GONE);
        mCountryCodeInput.setVisibility(View.GONE);
        mInternationalCodeMsg
                .setVisibility(View.GONE);
        mSendInput.setHint(
                R.string.sdk_actvy_receipt_email_hint);
        mSendInput.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
                | InputType.TYPE_CLASS_TEXT);
        View bottomDivider = findViewById(R.id.receipt_bottom_divider);
        bottomDivider.setVisibility(View.GONE);
        mTitleView.setText(getString(R.string.sdk_actvy_receipt_title_email));
        mReceiptsDisclaimer.setText(getResources().getString(R.string.email_receipt_privacy_message));
        getBuyerInfo();
    }

    /**
     * Sets up the UI for sending a SMS receipt.
     *
     * Text message icon.  Country code selector is visible, populate with current, and listener.
     * Country code text view is visible, populate with current, and listener.
     * Send input field has the phone hint.
     * Send input text field is set to phone type.
     *
     * @param merchantCountryPhoneCode Current phone code to initialize the dropdown
     */
    public void setUpForTextReceipt(final String merchantCountryPhoneCode) {
        mReceiptTypeIcon
                .setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_text_xhdpi));
        mInternationalCodeMsg.setVisibility(View.VISIBLE);
        mCountryCodeInput.setVisibility(View.VISIBLE);
        mCountryCodeInput.setInputType(InputType.TYPE_CLASS_PHONE);
        // The country code accepts "+" and digits. The send input below accepts digits only.
        mCountryCodeInput.setKeyListener(DigitsKeyListener.getInstance("+0123456789"));
        mCountryCodeInput.setOnFocusChangeListener(new CountryCodeFocusChangedListener());
        initializeCountryCodeSpinner(merchantCountryPhoneCode);
        mSendInput.setHint(
                R.string.sdk_actvy_receipt_text_hint);
        mSendInput.setInputType(InputType.TYPE_CLASS_PHONE);
        mSendInput.setKeyListener(DigitsKeyListener.getInstance("0123456789"));
        mSendInput.requestFocus();
        mTitleView.setText(getString(R.string.sdk_actvy_receipt_title_text));
        mReceiptsDisclaimer.setText(getResources().getString(R.string.sms_receipt_privacy_message));
        // Fills the input from the intent extra unless the extra is empty or the placeholder
        // address.
        getBuyerInfo();
    }

    /**
     * Hides keyboard and invokes the handleSendPhoneClick of the controller.
     * Expected that a phone number exists, but validation will
     * have occurred in the controller.
     */
    public void handlePhoneSendClick() {
        hideKeyboard(mSendInput);
        mController.handleSendPhoneClick(mSendInput.getText().toString(), mCountryCodeInput.getText().toString());
    }

    /**
     * Hides keyboard and invokes the handleSendEmailClick of the controller.
     * Expected that an email address exists, but validation will
     * have occurred in the controller.
     */
    public void handleEmailSendClick() {
        hideKeyboard(mSendInput);
        Logging.d(LOG_TAG, "handleEmailSendClick");
        mController.handleSendEmailClick(mSendInput.getText().toString());
    }

    /**
     * Retrive buyer information from intent if available and place in text field
     * if it is not empty and not the default address.
     */
    private void getBuyerInfo() {
        String buyerInfo = this.getIntent()
                .getStringExtra(BUYER_INFO_EXTRA);
        if (StringUtil.isNotEmpty(buyerInfo) && !DEFAULT_EMAIL.equals(buyerInfo)) {
            mSendInput.setText(buyerInfo);
        }
    }

    /**
     * Initialize the country code spinner.  Get the string array for country code map,
     * add mappings to the spinner, add spinner select listener, select merchant's default policy.
     *
     * @param merchantCountryPhoneCode Current phone code to initialize the dropdown
     */
    private void initializeCountryCodeSpinner(final String merchantCountryPhoneCode) {

        mRawCountryArray = getResources().getStringArray(R.array.sms_country_list);
        // Must run before the adapter is built, because the adapter is given
        // mDisplayedCountryNames. Each call appends to the map and list again.
        populateDialCodeMap();

        mCountryCodeSpinner.setOnItemSelectedListener(new CountrySelectedListener());

        // Populate the adapter for the spinner
        final ArrayAdapter<String> countryCodesSpinnerAdapter = new ArrayAdapter(
                this,
                R.layout.country_code_spinner,
                mDisplayedCountryNames);

        countryCodesSpinnerAdapter.setDropDownViewResource(R.layout.spinner_list_item);
        mCountryCodeSpinner.setAdapter(countryCodesSpinnerAdapter);
        mCountryCodeSpinner.setVisibility(View.VISIBLE);

        String merchantPhoneCode;
        // Make safe in case merchant doesn't have "+" at the beginning of the phone code
        if (merchantCountryPhoneCode.startsWith("+")) {
            merchantPhoneCode = merchantCountryPhoneCode;
        } else {
            merchantPhoneCode = "+" + merchantCountryPhoneCode;
        }
        // Get the default country information and initialize spinner
        mCountryCodeSpinner.setSelection(getItemPosition(getCountryNameFromInternationalCode(merchantPhoneCode)));
        mCountryCodeInput.setText(merchantPhoneCode);
    }

    /**
     * Generate a hash table of key value pairs of country and country code.
     * Descriptive text mapped to country code for display.
     */
    private void populateDialCodeMap() {
        for (String rawVal : mRawCountryArray) {
            // Each entry is "code,name", e.g. "+44,United Kingdom" maps "United Kingdom" to "+44".
            // An entry with no comma throws ArrayIndexOutOfBoundsException, and text after a
            // second comma is dropped. A repeated name keeps the last code in the map but appears
            // twice in the list.
            final String key[] = rawVal.split(",");
            mInternationalDialCodeMap.put(key[1], key[0]);
            mDisplayedCountryNames.add(key[1]);
        }
    }

    /**
     * Retrieve the country name from the international dial code
     *
     * @param countryCode Country to lookup from all available country map entries.
     */
    private String getCountryNameFromInternationalCode(String countryCode) {
        // Case-insensitive linear scan. If several names share a code, which one is returned
        // depends on HashMap iteration order. Returns "" when none match.
        for (Map.Entry<String, String> entry : mInternationalDialCodeMap.entrySet()) {
            if (entry.getValue().equalsIgnoreCase(countryCode)) {
                return entry.getKey();
            }
        }
        return "";
    }

    /**
     * Get the position of the array adapter that matches the string passed in
     * Used mostly to get the default dialing code
     *
     * @param searchString key value of the country to be fetched
     * @return position of the selected item, 0 (default) if not found
     */
    private int getItemPosition(String searchString) {
        int position = 0;
        for (String temp : mDisplayedCountryNames) {
            // searchString must not be null. The first matching position is returned.
            if (searchString.equals(temp)) {
                return position;
            }
            ++position;
        }
        // Not found also yields 0, the first item.
        return 0;
    }

    /**
     * Defers to the controller for tracking and specific processing
     * vis-a-vis back click behavior submitted to the controller.
     */
    @Override
    public void onBackPressed() {
        // Back goes through the presenter so the back link is tracked before the activity closes.
        mController.handleBackClick();
    }

    /**
     * Disable send button
     */
    public void disableSendButton() {
        mSendButton.setEnabled(false);
        mSendButton.setTextColor(getResources().getColor(R.color.sdk_dark_grey));
    }

    /**
     * Enable send button
     */
    public void enableSendButton() {
        mSendButton.setEnabled(true);
        mSendButton.setTextColor(getResources().getColor(R.color.sdk_white));
    }

    /**
     * Shows a toast with message that e-mail address was invalid.
     */
    public void showInvalidEmailToast() {
        showErrorToast(R.string.sdk_actvy_receipt_msg_invalid_email);
    }

    /**
     * Shows appropriate field with shake animation that phone number
     * was invalid if country code or phone number entry
     */
    public void showInvalidPhone() {
        final String countryCode = mCountryCodeInput.getText().toString();
        // A lone "+" is shorter than two characters and counts as invalid.
        if (StringUtil.isEmpty(countryCode) || countryCode.length() < MIN_COUNTRY_CODE_LENGTH) {
            mCountryCodeInput.startAnimation(AnimationUtils.loadAnimation(this, R.anim.shake));
        }
        final String phone = mSendInput.getText().toString();
        if (StringUtil.isEmpty(phone)) {
            mSendInput.startAnimation(AnimationUtils.loadAnimation(this, R.anim.shake));
        }
    }

    /**
     * Runs on both gaining and losing focus because the flag is ignored. An empty field becomes
     * "+".
     */
    private final class CountryCodeFocusChangedListener implements View.OnFocusChangeListener {
        @Override
        public void onFocusChange(View view, boolean b) {
            // Change the text in the country selector
            String enteredCountryCode = mCountryCodeInput.getText().toString();
            if (!enteredCountryCode.startsWith("+")) {
                enteredCountryCode = "+" + enteredCountryCode;
                mCountryCodeInput.setText(enteredCountryCode);
            }
            // Keeps the spinner in step with the typed code. An unknown code selects position 0.
            String countryCode = getCountryNameFromInternationalCode(enteredCountryCode);
            mCountryCodeSpinner.setSelection(getItemPosition(countryCode));
        }
    }

    /**
     * Country spinner list selection listener.
     * When the selection changes updates the country code and
     * sets the cursor to the new country code
     */
    private class CountrySelectedListener implements AdapterView.OnItemSelectedListener {

        public void onItemSelected(AdapterView<?> parentView, View spinnerView, int position, long id) {
            final String countryName = (String) mCountryCodeSpinner.getSelectedItem();
            // The name whose code is just "+", a placeholder row. Selecting it leaves the typed
            // code untouched. If no such row exists this is "".
            final String dummySpinnerText = getCountryNameFromInternationalCode("+");
            if (!countryName.equals(dummySpinnerText)) {
                // Clearing and then appending leaves the cursor after the new code.
                mCountryCodeInput.setText("");
                mCountryCodeInput.append(
                        mInternationalDialCodeMap.get(countryName));
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {
            // Do nothing.
        }
    }

    /**
     * Click lister for the back (home) button.
     */
    private class BackClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            mController.handleBackClick();
        }
    }

    /**
     * Implementation of the text watcher to respond to changes in the respective input.
     */
    private class DestinationChangeListener implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {}

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {}

        @Override
        public void afterTextChanged(Editable editable) {
            // For phone, the selected country's code is put in front of the number before
            // validation.
            if(SendMethod.EMAIL.equals(mSendMethod)) {
                mController.validateEntry(editable.toString());
            } else {
                int index = mCountryCodeSpinner.getSelectedItemPosition();
                String countryCode = String.valueOf(mCountryCodes.get(index));
                String phone = countryCode + editable.toString();
                mController.validateEntry(phone);
            }
        }

    }

    /**
     * OnClickListener for the send button.
     */
    private class SendClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            mController.handleSendClick();
        }
    }

}
