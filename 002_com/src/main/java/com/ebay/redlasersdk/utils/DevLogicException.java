/*
 * Unchecked exception that logs its text at error level on construction: the message, or the
 * wrapped exception's class and message.
 */
package com.ebay.redlasersdk.utils;

import android.util.Log;

public class DevLogicException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public DevLogicException(String message) {
		super(message);
		Log.e(TAG, "DevLogicException: " + message);
	}

	public DevLogicException(Exception e) {
		super(e);
		Log.e(TAG, e.getClass() + ": " + e.getMessage());
	}

	public static final String TAG = "DevLogicException";
}
