/*
 * Adds battery queries, hardware-event activation and deactivation, and a card-inserted check to
 * the card reader contract.
 */
package com.paypal.merchant.sdk.readers.common;

public interface BluetoothCardReaderInterface extends CardReaderInterface {

  void queryBatteryLevel();

  void activateForHardwareEvents(final Object hardwareEvents);

  void deActivateForHardwareEvents();

  boolean isCardInserted();

}
