package com.paypal.merchant.sdk.domain;

import com.paypal.merchant.sdk.CardReaderBatteryListener;
import com.paypal.merchant.sdk.CardReaderListener;

/**
 * Defines the interface for EMV device data.
 */
public interface EMVDeviceData {
    /**
     * Returns the OS Version of the EMV accessory.
     *
     * @return The OS version of the EMV accessory.
     */
    String getOSVersion();

    /**
     * Returns the EMV accessory firmware version.
     *
     * @return The firmware version of the EMV accessory.
     */
    String getFirmwareVersion();

    /**
     * Returns the serial number of the EMV accessory.
     *
     * @return The serial number of the EMV accessory.
     */
    String getSerialNumber();

    /**
     * Returns the name of the EMV device.
     *
     * @return The name of the EMV device.
     */
    String getDeviceName();

    /**
     * Returns the battery level output by the device.
     *
     * @return The last known battery level.
     */
    public int getLastKnownBatteryLevel();

    /**
     * Returns the status of the connection.
     *
     * @return The current EMVConnectionStatus.
     */
    CardReaderListener.EMVConnectionStatus getConnectionStatus();

    /**
     * Returns the last known battery status.
     *
     * @return The last known battery event.
     */
    CardReaderBatteryListener.CardReaderBatteryEvents getLastKnownBatteryStatus();

    /**
     * Returns what the reader can do.
     *
     * @return The reader's capabilities.
     */
    CardReaderCapabilities getReaderCapabilities();
}
