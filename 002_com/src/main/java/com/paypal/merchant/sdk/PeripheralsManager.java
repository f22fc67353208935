package com.paypal.merchant.sdk;

import android.bluetooth.BluetoothDevice;

import java.util.ArrayList;

/**
 * PeripheralsManager gives access to the card readers and reports their events to PeripheralsListeners.
 */
public interface PeripheralsManager {

    /**
     * @return the types of the readers currently available.
     */
    public ArrayList<PeripheralsListener.ReaderTypes> availableReaders();

    /**
     * Makes the readers ready to read a card.
     */
    public void waitForAuthorization();

    /**
     * Stops the readers waiting for a card.
     */
    public void cancelWaitForAuthorization();

    public void registerPeripheralsListener(PeripheralsListener listener);

    public void unregisterPeripheralsListener(PeripheralsListener listener);

    /**
     * Registers a paired Bluetooth reader to be used for payments.
     */
    public void registerBluetoothPeripheral(BluetoothDevice device);
}
