package com.paypal.merchant.sdk.internal.exception;

/**
 * Thrown when an object can't be turned into its wire form.
 */
public class NonSerializableException extends RuntimeException {

    public NonSerializableException(String message) {
        super(message);
    }
}
