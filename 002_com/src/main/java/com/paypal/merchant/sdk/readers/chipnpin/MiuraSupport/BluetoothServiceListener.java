package com.paypal.merchant.sdk.readers.chipnpin.MiuraSupport;

import android.bluetooth.BluetoothDevice;

/**
 * Callbacks from the Bluetooth connection layer; BluetoothServiceListenerImpl relays each one to a
 * Bond.
 */
interface BluetoothServiceListener {

  public void stateChanged(int state);

  /**
   * This is called while a connection attempt is in progress.
   */
  public void connecting(String message);

  public void connected(String deviceName);

  public void connectionFailed(boolean isSecure);

  public void connectionLost();

  public void responseReceived(ResponsePacket response);

  public void paired(BluetoothDevice device);
}
