/*
 * Offers null and true checks with an optional message. Each body is empty, so callers' arguments
 * are still evaluated but nothing is ever checked, logged or thrown.
 */
package com.paypal.merchant.sdk.internal.util;

/**
 * Assertion helpers; all of them are currently no-ops.
 */
public class SDKAssert {

	public static void assertNull(final String aMessage, final Object mObject) {
	}
	
	public static void assertNull(final Object mObject) {
	}

	public static void assertNotNull(final String aMessage, final Object mObject) {
	}

	public static void assertNotNull(final Object mObject) {
	}

	public static void assertTrue(final String aMessage, final Boolean mCondition) {
	}
}
