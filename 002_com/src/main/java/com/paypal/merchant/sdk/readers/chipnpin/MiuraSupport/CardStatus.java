package com.paypal.merchant.sdk.readers.chipnpin.MiuraSupport;

/**
 * States of the card on the reader.
 */
public enum CardStatus {
  NOT_PRESENT,
  PRESENT,
  SWIPED,
  LISTENING,
  IDLE
}
