/*
 * Wraps an AlertDialog.Builder around a custom progress layout. setView must run first: it
 * inflates the layout, finds the title, message and progress bar views, and applies the optional
 * text sizes. setTitle, setMessage and setProgressBarVisibility change those views directly, so
 * calling them before setView throws NullPointerException. create then builds the dialog from the
 * builder, and the dialog shows the views as they were set.
 */
package com.paypal.merchant.sdk.internal.ui.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.paypal.merchant.sdk.R;

/**
 * Builds an SDK dialog without buttons: an optional progress wheel, title and message.
 * Title and message show only once they are set.
 */
public class SDKDialogBuilderWithNoButtonsAndProgressBar {

    private AlertDialog.Builder mBuilder;
    // Dimension resource ids for the text sizes; -1 keeps the layout's size.
    private int mTitleTextSizeResId = -1;
    private int mMessageTextSizeResId = -1;
    private TextView mTitle;
    private TextView mMessage;
    private ProgressBar mProgressBar;

    public SDKDialogBuilderWithNoButtonsAndProgressBar(Context context) {
        mBuilder = new AlertDialog.Builder(context);
    }

    public SDKDialogBuilderWithNoButtonsAndProgressBar(Context context, int titleTextSizeResId, int messageTextSizeResId) {
        this(context);
        mTitleTextSizeResId = titleTextSizeResId;
        mMessageTextSizeResId = messageTextSizeResId;
    }

    /**
     * Inflates the dialog layout with the activity's inflater in the dialog's theme.
     */
    public void setView(Activity activity) {
        // The parent is null because the view is handed to the builder, which attaches it to the
        // dialog later.
        View view = activity.getLayoutInflater().cloneInContext(mBuilder.getContext())
                .inflate(R.layout.sdk_dialog_progress, null);
        mTitle = (TextView) view.findViewById(R.id.sdk_dialog_title);
        mMessage = (TextView) view.findViewById(R.id.sdk_dialog_message);
        mProgressBar = (ProgressBar) view.findViewById(R.id.sdk_dialog_progress_bar);
        // Only positive ids are applied, so the default -1 (or 0) keeps the layout's size.
        // getDimension returns pixels, hence COMPLEX_UNIT_PX.
        if (0 < mTitleTextSizeResId) {
            mTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimension(mTitleTextSizeResId));
        }
        if (0 < mMessageTextSizeResId) {
            mMessage.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimension(mMessageTextSizeResId));
        }
        mBuilder.setView(view);
    }

    public void setTitle(String title) {
        mTitle.setText(title);
        mTitle.setVisibility(View.VISIBLE);
    }

    public void setMessage(String message) {
        mMessage.setText(message);
        mMessage.setVisibility(View.VISIBLE);
    }

    public void setProgressBarVisibility(boolean visible) {
        // GONE rather than INVISIBLE, so a hidden wheel takes no space in the layout.
        mProgressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setCancelable(boolean cancelable) {
        mBuilder.setCancelable(cancelable);
    }

    public AlertDialog create() {
        return mBuilder.create();
    }
}
