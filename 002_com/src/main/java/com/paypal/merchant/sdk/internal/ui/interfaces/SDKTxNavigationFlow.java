/*
 * Navigation a transaction screen offers: its Activity, finishing, signature, receipt sending and
 * a receipt-screen check.
 */
package com.paypal.merchant.sdk.internal.ui.interfaces;

import android.app.Activity;

public interface SDKTxNavigationFlow {
    Activity getActivity();

    void finishActivity();

    void startSignatureActivity();

    void sendReceipt();

    boolean isOnReceiptScreen();
}
