package com.paypal.merchant.sdk.domain;

/**
 * A pay code the customer shows to pay with.
 */
public class PayCode {

    private final String mPayCode;

    public PayCode(String payCode) {
        mPayCode = payCode;
    }

    public String getPayCode() {
        return mPayCode;
    }
}
