package com.paypal.merchant.sdk.domain;

public class Credentials {
    
    /**
     * This type determines the service that will be used to authorize your requests.
     */
    public enum AuthMethod {
        /**
         * Set by the access-token constructor. This is the only method for which setCredentials
         * looks up the merchant.
         */
        OAUTH,
        /**
         * Set by the session-id constructor.
         */
        GMADAPTER,
        /**
         * No constructor here produces this value.
         */
        BOTH;
    }
    
    public interface ExpiredPrivateTokenHandler {
        /**
         * Callback that an application implements to handle expired private credentials.
         * 
         * @param currentCredentials the current credentials that were invalidated.
         */
        public void privateTokenExpired(String currentCredentials);
    }
    
    public interface ExpiredAccessTokenHandler {
        /**
         * Callback that an application implements to handle expired access token credentials.
         * 
         * @param currentCredentials the current credentials that were invalidated.
         */
        public void accessTokenExpired(String currentCredentials);
    }
    
    private String mSessionToken;
    private AuthMethod mAuthMethod;
    
    private ExpiredAccessTokenHandler mAccessTokenListener;
    private ExpiredPrivateTokenHandler mSessionTokenListener;
    
    private String mAccessToken;
    
    /**
     * Both arguments are required, and NullPointerException is thrown otherwise. The session token
     * stays null.
     */
    public Credentials(String accessToken, ExpiredAccessTokenHandler expiredAccessTokenListener) {
        if (null == accessToken || null == expiredAccessTokenListener) {
            throw new NullPointerException("MerchantCredentials cannot be initialized without all the mandatory parameters");
        }
        
        mAccessToken = accessToken;
        mAuthMethod = AuthMethod.OAUTH;
        
        mAccessTokenListener = expiredAccessTokenListener;
    }
    
    /**
     * The arguments are stored as given, with no null check. getAccessToken returns null for these
     * credentials.
     */
    public Credentials(String paypalSessionId, ExpiredPrivateTokenHandler privateTokenExpiredListener) {
        mSessionToken = paypalSessionId;
        mSessionTokenListener = privateTokenExpiredListener;
        
        mAuthMethod = AuthMethod.GMADAPTER;
    }
    
    public String getAccessToken() {
        return mAccessToken;
    }
    
    public String getSessionToken() {
        return mSessionToken;
    }
    
    public AuthMethod getAuthMethod() {
        return mAuthMethod;
    }
    
    /**
     * Tells the app's handler, with the current token, that the token of these credentials has expired.
     */
    public void notifyTokenExpired() {
        if (AuthMethod.OAUTH == mAuthMethod) {
            mAccessTokenListener.accessTokenExpired(mAccessToken);
        } else if (null != mSessionTokenListener) {
            mSessionTokenListener.privateTokenExpired(mSessionToken);
        }
    }
}
