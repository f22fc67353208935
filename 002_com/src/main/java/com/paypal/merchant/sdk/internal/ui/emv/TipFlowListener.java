/*
 * Callback interface with one no-argument method, invoked when a tip action completes.
 */
package com.paypal.merchant.sdk.internal.ui.emv;

public interface TipFlowListener {

    void onTipActionCompleted();
}
