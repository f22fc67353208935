/*
 * Exposes read-only payment amount limits as BigDecimal values: card charge bounds, the signature
 * threshold, check and checkin maximums, and the capture tolerance.
 */
package com.paypal.merchant.sdk.domain;

import java.math.BigDecimal;

/**
 * Interface for providing Payment limits.
 */
public interface PaymentLimits {

    public BigDecimal getMinCardChargeAllowed();

    public BigDecimal getMaxCardChargeAllowed();

    public BigDecimal getSignatureRequiredAbove();

    public BigDecimal getMaximumCheckChargeAllowed();

    public BigDecimal getMaximumCheckinChargeAllowed();

    public BigDecimal getCaptureTolerancePercentage();
}
