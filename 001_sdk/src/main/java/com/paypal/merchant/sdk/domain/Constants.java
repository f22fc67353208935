package com.paypal.merchant.sdk.domain;

public class Constants {
    public final static String EmptyString = "";
    public final static String CC_Other = "OTHER";

    /**
     * StandardMagStripe and ChipAndPin are the only two security types.
     */
    public enum CardSecurityType {
        StandardMagStripe, ChipAndPin
    }

    public enum CardBrand {
        /**
         * The card type is Visa.
         */
        Visa,
        /**
         * The card type is MasterCard.
         */
        MasterCard,
        /**
         * The card type is American Express.
         */
        Amex,
        /**
         * The card type is Discover.
         */
        DiscoverCard
    }

    /**
     * AvailableButNotSupported is a separate state from AvailableButNotConnected, so a reader
     * being present does not mean it can be used.
     */
    public enum ReaderConnectionStatus {
        NoReaderAvailable, Disconnected, AvailableButNotConnected, AvailableButNotSupported, Connected
    }
}
