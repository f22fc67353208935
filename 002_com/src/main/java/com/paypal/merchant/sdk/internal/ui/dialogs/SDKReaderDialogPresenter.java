/*
 * Sends text, images or both to the card reader's screen through the card reader manager,
 * formatting text with the reader display formatter first. One lazily created instance holds the
 * manager and formatter, both read when it is first requested. Text is always centred; the two
 * text methods then pad it according to whether system icons are visible and pass that same flag
 * to the terminal. Combined media is centred but not padded, and falls back to fixed coordinates
 * when none are given.
 */
package com.paypal.merchant.sdk.internal.ui.dialogs;

import com.paypal.merchant.sdk.PayPalHereSDK;
import com.paypal.merchant.sdk.internal.CardReaderManagerImpl;
import com.paypal.merchant.sdk.internal.DisplayMediaCoOrdinates;
import com.paypal.merchant.sdk.readers.chipnpin.MiuraM010DisplayFormatter;
import com.paypal.merchant.sdk.readers.chipnpin.MiuraReaderDisplayFormatter;

public class SDKReaderDialogPresenter {

    private static SDKReaderDialogPresenter sInstance;

    private CardReaderManagerImpl mCardReaderManager;

    private MiuraReaderDisplayFormatter mDisplayFormatter;

    /**
     * Created on the first call and returned unchanged afterwards, so the manager captured then is
     * used for the life of the process.
     */
    public static SDKReaderDialogPresenter getInstance() {
        if (sInstance == null) {
            sInstance = new SDKReaderDialogPresenter();
        }
        return sInstance;
    }


    private SDKReaderDialogPresenter() {
        // The cast throws ClassCastException if the SDK returns a manager of another
        // implementation.
        mCardReaderManager = (CardReaderManagerImpl) PayPalHereSDK.getCardReaderManager();
        mDisplayFormatter = MiuraM010DisplayFormatter.getInstance();
    }

    public void displayText(String msg) {
        String formattedText = getFormattedText(msg, false);
        // The false flag here must match the padding flag used in getFormattedText, so the text
        // and the terminal agree that no system icons are shown.
        mCardReaderManager.displayTextOnTerminal(formattedText, false);
    }

    public void displayTextWithSystemIcons(String msg) {
        String formattedText = getFormattedText(msg, true);
        mCardReaderManager.displayTextOnTerminal(formattedText, true);
    }

    public void displayImage(String nameOfTheImage) {
        mCardReaderManager.displayImageOnTerminal(nameOfTheImage);
    }

    public void displayMedia(String msg, String nameOfTheImage, DisplayMediaCoOrdinates coOrdinates) {
        // if co-ordinates are not set, set them by default
        if (coOrdinates == null) {
            // A null argument is replaced, not rejected, so callers may pass null to accept these
            // default coordinates.
            coOrdinates = new DisplayMediaCoOrdinates(0, 50, 0, 0);
        }

        // Centres only; unlike the text methods, no padding is applied before sending.
        String formattedText = mDisplayFormatter.getFormattedText(msg, MiuraReaderDisplayFormatter.TextAlignment.CENTER);
        mCardReaderManager.displayMediaOnTerminal(formattedText, nameOfTheImage, coOrdinates);
    }

    private String getFormattedText(String msg, boolean isSystemIconVisible) {
        String formattedText = mDisplayFormatter.getFormattedText(msg, MiuraReaderDisplayFormatter.TextAlignment.CENTER);
        // Padding is applied after centring, so the added space wraps the already aligned text.
        formattedText = mDisplayFormatter.applyPadding(formattedText, isSystemIconVisible);
        return formattedText;
    }
}
