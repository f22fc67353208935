package com.paypal.merchant.sdk.readers.common;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;

import com.paypal.merchant.sdk.CardReaderListener;
import com.paypal.merchant.sdk.domain.PPError;
import com.paypal.merchant.sdk.domain.SecureCreditCard;
import com.paypal.merchant.sdk.internal.CardReaderService;
import com.paypal.merchant.sdk.internal.NetworkState;
import com.paypal.merchant.sdk.internal.ReaderDelegate;
import com.paypal.merchant.sdk.internal.SwipedCreditCard;
import com.paypal.merchant.sdk.internal.domain.ReaderDeviceInfo;
import com.paypal.merchant.sdk.internal.service.MerchantReaderService;
import com.paypal.merchant.sdk.internal.service.ResponseCallback;
import com.paypal.merchant.sdk.internal.util.Logger;
import com.paypal.merchant.sdk.internal.util.StringUtils;
import com.paypal.merchant.sdk.readers.chipnpin.MiuraDevice;
import com.paypal.merchant.sdk.readers.chipnpin.MiuraReader;
import com.paypal.merchant.sdk.readers.chipnpin.MiuraSupport.ChipCardRecord;
import com.paypal.merchant.sdk.readers.swipers.SyviviaSwiper;
import com.paypal.merchant.sdk.readers.swipers.RoamSwiper;

import java.util.ArrayList;
import java.util.regex.Pattern;

/**
 * Singleton that drives audio jack swipers (Roam, Syvivia) and the Bluetooth Miura reader. It feeds
 * their callbacks into the shared state machine under fsmLock and fans results out to the
 * registered listeners.
 */
public class CreditCardReaders implements CardReaderService, ReaderDelegate {

    public static final String HEADSET_PLUGGED = "HeadsetPlugged";

    public static final String HEADSET_UNPLUGGED = "HeadsetUnplugged";

    public static final String HEADSET_HAS_MICROPHONE = "HeadsetHasMicrophone";

    public static final int ERROR_CODE_PENDING = 301;

    public static final int ERROR_CODE_ABORTED = 302;

    public static final int ERROR_CODE_REJECTED = -301;

    public static final int SWIPE_WAITING = 1;

    public static final int SWIPE_NOT_WAITING = 0;

    public static final int SWIPE_READY = 1;

    private static final String LOG_TAG = "PPHSDK";

    private static final boolean DEBUG_ENABLED = true;

    private static final String MERCHANT_SET_READER_PREFS = "MerchantSetReader";
    private static final String PREF_MERCHANT_INFO_KEY = "MerchantEmailAndDeviceInfo";
    private static final String INFO_SEPARATOR = "||";
    private static final String ENTRY_SEPARATOR = "&&";

    /**
     * Singleton instance for this Reader, won't be null if at least one call to
     * {@link #getInstance()} was performed
     */
    private static CreditCardReaders instance;

    /**
     * The lock to access the {@link CardReaderStateMachine}
     */
    private static ReentrantLock fsmLock = new ReentrantLock();

    /**
     * Holds the behavior for the Reader interaction.
     */
    private static CardReaderStateMachine stateMachine;

    /**
     * States of this Credit Card Reader
     */
    private final int STATE_INITIAL = 101;
    private final int STATE_MONITORING = 102;
    private final int STATE_DEVICE_DETECTED = 103;
    private final int STATE_STOPPED = -101;

    /**
     * Holds the state of this Credit Card Reader.
     */
    private int readerState = STATE_STOPPED;

    /**
     * Type of reader connected
     */
    protected ReaderKind readerKind;

    /**
     * Type of Reader family: CardReader or ChipAndPin
     */
    private ReaderDelegate.ReaderFamily readerFamily;

    private boolean active = false;

    private CardReaderListener.ReaderConnectionTypes connectionType = CardReaderListener.ReaderConnectionTypes.UnknownConnectionType;

    /**
     * Internal listeners
     */
    private ArrayList<CardReaderListener2> listeners;

    /**
     * The Syvivia Swiper Instance
     */
    private SyviviaSwiper syviviaSwiper;

    /**
     * Handle to an instance of {@link RoamSwiper}
     */
    private RoamSwiper roamSwiper;

    /**
     * The Miura Reader Instance
     */
    private MiuraReader miuraReader;

    /**
     * Flag to determine whether we're in swipe mode or not
     */
    protected boolean waitingForSwipe = false;

    /**
     * Audio Manager Instance
     */
    private AudioManager audioManager;

    /**
     * Store the initial volume of the AudioManager
     */
    private int initialVolume = 0;

    /**
     * An instance of the HeadSet Broadcast receiver
     */
    private HeadSetBroadcastReceiver headSetReceiver;

    /**
     * The cached card
     */
    private SecureCreditCard lastCard = null;

    /**
     * Private and hidden constructor, get an instance through
     * {@link #getInstance()}
     */
    private CreditCardReaders() {

        // stateMachine and fsmLock are static, but the machine is built here and bound to this
        // instance; getInstance runs this constructor only while instance is null.
        stateMachine = new CardReaderStateMachine(this);

        waitingForSwipe = false;

        roamSwiper = null;

        readerState = STATE_INITIAL;
        readerKind = ReaderKind.UnknownReader;
        readerFamily = ReaderFamily.UnknownReaderFamily;

        listeners = new ArrayList<CardReaderService.CardReaderListener2>();

        // One receiver instance is registered for both headset plug and becoming-noisy intents,
        // using the context from NetworkState.
        headSetReceiver = new HeadSetBroadcastReceiver(this);
        Context context = NetworkState.getContext();

        // Register for Audio Jack wired connection
        context.registerReceiver(headSetReceiver, new IntentFilter(
                Intent.ACTION_HEADSET_PLUG));

        // Register for the audio output becoming noisy
        context.registerReceiver(headSetReceiver, new IntentFilter(
                AudioManager.ACTION_AUDIO_BECOMING_NOISY));

        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

    }

    /**
     * Returns the singleton instance of this class, creating it on first use.
     *
     * @return the singleton instance of this class
     */
    public static CardReaderService getInstance() {
        // The instance is created on the first call and reused afterwards.
        if (null == instance) {
            // There's no instance...create a new one
            Logger.d("PPHSDKCreditCardReaders", "Instantiating CreditCardReaders, CreditCardReadersContext");
            instance = new CreditCardReaders();
        }
        return instance;
    }

    /**
     * Returns the types of the available Credit Card Readers
     *
     * @return the types of the available Credit Card Readers, or null if none is available
     */
    @Override
    public ArrayList<CardReaderListener.ReaderTypes> getAvailableReaderTypes() {
        CardReaderStateMachine.ReaderState state = null;
        boolean isAvailable = false;
        String outMsg = ".. ";
        fsmLock.lock();
        try {
            // The state is read under fsmLock; if getState throws, state stays null and the method
            // returns null.
            state = stateMachine.getState();
        } catch (Exception e) {
            Logger.e(LOG_TAG, "Exception thrown trying to get State from FSM: "
                    + e);
        } finally {
            fsmLock.unlock();
        }

        if ((state == CardReaderStateMachine.ReaderStates.SYVIVIA_READER_CONNECTED)
                || (state == CardReaderStateMachine.ReaderStates.ROAM_READER_CONNECTED)
                || (state == CardReaderStateMachine.ReaderStates.MIURA_READER_CONNECTED)) {
            isAvailable = true;
            outMsg = " Returning TRUE";
        } else {
            outMsg = " Returning FALSE";
        }

        Logger.d("PPHSDKgetReaderAvailable()", "state = [" + state + "];"
                + outMsg);

        // No connected reader yields null, not an empty list.
        if (!isAvailable)
            return null;

        ArrayList<CardReaderListener.ReaderTypes> list = new ArrayList<CardReaderListener.ReaderTypes>();
        // Roam and Syvivia both map to MagneticCardReader; only Miura maps to ChipAndPinReader.
        if ((state == CardReaderStateMachine.ReaderStates.SYVIVIA_READER_CONNECTED)
                || (state == CardReaderStateMachine.ReaderStates.ROAM_READER_CONNECTED)) {
            list.add(CardReaderListener.ReaderTypes.MagneticCardReader);
        } else {
            list.add(CardReaderListener.ReaderTypes.ChipAndPinReader);
        }
        return list;
    }

    /**
     * Initiates the scan and connection to the provided Bluetooth Device,
     * considered as a Miura Reader
     */
    @Override
    public void connectToBluetoothReader(BluetoothDevice device) {
        // miuraReader exists only after startMonitoring with Bluetooth on a device that has an
        // adapter.
        if (miuraReader == null) {
            Logger.d("PPHSDKconnectToBluetoothReader()",
                    "The App has asked us to try to connect to a Bluetooth device but no MiuraReader to talk to, bailing");
        } else {
            // need to save what kind of reader we are connecting to..
            this.readerKind = ReaderKind.MiuraEMVReader;
            this.readerFamily = ReaderDelegate.ReaderFamily.ChipAndPinReader;
            miuraReader.setBluetoothDevice(device);
            miuraReader.setDelegate(this);
        }
    }

    /**
     * A Card transaction is being requested.
     *
     * Upon this event, the Reader device will try to process the transaction
     */
    @Override
    public void onCardRequested() {
        Logger.d("PPHSDKCreditCardReaders-FSM",
                "Event:didGetCardRequest");
        // Card requests are forwarded only once a reader is detected. FSM exceptions are logged
        // and swallowed, so callers get no signal of failure.
        if (STATE_DEVICE_DETECTED != readerState) {
            return;
        }
        fsmLock.lock();
        try {
            stateMachine.didGetCardRequest();
        } catch (Exception e) {
            Logger.e(
                    LOG_TAG,
                    "Exception thrown trying to tickle the FSM: "
                            + e);
            return;
        } finally {
            fsmLock.unlock();
        }
    }

    /**
     * Cancels the Card Reader Transaction, if active.
     */
    @Override
    public void onCardRequestCancelled() {
        Logger.d("PPHSDKCreditCardReaders-FSM",
                "Event:didCancelCardRequest");
        if (STATE_DEVICE_DETECTED != readerState) {
            return;
        }
        fsmLock.lock();
        try {
            stateMachine.didCancelCardRequest();
        } catch (Exception e) {
            Logger.e(
                    LOG_TAG,
                    "Exception thrown trying to tickle the FSM: "
                            + e);
            return;
        } finally {
            fsmLock.unlock();
        }
    }

    /**
     * These Miura calls require miuraReader, which exists only between startMonitoring(Bluetooth)
     * and uninitMiuraSwiper.
     */
    public void abortMiuraTransaction() {
        miuraReader.abortTransaction();
    }

    public void connectMiuraDevice(MiuraDevice miuraDevice) {
        miuraReader.connect(miuraDevice);
    }


    public void resetMiuraReader() {
        miuraReader.reset();
    }

    public void onMiuraDetected(boolean wasSuccess) {
        if (wasSuccess) {
            onReaderDetected(true, ReaderDelegate.ReaderKind.MiuraEMVReader, ReaderDelegate.ReaderFamily.ChipAndPinReader);
        } else {
            onReaderDisconnected(ReaderDelegate.ReaderKind.MiuraEMVReader, ReaderDelegate.ReaderFamily.ChipAndPinReader);
        }
    }

    @Override
    public CardReaderListener.ReaderConnectionTypes getConnectionType() {
        return connectionType;
    }

    @Override
    public String getConnectedReaderName() {
        String name = null;
        // A Bluetooth connection always names the Miura class, whether or not miuraReader exists.
        // On other connections Syvivia is preferred over Roam, and null is returned when neither
        // exists.
        if(connectionType == CardReaderListener.ReaderConnectionTypes.Bluetooth) {
            name = MiuraReader.class.getSimpleName();
        } else {
            if(syviviaSwiper != null) {
                name = SyviviaSwiper.class.getSimpleName();
            } else if(roamSwiper != null){
                name = RoamSwiper.class.getSimpleName();
            }
        }

        return name;

    }

    @Override
    public void stopRoamSwiper() {
        if (CardReaderListener.ReaderConnectionTypes.AudioJack == connectionType) {
            if (null != roamSwiper)
                roamSwiper.stop();
        }
    }

    @Override
    public void startMonitoring(CardReaderListener.ReaderConnectionTypes connectionType) {
        Logger.d(LOG_TAG, "beginMonitoring");
        // Starting always resets readerState to STATE_MONITORING, discarding any detected reader.
        // Switching transports tears down the other transport's reader first.
        readerState = STATE_MONITORING;
        if (CardReaderListener.ReaderConnectionTypes.AudioJack == connectionType) {
            this.connectionType = CardReaderListener.ReaderConnectionTypes.AudioJack;
            uninitMiuraSwiper();
            initRoamSwiper();
        } else if (CardReaderListener.ReaderConnectionTypes.Bluetooth == connectionType) {
            uninitRoamSwiper(true);
            initMiuraSwiper();
            this.connectionType = CardReaderListener.ReaderConnectionTypes.Bluetooth;
        } else
            this.connectionType = CardReaderListener.ReaderConnectionTypes.UnknownConnectionType;
    }

    @Override
    public void stopMonitoring(CardReaderListener.ReaderConnectionTypes connectionType) {
        Logger.d(LOG_TAG, "endMonitoring");
        if (CardReaderListener.ReaderConnectionTypes.AudioJack == connectionType) {
            uninitRoamSwiper(true);
            uninitSyviviaSwiper();
            // Only the audio jack path reports a disconnect; stopping Bluetooth just closes the
            // Miura reader. The connection type is reset either way.
            if (null != readerKind)
                onReaderDisconnected(readerKind, ReaderFamily.MagneticCardReader);
        } else if (CardReaderListener.ReaderConnectionTypes.Bluetooth == connectionType) {
            uninitMiuraSwiper();
        }
        this.connectionType = CardReaderListener.ReaderConnectionTypes.UnknownConnectionType;
    }

    private void initRoamSwiper() {
        Logger.d(LOG_TAG, "about to initializeRoamSwiper. mRoamSwiper = "
                + roamSwiper);
        if (null != roamSwiper) {
            // An existing instance is simply replaced below
        }
        // Dropping the Syvivia reference makes setWaitingForSwipe and getConnectedReaderName fall
        // back to Roam.
        syviviaSwiper = null;
        roamSwiper = RoamSwiper.getInstance(NetworkState.getContext());
        // RoamSwiper.getInstance may yield null; the delegate is registered only on a real
        // instance.
        if (null != roamSwiper) {
            /*
             * Register the Roam Swiper listener
			 */
            roamSwiper.addDelegate(this);
        }
    }

    private void uninitRoamSwiper(boolean removeReference) {
        Logger.d(LOG_TAG,
                "About to UnInitialize Roam Swiper. mRoamSwiper: " + roamSwiper);
        if (null == roamSwiper) {
            Logger.d(LOG_TAG,
                    "mRoamSwiper is already null. May be it it not initialized in the first place..");
            return;
        }
        // Swipe listening stops and the delegate is removed before the swiper is disabled, so no
        // late callbacks reach this instance.
        roamSwiper.stopLookingForSwipe();
        roamSwiper.removeDelegate(this);
        roamSwiper.setEnabled(false);

        if (removeReference)
            roamSwiper = null;
    }

    private void uninitSyviviaSwiper() {
        Logger.d(LOG_TAG,
                "About to UnInitialize Syvivia Swiper. Syvivia: " + syviviaSwiper);
        if (null == syviviaSwiper) {
            Logger.d(LOG_TAG,
                    "mSyviviaSwiper is already null. May be it it not initialized in the first place..");
            return;
        }
        Logger.d(LOG_TAG,
                "Setting back the Audio Volume to normal. mInitialVolume: "
                        + initialVolume);
        // The volume is restored before disconnecting, and FLAG_SHOW_UI shows the system volume
        // control while it changes.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, initialVolume,
                AudioManager.FLAG_SHOW_UI);
        syviviaSwiper.disconnect();
        syviviaSwiper = null;
    }

    private void initSyviviaSwiper() {
        // The music stream is raised to its maximum while the Syvivia is in use, and the prior
        // level is kept so uninitSyviviaSwiper can restore it. A second call without uninit would
        // save the maximum as the level to restore.
        initialVolume = audioManager
                .getStreamVolume(AudioManager.STREAM_MUSIC);

        Logger.d(LOG_TAG, "about to initialize Syvivia Swiper. mSyviviaSwiper = "
                + syviviaSwiper + " Initial Volume: " + initialVolume);

        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC),
                AudioManager.FLAG_SHOW_UI);
        syviviaSwiper = SyviviaSwiper.getInstance(NetworkState.getContext());
        syviviaSwiper.setDelegate(this);
    }

    private void initMiuraSwiper() {
        Logger.d(LOG_TAG, "About to Initialize MiuraSwiper");
        // Without a Bluetooth adapter miuraReader stays null, and every Miura path must check for
        // that.
        if (BluetoothAdapter.getDefaultAdapter() == null) {
            Logger.d(
                    "PPHSDKCreditCardReaders",
                    "This Android doesn't support Bluetooth so mMiuraReader is NULL");
            miuraReader = null;
        } else {
            Logger.d(
                    "PPHSDKCreditCardReaders",
                    "This Android supports Bluetooth so get a MiuraReader instance:");
            miuraReader = MiuraReader.getInstance();
        }
    }

    private void uninitMiuraSwiper() {
        Logger.d(LOG_TAG, "About to UnInitialize MiuraSwiper");
        if (null == miuraReader) {
            Logger.d(LOG_TAG,
                    "mMiuraReader is already null. May be it is not initialized in the first place");
            return;
        } else {
            // The reader is reset before it is closed, and the reference is then dropped.
            miuraReader.reset();
            miuraReader.close();
            miuraReader = null;
        }
    }

    @Override
    public void addListener(CardReaderListener2 listener) {
        // check for non-null
        if (null == listener)
            return;

        // Listeners are kept once each by equals; null is ignored.
        if (!listeners.contains(listener)) {
            Logger.d("PPHSDKCreditCardReaders-FSM",
                    "Added a PayPalReaderListener");
            listeners.add(listener);
        }
    }

    @Override
    public void removeListener(CardReaderListener2 listener) {
        // check for non-null
        if (null == listener)
            return;

        if (listeners.contains(listener)) {
            listeners.remove(listener);
        }
    }

    @Override
    public void onMiuraDeviceDetected(MiuraDevice device) {

        // Miura serials go through the same once-per-merchant reporting as onReaderStatus.
        reportReaderToServer(new ReaderDeviceInfo(device.getSerialNumber(), "",
                SecureCreditCard.DataSourceType.MIURA_CHIP.getName(),
                ReaderDeviceInfo.ReaderInfoSource.SWIPER_IN));
    }

    /**
     * Callback reported from {@link ReaderDelegate}
     */
    @Override
    public void onReaderDetected(boolean wasSuccess, ReaderKind kind, ReaderFamily family) {

        // Detection callbacks are acted on only in STATE_MONITORING, so ones arriving before
        // startMonitoring or after a reader is already detected are dropped.
        if (STATE_MONITORING != readerState) {
            Logger.d("PPHSDKCreditCardReaders",
                    "not in the right state....about to quit. State = "
                            + readerState);
            return;
        }

        // A failed detection is still processed below. For a Syvivia the kind is recorded and the
        // FSM is told of a device anyway.
        if (!wasSuccess) {
            Logger.d("PPHSDKCreditCardReaders",
                    "got a device detected but its not a valid device");
        }

        CardReaderListener.ReaderTypes readerType = CardReaderListener.ReaderTypes.UnknownReader;

        switch (kind) {
            case SyviviaReader:
                /**
                 * Set the type of reader attached
                 */
                if (wasSuccess) {
                    this.readerKind = kind;
                    this.readerFamily = family;
                    readerType = CardReaderListener.ReaderTypes.MagneticCardReader;
                } else {
                    this.readerKind = kind;
                    this.readerFamily = family;
                }

                Logger.d("PPHSDKCreditCardReaders-FSM",
                        "Event:didDetectReaderDevice (SyviviaReader)");
                fsmLock.lock();
                try {
                    stateMachine.didDetectReaderDevice();
                    // readerState moves to STATE_DEVICE_DETECTED only if the FSM call did not
                    // throw, so card requests stay ignored after a failed transition.
                    readerState = STATE_DEVICE_DETECTED;
                } catch (Exception e) {
                    Logger.e(LOG_TAG,
                            "Exception thrown trying to tickle the FSM: "
                                    + e);
                } finally {
                    fsmLock.unlock();
                }

                break;
            case RoamPayReader:
                if (wasSuccess) {
                    Logger.d("PPHSDKCreditCardReaders",
                            "Looks like we are looking at a ROAM device");
                    // need to save what kind of reader we are
                    this.readerKind = kind;
                    readerFamily = family;

                    Logger.d("PPHSDKCreditCardReaders-FSM",
                            "Event:didDetectReaderDevice (RoamSwiper)");
                    fsmLock.lock();
                    try {
                        stateMachine.didDetectReaderDevice();
                        readerState = STATE_DEVICE_DETECTED;
                    } catch (Exception e) {
                        Logger.d(LOG_TAG,
                                "Exception thrown trying to tickle the FSM: "
                                        + e);
                    } finally {
                        fsmLock.unlock();
                    }

                } else {
                    // A failed Roam probe on the audio jack is treated as a Syvivia: Roam stops
                    // listening, the Syvivia is set up (raising the music volume), and readerKind
                    // becomes SyviviaReader.
                    Logger.d("PPHSDKCreditCardReaders",
                            "We have a device connected but its not a ROAM device");
                    /*
                     * We will consider this device to be a SYVIVIA reader
					 */
                    Logger.d("PPHSDKCreditCardReaders-FSM",
                            "Event:didDetectReaderDevice (RoamSwiper)");
                    if (null != roamSwiper)
                        roamSwiper.stopLookingForSwipe();
                    initSyviviaSwiper();
                    this.readerKind = ReaderDelegate.ReaderKind.SyviviaReader;
                    fsmLock.lock();
                    try {
                        stateMachine.didDetectReaderDevice();
                    } catch (Exception e) {
                        Logger.e(
                                LOG_TAG,
                                "Exception thrown trying to tickle the FSM: "
                                        + e);
                    } finally {
                        fsmLock.unlock();
                    }
                }
                break;
            case MiuraEMVReader:
                // wasSuccess is not checked for Miura; every Miura callback counts as a detection.
                this.readerKind = kind;
                readerFamily = family;
                Logger.d("PPHSDKCreditCardReaders-FSM",
                        "Event:didDetectReaderDevice (Miura Reader)");
                fsmLock.lock();
                try {
                    stateMachine.didDetectReaderDevice();
                    readerState = STATE_DEVICE_DETECTED;
                } catch (Exception e) {
                    Logger.e(LOG_TAG,
                            "Exception thrown trying to tickle the FSM: "
                                    + e);
                } finally {
                    fsmLock.unlock();
                }
                break;
        }
    }

    /**
     * Callback reported from {@link ReaderDelegate}
     */
    @Override
    public void onReaderDisconnected(ReaderKind rKind, ReaderFamily rFamily) {

        CardReaderStateMachine.ReaderState state = null;

        fsmLock.lock();
        try {
            state = stateMachine.getState();
        } catch (Exception e) {
            Logger.e(LOG_TAG, "Exception thrown trying to get State from FSM: "
                    + e);
        } finally {
            fsmLock.unlock();
        }

        ReaderKind kind = null;

        // If the stored readerKind differs from the reported one, the stored kind wins. After a
        // failed Roam probe readerKind is SyviviaReader, so a RoamPayReader disconnect is matched
        // against SYVIVIA_READER_CONNECTED.
        if (readerKind != rKind) {
            kind = readerKind;
        } else {
            kind = rKind;
        }

        // check to see if we are actually
        //tracking this specific device
        if (state == CardReaderStateMachine.ReaderStates.ROAM_READER_CONNECTED
                && kind == ReaderDelegate.ReaderKind.RoamPayReader
                || state == CardReaderStateMachine.ReaderStates.SYVIVIA_READER_CONNECTED
                && kind == ReaderDelegate.ReaderKind.SyviviaReader
                || state == CardReaderStateMachine.ReaderStates.MIURA_READER_CONNECTED
                && kind == ReaderDelegate.ReaderKind.MiuraEMVReader) {

            Logger.d("PPHSDKCreditCardReaders-FSM",
                    "Event:didDisconnectReaderDevice");

            fsmLock.lock();
            try {
                stateMachine.didDisconnectReaderDevice();
            } catch (Exception e) {
                Logger.e(LOG_TAG,
                        "Exception thrown trying to tickle the FSM: " + e);
            } finally {
                fsmLock.unlock();
            }
        } else if (readerKind != null
                && readerKind != ReaderKind.UnknownReader) {
            notifyReaderDisconnected();
        }

        // readerState always falls back to STATE_MONITORING here, even when reached from
        // stopMonitoring or an unplug, so a later onReaderDetected is accepted.
        readerState = STATE_MONITORING;
    }

    /**
     * Callback reported from {@link ReaderDelegate}
     */
    @Override
    public void onDecodeError(String error) {
        Logger.e(LOG_TAG, "Decode error? error = " + error);
        // The error text is only logged; listeners always receive the generic DecodingFailed.
        for (CardReaderListener2 l : listeners)
            l.onCardReadFailed(new PPError<CardReaderListener.CardErrors>(
                    CardReaderListener.CardErrors.DecodingFailed));
    }

    @Override
    public void notifyDecodingFailed() {
        for (CardReaderListener2 l : listeners)
            l.onCardReadFailed(new PPError<CardReaderListener.CardErrors>(
                    CardReaderListener.CardErrors.DecodingFailed));
    }

    /**
     * Callback reported from {@link ReaderDelegate}
     */
    @Override
    public void onCardSwiped(SecureCreditCard card) {
        // Only SwipedCreditCard instances are cached and passed to the FSM; any other card is just
        // logged.
        if (card instanceof SwipedCreditCard) {

            // Cache the swipedCard
            lastCard = card;

            /*
             * We have a card
			 */
            Logger.d("PPHSDKCreditCardReaders-FSM",
                    "Event:didCompleteCardSwipe");
            fsmLock.lock();
            try {
                stateMachine.didCompleteCardSwipe();
            } catch (Exception e) {
                Logger.e(LOG_TAG,
                        "Exception thrown trying to tickle the FSM: "
                                + e);
            } finally {
                fsmLock.unlock();
            }
        }
        Logger.d(LOG_TAG, "Hey look...we have a card swipe");
    }

    @Override
    public void onReaderEvent(PPError<CardReaderListener.CardReaderEvents> error) {
        for (CardReaderService.CardReaderListener2 l : listeners)
            l.onReaderEvent(error);
    }

    @Override
    public void onChipDataReceived(ChipCardRecord[] chipCardRecords) {
        for (CardReaderService.CardReaderListener2 l : listeners) {
            l.onChipDataReceived(chipCardRecords);
        }
    }

    @Override
    public void onReaderStatus(final ReaderDeviceInfo status) {

        reportReaderToServer(status);
    }

    /**
     * Reports the Reader status to the service, unless it was already
     * reported for the current merchant.
     *
     * @param status device status and mode
     */
    private void reportReaderToServer(final ReaderDeviceInfo status) {
        // Reports are sent at most once per merchant email and reader serial on this device,
        // because the check also records the pair.
        if (!isMerchantReaderRegistered(status)) {
            MerchantReaderService.getInstance().setMerchantReader(status,
                    new ResponseCallback<ReaderDeviceInfo>() {
                        @Override
                        public void onResponse(ReaderDeviceInfo stat) {
                            if (stat != null && isValid()) {
                                Logger.d(LOG_TAG, "Merchant Set Reader Status : " + stat.getStatus());
                            }
                        }
                    }
            );
        }
    }

    /**
     * Checks the shared preferences for an entry matching the current merchant
     * and this device. When there's no match, the entry is stored so the
     * registration can proceed; when there's a match, the request is to be ignored.
     *
     * @param status Device info to check against
     *
     * @return <code>true</code> if there's a match, <code>false</code> if not
     */
    private boolean isMerchantReaderRegistered(ReaderDeviceInfo status) {

        Logger.d(LOG_TAG, "isMerchantSetReaderAlreadyInvoked IN");

        SharedPreferences settings = NetworkState.getContext().getSharedPreferences(
                MERCHANT_SET_READER_PREFS, 0);
        // Null when the key has never been written, which the isEmpty check below treats like an
        // empty list.
        String existingInfo =
                settings.getString(PREF_MERCHANT_INFO_KEY, null);

        boolean toSetReader = true;

        String mInfo = NetworkState.getMerchant().getEmail() +
                INFO_SEPARATOR + status.getSerialNumber();

        Logger.d(LOG_TAG, "current merchant info : " + mInfo);

        if (!StringUtils.isEmpty(existingInfo)) {

            // Pattern.quote keeps the separator literal, since split takes a regular expression.
            // Matching ignores case, so emails differing only in case count as the same merchant.
            for (String merchantInfo : existingInfo.split(Pattern.quote(ENTRY_SEPARATOR))) {

                if (mInfo.equalsIgnoreCase(merchantInfo)) {

                    Logger.d(LOG_TAG, "merchant already exists within the shared pref.");

                    toSetReader = false;
                    break;
                }
            }
        }

        // The entry is written here, before setMerchantReader is called, so a later report for the
        // same merchant and serial is skipped whatever the server answered.
        if (toSetReader) {
            SharedPreferences.Editor editor = settings.edit();

            StringBuilder sbInfo = new StringBuilder();

            if (StringUtils.isNotEmpty(existingInfo))
                sbInfo.append(existingInfo).
                        append(ENTRY_SEPARATOR);

            sbInfo.append(mInfo);

            editor.putString(
                    PREF_MERCHANT_INFO_KEY,
                    sbInfo.toString());

            editor.commit();
            Logger.d(LOG_TAG, "updated shared pref string : " + sbInfo.toString());
            return false;
        } else {
            return true;
        }
    }

    /**
     * Sends a message to the Logger for posterity
     *
     * @param message information to be logged
     */
    protected void logFsmEvent(String message) {
        Logger.d("PPHSDKCreditCardReaders-FSM", message);
    }

    /**
     * Callback from the FSM indicating that the Roam Swiper should be removed
     */
    protected void onRoamReaderRemoved() {
        Logger.d("PPHSDKCreditCardReaders-FSM", "On Roam reader removed");

        uninitRoamSwiper(true);
    }

    /**
     * Callback from the FSM indicating that the Syvivia Swiper should be removed
     */
    protected void onSyviviaReaderRemoved() {
        Logger.d("PPHSDKCreditCardReaders-FSM",
                "On Syvivia reader removed");

        uninitSyviviaSwiper();
    }

    /**
     * A Reader was detected, send it back to the caller, if a listener was
     * registered
     */
    protected void notifyReaderDetected() {
        Logger.d("PPHSDKCreditCardReaders-FSM",
                "Announcing that a Reader was detected");
        /**
         * Different logic depending on CardReader or ChipAndPin reader
		 */
        for (CardReaderListener2 l : listeners)
            l.onReaderConnected(readerKind == ReaderKind.MiuraEMVReader ? CardReaderListener.ReaderTypes.ChipAndPinReader : CardReaderListener.ReaderTypes.MagneticCardReader);
    }

    /**
     * Notifies the listener that the reader was disconnected
     */
    protected void notifyReaderDisconnected() {
        Logger.d("PPHSDKCreditCardReaders-FSM",
                "Announcing that a Reader was disconnected");
        /**
         * Different logic depending on CardReader or ChipAndPin reader
		 */
        for (CardReaderListener2 l : listeners)
            l.onReaderRemoved(readerKind == ReaderKind.MiuraEMVReader ? CardReaderListener.ReaderTypes.ChipAndPinReader : CardReaderListener.ReaderTypes.MagneticCardReader);

        /**
         * Reset reader details
         */
        readerKind = ReaderKind.UnknownReader;
        // The kind is reset only after listeners were told, so they see the type of the reader
        // that left.
        readerFamily = ReaderFamily.UnknownReaderFamily;
    }

    /**
     * Tries to open a communication channel with the attached Syvivia swiper
     */
    protected void verifySyviviaConnection() {
        Logger.d("PPHSDKCreditCardReaders-FSM",
                "Trying to verify that a Syvivia was actually connected");
        // Requires syviviaSwiper, which is set only by initSyviviaSwiper after a failed Roam probe.
        syviviaSwiper.connect();
    }

    /**
     * A card swipe was received successfully Pass the results back to caller
     */
    protected void notifyCardSwipeSuccess() {
        Logger.d("PPHSDKCreditCardReaders-FSM",
                "Got a successful card swipe");
        for (CardReaderService.CardReaderListener2 l : listeners)
            l.onCardRead(lastCard);
    }

    /**
     * A card swipe was not received successfully. Pass details back to caller.
     */
    protected void notifyCardSwipeFailure() {
        Logger.d("PPHSDKCreditCardReaders-FSM",
                "Got a card swipe failure");
        for (CardReaderService.CardReaderListener2 l : listeners)
            l.onCardReadFailed(new PPError<CardReaderListener.CardErrors>(
                    CardReaderListener.CardErrors.DecodingFailed));
    }

    protected void notifyDeviceError() {
        Logger.d("PPHSDKCreditCardReaders-FSM",
                "Got some kind of a device error");
    }

    /**
     * Callback when the FSM determines that we should be listening or
     * waiting for a card swipe
     *
     * @param activeFlag {@link #SWIPE_NOT_WAITING} to stop waiting, any other value to start
     */
    protected void setWaitingForSwipe(int activeFlag) {
        // Any value other than SWIPE_NOT_WAITING starts waiting. SWIPE_WAITING and SWIPE_READY are
        // both 1, so either one works.
        if (activeFlag == SWIPE_NOT_WAITING) {
            Logger.d("PPHSDKCreditCardReaders-FSM",
                    "SDK tells us we're not waiting for a card swipe");
            this.waitingForSwipe = false;
            // Miura is used only when it exists and the connection is Bluetooth. Otherwise the
            // audio jack path is taken, and any other connection type reports onInvalidReaderPort.
            if (miuraReader == null
                    || (CardReaderListener.ReaderConnectionTypes.Bluetooth != this.connectionType)) {
                if (CardReaderListener.ReaderConnectionTypes.AudioJack == this.connectionType) {
                    // syviviaSwiper is set only after a Roam probe failed, so when present it takes
                    // precedence over roamSwiper.
                    if (null == syviviaSwiper) {
                        if(roamSwiper != null)
                            roamSwiper.stopLookingForSwipe();
                    } else {
                        syviviaSwiper.disconnect();
                    }
                } else {
                    Logger.d(LOG_TAG,
                            "Invalid port to listen for swipers. So we can not proceed with authorization.!!");
                    for (CardReaderService.CardReaderListener2 l : listeners)
                        l.onInvalidReaderPort();

                }
            } else {
                miuraReader.stopTransaction();
            }
        } else {
            Logger.d("PPHSDKCreditCardReaders-FSM",
                    "SDK tells us we're waiting for a card swipe");
            this.waitingForSwipe = true;
            if (miuraReader == null
                    || (CardReaderListener.ReaderConnectionTypes.Bluetooth != this.connectionType)) {
                if (CardReaderListener.ReaderConnectionTypes.AudioJack == this.connectionType) {
                    Logger.d(LOG_TAG,
                            "About to call listen for transaction on Audio Jack");
                    if (null == syviviaSwiper) {
                        if(roamSwiper != null) {
                            Logger.d(LOG_TAG,
                                    "Calling LookForSwipe on Roam Swiper");
                            roamSwiper.lookForSwipe();
                        }
                    } else {
                        Logger.d(LOG_TAG,
                                "Calling Connect on Syvivia Swiper");
                        syviviaSwiper.connect();
                    }
                } else {
                    Logger.d(LOG_TAG,
                            "Invalid port to listen for swipers. So we can not proceed with authorization.!!");
                    for (CardReaderService.CardReaderListener2 l : listeners)
                        l.onInvalidReaderPort();

                }
            } else {
                Logger.d(LOG_TAG, "Calling startTransaction on Miura Reader");
                miuraReader.startTransaction();
            }
        }
    }

    class HeadSetBroadcastReceiver extends BroadcastReceiver {

        /**
         * The owner is the outer instance that created this receiver.
         */
        private CreditCardReaders owner;

        public HeadSetBroadcastReceiver(CreditCardReaders ccr) {
            owner = ccr;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // Intents are ignored unless monitoring the audio jack. Any exception, including a
                // null action, is printed and swallowed, so the receiver never propagates one.
                if (CardReaderListener.ReaderConnectionTypes.AudioJack == connectionType
                        && intent.getAction().equals(
                        Intent.ACTION_HEADSET_PLUG)) {

                    int state = ((TelephonyManager) context
                            .getSystemService(Context.TELEPHONY_SERVICE))
                            .getCallState();
                    // A missing "state" extra counts as plugged and a missing "microphone" extra
                    // as no microphone.
                    int plugged = intent.getIntExtra("state", 1);
                    int hasMic = intent
                            .getIntExtra("microphone", 0);
                    // A headset with a microphone, plugged in while no call is off-hook, restarts
                    // Roam after 1000 ms. Handler(Callback) binds to the calling thread's Looper,
                    // which for this receiver is the main thread.
                    if (1 == plugged && 1 == hasMic
                            && TelephonyManager.CALL_STATE_OFFHOOK != state) {
                        // Restart the Roam swiper shortly after a headset with microphone is plugged in outside a call
                        Handler h = new Handler(new RoamRestartHandler());
                        h.sendEmptyMessageDelayed(0, 1000);
                    } else
                    if (0 == plugged) {
                        // need to stop listening.
                        Logger.d("PPHSDKCreditCardReaders-FSM",
                                "HeadSetBroadcastReceiver:HEADSET_UNPLUGGED");
                        // Unplugging tears down only when a Syvivia is the current reader; other
                        // kinds are left to their own disconnect callbacks.
                        if (readerKind == ReaderKind.SyviviaReader) {
                            uninitSyviviaSwiper();
                            uninitRoamSwiper(true);
                            owner.onReaderDisconnected(
                                    ReaderKind.SyviviaReader, ReaderDelegate.ReaderFamily.MagneticCardReader);
                        }
                    }
                } else if ((CardReaderListener.ReaderConnectionTypes.AudioJack == connectionType
                        && intent.getAction().equals(
                        AudioManager.ACTION_AUDIO_BECOMING_NOISY))) {
                    // Audio becoming noisy means output left the headset route; a Syvivia is torn
                    // down as on unplug.
                    if (readerKind == ReaderKind.SyviviaReader) {
                        uninitSyviviaSwiper();
                        uninitRoamSwiper(true);
                        owner.onReaderDisconnected(ReaderKind.SyviviaReader, ReaderDelegate.ReaderFamily.MagneticCardReader);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

    }

    private class RoamRestartHandler implements Handler.Callback {
        @Override
        public boolean handleMessage(Message message) {
            // initRoamSwiper replaces the instance and then it is re-enabled, since
            // uninitRoamSwiper leaves the swiper disabled.
            initRoamSwiper();
            if (null != roamSwiper)
                roamSwiper.setEnabled(true);
            return true;
        }
    }
}
