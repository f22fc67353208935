/*
 * Acts as the single hub between the reader layer and the app: CreditCardReaders,
 * MiuraSetupManager and MiuraReaderUpdater call in through the observer, flow-controller and
 * updater-listener methods, and those calls turn into posts to the listener lists or to a stored
 * handler. Connect and update each keep one handler slot; an intermediate status leaves the slot
 * filled and a completing status empties it before delivery. State found at setup, namely the
 * reader metadata, the outdated modules and the update status, is kept in fields and read by later
 * calls, so initiateSoftwareUpdate can only run once a connect has reached metaDataAvailable.
 */
package com.paypal.merchant.sdk.internal;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.paypal.merchant.sdk.CardReaderBatteryListener;
import com.paypal.merchant.sdk.CardReaderConnectionListener;
import com.paypal.merchant.sdk.CardReaderListener;
import com.paypal.merchant.sdk.CardReaderManager;
import com.paypal.merchant.sdk.PeripheralsListener;
import com.paypal.merchant.sdk.domain.ChipAndPinDecisionEvent;
import com.paypal.merchant.sdk.domain.ChipAndPinStatusUpdateHandler;
import com.paypal.merchant.sdk.domain.Currency;
import com.paypal.merchant.sdk.domain.DefaultResponseHandler;
import com.paypal.merchant.sdk.domain.EMVDeviceData;
import com.paypal.merchant.sdk.domain.PPError;
import com.paypal.merchant.sdk.domain.SecureCreditCard;
import com.paypal.merchant.sdk.internal.domain.ChipAndPinDecisionEventImpl;
import com.paypal.merchant.sdk.internal.ui.emv.EMVDeviceConnectActivity;
import com.paypal.merchant.sdk.internal.ui.emv.EMVDeviceUpdateActivity;
import com.paypal.merchant.sdk.internal.util.Logging;
import com.paypal.merchant.sdk.readers.chipnpin.MiuraMetaData;
import com.paypal.merchant.sdk.readers.chipnpin.MiuraReader;
import com.paypal.merchant.sdk.readers.chipnpin.MiuraReaderUpdater;
import com.paypal.merchant.sdk.readers.chipnpin.MiuraReaderUpdaterStates;
import com.paypal.merchant.sdk.readers.chipnpin.MiuraSetupManager;
import com.paypal.merchant.sdk.readers.chipnpin.MiuraSoftwareUpdateModule;
import com.paypal.merchant.sdk.readers.chipnpin.MiuraSupport.Bond;
import com.paypal.merchant.sdk.readers.chipnpin.MiuraSupport.PaymentApplication;
import com.paypal.merchant.sdk.readers.common.CreditCardReaders;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The card reader hub. It is the event dispatcher of CreditCardReaders and turns reader events
 * into CardReaderListener, CardReaderConnectionListener, CardReaderBatteryListener and keyboard
 * calls (and PayPalReader.Listener calls for the older PeripheralsManager). It connects and sets
 * up the chip and PIN reader through MiuraSetupManager, updates it through MiuraReaderUpdater,
 * and passes the transaction calls down to the reader. Listener and handler calls are made on the
 * main thread.
 */
public class CardReaderManagerImpl implements CardReaderManager, CreditCardReaderObserver, PayPalReader,
        MiuraSetupManager.InitializationFlowController, MiuraReaderUpdater.ReaderUpdaterListener {

    private static final String LOG_TAG = CardReaderManagerImpl.class.getSimpleName();

    /**
     * Created by the first getInstance call and kept from then on, so the constructor's
     * registration with CreditCardReaders happens once.
     */
    private static CardReaderManagerImpl sInstance;

    /**
     * Bound to the main looper; runOnMainThread posts through it whenever it is called from
     * another thread.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final CreditCardReaders mCreditCardReaders;

    /**
     * Copy-on-write lists give each dispatch loop a snapshot, so a listener may unregister itself
     * inside a callback without disturbing the loop that is calling it.
     */
    private final List<CardReaderListener> mCardReaderListeners = new CopyOnWriteArrayList<CardReaderListener>();
    private final List<CardReaderBatteryListener> mBatteryListeners = new CopyOnWriteArrayList<CardReaderBatteryListener>();
    private final List<CardReaderConnectionListener> mConnectionListeners = new CopyOnWriteArrayList<CardReaderConnectionListener>();
    private final List<PayPalReader.Listener> mPayPalReaderListeners = new CopyOnWriteArrayList<PayPalReader.Listener>();
    /**
     * Single slot read by the four keypad callbacks at the end; there is no list, so only one
     * keypad consumer hears key presses.
     */
    private CardReaderKeyboardListener mKeyboardListener;

    /**
     * Handler of the connect in progress. connectToDevice replaces it, and a completing status
     * clears it, so later statuses of the same connect are dropped.
     */
    private ChipAndPinStatusUpdateHandler<ChipAndPinStatusResponse, PPError<ChipAndPinConnectionStatus>> mConnectionHandler;
    /**
     * Handler of the update in progress; cleared by a completing status and by
     * cancelSoftwareUpdate.
     */
    private ChipAndPinStatusUpdateHandler<ChipAndPinStatusResponse, PPError<ChipAndPinSoftwareUpdateStatus>> mSoftwareUpdateHandler;
    private MiuraSetupManager mMiuraSetupManager;
    private MiuraReaderUpdater mMiuraReaderUpdater;
    /**
     * Set by metaDataAvailable during setup and replaced by onTerminalReadyForTransaction after an
     * update. It stays null until a first setup delivers data, and while it is null
     * initiateSoftwareUpdate fails straight away.
     */
    private MiuraMetaData mMiuraMetaData;
    /**
     * Modules setup found outdated, handed to the updater by initiateSoftwareUpdate; null once the
     * reader is reported ready.
     */
    private ArrayList<MiuraSoftwareUpdateModule> mSoftwareUpdateModules;
    /**
     * Only setupCompleted and onTerminalReadyForTransaction change this value; it keeps its last
     * value across disconnects.
     */
    private CardReaderSoftwareUpdateStatus mSoftwareUpdateStatus = CardReaderSoftwareUpdateStatus.NoUpdateRequired;

    private CardReaderManagerImpl() {
        mCreditCardReaders = CreditCardReaders.getInstance();
        // From here on, reader events arrive through the CreditCardReaderObserver methods of this
        // object.
        mCreditCardReaders.setCardReaderEventDispatcher(this);
    }

    /**
     * Callers that need more than CardReaderManager cast the result to CardReaderManagerImpl.
     */
    public static synchronized CardReaderManager getInstance() {
        // getInstance is synchronized, so two threads making the first call together still share
        // one instance and one dispatcher registration.
        if (null == sInstance) {
            sInstance = new CardReaderManagerImpl();
        }
        return sInstance;
    }

    private Bond getBond() {
        // Every Bond-backed method goes through here, each time with the context held by SDKCore.
        return Bond.getInstance(SDKCore.getContext());
    }

    private void runOnMainThread(Runnable runnable) {
        // On the main thread the runnable runs before this method returns, so callbacks happen
        // inside the caller's stack. From any other thread it is queued and runs later. Runnables
        // queued from one thread keep their order.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mMainHandler.post(runnable);
        }
    }

    private static <T> void addListener(List<T> listeners, T listener) {
        // Null and duplicate registrations are ignored, so a listener registered twice still hears
        // each event once and is gone after one unregister.
        if (null != listener && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * Maps an enum value to the constant of the same name in another enum, e.g. a
     * CardReaderListener type to its PeripheralsListener twin.
     */
    private static <E extends Enum<E>> E sameNamed(Enum<?> value, Class<E> type) {
        // Enum.valueOf throws IllegalArgumentException when the target enum has no constant of
        // that name, so both enums must keep matching names. For example,
        // CardReaderListener.ReaderTypes.NoReader becomes
        // PeripheralsListener.ReaderTypes.NoReader.
        return Enum.valueOf(type, value.name());
    }

    private static CardReaderListener.ReaderConnectionTypes connectionTypeOf(CardReaderListener.ReaderTypes readerType) {
        // Derived from the reader type alone: ChipAndPinReader is reported as Bluetooth,
        // MagneticCardReader as AudioJack, and NoReader or UnknownReader as UnknownConnectionType.
        switch (readerType) {
            case ChipAndPinReader:
                return CardReaderListener.ReaderConnectionTypes.Bluetooth;
            case MagneticCardReader:
                return CardReaderListener.ReaderConnectionTypes.AudioJack;
            default:
                return CardReaderListener.ReaderConnectionTypes.UnknownConnectionType;
        }
    }

    // ******* CardReaderManager *******//

    @Override
    public void registerCardReaderListener(CardReaderListener listener) {
        addListener(mCardReaderListeners, listener);
    }

    @Override
    public void unregisterCardReaderListener(CardReaderListener listener) {
        // Removing a listener that was never registered, or null, leaves the list unchanged.
        mCardReaderListeners.remove(listener);
    }

    @Override
    public void registerCardReaderBatteryListener(CardReaderBatteryListener listener) {
        addListener(mBatteryListeners, listener);
    }

    @Override
    public void unregisterCardReaderBatteryListener(CardReaderBatteryListener listener) {
        mBatteryListeners.remove(listener);
    }

    @Override
    public void registerCardReaderConnectionListener(CardReaderConnectionListener listener) {
        addListener(mConnectionListeners, listener);
    }

    @Override
    public void unregisterCardReaderConnectionListener(CardReaderConnectionListener listener) {
        mConnectionListeners.remove(listener);
    }

    @Override
    public CardReaderListener.ReaderConnectionTypes getActiveConnectedPort() {
        return mCreditCardReaders.getActiveConnectedPort();
    }

    @Override
    public CardReaderListener.ReaderTypes getActiveReaderType() {
        return mCreditCardReaders.getActiveReaderType();
    }

    @Override
    public void waitForAuthorization() {
        // Only forwards to CreditCardReaders; this class keeps no state about whether a wait is
        // active.
        mCreditCardReaders.waitForAuthorization();
    }

    @Override
    public void cancelWaitForAuthorization() {
        mCreditCardReaders.cancelWaitForAuthorization();
    }

    /**
     * Connects and sets up the chip and PIN reader. The handler hears ConnectionInProgress, then
     * ConnectedAndConfiguring, and completes with ConnectedAndReady, an update status or
     * Disconnected; a device not named as a reader completes with ErrorUnknownCardReader.
     */
    @Override
    public void connectToDevice(BluetoothDevice device, ChipAndPinStatusUpdateHandler<ChipAndPinStatusResponse, PPError<ChipAndPinConnectionStatus>> handler) {
        Logging.d(LOG_TAG, "connectToDevice " + device.getName());
        // Stored before the first report so that ConnectionInProgress reaches this handler. A
        // connect already running loses its handler here, and its later statuses go to the new
        // one.
        mConnectionHandler = handler;
        // Reported as not completed, so the handler hears onInitiated and onStatusUpdated and
        // stays attached for the statuses that follow.
        reportConnectionStatus(ChipAndPinConnectionStatus.ConnectionInProgress, false);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // A missing or switched-off Bluetooth adapter completes the call with
        // ErrorBluetoothNotActiveListeningPort before any setup object is made.
        if (null == adapter || !adapter.isEnabled()) {
            reportConnectionStatus(ChipAndPinConnectionStatus.ErrorBluetoothNotActiveListeningPort, true);
            return;
        }
        // Each connect gets a fresh setup manager, which reports back through the
        // InitializationFlowController methods of this object.
        mMiuraSetupManager = new MiuraSetupManager();
        mMiuraSetupManager.initialize(this, device, true);
    }

    private void reportConnectionStatus(final ChipAndPinConnectionStatus status, final boolean completed) {
        // The handler is copied to a local, and on completion the field is cleared before anything
        // is posted. A completed handler therefore gets nothing more, and a connectToDevice made
        // in the meantime keeps its own handler.
        final ChipAndPinStatusUpdateHandler<ChipAndPinStatusResponse, PPError<ChipAndPinConnectionStatus>> handler = mConnectionHandler;
        if (completed) {
            mConnectionHandler = null;
        }
        // With no handler, as when connectToBluetoothReader passes null, the status is dropped and
        // only the clearing above takes effect.
        if (null == handler) {
            return;
        }
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // Success statuses such as ConnectedAndReady also come wrapped as a PPError whose
                // code is the status; the response argument is always null.
                PPError<ChipAndPinConnectionStatus> error = new PPError<ChipAndPinConnectionStatus>(status);
                if (completed) {
                    handler.onCompleted(null, error);
                } else if (ChipAndPinConnectionStatus.ConnectionInProgress == status) {
                    handler.onInitiated(null, error);
                    handler.onStatusUpdated(null, error);
                } else {
                    handler.onStatusUpdated(null, error);
                }
            }
        });
    }

    /**
     * Runs the update on the connected chip and PIN reader with the modules found at setup. The
     * handler hears the progress and completes with UpdatedAndReady or a failure.
     */
    @Override
    public void initiateSoftwareUpdate(BluetoothDevice device, final ChipAndPinStatusUpdateHandler<ChipAndPinStatusResponse, PPError<ChipAndPinSoftwareUpdateStatus>> handler) {
        Logging.d(LOG_TAG, "initiateSoftwareUpdate " + device.getName());
        // Replaces any earlier update handler; each updater callback goes to whichever handler is
        // stored when it arrives.
        mSoftwareUpdateHandler = handler;
        // This and the failure report below both go through runOnMainThread, so on either thread
        // the handler hears onInitiated before any completion.
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                handler.onInitiated(null, new PPError<ChipAndPinSoftwareUpdateStatus>(ChipAndPinSoftwareUpdateStatus.SoftwareUpdateBegin));
            }
        });
        // Metadata exists only after a connect reached metaDataAvailable. Without it, the update
        // completes at once with SoftwareUpdateFailedReaderDisconnected, and the Bond listener is
        // never switched.
        if (null == mMiuraMetaData) {
            reportSoftwareUpdateStatus(ChipAndPinSoftwareUpdateStatus.SoftwareUpdateFailedReaderDisconnected, null, null, true);
            return;
        }
        // The updater is created once and reused by later updates, with this object as its
        // listener.
        if (null == mMiuraReaderUpdater) {
            mMiuraReaderUpdater = new MiuraReaderUpdater();
            mMiuraReaderUpdater.setReaderUpdaterListener(this);
        }
        // The updater takes the Bond's status events until the update ends.
        getBond().setTerminalStatusListener(mMiuraReaderUpdater);
        // Uses the metadata and modules stored by the last setup or failed confirmation check; the
        // modules are null when setup found the reader ready.
        mMiuraReaderUpdater.initialize(device, mMiuraMetaData, mSoftwareUpdateModules);
        // Progress and the outcome come back through the ReaderUpdaterListener methods below.
        mMiuraReaderUpdater.sendMessage(MiuraReaderUpdater.BEGIN_SOFTWARE_UPDATE);
    }

    /**
     * Starts the SDK's connect screen, which reports its outcome to the handler.
     */
    @Override
    public void connectToDevice(Activity activity, BluetoothDevice device, DefaultResponseHandler<BluetoothDevice, PPError<ChipAndPinConnectionStatus>> handler) {
        // The response listener is set with a static call on the screen class before the screen
        // starts, so a second call made before the first screen reports replaces the first
        // handler.
        EMVDeviceConnectActivity.setResponseListener(handler);
        startScreenForDevice(activity, EMVDeviceConnectActivity.class, device);
    }

    /**
     * Starts the SDK screen from the app's activity, with the Bluetooth device in its intent.
     */
    private static void startScreenForDevice(Activity activity, Class<? extends Activity> screen, BluetoothDevice device) {
        Intent intent = new Intent(activity, screen);
        // BluetoothDevice is Parcelable, which lets it travel in the intent extras to the started
        // screen.
        intent.putExtra("INTENT_STRING_BLUETOOTH_DEVICE", device);
        activity.startActivity(intent);
    }

    /**
     * Starts the SDK's software update screen, which reports its outcome to the handler.
     */
    @Override
    public void initiateSoftwareUpdate(Activity activity, BluetoothDevice device, DefaultResponseHandler<Boolean, PPError<ChipAndPinSoftwareUpdateStatus>> handler) {
        // Same pattern as the connect screen: the listener is set first, then the update screen is
        // started with the device.
        EMVDeviceUpdateActivity.setResponseListener(handler);
        startScreenForDevice(activity, EMVDeviceUpdateActivity.class, device);
    }

    /**
     * The running update is stopped; its handler hears nothing more.
     */
    @Override
    public void cancelSoftwareUpdate() {
        // Does nothing unless an updater exists and reports an install in progress.
        if (null != mMiuraReaderUpdater && mMiuraReaderUpdater.isInstallInProgress()) {
            // Clearing the handler before the cancel message makes reportSoftwareUpdateStatus drop
            // whatever the updater sends after it.
            mSoftwareUpdateHandler = null;
            mMiuraReaderUpdater.sendMessage(MiuraReaderUpdater.CANCEL_SOFTWARE_UPDATE);
        }
    }

    private void reportSoftwareUpdateStatus(final ChipAndPinSoftwareUpdateStatus status, final String detailCode, final String detail, final boolean completed) {
        // Same local-copy-then-clear pattern as reportConnectionStatus, so each update handler
        // receives at most one onCompleted.
        final ChipAndPinStatusUpdateHandler<ChipAndPinStatusResponse, PPError<ChipAndPinSoftwareUpdateStatus>> handler = mSoftwareUpdateHandler;
        if (completed) {
            mSoftwareUpdateHandler = null;
            // The reader takes the Bond's status events back.
            if (null != mMiuraMetaData) {
                // Pairs with setTerminalStatusListener in initiateSoftwareUpdate and runs on every
                // completing status, failures included, whenever metadata is known. On success it
                // uses the metadata just stored by onTerminalReadyForTransaction.
                MiuraReader.getInstance().activateForHardwareEvents(mMiuraMetaData);
            }
        }
        // The hand-back above happens even when cancelSoftwareUpdate has already cleared the
        // handler.
        if (null == handler) {
            return;
        }
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // detailCode and detail carry the step data as text, or null when a status has
                // none.
                PPError<ChipAndPinSoftwareUpdateStatus> error = new PPError<ChipAndPinSoftwareUpdateStatus>(status, detailCode, detail);
                if (completed) {
                    handler.onCompleted(null, error);
                } else {
                    handler.onStatusUpdated(null, error);
                }
            }
        });
    }

    @Override
    public void getBatteryLevel() {
        mCreditCardReaders.getBatteryLevel();
    }

    @Override
    public void providePaymentDecision(ChipAndPinDecisionEvent decision) {
        // The cast requires one of the events handed to onSelectPaymentDecision; any other
        // ChipAndPinDecisionEvent implementation throws ClassCastException here.
        getBond().selectPaymentApplication(((ChipAndPinDecisionEventImpl) decision).getPaymentApplication());
    }

    // ******* Reader state and transaction calls *******//

    public List<CardReader> getAvailableReaders() {
        return mCreditCardReaders.getAvaliableCardReaders();
    }

    public boolean isCardInsertedInMiuraReader() {
        return mCreditCardReaders.isCardInserted();
    }

    public boolean isMiuraReaderConnected() {
        // Asks the Bond directly, whichever reader CreditCardReaders has active.
        return getBond().isTerminalConnected();
    }

    /**
     * The chip and PIN reader's data while it is the active reader, otherwise null.
     */
    public EMVDeviceData getEMVDeviceData() {
        // The metadata stays stored when another reader becomes active; it is only hidden here.
        return mCreditCardReaders.isMiuraReaderActive() ? mMiuraMetaData : null;
    }

    public boolean doesTheReaderHaveADisplay() {
        // The cast holds because the only non-null value getEMVDeviceData returns is
        // mMiuraMetaData. Each link is null-checked, so missing metadata, missing capabilities or
        // no display all give false.
        MiuraMetaData metaData = (MiuraMetaData) getEMVDeviceData();
        return null != metaData && null != metaData.getReaderCapabilities()
                && null != metaData.getReaderCapabilities().getDisplayInformation();
    }

    public CardReaderSoftwareUpdateStatus getCardReaderSoftwareUpdateStatus() {
        // Gives the stored value even when the chip and PIN reader is not active, unlike
        // isMandatoryUpdateRequired.
        return mSoftwareUpdateStatus;
    }

    public boolean isMandatoryUpdateRequired() {
        // True only while the chip and PIN reader is active and the last setup asked for a
        // mandatory update.
        return mCreditCardReaders.isMiuraReaderActive()
                && CardReaderSoftwareUpdateStatus.MandatoryUpdateRequired == mSoftwareUpdateStatus;
    }

    public void emitTerminalUpdateRequiredEvent() {
        // The false flag tells connection listeners the update is mandatory; the stored update
        // status is not changed.
        notifyNeedsSoftwareUpdate(false);
    }

    public void initiateEmvSaleTransaction(long amount, Currency currency, boolean isContactLessTransaction) {
        // Sale and refund make the same Bond call and differ only in the TransactionType passed.
        getBond().initiateEmvTransaction(amount, currency, Bond.TransactionType.SALE_TRANSACTION, isContactLessTransaction);
    }

    public void initiateEmvRefundTransaction(long amount, Currency currency, boolean isContactLessTransaction) {
        getBond().initiateEmvTransaction(amount, currency, Bond.TransactionType.REFUND_TRANSACTION, isContactLessTransaction);
    }

    public void provideAuthorizationCodeToTerminal(byte[] authorizationCode) {
        getBond().onlineAuthorisationResponseReceived(authorizationCode);
    }

    public void setTransactionFinalize() {
        getBond().onTransactionFinalize();
    }

    public void stopTransaction() {
        // Goes through CreditCardReaders rather than the Bond, unlike the other transaction calls
        // here.
        mCreditCardReaders.stopTransaction();
    }

    public void listenForTipEntry(boolean isAmountBasedTipping) {
        getBond().listenForNumericTipData(isAmountBasedTipping);
    }

    public void displayTextOnTerminal(String text, boolean shouldDisplaySystemIcons) {
        getBond().displayTextOnTerminalScreen(text, shouldDisplaySystemIcons);
    }

    public void displayImageOnTerminal(String imageName) {
        getBond().displayImageOnTerminalScreen(imageName);
    }

    public void displayMediaOnTerminal(String text, String imageName, DisplayMediaCoOrdinates coOrdinates) {
        // Both text and image positions are read from coOrdinates, so it must not be null.
        getBond().displayMediaOnTerminalScreen(text, imageName, coOrdinates.getTextPositionX(), coOrdinates.getTextPositionY(),
                coOrdinates.getImagePositionX(), coOrdinates.getImagePositionY());
    }

    /**
     * One keyboard listener at a time; a new one replaces the last.
     */
    public void registerKeyboardListener(CardReaderKeyboardListener listener) {
        // Replaces any earlier keyboard listener without notice; only the keypad callbacks read
        // this field.
        mKeyboardListener = listener;
    }

    public void unregisterKeyboardListener() {
        mKeyboardListener = null;
    }

    // ******* MiuraSetupManager.InitializationFlowController *******//

    @Override
    public void deviceConnected(CardReaderListener.ReaderTypes readerType) {
        boolean isReader = CardReaderListener.ReaderTypes.ChipAndPinReader == readerType;
        // A ChipAndPinReader moves on to ConnectedAndConfiguring and keeps the handler. Any other
        // type completes the connect with ErrorUnknownCardReader and clears it.
        reportConnectionStatus(isReader ? ChipAndPinConnectionStatus.ConnectedAndConfiguring : ChipAndPinConnectionStatus.ErrorUnknownCardReader, !isReader);
    }

    @Override
    public void metaDataAvailable(MiuraMetaData miuraMetaData) {
        // Stored before the reader is set up, so initiateSoftwareUpdate and getEMVDeviceData can
        // use it even when setup ends with an update required.
        mMiuraMetaData = miuraMetaData;
        mCreditCardReaders.initializeMiuraReader(miuraMetaData);
        // The reader is reported to the server against the merchant signed in.
        if (null != SDKCore.getActiveMerchant()) {
            // With no merchant signed in, the reader is still initialised but this report is
            // skipped.
            mCreditCardReaders.merchantSetReader(miuraMetaData);
        }
    }

    @Override
    public void batteryLevelReceived(CardReaderBatteryListener.CardReaderBatteryEvents event, int batteryLevel) {
        // The level is sent as the event's detail in text form, for example 80 becomes "80", and
        // reaches battery listeners through the normal battery dispatch.
        didReceiveBatteryEvent(new PPError<CardReaderBatteryListener.CardReaderBatteryEvents>(event, String.valueOf(batteryLevel)));
    }

    @Override
    public void setupCompleted(MiuraSetupManager.InitializationStates state, ArrayList<MiuraSoftwareUpdateModule> modules) {
        Logging.d(LOG_TAG, "setupCompleted " + state);
        switch (state) {
            case Disconnected:
                // A disconnect during setup completes the connect but leaves the stored modules
                // and update status as they were.
                reportConnectionStatus(ChipAndPinConnectionStatus.Disconnected, true);
                break;
            case ConnectedButUpdatesRequired:
                // Kept for a later initiateSoftwareUpdate, which passes them to the updater.
                mSoftwareUpdateModules = modules;
                mSoftwareUpdateStatus = CardReaderSoftwareUpdateStatus.MandatoryUpdateRequired;
                MiuraReader.getInstance().setUpdateRequired();
                // Connection listeners and then the handler are told, both through
                // runOnMainThread, so listeners hear about the update before the connect
                // completes.
                notifyNeedsSoftwareUpdate(false);
                reportConnectionStatus(ChipAndPinConnectionStatus.ErrorSoftwareUpdateRequired, true);
                break;
            case ConnectedButUpdatesRecommended:
                mSoftwareUpdateModules = modules;
                mSoftwareUpdateStatus = CardReaderSoftwareUpdateStatus.OptionalUpdateAvailable;
                // The true flag marks the update as optional; the connect still completes, here
                // with ErrorSoftwareUpdateRecommended.
                notifyNeedsSoftwareUpdate(true);
                reportConnectionStatus(ChipAndPinConnectionStatus.ErrorSoftwareUpdateRecommended, true);
                break;
            case ConnectedAndReady:
                // Clearing the modules and the status undoes any earlier update-required result
                // for this reader.
                mSoftwareUpdateModules = null;
                mSoftwareUpdateStatus = CardReaderSoftwareUpdateStatus.NoUpdateRequired;
                MiuraReader.getInstance().resetUpdateRequired();
                reportConnectionStatus(ChipAndPinConnectionStatus.ConnectedAndReady, true);
                break;
            default:
                // Connected only marks the metadata as sent; the final state follows or came first.
                break;
        }
    }

    private void notifyNeedsSoftwareUpdate(final boolean isUpdateOptional) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // The loop walks a snapshot of the copy-on-write list taken when it starts.
                for (CardReaderConnectionListener listener : mConnectionListeners) {
                    listener.onConnectedReaderNeedsSoftwareUpdate(isUpdateOptional);
                }
            }
        });
    }

    // ******* MiuraReaderUpdater.ReaderUpdaterListener *******//

    @Override
    public void onDownloadFileBegin(int fileNo, int totalFiles) {
        // For example, the second of five files gives detailCode "2" and detail "5".
        reportSoftwareUpdateStatus(ChipAndPinSoftwareUpdateStatus.DownloadInProgress, String.valueOf(fileNo), String.valueOf(totalFiles), false);
    }

    @Override
    public void onDownloadProgress(int totalBytesDownloadedSoFar, long totalFileBytes) {
        // For example, 512 of 2048 bytes gives detailCode "512" and detail "2048".
        reportSoftwareUpdateStatus(ChipAndPinSoftwareUpdateStatus.ProgressOfCurrentFileDownload, String.valueOf(totalBytesDownloadedSoFar), String.valueOf(totalFileBytes), false);
    }

    @Override
    public void onDownloadCompleted() {
        reportSoftwareUpdateStatus(ChipAndPinSoftwareUpdateStatus.EndDownloadingFile, null, null, false);
    }

    @Override
    public void onDownloadFailed(int fileNo, int totalFiles, String filename) {
        // A failed download ends the update, with the filename as the detail code and the text
        // "Download failed" as the detail.
        reportSoftwareUpdateStatus(ChipAndPinSoftwareUpdateStatus.SoftwareUpdateFailedWithCause, filename, "Download failed", true);
    }

    @Override
    public void onUpgradeProcessBegin(String modulesToUpdate, int totalSteps) {
        // Sent as a status update with the module names and step count. This is separate from the
        // onInitiated call that initiateSoftwareUpdate makes with the same status.
        reportSoftwareUpdateStatus(ChipAndPinSoftwareUpdateStatus.SoftwareUpdateBegin, modulesToUpdate, String.valueOf(totalSteps), false);
    }

    @Override
    public void onInstallModuleBegin(int step, int totalSteps) {
        reportSoftwareUpdateStatus(ChipAndPinSoftwareUpdateStatus.InstallOfNewModuleBegin, String.valueOf(step), String.valueOf(totalSteps), false);
    }

    @Override
    public void onInstallProgress(int progress, int totalSize) {
        reportSoftwareUpdateStatus(ChipAndPinSoftwareUpdateStatus.InstallInProgress, String.valueOf(progress), String.valueOf(totalSize), false);
    }

    @Override
    public void onInstallCompleted(String moduleName) {
        reportSoftwareUpdateStatus(ChipAndPinSoftwareUpdateStatus.InstallOfCurrentStepComplete, moduleName, null, false);
    }

    @Override
    public void onInstallFailed(boolean needToReset, String filename) {
        // A null or empty filename means no cause is known, so the update completes with
        // SoftwareUpdateFailedUnknownError; otherwise the filename becomes the detail code.
        if (null == filename || filename.length() == 0) {
            reportSoftwareUpdateStatus(ChipAndPinSoftwareUpdateStatus.SoftwareUpdateFailedUnknownError, null, null, true);
        } else {
            reportSoftwareUpdateStatus(ChipAndPinSoftwareUpdateStatus.SoftwareUpdateFailedWithCause, filename, null, true);
        }
    }

    @Override
    public void onRestartingTerminal(boolean rebootIssued) {
        reportSoftwareUpdateStatus(ChipAndPinSoftwareUpdateStatus.RestartingTerminal, null, null, false);
    }

    @Override
    public void onFetchingNewKeys() {
        reportSoftwareUpdateStatus(ChipAndPinSoftwareUpdateStatus.FetchingTerminalKeys, null, null, false);
    }

    @Override
    public void onPreparingKeyInjection() {
        reportSoftwareUpdateStatus(ChipAndPinSoftwareUpdateStatus.KeyInjectionInProgress, null, null, false);
    }

    @Override
    public void onKeyInjectionSuccessful() {
        // Nothing goes to the handler here; the update's end comes from
        // onTerminalReadyForTransaction or a failure callback.
        Logging.d(LOG_TAG, "onKeyInjectionSuccessful");
    }

    @Override
    public void onKeyInjectionFailed() {
        reportSoftwareUpdateStatus(ChipAndPinSoftwareUpdateStatus.KeyInjectionFailedUnknownError, null, null, true);
    }

    @Override
    public void onSuccessfulUpdateConfirmationCheckFailed(ArrayList<MiuraSoftwareUpdateModule> updateModules) {
        // The modules the check still found outdated replace the stored list, so a later
        // initiateSoftwareUpdate works on them.
        mSoftwareUpdateModules = updateModules;
        reportSoftwareUpdateStatus(ChipAndPinSoftwareUpdateStatus.SoftwareUpdateFailedUnknownError, null, null, true);
    }

    @Override
    public void onTerminalReadyForTransaction(MiuraMetaData miuraMetaData) {
        // New metadata, cleared modules and NoUpdateRequired are all set before the completion
        // report, so reportSoftwareUpdateStatus hands the new metadata back to the reader.
        mMiuraMetaData = miuraMetaData;
        mSoftwareUpdateModules = null;
        mSoftwareUpdateStatus = CardReaderSoftwareUpdateStatus.NoUpdateRequired;
        MiuraReader.getInstance().resetUpdateRequired();
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                for (CardReaderConnectionListener listener : mConnectionListeners) {
                    listener.onConnectedReaderSoftwareUpdateComplete();
                }
            }
        });
        // Posted after the listener loop above, so connection listeners hear
        // onConnectedReaderSoftwareUpdateComplete before the handler gets UpdatedAndReady.
        reportSoftwareUpdateStatus(ChipAndPinSoftwareUpdateStatus.UpdatedAndReady, null, null, true);
    }

    /**
     * The updater's own states stand for the restart and key steps it reports no callback for.
     */
    @Override
    public void onStatusChanged(MiuraReaderUpdaterStates state) {
        switch (state) {
            case eUpdateStateRestartingTerminal:
                onRestartingTerminal(true);
                break;
            case eUpdateStateFetchingEncryptionKeys:
                onFetchingNewKeys();
                break;
            case eUpdateStateInjectingEncryptionKeys:
                onPreparingKeyInjection();
                break;
            // Any other updater state leads to no report.
            default:
                break;
        }
    }

    @Override
    public void onLowBatteryLevel(int batteryLevel) {
        // The battery level goes in the detail as text, and the update completes with
        // SoftwareUpdateFailedLowBattery.
        reportSoftwareUpdateStatus(ChipAndPinSoftwareUpdateStatus.SoftwareUpdateFailedLowBattery, null, String.valueOf(batteryLevel), true);
    }

    // ******* CreditCardReaderObserver: events from CreditCardReaders *******//

    @Override
    public void didStartReaderDetection(final CardReaderListener.ReaderConnectionTypes connectionType) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                for (PayPalReader.Listener listener : mPayPalReaderListeners) {
                    // Only PayPalReader listeners hear that detection started, with the connection
                    // type converted by name.
                    listener.didStartReaderDetection(sameNamed(connectionType, PeripheralsListener.ReaderConnectionTypes.class));
                }
            }
        });
    }

    @Override
    public void didDetectReaderDevice(final CardReaderListener.ReaderTypes readerType) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                for (CardReaderConnectionListener listener : mConnectionListeners) {
                    // CardReaderConnectionListeners get a connection type derived by
                    // connectionTypeOf, because this event carries only the reader type.
                    listener.onPaymentReaderConnected(readerType, connectionTypeOf(readerType));
                }
                for (PayPalReader.Listener listener : mPayPalReaderListeners) {
                    listener.didDetectReaderDevice(sameNamed(readerType, PeripheralsListener.ReaderTypes.class));
                }
            }
        });
    }

    @Override
    public void didDetectChangedReaderDeviceStatus(com.paypal.merchant.sdk.domain.Constants.ReaderConnectionStatus status) {
        // Status changes are only logged and reach no listener.
        Logging.d(LOG_TAG, "didDetectChangedReaderDeviceStatus " + status);
    }

    @Override
    public void didDisconnectReaderDevice(final CardReaderListener.ReaderTypes readerType) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                for (CardReaderConnectionListener listener : mConnectionListeners) {
                    // Connection listeners hear the disconnect before PayPalReader listeners, both
                    // in the same runnable.
                    listener.onPaymentReaderDisconnected(readerType);
                }
                for (PayPalReader.Listener listener : mPayPalReaderListeners) {
                    listener.didDisconnectReaderDevice(sameNamed(readerType, PeripheralsListener.ReaderTypes.class));
                }
            }
        });
    }

    @Override
    public void didDetectCardSwipeAttempt() {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                for (PayPalReader.Listener listener : mPayPalReaderListeners) {
                    // A swipe attempt reaches only PayPalReader listeners; CardReaderListener has
                    // no callback for it.
                    listener.didDetectCardSwipeAttempt();
                }
            }
        });
    }

    @Override
    public void didCompleteCardSwipe(final SecureCreditCard creditCard) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // CardReaderListeners get the card first, then PayPalReader listeners, and all of
                // them get the same card object.
                for (CardReaderListener listener : mCardReaderListeners) {
                    listener.onCardReadSuccess(creditCard);
                }
                for (PayPalReader.Listener listener : mPayPalReaderListeners) {
                    listener.didCompleteCardSwipe(creditCard);
                }
            }
        });
    }

    @Override
    public void didFailCardSwipe(final PPError<CardReaderListener.CardErrors> cardError) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                for (CardReaderListener listener : mCardReaderListeners) {
                    listener.onCardReadFailed(cardError);
                }
                for (PayPalReader.Listener listener : mPayPalReaderListeners) {
                    // Rebuilt as a PeripheralsListener error with the same code name, detail code
                    // and message.
                    listener.didFailCardSwipe(new PPError<PeripheralsListener.CardErrors>(
                            sameNamed(cardError.getErrorCode(), PeripheralsListener.CardErrors.class),
                            cardError.getDetailErrorCode(), cardError.getDetailedMessage()));
                }
            }
        });
    }

    @Override
    public void didDetectUpgradeableReader(final boolean ableToUpgrade) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                for (PayPalReader.Listener listener : mPayPalReaderListeners) {
                    listener.didDetectUpgradeableReader(ableToUpgrade);
                }
            }
        });
    }

    @Override
    public void didCompleteUpgradePreparations() {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                for (PayPalReader.Listener listener : mPayPalReaderListeners) {
                    listener.didCompleteUpgradePreparations();
                }
            }
        });
    }

    @Override
    public void didReceiveReaderUpgradeStatusWithMessage() {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                for (PayPalReader.Listener listener : mPayPalReaderListeners) {
                    listener.didReceiveReaderUpgradeStatusWithMessage();
                }
            }
        });
    }

    @Override
    public void didReceiveChipAndPinEvent(final PPError<CardReaderListener.CardReaderEvents> event) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                for (CardReaderListener listener : mCardReaderListeners) {
                    listener.onCardReaderEvent(event);
                }
                for (PayPalReader.Listener listener : mPayPalReaderListeners) {
                    // PayPalReader listeners get only the event type converted by name, not the
                    // rest of the PPError.
                    listener.didReceiveChipAndPinEvent(sameNamed(event.getErrorCode(), PeripheralsListener.PeripheralEvents.class));
                }
            }
        });
    }

    @Override
    public void didReceiveBatteryEvent(final PPError<CardReaderBatteryListener.CardReaderBatteryEvents> batteryEvent) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                for (CardReaderBatteryListener listener : mBatteryListeners) {
                    listener.onBatteryEvent(batteryEvent);
                }
            }
        });
    }

    @Override
    public void didReceiveDecisionRequest(PaymentApplication[] paymentApplications) {
        // Each PaymentApplication is wrapped so that providePaymentDecision can unwrap it later.
        // The list is built on the calling thread, and every listener receives the same list.
        final List<ChipAndPinDecisionEvent> decisions = new ArrayList<ChipAndPinDecisionEvent>();
        for (PaymentApplication application : paymentApplications) {
            decisions.add(new ChipAndPinDecisionEventImpl(application));
        }
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                for (CardReaderListener listener : mCardReaderListeners) {
                    listener.onSelectPaymentDecision(decisions);
                }
            }
        });
    }

    @Override
    public void didDetectMultipleReaders(final List<CardReaderListener.ReaderTypes> readerTypes) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                for (CardReaderConnectionListener listener : mConnectionListeners) {
                    listener.onMultipleCardReadersConnected(readerTypes);
                }
            }
        });
    }

    @Override
    public void didActiveReaderChanged(final CardReaderListener.ReaderTypes readerType) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                for (CardReaderConnectionListener listener : mConnectionListeners) {
                    listener.onActiveReaderChanged(readerType);
                }
            }
        });
    }

    @Override
    public void onIdleResponseReceived() {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                for (CardReaderListener listener : mCardReaderListeners) {
                    listener.onIdleResponseReceived();
                }
            }
        });
    }

    @Override
    public void onConfirmPressed() {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // Read once into a local so that an unregisterKeyboardListener between the check
                // and the call cannot turn it null.
                CardReaderKeyboardListener listener = mKeyboardListener;
                if (null != listener) {
                    listener.onConfirmPressed();
                }
            }
        });
    }

    @Override
    public void onCancelPressed() {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                CardReaderKeyboardListener listener = mKeyboardListener;
                if (null != listener) {
                    listener.onCancelPressed();
                }
            }
        });
    }

    @Override
    public void onNumericDataReceived(final String numericData) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                CardReaderKeyboardListener listener = mKeyboardListener;
                if (null != listener) {
                    listener.onNumericDataReceived(numericData);
                }
            }
        });
    }

    @Override
    public void onBackArrowPressed() {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                CardReaderKeyboardListener listener = mKeyboardListener;
                if (null != listener) {
                    listener.onBackArrowPressed();
                }
            }
        });
    }

    // ******* PayPalReader: the older PeripheralsManager works through this hub *******//

    @Override
    public void registerCardReaderObserver(PayPalReader.Listener observer) {
        // Same null and duplicate rules as the other listener lists.
        addListener(mPayPalReaderListeners, observer);
    }

    @Override
    public void unregisterCardReaderObserver(PayPalReader.Listener observer) {
        mPayPalReaderListeners.remove(observer);
    }

    @Override
    public ArrayList<PeripheralsListener.ReaderTypes> availableReaders() {
        // Builds a new list on each call by converting every available reader to its same-named
        // PeripheralsListener type; no readers gives an empty list.
        ArrayList<PeripheralsListener.ReaderTypes> readerTypes = new ArrayList<PeripheralsListener.ReaderTypes>();
        for (CardReader reader : getAvailableReaders()) {
            readerTypes.add(sameNamed(reader.getReaderType(), PeripheralsListener.ReaderTypes.class));
        }
        return readerTypes;
    }

    @Override
    public void connectToBluetoothReader(BluetoothDevice device) {
        // Uses the status-reporting connect with a null handler, so every connection status is
        // dropped and the connect runs only for its setup effects.
        connectToDevice(device, null);
    }
}
