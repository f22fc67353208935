package com.paypal.merchant.sdk.readers.chipnpin.MiuraSupport;

/**
 * Holds the one Bluetooth connection to the terminal.
 */
class Common {

    private static BluetoothService sBluetoothService;

    /**
     * The listener is taken on the first call only; later calls return the same service.
     */
    static synchronized BluetoothService getBluetoothService(BluetoothServiceListener listener) {
        if (null == sBluetoothService) {
            sBluetoothService = new BluetoothService(listener);
        }
        return sBluetoothService;
    }
}
