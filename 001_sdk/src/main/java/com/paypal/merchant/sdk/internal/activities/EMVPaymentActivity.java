/*
 * Runs an EMV chip-card sale as a sequence of dialogs on a blank screen, reacting to card reader
 * and transaction callbacks. onCreate registers the activity with the card reader and transaction
 * managers, then asks for amount confirmation. An inserted card starts the EMV transaction, a card
 * read triggers authorization, and the reader's approval request leads to finalization, optionally
 * after a signature screen. After a success or failure dialog the user can send a receipt, and the
 * flow ends by calling the static response listener and finishing. Dialog state lives in
 * currentDialog and progressDialog, which each show method dismisses before showing its own
 * dialog.
 */
package com.paypal.merchant.sdk.internal.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.util.Patterns;
import android.view.ContextThemeWrapper;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Toast;

import com.paypal.merchant.sdk.CardReaderListener;
import com.paypal.merchant.sdk.CardReaderManager;
import com.paypal.merchant.sdk.PayPalHereSDK;
import com.paypal.merchant.sdk.R;
import com.paypal.merchant.sdk.TransactionListener;
import com.paypal.merchant.sdk.TransactionManager;
import com.paypal.merchant.sdk.domain.ChipAndPinDecisionEvent;
import com.paypal.merchant.sdk.domain.Currency;
import com.paypal.merchant.sdk.domain.DefaultResponseHandler;
import com.paypal.merchant.sdk.domain.PPError;
import com.paypal.merchant.sdk.domain.SecureCreditCard;
import com.paypal.merchant.sdk.domain.TransactionRecord;
import com.paypal.merchant.sdk.internal.util.Logger;

import java.math.BigDecimal;
import java.util.List;

/**
 * An internal Activity class that guides the user through EMV transactions.
 */
public class EMVPaymentActivity extends Activity implements CardReaderListener, TransactionListener {
    
    /**
     * Tag used by every Log and Logger call in this class, including the inner handlers.
     */
    static final String logTag = EMVPaymentActivity.class.getSimpleName();

    /**
     * Static, so it outlives any one instance and must be set through setResponseListener before
     * the activity starts. The flow reports its end through it, with onSuccess(null) for a
     * completed sale or onError with a BasicErrors.Failure otherwise.
     */
    private static DefaultResponseHandler<TransactionManager.PaymentResponse, PPError<PPError.BasicErrors>> responseListener;

    /**
     * Request code for the signature screen; onActivityResult finalizes the payment only when the
     * returned code equals this value.
     */
    private static final int signatureRequestCode = 5001;

    /**
     * Static holder for the captured signature. finalizePayment passes it to the transaction
     * manager and then resets it to null, so a later transaction never reuses it.
     */
    private static Bitmap signatureBitmap = null;

    private ProgressDialog progressDialog = null;
    private AlertDialog informationalDialog = null;
    private AlertDialog amountConfirmationDialog = null;
    /**
     * The one dialog that dismissCurrentDialog closes. Each show method stores its dialog here,
     * and each click handler clears it after dismissing.
     */
    AlertDialog currentDialog = null;

    private ContextThemeWrapper themeWrapper = null;

    private CardReaderManager cardReaderManager = null;
    TransactionManager transactionManager = null;
    /**
     * Stays null until the AuthorizePayment response arrives; finalizePayment does nothing with
     * the server while it is null.
     */
    TransactionRecord transactionRecord = null;
    /**
     * Kept from onCardReadSuccess so that the RequestToApprove event can check whether the card
     * needs a signature.
     */
    private SecureCreditCard secureCreditCard = null;

    /**
     * Holds the list from onSelectPaymentDecision. Indexes match the rows of the application
     * selection dialog, because the adapter is filled in the same order.
     */
    private List<ChipAndPinDecisionEvent> decisionEvents = null;

    /**
     * Read once in onCreate from the active invoice. It is used both to start the EMV transaction
     * and to format the amount in the confirmation and success messages.
     */
    BigDecimal grandTotal = null;
    private java.util.Currency merchantCurrency = null;
    
    /**
     * Starts from the launching intent and is then updated by CardInserted and CardRemoved events.
     * The amount confirmation uses it to decide whether to start the transaction or to ask for a
     * card.
     */
    Boolean cardInserted = false;
    /**
     * Set to true on every completion path, successful or not, so it marks that the transaction
     * has ended; transactionSucceeded tells which of the two outcomes occurred.
     */
    private Boolean transactionFailed = false;
    private Boolean transactionSucceeded = false;
    /**
     * Becomes true once the receipt options are shown, so a later CardRemoved event does not show
     * them a second time.
     */
    private Boolean receiptPromptShown = false;
    
    /**
     * Text field of the receipt input dialog that is currently shown; hideKeyboard does nothing
     * while it is null.
     */
    EditText inputField = null;
    String emailAddress = null;
    String mobileNumber = null;
    
    /**
     * Default used when the merchant currency code is neither USD nor GBP; onCreate overrides it
     * only for those two codes.
     */
    Currency currency = Currency.BRITISH_POUND;

    /**
     * Must be called before the activity is launched; the value replaces any listener left from an
     * earlier payment.
     */
    public static void setResponseListener(DefaultResponseHandler<TransactionManager.PaymentResponse, PPError<PPError.BasicErrors>> responseListenerIn) {
        Log.d(logTag, "setResponseListener IN");
        responseListener = responseListenerIn;
    }

    /**
     * Stores the signature that the next finalizePayment call sends; a null value finalizes
     * without a signature bitmap.
     */
    public static void setSignatureBitmap(Bitmap signatureBitmapIn) {
        signatureBitmap = signatureBitmapIn;
    }

    @Override
    protected void onCreate(Bundle emvTransactionBundle) {
        super.onCreate(emvTransactionBundle);

        Log.d(logTag, "onCreate IN");

        setContentView(R.layout.sdk_empy_layout);

        // Every dialog and progress dialog is built on this wrapper, so they all share the SDK
        // alert dialog style.
        themeWrapper = new ContextThemeWrapper(this, R.style.SDK_Theme_AlertDialog);

        cardReaderManager = PayPalHereSDK.getCardReaderManager();
        // Registration comes before any dialog is shown, so reader events such as CardInserted
        // reach this activity from the start.
        cardReaderManager.registerCardReaderListener(this);

        transactionManager = PayPalHereSDK.getTransactionManager();
        transactionManager.registerListener(this);
        
        // Needs an active invoice on the transaction manager and an active merchant. Both are read
        // here and cached for the whole flow.
        grandTotal = transactionManager.getActiveInvoice().getGrandTotal();
        merchantCurrency = PayPalHereSDK.getMerchantManager().getActiveMerchant().getMerchantCurrency();

        // The comparison ignores case. For example, a code of "usd" selects UNITED_STATES_DOLLAR,
        // while "EUR" leaves the default BRITISH_POUND.
        if ("USD".equalsIgnoreCase(merchantCurrency.getCurrencyCode())) {
            currency = Currency.UNITED_STATES_DOLLAR;
        }
        else if ("GBP".equalsIgnoreCase(merchantCurrency.getCurrencyCode())) {
            currency = Currency.BRITISH_POUND;
        }

        // The caller passes this extra when a card is already in the reader; without it the
        // default is false and the user is asked to insert a card.
        cardInserted = getIntent().getBooleanExtra("INTENT_STRING_CARD_INSERTED", false);

        showAmountConfirmationAlertDialog(grandTotal);
    }

    @Override
    protected void onStart() {
        super.onStart();

        Log.d(logTag, "onStart IN");
    }

    @Override
    protected void onPause() {
        super.onPause();

        Logger.d(logTag, "onPause IN");
    }

    @Override
    protected void onResume() {
        super.onResume();

        Logger.d(logTag, "onResume IN");
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Logger.d(logTag, "onConfigurationChanged IN");
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Only the signature request code is handled here; the result code and the data intent are not
     * read before finalizing.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.d(logTag, "onActivityResult requestCode: " + requestCode + " resultCode: " + resultCode);

        if(signatureRequestCode == requestCode) {
            finalizePayment();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        Logger.d(logTag, "onStop IN");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        Logger.d(logTag, "onDestroy IN");

        // Unregistering both listeners stops reader and transaction callbacks from reaching a
        // destroyed activity and its dialogs.
        cardReaderManager.unregisterCardReaderListener(this);
        transactionManager.unregisterListener(this);
    }

    /**
     * Builds the first dialog of the flow. Its OK button either starts the EMV sale with the
     * cached total and currency, or shows the insert-card prompt and waits for a CardInserted
     * event.
     */
    private void showAmountConfirmationAlertDialog(BigDecimal amount) {
        Logger.d(logTag, "showAmountConfirmationAlertDialog IN");

        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(themeWrapper);
        alertBuilder.setTitle(R.string.sdk_amount_confirmation_alert_dialog_title);
        // The placeholder is swapped by plain text replacement, not String.format, so every "%s"
        // in the string is filled. toPlainString() keeps the scale of the total: 12.50 in pounds
        // shows as "GBP 12.50".
        alertBuilder.setMessage(getString(R.string.sdk_amount_confirmation_alert_dialog_msg).
                replace("%s", merchantCurrency.getCurrencyCode() + " " + grandTotal.toPlainString()));
        // The dialog cannot be cancelled, so the flow only moves on through OK or through a
        // CardInserted event, which dismisses the dialog.
        alertBuilder.setCancelable(false);
        alertBuilder.setPositiveButton(R.string.sdk_OK, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Log.d(logTag, "showAmountConfirmationAlertDialog:run:onClick IN");
                dialog.dismiss();
                currentDialog = null;

                new Thread(new Runnable() {
                    public void run() {
                        // With a card already present, the transaction starts at once; otherwise
                        // the informational prompt stays up until onCardReaderEvent receives
                        // CardInserted.
                        if (cardInserted) {
                            transactionManager.initiateEMVTransaction(grandTotal,
                                    currency, TransactionManager.InitiateTransactionEnum.Sale);

                            showProgressDialog(null, getString(R.string.sdk_transaction_progress_bar_processing_msg));
                        }
                        else {
                            showInformationalAlertDialog(getString(R.string.sdk_insert_card_informational_alert_dialog_msg));
                        }
                    }
                }).run();
            }
        });

        // Kept in its own field as well as in currentDialog, because the CardInserted branch
        // checks and dismisses this particular dialog.
        amountConfirmationDialog = alertBuilder.create();

        // Dialogs are shown through runOnUiThread because reader and transaction callbacks may
        // arrive off the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                amountConfirmationDialog.show();
                currentDialog = amountConfirmationDialog;
            }
        });
    }

    /**
     * Lists the card's applications for the user to choose one. The progress dialog and any
     * current dialog are closed first, so only this list remains on screen.
     */
    private void showApplicationSelectionDialog(ArrayAdapter<String> items) {
        dismissProgressDialog();
        dismissCurrentDialog();

        AlertDialog.Builder builder = new AlertDialog.Builder(themeWrapper);
        builder.setTitle(R.string.sdk_select_application_alert_dialog_title);
        builder.setCancelable(false);
        builder.setAdapter(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int itemPosition) {
                dialog.dismiss();
                currentDialog = null;

                // The clicked row index selects the matching ChipAndPinDecisionEvent, which is
                // passed back to the reader before the processing indicator returns.
                ChipAndPinDecisionEvent decisionEvent = decisionEvents.get(itemPosition);
                cardReaderManager.providePaymentDecision(decisionEvent);

                showProgressDialog(null, getString(R.string.sdk_transaction_progress_bar_processing_msg));
            }
        });

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
                currentDialog = alertDialog;
            }
        });
    }

    /**
     * Offers email, SMS or no receipt. The choice is identified by comparing the clicked row's
     * text with the same string resources that filled the adapter.
     */
    private void showSendReceiptOptions() {
        AlertDialog.Builder builder = new AlertDialog.Builder(themeWrapper);
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.sdk_device_name);
        adapter.add(getString(R.string.sdk_send_receipt_by_email));
        adapter.add(getString(R.string.sdk_send_receipt_by_sms));
        adapter.add(getString(R.string.sdk_send_receipt_not_needed));

        builder.setTitle(R.string.sdk_send_receipt_alert_dialog_title);
        builder.setCancelable(false);

        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int itemPosition) {
                dialog.dismiss();
                currentDialog = null;

                if (adapter.getItem(itemPosition).equalsIgnoreCase(getString(R.string.sdk_send_receipt_by_email))) {
                    showReceiptInputDialog(true);
                }
                else if (adapter.getItem(itemPosition).equalsIgnoreCase(getString(R.string.sdk_send_receipt_by_sms))) {
                    showReceiptInputDialog(false);
                }
                else {
                    // Choosing no receipt ends the flow with the payment outcome, without
                    // contacting the server.
                    if (null != responseListener) {
                        if (transactionSucceeded) {
                            responseListener.onSuccess(null);
                        }
                        else {
                            responseListener.onError(new PPError<PPError.BasicErrors>(PPError.BasicErrors.Failure));
                        }
                    }
                    finish();
                }
            }
        });

        // Set before showing, so a CardRemoved event that arrives while the dialog is being shown
        // does not open the options again.
        receiptPromptShown  = true;
        currentDialog = builder.create();

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                currentDialog.show();
            }
        });
    }

    /**
     * Final dialog after a receipt attempt. Its OK button reports success only when the receipt
     * was sent and the payment also succeeded; any other combination reports Failure, and the
     * activity then finishes.
     */
    private void showSendReceiptCompleteAlertDialog(String title, String message, final Boolean success) {
        Logger.d(logTag, "showSendReceiptCompleteAlertDialog IN");

        dismissProgressDialog();
        dismissCurrentDialog();

        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(themeWrapper);

        if (null != title) {
            alertBuilder.setTitle(title);
        }

        if (null != message) {
            alertBuilder.setMessage(message);
        }

        alertBuilder.setCancelable(false);
        alertBuilder.setNeutralButton(R.string.sdk_OK, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                currentDialog = null;
                if (success && transactionSucceeded) {
                    responseListener.onSuccess(null);
                }
                else {
                    responseListener.onError(new PPError<PPError.BasicErrors>(PPError.BasicErrors.Failure));
                }
                finish();
            }
        });

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog dialog = alertBuilder.create();
                dialog.show();
                currentDialog = dialog;
            }
        });
    }

    /**
     * Shows the payment outcome. Its OK button always moves on to the receipt options, whether the
     * payment succeeded or failed.
     */
    private void showTransactionCompleteAlertDialog(String title, String message) {
        Logger.d(logTag, "showTransactionCompleteAlertDialog IN");

        dismissProgressDialog();
        dismissCurrentDialog();

        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(themeWrapper);

        if (null != title) {
            alertBuilder.setTitle(title);
        }

        if (null != message) {
            alertBuilder.setMessage(message);
        }

        alertBuilder.setCancelable(false);
        alertBuilder.setNeutralButton(R.string.sdk_OK, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                currentDialog = null;
                showSendReceiptOptions();
            }
        });

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog dialog = alertBuilder.create();
                dialog.show();
                currentDialog = dialog;
            }
        });
    }

    /**
     * The progress dialog and the current dialog are closed before the new one is shown.
     */
    private void showInformationalAlertDialog(String informationalText) {
        Logger.d(logTag, "showInformationalAlertDialog IN");

        // The dialog has no buttons and cannot be cancelled, so it stays until a later event shows
        // another dialog, which dismisses this one through currentDialog.
        dismissCurrentDialog();

        dismissProgressDialog();

        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(themeWrapper);
        alertBuilder.setMessage(informationalText);
        alertBuilder.setCancelable(false);

        informationalDialog = alertBuilder.create();

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                informationalDialog.show();
                currentDialog = informationalDialog;
            }
        });
    }

    /**
     * Clears informationalDialog together with currentDialog, because the informational dialog is
     * always the current one while it is shown.
     */
    private void dismissCurrentDialog() {
        if (null != currentDialog) {
            currentDialog.dismiss();
            informationalDialog = null;
            currentDialog = null;
        }
    }

    /**
     * Closes the current alert dialog and any earlier progress dialog first, so at most one
     * progress dialog exists. The progress dialog is tracked apart from currentDialog and is
     * dismissed only by dismissProgressDialog.
     */
    final void showProgressDialog(String title, String message) {
        Logger.d(logTag, "showProgressDialog IN");

        dismissCurrentDialog();

        dismissProgressDialog();

        progressDialog = new ProgressDialog(themeWrapper);
        
        if(null != title) {
            progressDialog.setTitle(title);
        }

        if(null != message) {
            progressDialog.setMessage(message);
        }

        // Neither touching outside nor the back key can close it; only the next dialog call or a
        // completion handler removes it.
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressDialog.show();
            }
        });
    }

    private void dismissProgressDialog() {
        if(null != progressDialog) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Uses the input field's window token to close the soft keyboard before the receipt dialog
     * closes.
     */
    final void hideKeyboard() {
        if (null != inputField) {
            InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(inputField.getWindowToken(), 0);
        }
    }

    /**
     * Asks for an email address or a mobile number, depending on byEmail. Valid input is sent with
     * sendReceipt and a SendReceiptHandler, which shows the completion dialog when the server
     * replies.
     */
    private void showReceiptInputDialog(final Boolean byEmail) {
        AlertDialog.Builder builder = new AlertDialog.Builder(themeWrapper);

        inputField = new EditText(this);
        inputField.setPadding(10, 10, 10, 0);

        if (byEmail){
            builder.setTitle(this.getString(R.string.sdk_send_receipt_enter_email_alert_dialog_title));
            inputField.setHint(R.string.sdk_enter_your_email_hint);
        }else {
            builder.setTitle(this.getString(R.string.sdk_send_receipt_enter_mobile_alert_dialog_title));
            inputField.setHint(R.string.sdk_enter_your_mobile_number_hint);
        }

        builder.setView(inputField);

        builder.setNeutralButton(R.string.sdk_OK, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface d, int which){
                hideKeyboard();

                if (byEmail){
                    // Each branch clears the other contact field, so the success message later
                    // substitutes only the value that was actually used.
                    emailAddress = inputField.getText().toString();
                    mobileNumber = null;

                    // Input that fails the Android email pattern is discarded: a toast is shown
                    // and a new input dialog is opened for another attempt.
                    if(! Patterns.EMAIL_ADDRESS.matcher(emailAddress).matches()){
                        emailAddress = null;
                        Toast.makeText(EMVPaymentActivity.this, getString(R.string.sdk_invalid_email), Toast.LENGTH_SHORT).show();

                        new Thread(new Runnable() {
                            public void run() {
                                showReceiptInputDialog(true);
                            }
                        }).run();

                        return;
                    }
                    transactionManager.sendReceipt(transactionRecord, emailAddress, new SendReceiptHandler());
                }else {
                    mobileNumber = inputField.getText().toString();
                    emailAddress = null;

                    // The same retry path applies to input that does not match the Android phone
                    // pattern.
                    if(! Patterns.PHONE.matcher(mobileNumber).matches()){
                        mobileNumber = null;
                        Toast.makeText(EMVPaymentActivity.this, getString(R.string.sdk_invalid_mobile), Toast.LENGTH_SHORT).show();
                        new Thread(new Runnable() {
                            public void run() {
                                showReceiptInputDialog(false);
                            }
                        }).run();

                        return;
                    }
                    transactionManager.sendReceipt(transactionRecord, mobileNumber, new SendReceiptHandler());
                }

                // The dialog is dismissed only after valid input has been sent; the early returns
                // above skip this step.
                d.dismiss();
                currentDialog = null;

                showProgressDialog(null, EMVPaymentActivity.this.getString(R.string.sdk_send_receipt_processing_dialog));
            }
        });

        currentDialog = builder.create();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                currentDialog.show();
            }
        });
    }

    /**
     * Sends the finalize request with the stored signature once authorization has produced a
     * transaction record. The static signature is cleared in either case, so it cannot carry over
     * into another payment.
     */
    private void finalizePayment() {
        Logger.d(logTag, "finalizePayment");

        if (null != transactionRecord) {
            showProgressDialog(null, getString(R.string.sdk_transaction_progress_bar_finalizing_msg));
            transactionManager.finalizePayment(transactionRecord, signatureBitmap,
                    new PaymentResponseHandler(RequestType.FinalizePayment));
        }

        signatureBitmap = null;
    }

    @Override
    public void onPaymentReaderConnected(ReaderTypes readerType, ReaderConnectionTypes connectionType) {
        Logger.d(logTag, "onPaymentReaderConnected IN");
    }

    /**
     * A disconnected reader is treated as a failed transaction: both flags record failure, and the
     * outcome dialog leads on to the receipt options.
     */
    @Override
    public void onPaymentReaderDisconnected(ReaderTypes readerType) {
        Logger.d(logTag, "onPaymentReaderDisconnected");

        transactionFailed = true;
        transactionSucceeded = false;

        showTransactionCompleteAlertDialog(getString(R.string.sdk_transaction_failure_informational_alert_dialog_title),
                getString(R.string.sdk_reader_disconnected_informational_alert_dialog_msg));
    }

    /**
     * The card data is kept for the signature check, and the payment is authorized through the
     * reader path. The reply reaches a PaymentResponseHandler tagged AuthorizePayment.
     */
    @Override
    public void onCardReadSuccess(SecureCreditCard creditCard) {
        Logger.d(logTag, "onCardReadSuccess");

        showProgressDialog(null, getString(R.string.sdk_transaction_progress_bar_authorizing_msg));
        secureCreditCard = creditCard;
        transactionManager.processPayment(
                TransactionManager.PaymentType.CardReader, null, new PaymentResponseHandler(RequestType.AuthorizePayment));
    }

    /**
     * Read failures are only logged; the reader's own events drive any message the user sees.
     */
    @Override
    public void onCardReadFailed(PPError<CardErrors> cardErrors) {
        Logger.d(logTag, "onCardReadFailed");
    }

    /**
     * Maps reader events to dialogs and payment steps: PIN prompts, card problems, approval,
     * decline and cancellation.
     */
    @Override
    public void onCardReaderEvent(PPError<CardReaderEvents> cardReaderEvent) {
        CardReaderEvents event = cardReaderEvent.getErrorCode();
        Logger.d(logTag, "onCardReaderEvent Event: " + event);

        switch (event) {
            case CardInserted:
                cardInserted = true;

                // The dialog is built in onCreate, so it exists here. It is dismissed only if it
                // is still showing, because the user may already have pressed OK.
                if(amountConfirmationDialog.isShowing()){
                    amountConfirmationDialog.dismiss();
                }

                transactionManager.initiateEMVTransaction(grandTotal, currency,
                        TransactionManager.InitiateTransactionEnum.Sale);

                showProgressDialog(null, getString(R.string.sdk_transaction_progress_bar_processing_msg));

                break;
            case CardRemoved:
                cardInserted = false;

                // Acts only after the transaction has ended. A success shows the receipt options
                // once, and a failure reports Failure and finishes the activity.
                if (transactionFailed) {
                    if (transactionSucceeded) {
                        // prompt user for receipt
                        if (!receiptPromptShown) {
                            showSendReceiptOptions();
                        }
                    }
                    else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (null != responseListener) {
                                    responseListener.onError(new PPError<PPError.BasicErrors>(PPError.BasicErrors.Failure));
                                }
                                finish();
                            }
                        });
                    }
                }
                break;
            case NeedPin:
                showInformationalAlertDialog(getString(R.string.sdk_enter_pin_informational_alert_dialog_msg));
                break;
            case PinEntered:
                showProgressDialog(null, getString(R.string.sdk_transaction_progress_bar_processing_msg));
                break;
            case PinIncorrect:
                showInformationalAlertDialog(getString(R.string.sdk_invalid_pin_informational_alert_dialog_msg));
                break;
            case PinVerified:
                showProgressDialog(null, getString(R.string.sdk_transaction_progress_bar_processing_msg));
                break;
            case CardBlocked:
                showInformationalAlertDialog(getString(R.string.sdk_card_blocked_informational_alert_dialog_msg));
                break;
            case CardInvalid:
                showInformationalAlertDialog(getString(R.string.sdk_card_invalid_informational_alert_dialog_msg));
                break;
            case CardChipBroken:
                showInformationalAlertDialog(getString(R.string.sdk_card_broken_informational_alert_dialog_msg));
                break;
            case SwipeNotAllowed:
                showInformationalAlertDialog(getString(R.string.sdk_card_swipe_not_allowed_informational_alert_dialog_msg));
                break;
            case RequestToApprove:
                // A signature is collected first when the card requires one; onActivityResult then
                // finalizes the payment. Otherwise the payment is finalized at once.
                if (null != secureCreditCard && secureCreditCard.isSignatureRequired()) {
                    startActivityForResult(new Intent(this, EMVSignatureActivity.class), signatureRequestCode);
                }
                else {
                    finalizePayment();
                }
                break;
            case RequestToDecline:
                // A decline leaves a non-cancellable progress message on screen; the outcome
                // dialog comes from a later TransactionDeclined payment event.
                showProgressDialog(null, getString(R.string.sdk_transaction_declined_by_terminal_informational_alert_dialog_msg));
                break;
            case RequestToCancel:
                showProgressDialog(null, getString(R.string.sdk_transaction_declined_by_user_informational_alert_dialog_msg));
                break;
            default:
                break;
        }
    }

    /**
     * A null list is logged and ignored. Otherwise the events are stored and their application
     * labels are shown as rows in the same order, so a row position maps back to its event.
     */
    @Override
    public void onSelectPaymentDecision(List<ChipAndPinDecisionEvent> chipAndPinDecisionEvents) {
        Logger.d(logTag, "onSelectPaymentDecision");

        if (null == chipAndPinDecisionEvents) {
            Logger.e(logTag, "EMVPaymentActivity: onSelectPaymentDecision: incoming decisionEventList is null");
            return;
        }

        decisionEvents = chipAndPinDecisionEvents;

        ArrayAdapter items = new ArrayAdapter<String>(this,
                R.layout.sdk_device_name);

        for (ChipAndPinDecisionEvent decisionEvent : chipAndPinDecisionEvents) {
            items.add(decisionEvent.getApplicationLabel());
        }

        showApplicationSelectionDialog(items);
    }

    @Override
    public void onInvalidListeningPort() {
        Logger.d(logTag, "onInvalidListeningPort");
    }

    /**
     * Tags a PaymentResponseHandler with the step it answers, so one class can handle both the
     * authorization and the finalization replies.
     */
    private enum RequestType {
        BeginPayment,
        AuthorizePayment,
        FinalizePayment;

        /**
         * Returns a clone of the values array, so changes by the caller do not affect later calls.
         */
        public static RequestType[] copyValues() {
            return values().clone();
        }

        /**
         * Enum.valueOf matches the exact constant name and throws IllegalArgumentException for any
         * other name.
         */
        public static RequestType fromName(String name) {
            return Enum.valueOf(RequestType.class, name);
        }
    }

    /**
     * Receives the sendReceipt reply through untyped onSuccess and onError callbacks and casts
     * each argument before forwarding it to its typed method.
     */
    class SendReceiptHandler implements DefaultResponseHandler {
        public void onSendReceiptSuccess(Boolean wasSuccessful)
        {
            Logger.d(logTag, "SendReceiptHandler: onSuccess");

            String title = getString(R.string.sdk_send_receipt_complete_alert_dialog_title);
            String message = getString(R.string.sdk_send_receipt_complete);

            // The email address takes priority in the message. Only one of the two fields is
            // non-null after valid input, because each input branch clears the other.
            if (null != emailAddress) {
                message = message.replace("%s", emailAddress);
            }
            else if (null != mobileNumber) {
                message = message.replace("%s", mobileNumber);
            }
            // Passing true lets the completion dialog report success, provided the payment itself
            // also succeeded.
            showSendReceiptCompleteAlertDialog(title, message, true);
        }

        public void onSendReceiptError(PPError<TransactionManager.SendReceiptErrors> error) {
            Logger.e(logTag, "SendReceiptHandler: onError Error: " + error.getDetailedMessage());

            String title = getString(R.string.sdk_send_receipt_complete_alert_dialog_title);
            String message = getString(R.string.sdk_send_receipt_error);

            // A receipt error ends the flow with Failure once the user confirms, even after a
            // successful payment.
            showSendReceiptCompleteAlertDialog(title, message, false);
        }

        @Override
        public void onError(Object errors) {
            onSendReceiptError((PPError<TransactionManager.SendReceiptErrors>) errors);
        }

        @Override
        public void onSuccess(Object wasSuccessful) {
            onSendReceiptSuccess((Boolean) wasSuccessful);
        }
    }

    /**
     * Cancelled and declined transactions set both flags to failure and show the outcome dialog;
     * all other payment events are only logged.
     */
    @Override
    public void onPaymentEvent(PaymentEvent paymentEvent) {
        Logger.d(logTag, "onPaymentEvent Event: " + paymentEvent.getEventType().name());

        switch (paymentEvent.getEventType()) {
            case TransactionCanceled:
                transactionFailed = true;
                transactionSucceeded = false;

                showTransactionCompleteAlertDialog(getString(R.string.sdk_transaction_failure_informational_alert_dialog_title),
                        getString(R.string.sdk_transaction_cancelled_informational_alert_dialog_msg));
                break;
            case TransactionDeclined:
                transactionFailed = true;
                transactionSucceeded = false;

                showTransactionCompleteAlertDialog(getString(R.string.sdk_transaction_failure_informational_alert_dialog_title),
                        getString(R.string.sdk_transaction_declined_informational_alert_dialog_msg));
                break;
            default:
                break;
        }
    }

    /**
     * Handles the reply to processPayment or finalizePayment. The requestType given to the
     * constructor decides what a success does, while errors are treated alike for both steps.
     */
    private class PaymentResponseHandler implements DefaultResponseHandler {
        private RequestType requestType;

        public PaymentResponseHandler(RequestType requestType) {
            this.requestType = requestType;
        }

        public void onPaymentSuccess(TransactionManager.PaymentResponse response) {
            Logger.d(logTag, "PaymentResponseHandler:onSuccess mRequestType: " + requestType);

            // A successful authorization only stores the transaction record. The flow continues
            // when the reader sends RequestToApprove.
            if (RequestType.AuthorizePayment == requestType) {
                transactionRecord = response.getTransactionRecord();
            }
            else if (RequestType.FinalizePayment == requestType) {
                // transactionFailed is set here too, marking the transaction as ended, so a
                // CardRemoved event after success leads to the receipt options.
                transactionFailed = true;
                transactionSucceeded = true;

                String title = getString(R.string.sdk_transaction_successful_informational_alert_dialog_title);
                // Same amount formatting as the confirmation dialog: 10.00 stays "10.00".
                String message = getString(R.string.sdk_transaction_successful_informational_alert_dialog_msg)
                            .replace("%s", merchantCurrency.getCurrencyCode() + " " + grandTotal.toPlainString());
                showTransactionCompleteAlertDialog(title, message);
            }
        }

        /**
         * Any payment error, for either request type, marks the transaction as failed and shows
         * the failure dialog, which then offers the receipt options.
         */
        public void onPaymentError(PPError<TransactionManager.PaymentErrors> error) {
            Logger.d(logTag, "PaymentResponseHandler:onError mRequestType: " + requestType);
            transactionFailed = true;
            transactionSucceeded = false;

            String title = getString(R.string.sdk_transaction_failure_informational_alert_dialog_title);
            String message = getString(R.string.sdk_transaction_failure_informational_alert_dialog_msg);

            showTransactionCompleteAlertDialog(title, message);
        }

        @Override
        public void onError(Object errors) {
            // The untyped callback arguments are cast to the payment types expected by the typed
            // handlers.
            onPaymentError((PPError<TransactionManager.PaymentErrors>) errors);
        }

        @Override
        public void onSuccess(Object response) {
            onPaymentSuccess((TransactionManager.PaymentResponse)response);
        }
    }
}
