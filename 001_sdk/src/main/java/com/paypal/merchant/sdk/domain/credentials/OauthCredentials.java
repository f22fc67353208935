package com.paypal.merchant.sdk.domain.credentials;

import com.paypal.merchant.sdk.domain.Credentials.AuthMethod;
import com.paypal.merchant.sdk.internal.util.StringUtil;

import java.util.Calendar;

public class OauthCredentials implements Credentials{

    private String mAccessToken;
    private String mRefreshUrl;
    private String mExpirationTime;
    private AuthMethod mAuthMethod;
    private Calendar mExpirationDate;

    /**
     * Use this constructor when you are passed an accesstoken with refresh url.
     * 
     */
    public OauthCredentials(String accessToken,String refreshUrl,String expirationtime) {
        this.mAccessToken = accessToken;
        this.mRefreshUrl = refreshUrl;
        this.mExpirationTime = expirationtime;
        mAuthMethod = AuthMethod.OAUTH;
        // This must run after the fields are assigned, because it reads mExpirationTime.
        formatExpirationTime();
    }

    /**
     * UseThis Constructor only when you don't have the refresh URL and expirationtime. Basically you have only accesstoken and nothing else.
     * @param accessToken
     */
    public OauthCredentials(String accessToken)  {
        // The refresh URL, expiration time and expiration date stay null here, so
        // getExpirationDate returns null.
        super();
        this.mAccessToken = accessToken;
        mAuthMethod = AuthMethod.OAUTH;
    }

    /* (non-Javadoc)
     * @see com.paypal.merchant.sdk.domain.credentials.Credentials#getToken()
     */
    public String getToken() {
        return mAccessToken;
    }

    public String getRefreshUrl() {
        return mRefreshUrl;
    }

    public String getExpirationTime() {
        return mExpirationTime;
    }

    /* (non-Javadoc)
     * @see com.paypal.merchant.sdk.domain.credentials.Credentials#getAuthMethod()
     */
    public AuthMethod getAuthMethod() {
        return mAuthMethod;
    }

    public Calendar getExpirationDate() {
        return mExpirationDate;
    }

    /**
     * Converts the expiration time received from the server (in seconds) to a date:
     * the current time plus the expiration time. Does nothing if no expiration time is set.
     */
    private void formatExpirationTime() {
        if (StringUtil.isEmpty(mExpirationTime)) {
            return;
        }
        Calendar expirationDate = Calendar.getInstance();
         // The expiry is counted from when this object is built: "3600" gives one hour after
         // construction. Non-numeric text throws NumberFormatException.
         expirationDate.add(Calendar.SECOND, Integer.valueOf(mExpirationTime));

        this.mExpirationDate = expirationDate;
    }

}
