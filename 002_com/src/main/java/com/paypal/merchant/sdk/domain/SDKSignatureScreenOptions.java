package com.paypal.merchant.sdk.domain;

/**
 * Interface for the options to be set for the Signature Screen.
 *
 */
public interface SDKSignatureScreenOptions extends SDKBaseTransactionScreenOptions {
    // To add more options if needed
}
