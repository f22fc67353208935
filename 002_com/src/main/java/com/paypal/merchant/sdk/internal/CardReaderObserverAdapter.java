package com.paypal.merchant.sdk.internal;

import com.paypal.merchant.sdk.CardReaderBatteryListener;
import com.paypal.merchant.sdk.CardReaderListener;
import com.paypal.merchant.sdk.domain.PPError;
import com.paypal.merchant.sdk.domain.SecureCreditCard;
import com.paypal.merchant.sdk.internal.domain.CardReaderInfo;
import com.paypal.merchant.sdk.readers.chipnpin.MiuraSupport.PaymentApplication;
import com.paypal.merchant.sdk.readers.common.CardReaderInterface;

/**
 * Adapter class to implement only those methods which will be used for the consideration
 *
 */
@SuppressWarnings({"EmptyMethod", "unused"})
public class CardReaderObserverAdapter implements CardReaderObserver {

    // Every method here has an empty body, so a subclass overrides only the callbacks it handles
    // and the rest are ignored. The first parameter is the interface's isValidReader flag under
    // another name.
    public void onDeviceDetected(boolean bondable,  CardReaderInterface.DeviceTypes deviceType,
                          CardReaderInterface.DeviceFamily family) {

    }

    public void onDeviceLostConnection(CardReaderInterface.DeviceTypes deviceType,
                                       CardReaderInterface.DeviceFamily family) {

    }

    public void onDeviceError(String errorMessage) {

    }

    public void onSwipeDetected(SecureCreditCard creditCard) {

    }

    public void onSwipeFailed() {

    }

    public void onChipAndPinEvent(PPError<CardReaderListener.CardReaderEvents> event) {

    }

    public void onBatteryEvent(PPError<CardReaderBatteryListener.CardReaderBatteryEvents> batteryEvent) {

    }

    // The default drops the array, so a subclass that expects payment application decisions must
    // override this.
    public void onDecisionRequired(PaymentApplication[] paymentApplications) {

    }

    public void onCardReaderInfoReceived(CardReaderInfo cardReaderInfo) {

    }

    /**
     * Called when confirm button is pressed on the card reader.
     */
    public void onConfirmPressed() {

    }

    /**
     * Called when cancel is pressed on the card reader.
     */
    public void onCancelPressed() {

    }

    /**
     * Called when numeric data is entered on the card reader.
     */
    public void onNumericDataReceived(String accountNumber) {

    }

    /**
     * Called when the back-arrow key is pressed on the card reader.
     */
    public void onBackArrowPressed() {

    }

    /**
     * Called to inform that the device is in idle state and ready to receive commands
     */
    public void onIdleResponseReceived(){

    }
}
