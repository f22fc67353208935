/*
 * Serializable base holding the identity and contact fields of a PayPal user, with fields
 * protected so subclasses such as MerchantImpl read them directly. Country-dependent answers are
 * delegated to the per-country interface registered in SDKCore, with fixed fallbacks when the
 * country or that interface is missing.
 */
package com.paypal.merchant.sdk.internal.domain;

import com.paypal.merchant.sdk.domain.PayPalUser;
import com.paypal.merchant.sdk.internal.SDKCore;

import java.io.Serializable;

/**
 * Base implementation of the PayPalUser class. Contains only data the SDK knows about the
 * user.
 */
public class PayPalUserImpl implements PayPalUser, Serializable {
    /**
     * Null until setUserCountry is called; both country checks below, and MerchantImpl's AU/US
     * tests, treat null as a special case.
     */
    protected Country mUserCountry;
    protected String mPhoneNumber;
    protected boolean mPinEstablished;
    protected String mFirstName;
    protected String mLastName;
    protected String mEmail;
    protected String mPayerId;
    protected String mAccountType;
    protected String mUserArtifact;

    public PayPalUserImpl(String email, String phoneNumber) {
        mEmail = email;
        mPhoneNumber = phoneNumber;
    }

    @Override
    public Country getUserCountry() {
        return mUserCountry;
    }

    @Override
    public void setUserCountry(Country country) {
        mUserCountry = country;
    }

    @Override
    public String getAccountType() {
        return mAccountType;
    }

    @Override
    public void setAccountType(String accountType) {
        mAccountType = accountType;
    }

    @Override
    public String getEmail() {
        return mEmail;
    }

    @Override
    public void setEmail(String email) {
        mEmail = email;
    }

    @Override
    public String getPayerId() {
        return mPayerId;
    }

    @Override
    public void setPayerId(String payerId) {
        mPayerId = payerId;
    }

    @Override
    public String getPhoneNumber() {
        return mPhoneNumber;
    }

    @Override
    public void setPhoneNumber(String phoneNumber) {
        mPhoneNumber = phoneNumber;
    }

    @Override
    public String getFirstName() {
        return mFirstName;
    }

    @Override
    public void setFirstName(String firstName) {
        mFirstName = firstName;
    }

    @Override
    public String getLastName() {
        return mLastName;
    }

    @Override
    public void setLastName(String lastName) {
        mLastName = lastName;
    }

    @Override
    public String getFullName() {
        // Plain concatenation with no null handling: with both names unset the result is "null
        // null", and with only a first name set it ends in " null".
        return mFirstName + " " + mLastName;
    }

    @Override
    public void setFullName(String firstName, String lastName) {
        mFirstName = firstName;
        mLastName = lastName;
    }

    @Override
    public boolean isNonFullMobileCountry() {
        // Reads the country through getUserCountry, so a subclass override of that getter changes
        // the result. Returns false both when no country is known and when SDKCore has no
        // per-country interface.
        Country country = getUserCountry();

        if (country == null) {
            return false;
        }

        if (null != SDKCore.getPerCountryInterface()) {
            return SDKCore.getPerCountryInterface().isNonFullMobileCountry(country);
        }

        return false;
    }

    @Override
    public boolean isInCommercialCountry() {
        // Unlike isNonFullMobileCountry, a missing country yields true here, while a missing
        // per-country interface yields false.
        Country country = getUserCountry();

        if (country == null) {
            // without a country the user is treated as being in a commercial country
            return true;
        }

        if (null != SDKCore.getPerCountryInterface()) {
            return SDKCore.getPerCountryInterface().isCommercialCountry(country);
        }

        return false;
    }
}
