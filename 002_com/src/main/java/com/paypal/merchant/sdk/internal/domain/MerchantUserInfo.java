/*
 * Mutable holder for profile data about a merchant user, tagged with UserInfoType to say whether
 * it came from an OpenID lookup or a full merchant profile. User id and email are fixed at
 * construction, having no setters, while the remaining fields start null or false and are filled
 * through setters.
 */
package com.paypal.merchant.sdk.internal.domain;

import com.paypal.merchant.sdk.domain.Address;

/**
 * This is a simple POJO (plain Java object) to hold grouped user info about a merchant.
 */
public class MerchantUserInfo {
    public enum UserInfoType {
        TYPE_OPENID,
        TYPE_MERCHANT_FULL_PROFILE,
    }

    private String mUserId;
    private String mFamilyName;
    private String mGivenName;
    private String mEmail;
    /**
     * False until setVerifiedStatus parses a string into it.
     */
    private boolean mVerified;
    /**
     * Null until setInfoType is called; the constructor does not choose a type.
     */
    private UserInfoType mType;
    private Address mAddress;
    private String mBusinessName;
    private String mPhoneNumber;
    private Country mCountry;

    public MerchantUserInfo(String userId, String email) {
        mUserId = userId;
        mEmail = email;
    }

    public String getGivenName() {
        return mGivenName;
    }

    public void setGivenName(String givenName) {
        mGivenName = givenName;
    }

    public String getBusinessName() {
        return mBusinessName;
    }

    public void setBusinessName(String businessName) {
        mBusinessName = businessName;
    }

    public String getPhoneNumber() {
        return mPhoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        mPhoneNumber = phoneNumber;
    }

    public Country getCountry() {
        return mCountry;
    }

    public void setCountry(Country country) {
        mCountry = country;
    }

    public String getEmail() {
        return mEmail;
    }

    public String getUserId() {
        return mUserId;
    }

    public String getFamilyName() {
        return mFamilyName;
    }

    public void setFamilyName(String familyName) {
        mFamilyName = familyName;
    }

    public boolean getVerifiedStatus() {
        return mVerified;
    }

    public void setAddress(Address address) {
        mAddress = address;
    }

    public Address getAddress() {
        return mAddress;
    }

    /**
     * Only the exact, case-sensitive string "true" yields true; "TRUE" or "yes" give false, and a
     * null argument throws NullPointerException from equals.
     */
    public void setVerifiedStatus(String verifiedStatus) {
        mVerified = (verifiedStatus.equals("true")) ? true : false;
    }

    public UserInfoType getInfoType() {
        return mType;
    }

    public void setInfoType(UserInfoType type) {
        mType = type;
    }
}
