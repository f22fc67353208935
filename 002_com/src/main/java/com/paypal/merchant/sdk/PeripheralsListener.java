/*
 * Callbacks the older PeripheralsManager delivers for reader connection, card reads and chip and
 * PIN events. CardReaderManagerImpl converts CardReaderListener values into these enums by
 * constant name, so every constant it may pass from the CardReaderListener enums must also exist
 * here, spelled the same.
 */
package com.paypal.merchant.sdk;

import com.paypal.merchant.sdk.domain.PPError;
import com.paypal.merchant.sdk.domain.SecureCreditCard;

/**
 * The listener for card reader events given by the PeripheralsManager.
 */
public interface PeripheralsListener {

    /**
     * Each CardReaderListener.ReaderTypes constant needs a same-named twin here; a missing one
     * makes the by-name conversion throw when that reader type is reported.
     */
    public enum ReaderTypes {
        ChipAndPinReader,
        MagneticCardReader,
        NoReader,
        UnknownReader
    }

    public enum ReaderConnectionTypes {
        AudioJack,
        Bluetooth,
        UnknownConnectionType
    }

    public enum CardErrors {
        DecodingFailed
    }

    /**
     * Events of a chip and PIN reader.
     */
    public enum PeripheralEvents {
        CardBlocked,
        CardChipBroken,
        CardInserted,
        CardInvalid,
        CardRemoved,
        ContactlessListenerTimeout,
        DecisionRequired,
        InsertCard,
        InsertOrSwipeCard,
        NeedPin,
        NeedPinLastAttempt,
        PinBlocked,
        PinEntered,
        PinEnteredLastChance,
        PinIncorrect,
        PinVerified,
        RequestToApprove,
        RequestToCancel,
        RequestToDecline,
        RequestToFail,
        RequestToTerminate,
        SwipeNotAllowed,
        TerminalHardwareError
    }

    public interface PeripheralEvent {
        public PeripheralEvents getEventType();
    }

    public void onPaymentReaderConnected(ReaderTypes readerType, ReaderConnectionTypes connectionType);

    public void onPaymentReaderDisconnected(ReaderTypes readerType);

    public void onCardReadSuccess(SecureCreditCard paymentCard);

    public void onCardReadFailed(PPError<CardErrors> reason);

    public void onPeripheralEvent(PeripheralEvent event);
}
