/*
 * Drives an audio-jack magnetic stripe reader through the SyviViaSCRA library and turns its swipes
 * into PPCreditCard objects for a registered observer. getInstance creates one instance lazily,
 * and its constructor wires a Handler whose callback receives every device message.
 * listenForCardEvents applies the reader configuration and opens the device. The configuration is
 * fetched from a web service once and then reused from the cached XML. When the library reports
 * new data, the callback builds a card from the tracks, tells the observer of success or a mapped
 * failure, logs the outcome with the device KSN, and then closes and reopens the device for the
 * next swipe.
 */
package com.paypal.merchant.sdk.readers.swipers;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import com.syvivia.mobile.android.scra.MTSCRAException;
import com.syvivia.mobile.android.scra.SyviViaSCRA;
import com.syvivia.mobile.android.scra.ProcessMessageResponse;
import com.syvivia.mobile.android.scra.SCRAConfigurationDeviceInfo;
import com.paypal.merchant.sdk.CardReaderListener;
import com.paypal.merchant.sdk.domain.CardIssuer;
import com.paypal.merchant.sdk.domain.DefaultResponseHandler;
import com.paypal.merchant.sdk.domain.PPError;
import com.paypal.merchant.sdk.domain.SecureCreditCard;
import com.paypal.merchant.sdk.internal.CardReaderObserver;
import com.paypal.merchant.sdk.internal.CreditCardInternals;
import com.paypal.merchant.sdk.internal.PPCreditCard;
import com.paypal.merchant.sdk.internal.domain.CardReaderInfo;
import com.paypal.merchant.sdk.internal.service.cal.CalMessage;
import com.paypal.merchant.sdk.internal.service.cal.TransactionTimeTracker;
import com.paypal.merchant.sdk.internal.util.Logging;
import com.paypal.merchant.sdk.readers.common.AudioJackCardReaderInterface;
import com.paypal.merchant.sdk.readers.common.BluetoothCardReaderInterface;
import com.paypal.merchant.sdk.readers.common.CardReaderInterface;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Swipe via Syvivia device.
 */

@SuppressLint("NewApi")
public class SyviviaSwiper implements AudioJackCardReaderInterface {

    private final String LOG_TAG = "PPHSDK+SyviviaSwiper";

    // Track Status Settings
    // 0x00 = TrackData Ok
    // 0x01 = TrackData Read Error
    // 0x02 = TrackData is Blank
    static final int TRACK_DECODE_STATUS__TRACKOK = 0;
    static final int TRACK_DECODE_STATUS__TRACKREADERROR = 1;
    static final int TRACK_DECODE_STATUS__TRACKISBLANK = 2;

    /**
     * Set only from outside through markAudioJackDeviceAsPlugged; nothing in this class queries
     * the device to update it.
     */
    private boolean mIsDevicePluggedIn;
    private static SyviviaSwiper mInstance;
    /**
     * Becomes true only after a web-fetched configuration response has been applied, and it is
     * never reset.
     */
    private boolean mSyviviaConfigured;
    /**
     * The reader library posts every message here, and SyviviaCallback handles them on the thread
     * whose Looper was current when the Handler was built.
     */
    private Handler mSyviviaAudioChannelHandler;
    private SyviViaSCRA mSyviviaDevice;
    /**
     * Describes this phone to the configuration service. It is set to null once a configuration
     * XML has been fetched, which is only reached when the cached XML was empty, so later calls
     * never use it again.
     */
    private SCRAConfigurationDeviceInfo mDeviceInfo;
    /**
     * Cached configuration XML. Empty means nothing has been fetched yet, which sends
     * setupAudioParameters to the web service.
     */
    private String mSyviviaConfigXML = "";
    private Context mContext;
    /**
     * May be null. Every notification checks it first, so events that arrive while no observer is
     * set are dropped.
     */
    private CardReaderObserver mObserver = null;
    private static final String CONFIGWS_USERNAME = "YOUR_CONFIGWS_USERNAME";
    private static final String CONFIGWS_PASSWORD = "YOUR_CONFIGWS_PASSWORD";
    public static final String CONFIGWS_URL = "https://deviceconfig.magensa.net/service.asmx";


    /**
     * @param context application specific context.
     */
    private SyviviaSwiper(Context context) {
        mContext = context;
        initSyviviaDevice();
    }

    /**
     * Only the first call creates the instance, so any context passed on later calls is ignored.
     */
    public static SyviviaSwiper getInstance(Context context) {
        if (null == mInstance) {
            mInstance = new SyviviaSwiper(context);
        }
        return mInstance;
    }

    private void initSyviviaDevice() {
        // The Handler is created first because the SyviViaSCRA constructor takes it as the target
        // for device messages.
        mSyviviaAudioChannelHandler = new Handler(new SyviviaCallback());
        mSyviviaDevice = new SyviViaSCRA(mSyviviaAudioChannelHandler);
        mDeviceInfo = new SCRAConfigurationDeviceInfo();
    }

    @Override
    public AudioJackCardReaderInterface getAudioJackReaderInterface() {
        return this;
    }

    @Override
    public BluetoothCardReaderInterface getBluetoothReaderInterface() {
        // This reader works only over the audio jack, so it offers no Bluetooth interface.
        return null;
    }

    @Override
    public void listenForCardEvents() {
        // setupAudioParameters catches its own MTSCRAException, so this catch mainly covers
        // openDevice. In either case the failure is only logged, and the caller and observer get
        // no signal.
        try {
            setupAudioParameters();
            Logging.d(LOG_TAG, "listenForCardEvents Opening syvivia device");
            mSyviviaDevice.openDevice();
        } catch (MTSCRAException e) {
            Logging.e(LOG_TAG, "Error setupAudioParameters: " + e.getMessage());
            e.printStackTrace();
        }
    }

    @Override
    public void stopTransaction() {
        // Clears buffered data and closes the device. Listening resumes only when
        // listenForCardEvents opens it again.
        mSyviviaDevice.clearBuffers();
        mSyviviaDevice.closeDevice();
    }

    @Override
    public boolean isConnected() {
        // Always false. Connection for this reader is reported through the observer's
        // onDeviceDetected instead.
        return false;
    }

    @Override
    public String getName() {
        // Yields the simple class name, "SyviviaSwiper".
        return SyviviaSwiper.this.getClass().getSimpleName();
    }

    @Override
    public CardReaderListener.ReaderTypes getReaderType() {
        return CardReaderListener.ReaderTypes.MagneticCardReader;
    }

    @Override
    public CardReaderInterface.DeviceTypes getDeviceType() {
        return CardReaderInterface.DeviceTypes.SyviviaReader;
    }

    @Override
    public CardReaderInterface.DeviceFamily getDeviceFamily() {
        return CardReaderInterface.DeviceFamily.MagneticCardReader;
    }


    @Override
    public void getDeviceInfo(DefaultResponseHandler<CardReaderInfo, PPError<CardReaderInfo.Status>> deviceInfoRequestListener) {

    }


    @Override
    public void setObserver(CardReaderObserver observer) {
        mObserver = observer;
    }

    @Override
    public void removeObserver() {
        mObserver = null;
    }

    @Override
    public void markAudioJackDeviceAsPlugged(boolean value) {
        mIsDevicePluggedIn = value;
    }

    @Override
    public boolean isAudioJackDevicePlugged() {
        return mIsDevicePluggedIn;
    }

    @Override
    public void emitFakeConnectedEventForAutomation() {

    }

    /*
     * Sets the XML configuration for the reader. When no configuration is
     * cached yet, it is fetched from the configuration web service for this
     * phone model and applied; otherwise the cached XML is applied.
     */
    void setupAudioParameters() throws MTSCRAException {
        try {
            String strXMLConfig = "";
            strXMLConfig = null;
            if (mSyviviaConfigXML.length() == 0 && strXMLConfig != null && strXMLConfig.length() > 0) {
                Logging.d(LOG_TAG, "Fetching syvivia xml from shared prefs");
                mSyviviaConfigXML = strXMLConfig;
            }
            // An empty cache goes to the web service; otherwise the cached XML is applied. After
            // one non-empty fetch, every later call takes the else branch.
            if (mSyviviaConfigXML.length() <= 0) {
                Logging.d(LOG_TAG, "Retrieve Configuration From Web....");

                // 3 = platform, 5 = model
                mDeviceInfo.setProperty(3, "Android");
                // The model is upper-cased before it is sent, so a Build.MODEL of "ab-12" goes out
                // as "AB-12".
                mDeviceInfo.setProperty(5, android.os.Build.MODEL.toUpperCase());

                // An empty result leaves the cache empty, so the next call to setupAudioParameters
                // asks the web service again.
                strXMLConfig = mSyviviaDevice.getConfigurationXML(CONFIGWS_USERNAME,
                        CONFIGWS_PASSWORD,
                        0,
                        mDeviceInfo,
                        CONFIGWS_URL,
                        10000);

                if (strXMLConfig.length() > 0) {
                    ProcessMessageResponse pResponse = mSyviviaDevice.getConfigurationResponse(strXMLConfig);
                    if (pResponse != null) {
                        Logging.d(LOG_TAG, "Setting Configuration From Response...." + pResponse);
                        mSyviviaDevice.setConfigurationResponse(pResponse);
                        mSyviviaConfigured = true;
                    }
                    // The XML is cached even when no response object could be built from it, so
                    // later calls apply it through setConfigurationXML instead of fetching it
                    // again.
                    mSyviviaConfigXML = strXMLConfig;
                    mDeviceInfo = null;

                }
            } else {
                Logging.d(LOG_TAG, "Setting Configuration Locally From XML....");
                mSyviviaDevice.setConfigurationXML(mSyviviaConfigXML);
            }


        } catch (MTSCRAException ex) {
            // Failures are logged and swallowed, so listenForCardEvents still goes on to open the
            // device without a configuration.
            Logging.e(LOG_TAG, "Exception:" + ex.getMessage());
        }
    }


    /**
     * Only state 1 is acted on. The observer hears of a connection only when isDeviceConnected
     * also reports true, and other states produce no callback.
     */
    private void handleStateChangeNotifications(int arg1) {
        switch (arg1) {
            case 1: // connected
                if (mSyviviaDevice.isDeviceConnected()) {
                    if (null != mObserver) {
                        mObserver.onDeviceDetected(true, CardReaderInterface.DeviceTypes.SyviviaReader, CardReaderInterface.DeviceFamily.MagneticCardReader);
                    }
                    Logging.d(LOG_TAG, "Inside the request to listenForCardEvents...and it looks like we are connected!");
                } else {
                    Logging.d(LOG_TAG, "Inside the request to listenForCardEvents; we are NOT connected :-(");
                }
                break;
            default:
                break;
        }
    }

    private void logSwipeFailureToCal(int reason) {
        // reason is one of the CalMessage swipe failure codes chosen in parseCardData. The KSN is
        // read from the device at the moment of logging.
        Logging.logSwipeFailed(CardReaderInterface.DeviceTypes.SyviviaReader, reason, mSyviviaDevice.getKSN());
    }

    private void logSwipeSuccessToCal() {
        Logging.d(LOG_TAG, "In SyviviaSwiper, calling successfulPaymentEntry ");
        // Records the successful payment entry for transaction timing before the success is logged
        // with the KSN.
        TransactionTimeTracker.successfulPaymentEntry(); // Swipe Success
        String ksn = mSyviviaDevice.getKSN();
        Logging.logSwipeSuccess(CardReaderInterface.DeviceTypes.SyviviaReader, ksn);
    }

    //Direct Map from the items we FETCH from the card data
    private PPCreditCard constructCardObjectFromSwiperData(SyviViaSCRA swiper) {
        // Returns null if any step throws, and parseCardData treats a null card as a failed swipe.
        JSONObject secureData = new JSONObject();
        PPCreditCard card = null;
        PPCreditCard.Builder cardBuilder = new PPCreditCard.Builder();

        try {
            String lFour = swiper.getCardLast4();
            String fFour = null;
            String fName = null;
            String lName = null;
            // secureData gathers the raw and masked tracks, serial, KSN and MagnePrint values as
            // the card's invisible data. Name and first and last four digits are set separately as
            // visible fields.
            secureData.put("type", "SYVIVIA");
            secureData.put("track1", swiper.getTrack1());
            secureData.put("track2", swiper.getTrack2());
            secureData.put("serial", swiper.getDeviceSerial());
            String ksn = swiper.getKSN();
            secureData.put(CreditCardInternals.KSN_TAG, ksn);
            secureData.put("mp", swiper.getMagnePrint());
            secureData.put("mpstatus", swiper.getMagnePrintStatus());
            secureData.put("lastFour", swiper.getCardLast4());
            secureData.put("cardName", swiper.getCardName());
            secureData.put("track1masked", swiper.getTrack1Masked());
            secureData.put("track2masked", swiper.getTrack2Masked());
            secureData.put("track3masked", swiper.getTrack3Masked());
            secureData.put("track3", swiper.getTrack3());

            // Skips the first character of masked track 2, so ";412345=..." gives fFour "4123". A
            // value shorter than five characters leaves fFour null.
            if (swiper.getTrack2Masked().length() >= 5) {
                fFour = swiper.getTrack2Masked().substring(1, 5);
            }

            String trackData = swiper.getTrack1Masked();
            int start = -1;
            int end = -1;

            // Matches a single caret, which separates the fields in track 1.
            Pattern pattern = Pattern.compile("[\\^]");
            Matcher matcher = pattern.matcher(trackData);
            // Splits track 1 at its carets, e.g. "...^DOE/JOHN^..." gives last name "DOE" and
            // first name "JOHN". Without a "/", the first space ends the last name, and without
            // either the whole name is the last name. Only the part between the carets is searched.
            if (matcher.find()) {
                start = matcher.start() + 1;
                // With no second caret, nameEnd is -1 and substring throws. The catch below then
                // leaves card null, and the swipe is reported through the failure path.
                int nameEnd = matcher.find() ? matcher.start() : -1;
                end = trackData.indexOf("/", start);
                if (end < 0 || end > nameEnd)
                    end = trackData.indexOf(" ", start); // NO / in the track1 data
                if (end < 0 || end > nameEnd)
                    end = nameEnd;
                lName = trackData.substring(start, end).trim();

                // first name
                start = Math.min(end + 1, nameEnd);
                end = nameEnd;

                fName = trackData.substring(start, end).trim();
            }

            // CVV is not set
            card = cardBuilder.setNameOnCard(fName, lName).setCardInvisibleData(secureData)
                    .setFirstFour(fFour).setLastFour(lFour)
                    .setCardIssuer(CardIssuer.getType(fFour)).setDataSourceType(SecureCreditCard.DataSourceType.SYVIVIA).build();

        } catch (Exception e) {
            e.printStackTrace();
        }

        return card;
    }


    // Detect Card Data Change, get Account data and create Credit card object
    private void parseCardData() {
        Logging.d(LOG_TAG, "Receive Card Data");

        // Reads every field from the device at this point, so the data must still be buffered,
        // before the clear and reopen at the end of this method.
        PPCreditCard card = constructCardObjectFromSwiperData(mSyviviaDevice);

        if (card != null) {
            String SN = mSyviviaDevice.getDeviceSerial();
            String FW = mSyviviaDevice.getFirmware();
            // The reader info is sent with status SWIPER_IN alongside the card, using the serial,
            // firmware and name read right after the swipe.
            CardReaderInfo swiperInfo = new CardReaderInfo(SN, FW, mSyviviaDevice.getDeviceName(), CardReaderInfo.Status.SWIPER_IN);

            if (null != mObserver) {
                // The card is delivered before the reader info, and both are sent only when an
                // observer is set. Success is logged either way.
                mObserver.onSwipeDetected(card);
                mObserver.onCardReaderInfoReceived(swiperInfo);
            }

            logSwipeSuccessToCal();
        } else {
            // The swipe was not succesful
            // The decodeStatus will have that failed reason, so forward to the UI
            // NOTE: have to get the decodeStatus from the device, because that is the raw result

            String rawTrackDecodeStatus = mSyviviaDevice.getTrackDecodeStatus();
            // A missing or non-numeric status becomes -1, which reaches the default case. A string
            // such as "01" parses to 1, the read-error case.
            int trackDecodeStatus;
            try {
                trackDecodeStatus = Integer.parseInt(rawTrackDecodeStatus);
            } catch (Exception e) {
                trackDecodeStatus = -1;
            }

            String formattedMessage;
            switch (trackDecodeStatus) {
                // A status of OK with no card means the card could not be built, for example from
                // track 1 without a second caret. The message reports the raw track lengths and
                // status.
                case TRACK_DECODE_STATUS__TRACKOK:
                    formattedMessage = "Syvivia Swipe successful, failed to construct PPCreditCard instance. " +
                            "(Track 1 Length: %d, Track 2 Length: %d), decodeStatus: %s";
                    formattedMessage = String.format(formattedMessage, mSyviviaDevice.getTrack1().length(), mSyviviaDevice.getTrack2().length(),
                            rawTrackDecodeStatus);

                    if (null != mObserver) {
                        mObserver.onDeviceError(formattedMessage);
                    }
                    logSwipeFailureToCal(CalMessage.CalMessageSwipeFailureEnum.ePPHSwipeFailureCode_SwipeButNoTrackData.getVal());
                    break;

                // A blank track is reported as a device error and logged with the same
                // no-track-data code as the OK case.
                case TRACK_DECODE_STATUS__TRACKISBLANK:
                    formattedMessage = "Swipe successful, but got bad data (%d, %d), decodeStatus: %s";
                    formattedMessage = String.format(formattedMessage, mSyviviaDevice.getTrack1().length(), mSyviviaDevice.getTrack2().length(),
                            rawTrackDecodeStatus);

                    if (null != mObserver) {
                        mObserver.onDeviceError(formattedMessage);
                    }
                    logSwipeFailureToCal(CalMessage.CalMessageSwipeFailureEnum.ePPHSwipeFailureCode_SwipeButNoTrackData.getVal());
                    break;

                // A read error is the only case that calls onSwipeFailed instead of onDeviceError.
                case TRACK_DECODE_STATUS__TRACKREADERROR:
                    if (null != mObserver) {
                        mObserver.onSwipeFailed();
                    }
                    logSwipeFailureToCal(CalMessage.CalMessageSwipeFailureEnum.ePPHSwipeFailureCode_TrackReadySwipeFailed.getVal());
                    break;

                default:
                    formattedMessage = "Unable to construct PPCreditCard instance, and received an undefined decodeStatus: %s";
                    formattedMessage = String.format(formattedMessage, rawTrackDecodeStatus);

                    if (null != mObserver) {
                        mObserver.onDeviceError(formattedMessage);
                    }
                    logSwipeFailureToCal(CalMessage.CalMessageSwipeFailureEnum.ePPHSwipeFailureCode_DecodeUnknownError.getVal());
                    break;
            }
        }

        // This seems to reset the card reader
        mSyviviaDevice.clearBuffers();
        // This runs after both success and failure, so the reader is reopened for the next swipe
        // whatever the outcome.
        mSyviviaDevice.closeDevice();
        mSyviviaDevice.openDevice();

    }

    /*
     * Callback class from SCRA to JAVA application for all device related
     * messages
     */
    private class SyviviaCallback implements Handler.Callback {

        @Override
        public boolean handleMessage(Message msg) {
            try {

                // what selects the message kind (1 state change, 2 data start, 3 data changed, 4
                // error), and arg1 carries the new state for kind 1.
                switch (msg.what) {
                    case 1: // device state change
                        handleStateChangeNotifications(msg.arg1);
                        Logging.d(LOG_TAG, "Device state change message has been received. msg = " + msg.arg1);
                        break;
                    case 2: // data start
                        Logging.d(LOG_TAG, "Device message data start");
                        break;
                    case 3: // data changed
                        Logging.d(LOG_TAG, "Device message data change - card reading done?");
                        parseCardData();

                        // The device is opened once more after parseCardData, which itself ends by
                        // clearing buffers and closing and reopening the device.
                        mSyviviaDevice.openDevice();

                        break;
                    case 4: // error
                        // An error resets the reader with the same clear, close and open sequence
                        // used after a swipe. Nothing is sent to the observer.
                        mSyviviaDevice.clearBuffers();
                        mSyviviaDevice.closeDevice();
                        mSyviviaDevice.openDevice();
                        Logging.w(LOG_TAG, "Device message data has thrown some kind of error");
                        break;
                    default:
                        break;
                }

            } catch (Exception ex) {
                Logging.e(LOG_TAG, "Exception:" + ex.getMessage());
            }
            // Returning false lets the Handler also run its own handleMessage, which a plain
            // Handler leaves empty.
            return false;
        }
    }
}
