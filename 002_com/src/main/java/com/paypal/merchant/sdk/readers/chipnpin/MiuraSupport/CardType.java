/*
 * Fixed set of card-type constants, each wrapping an integer code from 0 to 6. The private
 * constructor allows no other instances.
 */
package com.paypal.merchant.sdk.readers.chipnpin.MiuraSupport;

/**
 * Constants representing the type of card used.
 */
class CardType {
  public static CardType CARD_TYPE_UNKNOWN = new CardType(0);
  public static CardType CARD_TYPE_CHIP_AND_PIN = new CardType(1);
  public static CardType CARD_TYPE_CHIP_AND_SIG = new CardType(2);
  public static CardType CARD_TYPE_CHIP_AND_PIN_AND_SIG = new CardType(3);
  public static CardType CARD_TYPE_MAGSTRIPE = new CardType(4);
  public static CardType CARD_TYPE_FAILED_CHIP = new CardType(5);
  public static CardType CARD_TYPE_NOT_SPECIFIED = new CardType(6);
  private int cardType;

  private CardType(int cardType) {
    this.cardType = cardType;
  }

  /**
   * Equality compares only the wrapped integer codes.
   */
  @Override
  public boolean equals(Object obj) {
    return this.cardType == ((CardType)obj).cardType;
  }

}
