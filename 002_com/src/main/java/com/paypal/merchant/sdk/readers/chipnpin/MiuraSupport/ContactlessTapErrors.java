/*
 * Ways a contactless tap can fail, as reported by the reader code.
 */
package com.paypal.merchant.sdk.readers.chipnpin.MiuraSupport;

public enum ContactlessTapErrors {
    InsertOrSwipeRequested,
    TryDifferentCard,
    InsertRequested,
    ContactlessTimeout,
    HardwareError
}
