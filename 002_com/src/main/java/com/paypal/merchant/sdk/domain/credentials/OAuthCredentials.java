/*
 * Holds an OAuth token with an optional refresh URL and a lifetime in seconds. The constructor
 * turns that lifetime into an absolute expiry moment.
 */
package com.paypal.merchant.sdk.domain.credentials;

import com.paypal.merchant.sdk.internal.util.StringUtil;

import java.util.Calendar;

public class OAuthCredentials implements Credentials {
    private String mToken;
    private String mRefreshUrl;
    private Calendar mExpirationDate;
    private String mExpirationTime;

    public OAuthCredentials(String token) {
        mToken = token;
    }

    public OAuthCredentials(String token, String refreshUrl, String expirationTimeInSeconds) {
        mToken = token;
        mRefreshUrl = refreshUrl;
        mExpirationTime = expirationTimeInSeconds;
        // The expiry is counted from when the object is built, so the same seconds value gives
        // different dates at different times.
        formatExpirationTime();
    }

    public String getExpirationTime() {
        return mExpirationTime;
    }

    private void formatExpirationTime() {
        // With no lifetime, the expiry date stays null, as it does after the one-argument
        // constructor.
        if (StringUtil.isEmpty(mExpirationTime)) {
            return;
        }

        Calendar now = Calendar.getInstance();
        // Example: "3600" adds one hour to the current time; a non-numeric string makes
        // Integer.valueOf throw NumberFormatException.
        now.add(Calendar.SECOND, Integer.valueOf(mExpirationTime));
        mExpirationDate = now;
    }

    @Override
    public String getToken() {
        return mToken;
    }

    public String getRefreshUrl() {
        return mRefreshUrl;
    }

    public Calendar getExpirationDate() {
        return mExpirationDate;
    }

}
