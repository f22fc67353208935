package com.paypal.merchant.sdk.domain;

/**
 * What a card reader can do: its display, keypad, payment types, beeper and printer.
 */
public interface CardReaderCapabilities {

    /**
     * The reader's display.
     */
    public interface CardReaderLED {
        /**
         * A display size in pixels.
         */
        public class Size {
            public float width;
            public float height;
        }

        public boolean isBackLightPresent();

        public Size getResolutionDimensions();
    }

    /**
     * The reader's keypad.
     */
    public interface CardReaderKeyPad {
        public boolean isBackLightPresent();
    }

    /**
     * The ways the reader can read a card.
     */
    public interface SupportedPaymentTypes {
        public boolean hasSwipeSupport();

        public boolean hasContactlessSupport();

        public boolean hasChipAndPinEMVSupport();

        public SupportedMagstripeTracks getSupportedMagstripeTracks();
    }

    /**
     * The magnetic stripe tracks the reader reads.
     */
    public interface SupportedMagstripeTracks {
        public boolean isTrack1Supported();

        public boolean isTrack2Supported();

        public boolean isTrack3Supported();
    }

    /**
     * @return the display, or null when the reader has none.
     */
    public CardReaderLED getDisplayInformation();

    /**
     * @return the keypad, or null when the reader has none.
     */
    public CardReaderKeyPad getKeyPadInformation();

    public SupportedPaymentTypes getPaymentCapabilities();

    public boolean isBeeperPresent();

    public boolean hasBuiltInPrinter();
}
