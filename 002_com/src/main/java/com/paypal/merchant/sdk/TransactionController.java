package com.paypal.merchant.sdk;

import android.app.Activity;
import android.graphics.Bitmap;

import com.paypal.merchant.sdk.domain.Invoice;
import com.paypal.merchant.sdk.domain.SDKReceiptScreenOptions;

/**
 * The TransactionController is implemented by the app to take part in a payment: it gives the SDK
 * the activity to show its screens over and is asked at the points where the app may decide.
 */
public interface TransactionController {

    /**
     * Handed to onTokenExpired: the app calls one of these once it has dealt with the expired token.
     */
    public interface TokenExpirationHandler {
        public void continueTransaction();

        public void abortTransaction();
    }

    /**
     * Handed to onContactlessReaderTimeout: the app calls it with the option chosen.
     */
    public interface ContactlessReaderTimeoutOptionsHandler {
        public void onTimeout(ContactlessReaderTimeoutOptions option);
    }

    public enum ContactlessReaderTimeoutOptions {
        RETRY_WITH_CONTACTLESS,
        RETRY_WITHOUT_CONTACTLESS,
        CANCEL_TRANSACTION
    }

    /**
     * What the SDK does after onPreAuthorize: CONTINUE takes the payment, HANDLED means the app took it.
     */
    public enum TransactionControlAction {
        CONTINUE,
        HANDLED
    }

    public enum TipPromptOptions {
        NONE,
        AMOUNT,
        PERCENTAGE
    }

    /**
     * How the card was presented.
     */
    public enum PaymentOption {
        EMV_Chip,
        EMV_Contactless,
        EMV_Fallback,
        Magstripe,
        Magstripe_Contactless
    }

    public enum CancelTransactionReason {
        READER_DISCONNECTED,
        USER_CANCELLED_THROUGH_READER
    }

    /**
     * What the reader's display currently shows during the tip flow.
     */
    public enum PresentedReaderDisplay {
        AMOUNT_CONFIRMED,
        ENTER_TIP,
        NO_TIP,
        PROMPTING_FOR_TIP,
        TIP_ENTERED
    }

    /**
     * @return the activity the SDK starts its screens from.
     */
    public Activity getCurrentActivity();

    /**
     * Called before the payment is sent, with the payload that would be sent.
     */
    public TransactionControlAction onPreAuthorize(Invoice invoice, String paymentPayload);

    /**
     * Called after the payment was sent.
     */
    public void onPostAuthorize(boolean didAuthFail);

    public TipPromptOptions shouldPromptForTips();

    public void onUserPaymentOptionSelected(PaymentOption option);

    public void onUserRefundOptionSelected(PaymentOption option);

    public void onReadyToCancelTransaction(CancelTransactionReason reason);

    public void onContactlessReaderTimeout(Activity activity, ContactlessReaderTimeoutOptionsHandler handler);

    public void onTokenExpired(Activity activity, TokenExpirationHandler handler);

    /**
     * @return the customer's signature, or null to let the SDK show its signature screen.
     */
    public Bitmap provideSignatureBitmap();

    /**
     * @return the options of the SDK's receipt screens, or null for the defaults.
     */
    public SDKReceiptScreenOptions getReceiptScreenOptions();

    public void onReaderDisplayUpdated(PresentedReaderDisplay display);
}
