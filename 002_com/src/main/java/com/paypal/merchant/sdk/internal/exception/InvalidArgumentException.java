package com.paypal.merchant.sdk.internal.exception;

/**
 * Thrown when an argument is not acceptable: the name of the argument and the reason.
 */
public class InvalidArgumentException extends IllegalArgumentException {

    public InvalidArgumentException(String argument, String reason) {
        super(argument + ": " + reason);
    }
}
