/*
 * Mutable holder of a merchant's status as delivered by the server: a status string, the list of
 * payment-type names and the card-charge limits. MerchantImpl.setMerchantStatusInfo reads the
 * string and the type names, and PaymentLimitsImpl copies the four amounts out of it.
 */
package com.paypal.merchant.sdk.internal.domain;

import java.math.BigDecimal;
import java.util.List;

/**
 * This is a simple POJO (plain Java object) to hold grouped info about a merchant's status.
 */
public class MerchantStatus {
    public enum Status {
        Ready,
        Eligible,
        Ineligible,
        Restricted
    }

    /**
     * Kept as a plain string rather than as the Status enum; MerchantImpl passes it through
     * unchanged to getMerchantStatus.
     */
    private String mStatus;
    /**
     * Null until set; MerchantImpl iterates it without a null check and matches exact lower-case
     * names such as "card" or "tab".
     */
    private List<String> mPaymentTypes;
    private BigDecimal mMaxCardChargeAllowed;
    private BigDecimal mMinCardChargeAllowed;
    private BigDecimal mSignatureRequiredAmount;
    private BigDecimal mCaptureTolerancePercentage;

    public MerchantStatus() {
    }

    public String getStatus() {
        return mStatus;
    }

    public void setStatus(String status) {
        mStatus = status;
    }

    public List<String> getPaymentTypes() {
        return mPaymentTypes;
    }

    public void setPaymentTypes(List<String> paymentTypes) {
        mPaymentTypes = paymentTypes;
    }

    public BigDecimal getMaxCardChargeAllowed() {
        return mMaxCardChargeAllowed;
    }

    public void setMaxCardChargeAllowed(BigDecimal amount) {
        mMaxCardChargeAllowed = amount;
    }

    public BigDecimal getMinCardChargeAllowed() {
        return mMinCardChargeAllowed;
    }

    public void setMinCardChargeAllowed(BigDecimal amount) {
        mMinCardChargeAllowed = amount;
    }

    public BigDecimal getSignatureRequiredAmount() {
        return mSignatureRequiredAmount;
    }

    public void setSignatureRequiredAmount(BigDecimal amount) {
        mSignatureRequiredAmount = amount;
    }

    public BigDecimal getCaptureTolerancePercentage() {
        return mCaptureTolerancePercentage;
    }

    public void setCaptureTolerancePercentage(BigDecimal percentage) {
        mCaptureTolerancePercentage = percentage;
    }
}
