/*
 * Holds a token for the GMADAPTER authentication method: the constructor fixes the method, and the
 * two getters return the stored values unchanged.
 */
package com.paypal.merchant.sdk.domain.credentials;

import com.paypal.merchant.sdk.domain.Credentials.AuthMethod;

public class GmapiCredentials implements Credentials{
    private String mToken;
    private AuthMethod mAuthMethod;
    
    public GmapiCredentials(String authToken) {
        mToken = authToken;
        // Always GMADAPTER. There is no setter, so the method cannot change after construction.
        mAuthMethod = AuthMethod.GMADAPTER;
    }

    /* (non-Javadoc)
     * @see com.paypal.merchant.sdk.domain.credentials.Credentials#getToken()
     */
    public String getToken() {
        return mToken;
    }

    /* (non-Javadoc)
     * @see com.paypal.merchant.sdk.domain.credentials.Credentials#getAuthMethod()
     */
    public AuthMethod getAuthMethod() {
        return mAuthMethod;
    }

}
