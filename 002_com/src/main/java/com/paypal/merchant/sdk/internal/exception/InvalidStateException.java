package com.paypal.merchant.sdk.internal.exception;

/**
 * Thrown when an object is not in a state that allows the operation.
 */
public class InvalidStateException extends IllegalStateException {

    public InvalidStateException(String message) {
        super(message);
    }
}
