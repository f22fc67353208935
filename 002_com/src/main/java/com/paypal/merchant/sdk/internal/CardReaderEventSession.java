/*
 * Bridges the SDK card reader manager to a single CardReaderEventListenerAdapter. Construction
 * registers this object for reader and battery events, and each incoming event is translated into
 * the matching adapter callback. The adapter is set separately through setListener and may be
 * null, in which case events are not forwarded. endSession undoes the registrations made by the
 * constructor. Several events carry extra data in the detailed message, which is parsed here into
 * a boolean, an EMV string or a battery level.
 */
package com.paypal.merchant.sdk.internal;

import com.paypal.merchant.sdk.CardReaderBatteryListener;
import com.paypal.merchant.sdk.CardReaderListener;
import com.paypal.merchant.sdk.PayPalHereSDK;
import com.paypal.merchant.sdk.domain.ChipAndPinDecisionEvent;
import com.paypal.merchant.sdk.domain.PPError;
import com.paypal.merchant.sdk.domain.SecureCreditCard;
import com.paypal.merchant.sdk.internal.util.Logging;

import java.util.List;

/**
 * Session object to manage the events from the Card Reader.
 *
 */
public class CardReaderEventSession implements CardReaderListener, CardReaderBatteryListener {

    private static final String LOG_TAG = CardReaderEventSession.class.getSimpleName();
    /**
     * The only target for forwarded events; it is null until setListener runs, and every handler
     * checks it before each call.
     */
    private CardReaderEventListenerAdapter mCardReaderEventListener;

    /**
     * Default constructor. Registers this session for card reader and battery events.
     */
    public CardReaderEventSession() {
        // Registration happens in the constructor, so events can arrive before setListener runs;
        // the null checks drop those events.
        PayPalHereSDK.getCardReaderManager().registerCardReaderListener(this);
        PayPalHereSDK.getCardReaderManager().registerCardReaderBatteryListener(this);
    }

    /**
     * Removes the Listeners from the card reader events.
     */
    public void endSession() {
        // Undoes both constructor registrations; the listener field is left as it is.
        PayPalHereSDK.getCardReaderManager().unregisterCardReaderListener(this);
        PayPalHereSDK.getCardReaderManager().unregisterCardReaderBatteryListener(this);
    }

    /**
     * Sets the listener that will receive call back events.
     *
     * @param listener listener of the events.
     */
    public void setListener(CardReaderEventListenerAdapter listener) {
        // Replaces any earlier listener; passing null stops forwarding without unregistering from
        // the manager.
        mCardReaderEventListener = listener;
    }

    @Override
    public void onCardReadSuccess(SecureCreditCard paymentCard) {

        if (null != mCardReaderEventListener) {
            mCardReaderEventListener.onSuccessfulCardRead(paymentCard);
        }
    }

    @Override
    public void onCardReadFailed(PPError<CardErrors> reason) {

        if (null != mCardReaderEventListener) {
            mCardReaderEventListener.onUnSuccessfulCardRead(reason);
        }
    }

    @Override
    public void onCardReaderEvent(PPError<CardReaderEvents> e) {

        // The event kind travels as the PPError's error code, and some kinds also use its detailed
        // message as a payload.
        CardReaderEvents event = e.getErrorCode();
        // Logged before any listener check, so every reader event is passed to Logging.d even when
        // no listener is set.
        Logging.d(LOG_TAG, "onCardReaderEvent Event: " + event);
        switch (event) {
            case CardInserted:

                if (null != mCardReaderEventListener) {
                    mCardReaderEventListener.onCardInserted();
                }

                break;

            case CardRemoved:

                if (null != mCardReaderEventListener) {
                    mCardReaderEventListener.onCardRemoved();
                }

                break;

            case NeedPin:

                if (null != mCardReaderEventListener) {
                    mCardReaderEventListener.onPinRequired();
                }

                break;
            // Both NeedPinLastAttempt here and PinEnteredLastChance below map to onPinLastAttempt.
            case NeedPinLastAttempt:

                if (null != mCardReaderEventListener) {
                    mCardReaderEventListener.onPinLastAttempt();
                }

                break;

            case PinEntered:

                if (null != mCardReaderEventListener) {
                    mCardReaderEventListener.onPinEntered();
                }

                break;

            case PinIncorrect:

                if (null != mCardReaderEventListener) {
                    mCardReaderEventListener.onIncorrectPin();
                }

                break;
            case PinEnteredLastChance:

                if (null != mCardReaderEventListener) {
                    mCardReaderEventListener.onPinLastAttempt();
                }

                break;
            case PinBlocked:
                if (null != mCardReaderEventListener) {
                    mCardReaderEventListener.onPinBlocked();
                }

                break;
            case PinVerified:
                if (null != mCardReaderEventListener) {
                    mCardReaderEventListener.onPinVerified();
                }

                break;
            case CardBlocked:
                if (null != mCardReaderEventListener) {
                    mCardReaderEventListener.onCardBlocked();
                }

                break;
            case CardInvalid:
                if (null != mCardReaderEventListener) {
                    mCardReaderEventListener.onInvalidCard();
                }

                break;
            case CardChipBroken:
                // Fallback is allowed only when the detailed message is exactly "true"; null,
                // "TRUE" or any other text gives false.
                boolean fallbackAllowedForBrokenChipCard = (e.getDetailedMessage() != null) && e.getDetailedMessage().equals("true");
                if (null != mCardReaderEventListener) {
                    mCardReaderEventListener.onBrokenChipCard(fallbackAllowedForBrokenChipCard);
                }

                break;
            case SwipeNotAllowed:
                if (null != mCardReaderEventListener) {
                    mCardReaderEventListener.onNotAllowedSwipe();
                }

                break;
            case RequestToApprove:

                // The detailed message is passed on unparsed as the EMV data, and may be null.
                String emvData = e.getDetailedMessage();
                if (null != mCardReaderEventListener) {
                    mCardReaderEventListener.onApproveRequest(emvData);
                }

                break;

            case RequestToDecline:

                // Reuses the emvData local declared in the RequestToApprove case, since all cases
                // of the switch share one scope.
                emvData = e.getDetailedMessage();
                if (null != mCardReaderEventListener) {
                    mCardReaderEventListener.onDeclineRequest(emvData);
                }

                break;
            case RequestToCancel:

                // Boolean.parseBoolean ignores case and returns false for null, so "True" reports
                // the card as removed and a missing message reports it as not removed.
                boolean cardRemoved = Boolean.parseBoolean(e.getDetailedMessage());

                if (null != mCardReaderEventListener) {
                    mCardReaderEventListener.onCancelRequest(cardRemoved);
                }

                break;
            case InsertOrSwipeCard:
                if (null != mCardReaderEventListener) {
                    mCardReaderEventListener.onCardInsertOrSwipeRequested();
                }

                break;

            case InsertCard:
                if (null != mCardReaderEventListener) {
                    mCardReaderEventListener.onCardInsertRequested();
                }

                break;

            case ContactlessListenerTimeout:
                if (null != mCardReaderEventListener) {
                    mCardReaderEventListener.onContactlessListenerTimeout();
                }

                break;

            case TerminalHardwareError:
                if (null != mCardReaderEventListener) {
                    mCardReaderEventListener.onTerminalHardwareError();
                }

                break;

            // Any other event kind is logged above but not forwarded.
            default:
                break;
        }
    }

    /**
     * The reader's list of chip payment choices is forwarded unchanged to onSelectPaymentOption.
     */
    @Override
    public void onSelectPaymentDecision(List<ChipAndPinDecisionEvent> decisionEventList) {
        if (null != mCardReaderEventListener) {
            mCardReaderEventListener.onSelectPaymentOption(decisionEventList);
        }
    }

    /**
     * A wrong listening port is not passed on to the adapter's onWrongListeningPort.
     */
    @Override
    public void onInvalidListeningPort() {
        // DO nothing.
    }

    @Override
    public void onIdleResponseReceived() {

        // Do nothing
    }

    @Override
    public void onBatteryEvent(PPError<CardReaderBatteryEvents> e) {

        // Battery kinds also arrive as PPError codes, with the level carried in the detailed
        // message.
        CardReaderBatteryEvents event = e.getErrorCode();
        switch (event) {

            // These three kinds share one path that reads a level from the message.
            case ChargedBattery:
            case OnBattery:
            case LowBattery:
                // Parsing runs before the listener check, so a null or non-numeric message throws
                // NumberFormatException even when no listener is set; "42" yields
                // onBatteryLevelReceived(42).
                int batteryLevel = Integer.parseInt(e.getDetailedMessage());
                if (null != mCardReaderEventListener) {
                    mCardReaderEventListener.onBatteryLevelReceived(batteryLevel);
                }
                break;

            // Charging carries no level and is forwarded as a bare notification.
            case ChargingBattery:
                if (null != mCardReaderEventListener) {
                    mCardReaderEventListener.onBatteryCharging();
                }
                break;
            // Any other battery kind is ignored.
            default:
                // Do nothing
                break;
        }
    }
}
