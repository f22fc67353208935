package com.paypal.merchant.sdk;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;

import com.paypal.merchant.sdk.domain.ChipAndPinDecisionEvent;
import com.paypal.merchant.sdk.domain.ChipAndPinStatusUpdateHandler;
import com.paypal.merchant.sdk.domain.DefaultResponseHandler;
import com.paypal.merchant.sdk.domain.PPError;

/**
 * CardReaderManager gives access to the card readers: connecting a Bluetooth reader, updating its
 * software, arming the readers for a card and reporting reader events to the registered listeners.
 */
public interface CardReaderManager {

    /**
     * A card reader known to the SDK.
     */
    public interface CardReader {
        public String getName();

        public CardReaderListener.ReaderTypes getReaderType();
    }

    /**
     * The response given with each chip and PIN status update.
     */
    public interface ChipAndPinStatusResponse {
    }

    /**
     * Steps and outcomes of connecting a chip and PIN reader.
     */
    public enum ChipAndPinConnectionStatus {
        ConnectionInProgress,
        ConnectedAndConfiguring,
        ConnectedAndReady,
        Disconnected,
        ErrorBluetoothNotActiveListeningPort,
        ErrorSoftwareUpdateRecommended,
        ErrorSoftwareUpdateRequired,
        ErrorSoftwareUpdateTriedAndFailed,
        ErrorUnknownCardReader
    }

    /**
     * Steps and outcomes of a chip and PIN reader's software update.
     */
    public enum ChipAndPinSoftwareUpdateStatus {
        SoftwareUpdateBegin,
        InstallOfNewModuleBegin,
        InstallOfCurrentStepComplete,
        InstallInProgress,
        FetchingTerminalKeys,
        KeyInjectionInProgress,
        DownloadInProgress,
        ProgressOfCurrentFileDownload,
        EndDownloadingFile,
        RestartingTerminal,
        UpdatedAndReady,
        KeyInjectionFailedWithCause,
        KeyInjectionFailedUnknownError,
        SoftwareUpdateFailedWithCause,
        SoftwareUpdateFailedUnknownError,
        SoftwareUpdateFailedLowBattery,
        SoftwareUpdateFailedReaderDisconnected,
        SoftwareUpdateCancelled
    }

    /**
     * Whether the connected reader needs a software update.
     */
    public enum CardReaderSoftwareUpdateStatus {
        NoUpdateRequired,
        OptionalUpdateAvailable,
        MandatoryUpdateRequired
    }

    public void registerCardReaderListener(CardReaderListener listener);

    public void unregisterCardReaderListener(CardReaderListener listener);

    public void registerCardReaderBatteryListener(CardReaderBatteryListener listener);

    public void unregisterCardReaderBatteryListener(CardReaderBatteryListener listener);

    public void registerCardReaderConnectionListener(CardReaderConnectionListener listener);

    public void unregisterCardReaderConnectionListener(CardReaderConnectionListener listener);

    /**
     * @return how the active reader is connected.
     */
    public CardReaderListener.ReaderConnectionTypes getActiveConnectedPort();

    /**
     * @return the type of the active reader.
     */
    public CardReaderListener.ReaderTypes getActiveReaderType();

    /**
     * Makes the readers ready to read a card.
     */
    public void waitForAuthorization();

    /**
     * Stops the readers waiting for a card.
     */
    public void cancelWaitForAuthorization();

    /**
     * Connects to a chip and PIN reader and sets it up, reporting each step to the handler.
     */
    public void connectToDevice(BluetoothDevice device,
                                ChipAndPinStatusUpdateHandler<ChipAndPinStatusResponse, PPError<ChipAndPinConnectionStatus>> handler);

    /**
     * Connects to a chip and PIN reader through the SDK's connect screen, which goes on to the
     * software update screen when an update is due, and reports its outcome to the handler.
     */
    public void connectToDevice(Activity activity, BluetoothDevice device,
                                DefaultResponseHandler<BluetoothDevice, PPError<ChipAndPinConnectionStatus>> handler);

    /**
     * Updates the software of a chip and PIN reader, reporting each step to the handler.
     */
    public void initiateSoftwareUpdate(BluetoothDevice device,
                                       ChipAndPinStatusUpdateHandler<ChipAndPinStatusResponse, PPError<ChipAndPinSoftwareUpdateStatus>> handler);

    /**
     * Updates the software of a chip and PIN reader through the SDK's software update screen.
     */
    public void initiateSoftwareUpdate(Activity activity, BluetoothDevice device,
                                       DefaultResponseHandler<Boolean, PPError<ChipAndPinSoftwareUpdateStatus>> handler);

    public void cancelSoftwareUpdate();

    /**
     * Asks the reader for its battery level; the answer comes to the CardReaderBatteryListeners.
     */
    public void getBatteryLevel();

    /**
     * Gives the reader the payment application the customer chose.
     */
    public void providePaymentDecision(ChipAndPinDecisionEvent decision);
}
