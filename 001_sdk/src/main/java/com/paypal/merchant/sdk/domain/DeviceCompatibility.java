package com.paypal.merchant.sdk.domain;

/**
 * Whether this phone model works with the SDK's audio jack card readers.
 */
public interface DeviceCompatibility {

    /**
     * @return true when a supported card reader works with this phone model.
     */
    public boolean isModelSupported();
}
