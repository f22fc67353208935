/*
 * Shared base for receipt screens built on SDKTransactionActivity. During initComponents it
 * removes the title bar, reads from the controller's receipt options whether later screens are
 * full screen, and loads matching country code and name lists from a resource array. Subclasses
 * use its helpers to show a single non-cancelable sending dialog, show error toasts, hide the soft
 * keyboard, and finish with one of two result codes. isOnReceiptScreen answers true here.
 */
package com.paypal.merchant.sdk.internal.ui.receipts;

import android.app.AlertDialog;
import android.content.Context;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.paypal.merchant.sdk.R;
import com.paypal.merchant.sdk.domain.SDKReceiptScreenOptions;
import com.paypal.merchant.sdk.internal.ui.SDKTransactionActivity;
import com.paypal.merchant.sdk.internal.ui.dialogs.SDKDialogBuilderWithNoButtonsAndProgressBar;
import com.paypal.merchant.sdk.internal.util.Logging;

import java.util.ArrayList;

/**
 * Base class for all Receipts activities.
 */
public abstract class BaseReceiptActivity extends SDKTransactionActivity {
    /**
     * Extra key for buyer information
     */
    protected String BUYER_INFO_EXTRA = "buyerinfo";


    private final static String LOG_TAG = BaseReceiptActivity.class.getSimpleName();

    protected AlertDialog mProgressDialog;
    protected ArrayList<String> mCountryCodes;
    protected ArrayList<String> mCountryNames;
    /**
     * A Boolean object that stays null until initComponents assigns it.
     */
    protected Boolean mIsFullScreen;

    @Override
    public void initComponents() {
        super.initComponents();

        // Android accepts window features only before content is set, so this call must stay ahead
        // of any setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        SDKReceiptScreenOptions options = mTransactionSession.getTransactionController().getReceiptScreenOptions();

        // Missing receipt options default to full screen; for example, null options give
        // mIsFullScreen = true.
        if (null != options) {
            mIsFullScreen = options.isSubsequentScreensAsFullScreens();
        } else {
            mIsFullScreen = true;
        }

        initializeCountryCodes();
    }

    @Override
    public boolean isOnReceiptScreen() {
        return true;
    }

    protected void showProgressDialog() {
        Logging.d(LOG_TAG, "showProgressDialog IN");
        // Only one sending dialog is kept, so an existing one is dismissed and dropped before its
        // reference is replaced.
        if (null != mProgressDialog) {
            Logging.d(LOG_TAG, "showProgressDialog: looks like there is already progresbar running. Cancelling the existing one");
            cancelProgressDialog();
        }

        int titleStringId = R.string.sdk_dlg_title_receipt_sending;

        SDKDialogBuilderWithNoButtonsAndProgressBar builder = new SDKDialogBuilderWithNoButtonsAndProgressBar(this);
        builder.setView(this);

        if(0 < titleStringId) {
            String title = getString(titleStringId);
            builder.setTitle(title);
        }

        builder.setProgressBarVisibility(true);
        builder.setCancelable(false);
        builder.setCancelable(false);
        mProgressDialog = builder.create();

        // The dialog is built on the calling thread but shown through runOnUiThread, so callers
        // need not be on the main thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mProgressDialog.show();
            }
        });
    }

    protected void cancelProgressDialog() {
        // A second call finds the field null and does nothing.
        if (null != mProgressDialog) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    public void finishNoReceiptSent() {
        // Uses a result code different from finishReceiptSent, so the launching activity can tell
        // the two exits apart.
        setResult(6003);
        finish();
    }

    /**
     * Set result and finish activity
     */
    public void finishReceiptSent() {
        setResult(6006);
        finish();
    }

    protected void showErrorToast(int stringID) {
        Toast.makeText(this, stringID, Toast.LENGTH_SHORT).show();
    }

    public void showSendErrorToast() {
        showErrorToast(R.string.sdk_dlg_msg_receipt_error);
    }

    /**
     * Hides keyboard from the (if any) particular edit text
     * @param editText    the view which is having the focus
     */
    protected void hideKeyboard(EditText editText) {
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        // With a null view nothing is hidden; otherwise the view's window token tells the input
        // method which window to close the keyboard for.
        if(null != editText) {
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }
    }

    private void initializeCountryCodes() {
        mCountryCodes = new ArrayList<>();
        mCountryNames = new ArrayList<>();

        String[] countryArray = getResources().getStringArray(R.array.sms_country_list);
        for (String val : countryArray) {
            // Each entry is read as code, comma, name; for example "XX,Name" adds "XX" and "Name"
            // at the same index in the two lists. Fields after the second are ignored, and an
            // entry without a comma throws ArrayIndexOutOfBoundsException.
            String[] parts = val.split(",");
            mCountryCodes.add(parts[0]);
            mCountryNames.add(parts[1]);
        }
    }
}
