/*
 * Carries one card reader's serial, batch, family and swiper in/out status, plus an eligibility
 * verdict. Serial, batch, family and status are fixed by the constructor and have no setters.
 * Eligibility is null until setEligibility is called. All fields are package-private, so code in
 * this package can also write them directly.
 */
package com.paypal.merchant.sdk.internal.domain;

public class CardReaderInfo
{
    String mSerial;
    String mBatch;
    String mFamily;
    Status mStatus;
    Eligibility mEligibility;

    public static enum Status
    {
        SWIPER_IN, SWIPER_OUT
    }

    public static enum Eligibility
    {
        ALLOWED, DISALLOWED, MUST_REGISTER
    }

    public CardReaderInfo(String serial, String batch, String family, Status status)
    {
        this.mSerial = serial;
        this.mBatch = batch;
        this.mFamily = family;
        this.mStatus = status;
    }

    public String getSerial()
    {
        return mSerial;
    }

    public String getBatch()
    {
        return mBatch;
    }

    public String getFamily()
    {
        return mFamily;
    }

    public Status getStatus()
    {
        return mStatus;
    }

    public Eligibility getEligibility()
    {
        return mEligibility;
    }

    public void setEligibility(Eligibility eligibility)
    {
        this.mEligibility = eligibility;
    }

}
