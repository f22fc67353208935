package com.paypal.merchant.sdk.internal;

import com.paypal.merchant.sdk.CardReaderListener;
import com.paypal.merchant.sdk.domain.ChipAndPinDecisionEvent;
import com.paypal.merchant.sdk.domain.PPError;
import com.paypal.merchant.sdk.domain.SecureCreditCard;

import java.util.List;

/**
 * Listener to receive notification events from a Card reader Device.
 *
 */
public interface CardReaderEventListener {

    /**
     * Notifies a card was inserted into the card reader.
     */
    public void onCardInserted();

    /**
     * Notifies a card was removed from the card reader.
     */
    public void onCardRemoved();

    /**
     * Notifies a pin is required to continue reading the card.
     */
    public void onPinRequired();

    /**
     * Notifies a pin is required for last attempt to continue reading the card.
     */
    public void onPinLastAttempt();

    /**
     * The buyer started to enter their pin.
     */
    public void onPinEntered();

    /**
     * Notifies the pin entered was invalid.
     */
    public void onIncorrectPin();

    /**
     * Notifies the pin is blocked and cannot continue the read.
     */
    public void onPinBlocked();

    /**
     * Notifies the pin was verified.
     */
    public void onPinVerified();

    /**
     * Notifies card is blocked and cannot continue the read.
     */
    public void onCardBlocked();

    /**
     * Notifies card is invalid and cannot continue the read.
     */
    public void onInvalidCard();

    /**
     * Notifies the chip on the card is broken. The parameter indicates if the card reader supports
     * falling back to swipe the card
     * @param allowFallbackSwipe whether the system should attempt to fall back to swiping the card
     */
    public void onBrokenChipCard(boolean allowFallbackSwipe);

    /**
     * Notifies the card swipe was not allowed and the transaction has to be canceled.
     */
    public void onNotAllowedSwipe();

    /**
     * Notifies there is a new event to decide what payment option to continue for the chip card.
     *
     * @param decisionEventList
     */
    public void onSelectPaymentOption(List<ChipAndPinDecisionEvent> decisionEventList);

    /**
     * Request to approve a transaction.
     *
     * @param emvData EMV data.
     */
    public void onApproveRequest(String emvData);

    /**
     * Request to decline a transaction.
     *
     * @param emvData EMV data.
     */
    public void onDeclineRequest(String emvData);

    /**
     * Request to cancel the current processing.
     *
     */
    public void onCancelRequest(boolean cardRemoved);

    /**
     * Notifies card was successfully read.
     *
     * @param paymentCard credit card entity.
     */
    public void onSuccessfulCardRead(SecureCreditCard paymentCard);

    /**
     * Notifies card could not be read due to any reason.
     *
     * @param reason that produced the error.
     */
    public void onUnSuccessfulCardRead(PPError<CardReaderListener.CardErrors> reason);

    /**
     * Notifies the client has attempted to connect through an invalid port.
     */
    public void onWrongListeningPort();

    /**
     * Notifies the remaining battery level.
     * @param batteryPercentage The battery level reported by the reader.
     */
    public void onBatteryLevelReceived(int batteryPercentage);

    /**
     * Notifies the device is being charged.
     */
    public void onBatteryCharging();


    /**
     * The card reader requests that the card be inserted or swiped.
     */
    public void onCardInsertOrSwipeRequested();

    /**
     * The card reader requests that the card be inserted.
     */
    public void onCardInsertRequested();

    /**
     * A contactless shuts down listener after it times out.
     */
    public void onContactlessListenerTimeout();

    /**
     * Hardware detected that cannot recover from, such as the magnetic read head.
     */
    public void onTerminalHardwareError();
}
