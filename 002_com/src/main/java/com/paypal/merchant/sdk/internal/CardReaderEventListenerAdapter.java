/*
 * Implements every CardReaderEventListener method as a no-op, so a subclass overrides only the
 * callbacks it needs. CardReaderEventSession holds an instance of this type and forwards reader
 * events to it, so any method left untouched here simply drops that event.
 */
package com.paypal.merchant.sdk.internal;

import com.paypal.merchant.sdk.CardReaderListener;
import com.paypal.merchant.sdk.domain.ChipAndPinDecisionEvent;
import com.paypal.merchant.sdk.domain.PPError;
import com.paypal.merchant.sdk.domain.SecureCreditCard;

import java.util.List;

/**
 * Adapter class to make easier to implement the
 * {@link com.paypal.merchant.sdk.internal.CardReaderEventListener}.
 */
public class CardReaderEventListenerAdapter implements CardReaderEventListener {

    /**
     * EMV data handed to approval and decline requests is discarded unless a subclass overrides
     * these.
     */
    @Override
    public void onApproveRequest(String emvData) {
    }

    @Override
    public void onCancelRequest(boolean cardRemoved) {
    }

    @Override
    public void onCardBlocked() {
    }

    @Override
    public void onCardInserted() {
    }

    @Override
    public void onCardRemoved() {
    }

    @Override
    public void onDeclineRequest(String emvData) {
    }

    @Override
    public void onIncorrectPin() {
    }

    @Override
    public void onInvalidCard() {
    }

    @Override
    public void onNotAllowedSwipe() {
    }

    @Override
    public void onSelectPaymentOption(List<ChipAndPinDecisionEvent> decisionEventList) {
    }

    /**
     * The card from a successful read, and the failure reason below, are also dropped by default,
     * so a subclass tracking the outcome of a read overrides both.
     */
    @Override
    public void onSuccessfulCardRead(SecureCreditCard paymentCard) {
    }

    @Override
    public void onUnSuccessfulCardRead(PPError<CardReaderListener.CardErrors> reason) {
    }

    @Override
    public void onPinRequired() {
    }

    @Override
    public void onPinEntered() {

    }

    @Override
    public void onPinVerified() {

    }

    @Override
    public void onWrongListeningPort() {
    }

    /**
     * The session calls this for both NeedPinLastAttempt and PinEnteredLastChance, so one override
     * covers both events.
     */
    @Override
    public void onPinLastAttempt() {
    }

    @Override
    public void onPinBlocked() {
    }

    @Override
    public void onBrokenChipCard(boolean allowFallbackSwipe) {
    }

    @Override
    public void onBatteryLevelReceived(int batteryPercentage) {
    }

    @Override
    public void onBatteryCharging() {
    }

    @Override
    public void onCardInsertOrSwipeRequested() {
    }

    @Override
    public void onCardInsertRequested() { }

    @Override
    public void onContactlessListenerTimeout() {
        
    }

    @Override
    public void onTerminalHardwareError() {
    }
}
