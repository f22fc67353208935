package com.paypal.merchant.sdk.internal.compatibility;

/**
 * Interface for listeners that will be notified when the device compatibility check has been
 * finished.
 */
public interface CompatibilityCheckListener {
    /**
     * Called at most once per registration, because listeners are unregistered right after being
     * notified.
     */
    void onCompatibilityCheckFinished();
}
