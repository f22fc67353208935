package com.paypal.merchant.sdk;

import com.paypal.merchant.sdk.domain.ChipAndPinDecisionEvent;
import com.paypal.merchant.sdk.domain.PPError;
import com.paypal.merchant.sdk.domain.SecureCreditCard;

import java.util.List;

/**
 * The listener for card reads and reader events, registered with the CardReaderManager.
 */
public interface CardReaderListener {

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
     * Events of a chip and PIN reader during a transaction.
     */
    public enum CardReaderEvents {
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

    public enum EMVConnectionStatus {
        MandatoryUpdate
    }

    public void onCardReadSuccess(SecureCreditCard paymentCard);

    public void onCardReadFailed(PPError<CardErrors> reason);

    public void onCardReaderEvent(PPError<CardReaderEvents> event);

    /**
     * The card has several payment applications: one of them must be given back through
     * CardReaderManager.providePaymentDecision.
     */
    public void onSelectPaymentDecision(List<ChipAndPinDecisionEvent> decisionEventList);

    public void onInvalidListeningPort();

    public void onIdleResponseReceived();
}
