/*
 * Lays out text for a reader screen 21 characters wide through one lazily created shared instance.
 * getFormattedText pads each line of at most 21 characters to the left, right or centre and joins
 * the lines with newlines. applyPadding leaves the text as it is and may prepend a single newline.
 * Both methods rebuild their result in the mFormattedText field and set it to null afterwards, so
 * calls on the instance must not overlap.
 */
package com.paypal.merchant.sdk.readers.chipnpin;

import com.paypal.merchant.sdk.internal.util.Logging;

public class MiuraM010DisplayFormatter implements MiuraReaderDisplayFormatter {
    private static final String LOG_TAG = "PPHSDK+MiuraM10DisplayFormatter";

    private static MiuraM010DisplayFormatter sInstance;
    private StringBuilder mFormattedText;

    private MiuraM010DisplayFormatter() {}

    public static MiuraM010DisplayFormatter getInstance() {
        if(sInstance == null) {
            sInstance = new MiuraM010DisplayFormatter();
        }
        return sInstance;
    }

    @Override
    public String applyPadding(String text, boolean displaySystemIcons) {
        Logging.d(LOG_TAG, "Applying padding to string : " + text);
        mFormattedText = new StringBuilder();

        // split drops trailing empty strings, so "A\n" counts as one line and gets the top
        // padding.
        String[] lines = text.split("\n");
        applyPaddingOnTop(lines.length, displaySystemIcons);
        mFormattedText.append(text);

        String formattedText = mFormattedText.toString();
        clearCurrentFormattedText();
        Logging.d(LOG_TAG, "Formatted String : " + formattedText);
        return formattedText;
    }

    @Override
    public String getFormattedText(String text, TextAlignment alignment) {
        Logging.d(LOG_TAG, "String to format : " + text + " \n with alignment : " + alignment);
        mFormattedText = new StringBuilder();

        // An empty text still yields one empty line, which centres to 20 spaces.
        String[] lines = text.split("\n");
        for(String line : lines) {
            int numOfCharsInLine = line.length();
            // lines longer than the 21 display columns are skipped
            if(numOfCharsInLine <= 21) {
                // Example: "PIN" has 3 characters, leaving 18. A line of exactly 21 leaves 0 and
                // is appended unpadded.
                int remainingChars = 21 - numOfCharsInLine;
                applyFormatting(line, remainingChars, alignment);
            }
        }

        String formattedText = mFormattedText.toString();
        // Every aligned line ends with a newline, so only the one after the last line has to be
        // removed.
        formattedText = removeLastNewLineCharacter(formattedText);
        clearCurrentFormattedText();
        Logging.d(LOG_TAG, "Formatted String : " + formattedText);
        return formattedText;
    }

    public String removeLastNewLineCharacter(String str) {
        // The length check covers an empty result, for example when every line was longer than 21
        // and was skipped.
        if (str.length() > 0 && str.charAt(str.length()-1)=='\n'){
            str = str.substring(0, str.length()-1);
        }
        return str;
    }

    /**
     * Adds one empty line on top of short texts so they are not drawn over the
     * system icons. With icons shown, texts of fewer than 3 lines are padded;
     * otherwise texts of fewer than 4 lines are padded.
     */
    private void applyPaddingOnTop(int numberOfLinesInText, boolean displaySystemIcons) {
        if(displaySystemIcons) {
            if (numberOfLinesInText < 3) {
                mFormattedText.append("\n");
            }
        } else {
            if (numberOfLinesInText < 4) {
                mFormattedText.append("\n");
            }
        }
    }

    private void applyFormatting(String line, int remainingChars, TextAlignment alignment) {
        switch (alignment) {
            case LEFT:
                alignLeft(line, remainingChars);
                break;
            case RIGHT:
                alignRight(line, remainingChars);
                break;
            case CENTER:
            default:
                alignCenter(line, remainingChars);
        }
    }

    private void alignLeft(String line, int remainingChars) {
        if(remainingChars > 0) {
            // Padding one column less than remains makes "PIN" 3 + 17 = 20 characters wide.
            int rightPadding = remainingChars - 1; // reduce by x offset
            mFormattedText.append(line + addSpacesOnRight(rightPadding));
        } else {
            mFormattedText.append(line);
        }
        mFormattedText.append("\n");
    }

    private void alignRight(String line, int remainingChars) {
        if(remainingChars > 0) {
            // As with left alignment, "PIN" gets 17 spaces before it, giving 20 characters.
            int leftPadding = remainingChars - 1; // reduce by x offset
            mFormattedText.append(addSpacesOnLeft(leftPadding) + line);
        } else {
            mFormattedText.append(line);
        }
        mFormattedText.append("\n");
    }

    private void alignCenter(String line, int remainingChars) {
        if(remainingChars > 0) {
            // Integer division gives the left side the smaller share. 18 remaining gives 9 left
            // and 8 right, 5 gives 2 and 2, and 1 gives 0 and 0.
            int leftPadding = remainingChars / 2;
            int rightPadding = remainingChars - leftPadding - 1; // reduce by x offset
            mFormattedText.append(addSpacesOnLeft(leftPadding) + line +
                    addSpacesOnRight(rightPadding));
        } else {
            mFormattedText.append(line);
        }
        mFormattedText.append("\n");
    }

    private String addSpacesOnLeft(int n) {
        // A count of zero or less skips String.format and returns an empty string, since a format
        // width has to be positive.
        return n > 0 ? String.format("%" + n + "s", "") : ""; // + n - padding on left
    }

    private String addSpacesOnRight(int n) {
        return n > 0 ? String.format("%-" + n + "s", "") : ""; // - n - padding on right
    }

    private void clearCurrentFormattedText() {
        // Dropping the builder after each call keeps one call's text from leaking into the next.
        mFormattedText = null;
    }
}
