package com.paypal.merchant.sdk.internal;

public class Constants {
	
	public static final String EmptyString = "";
	
	// Possible States for connecting to a card reader
	public enum ReaderConnectionStatus {
		NoReaderAvailable, Disconnected, AvailableButNotConnected,
		AvailableButNotSupported, Connected
	};
	
	/**
	 * The card brands supported by the PPHSDK.
	 */
	public enum CardBrand {
		Visa, MasterCard, Amex, DiscoverCard
	}

	/**
	 * The type of card security provided by a given card reader.
	 */
	public enum CardSecurityType {
		// Earlier than chip and pin
		StandardMagStripe,
		ChipAndPin
	}
/**
 * A plain string label kept outside the CardBrand enum, so it has no ordinal or values() entry.
 */
public static final String CC_Other = "OTHER";


}
