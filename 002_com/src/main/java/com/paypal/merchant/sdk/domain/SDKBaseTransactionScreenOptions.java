package com.paypal.merchant.sdk.domain;

/**
 * Base interface for the options available for the transaction screens.
 *
 */
public interface SDKBaseTransactionScreenOptions {
	/**
	 * Used to display the transaction screen in full screen
	 */
	public boolean isFullScreen();
}
