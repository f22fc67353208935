package com.paypal.merchant.sdk.domain;

/**
 * Carries only the application ID and label, both as plain strings.
 */
public interface ChipAndPinDecisionEvent {
    /**
     * Returns the application ID.
     *
     * @return The application ID.
     */
    String getAid();

    /**
     * Returns the application label.
     *
     * @return The application label.
     */
    String getApplicationLabel();
}
