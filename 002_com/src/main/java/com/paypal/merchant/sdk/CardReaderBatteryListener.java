package com.paypal.merchant.sdk;

import com.paypal.merchant.sdk.domain.PPError;

/**
 * The listener for the battery of a reader, registered with the CardReaderManager. The battery
 * level comes as the event's detail.
 */
public interface CardReaderBatteryListener {

    public enum CardReaderBatteryEvents {
        ChargedBattery,
        ChargingBattery,
        LowBattery,
        OnBattery
    }

    public void onBatteryEvent(PPError<CardReaderBatteryEvents> event);
}
