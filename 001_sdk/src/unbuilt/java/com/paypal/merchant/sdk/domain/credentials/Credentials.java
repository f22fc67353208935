package com.paypal.merchant.sdk.domain.credentials;

public interface Credentials {
    /**
     * @return Unique token that may or may not contain refreshURL ,AuthMethod or ExpirationTime.
     */
    public String getToken();

    /**
     * GmapiCredentials always reports GMADAPTER and OauthCredentials always reports OAUTH.
     */
    public enum AuthMethod {
        OAUTH, GMADAPTER, BOTH
    };

    public AuthMethod getAuthMethod();

}
