/*
 * Holds an OAuth token reply as four fields: access token, token type, refresh token and lifetime,
 * each assigned through its own setter.
 */
package com.paypal.merchant.sdk.internal.domain;

/**
 * An OAuth token as the token service returns it.
 */
public class Token {

    private String mAccessToken;
    private String mTokenType;
    private String mRefreshToken;
    /**
     * Kept exactly as given, with no unit conversion applied here.
     */
    private int mExpiresIn;

    public void setAccessToken(String accessToken) {
        mAccessToken = accessToken;
    }

    public void setTokenType(String tokenType) {
        mTokenType = tokenType;
    }

    public void setRefreshToken(String refreshToken) {
        mRefreshToken = refreshToken;
    }

    public void setExpiresIn(int expiresIn) {
        mExpiresIn = expiresIn;
    }
}
