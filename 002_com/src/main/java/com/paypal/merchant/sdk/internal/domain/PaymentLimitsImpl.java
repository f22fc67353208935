/*
 * Holds a merchant's card-charge limits as BigDecimals, copied out of a MerchantStatus at
 * construction and adjustable later through its setters. MerchantImpl creates a new one on each
 * setMerchantStatusInfo call.
 */
package com.paypal.merchant.sdk.internal.domain;

import com.paypal.merchant.sdk.domain.PaymentLimits;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * A simple class which just holds BigDecimals which indicate the payment limits of
 * the merchant.
 */
public final class PaymentLimitsImpl implements PaymentLimits, Serializable {
    /**
     * The constructor overwrites these initial nulls; any value stays null if the status lacked
     * it.
     */
    private BigDecimal mMinCardChargeAllowed = null;
    private BigDecimal mMaxCardChargeAllowed = null;
    private BigDecimal mSignatureRequiredAbove = null;
    private BigDecimal mCaptureTolerancePercentage = null;

    /**
     * ms must not be null. The values are read once here, so later setter calls on the
     * MerchantStatus do not reach this object, and the shared BigDecimal references are immutable.
     */
    public PaymentLimitsImpl(MerchantStatus ms) {
        mMinCardChargeAllowed = ms.getMinCardChargeAllowed();
        mMaxCardChargeAllowed = ms.getMaxCardChargeAllowed();
        mSignatureRequiredAbove = ms.getSignatureRequiredAmount();
        mCaptureTolerancePercentage = ms.getCaptureTolerancePercentage();
    }

    @Override
    public BigDecimal getMinCardChargeAllowed() {
        return mMinCardChargeAllowed;
    }

    public void setMinCardChargeAllowed(BigDecimal bd) {
        mMinCardChargeAllowed = bd;
    }

    @Override
    public BigDecimal getMaxCardChargeAllowed() {
        return mMaxCardChargeAllowed;
    }

    public void setMaxCardChargeAllowed(BigDecimal bd) {
        mMaxCardChargeAllowed = bd;
    }

    @Override
    public BigDecimal getSignatureRequiredAbove() {
        return mSignatureRequiredAbove;
    }

    @Override
    public BigDecimal getMaximumCheckChargeAllowed() {
        return null;
    }

    @Override
    public BigDecimal getMaximumCheckinChargeAllowed() {
        return null;
    }

    /**
     * Writes the same field that getSignatureRequiredAbove returns, despite the differing names.
     */
    public void setSignatureRequiredAmount(BigDecimal bd) {
        mSignatureRequiredAbove = bd;
    }

    @Override
    public BigDecimal getCaptureTolerancePercentage() {
        return mCaptureTolerancePercentage;
    }

    public void setCaptureTolerancePercentage(BigDecimal percentage) {
        mCaptureTolerancePercentage = percentage;
    }
}
