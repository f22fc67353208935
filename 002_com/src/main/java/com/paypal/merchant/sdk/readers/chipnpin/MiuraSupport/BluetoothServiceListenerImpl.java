/*
 * Adapts reader Bluetooth callbacks to a Bond by calling one matching Bond method directly on the
 * calling thread. stateChanged does nothing, and the boolean passed to connectionFailed is
 * dropped.
 */
package com.paypal.merchant.sdk.readers.chipnpin.MiuraSupport;

import android.bluetooth.BluetoothDevice;
import android.os.Handler;

/**
 * Implementation of the BluetoothServiceListener
 * which forwards bluetooth events to the Bond.
 */
class BluetoothServiceListenerImpl implements BluetoothServiceListener {

  private Bond bond;
  private final Handler terminalDispatchHandler;

  public BluetoothServiceListenerImpl(Bond bond) {
    this.bond = bond;
    // Binds a Handler to the main looper of the Bond's context, so the Bond must be non-null and
    // have a context when this is constructed.
    this.terminalDispatchHandler = new Handler(bond.getContext().getMainLooper());
  }

  @Override
  public void stateChanged(int state) {
    // not implemented
  }

  @Override
  public void connecting(String deviceName) {
    bond.connectingToReader(deviceName);
  }

  @Override
  public void connected(String deviceName) {
    bond.readerConnected(deviceName);
  }

  @Override
  public void connectionFailed(boolean isPaired) {
    bond.readerConnectionFailed();
  }

  @Override
  public void connectionLost() {
    bond.readerDisconnected();
  }

  @Override
  public void responseReceived(ResponsePacket responsePacket) {
    bond.parseResponse(responsePacket);
  }

  @Override
  public void paired(BluetoothDevice device) {
    bond.terminalPaired(device);
  }
};
