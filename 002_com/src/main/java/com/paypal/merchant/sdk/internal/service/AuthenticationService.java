package com.paypal.merchant.sdk.internal.service;

import com.paypal.merchant.sdk.domain.credentials.OAuthCredentials;

/**
 * Renews the OAuth access token.
 */
public interface AuthenticationService {

    /**
     * Asks the refresh URL for a new access token; the callback gets the new credentials, or
     * null on failure.
     */
    public void refreshAccessToken(String refreshUrl, ServiceCallback<OAuthCredentials> callback);
}
