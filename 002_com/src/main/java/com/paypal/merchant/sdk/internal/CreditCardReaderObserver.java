/*
 * Declares the callbacks for card reader support. They cover detection starting, a reader being
 * found, changing status or disconnecting, swipe attempt, success and failure, upgrade steps,
 * chip-and-PIN, battery and decision events, several readers being detected, and the active reader
 * changing.
 */
package com.paypal.merchant.sdk.internal;

import com.paypal.merchant.sdk.CardReaderBatteryListener;
import com.paypal.merchant.sdk.CardReaderListener;
import com.paypal.merchant.sdk.domain.Constants;
import com.paypal.merchant.sdk.domain.PPError;
import com.paypal.merchant.sdk.domain.SecureCreditCard;
import com.paypal.merchant.sdk.readers.chipnpin.MiuraSupport.PaymentApplication;

import java.util.List;

/**
 * Full (catch-all) interface for classes that utilize card reader support
 */
public interface CreditCardReaderObserver extends CardReaderKeyboardListener {

    void didStartReaderDetection(CardReaderListener.ReaderConnectionTypes connectionType);

    void didDetectReaderDevice(CardReaderListener.ReaderTypes readerType);

    void didDetectChangedReaderDeviceStatus(Constants.ReaderConnectionStatus status);

    void didDisconnectReaderDevice(CardReaderListener.ReaderTypes readerType);

    void didDetectCardSwipeAttempt();

    void didCompleteCardSwipe(SecureCreditCard creditCard);

    /**
     * The failure comes with a PPError typed by CardReaderListener.CardErrors rather than as a
     * bare signal.
     */
    void didFailCardSwipe(PPError<CardReaderListener.CardErrors> cardReaderInfo);

    void didDetectUpgradeableReader(boolean ableToUpgrade);

    void didCompleteUpgradePreparations();

    void didReceiveReaderUpgradeStatusWithMessage();

    void didReceiveChipAndPinEvent(PPError<CardReaderListener.CardReaderEvents> event);

    void didReceiveBatteryEvent(PPError<CardReaderBatteryListener.CardReaderBatteryEvents> batteryEvent);

    void didReceiveDecisionRequest(PaymentApplication[] paymentApplications);

    void didDetectMultipleReaders(List<CardReaderListener.ReaderTypes> readerTypes);

    void didActiveReaderChanged(CardReaderListener.ReaderTypes readerType);
    
    /**
     * This has the same signature as in CardReaderObserver, so a class that implements both
     * interfaces satisfies both with one method.
     */
    void onIdleResponseReceived();

}
