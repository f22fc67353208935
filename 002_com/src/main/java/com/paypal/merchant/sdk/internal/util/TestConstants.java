package com.paypal.merchant.sdk.internal.util;

/**
 * <p>Constants used during unit testing.</p>
 */
public class TestConstants {

    /**
     * This value differs from Logging.LOG_PREFIX ("PPHSDK"), so a filter on one does not match the
     * other.
     */
    public static final String LOG_TAG = "PPHDSK";

    public static final String TEST_EMAIL = "test.user@mail.example";

}
