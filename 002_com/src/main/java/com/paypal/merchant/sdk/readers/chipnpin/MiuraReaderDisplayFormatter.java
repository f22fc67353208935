package com.paypal.merchant.sdk.readers.chipnpin;

/**
 * Formatting contract for text shown on the reader. The left flag of applyPadding picks which side
 * gets padded.
 */
public interface MiuraReaderDisplayFormatter {
    public enum TextAlignment
    {
        LEFT,
        RIGHT,
        CENTER;
    }

    /**
     *
     * @param text - String that needs to be formatted
     * @param textAlignment - Align left/right/center
     * @return
     */
    public String getFormattedText(String text, TextAlignment textAlignment);


    /**
     *
     * @param text - returns the buffer needed to achieve padright or padleft
     * @param left
     * @return
     */
    public String applyPadding(String text, boolean left);
}
