/*
 * Declares the callbacks a card reader reports through: device detection and loss, device errors,
 * swipe results, chip-and-PIN and battery events wrapped in PPError, payment application choices,
 * reader info and idle responses. CardReaderObserverAdapter implements every one of them with an
 * empty body, so a subclass overrides only the callbacks it needs.
 */
package com.paypal.merchant.sdk.internal;

import com.paypal.merchant.sdk.CardReaderBatteryListener;
import com.paypal.merchant.sdk.CardReaderListener;
import com.paypal.merchant.sdk.domain.PPError;
import com.paypal.merchant.sdk.domain.SecureCreditCard;
import com.paypal.merchant.sdk.internal.domain.CardReaderInfo;
import com.paypal.merchant.sdk.readers.chipnpin.MiuraSupport.PaymentApplication;
import com.paypal.merchant.sdk.readers.common.CardReaderInterface;

/**
 * Full (catch-all) interface for the classes which operate with Card Readers
 */
public interface CardReaderObserver extends CardReaderKeyboardListener {

    /**
     * The validity flag arrives in the same call as the detected type and family, so one callback
     * reports both what was found and whether it is valid.
     */
    void onDeviceDetected(boolean isValidReader,  CardReaderInterface.DeviceTypes deviceType, CardReaderInterface.DeviceFamily family);

    void onDeviceLostConnection(CardReaderInterface.DeviceTypes deviceType, CardReaderInterface.DeviceFamily family);

    void onDeviceError(String errorMessage);

    void onSwipeDetected(SecureCreditCard creditCard);

    void onSwipeFailed();

    void onChipAndPinEvent(PPError<CardReaderListener.CardReaderEvents> event);

    void onBatteryEvent(PPError<CardReaderBatteryListener.CardReaderBatteryEvents> batteryEvent);

    void onDecisionRequired(PaymentApplication[] paymentApplications);

    void onCardReaderInfoReceived(CardReaderInfo cardReaderInfo);

    void onIdleResponseReceived();
}
