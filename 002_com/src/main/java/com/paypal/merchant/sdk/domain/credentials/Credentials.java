/*
 * Common contract for credential types, each exposing a token string.
 */
package com.paypal.merchant.sdk.domain.credentials;

public interface Credentials {
    String getToken();
}
