/*
 * Adapts a Bluetooth chip-and-PIN reader, driven through the Bond layer, to the SDK's card reader
 * interfaces. A lazily created singleton registers two inner listeners with Bond and turns their
 * terminal and transaction callbacks into events on whichever CardReaderObserver is current. Card
 * data from swipes, insertions and contactless taps is hex-encoded and wrapped into JSON with the
 * reader serial, batch, a local timestamp and PIN and signature flags, then handed to the observer
 * as a PPCreditCard. Shared instance state is written by the listener callbacks and by calls from
 * the app, so the order of callbacks within a transaction decides what ends up in the card data.
 * This state covers PIN presence, swipe-fallback permission, the update-required gate and the
 * battery prompt flags. A static timer polls battery level every five minutes, from
 * activateForHardwareEvents until deActivateForHardwareEvents or a lost connection.
 */
package com.paypal.merchant.sdk.readers.chipnpin;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Bundle;

import com.paypal.merchant.sdk.CardReaderBatteryListener;
import com.paypal.merchant.sdk.CardReaderListener;
import com.paypal.merchant.sdk.domain.CardIssuer;
import com.paypal.merchant.sdk.domain.DefaultResponseHandler;
import com.paypal.merchant.sdk.domain.PPError;
import com.paypal.merchant.sdk.domain.SecureCreditCard;
import com.paypal.merchant.sdk.internal.CardReaderObserver;
import com.paypal.merchant.sdk.internal.CardReaderObserverAdapter;
import com.paypal.merchant.sdk.internal.PPCreditCard;
import com.paypal.merchant.sdk.internal.SDKCore;
import com.paypal.merchant.sdk.internal.domain.CardReaderInfo;
import com.paypal.merchant.sdk.internal.util.Logging;
import com.paypal.merchant.sdk.internal.util.StringUtil;
import com.paypal.merchant.sdk.readers.chipnpin.MiuraSupport.Bond;
import com.paypal.merchant.sdk.readers.chipnpin.MiuraSupport.ContactlessTapErrors;
import com.paypal.merchant.sdk.readers.chipnpin.MiuraSupport.DeviceCapability;
import com.paypal.merchant.sdk.readers.chipnpin.MiuraSupport.EMVConfigFile;
import com.paypal.merchant.sdk.readers.chipnpin.MiuraSupport.OnlineAuthorizationContext;
import com.paypal.merchant.sdk.readers.chipnpin.MiuraSupport.PaymentApplication;
import com.paypal.merchant.sdk.readers.chipnpin.MiuraSupport.TerminalKey;
import com.paypal.merchant.sdk.readers.chipnpin.MiuraSupport.listeners.TerminalStatusListener;
import com.paypal.merchant.sdk.readers.chipnpin.MiuraSupport.listeners.TransactionStatusListener;
import com.paypal.merchant.sdk.readers.common.AudioJackCardReaderInterface;
import com.paypal.merchant.sdk.readers.common.BluetoothCardReaderInterface;
import com.paypal.merchant.sdk.readers.common.CardReaderInterface;
import com.paypal.merchant.sdk.readers.common.CreditCardReaders;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONObject;

/**
 * Class to interact with the Miura card readers.
 */
@SuppressLint("NewApi")
public class MiuraReader implements BluetoothCardReaderInterface {

    /**
     * Offset, in hex characters, into the hex-encoded EMV data where getChipPinCardBrand expects
     * the one-byte brand length field; 20 hex characters skip the first 10 bytes.
     */
    public static final int CHIP_PIN_CARD_DATA_START_POSITION = 20;
    /**
     * Width in hex characters of the brand length field: two characters encode one byte, e.g. "0a"
     * reads as 10 bytes.
     */
    public static final int CARD_NAME_HEX_LENGTH = 2;
    /**
     * Radix passed to Integer.parseInt when reading the brand length field.
     */
    public static final int HEX_BASE = 16;
    /**
     * Each byte of brand text takes two hex characters, so the parsed byte count is doubled to get
     * a substring length.
     */
    public static final int HEX_DECIMALS_IN_ASCII_CHARS = 2;

    /**
     * The logging utility TAG.
     */
    private static final String LOG_TAG = MiuraReader.class.getSimpleName();
    /**
     * Substring looked for in paired device names by the constructor; a name containing it is
     * treated as a likely reader.
     */
    private static final String MIURA_READER_BLUETOOTH_NAME_HINT = "PayPal";
    /**
     * Static lock around observer registration; setObserver is the only method that takes it,
     * while removeObserver and the listener callbacks read and write mMiuraObserver without it.
     */
    private static ReentrantLock lock = new ReentrantLock();
    /**
     * Created by getInstance on its first call and returned by every later call.
     */
    private static MiuraReader mInstance;

    /**
     * Static, so one battery timer exists across the process; null means no polling is active, and
     * startMiuraBatteryWatch only creates a timer while it is null.
     */
    private static Timer sMiuraTimer;
    /**
     * Task run by sMiuraTimer; it asks Bond for the battery level, and the answer arrives later
     * through terminalBatteryLevelResponseReceived.
     */
    private static MiuraBatteryStatusPoller sMiuraPollerTask;

    /**
     * The underlying Miura class/engine that handles all Miura device traffic.
     */
    private Bond mBond = null;
    /**
     * Target of every reader event; it holds mPassiveCardReaderMiuraObserver whenever no app
     * observer is registered, so the callbacks always have a non-null target.
     */
    private CardReaderObserver mMiuraObserver;
    /**
     * Placeholder observer; setObserver compares mMiuraObserver to it by identity to decide
     * whether the slot is free, and removeObserver puts it back.
     */
    private CardReaderObserver mPassiveCardReaderMiuraObserver = new CardReaderObserverAdapter();
    /**
     * Strings to hold the Miura's serial & batch numbers.
     */
    private String mBondSerialNumber = null;
    /**
     * Sent as "batch" in card JSON. It is filled from the metadata firmware version or as
     * OSVersion-MPIVersion from the version response, and connected() clears it to null.
     */
    private String mBondBatchID = null;
    /**
     * Gate raised by setUpdateRequired. While true, the card-handling callbacks return early
     * without notifying the observer: insert, remove, swipe, swipe failure, blocked card, broken
     * chip and invalid card.
     */
    private boolean mReaderNeedsUpdate = false;

    /**
     * One-shot flags for the three low-battery bands (20 to 11, 10 to 6, 5 and below). Each stops
     * repeat notices in its band until a non-app response above 20 clears all three.
     */
    private boolean sSendFirstPrompt = false;
    private boolean sSendSecondPrompt = false;
    private boolean sSendThirdPrompt = false;
    /**
     * Device model sent in the cardReader JSON; kept non-null, defaulting to an empty string.
     */
    private String mDeviceModel = "";

    /**
     * Private constructor - this is the singleton pattern so there should only ever be one instance of this class, get
     * it using the getInstance() method
     */
    private MiuraReader() {
        // Start with the placeholder so Bond callbacks that arrive before any setObserver call
        // have a non-null target.
        mMiuraObserver = mPassiveCardReaderMiuraObserver;
        mBond = Bond.getInstance(SDKCore.getContext());
        // The terminal listener is kept in a field so activateForHardwareEvents can register the
        // same instance with Bond again.
        mStatusListener = new MiuraTerminalStatusListener();
        mBond.setTerminalStatusListener(mStatusListener);
        mBond.setTransactionStatusListener(new MiuraTransactionStatusListener());

        /*
         * During automation testing we skip looking for paired Miura devices and use placeholder serial and batch
         * values instead.
         */
        if (SDKCore.isMiuraEmulationForAutomationTestingEnabled()) {
            mBondSerialNumber = "AutomationTesting";
            mBondBatchID = "AutomationTesting";
        } else {
            // The paired-device scan below only logs: it stops at the first name containing the
            // hint, and no device, serial or batch value is stored from it.
            BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
            Set<BluetoothDevice> pairedDevices = btAdapter.getBondedDevices();

            if (!pairedDevices.isEmpty()) {
                Logging.d(LOG_TAG, "There are " + pairedDevices.size() + " paired devices, looking for PayPal devices");
                for (BluetoothDevice device : pairedDevices) {
                    String name = device.getName();
                    Logging.d(LOG_TAG, "Found a paired device named: [" + name + "]");
                    /**
                     * Lets assume the fact that we have a device name containing some specific word means we can infer
                     * it is probably a Bond device.
                     */
                    if (name != null && name.contains(MIURA_READER_BLUETOOTH_NAME_HINT)) {
                        Logging.d(LOG_TAG, "Trying to listenForCardEvents to suspected Bond device [" + name + "]");
                        break;
                    } else {
                        Logging.d(LOG_TAG, "Done scanning for possible Miura devices.");
                    }
                }
            } else {
                Logging.d(LOG_TAG, "No paired devices");
            }
        }
    }

    public static MiuraReader getInstance() {
        if (null == mInstance) {
            mInstance = new MiuraReader();
        }
        return mInstance;
    }

    /**
     * Returns the given date as an ISO8601 time stamp with a ':' in the time zone offset.
     * 
     * @return
     *            An ISO8601 format of the given DateTime.
     */
    private static String iso8601DateTimeStamp(Date when) {
        // Returned as is when formatting throws, so callers always get a non-null string.
        String retval = "Does anybody really know what time it is?";
        try {
            String dateFormat = "yyyy-MM-dd'T'HH:mm:ss.SSSZ"; // This will actually produce '-0800' (for PST)
            SimpleDateFormat sdf = new SimpleDateFormat(dateFormat, Locale.US);
            // Using the device's default zone makes the offset match local time, e.g. a zone eight
            // hours behind UTC yields -0800.
            sdf.setTimeZone(TimeZone.getDefault());
            String dateTimeString = sdf.format(when);
            // Need to insert the seemingly optional ':' back into the date/time string
            StringBuffer sb = new StringBuffer(dateTimeString).insert(dateTimeString.length() - 2, ":");
            // Inserting ':' two characters before the end turns a trailing offset such as
            // "...00.000-0800" into "...00.000-08:00".
            retval = sb.toString();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return retval;
    }

    private void startMiuraBatteryWatch() {
        Logging.d(LOG_TAG + "MiuraReader.startMiuraBatteryWatch()", "enabling the battery watch");

        // One minute in milliseconds; the poll period below is 5 × 60000 = 300000 ms.
        long MINUTES = 1000 * 60;
        long MILLIS_BETWEEN_POLLS = 5 * MINUTES;

        // Only one timer is created, so repeated calls while polling is active do nothing. The
        // delay of 0 makes the first battery poll run at once.
        if (sMiuraTimer == null) {
            sMiuraPollerTask = new MiuraBatteryStatusPoller();
            sMiuraTimer = new Timer();
            sMiuraTimer.schedule(sMiuraPollerTask, 0, MILLIS_BETWEEN_POLLS);

            Logging.d(LOG_TAG + "MiuraReader.startMiuraBatteryWatch()",
                "Created a new timer instance, starting the timer now.");
        }
    }

    /**
     * Synchronized on this instance. cancel stops future polls and purge drops the cancelled task.
     * Nulling the field lets the next startMiuraBatteryWatch create a fresh timer, because a
     * cancelled Timer cannot be scheduled again.
     */
    private synchronized void stopMiuraBatteryWatch() {
        Logging.d(LOG_TAG + "MiuraReader.stopMiuraBatteryWatch()", "disabling the battery watch");

        if (sMiuraTimer != null) {
            sMiuraTimer.cancel();
            sMiuraTimer.purge();
            sMiuraTimer = null;

            Logging.d(LOG_TAG + "MiuraReader.stopMiuraBatteryWatch()", "clearing the timer instance.");
        }
    }

    /**
     * Registers the app observer only while the slot holds the placeholder; a second observer is
     * ignored until removeObserver puts the placeholder back. A null observer returns at once and
     * leaves the current one in place.
     */
    @Override
    public void setObserver(CardReaderObserver observer) {
        /*
         * I don't think this should ever happen but this is a singleton with a static instance, and the observer can
         * come in asynchronously like a BroadcastReceiver, so somebody could unregister their observer, and the Java
         * VM and/or Android runtime could yield some weird null reference bug under some circumstances so lets guard
         * against it. Crap happens.
         */
        if (observer == null) {
            Logging.e(LOG_TAG, "WTF? Somebody tried registering a null observer - ignore and bail.");
            return;
        }

        lock.lock();
        try {
            if (mMiuraObserver == mPassiveCardReaderMiuraObserver) {
                Logging.d(LOG_TAG, "Adding observer to list");
                mMiuraObserver = observer;

                /*
                 * This is an edge case: the observer is registering after a Miura device is already attached, so
                 * notify it about the connected device.
                 */
                if (mBond == null) {
                    Logging.e(LOG_TAG,
                        "WTF? Tried to add an observer, but no underlying Miura device is present!");
                } else {
                    // If the reader connected before registration, the connected() callback
                    // already went to the placeholder, so the new observer is told about the
                    // device here.
                    if (mBond.isTerminalConnected()) {
                        observer.onDeviceDetected(true, CardReaderInterface.DeviceTypes.MiuraEMVReader,
                            CardReaderInterface.DeviceFamily.ChipAndPinReader);
                    }
                }
            } else {
                Logging.d(LOG_TAG, "Was already present - not adding it");
            }
        } catch (Exception e) {
            // Exceptions from the observer's onDeviceDetected are logged and swallowed; the
            // finally block still releases the lock.
            Logging.e(LOG_TAG, "Exception thrown trying to register an observer: " + e);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Drops the app observer without taking the lock; later events go to the placeholder.
     */
    @Override
    public void removeObserver() {
        mMiuraObserver = mPassiveCardReaderMiuraObserver;
    }

    /**
     * Empty: no event is emitted.
     */
    @Override
    public void emitFakeConnectedEventForAutomation() {
    }

    /**
     * Shared guard for calls that talk to the terminal. It returns false when there is no Bond
     * instance or no terminal is connected, and callers then log and return without effect.
     */
    private boolean bondPreFlightOK() {
        if (mBond == null) {
            Logging.d(LOG_TAG + "MiuraReader.bondPreFlightOK()", "mBond is null, bailing");
            return false;
        }
        if (!mBond.isTerminalConnected()) {
            Logging.d(LOG_TAG + "MiuraReader.bondPreFlightOK()", "mBond is not connected to a terminal, bailing");
            return false;

        }
        return true;
    }

    /**
     * Returns null because this reader is reached over Bluetooth; getBluetoothReaderInterface
     * returns this object.
     */
    @Override
    public AudioJackCardReaderInterface getAudioJackReaderInterface() {
        return null;
    }

    @Override
    public BluetoothCardReaderInterface getBluetoothReaderInterface() {
        return this;
    }

    /**
     * Arms Bond to report card events to MiuraTransactionStatusListener, and does nothing when the
     * pre-flight check fails. Clearing mAllowFallbackSwipe means each new listen starts without a
     * leftover broken-chip fallback permission.
     */
    @Override
    public void listenForCardEvents() {
        if (!bondPreFlightOK()) {
            Logging.d(LOG_TAG + "MiuraReader.listenForCardEvents()", "Bond device not available, bailing");
            return;
        }

        Logging.d(LOG_TAG, "[EMV] Waiting for card");
        mBond.startListeningForCardEvents();
        mAllowFallbackSwipe = false;
    }

    /**
     * Asks Bond to abort the current transaction and clears the fallback-swipe permission; nothing
     * happens when the pre-flight check fails.
     */
    @Override
    public void stopTransaction() {
        if (!bondPreFlightOK()) {
            Logging.d(LOG_TAG + "MiuraReader.stopTransaction()", "Bond device not available, bailing");
            return;
        }
        
        Logging.d(LOG_TAG + "MiuraReader.stopTransaction()", "Calling down to the Bond layer to stop/abort a xaction");
        mBond.abortTransaction();
        mAllowFallbackSwipe = false;
    }

    /**
     * Marks the next battery response as app-requested, so terminalBatteryLevelResponseReceived
     * forwards it regardless of the level bands.
     */
    @Override
    public void queryBatteryLevel() {
        Logging.d(LOG_TAG, "queryBatteryLevel: App is requesting for the battery level status");
        mIsBatteryLevelRequestFromApp = true;
        mBond.asyncGetTerminalBatteryLevel();
    }

    /**
     * Registers the terminal listener with Bond again, starts battery polling and stores serial,
     * firmware version and model from the metadata. metaData is cast to MiuraMetaData before use,
     * and a null value is ignored by setMiuraMetadataInfo.
     */
    @Override
    public void activateForHardwareEvents(Object metaData) {
        Logging.d(LOG_TAG, "activateForHardwareEvents Making the MiuraReader the TerminalStatusListener now!");
        mBond.setTerminalStatusListener(mStatusListener);
        startMiuraBatteryWatch();
        setMiuraMetadataInfo((MiuraMetaData) metaData);
    }

    /**
     * Stops battery polling only; the terminal listener stays registered with Bond.
     */
    @Override
    public void deActivateForHardwareEvents() {
        Logging.d(LOG_TAG, "deActivateForHardwareEvents Disabling the MiuraReader the TerminalStatusListener now!");
        stopMiuraBatteryWatch();
    }

    /**
     * A null metaData leaves the existing values untouched. The firmware version becomes the batch
     * ID, and a null model is replaced by an empty string so the deviceModel key keeps a value in
     * the card JSON.
     */
    private void setMiuraMetadataInfo(MiuraMetaData metaData) {
        if (metaData != null) {
            mBondSerialNumber = metaData.getSerialNumber();
            mBondBatchID = metaData.getFirmwareVersion();
            mDeviceModel = metaData.getModel();

            if (null == mDeviceModel) {
                mDeviceModel = "";
            }
        }
    }

    /**
     * Builds the card for a chip or contactless read at online authorisation. EMV bytes are
     * hex-encoded and put in JSON with terminalID as serial, the current batch, PIN and signature
     * flags and a local timestamp, and the brand is parsed from the same hex. Any exception,
     * including one from brand parsing, is caught and yields null, which the caller reports
     * through onSwipeFailed.
     */
    private PPCreditCard constructCardObjectFromReaderData(byte[] emvData, String terminalID, boolean sigRequired,
        Bond.ContactLessType contactLessMode, String firstFourDigits, String lastFourDigits) {
        String dataString = StringUtil.hex(emvData);
        JSONObject secureData = new JSONObject();
        PPCreditCard card = null;
        PPCreditCard.Builder cardBuilder = new PPCreditCard.Builder();
        String datetime = iso8601DateTimeStamp(new Date(System.currentTimeMillis()));
        Logging.v(LOG_TAG, "Sending the following JSON tags: emv [redacted]; serial [" + terminalID
                + "]; batch [" + mBondBatchID + "]; type [MIURA]; pinPresent" + mIsPinPresent + "signaturePresent [" + sigRequired
                + "]; datetime [" + datetime + "]");
        org.json.JSONObject cardReaderInfo;
        try {
            secureData.put("emv", dataString);
            secureData.put("serial", terminalID);
            secureData.put("batch", mBondBatchID);
            secureData.put("pinPresent", mIsPinPresent);
            secureData.put("signaturePresent", sigRequired);
            secureData.put("datetime", datetime);

            String type;
            SecureCreditCard.DataSourceType dataSourceType;
            // The data source and type label follow the contactless mode: MSD and Chip map to
            // contactless types, and every other value maps to plain chip. Enum constants are
            // compared with ==, so a null mode also falls to the last branch.
            if (Bond.ContactLessType.MSD == contactLessMode) {
                dataSourceType = SecureCreditCard.DataSourceType.MIURA_CONTACTLESS_MSD;
                type = "MIURA_CONTACTLESS_MSD";
            } else if (Bond.ContactLessType.Chip == contactLessMode) {
                dataSourceType = SecureCreditCard.DataSourceType.MIURA_CONTACTLESS_CHIP;
                type = "MIURA_CONTACTLESS_CHIP";
            } else {
                dataSourceType = SecureCreditCard.DataSourceType.MIURA_CHIP;
                type = "MIURA";
            }
            secureData.put("type", type);
            // Adding cardReader Info
            cardReaderInfo = new org.json.JSONObject();
            cardReaderInfo.put("serial", terminalID);
            cardReaderInfo.put("family", "Miura");
            // The nested cardReader object carries an empty batch; the batch value is only in the
            // outer "batch" key.
            cardReaderInfo.put("batch", "");
            cardReaderInfo.put("deviceModel", mDeviceModel);
            secureData.put("cardReader", cardReaderInfo);
            card = cardBuilder.setCardInvisibleData(secureData).setSignatureRequired(sigRequired)
                .setPinRequired(mIsPinPresent).setDataSourceType(dataSourceType).setLastFour(lastFourDigits).setFirstFour(firstFourDigits)
                .setCardIssuer(getChipPinCardBrand(dataString)).build();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return card;
    }
    
    /**
     * Builds the card for a magstripe read: the bytes are hex-encoded and stored as track2, with
     * serial taken from mBondSerialNumber, and signature is always marked present. isFallbackSwipe
     * picks the fallback or plain swipe data source type. Exceptions from the three parsers below
     * are caught here and yield null.
     */
    private PPCreditCard constructCardObjectFromSwipedData(byte[] emvData, boolean isFallbackSwipe) {
        String dataString = StringUtil.hex(emvData);
        JSONObject secureData = new JSONObject();
        PPCreditCard card = null;
        PPCreditCard.Builder cardBuilder = new PPCreditCard.Builder();
        String datetime = iso8601DateTimeStamp(new Date(System.currentTimeMillis()));

        SecureCreditCard.DataSourceType type = (isFallbackSwipe ? SecureCreditCard.DataSourceType.MIURA_FB_SWIPE
                        : SecureCreditCard.DataSourceType.MIURA_SWIPE);

        Logging.v(LOG_TAG, "Sending the following JSON tags: track2 [redacted]; serial [" + mBondSerialNumber
                + "]; batch [" + mBondBatchID + "]; type [" + type.getName() + "]; signaturePresent [ " + true
                + " ]; datetime [" + datetime + "]");
        try {
            secureData.put("track2", dataString);
            secureData.put("serial", mBondSerialNumber);
            secureData.put("batch", mBondBatchID);
            secureData.put("type", type.getName());
            secureData.put("signaturePresent", true);
            secureData.put("datetime", datetime);
            org.json.JSONObject cardReaderInfo = new org.json.JSONObject();
            cardReaderInfo.put("serial", mBondSerialNumber);
            cardReaderInfo.put("family", "Miura");
            cardReaderInfo.put("batch", "");
            cardReaderInfo.put("deviceModel", mDeviceModel);
            secureData.put("cardReader", cardReaderInfo);

            // The first four digits, the last four digits and the brand are all sliced out of the
            // same hex track string by the marker searches in the helpers below.
            card = cardBuilder.setCardInvisibleData(secureData).setSignatureRequired(true)
                .setPinRequired(mIsPinPresent).setDataSourceType(type).setFirstFour(getSwipeFirstFourDigits(dataString)).setLastFour(getSwipeLastFourDigits(dataString))
                .setCardIssuer(getSwipeCardBrand(dataString)).build();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return card;
    }
    
    /**
     * Works on hex text at two characters per byte. Worked case: after the first 20 characters are
     * dropped, a leading "04" parses to 4 bytes, so the next 8 hex characters are decoded as the
     * brand text and looked up with CardIssuer.getEnum. Input too short for these offsets makes
     * substring throw.
     */
    public CardIssuer getChipPinCardBrand(String emvStr) {
    	// get substr starting from 21th character to till end, till the field, where card brand hex present
    	emvStr = emvStr.substring(CHIP_PIN_CARD_DATA_START_POSITION, emvStr.length());
    	// get first two char from the card brand string, which is hex length of following hex string which represents card name
		String brandLengthHex = emvStr.substring(0, CARD_NAME_HEX_LENGTH);
		// get the card name hex string based on the earlier hex length
		emvStr = emvStr.substring(CARD_NAME_HEX_LENGTH, emvStr.length());
		// retrieve intended length in int
		int brandLength = Integer.parseInt(brandLengthHex, HEX_BASE);
		// multiply by 2 to get length in ascii characters instead
		brandLength = brandLength * HEX_DECIMALS_IN_ASCII_CHARS;
		// get hex of the brand area of the emv data
		String cardBrandHex = emvStr.substring(0, brandLength);
		// decode hex to the ascii to get the name of the card
		String cardBrandStr = StringUtil.convertHexToString(cardBrandHex);
		// get CardIssuer from ascii
    	return CardIssuer.getEnum(cardBrandStr ); 
    }
    
    /**
     * Decodes the hex between the last "3b" marker and the last "2a" marker as brand text for
     * CardIssuer.getType. When the last "3b" sits after the last "2a", the first "3b" is used
     * instead, and a missing "2a" yields UNKNOWN. The +2 skips the two hex characters of the start
     * marker.
     */
    public CardIssuer getSwipeCardBrand(String data) {
    	// Find index of the special control OUT character
    	int endFlagPosition = data.lastIndexOf("2a");
    	// Find index of the special control IN character
    	int startFlagPosition = data.lastIndexOf("3b");
    	// After IN character, ATM card put debug information at swipe data, hence treated differently.
    	// Normally between IN and OUT character card brand text available.
    	if (startFlagPosition > endFlagPosition) { // Check if the IN is after OUT and treat differently
    		startFlagPosition = data.indexOf("3b");
    	}
    	if (endFlagPosition < 0) {
    		return CardIssuer.UNKNOWN;
    	}
    	// Retrieve substring between IN and OUT character
    	data = data.substring((startFlagPosition + 2), endFlagPosition);
    	// Parse harvested hex substring to the string
    	String cardBrandStr = StringUtil.convertHexToString(data);
    	// get CardIssuer from ascii
    	return CardIssuer.getType(cardBrandStr); 
    }
    
    /**
     * Decodes the hex between the last "2a" marker and the last "3d" marker, and the +2 skips the
     * start marker's two characters. substring throws when the end marker is missing or comes
     * before the start, and the calling builder turns that into a null card.
     */
    public String getSwipeLastFourDigits(String data) {
    	// Find index of the special control OUT character
    	int startFlagPosition = data.lastIndexOf("2a");
    	// Find index of the special control '=' character
    	int endFlagPosition = data.lastIndexOf("3d");
    	// Retrieve substring between START and END character
    	data = data.substring((startFlagPosition + 2), endFlagPosition);
		String lastFourDigits = StringUtil.convertHexToString(data);
    	return lastFourDigits;
    }
    
    /**
     * Decodes the hex between the last "3b" marker and the last "2a" marker and keeps the first
     * four characters of the text. Fewer than four decoded characters make substring throw, and
     * the calling builder turns that into a null card.
     */
    public String getSwipeFirstFourDigits(String data) {
    	// Find index of the special control IN character
    	int startFlagPosition = data.lastIndexOf("3b");
    	// Find index of the special control OUT character
    	int endFlagPosition = data.lastIndexOf("2a");
    	// Retrieve substring between IN and OUT character
    	data = data.substring((startFlagPosition + 2), endFlagPosition);
    	String firstFourDigits = StringUtil.convertHexToString(data);
    	// truncate the rubbish from the first number
    	return firstFourDigits.substring(0, 4); 
    }
    
    // --------------------------------
    // BEGIN Listener Metadata
    // --------------------------------
    private boolean mIsBatteryLevelRequestFromApp = false;
    /**
     * Set only by brokenChipCard from its swipeAllowed flag, and lets cardSwiped accept a swipe
     * the terminal did not flag as allowed. It is cleared by listenForCardEvents, stopTransaction
     * and the approved, canceled, declined, failed and terminated callbacks.
     */
    private boolean mAllowFallbackSwipe = false;
    /**
     * Becomes true when waitingForPIN fires and is written into pinPresent and setPinRequired of
     * built cards. It is cleared by cardRemoved and after onlineAuthorisationRequired builds its
     * card.
     */
    private boolean mIsPinPresent = false;
    /**
     * The same instance is registered with Bond in the constructor and again by
     * activateForHardwareEvents.
     */
    private MiuraTerminalStatusListener mStatusListener;

    @Override
    public boolean isConnected() {
        Logging.d(LOG_TAG, "isConnected IN");
        // True only with a Bond instance whose terminal reports connected.
        return mBond != null && mBond.isTerminalConnected();
    }

    @Override
    public boolean isCardInserted() {
        Logging.d(LOG_TAG, "isCardInserted IN");
        return mBond != null && mBond.isCardInserted();
    }

    @Override
    public String getName() {
        return this.getClass().getSimpleName();
    }

    @Override
    public CardReaderListener.ReaderTypes getReaderType() {
        return CardReaderListener.ReaderTypes.ChipAndPinReader;
    }

    @Override
    public CardReaderInterface.DeviceTypes getDeviceType() {
        return CardReaderInterface.DeviceTypes.MiuraEMVReader;
    }

    @Override
    public CardReaderInterface.DeviceFamily getDeviceFamily() {
        return CardReaderInterface.DeviceFamily.ChipAndPinReader;
    }

    /**
     * Empty: the callback is never invoked.
     */
    @Override
    public void getDeviceInfo(DefaultResponseHandler<CardReaderInfo, PPError<CardReaderInfo.Status>> callback) {
    }

    // --------------------------------
    // END Listener Metadata
    // --------------------------------

    // --------------------------------
    // BEGIN Miura Battery Status Polling Class Code
    // --------------------------------
    private class MiuraBatteryStatusPoller extends TimerTask {
        /**
         * Runs on the Timer's background thread; the level comes back asynchronously through the
         * terminal listener.
         */
        @Override
        public void run() {
            if (mBond != null) {
                mBond.asyncGetTerminalBatteryLevel();
            }
        }
    }

    // --------------------------------
    // END Miura Battery Status Polling Class Code
    // --------------------------------

    // --------------------------------
    // BEGIN Class/Listener Code
    // --------------------------------

    /** BEGIN MiuraTerminalStatusListener */
    private class MiuraTerminalStatusListener implements TerminalStatusListener {
        @Override
        public void batteryLow(int batteryLevel) {
            /** ( NOTE ) This function will be called when the card reader battery goes LOW */
            Logging.v(LOG_TAG, "Battery low: " + batteryLevel);
            // Routes the low-battery push through the same banding logic as a polled response,
            // tagged BATTERY_LOW.
            terminalBatteryLevelResponseReceived(BatteryStatus.BATTERY_LOW, batteryLevel);
        }

        @Override
        public void connected(String deviceName) {
            // Tells the observer a reader is present, then clears serial and batch so values from
            // an earlier reader are not sent, and resets the device through Bond.
            // getTerminalSoftwareVersionResponseReceived and setMiuraMetadataInfo are where both
            // fields are set again.
            Logging.v(LOG_TAG, "Connected: " + deviceName);
            mMiuraObserver.onDeviceDetected(true, CardReaderInterface.DeviceTypes.MiuraEMVReader,
                    CardReaderInterface.DeviceFamily.ChipAndPinReader);

            mBondSerialNumber = null;
            mBondBatchID = null;

            boolean hardReset = false;
            mBond.resetDevice();
        }

        @Override
        public void connecting(String deviceName) {
            Logging.v(LOG_TAG, "Connecting: " + deviceName);
        }

        @Override
        public void connectionFailed() {
            // A failed connection is handled like a lost one, so polling stops and the reader is
            // reported removed.
            Logging.v(LOG_TAG, "Connection Failed");
            connectionLost();
        }

        @Override
        public void connectionLost() {
            Logging.v(LOG_TAG, "Connection lost");
            // Stops battery polling and reports the removal through the CreditCardReaders
            // singleton instead of this observer.
            stopMiuraBatteryWatch();

            CreditCardReaders cardReaders = CreditCardReaders.getInstance();
            cardReaders.onReaderRemoved(CardReaderInterface.DeviceTypes.MiuraEMVReader,
                    CardReaderInterface.DeviceFamily.ChipAndPinReader);
        }

        @Override
        public void keyPressed(int keyCode) {
            Logging.v(LOG_TAG, "key pressed: " + keyCode);
        }

        @Override
        public void terminalBatteryLevelResponseReceived(BatteryStatus status, int batteryLevel) {
            // Maps the status to an observer event, defaulting to ChargingBattery for any status
            // not listed. An app request is always forwarded once and its flag cleared; otherwise
            // each low band notifies only once.
            Logging.v(LOG_TAG, "Terminal battery level response received: " + status + ", " + batteryLevel);
            CardReaderBatteryListener.CardReaderBatteryEvents batteryResponseCode = CardReaderBatteryListener.CardReaderBatteryEvents.ChargingBattery;
            switch (status) {
                case CHARGED_CONNECTED_TO_POWER:
                    batteryResponseCode = CardReaderBatteryListener.CardReaderBatteryEvents.ChargedBattery;
                    break;
                case ON_BATTERY:
                    batteryResponseCode = CardReaderBatteryListener.CardReaderBatteryEvents.OnBattery;
                    break;
                case BATTERY_LOW:
                    batteryResponseCode = CardReaderBatteryListener.CardReaderBatteryEvents.LowBattery;
                    break;
            }

            // Worked case with no app request: levels 18, 15, 8, 30 send 18 (first band), skip 15
            // (flag already set), send 8 (second band), and 30 clears all flags so a later drop
            // notifies again. Levels of exactly 20, 10 and 5 fall in the first, second and third
            // band.
            if (mIsBatteryLevelRequestFromApp) {
                sendBatteryInfo(batteryResponseCode, batteryLevel);
                mIsBatteryLevelRequestFromApp = false;
            } else if (batteryLevel <= 20 && batteryLevel > 10) {
                if (!sSendFirstPrompt) {
                    Logging.d(LOG_TAG, "Battery level between 10 - 20");
                    sendBatteryInfo(batteryResponseCode, batteryLevel);
                }
                sSendFirstPrompt = true;
            } else if (batteryLevel <= 10 && batteryLevel > 5) {
                if (!sSendSecondPrompt) {
                    Logging.d(LOG_TAG, "Battery level <= 10");
                    sendBatteryInfo(batteryResponseCode, batteryLevel);
                }
                sSendSecondPrompt = true;
            } else if (batteryLevel <= 5) {
                if (!sSendThirdPrompt) {
                    Logging.d(LOG_TAG, "Battery level <= 5");
                    sendBatteryInfo(batteryResponseCode, batteryLevel);
                }
                sSendThirdPrompt = true;
            } else {
                clearPrompts();
            }

        }

        /**
         * Reports the Miura battery status and level to the current observer.
         *
         * @param batteryResponseCode
         * @param batteryLevel
         */
        private void sendBatteryInfo(CardReaderBatteryListener.CardReaderBatteryEvents batteryResponseCode, int batteryLevel) {
            PPError<CardReaderBatteryListener.CardReaderBatteryEvents> batteryResponse;
            // The level travels as the message string of a PPError whose code is the battery
            // event.
            batteryResponse = new PPError<>(batteryResponseCode, String.valueOf(batteryLevel));

            mMiuraObserver.onBatteryEvent(batteryResponse);
        }

        public void clearPrompts() {
            // Re-arms all three low-battery notices; called whenever a non-app response is above
            // 20.
            sSendSecondPrompt = false;
            sSendFirstPrompt = false;
            sSendThirdPrompt = false;
        }

        void reportSerialNumber(String serialNumber, String OSVersion, String MPIVersion) {
            // Only logs the three values.
            Logging.v(LOG_TAG, "Bond reader serial number = [" + serialNumber + "], OSVersion = [" + OSVersion
                    + "], and the MPIVersion = [" + MPIVersion + "].");
        }

        @Override
        public void getTerminalSoftwareVersionResponseReceived(String serialNumber, String OSVersion, String MPIVersion) {
            // The serial becomes the card serial for swipes. The batch joins OSVersion and
            // MPIVersion with a hyphen, e.g. "A" and "B" give "A-B".
            Logging.v(LOG_TAG, "Terminal software version received: serialNumber - " + serialNumber + " OSVersion - "
                   + OSVersion + ", MPIVersion - " + MPIVersion);
            mBondSerialNumber = serialNumber;
            mBondBatchID = OSVersion + "-" + MPIVersion;
        }

        private void dispatchMessage(int code, Bundle data) {
            Logging.v(LOG_TAG, "Got a messageCode of " + code);

        }

        @Override
        public void getEMVConfigVersionResponseReceived(ArrayList<EMVConfigFile> ref) {
            // This callback and the P2PE, key import, terminal information, image and update
            // callbacks below only log or do nothing. None of them changes state or reaches the
            // observer.
            Logging.v(LOG_TAG, "Got a ConfigVersionResponse");
        }

        @Override
        public void getTerminalInformationResponseReceived(Map<DeviceCapability, String> ref) {
        }

        @Override
        public void getConfigurableImageResponseReceived(boolean success) {
        }

        @Override
        public void P2PEStatusResponseReceived(TerminalStatusListener.P2PEStatus ref) {
            Logging.v(LOG_TAG, "Got P2PEStatus: " + ref);
        }

        @Override
        public void P2PEFailed(TerminalStatusListener.P2PEException ref) {
            Logging.i(LOG_TAG, "P2PE Status response P2PEFailed");
        }

        @Override
        public void P2PEKeysInitialised(ArrayList<TerminalKey> ref) {
            Logging.v(LOG_TAG, "Got Keys: " + ref.size());
        }

        @Override
        public void initP2PEFailed(TerminalStatusListener.InitP2PEException ref) {
            Logging.i(LOG_TAG, "P2PE Status response initP2PEFailed");
        }

        @Override
        public void importKeySuccessful() {
            Logging.i(LOG_TAG, "P2PE Status response importKeySuccessful");
        }

        @Override
        public void importKeyFailed(TerminalStatusListener.ImportKeyException e) {
            Logging.i(LOG_TAG, "P2PE Status response importKeyFailed " + e);
        }

        @Override
        public void updatingTerminal(long updateSize) {
            Logging.v(LOG_TAG, "Updating terminal...");
        }

        @Override
        public void reportUpdateProgress(long updatePercentage) {
            Logging.v(LOG_TAG, "Update Progress from terminal..." + updatePercentage);
        }

        @Override
        public void terminalUpdated() {
            Logging.v(LOG_TAG, "terminal update success");
        }

        @Override
        public void terminalUpdateFailed() {
            Logging.v(LOG_TAG, "terminal update failed");
        }

        @Override
        public void onConfirmPressed() {
            // This callback and the three below pass button and numeric input to the current
            // observer unchanged.
            mMiuraObserver.onConfirmPressed();
        }

        @Override
        public void onCancelPressed() {
            mMiuraObserver.onCancelPressed();
        }

        @Override
        public void onNumericDataReceived(String data) {
            mMiuraObserver.onNumericDataReceived(data);
        }

        @Override
        public void onBackArrowPressed() {
            mMiuraObserver.onBackArrowPressed();
        }

    }

    /** BEGIN MiuraTransactionStatusListener */
    private class MiuraTransactionStatusListener implements TransactionStatusListener {

        @Override
        public void PINEntered(int PINDigits, boolean lastAttempt) {
            // lastAttempt picks the last-chance event; the digit count is only logged.
            Logging.v(LOG_TAG, "PINEntered: " + PINDigits);
            if (lastAttempt) {
                mMiuraObserver.onChipAndPinEvent(new PPError<>(CardReaderListener.CardReaderEvents.PinEnteredLastChance));
            } else {
                mMiuraObserver.onChipAndPinEvent(new PPError<>(CardReaderListener.CardReaderEvents.PinEntered));
            }
        }

        @Override
        public void PINIBlocked() {
            Logging.v(LOG_TAG, "PINIBlocked");
            mMiuraObserver.onChipAndPinEvent(new PPError<>(CardReaderListener.CardReaderEvents.PinBlocked));
        }

        @Override
        public void PINVerified() {
            Logging.v(LOG_TAG, "PINVerified()");
            mMiuraObserver.onChipAndPinEvent(new PPError<>(CardReaderListener.CardReaderEvents.PinVerified));
        }

        @Override
        public void waitingForPIN(int PINDigits, boolean lastAttempt) {
            Logging.v(LOG_TAG, "waitingForPIN");
            // Marks the PIN as present before notifying, so a card built later in this transaction
            // reports pinPresent true.
            mIsPinPresent = true;
            if (lastAttempt) {
                mMiuraObserver.onChipAndPinEvent(new PPError<>(CardReaderListener.CardReaderEvents.NeedPinLastAttempt));
            } else {
                mMiuraObserver.onChipAndPinEvent(new PPError<>(CardReaderListener.CardReaderEvents.NeedPin));
            }
        }

        @Override
        public void brokenChipCard(boolean swipeAllowed) {
            if (mReaderNeedsUpdate) {
                Logging.v(LOG_TAG, "brokenChipCard - BUT REQUIRED UPGRADE!");
                return;
            }
            Logging.v(LOG_TAG, "broken chip card");
            // Records whether the terminal allows a fallback swipe and passes that flag to the
            // observer as the event message text, "true" or "false".
            mAllowFallbackSwipe = swipeAllowed;
            mMiuraObserver.onChipAndPinEvent(new PPError<>(CardReaderListener.CardReaderEvents.CardChipBroken, String.valueOf(swipeAllowed)));
        }

        @Override
        public void cardBlocked() {
            if (mReaderNeedsUpdate) {
                Logging.v(LOG_TAG, "cardBlocked - BUT REQUIRED UPGRADE!");
                return;
            }
            Logging.v(LOG_TAG, "cardBlocked");
            mMiuraObserver.onChipAndPinEvent(new PPError<>(CardReaderListener.CardReaderEvents.CardBlocked));
        }

        @Override
        public void cardInserted() {
            Logging.v(LOG_TAG, "cardInserted - Trying to start a xaction!");
            if (mReaderNeedsUpdate) {
                Logging.v(LOG_TAG, "cardInserted - BUT REQUIRED UPGRADE!");
                return;
            }
            mMiuraObserver.onChipAndPinEvent(new PPError<>(CardReaderListener.CardReaderEvents.CardInserted));
        }

        @Override
        public void cardRemoved() {
            // Clears the PIN flag so the next card does not inherit it. While an update is
            // required this returns early and the flag stays set.
            Logging.v(LOG_TAG, "cardRemoved");
            if (mReaderNeedsUpdate) {
                Logging.v(LOG_TAG, "cardRemoved - BUT REQUIRED UPGRADE!");
                return;
            }
            mIsPinPresent = false;
            mMiuraObserver.onChipAndPinEvent(new PPError<>(CardReaderListener.CardReaderEvents.CardRemoved));
        }

        @Override
        public void cardSwiped(byte[] data, boolean swipeAllowed, boolean fallback) {
            if (mReaderNeedsUpdate) {
                Logging.v(LOG_TAG, "cardSwiped - BUT REQUIRED UPGRADE!");
                return;
            }
            String swipeAllowedNote = (swipeAllowed ? "magstripe is allowed" : "magstripe is NOT allowed");
            String fallbackNote = (fallback ? "this was a magstripe fallback" : "this was NOT a magstripe fallback");
            // The fallback argument only picks the data source type. Acceptance depends on
            // swipeAllowed or an earlier brokenChipCard.
            Logging.v(LOG_TAG, "cardSwiped: [" + swipeAllowedNote + "], [" + fallbackNote + "], and swipe data = ["
                    + data + "], fallback from broken chip = [" + mAllowFallbackSwipe + "]");

            /*
             * A swipe is accepted either when the terminal allows magstripe or as a fallback after a broken chip.
             */
            if (mAllowFallbackSwipe || swipeAllowed) {
                PPCreditCard card = constructCardObjectFromSwipedData(data, fallback);
                Logging.v(LOG_TAG, "Card info : " + card);

                if (card != null){
                    // Bond's onTransactionFinalize runs before the observer sees the card. A null
                    // card, from a parse or JSON exception, is reported through onSwipeFailed.
                    mBond.onTransactionFinalize();
                    mMiuraObserver.onSwipeDetected(card);
                } else {
                    Logging.e(LOG_TAG, "Failed to create a PPCreditCard!");
                    mMiuraObserver.onSwipeFailed();
                }
            } else {
                Logging.d(LOG_TAG, "Did a swipe but, not allowed by the terminal.");
                mMiuraObserver.onChipAndPinEvent(new PPError<>((CardReaderListener.CardReaderEvents.SwipeNotAllowed)));
            }

        }

        @Override
        public void incorrectPIN(boolean possiblyClearText) {
            Logging.v(LOG_TAG, "incorrectPIN");
            mMiuraObserver.onChipAndPinEvent(new PPError<>(CardReaderListener.CardReaderEvents.PinIncorrect));
        }

        @Override
        public void invalidCard() {
            if (mReaderNeedsUpdate) {
                Logging.v(LOG_TAG, "invalidCard - BUT REQUIRED UPGRADE!");
                return;
            }
            Logging.v(LOG_TAG, "INVALID CARD");
            mMiuraObserver.onChipAndPinEvent(new PPError<>(CardReaderListener.CardReaderEvents.CardInvalid));
        }

        @Override
        public void onlineAuthorisationRequired(OnlineAuthorizationContext context) {
            // Builds the chip or contactless card from the authorisation context and hands it to
            // the observer through onSwipeDetected, the same path swipes take. The PIN flag is
            // cleared only afterwards, so its value is read into the card first.
            Logging.v(LOG_TAG, "onlineAuthorisationRequired" + "emvData is [" + context.getEmvData() + "]; "
                    + (context.isSigRequired() ? "Signature Required; " : "Signature Not Required; ") + "Terminal ID: ["
                    + context.getTerminalID() + "]");

            PPCreditCard card = constructCardObjectFromReaderData(context.getEmvData(), context.getTerminalID(),
                    context.isSigRequired(), context.getContactLessMode(), context.getFirstFourCardDigits(), context.getLastFourCardDigits());
            if (card != null) {
                mMiuraObserver.onSwipeDetected(card);
            } else {
                Logging.e(LOG_TAG, "Failed to create a PPCreditCard!");
                mMiuraObserver.onSwipeFailed();
            }
            mIsPinPresent = false;
        }

        @Override
        public void transactionApproved(byte[] data, String serialNumber) {
            // Hex-encodes the reader's data, or passes null when there is none, as the message of
            // RequestToApprove; serialNumber is not read.
            Logging.v(LOG_TAG, "transactionApproved");

            String emvBlob = null;
            if (null != data) {
                emvBlob = StringUtil.hex(data);
            }
            mMiuraObserver.onChipAndPinEvent(new PPError<>(CardReaderListener.CardReaderEvents.RequestToApprove, emvBlob));
            mAllowFallbackSwipe = false;
        }

        @Override
        public void transactionCanceled(boolean cardRemoved) {
            Logging.v(LOG_TAG, "transactionCanceled");
            // The cardRemoved flag reaches the observer as the text "true" or "false".
            mMiuraObserver.onChipAndPinEvent(new PPError<>(CardReaderListener.CardReaderEvents.RequestToCancel, String.valueOf(cardRemoved)));
            mAllowFallbackSwipe = false;
        }

        @Override
        public void transactionDeclined(byte[] data, String serialNumber) {
            Logging.v(LOG_TAG, "transactionDeclined");

            String emvBlob = null;
            if (null != data) {
                emvBlob = StringUtil.hex(data);
            }
            mMiuraObserver.onChipAndPinEvent(new PPError<>(CardReaderListener.CardReaderEvents.RequestToDecline, emvBlob));
            mAllowFallbackSwipe = false;
        }

        @Override
        public void transactionFailed(byte[] ref) {
            Logging.v(LOG_TAG, "transactionFailed");
            mMiuraObserver.onChipAndPinEvent(new PPError<>(CardReaderListener.CardReaderEvents.RequestToFail));
            mAllowFallbackSwipe = false;
        }

        @Override
        public void cardSwipeFailed() {
            if (mReaderNeedsUpdate) {
                Logging.v(LOG_TAG, "cardSwipeFailed - BUT REQUIRED UPGRADE!");
                return;
            }
            Logging.v(LOG_TAG, "cardSwipeFailed");
            mMiuraObserver.onSwipeFailed();
        }

        @Override
        public void decisionRequired(PaymentApplication[] paymentApplicationOptions) {
            Logging.v(LOG_TAG, "decisionRequired");
            // Two notifications in a fixed order: first the DecisionRequired event, then the
            // application options for selection.
            mMiuraObserver.onChipAndPinEvent(new PPError<>(CardReaderListener.CardReaderEvents.DecisionRequired));

            mMiuraObserver.onDecisionRequired(paymentApplicationOptions);
        }

        @Override
        public void transactionTerminated() {
            Logging.v(LOG_TAG, "transactionTerminated");
            mMiuraObserver.onChipAndPinEvent(new PPError<>(CardReaderListener.CardReaderEvents.RequestToTerminate));
            mAllowFallbackSwipe = false;
        }

        @Override
        public void onIdleResponseReceived() {
            mMiuraObserver.onIdleResponseReceived();
        }

        @Override
        public void contactlessTapError(ContactlessTapErrors ref) {
            // Maps the tap error to a reader event, with InsertOrSwipeRequested and
            // TryDifferentCard sharing InsertOrSwipeCard. Any value not listed leaves ppError
            // null, and that null is what the observer receives.
            Logging.v(LOG_TAG, "contactlessTapError");
            PPError<CardReaderListener.CardReaderEvents> ppError = null;
            switch (ref) {
                case InsertOrSwipeRequested:
                case TryDifferentCard:
                    ppError = new PPError<CardReaderListener.CardReaderEvents>(CardReaderListener.CardReaderEvents.InsertOrSwipeCard);
                    break;
                case InsertRequested:
                    ppError = new PPError<CardReaderListener.CardReaderEvents>(CardReaderListener.CardReaderEvents.InsertCard);
                    break;
                case ContactlessTimeout:
                    ppError = new PPError<CardReaderListener.CardReaderEvents>(CardReaderListener.CardReaderEvents.ContactlessListenerTimeout);
                    break;
                case HardwareError:
                    ppError = new PPError<CardReaderListener.CardReaderEvents>(CardReaderListener.CardReaderEvents.TerminalHardwareError);
                    break;
            }

            mMiuraObserver.onChipAndPinEvent(ppError);
        }

    }
    /** END MiuraTransactionStatusListener */

    // --------------------------------
    // END Class/Listener Code
    // --------------------------------

    public void setUpdateRequired() {
        // Raises the gate that makes the card-handling callbacks return early.
        mReaderNeedsUpdate = true;
    }

    public void resetUpdateRequired() {
        // Lowers the gate so card events reach the observer again.
        mReaderNeedsUpdate = false;
    }
}
