package com.paypal.merchant.sdk.domain;

import android.app.Activity;

import java.util.Map;

/**
 * Interface for the Receipt Screen options.
 */
public interface SDKReceiptScreenOptions extends SDKBaseTransactionScreenOptions {

    /**
     * Call back interface for implementing the actions on the Receipt Screen options buttons.
     */
    public interface SDKTransactionScreenOptionCallback {
        /**
         * callback method to override the default implementation for the Receipt Screen Buttons
         * @param activity
         */
        public void onOptionSelected(Activity activity);
    }

    /**
     * flag to indicate if the screens subsequent to the Receipt Screen in the Payment Activity flow will be in full screen
     */
    public boolean isSubsequentScreensAsFullScreens();

    /**
     * Returns a map of key names of Receipt Screen buttons and their SDKTransactionScreenOptionCallback implementation
     * To be used when user selects the Receipt Screen buttons
     */
    public Map<String, SDKTransactionScreenOptionCallback> getScreenOptions();
}
