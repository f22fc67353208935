package com.paypal.merchant.sdk.internal.ui.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.ArrayAdapter;

import com.paypal.merchant.sdk.PayPalHereSDK;
import com.paypal.merchant.sdk.R;
import com.paypal.merchant.sdk.internal.util.BigDecimalUtils;
import com.paypal.merchant.sdk.internal.util.CurrencyUtil;
import com.paypal.merchant.sdk.internal.util.Logging;
import com.paypal.merchant.sdk.internal.util.StringUtil;

import java.math.BigDecimal;

/**
 * class SDKUIAlertDialogPresenter
 * Alert dialog manager for all SDK dialog
 */
public class SDKUIAlertDialogPresenter {

    private static final String LOG_TAG = SDKUIAlertDialogPresenter.class.getSimpleName();

    /**
     * Created lazily on the first getDialogPresenter call, with no locking around creation.
     */
    private static SDKUIAlertDialogPresenter mInstance = null;

    /**
     * The one dialog this presenter manages. Each show method closes the previous dialog before
     * replacing this reference. Button handlers and the posted show runnables read this field when
     * they run, not a copy taken at build time.
     */
    private AlertDialog mCurrentDisplayingDialog = null;

    /**
     * Class provides listner for all dialog button action
     */
    public static class SDKDialogListenerAdapter implements ISDKDialogListener {
        @Override
        public void onPositiveButtonClick() {
        }
        @Override
        public void onNegativeButtonClick() {
            // default implementation ignored
        }
        @Override
        public void onOptionSelected(int selectedOptionPosition) {
            // default implementation ignored
        }

        @Override
        public boolean isCancelable() {
            return false;
        }

        @Override
        public void onCancelled() {

        }
    }

    /**
     * interface provides listner for all dialog button action
     */
    public interface ISDKDialogListener {
        void onPositiveButtonClick();
        void onNegativeButtonClick();
        void onOptionSelected(int selectedOptionPosition);
        boolean isCancelable();
        void onCancelled();
    }

    /**
     * get an singeton instance
     * @return SDKUIAlertDialogPresenter
     */
    public static SDKUIAlertDialogPresenter getDialogPresenter() {

        if (null == mInstance) {
            mInstance = new SDKUIAlertDialogPresenter();
        }
        return mInstance;
    }

    private SDKUIAlertDialogPresenter() {
        // Do Nothing
    }

    /**
     * close current displaying dialog
     *
     * no returns
     */
    public void closeDialog() {
        // The reference is cleared whether or not the dialog is showing yet, so a posted show
        // that has not run yet finds no dialog and does nothing.
        if (null != mCurrentDisplayingDialog) {
            mCurrentDisplayingDialog.dismiss();
            mCurrentDisplayingDialog =null;
        }
    }

    /**
     * display an alert dialog with message string and buttons text
     * @param message_resID resource id of message
     * @param dialogButtonLabelResID1 resource id of positive button text
     * @param dialogButtonLabelResID2 resource id of negative button text
     * @param listener ISDKDialogListener
     *
     * no returns
     */
    public void showAlertDialog(Activity activity,
                                final int title_resID, final int message_resID,
                                final int dialogButtonLabelResID1, final int dialogButtonLabelResID2,
                                final SDKDialogListenerAdapter listener) {
        String title = null;
        String message = null;
        // An id of 0 or less means none: the string stays null, and the full overload then hides
        // the title or message.
        if( 0 < title_resID ) {
            title = activity.getString(title_resID);
        }
        if (0 < message_resID) {
            message = activity.getString(message_resID);
        }
        showAlertDialog(activity, title, message, dialogButtonLabelResID1, dialogButtonLabelResID2, listener);
    }

    /**
     * display an alert dialog with image with message string and buttons text
     * @param message_resID resource id of message
     * @param dialogButtonLabelResID1 resource id of positive button text
     * @param dialogButtonLabelResID2 resource id of negative button text
     * @param imageId resource id of image icon
     * @param listener ISDKDialogListener
     *
     * no returns
     */
    public void showAlertDialogWithImage(Activity activity,
                                         final int title_resID, final int message_resID,
                                         final int dialogButtonLabelResID1, final int dialogButtonLabelResID2,
                                         final int imageId, final SDKDialogListenerAdapter listener) {
        String title = null;
        String message = null;
        Drawable mImage = null;
        if( 0 < title_resID ) {
            title = activity.getString(title_resID);
        }
        if (0 < message_resID) {
            message = activity.getString(message_resID);
        }
        // Same rule for the image: a null drawable makes the builder hide the image view.
        if (0 < imageId) {
            mImage = activity.getResources().getDrawable(imageId);
        }
        showAlertDialogWithImage(activity, title, message, dialogButtonLabelResID1, dialogButtonLabelResID2, mImage, listener);
    }

    /**
     * display an alert dialog with message string and buttons text
     * @param messageString string text of message
     * @param dialogButtonLabelResID1 resource id of positive button text
     * @param dialogButtonLabelResID2 resource id of negative button text
     * @param listener ISDKDialogListener
     *
     * no returns
     */
    public void showAlertDialog(Activity activity,
                                final String title, final String messageString,
                                final int dialogButtonLabelResID1, final int dialogButtonLabelResID2,
                                final SDKDialogListenerAdapter listener) {
        String dialogButtonLabel1 = null;
        String dialogButtonLabel2 = null;
        // A button id of 0 or less leaves its label null, which hides that button. Passing 0 for
        // both gives a dialog with no buttons.
        if (0 < dialogButtonLabelResID1) {
            dialogButtonLabel1 = activity.getString(dialogButtonLabelResID1);
        }
        if (0 < dialogButtonLabelResID2) {
            dialogButtonLabel2 = activity.getString(dialogButtonLabelResID2);
        }
        showAlertDialog(activity, title, messageString, dialogButtonLabel1, dialogButtonLabel2, null, listener);
    }

    /**
     * display an alert dialog with message string and buttons text
     * @param messageString string text of message
     * @param dialogButtonLabel1 positive button text
     * @param dialogButtonLabel2 negative button text
     * @param listener ISDKDialogListener
     *
     * no returns
     */
    public void showAlertDialog(Activity activity, final String title, final String messageString,
                                final String dialogButtonLabel1, final String dialogButtonLabel2,
                                final Drawable mImage, final SDKDialogListenerAdapter listener) {
        Logging.d(LOG_TAG, "showAlertDialog IN");

        // Keeps at most one presenter-managed dialog open by dismissing the previous one first.
        closeDialog(); //Close any visible dialog

        // The builder is themed with the SDK alert style through this wrapper, while the activity
        // itself goes to setView.
        ContextThemeWrapper cw = new ContextThemeWrapper(activity, R.style.SDKTheme_AlertDialog);

        SDKDialogBuilderWithTwoButtons builder = new SDKDialogBuilderWithTwoButtons(cw);
        builder.setView(activity);

        if (null != title) {
            builder.setTitle(title);
        }
        else {
            builder.hideTitle();
        }

        if (null != messageString) {
            builder.setMessage(messageString);
        }
        else {
            builder.hideMessage();
        }

        // A null listener means non-cancelable. That also keeps the cancel handler below from
        // being installed, so listener is non-null whenever onCancel runs.
        boolean isCancelable = listener != null ? listener.isCancelable() : false;
        builder.setCancelable(isCancelable);

        if (null != dialogButtonLabel1) {
            builder.setPositiveButtonClickListener(dialogButtonLabel1, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Dismisses the dialog in the field, then notifies the listener. With a null
                    // listener the button only closes the dialog.
                    mCurrentDisplayingDialog.dismiss();
                    if (null != listener) {
                        listener.onPositiveButtonClick();
                    }
                }
            });
        }
        else {
            builder.hidePositiveButton();
        }


        if (null != dialogButtonLabel2) {
            builder.setNegativeButtonClickListener(dialogButtonLabel2, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mCurrentDisplayingDialog.dismiss();
                    if (null != listener) {
                        listener.onNegativeButtonClick();
                    }
                }
            });
        }
        else {
            builder.hideNegativeButton();
        }

        if (null != mImage) {
            builder.setmImageView(mImage);
        }else{
            builder.hideImage();
        }

        // Only installed when cancelable, which requires a non-null listener that returned true.
        if(isCancelable) {
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(final DialogInterface dialogInterface) {
                    listener.onCancelled();
                }
            });
        }

        // Built on the calling thread, which needs a Looper to create a dialog; every caller is on
        // the UI thread. show() is posted to the UI thread.
        mCurrentDisplayingDialog = builder.create();

        final Activity theActivity = activity;
        theActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (null != mCurrentDisplayingDialog) {
                    mCurrentDisplayingDialog.show();
                }

            }
        });
    }

    /**
     *
     * display an alert dialog with message string. it has a progress wheel on top of the dialog
     * instead of a background image
     * @param messageId resource id of message
     * @param showProgressbar show/hide progress wheel
     *
     * no returns
     */
    public void showAlertDialogWithProgressbar(Activity activity, final int title_resID,
                                               final int messageId, final boolean showProgressbar) {
        Logging.d(LOG_TAG, "showAlertDialogWithProgressbar IN");
        // Unlike showAlertDialog, missing ids become empty strings rather than null. The string
        // overload skips empty text instead of hiding it.
        String title="";
        String message="";
        if(0 < title_resID ){
            title=activity.getString(title_resID);
        }
        if(0 < messageId ){
            message=activity.getString(messageId);
        }
        showAlertDialogWithProgressbar(activity, title, message, showProgressbar);
    }

    /**
     * display an alert dialog with message string and buttons text
     * @param message_resID string text of message
     * @param dialogButtonLabelResID1 resource id of positive button text
     * @param dialogButtonLabelResID2 resource id of negative button text
     * @param imageId image drawable, or null for no image
     * @param listener ISDKDialogListener
     *
     * no returns
     */
    public void showAlertDialogWithImage(Activity activity, final String title,
                                         final String message_resID, final int dialogButtonLabelResID1,
                                         final int dialogButtonLabelResID2,
                                         final Drawable imageId, final SDKDialogListenerAdapter listener) {
        String dialogButtonLabel1 = null;
        String dialogButtonLabel2 = null;
        if (0 < dialogButtonLabelResID1) {
            dialogButtonLabel1 = activity.getString(dialogButtonLabelResID1);
        }
        if (0 < dialogButtonLabelResID2) {
            dialogButtonLabel2 = activity.getString(dialogButtonLabelResID2);
        }
        showAlertDialog(activity, title, message_resID, dialogButtonLabel1, dialogButtonLabel2, imageId, listener);
    }

    public void showAlertDialogWithProgressbar(final Activity activity,
                                               final String title,
                                               final String message,
                                               final boolean showProgressbar) {
        Logging.d(LOG_TAG, "showAlertDialogWithProgressbar IN");

        closeDialog();

        ContextThemeWrapper cw = new ContextThemeWrapper(activity, R.style.SDKTheme_AlertDialog);

        SDKDialogBuilderWithNoButtonsAndProgressBar builder = new SDKDialogBuilderWithNoButtonsAndProgressBar(cw);
        builder.setView(activity);

        // Null or empty title and message are not set. There is no hide call, so whatever the
        // builder shows by default remains.
        if (StringUtil.isNotEmpty(title)) {
            builder.setTitle(title);
        }

        if (StringUtil.isNotEmpty(message)) {
            builder.setMessage(message);
        }

        builder.setProgressBarVisibility(showProgressbar);
        // Progress dialogs have no buttons and cannot be cancelled. They stay up until closeDialog
        // or another show call replaces them.
        builder.setCancelable(false);

        mCurrentDisplayingDialog = builder.create();

        final Activity theActivity = activity;
        theActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (null != mCurrentDisplayingDialog) {
                    mCurrentDisplayingDialog.show();
                }

            }
        });

    }


    /**
     * display an alert dialog with message string. it has a progress wheel on top of the dialog
     * instead of a background image
     * @param messageId resource id of message
     * @param showProgressbar show/hide progress wheel
     * @param messageSizeResId R.dimen for message.
     * no returns
     */
    public void showAlertDialogWithCustomTitleAndMessageTextSize(final Activity activity,
                                               final int titleId,
                                               final int messageId,
                                               final int titleSizeResId,
                                               final int messageSizeResId,
                                               final boolean showProgressbar) {
        Logging.d(LOG_TAG, "showAlertDialogWithProgressbar IN");

        closeDialog();

        ContextThemeWrapper cw = new ContextThemeWrapper(activity, R.style.SDKTheme_AlertDialog);

        // Title and message text sizes come from the dimension resource ids given to this
        // constructor.
        SDKDialogBuilderWithNoButtonsAndProgressBar builder = new SDKDialogBuilderWithNoButtonsAndProgressBar(cw, titleSizeResId, messageSizeResId);
        builder.setView(activity);

        if (titleId > 0) {
            builder.setTitle(activity.getString(titleId));
        }

        if (messageId > 0) {
            builder.setMessage(activity.getString(messageId));
        }

        builder.setProgressBarVisibility(showProgressbar);
        builder.setCancelable(false);

        mCurrentDisplayingDialog = builder.create();

        final Activity theActivity = activity;
        theActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (null != mCurrentDisplayingDialog) {
                    mCurrentDisplayingDialog.show();
                }

            }
        });

    }

    /**
     * This method can be called to dynamically create a dialog with a title and multiple options for user to select
     * and pick one.
     * @param options an adapter of string options to show inside the dialog
     * @param titleID title resId
     * @param listener a SDKDialogListener with on OptionSelected(int optionId)
     *
     * no returns
     */
    public void showAlertDialogWithOptions(Activity activity, int titleID, final ArrayAdapter<String> options, final SDKDialogListenerAdapter listener) {
        Logging.d(LOG_TAG, "showAlertDialogWithOptions IN");

        closeDialog();

        ContextThemeWrapper cw = new ContextThemeWrapper(activity, R.style.SDKTheme_AlertDialog);

        AlertDialog.Builder builder = new AlertDialog.Builder(cw);
        if (0 < titleID) {
            builder.setTitle(activity.getString(titleID));
        }
        builder.setCancelable(false);
        // Tapping an option dismisses the dialog first, then passes the listener the option's
        // position in the adapter, starting at 0.
        builder.setAdapter(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int selectedOptionPosition) {
                mCurrentDisplayingDialog.dismiss();
                if(null != listener) {
                    listener.onOptionSelected(selectedOptionPosition);
                }
            }
        });

        mCurrentDisplayingDialog = builder.create();

        final Activity theActivity = activity;
        theActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (null != mCurrentDisplayingDialog) {
                    mCurrentDisplayingDialog.show();
                }

            }
        });
    }

    public void showAlertDialogWithAmountTitle(Activity activity, final boolean isRefundTrxn, final BigDecimal amount, final int message) {
        Logging.d(LOG_TAG, "[EMV] Enter Pin");
        closeDialog();



        ContextThemeWrapper cw = new ContextThemeWrapper(activity, R.style.SDKTheme_AlertDialog);

        SDKDialogBuilderWithNoButtonsAndProgressBar builder = new SDKDialogBuilderWithNoButtonsAndProgressBar(cw);
        builder.setView(activity);

        // An active merchant must be set, since this chain dereferences it. The title is the
        // currency symbol followed by the formatted amount. Refunds get a leading "- ", so symbol
        // "$" and formatted "10.00" become "- $10.00".
        String amountString = CurrencyUtil.getCurrencySymbol(PayPalHereSDK.getMerchantManager().getActiveMerchant().getMerchantCurrency().getCurrencyCode()) + BigDecimalUtils.formatAsString(amount);
        if(isRefundTrxn) {
            amountString =  "- " + amountString  ;
        }
        builder.setTitle(amountString);
        builder.setCancelable(false);

        // Used without the 0 check the other overloads apply, so message must be a valid string
        // resource id.
        String msg = activity.getString(message);
        builder.setMessage(msg);

        builder.setProgressBarVisibility(false);
        builder.setCancelable(false);

        mCurrentDisplayingDialog = builder.create();

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (null != mCurrentDisplayingDialog) {
                    mCurrentDisplayingDialog.show();
                }

            }
        });

    }
}
