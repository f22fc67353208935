/*
 * Adds a settable plugged-in flag to the card reader contract.
 */
package com.paypal.merchant.sdk.readers.common;

public interface AudioJackCardReaderInterface extends CardReaderInterface {

  void markAudioJackDeviceAsPlugged(final boolean plugged);

  boolean isAudioJackDevicePlugged();

}
