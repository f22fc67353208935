package com.lanlazo.paypal;

/**
 * Carries only the request result and token inherited from Result.
 */
public class UpdateEulaVersionResult extends Result {
    /**
     * UpdateEulaVersionResult
     * No additional members exist for this result
     */
}
