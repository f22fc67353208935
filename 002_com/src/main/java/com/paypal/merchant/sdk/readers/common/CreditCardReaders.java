package com.paypal.merchant.sdk.readers.common;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.SharedPreferences;

import com.paypal.merchant.sdk.CardReaderBatteryListener;
import com.paypal.merchant.sdk.CardReaderListener;
import com.paypal.merchant.sdk.CardReaderManager;
import com.paypal.merchant.sdk.PayPalHereSDK;
import com.paypal.merchant.sdk.domain.DefaultResponseHandler;
import com.paypal.merchant.sdk.domain.Merchant;
import com.paypal.merchant.sdk.domain.PPError;
import com.paypal.merchant.sdk.domain.SecureCreditCard;
import com.paypal.merchant.sdk.internal.CardReaderObserver;
import com.paypal.merchant.sdk.internal.CreditCardReaderObserver;
import com.paypal.merchant.sdk.internal.PPCreditCard;
import com.paypal.merchant.sdk.internal.SDKCore;
import com.paypal.merchant.sdk.internal.domain.CardReaderInfo;
import com.paypal.merchant.sdk.internal.service.CardReaderServiceImpl;
import com.paypal.merchant.sdk.internal.service.ServiceCallback;
import com.paypal.merchant.sdk.internal.util.Logging;
import com.paypal.merchant.sdk.internal.util.StringUtil;
import com.paypal.merchant.sdk.readers.chipnpin.MiuraMetaData;
import com.paypal.merchant.sdk.readers.chipnpin.MiuraReader;
import com.paypal.merchant.sdk.readers.chipnpin.MiuraSupport.PaymentApplication;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * This Class Manages all the different type of CardReaders in the PayPalHereSDK.
 * <p>
 * It act as the Controller for Readers and these are used by abstract card module (Miura , chipreader ..)
 * <p>
 * Scope: SDK module
 */
@SuppressLint("NewApi")
public class CreditCardReaders implements CardReaderObserver {

    private static final String LOG_TAG = CreditCardReaders.class.getSimpleName();
    private static final String MERCHANT_SET_READER_PREF = "MerchantSetReader";
    private static final String MERCHANT_EMAIL_AND_DEVICE_INFO = "MerchantEmailAndDeviceInfo";
    private static final String MERCHANT_EMAIL_DEVICEINFO_SEPARATOR = "||";
    private static final String MERCHANT_INFO_SEPARATOR = "&&";

    private static CreditCardReaders sCreditCardReader;
    private AudioJackManager mAudioJackManager;
    /**
     * Reference to the active reader , at any point of time only one reader is
     * active and to receive all the event which are fired.
     */
    private CardReaderInterface mActiveReader;
    /**
     * list of available readers
     */
    private List<CardReaderInterface> mAvailableReaders = new ArrayList<CardReaderInterface>();
    /* Observers */
    private CreditCardReaderObserver mCardReaderObserver;

    /**
     * Private constructor for the singleton class
     */
    private CreditCardReaders() {

    }

    public static CreditCardReaders getInstance() {

        // The instance is created lazily on first use and reused afterwards.
        if (null == sCreditCardReader) {
            Logging.d(LOG_TAG + "CreditCardReaders", "Instantiating CreditCardReaders, CreditCardReadersContext");
            sCreditCardReader = new CreditCardReaders();
        }
        return sCreditCardReader;
    }


    /**
     * * initialize the readers available
     */
    public void initializeReaders() {
        Merchant activeMerchant = PayPalHereSDK.getMerchantManager().getActiveMerchant();
        // Without an active merchant no audio jack manager is created, and a later call can try
        // again.
        if (null == activeMerchant) {
            Logging.e(LOG_TAG, "initializeReaders activeMerchant is null. Something wrong.");
            return;
        }

        // The manager is created at most once. Repeated calls keep the existing one until
        // endAudioJackMonitoring clears it.
        if (activeMerchant.isAllowedToTakePaymentThroughAudioJackDevice()
                && null == mAudioJackManager) {
            mAudioJackManager = new AudioJackManager();
        }
    }


    /**
     * This APIs provides all the different card reader available to the input
     *
     * @return list of available Card readers
     */
    public List<CardReaderManager.CardReader> getAvaliableCardReaders() {
        Logging.d(LOG_TAG, "getAvaliableCardReaders");

        // In emulation mode a single fixed chip-and-pin entry is reported, whatever is actually
        // registered.
        if (SDKCore.isMiuraEmulationForAutomationTestingEnabled()) {
            ArrayList<CardReaderManager.CardReader> list = new ArrayList<CardReaderManager.CardReader>();
            list.add(new CardReaderManager.CardReader() {
                @Override
                public String getName() {
                    return "PayPal Test";
                }

                @Override
                public CardReaderListener.ReaderTypes getReaderType() {
                    return CardReaderListener.ReaderTypes.ChipAndPinReader;
                }
            });

            return list;

        } else {

            // A copy is returned, so callers cannot change the registered list.
            return new ArrayList<CardReaderManager.CardReader>(mAvailableReaders);
        }
    }

    /**
     * Sets the available reader of the given type as the active reader.
     *
     * @param type
     */
    public synchronized void setActiveReader(CardReaderListener.ReaderTypes type) {
        Logging.d(LOG_TAG, "setActiveReader type: " + type);

        if (null == type) {
            Logging.d(LOG_TAG, "setActiveReader incoming readerType is null");
            return;
        }

        // Asking again for the active type is a no-op. The running transaction is not stopped and
        // no change event fires.
        if (mActiveReader != null && mActiveReader.getReaderType().equals(type)) {
            Logging.d(LOG_TAG, "Already active reader was set as same one. Type: " + type);
            return;
        }

        // If no available reader has the requested type, the current active reader stays as it is.
        for (CardReaderInterface reader : mAvailableReaders) {
            if (!reader.getReaderType().equals(type)) {
                continue;
            }

            Logging.d(LOG_TAG, "setting the Active Reader. ReaderType: " + type);

            // Remove the observers from the old reader modules.
            if (null != mActiveReader) {
                mActiveReader.stopTransaction();
                mActiveReader.removeObserver();
            }

            // Update the active reader
            mActiveReader = reader;

            if (null != mActiveReader) {
                // Registered the observer
                mActiveReader.listenForCardEvents();
                mActiveReader.setObserver(this);
                // notify merchant
                notifyActiveReaderChangedEvent(mActiveReader.getReaderType());
            }

            break;
        }
    }

    /**
     * @return currently active CardReader
     */
    public CardReaderListener.ReaderTypes getActiveReaderType() {
        Logging.d(LOG_TAG, "getActiveReaderType");

        if (null != mActiveReader) {
            return mActiveReader.getReaderType();
        } else {
            // NoReader stands for the absence of an active reader, so callers never get null.
            return CardReaderListener.ReaderTypes.NoReader;
        }
    }

    /**
     * Register the cardReader module
     *
     * @param readerModule
     */
    public void registerReaderModule(CardReaderInterface readerModule) {
        Logging.d(LOG_TAG, "registerReaderModule Name: " + readerModule.getName());
        // If the reader module is already part of the list then remove and re-add
        List<CardReaderInterface> availableReaders = new ArrayList<CardReaderInterface>(
                mAvailableReaders);
        for (CardReaderInterface module : availableReaders) {
            if (module.getName().equals(readerModule.getName())) {
                mAvailableReaders.remove(module);
            }
        }
        // The new module goes to the end of the list. The default-active check picks index 0, so a
        // newly registered module only becomes active when the list was empty or no reader was
        // active.
        mAvailableReaders.add(readerModule);
        checkAndSetDefaultActiveReader();

        checkAndNotifyMultiCardReadersConnected();
    }

    /**
     * UnRegister the cardReader module
     *
     * @param readerInterface
     */
    public void unRegisterReaderModule(CardReaderInterface readerInterface) {
        if (mAvailableReaders.contains(readerInterface)) {
            mAvailableReaders.remove(readerInterface);
            if (null != mActiveReader && mActiveReader.equals(readerInterface)) {
                mActiveReader.removeObserver();
                mActiveReader = null;
            }
        }
    }

    public void startAudioJackMonitoring() {
        initializeReaders();
    }

    public void endAudioJackMonitoring() {
        if (null != mAudioJackManager) {
            mAudioJackManager.removeAudioJackManager();
            // Clearing the field lets the next startAudioJackMonitoring create a fresh manager.
            mAudioJackManager = null;
        }
    }

    /**
     * If no reader is active, sets the first available reader as the active one.
     */
    private void checkAndSetDefaultActiveReader() {

        // only when no reader is active set the first avaliable reader to Active one!
        if (0 < mAvailableReaders.size() && null == mActiveReader) {
            setActiveReader(mAvailableReaders.get(0).getReaderType());
        }
    }

    /**
     * If more than one card reader is connected , notify the details to the
     * merchant.
     */
    private void checkAndNotifyMultiCardReadersConnected() {
        if (1 < mAvailableReaders.size()) {
            // In Miura emulation mode this list holds only the test reader, so one type may be
            // reported even though more than one module is registered.
            List<CardReaderManager.CardReader> availableReaders = getAvaliableCardReaders();
            List<CardReaderListener.ReaderTypes> avaliableReaderTypes = new ArrayList<CardReaderListener.ReaderTypes>();
            for (CardReaderManager.CardReader reader : availableReaders) {
                avaliableReaderTypes.add(reader.getReaderType());
            }

            // mCardReaderObserver must already be set through setCardReaderEventDispatcher. This
            // method and every forwarding callback below dereference it.
            mCardReaderObserver.didDetectMultipleReaders(avaliableReaderTypes);
        }
    }

    /**
     * updates to merchant when ever new active reader set.
     *
     * @param readerType
     */
    private void notifyActiveReaderChangedEvent(CardReaderListener.ReaderTypes readerType) {
        mCardReaderObserver.didActiveReaderChanged(readerType);
    }

    public void waitForAuthorization() {
        Logging.d(LOG_TAG, "waitForAuthorization");
        waitingForAuthorization(ConnectedReaderState.START_LISTENING_FOR_CARD_EVENTS);
    }

    public void cancelWaitForAuthorization() {
        Logging.d(LOG_TAG, "cancelWaitForAuthorization");
        waitingForAuthorization(ConnectedReaderState.STOP_LISTENING_FOR_CARD_EVENTS);
    }


    public CardReaderListener.ReaderConnectionTypes getActiveConnectedPort() {
        if (null != mActiveReader) {
            CardReaderInterface.DeviceTypes deviceType = mActiveReader.getDeviceType();

            // A Miura reader maps to Bluetooth, and Syvivia or RoamPay readers map to the audio
            // jack. Any other type, or no active reader, gives UnknownConnectionType.
            if (deviceType.equals(CardReaderInterface.DeviceTypes.MiuraEMVReader)) {
                return CardReaderListener.ReaderConnectionTypes.Bluetooth;
            } else if (deviceType.equals(CardReaderInterface.DeviceTypes.SyviviaReader)
                    || deviceType.equals(CardReaderInterface.DeviceTypes.RoamPayReader)) {
                return CardReaderListener.ReaderConnectionTypes.AudioJack;
            }
        }
        return CardReaderListener.ReaderConnectionTypes.UnknownConnectionType;
    }

    /**
     * called to get Battery level of the Bluetooth device
     */
    public void getBatteryLevel() {
        if (null != mActiveReader && null != mActiveReader.getBluetoothReaderInterface()) {
            mActiveReader.getBluetoothReaderInterface().queryBatteryLevel();
        }
    }

    /**
     * Finds the first available reader that is a Bluetooth card reader.
     *
     * @return its Bluetooth reader interface, or null if there is none.
     */
    private BluetoothCardReaderInterface getBluetoothCardReader() {

        for (CardReaderInterface cardReader : mAvailableReaders) {
            // This returns the first Bluetooth module in list order, which need not be the active
            // reader. The enable and disable methods below act on it.
            if (cardReader instanceof BluetoothCardReaderInterface) {
                return cardReader.getBluetoothReaderInterface();
            }
        }
        return null;
    }

    /**
     * This Api will activate the hardware events through which Merchant will
     * listen to all the events from the hardware.
     */
    public void enableMiuraReaderStatusListener(MiuraMetaData miuraMetaData) {
        BluetoothCardReaderInterface bluetoothCardReaderInterface = getBluetoothCardReader();
        if (null != bluetoothCardReaderInterface) {
            bluetoothCardReaderInterface.activateForHardwareEvents(miuraMetaData);
        }
    }

    /**
     * When this API is called all the events initiated by the User will be
     * stopped.
     */
    public void disableMiuraReaderStatusListener() {
        BluetoothCardReaderInterface bluetoothCardReaderInterface = getBluetoothCardReader();
        if (null != bluetoothCardReaderInterface) {
            bluetoothCardReaderInterface.deActivateForHardwareEvents();
        }
    }

    public boolean isCardInserted() {

        Logging.d(LOG_TAG, "isCardInserted");
        // This is false when no reader is active or the active reader has no Bluetooth interface.
        if (null != mActiveReader && null != mActiveReader.getBluetoothReaderInterface()) {
            return mActiveReader.getBluetoothReaderInterface().isCardInserted();
        }
        return false;
    }

    /**
     * This will provide the name of the available card reader of the given type.
     *
     * @return card reader name, or an empty string if none matches.
     */
    public String getCardReaderName(CardReaderListener.ReaderTypes readerType) {
        Logging.d(LOG_TAG, "getCardReaderName");
        for (CardReaderInterface reader : mAvailableReaders) {
            if (reader.getReaderType() == readerType) {
                return reader.getName();
            }
        }

        // The empty string is returned when no available reader has the given type.
        return "";
    }

    public void getCardReaderInfo(
            DefaultResponseHandler<CardReaderInfo, PPError<CardReaderInfo.Status>> handler) {
        Logging.d(LOG_TAG, "getCardReaderInfo");

        if (null != mActiveReader) {
            mActiveReader.getDeviceInfo(handler);
        } else {
            // With no active reader, the handler gets a SWIPER_OUT error instead of device info.
            handler.onError(new PPError<CardReaderInfo.Status>(CardReaderInfo.Status.SWIPER_OUT));
        }
    }

    public void emitCardReaderConnectedEvent() {
        if (null != mActiveReader) {
            mActiveReader.emitFakeConnectedEventForAutomation();
        } else {
            // With no active reader, only a MagneticCardReader detection event is emitted; no
            // module is registered.
            onReaderDetected(CardReaderListener.ReaderTypes.MagneticCardReader);
        }
    }

    public void stopTransaction() {
        Logging.d(LOG_TAG, "stopTransaction");
        if (null != mActiveReader) {
            mActiveReader.stopTransaction();
        }
    }

    public MiuraReader initializeMiuraReader(MiuraMetaData miuraMetaData) {
        MiuraReader miuraInstance = MiuraReader.getInstance();
        miuraInstance.activateForHardwareEvents(miuraMetaData);
        // The detection event fires before registration. Registration may then make this reader
        // active and fire an active-reader-changed event as well.
        onReaderDetected(miuraInstance.getReaderType());

        CreditCardReaders.this.registerReaderModule(miuraInstance);

        return miuraInstance;
    }

    /**
     * This will set the Card reader events which are taken care by this SDK
     * framework
     */
    public void setCardReaderEventDispatcher(CreditCardReaderObserver observer) {
        // A null observer is ignored and the previous dispatcher is kept.
        if (null == observer) {
            return;
        }

        mCardReaderObserver = observer;
    }

    /**
     * This will send all the details to the Server of Card reader being connected to the merchant device..
     * <p>
     *
     * @param miuraMetaData
     */
    public void merchantSetReader(MiuraMetaData miuraMetaData) {
        // The serial comes from the Miura metadata, the source is MIURA_CHIP and the status is
        // SWIPER_IN. It then goes through the same once-per-pair check as reader info events.
        CardReaderInfo cardReaderInfo = new CardReaderInfo(miuraMetaData.getSerialNumber(), "", SecureCreditCard.DataSourceType.MIURA_CHIP.getName(), CardReaderInfo.Status.SWIPER_IN);

        doMerchantSetCardReader(cardReaderInfo);
    }

    private void onDeviceConnected(CardReaderListener.ReaderTypes readerType) {
        mCardReaderObserver.didDetectReaderDevice(readerType);
    }

    private void onDeviceDisconnected(CardReaderListener.ReaderTypes readerType) {
        mCardReaderObserver.didDisconnectReaderDevice(readerType);
    }

    /**
     * Called when reader is removed from the application.
     *
     * @param deviceType
     * @param deviceFamily
     */
    public synchronized void onReaderRemoved(CardReaderInterface.DeviceTypes deviceType,
                                             CardReaderInterface.DeviceFamily deviceFamily) {
        Logging.d(LOG_TAG, "onReaderRemoved deviceType: " + deviceType + " deviceFamily: "
                + deviceFamily);
        CardReaderInterface deviceToRemove = null;
        // There is no break, so if several modules match both type and family, the last one is
        // removed.
        for (CardReaderInterface device : mAvailableReaders) {
            if (device.getDeviceType().equals(deviceType)
                    && device.getDeviceFamily().equals(deviceFamily)) {
                deviceToRemove = device;
            }
        }

        if (null != deviceToRemove) {
            // if device removed from the DeviceManager, that also needs to be removed from here.
            unRegisterReaderModule(deviceToRemove);

            onDeviceDisconnected(deviceToRemove.getReaderType());

            checkAndSetDefaultActiveReader();
        }

    }

    /**
     * When reader is attached to SDK , this is invoked
     *
     * @param readerType
     */
    public synchronized void onReaderDetected(CardReaderListener.ReaderTypes readerType) {
        Logging.d(LOG_TAG, "onReaderDetected");
        onDeviceConnected(readerType);
    }

    private enum CardReaderState {
        DISCOVER_DEVICES_STATE, DEVICE_IDENTIFICATION_STATE, DEVICE_CONNECTED_STATE, DEVICE_STATE_UNKNOWN
    }

    /**
     * enum class defines state of the event required.
     */
    private enum ConnectedReaderState {
        START_LISTENING_FOR_CARD_EVENTS, STOP_LISTENING_FOR_CARD_EVENTS
    }

    // *******Card Reader Observer Methods********//

    @Override
    public void onDeviceDetected(boolean validKeyDevice, CardReaderInterface.DeviceTypes deviceType,
                                 CardReaderInterface.DeviceFamily deviceFamily) {
        Logging.d(LOG_TAG, "onDeviceDetected isValidReader: " + validKeyDevice + " type: "
                + deviceType + " Family: " + deviceFamily);

        // Only a Miura EMV device raises a detection event here; other device types are ignored.
        switch (deviceType) {
            case MiuraEMVReader:
                onReaderDetected(CardReaderListener.ReaderTypes.ChipAndPinReader);
                break;
            default:
                // Do nothing
                break;
        }
    }

    @Override
    public void onDeviceLostConnection(CardReaderInterface.DeviceTypes deviceType,
                                       CardReaderInterface.DeviceFamily deviceFamily) {
        // Only these three device types are removed from the list. Any other type only reports an
        // UnknownReader disconnect and leaves the list unchanged.
        switch (deviceType) {
            case SyviviaReader:
            case MiuraEMVReader:
            case RoamPayReader:
                onReaderRemoved(deviceType, deviceFamily);
                break;
            default:
                onDeviceDisconnected(CardReaderListener.ReaderTypes.UnknownReader);
                break;
        }
    }

    @Override
    public void onDeviceError(String localizedMessage) {
        Logging.e(LOG_TAG, "Decode error? error = " + localizedMessage);
        mCardReaderObserver.didFailCardSwipe(new PPError<CardReaderListener.CardErrors>(CardReaderListener.CardErrors.DecodingFailed));
    }

    @Override
    public void onSwipeFailed() {
        mCardReaderObserver.didFailCardSwipe(new PPError<CardReaderListener.CardErrors>(CardReaderListener.CardErrors.DecodingFailed));
    }

    @Override
    public void onSwipeDetected(SecureCreditCard creditCard) {
        // Cards that are not PPCreditCard instances are not forwarded, though the swipe is still
        // logged.
        if (creditCard instanceof PPCreditCard) {
            mCardReaderObserver.didCompleteCardSwipe(creditCard);
        }

        Logging.d(LOG_TAG, "Hey look...we have a card swipe");
    }

    @Override
    public void onChipAndPinEvent(PPError<CardReaderListener.CardReaderEvents> event) {
        mCardReaderObserver.didReceiveChipAndPinEvent(event);
    }

    @Override
    public void onBatteryEvent(PPError<CardReaderBatteryListener.CardReaderBatteryEvents> event) {
        mCardReaderObserver.didReceiveBatteryEvent(event);
    }

    @Override
    public void onDecisionRequired(PaymentApplication[] applications) {

        mCardReaderObserver.didReceiveDecisionRequest(applications);
    }

    @Override
    public void onConfirmPressed() {
        mCardReaderObserver.onConfirmPressed();
    }

    @Override
    public void onCancelPressed() {
        mCardReaderObserver.onCancelPressed();
    }

    @Override
    public void onNumericDataReceived(String result) {
        mCardReaderObserver.onNumericDataReceived(result);
    }

    @Override
    public void onBackArrowPressed() {
        mCardReaderObserver.onBackArrowPressed();
    }

    @Override
    public void onIdleResponseReceived() {
        mCardReaderObserver.onIdleResponseReceived();
    }

    @Override
    public void onCardReaderInfoReceived(CardReaderInfo currentCardReaderInfo) {
        doMerchantSetCardReader(currentCardReaderInfo);
    }

    /**
     * Stops the active reader's transaction or makes it listen for card events.
     *
     * @param state
     */
    protected void waitingForAuthorization(ConnectedReaderState state) {
        // With no active reader, both start and stop are no-ops.
        if (null != mActiveReader) {
            if (state == ConnectedReaderState.STOP_LISTENING_FOR_CARD_EVENTS) {
                mActiveReader.stopTransaction();
            } else {
                mActiveReader.listenForCardEvents();
            }
        }
    }

    /**
     * This will send all the details to the Server.
     * <p>
     *
     * @param cardReaderInfo
     */
    private void doMerchantSetCardReader(CardReaderInfo cardReaderInfo) {
        // The pair is written to preferences before the request is sent. Each email and serial
        // pair therefore reaches the server once per stored preferences, whatever the request's
        // outcome.
        if (!isMerchantSetReaderAlreadyInvoked(cardReaderInfo)) {
            // invoke merchant set card reader service
            CardReaderServiceImpl.getInstance().merchantSetReader(cardReaderInfo,
                    new ServiceCallback<CardReaderInfo>() {
                        @Override
                        public void invoke(CardReaderInfo cardReaderInfo) {
                            // The response is only logged. A failure or a null result has no other
                            // effect.
                            if (cardReaderInfo != null && isSuccess()) {
                                Logging.d(LOG_TAG, "Merchant Set Reader Status : " + cardReaderInfo.getEligibility());
                            }
                        }
                    });
        }
    }

    /**
     * This will check the local storage to see if the current merchant email and the associated device serial already exists or not..
     * If not, it is added.
     *
     * @param cardReaderInfo
     * @return true if the entry was already stored, false otherwise
     */
    private boolean isMerchantSetReaderAlreadyInvoked(CardReaderInfo cardReaderInfo) {
        Logging.d(LOG_TAG, "isMerchantSetReaderAlreadyInvoked IN");
        SharedPreferences sharedPref = SDKCore.getContext().getSharedPreferences(MERCHANT_SET_READER_PREF, Activity.MODE_PRIVATE);

        String merchantEmailAndDeviceInfo = sharedPref.getString(MERCHANT_EMAIL_AND_DEVICE_INFO, null);
        boolean addToSharedPref = true;

        String currentMerchantInfo = SDKCore.getActiveMerchant().getEmail() + MERCHANT_EMAIL_DEVICEINFO_SEPARATOR + cardReaderInfo.getSerial();

        Logging.d(LOG_TAG, "current merchant info : " + currentMerchantInfo);

        if (StringUtil.isEmpty(merchantEmailAndDeviceInfo)) {//no merchant related info saved for this device.
            //just add this as this is the first info.
            addToSharedPref = true;
        } else {
            //current info is already part of the existing string, then do nothing.
            StringTokenizer st = new StringTokenizer(merchantEmailAndDeviceInfo, MERCHANT_INFO_SEPARATOR);
            String info = "";
            while (st.hasMoreTokens()) {
                info = st.nextToken();
                if (currentMerchantInfo.equalsIgnoreCase(info)) {
                    Logging.d(LOG_TAG, "merchant already exists within the shared pref.");
                    addToSharedPref = false;
                    break;
                }
            }
        }

        if (addToSharedPref) {
            SharedPreferences.Editor editor = sharedPref.edit();
            StringBuilder builder = new StringBuilder();
            // New entries are appended after "&&", so the stored list grows with each distinct
            // pair and is never trimmed here.
            if (StringUtil.isNotEmpty(merchantEmailAndDeviceInfo)) {
                builder.append(merchantEmailAndDeviceInfo).append(MERCHANT_INFO_SEPARATOR);
            }
            builder.append(currentMerchantInfo);

            editor.putString(MERCHANT_EMAIL_AND_DEVICE_INFO, builder.toString());
            // commit writes synchronously on the calling thread, so the next check already sees
            // the new entry.
            editor.commit();
            Logging.d(LOG_TAG, "updated shared pref string : " + builder.toString());
            // The return is inverted from what the name suggests. False means the pair was just
            // recorded and the server call should go ahead. True means it was already stored.
            return false;
        }


        return true;
    }

    public boolean isMiuraReaderActive() {
        // This is true for any active reader whose type is ChipAndPinReader.
        return getActiveReaderType().equals(CardReaderListener.ReaderTypes.ChipAndPinReader);
    }

}
