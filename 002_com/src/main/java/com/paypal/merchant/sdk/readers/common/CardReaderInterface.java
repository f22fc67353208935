package com.paypal.merchant.sdk.readers.common;

import com.paypal.merchant.sdk.CardReaderManager;
import com.paypal.merchant.sdk.domain.DefaultResponseHandler;
import com.paypal.merchant.sdk.domain.PPError;
import com.paypal.merchant.sdk.internal.CardReaderObserver;
import com.paypal.merchant.sdk.internal.domain.CardReaderInfo;

/**
 * A card reader module as CreditCardReaders drives it. A module reports its events to the one
 * observer set on it, and offers its audio jack or Bluetooth side through the two getters (null
 * for the side it lacks).
 */
public interface CardReaderInterface extends CardReaderManager.CardReader {

    enum DeviceTypes {
        MiuraEMVReader, SyviviaReader, RoamPayReader
    }

    enum DeviceFamily {
        ChipAndPinReader, MagneticCardReader
    }

    AudioJackCardReaderInterface getAudioJackReaderInterface();

    BluetoothCardReaderInterface getBluetoothReaderInterface();

    void listenForCardEvents();

    void stopTransaction();

    boolean isConnected();

    DeviceTypes getDeviceType();

    DeviceFamily getDeviceFamily();

    void getDeviceInfo(DefaultResponseHandler<CardReaderInfo, PPError<CardReaderInfo.Status>> handler);

    void setObserver(CardReaderObserver observer);

    void removeObserver();

    void emitFakeConnectedEventForAutomation();
}
