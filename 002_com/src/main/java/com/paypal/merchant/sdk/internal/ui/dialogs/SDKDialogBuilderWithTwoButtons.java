/*
 * Wraps an AlertDialog.Builder around a custom layout with an image, title, message and two
 * buttons. setView inflates the layout and keeps references to its views. Every other setter
 * except setCancelable and setOnCancelListener works on those views, so setView must be called
 * first. The buttons are plain layout Views wired with View.OnClickListener rather than the
 * builder's dialog buttons, so clicking one does not by itself dismiss the dialog.
 */
package com.paypal.merchant.sdk.internal.ui.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.paypal.merchant.sdk.R;

/**
 * Builds an SDK alert dialog with an optional image, title, message and up to two buttons.
 * The views are inflated in setView, so button listeners may also be set after create().
 */
public class SDKDialogBuilderWithTwoButtons {

    private AlertDialog.Builder mBuilder;
    private TextView mTitle;
    private TextView mMessage;
    private ImageView mImageView;
    private Button mPositiveButton;
    private Button mNegativeButton;

    public SDKDialogBuilderWithTwoButtons(Context context) {
        mBuilder = new AlertDialog.Builder(context);
    }

    /**
     * Inflates the dialog layout with the activity's inflater in the dialog's theme.
     */
    public void setView(Activity activity) {
        // The parent is null because the builder attaches the view to the dialog later.
        View view = activity.getLayoutInflater().cloneInContext(mBuilder.getContext())
                .inflate(R.layout.sdk_dialog_two_buttons, null);
        mTitle = (TextView) view.findViewById(R.id.sdk_dialog_title);
        mMessage = (TextView) view.findViewById(R.id.sdk_dialog_message);
        mImageView = (ImageView) view.findViewById(R.id.sdk_dialog_image);
        mPositiveButton = (Button) view.findViewById(R.id.sdk_dialog_positive_button);
        mNegativeButton = (Button) view.findViewById(R.id.sdk_dialog_negative_button);
        mBuilder.setView(view);
    }

    public void setTitle(String title) {
        mTitle.setText(title);
    }

    public void setMessage(String message) {
        mMessage.setText(message);
    }

    public void hideTitle() {
        mTitle.setVisibility(View.GONE);
    }

    public void hideMessage() {
        mMessage.setVisibility(View.GONE);
    }

    public void setCancelable(boolean cancelable) {
        mBuilder.setCancelable(cancelable);
    }

    /**
     * Like setCancelable, this goes to the builder and takes effect only if called before
     * create(), unlike the view setters.
     */
    public void setOnCancelListener(DialogInterface.OnCancelListener listener) {
        mBuilder.setOnCancelListener(listener);
    }

    public void setPositiveButtonClickListener(String label, View.OnClickListener listener) {
        mPositiveButton.setText(label);
        // The handler receives the Button, not the dialog, so closing the dialog is left to the
        // handler.
        mPositiveButton.setOnClickListener(listener);
    }

    public void setNegativeButtonClickListener(String label, View.OnClickListener listener) {
        mNegativeButton.setText(label);
        mNegativeButton.setOnClickListener(listener);
    }

    public void hidePositiveButton() {
        mPositiveButton.setVisibility(View.GONE);
    }

    public void hideNegativeButton() {
        mNegativeButton.setVisibility(View.GONE);
    }

    public void setmImageView(Drawable image) {
        // This does not change visibility, so an image hidden by hideImage stays hidden.
        mImageView.setImageDrawable(image);
    }

    public void hideImage() {
        mImageView.setVisibility(View.GONE);
    }

    public AlertDialog create() {
        return mBuilder.create();
    }
}
