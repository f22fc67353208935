package com.paypal.merchant.sdk.internal;

/**
 * Providing a default implementation for all methods in order for developers to not have to override any
 * unused methods for Card Reader keyboard handling.
 *
 */
public class CardReaderKeyboardListenerAdapter implements CardReaderKeyboardListener {

    /**
     * All four callbacks are empty, so a subclass overrides only the keys it handles.
     */
    @Override
    public void onConfirmPressed() {
    }

    @Override
    public void onCancelPressed() {

    }

    @Override
    public void onNumericDataReceived(String numericData) {
    }

    @Override
    public void onBackArrowPressed() {
    }
}
