package com.paypal.merchant.sdk.readers.chipnpin.MiuraSupport.listeners;

import com.paypal.merchant.sdk.readers.chipnpin.MiuraSupport.ContactlessTapErrors;
import com.paypal.merchant.sdk.readers.chipnpin.MiuraSupport.OnlineAuthorizationContext;
import com.paypal.merchant.sdk.readers.chipnpin.MiuraSupport.PaymentApplication;

/**
 * Callbacks for a single card transaction, from card detection through PIN handling to the final
 * outcome. The outcome comes through approved, declined, failed, terminated or canceled. cardData
 * carries the terminal-reported card data for approved, declined, failed and swiped events.
 * waitingForPIN counts requests within the current transaction: the first request passes 1, and a
 * retry after incorrectPIN(false) passes 2. incorrectPIN and PINIBlocked are informational and
 * need no reply. decisionRequired passes the applications the choice must be made from.
 */
public interface TransactionStatusListener {

  /**
   * The transaction requires online authorisation.
   * @param context The data needed for the online authorisation.
   */
  void onlineAuthorisationRequired(final OnlineAuthorizationContext context);

  /**
   * The transaction was approved online or offline.
   * @param cardData The terminal-reported card data.
   * @param behaviour The type of CVM used during authorisation.
   */
  void transactionApproved(final byte[] cardData, String behaviour);

  /**
   * The transaction was declined online or offline.
   * @param cardData The terminal-reported card data.
   * @param reason The reason for the decline.
   */
  void transactionDeclined(final byte[] cardData, String reason);

  /**
   * This indicates that the transaction has failed for some reason.
   * @param cardData The terminal-reported card data.
   */
  void transactionFailed(final byte[] cardData);

  /**
   * The transaction has been terminated.
   */
  void transactionTerminated();

  /**
   * The transaction has been cancelled.
   * @param userAbortRequest Whether the user requested that the transaction be cancelled.
   */
  void transactionCanceled(boolean userAbortRequest);

  /**
   * The PIN was incorrectly entered on the device. This is an informational message and
   * does not need a response.
   * @param finalAttempt true if this was the last PIN retry, false otherwise.
   */
  void incorrectPIN(boolean finalAttempt);
  /**
   * The PIN was correctly verified by the card.
   */
  void PINVerified();
  /**
   * A PIN is now expected to be entered on the device.
   * @param tryNumber The number of times the PIN has been requested during this transaction.
   * @param ptlsPin Whether the PIN is a PTLS PIN.
   */
  void waitingForPIN(int tryNumber, boolean ptlsPin);

  /**
   * The PIN verification was attempted.
   * @param bypassed Whether the PIN entry was bypassed.
   * @param bypassAllowed Whether PIN bypass was allowed.
   */
  void PINEntered(final int bypassed, final boolean bypassAllowed);

  /**
   * The PIN block was attempted. This is an informational message.
   */
  void PINIBlocked();
  /**
   * The transaction has been cancelled because of an issue with the card.
   */
  void cardBlocked();

  /**
   * Sent whenever the terminal detects that a card has been inserted into the terminal.
   */
  void cardInserted();
  /**
   * The card has been removed.
   */
  void cardRemoved();

  /**
   * A card's magnetic strip has been swiped.
   * @param cardData The card magnetic data.
   * @param track1 A field indicating whether track 1 data is available.
   * @param track2 A field indicating whether track 2 data is available.
   */
  void cardSwiped(final byte[] cardData, boolean track1, boolean track2);

  /**
   * The card swipe attempted failed.
   */
  void cardSwipeFailed();
  /**
   * The card was wrongly inserted into the device.
   */
  void invalidCard();

  /**
   * The chip of the card could not be read.
   * @param fallbackAllowed A field indicating whether fallback is possible at this point.
   */
  void brokenChipCard(final boolean fallbackAllowed);

  /**
   * An application selection decision needs to be made.
   *
   * @param applications The applications to choose from.
   */
  void decisionRequired(final PaymentApplication[] applications);

  /**
   * There was a contactless tap error.
   */
  void contactlessTapError(ContactlessTapErrors error);

  /**
   * Called when an idle response is received from the terminal.
   */
  void onIdleResponseReceived();
}
