/*
 * Holds a token fixed at construction plus optional OAuthCredentials attached later;
 * getOAuthCredentials returns null until setOAuthCredentials has been called.
 */
package com.paypal.merchant.sdk.domain.credentials;

public class HybridCredentials implements Credentials {

    private String mToken;
    private OAuthCredentials mOAuthCredentials;

    public HybridCredentials(String token) {
        mToken = token;
    }

    @Override
    public String getToken() {
        return mToken;
    }

    public void setOAuthCredentials(OAuthCredentials oAuthCredentials) {
        mOAuthCredentials = oAuthCredentials;
    }

    public OAuthCredentials getOAuthCredentials() {
        return mOAuthCredentials;
    }
}
