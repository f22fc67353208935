/*
 * Pairs one reader capability with the raw text value reported for it. The value is stored without
 * checking.
 */
package com.paypal.merchant.sdk.readers.chipnpin.MiuraSupport;

/**
 * Holds the device capability and its value
 */
public class DeviceInfo {

    private DeviceCapability mDeviceCapability;
    private String mValue;

    public DeviceInfo(DeviceCapability deviceCapability, String value) {
        this.mDeviceCapability = deviceCapability;
        this.mValue = value;
    }

    public DeviceCapability getCapability() {
        return mDeviceCapability;
    }

    public String getValue() {
        return mValue;
    }
}
