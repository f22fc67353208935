package com.paypal.merchant.sdk.internal;

/**
 * Listener interface to be notified by attached keyboards on Card readers on activity relating to
 * the keyboard.
 *
 */
public interface CardReaderKeyboardListener {
    /**
     * Notify that the confirm key on the keyboard has been pressed .
     */
    public void onConfirmPressed();

    /**
     * Notify that the cancel key on the keyboard has been pressed.
     */
    public void onCancelPressed();

    /**
     * Notify that a series of numeric data was entered from the keyboard.
     * @param numericData	Information from the Card Reader Keypad
     * filtered and only with numeric information (Characters 0-9).
     */
    public void onNumericDataReceived(String numericData);

    /**
     * Notify the left arrow function key press event.
     */
    public void onBackArrowPressed();
}
