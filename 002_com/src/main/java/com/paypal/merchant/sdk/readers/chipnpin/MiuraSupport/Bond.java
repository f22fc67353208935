/*
 * Drives a card-payment terminal over Bluetooth as a single shared instance. Public methods build
 * command packets and write them through the Bluetooth service. The terminal's replies come back
 * through parseResponse, which joins chained packets and routes each message either by the current
 * system state or by its template byte. One integer system state is shared by the sending and
 * receiving sides, so each multi-step exchange (P2PE file reads, DUKPT key import, file update,
 * image configuration) relies on the state set before a command still holding when its reply
 * arrives. Results go to a terminal status listener and a transaction status listener, which most
 * paths call directly.
 */
package com.paypal.merchant.sdk.readers.chipnpin.MiuraSupport;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.paypal.merchant.sdk.R;
import com.paypal.merchant.sdk.domain.Currency;
import com.paypal.merchant.sdk.internal.SDKCore;
import com.paypal.merchant.sdk.internal.simulator.SimulatorNetworkService;
import com.paypal.merchant.sdk.internal.sound.SoundNotification;
import com.paypal.merchant.sdk.internal.util.Logging;
import com.paypal.merchant.sdk.internal.util.StringUtil;
import com.paypal.merchant.sdk.readers.chipnpin.MiuraSupport.listeners.TerminalStatusListener;
import com.paypal.merchant.sdk.readers.chipnpin.MiuraSupport.listeners.TerminalStatusListener.BatteryStatus;
import com.paypal.merchant.sdk.readers.chipnpin.MiuraSupport.listeners.TerminalStatusListener.ImportKeyException;
import com.paypal.merchant.sdk.readers.chipnpin.MiuraSupport.listeners.TerminalStatusListener.InitP2PEException;
import com.paypal.merchant.sdk.readers.chipnpin.MiuraSupport.listeners.TerminalStatusListener.P2PEException;
import com.paypal.merchant.sdk.readers.chipnpin.MiuraSupport.listeners.TerminalStatusListener.P2PEStatus;
import com.paypal.merchant.sdk.readers.chipnpin.MiuraSupport.listeners.TransactionStatusListener;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.Charset;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Platform lint annotation marking the class for API level 5; it does not change what runs.
 */
@TargetApi(5)
public final class Bond {

    /**
     * Plain int constants rather than an enum: txType accepts any int, but only these two values
     * reach the sale and refund branches in handleCardRemovedEvent,
     * handleOnlineAuthorisationRequiredTemplate and handleTransactionDeclinedTemplate.
     */
    public static class TransactionType {

        public static final int SALE_TRANSACTION = 0;

        public static final int REFUND_TRANSACTION = 32;

    }

    /**
     * State with no multi-step exchange active; set at construction, on connection failure or
     * loss, on abort, and when the terminal reports it has powered on.
     */
    protected static final int STATE_IDLE = 9;

    private static final String TAG = "BOND LIB";

    /**
     * Boxed Byte constants; comparing them with the primitive status byte from tag DFA102 unboxes
     * them, so the check compares numbers rather than object identity.
     */
    private static final Byte PIN_STATUS_OK = 0x02;
    private static final Byte PIN_STATUS_INCORRECT = 0x03;
    private static final Byte PIN_STATUS_LAST_ATTEMPT = 0x01;

    /**
     * Values stored in currentSystemState. Only their distinctness matters; parseResponse and
     * handleSelectFileTemplate compare against them to decide what an incoming reply belongs to.
     */
    private static final int STATE_WAITING_FOR_CARD = 1;

    private static final int STATE_PROCESSING_CARD = 2;

    private static final int STATE_WAITING_FOR_PIN = 3;

    private static final int STATE_PROCESSING_ONLINE_RESPONSE = 6;

    private static final int STATE_WAITING_FOR_TERMINAL = 10;

    /**
     * The P2PE states mark the select and read steps that initP2PE starts after the terminal
     * accepts COMMAND_INIT_P2PE; READING_P2PE_FILES makes parseResponse pass raw reply data to
     * readP2PEFileResponseReceived.
     */
    private static final int SELECTING_P2PE_FILES = 11;

    private static final int READING_P2PE_FILES = 12;

    /**
     * The DUKPT states walk the key import: select a file, write its chunks (raw acknowledgements
     * counted while WRITING_DUKPT_FILES), then process all files (the status word mapped to
     * importKeySuccessful or importKeyFailed).
     */
    private static final int SELECTING_DUKPT_FILES = 13;

    private static final int WRITING_DUKPT_FILES = 14;

    private static final int CHECKING_P2PE_STATUS = 15;

    private static final int INITIALIZING_P2PE = 16;

    private static final int PROCESSING_DUKPT_FILES = 17;

    /**
     * Once a file has been selected for update, a 6F reply falls to the else branch of
     * handleSelectFileTemplate, which matches the file name against filesPendingForUpdate.
     */
    private static final int SELECTING_UPDATE_FILE = 18;

    private static final int UPDATING_FILE = 19;

    private static final int CONFIGURING_TERMINAL_IMAGES = 20;

    private static final int STATE_WAITING_FOR_CARD_TAP = 21;

    private static final String LOG_TAG = "Bond";

    /**
     * Static and public, so it is shared by the whole process; it defaults to true and is read
     * only by the swipe handling and sigRequired.
     */
    public static boolean DEBUG = true;

    private final Context _ctx;

    /**
     * Pending update files keyed by file id. addUpdateFile replaces any earlier file with the same
     * id. Entries leave the map only when streamed, and HashMap iteration order decides which one
     * streams next, not the order of insertion.
     */
    private final Map<String, File> filesPendingForUpdate = new HashMap<String, File>();

    /**
     * Largest number of bytes asked for in one P2PE read APDU; getReadLen clamps it to what is
     * left of the current file.
     */
    private final int READ_FILE_CHUNK_SIZE = 240;

    /**
     * Lazily created single instance; it keeps the Context from the first getInstance call.
     */
    private static Bond _bond = null;

    /**
     * Written by setSystemState from both the request methods and the reply handlers; reading it
     * is how a status-word-only reply is tied to the command that caused it.
     */
    private int currentSystemState;

    protected TerminalStatusListener terminalStatusListener;

    protected boolean transactionInProgress;

    protected boolean PINEntryInProgress;

    protected int chipFailedCounter;

    /**
     * Set while packets with the low PCB bit arrive; receivedMessageBytes accumulates their data
     * until a packet without the bit completes the message.
     */
    boolean isReadingChainedMessage;

    byte[] receivedMessageBytes;

    /**
     * The list passed to asyncImportDUKPTKeys, held by reference and walked by
     * currentDUKPTFileIndex; changing it during an import changes which files are written.
     */
    ArrayList<TerminalKey> DUKPTFiles;

    /**
     * Set after the third consecutive invalid-chip report or on status 9F28; a card swipe is then
     * reported as allowed, and removing the card can produce cardSwipeFailed.
     */
    private boolean fallbackSwipeAllowedForChipCard;

    /**
     * Set after the first or second invalid-chip report so that removing the card reports
     * cardRemoved and resets the card status, which lets a new insertion be recognised.
     */
    private boolean retryChipCardInsert;

    private TransactionStatusListener transactionStatusListener;

    private BluetoothServiceListenerImpl bluetoothServiceListener;

    private BluetoothService bluetoothService;

    private long amount;

    private int currencyCode;

    private int txType = Bond.TransactionType.SALE_TRANSACTION;

    /**
     * Passed unchanged to updatingTerminal each time the terminal accepts a selected update file;
     * the stream itself never reads it.
     */
    private long _currentModuleSize = 0;

    /**
     * Holds the last scheduled incorrect-PIN delay timer; each call to startLastAttemptWaitTimer
     * replaces the reference with a new daemon timer.
     */
    private Timer _lastConnectWaitTimer = null;

    /**
     * Set when incorrectPIN(true) has been sent, so the pending timer task skips its own
     * incorrectPIN(false) call; the task clears it afterwards.
     */
    private boolean _incorrectPinNotified = false;

    /**
     * Set when the terminal reports the last PIN attempt; a following incorrect-PIN status then
     * reports cardBlocked instead of starting the delay timer.
     */
    private boolean _lastPinAttemptNotified = false;

    /**
     * Kept in addition to the card status; isCardInserted() returns true if either this flag is
     * set or the status is PRESENT.
     */
    private boolean isCardInserted = false;

    /**
     * Set from tag DF30 when online authorisation is required. MSD makes the cancel key only
     * dismiss the reader, and the tag-48 insert and invalid-chip branches run only while the value
     * is UnKnown.
     */
    private ContactLessType _contactLessMode = ContactLessType.UnKnown;

    private CardStatus currentCardStatus;

    /**
     * Fixed list of the files read from the terminal during P2PE initialisation, in the order they
     * are read and handed on.
     */
    private String[] P2PEFileNames;

    /**
     * Index into P2PEFileNames for the file being read; it reaches the array length when all files
     * are collected.
     */
    private int currentP2PEFileIndex;

    /**
     * Size of the current P2PE file, decoded from tag 80 of the select reply;
     * currentP2PEFileCurrentOffset counts the bytes asked for so far.
     */
    private int currentP2PEFileSize;

    private int currentP2PEFileCurrentOffset;

    /**
     * Buffer sized to currentP2PEFileSize when tag 80 arrives; each read reply is copied in at the
     * current offset.
     */
    private byte[] currentP2PEFileContent;

    private ArrayList<TerminalKey> P2PEFiles;

    private int currentDUKPTFileIndex;

    /**
     * Counts acknowledgements of write chunks for the current DUKPT file; when it equals
     * messageCounter, the chunk count set by importKey, the import moves on.
     */
    private int importKeyResponseCounter;

    private int messageCounter;

    /**
     * System time in milliseconds of the last contactless online-authorisation event. Zero means
     * none, so the gap measured when the cancel key is pressed is the whole current time, far
     * above the 1000 ms limit.
     */
    private long onlineAuthorizationEventReceivedTime;

    private SoundNotification mSoundNotification;

    public static enum ContactLessType {
        MSD,
        Chip,
        UnKnown
    }

    /**
     * Set by asyncGetTerminalInformation and cleared when an ED tag is handled, so the same tag is
     * read as device information once and as EMV configuration versions otherwise.
     */
    private boolean mIsHandlingDeviceInfoResponse = false;

    /**
     * Only set when SDKCore reports the mock server; it turns the next declined template into a
     * delayed fake approval.
     */
    private boolean mShouldSimluateTerminalApprove = false;

    /**
     * Private so that instances come only from getInstance; it fixes the P2PE file list, zeroes
     * all exchange counters and creates the Bluetooth service bound to a listener that wraps this
     * instance.
     */
    private Bond(Context ctx) {
        _ctx = ctx;

        // The array order is the read order: asyncGetP2PEKeys starts at index 0, readNextP2PEFile
        // advances one by one, and the listener receives the keys in this order.
        P2PEFileNames = new String[4];
        P2PEFileNames[0] = "suggested-iksn.txt";
        P2PEFileNames[1] = "prod-sign.crt";
        P2PEFileNames[2] = "terminal.crt";
        P2PEFileNames[3] = "temp-keyload.crt";

        currentP2PEFileIndex = 0;
        currentP2PEFileSize = 0;
        currentP2PEFileCurrentOffset = 0;
        currentP2PEFileContent = null;
        P2PEFiles = new ArrayList<TerminalKey>();
        currentDUKPTFileIndex = 0;

        importKeyResponseCounter = 0;

        messageCounter = 0;

        onlineAuthorizationEventReceivedTime = 0;

        // The listener needs this instance, so the Bluetooth service can only be obtained after
        // the object exists; the service is held in bluetoothService for sending.
        bluetoothServiceListener = new BluetoothServiceListenerImpl(this);
        bluetoothService = Common.getBluetoothService(bluetoothServiceListener);

        isReadingChainedMessage = false;
        amount = 0;
        // Default currency code, used only until initiateEmvTransaction overwrites it from the
        // Currency argument.
        currencyCode = 826;
        chipFailedCounter = 0;
        setCurrentCardStatus(CardStatus.IDLE);
        setSystemState(STATE_IDLE);
        transactionInProgress = false;
        PINEntryInProgress = false;
        fallbackSwipeAllowedForChipCard = false;
        retryChipCardInsert = false;
        mSoundNotification = new SoundNotification(ctx);
        isCardInserted = false;
        _contactLessMode = ContactLessType.UnKnown;
    }

    /**
     * Gets new instance of {@link Bond} if not already created.
     * 
     * @param ctx
     *            @see {@link Context}
     * @return Returns a new instance of {@link Bond} if not already created.
     */
    public static Bond getInstance(Context ctx) {
        // Not synchronised. The first caller's context is kept, and later calls return the same
        // object and ignore their ctx.
        if (_bond == null) {
            _bond = new Bond(ctx);
        }
        return _bond;
    }
    
    /**
     * Enables the debugging mode.
     * 
     * @param debug
     */
    public static void setDebug(boolean debug) {
        // Changes the static flag for every caller, since all share one instance.
        DEBUG = debug;
    }

    /**
     * @see {@link CardStatus}
     * @return see {@link CardStatus}
     */
    public CardStatus getCurrentCardStatus() {
        return currentCardStatus;
    }

    /**
     * @see {@link CardStatus}
     * @param currentCardStatus
     *            see {@link CardStatus}
     */
    private void setCurrentCardStatus(CardStatus currentCardStatus) {
        this.currentCardStatus = currentCardStatus;
    }

    /**
     * Gets context.
     * 
     * @return Returns the context supplied to the constructor.
     */
    public Context getContext() {
        return _ctx;
    }

    /**
     * Checks the connection state.
     * 
     * @return Returns <code>true</code> if the terminal is connected.
     */
    public boolean isTerminalConnected() {
        // Under emulation for automation testing it reports connected without looking at
        // Bluetooth; otherwise it looks up the service again from Common and treats state value 2
        // as connected.
        if (SDKCore.isMiuraEmulationForAutomationTestingEnabled())
            return true;
        return Common.getBluetoothService(bluetoothServiceListener)
                .getState() == 2 ? true : false;
    }

    /**
     * Sets terminal status update listener here.
     * 
     * @param terminalStatusListener
     *            @see {@link TerminalStatusListener}
     */
    public void setTerminalStatusListener(
            TerminalStatusListener terminalStatusListener) {
        this.terminalStatusListener = terminalStatusListener;
    }

    /**
     * Sets transaction context update listener here.
     * 
     * @param transactionStatusListener
     *            @see {@link TransactionStatusListener}
     */
    public void setTransactionStatusListener(
            TransactionStatusListener transactionStatusListener) {
        this.transactionStatusListener = transactionStatusListener;
    }

    /**
     * Listens for swipe events, after this call you will get a call-back on
     * {@link TransactionStatusListener#cardInserted()} event when the card is
     * inserted
     */
    public void startListeningForCardEvents() {
        // Calls connectionLost on the terminal listener, so that listener must already be set.
        if (isTerminalConnected() == false) {
            terminalStatusListener.connectionLost();
            return;
        }

        // Returns silently while a transaction is in progress, so card-event registration cannot
        // interrupt one.
        if (transactionInProgress) {
            Logging.v(TAG,
                    "Transaction already in progress. Returning back.");
            return;
        }

        // resetState clears the chip failure count, fallback and retry flags, amount and
        // contactless mode before registering, so nothing from an earlier card carries into the
        // new wait; listenForCardEvents then marks the status LISTENING.
        resetState();
        listenForCardEvents();
        setSystemState(STATE_WAITING_FOR_CARD);
    }

    /**
     * Initiates an
     * <ul>
     * <li>EMV card transaction, or
     * <li>EMV refund
     * <ul/>
     * 
     * @param amount
     *            in minimum units of the currency in use, for instance $0.01.
     * @param currency
     *            for transaction.
     * @param transactionType
     *            see TransactionType
     * @param isContactLessTransaction
     *            passing <code>true</code> initiates contactless transaction.
     */

    public void initiateEmvTransaction(long amount, Currency currency,
            int transactionType,
            boolean isContactLessTransaction) {
        // The flag is set before startTransaction, which returns without sending when the flag is
        // false or the amount is not above zero; with a zero amount nothing is sent and the flag
        // stays true.
        transactionInProgress = true;
        this.amount = amount;
        this.currencyCode = currency.getCode();
        txType = transactionType;
        PINEntryInProgress = false;
        retryChipCardInsert = false;
        fallbackSwipeAllowedForChipCard = false;
        // Per-transaction counters and flags are cleared here, so three failed chip reads in one
        // transaction do not count toward fallback in the next.
        chipFailedCounter = 0;
        onlineAuthorizationEventReceivedTime = 0;
        _contactLessMode = ContactLessType.UnKnown;
        startTransaction(isContactLessTransaction);
    }

    /**
     * Clears card-level state but leaves transactionInProgress, txType, currencyCode and the
     * system state untouched.
     */
    void resetState() {
        retryChipCardInsert = false;
        fallbackSwipeAllowedForChipCard = false;
        chipFailedCounter = 0;
        setCurrentCardStatus(CardStatus.IDLE);
        amount = 0;
        _contactLessMode = ContactLessType.UnKnown;
        onlineAuthorizationEventReceivedTime = 0;
    }

    /**
     * This method is called after the pin-pad is found and paired to update
     * listeners about the same.
     * 
     * @param pinPadName
     */
    public void readerConnected(String pinPadName) {
        // Sets the waiting-for-terminal state before notifying the listener, so a command the
        // listener sends in its callback runs with that state already in place.
        terminalConnected(pinPadName);
        terminalStatusListener.connected(pinPadName);
    }

    /**
     * This method is called to notify that the connection could not be
     * established to the pinpad.
     */
    public void readerConnectionFailed() {
       // Same clean-up as readerDisconnected, then connectionFailed instead of connectionLost.
       setSystemState(STATE_IDLE);
        transactionInProgress = false;
        isCardInserted = false;
        setCurrentCardStatus(CardStatus.IDLE);
       terminalStatusListener.connectionFailed();
    }

    /**
     * This method is called to notify that the pinpad was disconnected.
     */
    public void readerDisconnected() {
        setSystemState(STATE_IDLE);
        transactionInProgress = false;
        isCardInserted = false;
        setCurrentCardStatus(CardStatus.IDLE);
        terminalStatusListener.connectionLost();
    }

    /**
     * This method is called to notify that the connection procedure has
     * started.
     * 
     * @param pinPadName
     */
    public void connectingToReader(String pinPadName) {
        // Unlike the other notification paths, it skips the call when no terminal listener is set
        // yet.
        if (null != terminalStatusListener) {
            terminalStatusListener.connecting(pinPadName);
        }
    }

    /**
     * Finalizes the current transaction. Call this method after you use the
     * authorization code and the transaction counter.
     */
    public void onTransactionFinalize() {
        // Only clears the local flag; no command is sent to the terminal.
        transactionInProgress = false;
    }

    /**
     * Aborts the current transaction.<br>
     * Call this method to abort the transaction.
     */
    public void abortTransaction() {
        if (isTerminalConnected() == false) {
            terminalStatusListener.connectionLost();
            return;
        }

        Logging.v(TAG, "Aborting transaction....");
        // Sends the abort first, then drops to idle. The card status is reset only when the card
        // is not PRESENT, so a card still in the slot is handled as a removal when the terminal
        // reports an empty slot.
        sendMessage(CommandPacket.COMMAND_ABORT_TRANSACTION);

        setSystemState(STATE_IDLE);
        if (isCardRemoved()) {
            setCurrentCardStatus(CardStatus.IDLE);
        }

        transactionInProgress = false;
    }

    private boolean isCardRemoved() {
        return !CardStatus.PRESENT.equals(currentCardStatus);
    }

    /**
     * Can be used to tell if the card is physically present in the slot of the
     * PIN-pad, works with the chip cards.
     * 
     * @return Returns <code>true<code> when the card(chip card) is physically plugged into the PIN-pad.
     */
    public boolean isCardInserted() {
        // True while either the inserted flag or a PRESENT status holds;
        // handleCardRemovedWhenCardPresent clears both.
        return isCardInserted || CardStatus.PRESENT.equals(currentCardStatus);
    }

    /**
     * Displays text on the terminal screen.
     * 
     * @param text
     *            - The text to be displayed.
     * @param shouldDisplaySystemIcons
     *            - Indicates whether to show the system icons.
     */
    public void displayTextOnTerminalScreen(String text,
            boolean shouldDisplaySystemIcons) {
        if (isTerminalConnected() == false) {
            terminalStatusListener.connectionLost();
            return;
        }

        Logging.v(TAG, "displayTextOnTerminalScreen.....");
        // Length limits count characters and Windows-1252 is one byte per character, so the checks
        // match the byte count: with icons, 63 or more characters are rejected; without, 84 or
        // more. A 70-character text is dropped with icons but sent without. Rejections are only
        // logged.
        if (shouldDisplaySystemIcons
                && text.length() >= 63) {
            Logging.d(TAG,
                    "text length greater than max chars allowed for display with system icons.");
            return;
        }

        if (text.length() >= 84) {
            Logging.d(TAG, "text length greater than max chars allowed.");
            return;
        }
        // Characters with no Windows-1252 mapping are replaced by String.getBytes with a
        // substitute byte rather than failing.
        byte[] dataBytes = text.getBytes(Charset.forName("Windows-1252"));
        CommandPacket packet = CommandPacket.getDisplayTextCommand(dataBytes,
                shouldDisplaySystemIcons);
        sendMessage(packet);
    }

    /**
     * Displays the Image on the PIN-Pad
     * 
     * @param imageResourceFileName
     *            - The resource file to be displayed.
     */
    public void displayImageOnTerminalScreen(String imageResourceFileName) {
        if (isTerminalConnected() == false) {
            terminalStatusListener.connectionLost();
            return;
        }

        Logging.v(TAG, "displayImageOnTerminalScreen.....");
        CommandPacket packet = CommandPacket
                .getDisplayImageCommand(imageResourceFileName.getBytes());
        sendMessage(packet);
    }

    /**
     * Displays the Image and text on the PIN-Pad Screen. The XY coordinates
     * passed indicates the top left corner of the image/text.
     * 
     * @param textToDisplay
     *            - The String to be displayed
     * @param imageResourceFileName
     *            - The image file name
     * @param xCoOrdinateForText
     *            - The x-co-ordinate starting point for text
     * @param yCoOrdinateForText
     *            - The y-co-ordinate starting point for text
     * @param xCoOrdinateForImage
     *            - The x-co-ordinate starting point for image
     * @param yCoOrdinateForImage
     *            - The y-co-ordinate starting point for image
     */
    public void displayMediaOnTerminalScreen(String textToDisplay,
            String imageResourceFileName,
            int xCoOrdinateForText, int yCoOrdinateForText,
            int xCoOrdinateForImage, int yCoOrdinateForImage) {
        if (isTerminalConnected() == false) {
            terminalStatusListener.connectionLost();
            return;
        }

        Logging.v(TAG, "displayMediaOnTerminalScreen.....");
        // The text is encoded as Windows-1252, like displayTextOnTerminalScreen, but without its
        // length checks.
        byte[] dataBytes = textToDisplay.getBytes(Charset.forName("Windows-1252"));
        CommandPacket packet = CommandPacket.getDisplayMediaCommand(
                dataBytes, imageResourceFileName.getBytes(), xCoOrdinateForText, yCoOrdinateForText,
                xCoOrdinateForImage, yCoOrdinateForImage);
        sendMessage(packet);
    }

    /**
     * Configure the image on the terminal. The terminal responds through
     * {@link TerminalStatusListener#getConfigurableImageResponseReceived}.
     * 
     * @param fileId
     *            - The configuration file id.
     * @param imageFileName
     *            - The image file name e.g.: cardtype/visa_1.jpg
     */
    public void asyncConfigureImageOnTerminal(int fileId, String imageFileName) {
        if (isTerminalConnected() == false) {
            terminalStatusListener.connectionLost();
            return;
        }

        Logging.v(TAG, "asyncConfigureImageOnTerminal.....");
        // The state routes the bare status-word reply to getConfigurableImageResponseReceived,
        // which reports success only for 9000; the state stays until another call changes it.
        setSystemState(CONFIGURING_TERMINAL_IMAGES);
        CommandPacket packet = CommandPacket.getConfigureImageCommand(fileId,
                imageFileName.getBytes());
        sendMessage(packet);
    }

    /**
     * Gets the terminal information. Terminal responds
     * {@link TerminalStatusListener#getTerminalInformationResponseReceived} method
     * with the capabilities listed in {@link DeviceCapability}
     * 
     */
    public void asyncGetTerminalInformation() {
        if (isTerminalConnected() == false) {
            terminalStatusListener.connectionLost();
            return;
        }
        Logging.v(TAG, "Checking terminal's information(capabilities).....");
        // Set before sending so that the ED tag in the reply goes to
        // handleTerminalInformationResponseTemplate rather than the EMV configuration handler.
        mIsHandlingDeviceInfoResponse = true;
        CommandPacket commandPacket = CommandPacket.COMMAND_GET_DEVICE_INFO;
        sendMessage(commandPacket);
    }

    /**
     * Gets the terminal battery level and power source. The terminal responds
     * {@link TerminalStatusListener#terminalBatteryLevelResponseReceived} method
     * with the battery level
     */
    public void asyncGetTerminalBatteryLevel() {
        if (isTerminalConnected() == false) {
            terminalStatusListener.connectionLost();
            return;
        }

        Logging.v(TAG, "Checking terminal's battery level.....");
        CommandPacket command = CommandPacket.COMMAND_CHECK_BATTERY_LEVEL;

        // Under emulation the raw command bytes go to the simulator instead of Bluetooth; the
        // reply reaches the listener through the same parsing path.
        if (SDKCore.isMiuraEmulationForAutomationTestingEnabled()) {
            SimulatorNetworkService simulatorNetworkService = SimulatorNetworkService
                    .getInstance(this);
            simulatorNetworkService.sendCommandAndWaitForResponse(null,
                    command.getCommand(), false);
        } else {
            sendMessage(command);
        }
    }

    /**
     * Gets the terminal software version like OS Version, MPI Version.
     * 
     * Terminal responds the
     * {@link TerminalStatusListener#getTerminalSoftwareVersionResponseReceived}
     * with the serial id and the OS and MPI versions, each in the format
     * id-version.
     */
    public void asyncGetTerminalSoftwareVersion() {
        if (isTerminalConnected() == false) {
            terminalStatusListener.connectionLost();
            return;
        }
        Logging.v(TAG, "Checking terminal's config.....");
        // The reply carries tag 9F1E with two EF entries, which handleResponseDataTemplate turns
        // into serial id, OS version and MPI version strings.
        sendMessage(CommandPacket.COMMAND_GET_CONFIG);
    }

    /**
     * Sends a command to terminal.
     * 
     * @param command
     *            APDU command as a hex string.
     */
    public void sendCommand(String command) {
        if (isTerminalConnected() == false) {
            terminalStatusListener.connectionLost();
            return;
        }
        Logging.v(TAG, "Sending a command to terminal");
        // The hex text is decoded into the APDU bytes as a whole, so the caller supplies header
        // and body together, as setTerminalDateTime does.
        CommandPacket packet = new CommandPacket((byte) 1, (byte) 0,
                new CommandAPDU(ByteArrayUtil.hexStringToByteArray(command)));
        sendMessage(packet);
    }

    /**
     * Adds files to be pushed to the terminal for updating. Multiple files can
     * be added.
     * 
     * @param fileId
     *            The file id acting as a tag(
     *            {@link Bond#updateModule(long)}).
     * @param file
     *            The file which is to be pushed onto device.
     */
    public void addUpdateFile(String fileId, File file) {
        // Only records the file; nothing is sent until updateModule starts the chain.
        filesPendingForUpdate.put(fileId, file);
    }

    /**
     * Starts updation process. The terminal status is responded using the
     * {@link TerminalStatusListener#updatingTerminal(long)},
     * {@link TerminalStatusListener#terminalUpdated()} or
     * {@link TerminalStatusListener#terminalUpdateFailed}
     * 
     * @param moduleSizeInBytes
     *            The size of the module in bytes (all files combined), reported
     *            through {@link TerminalStatusListener#updatingTerminal(long)}.
     */
    public void updateModule(long moduleSizeInBytes) {

        // Starts a chain driven by replies: select a pending file, the terminal answers with a 6F
        // template naming it, the file is streamed, and a reply with tag DFA304 selects the next
        // one until the map is empty and terminalUpdated is called.
        this._currentModuleSize = moduleSizeInBytes;
        streamNextFile();
    }

    /**
     * Returns true when a file was selected. With nothing pending it calls terminalUpdated at
     * once, so updateModule with no files reports success without talking to the terminal.
     */
    private boolean streamNextFile() {
        String currentUpdateFileName = getNextPendingFileForUpdate();
        if (currentUpdateFileName != null) {
            Logging.i(LOG_TAG, "Selecting for Update: "
                    + currentUpdateFileName);
            selectFileForUpdate(currentUpdateFileName);
            return true;
        } else {
            terminalStatusListener.terminalUpdated();
            return false;
        }
    }

    /**
     * Retrieves the file id/name of next file for the update process.
     * 
     * @return returns pending file id/ name for updation. If there are none
     *          files left to update, it returns null.
     */
    public String getNextPendingFileForUpdate() {
        // Returns the first key of the map's iteration without removing it; removal happens only
        // in streamAfterSelectFileReturned, so repeated calls return the same id until then.
        Set<String> fileNames = filesPendingForUpdate.keySet();
        if (fileNames.iterator().hasNext()) {
            String nextFileNameForUpdate = fileNames.iterator().next();
            return nextFileNameForUpdate;
        } else {
            return null;
        }
    }

    /**
     * Checks if there is any more file pending for update
     * 
     * @return returns true if there is any file pending for update otherwise
     *         false is returned.
     */
    public boolean hasFilesPendingForUpdate() {
        return filesPendingForUpdate.isEmpty() == false;
    }

    /**
     * Runs when the terminal confirms the selected file. It removes the entry first, so the next
     * getNextPendingFileForUpdate call sees the remaining files, and a name that is not pending
     * fails the update.
     */
    private void streamAfterSelectFileReturned(String fileName) {
        if (isTerminalConnected() == false) {
            terminalStatusListener.connectionLost();
            return;
        }
        setSystemState(UPDATING_FILE);
        File updateFile = filesPendingForUpdate.remove(fileName);
        if (updateFile == null) {
            terminalStatusListener.terminalUpdateFailed();
            return;
        }
        int actuallyRead = 0;
        // The file length is cast to int and the file is read in blocks of up to 120 KiB. For a
        // 307200-byte file, reads of 122880, 122880 and 61440 bytes go at offsets 0, 122880 and
        // 245760, and the last one carries the final-block flag.
        int fileSize = (int) updateFile.length();
        int bytesRemoved = 0;
        int maxSize = 120 * 1024;
        int offset = 0;

        FileInputStream fis = null;
        BufferedInputStream bis = null;
        CommandPacket command;
        try {
            fis = new FileInputStream(updateFile);
            bis = new BufferedInputStream(fis);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            fileSize = 0;
            terminalStatusListener.terminalUpdateFailed();
            return;
        }

        byte[] fileChunk = new byte[maxSize];
        while (fileSize != 0) {
            try {
                actuallyRead = bis.read(fileChunk, 0, maxSize);
            } catch (IOException e) {
                e.printStackTrace();
            }
            // A block counts as last only when the read returned exactly the bytes still
            // remaining; the command header with offset and length is sent before each block.
            if (fileSize == actuallyRead) {// last block
                command = CommandPacket.getStreamBinaryCommand(
                        1, 0,
                        offset, actuallyRead, 1000);
            } else {
                command = CommandPacket.getStreamBinaryCommand(
                        0, 0,
                        offset, actuallyRead, 1000);
            }
            if (fileSize == actuallyRead) {
                Logging.i(LOG_TAG, "Now Writing the last chunk of "
                        + fileName);
            }
            bytesRemoved += actuallyRead;
            if (isTerminalConnected() == false) {
                terminalStatusListener.terminalUpdateFailed();
                break;
            }
           // Reports the running total held in bytesRemoved, which includes the block about to be
           // sent.
           terminalStatusListener.reportUpdateProgress(bytesRemoved);
            sendMessage(command);
            // Only the first actuallyRead bytes of the reused buffer are written, so leftovers
            // from a longer earlier block are not sent.
            sendMessage(fileChunk, actuallyRead);
            fileSize -= actuallyRead;
            offset += actuallyRead;
        }
        try {
            fis.close();
            bis.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Forcibly resets the terminal.
     */
    public void resetDevice() {
        // Sends the reset APDU without checking the connection, unlike the other request methods.
        CommandAPDU capdu = new CommandAPDU(0xD0, 0,
                1, 0x00, 0);
        sendMessage(new CommandPacket(capdu));
    }

    /**
     * Gets the EMV configuration files' versions. Terminal responds
     * {@link TerminalStatusListener#getEMVConfigVersionResponseReceived} method
     * with the EMV configuration files' versions.
     * 
     */
    public void asyncGetEMVConfigVersion() {
        if (isTerminalConnected() == false) {
            terminalStatusListener.connectionLost();
            return;
        }
        Logging.v(TAG, "Checking terminal's config.....");
        sendMessage(CommandPacket.COMMAND_GET_EMV_CONFIG);
    }

    /**
     * The reply carries tag DFAE01, which handleResponseDataTemplate maps to
     * P2PEStatusResponseReceived or P2PEFailed; it is also the recovery step when reading a P2PE
     * file throws.
     */
    public void checkP2PE() {
        if (isTerminalConnected() == false) {
            terminalStatusListener.connectionLost();
            return;
        }

        Logging.v(TAG, "Checking terminal's P2PE Status.....");
        setSystemState(CHECKING_P2PE_STATUS);
        sendMessage(CommandPacket.COMMAND_CHECK_P2PE);
    }

    /**
     * Initializes point-to-point encryption on the terminal. On success the
     * P2PE files are read and passed to
     * {@link TerminalStatusListener#P2PEKeysInitialised(ArrayList)}; otherwise
     * {@link TerminalStatusListener#initP2PEFailed(com.paypal.merchant.sdk.readers.chipnpin.MiuraSupport.listeners.TerminalStatusListener.InitP2PEException)}
     * is called.
     */
    public void initP2PE() {
        // The reply is a status word only. While INITIALIZING_P2PE, 9000 starts asyncGetP2PEKeys,
        // SW2 values E0 to E5 map to initP2PEFailed, and any other SW2 produces no callback.
        if (isTerminalConnected() == false) {
            terminalStatusListener.connectionLost();
            return;
        }

        Logging.v(TAG, "Initializing terminal's P2PE .....");
        setSystemState(INITIALIZING_P2PE);
        sendMessage(CommandPacket.COMMAND_INIT_P2PE);

    }

    private void asyncGetP2PEKeys() {
        if (isTerminalConnected() == false) {
            terminalStatusListener.connectionLost();
            return;
        }

        Logging.v(TAG, "Reading P2PE Keys .....");
        setSystemState(SELECTING_P2PE_FILES);
        // Restarts the read from the first file with a new list, so keys from an earlier run are
        // not handed on again.
        currentP2PEFileIndex = 0;
        P2PEFiles = new ArrayList<TerminalKey>();
        selectP2PEFile(P2PEFileNames[currentP2PEFileIndex]);
    }

    private void selectP2PEFile(String filename) {
        if (isTerminalConnected() == false) {
            terminalStatusListener.connectionLost();
            return;
        }

        Logging.v(TAG, "Selecting P2PE Keys -> " + filename);
        setSystemState(SELECTING_P2PE_FILES);
        // Select APDU with instruction 0xA4 and P1 zero, the same form used for update files;
        // DUKPT selection uses P1 0x01. The reply is a 6F template routed by the
        // SELECTING_P2PE_FILES state.
        CommandAPDU capdu = new CommandAPDU(
                0, 0xA4,
                0, 0x00, filename.getBytes());
        sendMessage(new CommandPacket(capdu));
    }

    private void readP2PEFile(int startOffset, int len) {
        Logging.v(TAG, "Reading " + len + " byte from offset "
                + startOffset + " from file -> "
                + P2PEFileNames[currentP2PEFileIndex]);
        setSystemState(READING_P2PE_FILES);
        // The offset is split into three bytes: the first goes into P1 with its top bit set, the
        // second becomes P2 and the third is sent as the only data byte, with len as the expected
        // reply length.
        byte[] tempOffsetBytes = ByteArrayUtil.intToByteArray(
                startOffset, 3);
        byte p1 = (byte) (0x80 | tempOffsetBytes[0]);
        byte p2 = tempOffsetBytes[1];
        byte[] cmdData = new byte[1];
        cmdData[0] = tempOffsetBytes[2];

        CommandAPDU capdu = new CommandAPDU(0, 0xB0, p1, p2,
                cmdData, len);
        sendMessage(new CommandPacket(capdu));
    }

    public void setTerminalDateTime() {
        Date d = new Date();
        // Both formatters use the device's default time zone, giving six digits of date and six of
        // time that are joined to fixed hex fragments and sent through sendCommand.
        Format formatter = new SimpleDateFormat("yyMMdd");
        String dateStr = formatter.format(d);
        formatter = new SimpleDateFormat("HHmmss");
        String timeStr = formatter.format(d);
        String command = "D01000000DE00B9A03" + dateStr + "9F2103" +timeStr;
        sendCommand(command);
    }

    /**
     * Copies the reply at the current offset, then advances by getReadLen(), the length that was
     * asked for. For a 500-byte file: 240 at 0, 240 at 240, 20 at 480; the offset then reaches 500
     * and the next file starts. Any exception, such as a reply longer than the buffer, falls back
     * to checkP2PE.
     */
    private void readP2PEFileResponseReceived(byte[] data) {
        try {
            System.arraycopy(data, 0, currentP2PEFileContent,
                    currentP2PEFileCurrentOffset, data.length);
            currentP2PEFileCurrentOffset += getReadLen();
            if (currentP2PEFileCurrentOffset >= currentP2PEFileSize) {
                // File complete, move on to the next one.
                readNextP2PEFile();
            } else {
                // Read Next Chunk
                readP2PEFile(currentP2PEFileCurrentOffset, getReadLen());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            checkP2PE();
        }
    }

    /**
     * Stores the finished file and either reports all collected keys once the last name is done or
     * selects the next name.
     */
    private void readNextP2PEFile() {
        TerminalKey tk = new TerminalKey();
        tk.setFileName(P2PEFileNames[currentP2PEFileIndex]);
        setP2PEFileContent(tk);
        P2PEFiles.add(tk);
        currentP2PEFileIndex++;
        if (currentP2PEFileIndex >= P2PEFileNames.length) {
            terminalStatusListener.P2PEKeysInitialised(P2PEFiles);
        } else {
            selectP2PEFile(P2PEFileNames[currentP2PEFileIndex]);
        }
    }

    /**
     * Removes every "IKSN: " label, so the caller gets the bare value; importKey adds the label
     * back for names containing "iksn". Conversion uses the default charset both ways.
     */
    private void setP2PEFileContent(TerminalKey tk) {
        String content = new String(currentP2PEFileContent);
        content = content.replaceAll("IKSN: ", "");
        tk.setContent(content.getBytes());
    }

    /**
     * Resets the offset and size for the new file, then starts reading from offset 0 with the
     * first chunk length.
     */
    private void selectP2PEFileResponseReceived(HashMap<String, ArrayList<TLV>> tlvs) {
        if (isTerminalConnected() == false) {
            terminalStatusListener.connectionLost();
            return;
        }
        Logging.v(TAG, "Reading P2PE Keys -> "
                + P2PEFileNames[currentP2PEFileIndex]);
        currentP2PEFileCurrentOffset = 0;
        currentP2PEFileSize = 0;
        if (tlvs.containsKey("80")) {
            byte[] fileSizeBytes = tlvs.get("80").get(0).getValue();
            // Tag 80 is decoded big-endian: bytes 01 F4 give (1 << 8) + 244 = 500. If the tag is
            // missing the size stays 0, so the first read asks for 0 bytes.
            for (int i = 0; i < fileSizeBytes.length; ++i) {
                currentP2PEFileSize = (currentP2PEFileSize << 8) + (fileSizeBytes[i] & 0xFF);
            }
            Logging.v(TAG, "File size -> " + currentP2PEFileSize);
            currentP2PEFileContent = new byte[currentP2PEFileSize];
        }
        readP2PEFile(0, getReadLen());
    }

    /**
     * Example: size 500 and offset 480 give min(240, 20) = 20.
     */
    private int getReadLen() {
        return Math.min(READ_FILE_CHUNK_SIZE, currentP2PEFileSize - currentP2PEFileCurrentOffset);
    }

    /**
     * Pushes the DUKPT key files onto the terminal; afterwards
     * {@link TerminalStatusListener#importKeySuccessful} or
     * {@link TerminalStatusListener#importKeyFailed(com.paypal.merchant.sdk.readers.chipnpin.MiuraSupport.listeners.TerminalStatusListener.ImportKeyException)}
     * is called.
     * 
     * @param importableKeys
     */
    public void asyncImportDUKPTKeys(ArrayList<TerminalKey> importableKeys) {
        // Starts with the first file; an empty list throws from get(0). Each file then goes
        // select, write chunks, count acknowledgements, and the last one triggers the
        // key-processing command.
        DUKPTFiles = importableKeys;
        setSystemState(SELECTING_DUKPT_FILES);
        currentDUKPTFileIndex = 0;
        selectDUKPTFileForImport(DUKPTFiles.get(currentDUKPTFileIndex).getFileName());
    }

    /**
     * Same select instruction as update and P2PE files, but with P1 0x01; the 6F reply is routed
     * here while the state is SELECTING_DUKPT_FILES.
     */
    private void selectDUKPTFileForImport(String filename) {
        if (isTerminalConnected() == false) {
            terminalStatusListener.connectionLost();
            return;
        }

        Logging.v(TAG, "Selecting DUKPT Keys -> " + filename);
        setSystemState(SELECTING_DUKPT_FILES);
        CommandAPDU capdu = new CommandAPDU(
                0, 0xA4,
                0x01, 0, filename.getBytes());
        sendMessage(new CommandPacket(capdu));
    }

    /**
     * The reply's TLVs are not inspected; any select reply in this state starts writing the
     * current file.
     */
    private void selectDUKPTFileForImportResponseReceived(HashMap<String, ArrayList<TLV>> tlvs) {
        if (isTerminalConnected() == false) {
            terminalStatusListener.connectionLost();
            return;
        }
        Logging.v(TAG, "Importing DUKPT Keys -> "
                + DUKPTFiles.get(currentDUKPTFileIndex).getFileName());
        importKey();
    }

    /**
     * The state is set before sending so that the 6F reply falls to the update branch of
     * handleSelectFileTemplate instead of the P2PE or DUKPT branches.
     */
    private void selectFileForUpdate(String fileName) {
        if (isTerminalConnected() == false) {
            terminalStatusListener.connectionLost();
            return;
        }
        setSystemState(SELECTING_UPDATE_FILE);
        CommandAPDU capdu = new CommandAPDU(
                0, 0xA4,
                0, 0x00, fileName.getBytes());
        CommandPacket packet = new CommandPacket(capdu);
        sendMessage(packet);
    }

    /**
     * Writes the current key file in 248-byte chunks. The state is set first and the counter
     * zeroed, so the acknowledgements arriving for these chunks are counted from 0.
     */
    private void importKey() {
        setSystemState(WRITING_DUKPT_FILES);
        importKeyResponseCounter = 0;

        int CHUNK_SIZE = 248;
        int index = 0;
        int dataStartOffset = 0;

        int start = 0;
        int count = 0;
        byte[] fileChunk = null;
        byte[] updateFileContent = DUKPTFiles.get(currentDUKPTFileIndex).getContent();
        // A file named hsm.crt is stripped of its PEM markers; when what remains has no newline,
        // it is rewrapped into 64-character lines between the markers.
        if (DUKPTFiles.get(currentDUKPTFileIndex).getFileName().equalsIgnoreCase("hsm.crt")) {
            String fileContentString = new String(updateFileContent);
            fileContentString = fileContentString.replace("-----BEGIN CERTIFICATE-----", "");
            fileContentString = fileContentString.replace("-----END CERTIFICATE-----", "");

            if (!fileContentString.contains("\n")) {
                String newContent = "";

                // Loop i runs to length / 64 inclusive: a 130-character body gives lines of 64, 64
                // and 2. At exactly 128 the third piece is empty and gets no newline.
                for (int i = 0; i <= (fileContentString.length() / 64); i++) {
                    int s = i * 64;
                    int e = Math.min((i * 64) + 64, fileContentString.length());
                    String subString = fileContentString.substring(s, e);
                    newContent += subString;
                    if (subString.length() > 0) {
                        newContent += "\n";
                    }
                }

                String newFileContent = "-----BEGIN CERTIFICATE-----\n";
                newFileContent += newContent;
                newFileContent += "-----END CERTIFICATE-----";
                updateFileContent = newFileContent.getBytes();
            }

        } else if (DUKPTFiles.get(currentDUKPTFileIndex).getFileName().contains("iksn")) {
            String fileContentString = new String(updateFileContent);
            if (!fileContentString.contains("IKSN: ")) {
                fileContentString = "IKSN: " + fileContentString;
            }
            updateFileContent = fileContentString.getBytes();
        }
        // Starts with start + count = 0, so empty content sends nothing and sets messageCounter to
        // 0. For 600 bytes: 248 at 0, 248 at 248, 104 at 496; then 496 + 104 equals the length and
        // messageCounter becomes 3.
        while (start + count != updateFileContent.length) {
            start = index * CHUNK_SIZE;
            count = Math.min(CHUNK_SIZE, updateFileContent.length - (start));
            dataStartOffset = 0;
            fileChunk = null;

            // Offset packed as in readP2PEFile: top bit set in P1, second byte in P2, third byte
            // placed before the chunk data with instruction 0xD6.
            byte[] tempOffsetBytes = ByteArrayUtil.intToByteArray(start, 3);
            byte p1 = (byte) (0x80 | tempOffsetBytes[0]);
            byte p2 = tempOffsetBytes[1];

            fileChunk = new byte[count + 1];
            fileChunk[0] = tempOffsetBytes[2];
            System.arraycopy(updateFileContent, start, fileChunk, 1, count);
            CommandAPDU capdu = new CommandAPDU(0, 0xD6, p1, p2,
                    fileChunk);
            CommandPacket command = new CommandPacket(capdu);
            // All chunks are written back to back without waiting; the acknowledgements are
            // matched only by count afterwards.
            sendMessage(command);
            index++;
        }
        messageCounter = index;
    }

    /**
     * Receives both data-bearing replies and 9000 status replies while WRITING_DUKPT_FILES; only
     * the count matters, not what the reply contains.
     */
    private void importKeyResponseReceived(byte[] data) {
        Logging.v(TAG,
                "Import Key Response received: "
                        + ByteArrayUtil.byteArrayToHexString(data));
        importKeyResponseCounter++;
        if (importKeyResponseCounter == messageCounter) {
            setSystemState(SELECTING_DUKPT_FILES);
            currentDUKPTFileIndex++;
            if (currentDUKPTFileIndex >= DUKPTFiles.size()) {
                // All files written.
                Logging.v(TAG, "Processing Keys.......");
                // After the last file it sends the key-processing command under
                // PROCESSING_DUKPT_FILES, so the status word maps to importKeySuccessful or one of
                // the importKeyFailed codes.
                setSystemState(PROCESSING_DUKPT_FILES);
                sendMessage(CommandPacket.COMMAND_IMPORT_P2PE_KEYS);
            } else {
                selectDUKPTFileForImport(DUKPTFiles.get(currentDUKPTFileIndex).getFileName());
            }
        }
    }

    /**
     * Splits messages into several messages and send them via bluetooth
     * 
     * @param command
     *            @see {@link CommandPacket}
     */
    private void sendMessage(CommandPacket command) {
        // A command packet may expand into several packets; each is written separately in list
        // order.
        ArrayList<CommandPacket> commands = command.getCommands();
        for (CommandPacket packet : commands) {
            sendMessage(packet.getCommand(), packet.getCommand().length);
        }
    }

    /**
     * Send message to the bluetooth
     * 
     * @param message
     * @param length
     */
    private void sendMessage(byte[] message, int length) {
        // Zero-length arrays are skipped. Write exceptions are logged and swallowed, so callers
        // carry on as if the bytes were sent.
        if (message.length > 0) {
            if (message.length < 1000)
                Logging.v(TAG, "Message To Terminal: "
                        + length + " bytes");
            try {
                bluetoothService.write(message, length);
            } catch (Exception ioe) {
                Logging.e(LOG_TAG,
                        "IO Exception while sending a message to the terminal"
                                + ioe.getMessage());
            }
        }
    }

    /**
     * This method is called to establish the connection with the pinpad using
     * bluetooth device.
     * 
     * @param device
     */
    public void connectToTerminal(BluetoothDevice device) {
        bluetoothService.connect(device);
    }

    /**
     * This method is called to stop the pinpad and release the resources.
     */
    public void disconnectTerminal() {
        bluetoothService.stop();
    }

    /**
     * This method registers for card events
     */
    public void listenForCardEvents() {
        // The LISTENING status lets handleCardRemovedEvent treat the first empty-slot report as
        // NOT_PRESENT without notifying the listener.
        setCurrentCardStatus(CardStatus.LISTENING);
        sendMessage(CommandPacket.COMMAND_REGISTER_FOR_CARD_EVENTS);
    }

    /**
     * This method stops listening for card events
     */
    public void stopListeningForCardEvents() {
        // Also sent when a contactless online-authorisation event arrives.
        sendMessage(CommandPacket.COMMAND_DEREGISTER_FOR_CARD_EVENTS);
    }

    /**
     * This method registers for keyboard button press events
     */
    public void listenForKeyboardEvents() {
        sendMessage(CommandPacket.COMMAND_REGISTER_FOR_KEYBOARD_EVENTS);
    }

    /**
     * Call this method after receiving a
     * {@link TransactionStatusListener#onlineAuthorisationRequired(OnlineAuthorizationContext)}
     * event. After the transaction is authorized by your server, pass in the
     * EMV data received from your server. This step completes the
     * transaction processing by the terminal.
     * 
     * @param response
     *            EMV data to be used to complete the transaction.
     */
    public void onlineAuthorisationResponseReceived(byte[] response) {
        // With the mock server, a response whose hex contains "3030" makes the next declined
        // template turn into a fake approval.
        if (SDKCore.isMockServerBeingUsed()) {
            String responseCode = StringUtil.hex(response);
            mShouldSimluateTerminalApprove = responseCode.contains("3030");
        }
        // STATE_PROCESSING_ONLINE_RESPONSE decides how status 9F25 is reported:
        // transactionTerminated in this state, invalidCard otherwise.
        setSystemState(STATE_PROCESSING_ONLINE_RESPONSE);
        CommandPacket command = CommandPacket
                .getContinueAuthTransactionCommand(response);
        if (SDKCore.isMiuraEmulationForAutomationTestingEnabled()) {
            SimulatorNetworkService simulatorNetworkService = SimulatorNetworkService
                    .getInstance(this);
            simulatorNetworkService.sendCommandAndWaitForResponse(null,
                    command.getCommand(), false);
        } else {
            sendMessage(command);
        }
    }

    /**
     * Call this method after receiving a
     * {@link TransactionStatusListener#decisionRequired(PaymentApplication[])}
     * event and the payment application(s) are displayed to the user for
     * selection. This method supplies the application that the user selected.
     * 
     * @param selectedApplication
     *            The application selected by the user on your user interface.
     */
    public void selectPaymentApplication(PaymentApplication selectedApplication) {
        // Sends the selection with no connection check or state change.
        sendMessage(CommandPacket
                .getContinueAuthTransactionCommand(selectedApplication));
    }

    /**
     * This method stops listening for keyboard events
     */
    public void stopListeningForKeyboardEvents() {
        sendMessage(CommandPacket.COMMAND_DEREGISTER_FOR_KEYBOARD_EVENTS);
    }

    /**
     * This method initiates a request to the PIN-Pad to show amount pad and
     * allow the user to enter the amount. After the amount is entered, the
     * entered data is passed to
     * {@link TerminalStatusListener#onNumericDataReceived(String)}
     * 
     * @param isAmountBasedTipping
     *            - This value indicates whether to show percentage values or
     *            the actual amount values
     */
    public void listenForNumericTipData(boolean isAmountBasedTipping) {
        sendMessage(CommandPacket
                .getNumericTipDataCommand(isAmountBasedTipping));
    }

    /**
     * This method is called to notify that a terminal was connected.
     * 
     * @param terminalName
     */
    protected void terminalConnected(String terminalName) {
        // The terminal name is ignored; only the state changes.
        setSystemState(STATE_WAITING_FOR_TERMINAL);
    }

    /**
     * This method is called to notify that a pinpad was found and paired.
     * 
     * @param device
     */
    protected void terminalPaired(BluetoothDevice device) {
        this.connectToTerminal(device);
    }

    /**
     * Sets the current system state
     */
    protected void setSystemState(int systemState) {
        currentSystemState = systemState;
    }

    /**
     * Starts or prepares to start the transaction
     * 
     * @param isContactLessTransaction
     */
    private void startTransaction(boolean isContactLessTransaction) {
        // Returns without sending unless initiateEmvTransaction set the flag and a positive amount
        // is stored.
        if (!transactionInProgress || amount <= 0) {
            return;
        }

        CommandPacket command = CommandPacket
                .getStartTransactionCommand(amount, currencyCode,
                        0,
                        txType, isContactLessTransaction);
        // Clears any earlier simulated approval so it only applies to the transaction that
        // produced it.
        if (SDKCore.isMockServerBeingUsed()) {
            mShouldSimluateTerminalApprove = false;
        }
        if (SDKCore.isMiuraEmulationForAutomationTestingEnabled()) {
            SimulatorNetworkService simulatorNetworkService = SimulatorNetworkService
                    .getInstance(this);
            simulatorNetworkService.sendCommandAndWaitForResponse(null,
                    command.getCommand(), false);
        } else {
            sendMessage(command);
        }

        // The state chosen here decides status 9F41: in WAITING_FOR_CARD_TAP it aborts and reports
        // transactionCanceled, while PROCESSING_CARD only reports onCancelPressed.
        if (isContactLessTransaction) {
            setSystemState(STATE_WAITING_FOR_CARD_TAP);
        } else {
            setSystemState(STATE_PROCESSING_CARD);
        }
    }

    /**
     * Handles the card removed scenario
     * 
     * @param template
     */
    private void handleCardRemovedEvent(TerminalMessageTemplate template) {
        // Acts only on E0 templates carrying both tag 48 and DFAE01, where the first two bytes of
        // tag 48 (chip and magnetic state) are both zero.
        HashMap<String, ArrayList<TLV>> tlvs = template.getParsedTLVs();

        if ((template.getTemplate() == (byte) 0xE0)
                && tlvs.containsKey("48") && tlvs.containsKey("DFAE01")) {
            TLV tag48Tlv = tlvs.get("48").get(0);
            Logging.v(TAG, "TAG48: "
                    + ByteArrayUtil.byteArrayToHexString(tag48Tlv.getValue()));
            byte chipData = (tag48Tlv.getValue())[0];
            byte magData = (tag48Tlv.getValue())[1];
            if ((0 == chipData) && (0 == magData)) {
                handleCardRemovedEvent();
            }
        }
    }

    /**
     * Handles the removal of the card from the terminal, depending on the
     * current card status and whether a chip retry or fallback swipe is
     * pending.
     */
    private void handleCardRemovedEvent() {
        // With a pending retry or fallback in a sale or refund: fallback with NOT_PRESENT reports
        // cardSwipeFailed; otherwise a PRESENT card reports cardRemoved and the status becomes
        // NOT_PRESENT. Without one, LISTENING quietly becomes NOT_PRESENT, NOT_PRESENT reports
        // cardSwipeFailed, and PRESENT runs the full removal.
        isCardInserted = false;
        if ((txType == Bond.TransactionType.SALE_TRANSACTION
                || txType == Bond.TransactionType.REFUND_TRANSACTION)
                && (fallbackSwipeAllowedForChipCard || retryChipCardInsert)) {
            if (fallbackSwipeAllowedForChipCard
                    && currentCardStatus == CardStatus.NOT_PRESENT) {
                transactionStatusListener.cardSwipeFailed();
            } else {
                if (CardStatus.PRESENT == currentCardStatus) {
                    transactionStatusListener.cardRemoved();
                }
                PINEntryInProgress = false;
                setCurrentCardStatus(CardStatus.NOT_PRESENT);
            }
        } else {
            if (currentCardStatus == CardStatus.LISTENING) {
                setCurrentCardStatus(CardStatus.NOT_PRESENT);
            } else if (currentCardStatus == CardStatus.NOT_PRESENT) {
                transactionStatusListener.cardSwipeFailed();
            } else if (currentCardStatus == CardStatus.PRESENT) {
                handleCardRemovedWhenCardPresent();
            }
        }
    }

    /**
     * The status is cleared before abortTransaction, so the abort also resets the card status to
     * IDLE. A transaction in progress is aborted and reported as canceled with true; otherwise
     * only cardRemoved is reported.
     */
    void handleCardRemovedWhenCardPresent() {
        Logging.v(TAG, "CARD REMOVED!!!");
        PINEntryInProgress = false;
        isCardInserted = false;
        setCurrentCardStatus(CardStatus.NOT_PRESENT);
        if (transactionInProgress) {
            abortTransaction();
            transactionStatusListener.transactionCanceled(true);
        } else {
            transactionStatusListener.cardRemoved();
        }
        transactionInProgress = false;
    }

    /**
     * Reads the first byte of tag DFA102; used to flag the last attempt in waitingForPIN.
     */
    private boolean isLastPINAttempt(HashMap<String, ArrayList<TLV>> tlvs) {
        boolean lastAttempt = false;
        if (tlvs.containsKey("DFA102")) {
            byte pinEntryStatusByte = (tlvs.get("DFA102").get(0)
                    .getValue())[0];
            if (pinEntryStatusByte == PIN_STATUS_LAST_ATTEMPT) {
                lastAttempt = true;
                Logging.v(TAG, "****PIN LAST ATTEMPT****");
            }
        }
        return lastAttempt;
    }

    /**
     * Key codes come from the first byte of tag DFA205: 27 takes the cancel path, 13 confirms, and
     * 0x82 is matched after masking because the signed byte holds -126.
     */
    private void handleKeyboardButton(
            HashMap<String, ArrayList<TLV>> tlvs) {
        if (tlvs.containsKey("DFA205")) {
            byte keyboardData = (tlvs.get("DFA205").get(0)
                    .getValue())[0];
            if (keyboardData == 27) {
                // Example: a contactless authorisation event at T and a press at T + 600 ms gives
                // 600, so only onCancelPressed is sent; at T + 1500 the transaction is aborted
                // unless the mode is MSD.
                long timeDiffBetweenOnlineAuthorizationAndXButtonClick = System.currentTimeMillis()
                        - onlineAuthorizationEventReceivedTime;
                Logging.i(LOG_TAG, "handleKeyboardButton "
                        + "timeDiffBetweenOnlineAuthorizationAndXButtonClick: "
                        + timeDiffBetweenOnlineAuthorizationAndXButtonClick + "_contactLessMode: "
                        + _contactLessMode);
                // Cancel the transaction when one is in progress and more than
                // 1000ms have passed since the online authorization event.
                if (transactionInProgress
                        && timeDiffBetweenOnlineAuthorizationAndXButtonClick > 1000) {
                    if (_contactLessMode.equals(ContactLessType.MSD)) {
                        // For MSD, only dismiss the card reader.
                        terminalStatusListener.onCancelPressed();
                    } else {
                        abortTransaction();
                        transactionStatusListener.transactionCanceled(false);
                    }
                } else {
                    terminalStatusListener.onCancelPressed();
                }
            } else if (keyboardData == 13) {
                terminalStatusListener.onConfirmPressed();
            } else if ((keyboardData & 0x0FF) == 0x82) {
                terminalStatusListener.onBackArrowPressed();
            }
        }
    }

    /**
     * Only logs; the tags are not read.
     */
    private void handleCommandDataTemplate(
            HashMap<String, ArrayList<TLV>> tlvs) {
        Logging.v(TAG, "Handling Command Data Template");
    }

    /**
     * Handles several independent tag groups in one pass, so a single reply can trigger several
     * callbacks. The DFAE01 branch returns early, so the keyboard, tag-48 and tip handling below
     * never run for those replies.
     */
    private void handleResponseDataTemplate(
            HashMap<String, ArrayList<TLV>> tlvs,
            byte[] data) {
        Logging.v(TAG, "Handling Response Data Template");
        if (tlvs.containsKey("DFA304")) {
            // DFA304 marks a finished file stream: the next pending file is selected, or
            // terminalUpdated is reported when none remain.
            if (hasFilesPendingForUpdate()) {
                streamNextFile();
            } else {
               terminalStatusListener.terminalUpdated();
            }
        }
        if (tlvs.containsKey("DFAE01")) {
            byte p2peStatusData = (tlvs.get("DFAE01").get(0)
                    .getValue())[0];
            // Status bytes are signed: -127 is 0x81 and so on down to -123. Values not listed
            // produce no callback.
            switch (p2peStatusData) {
                case -127:
                    terminalStatusListener
                            .P2PEFailed(P2PEException.ROOT_CERTIFICATE_ERROR);
                    break;
                case -126:
                    terminalStatusListener
                            .P2PEFailed(P2PEException.PRODUCT_CERTIFICATE_ERROR);
                    break;
                case -125:
                    terminalStatusListener
                            .P2PEFailed(P2PEException.TERMINAL_CERTIFICATE_ERROR);
                    break;
                case -124:
                    terminalStatusListener
                            .P2PEFailed(P2PEException.KEY_SIGNING_KEY_ERROR);
                    break;
                case -123:
                    terminalStatusListener
                            .P2PEFailed(P2PEException.INTERNAL_ERROR);
                    break;
                case 0:
                    terminalStatusListener
                            .P2PEStatusResponseReceived(P2PEStatus.UNINITIALIZED);
                    break;
                case 1:
                    terminalStatusListener
                            .P2PEStatusResponseReceived(P2PEStatus.INITIALIZED);
                    break;
                case 2:
                    terminalStatusListener
                            .P2PEStatusResponseReceived(P2PEStatus.PIN_READY);
                    break;
                case 4:
                    terminalStatusListener
                            .P2PEStatusResponseReceived(P2PEStatus.SRED_READY);
                    break;
                case 6:
                    terminalStatusListener
                            .P2PEStatusResponseReceived(P2PEStatus.PIN_SRED_READY);
                    break;
            }
            return;
        } else if (tlvs.containsKey("DFA209")) {
            byte batteryData = (tlvs.get("DFA209").get(0)
                    .getValue())[0];
            // Battery status defaults to CHARGING for unlisted values. The level is the signed
            // first byte of DFA20A, or -1 when that tag is missing or empty.
            BatteryStatus batteryStatus = BatteryStatus.CHARGING;
            switch (batteryData) {
                case -1:
                    batteryStatus = BatteryStatus.BATTERY_LOW;
                    break;
                case 0:
                    batteryStatus = BatteryStatus.ON_BATTERY;
                    break;
                case 1:
                    batteryStatus = BatteryStatus.CHARGING;
                    break;
                case 2:
                    batteryStatus = BatteryStatus.CHARGED_CONNECTED_TO_POWER;
                    break;
            }
            int batteryLevel = -1;
            try {
                byte[] batteryLevelBytes = tlvs.get("DFA20A").get(0)
                        .getValue();
                batteryLevel = (int) (batteryLevelBytes[0]);
            } catch (Exception e) {
                batteryLevel = -1;
            }
            terminalStatusListener.terminalBatteryLevelResponseReceived(batteryStatus,
                    batteryLevel);
        }
        // The first EF entry is parsed as the MPI record and the second as the OS record; each
        // version is its DF0D text, a dash and its DF7F text, so id A and version 3 give "A-3".
        if (tlvs.containsKey("9F1E")) {
            byte[] serialIdBytes = tlvs.get("9F1E").get(0)
                    .getValue();
            byte[] mpiBytes = tlvs.get("EF").get(0).getValue();
            byte[] osBytes = tlvs.get("EF").get(1).getValue();
            HashMap<String, ArrayList<TLV>> osConfig = TLV.parseTLVs(osBytes);
            HashMap<String, ArrayList<TLV>> mpiConfig = TLV
                    .parseTLVs(mpiBytes);
            String serialId = new String(serialIdBytes);
            String osConfigId = new String(osConfig.get("DF0D").get(0)
                    .getValue());
            String osConfigVer = new String(osConfig.get("DF7F").get(0)
                    .getValue());
            String osVersion = osConfigId + "-" + osConfigVer;

            String mpiConfigId = new String(mpiConfig.get("DF0D").get(0)
                    .getValue());
            String mpiConfigVer = new String(mpiConfig.get("DF7F").get(0)
                    .getValue());
            String mpiVersion = mpiConfigId + "-" + mpiConfigVer;
            terminalStatusListener.getTerminalSoftwareVersionResponseReceived(serialId,
                    osVersion, mpiVersion);
        } 
        if (tlvs.containsKey("ED")) {
            ArrayList<TLV> emvConfigs = tlvs.get("ED");
            if (mIsHandlingDeviceInfoResponse) {
                handleTerminalInformationResponseTemplate(emvConfigs);
                mIsHandlingDeviceInfoResponse = false;
            } else {
                handleEMVConfigurationResponseTemplate(emvConfigs);
            }
        }

        // Runs for every E0 and E1 reply that reaches this point; with no DFA205 tag it does
        // nothing.
        handleKeyboardButton(tlvs);

        if (tlvs.containsKey("48")) {
            TLV tag48Tlv = tlvs.get("48").get(0);
            Logging.v(TAG, "TAG48: "
                    + ByteArrayUtil.byteArrayToHexString(tag48Tlv.getValue()));
            byte chipData = (tag48Tlv.getValue())[0];
            byte magData = (tag48Tlv.getValue())[1];
            // Chip byte 3 is a new insertion only when the card is not already PRESENT and no
            // contactless mode was recorded; it resets the chip failure count.
            if ((3 == chipData) && (CardStatus.PRESENT != currentCardStatus)
                    && _contactLessMode.equals(ContactLessType.UnKnown)) {
                Logging.v(TAG, "[EMV] Card inserted");
                setCurrentCardStatus(CardStatus.PRESENT);
                transactionStatusListener.cardInserted();
                isCardInserted = true;
                chipFailedCounter = 0;
            }
            // Chip byte 1 counts a failed chip read. The first and second set retryChipCardInsert;
            // the third sets fallbackSwipeAllowedForChipCard. brokenChipCard reports which of the
            // two applies.
            if ((1 == chipData) && (CardStatus.PRESENT != currentCardStatus)
                    && _contactLessMode.equals(ContactLessType.UnKnown)) {
                Logging.v(TAG, "[EMV] Chip invalid");
                setCurrentCardStatus(CardStatus.PRESENT);
                chipFailedCounter++;
                fallbackSwipeAllowedForChipCard = false;
                retryChipCardInsert = false;
                if (chipFailedCounter >= 3) {
                    Logging.v(TAG, "[EMV] Fallback swipe prompted");
                    // need to ask the user to please swipe the card.
                    fallbackSwipeAllowedForChipCard = true;
                } else {
                    retryChipCardInsert = true;
                }
                transactionStatusListener.brokenChipCard(fallbackSwipeAllowedForChipCard);
            }
            // Bit 0 of the magnetic byte is a swipe; it is ignored while a chip card is PRESENT so
            // a swipe cannot replace an inserted card.
            if ((magData & 0x01) == 0x01) {
                if (CardStatus.PRESENT == currentCardStatus) {
                    return;
                }
                Logging.v(TAG, "[EMV] Card swiped");
                byte[] track2Data = null;
                boolean P2PEEnable = false;
                // Track data comes from 5F22, else from DFAE22; if DFAE02 is also present, the
                // whole template data is passed on instead of the track bytes.
                if (tlvs.containsKey("5F22")) {
                    track2Data = tlvs.get("5F22").get(0).getValue();
                } else if (tlvs.containsKey("DFAE22")) {
                    track2Data = tlvs.get("DFAE22").get(0)
                            .getValue();
                    if (tlvs.containsKey("DFAE02"))
                        P2PEEnable = true;
                } else {
                    transactionStatusListener.invalidCard();
                    return;
                }
                PINEntryInProgress = false;

                String track2String = new String(track2Data);

                // The service code is the fifth character after '='. For "1234=ABCD2XYZ", '=' is
                // at 4, so startIndex is 9 and the code is '2'. With no '=' indexOf gives -1,
                // startIndex becomes 4, fails the check and reports invalidCard.
                int startIndex = track2String.indexOf("=");
                startIndex += 5;
                if (startIndex >= 6 && startIndex < track2String.length()) {
                    String serviceCodeString = track2String.substring(
                            startIndex,
                            startIndex + 1);
                    boolean fallback = fallbackSwipeAllowedForChipCard;
                    boolean nonChipSwipeOnlyCardFound = false;
                    // Codes 2 and 6 mark a chip card, which may be swiped only as fallback; any
                    // other code is a swipe-only card, which is allowed and never reported as
                    // fallback.
                    if (serviceCodeString.equals("2")
                            || serviceCodeString.equals("6")) {
                        // chip card, swipe only allowed as fallback
                    } else {
                        nonChipSwipeOnlyCardFound = true;
                        fallback = false;
                    }

                    if (DEBUG && !fallbackSwipeAllowedForChipCard
                            && !nonChipSwipeOnlyCardFound) {
                        Logging.v(TAG, "[EMV] Swipe not allowed");
                    }

                    byte[] swipeData = track2Data;
                    if (P2PEEnable) {
                        swipeData = data;
                    }
                    boolean isSwipeAllowed = fallbackSwipeAllowedForChipCard
                            || nonChipSwipeOnlyCardFound;
                    transactionStatusListener.cardSwiped(swipeData,
                            isSwipeAllowed,
                            fallback);
                } else {
                    transactionStatusListener.invalidCard();
                }
            }
            // Both bytes zero is an empty slot and head, handled as a removal.
            if ((chipData == 0) && (magData == 0)) {
                handleCardRemovedEvent();
            }
        }
        // Numeric entry requested through listenForNumericTipData arrives as text in DFA208,
        // decoded with the default charset.
        if (tlvs.containsKey("DFA208")) {
            final byte[] numericTipData = (tlvs.get("DFA208").get(0)
                    .getValue());
            terminalStatusListener.onNumericDataReceived(new String(numericTipData));
        }
    }

    /**
     * Each ED entry is itself a TLV list whose DF0D holds the file name and DF7F the version; both
     * are required.
     */
    private void handleEMVConfigurationResponseTemplate(ArrayList<TLV> emvConfigs) {
        ArrayList<EMVConfigFile> result = new ArrayList<EMVConfigFile>();
        for (TLV config : emvConfigs) {
            byte[] configBytes = config.getValue();
            HashMap<String, ArrayList<TLV>> emvConfigFileTlvs = TLV.parseTLVs(configBytes);
            String fileName = new String(emvConfigFileTlvs.get("DF0D").get(0).getValue());
            String fileVer = new String(emvConfigFileTlvs.get("DF7F").get(0).getValue());
            EMVConfigFile configFile = new EMVConfigFile(fileName, fileVer);
            result.add(configFile);
        }
        terminalStatusListener.getEMVConfigVersionResponseReceived(result);
    }

    /**
     * DF7F is optional and defaults to an empty value. Names with no matching capability map to
     * UNKNOWN with the name kept in the value; since the map is keyed by capability, only the last
     * unknown entry survives.
     */
    private void handleTerminalInformationResponseTemplate(ArrayList<TLV> deviceInfos) {
        Map<DeviceCapability, String> deviceInfoMap = new HashMap<DeviceCapability, String>();

        for (TLV deviceInfo : deviceInfos) {
            byte[] deviceInfoBytes = deviceInfo.getValue();
            HashMap<String, ArrayList<TLV>> deviceInfoTlvs = TLV.parseTLVs(deviceInfoBytes);
            String name = new String(deviceInfoTlvs.get("DF0D").get(0).getValue());
            List<TLV> map = deviceInfoTlvs.get("DF7F");
            String value = "";
            if (map != null && map.get(0) != null) {
                value = new String(map.get(0).getValue());
            }
            DeviceCapability capabilityEnum = DeviceCapability.getEnum(name);
            if (capabilityEnum == DeviceCapability.UNKNOWN) {
                value = name + " : " + value;
            }
            deviceInfoMap.put(capabilityEnum, value);
        }
        terminalStatusListener.getTerminalInformationResponseReceived(deviceInfoMap);
    }

    private void handleDecisionRequiredTemplate(
            HashMap<String, ArrayList<TLV>> tlvs) {
        Logging.v(TAG, "Handling Decision Required Template");
        // AIDs (9F06) and labels (50) are paired by index, so the reply must carry at least as
        // many labels as AIDs.
        if (tlvs.containsKey("9F06")) {
            ArrayList<TLV> aids = tlvs.get("9F06");
            ArrayList<TLV> labels = tlvs.get("50");
            PaymentApplication[] applications = new PaymentApplication[aids
                    .size()];
            for (int i = 0; i < tlvs.get("9F06").size(); i++) {
                applications[i] = new PaymentApplication();
                applications[i].setAid(ByteArrayUtil.byteArrayToHexString(aids
                        .get(i).getValue()));
                applications[i].setApplicationLabel(new String(labels.get(i)
                        .getValue()));
            }
            transactionStatusListener.decisionRequired(applications);
        }
    }

    private void handleTransactionApprovedTemplate(
            HashMap<String, ArrayList<TLV>> tlvs, byte[] emvData) {
        Logging.v(TAG, "Handling Transaction Approved Template");
        transactionStatusListener.transactionApproved(emvData, getTerminalID(tlvs));
    }

    /**
     * Returns null without 9F1C. The placeholder ids 12345678 and 00000000 are replaced by the
     * serial number in 9F1E when present.
     */
    private String getTerminalID(HashMap<String, ArrayList<TLV>> tlvs) {
        String terminalID = null;
        if (tlvs.containsKey("9F1C")) {
            TLV terminalIdTLV = tlvs.get("9F1C").get(0);
            terminalID = new String(terminalIdTLV.getValue());
            // Default terminal ids are replaced by the terminal serial number.
            if (null == terminalID || terminalID.equals("12345678")
                    || terminalID.equals("00000000")) {
                if (tlvs.containsKey("9F1E")) {
                    TLV terminalSerialTLV = tlvs.get("9F1E").get(0);
                    terminalID = new String(terminalSerialTLV.getValue());
                }
            }
        }
        return terminalID;
    }

    private void handleOnlineAuthorisationRequiredTemplate(
            HashMap<String, ArrayList<TLV>> tlvs,
            byte[] emvData) {
        Logging.v(TAG, "Handling Online Authorisation Required Template");
        // For a refund the transaction counts as finished as soon as authorisation is requested.
        if (txType == Bond.TransactionType.REFUND_TRANSACTION)
            transactionInProgress = false;
        sendOnlineAuthorizationRequiredEvent(tlvs, emvData);
    }

    private void sendOnlineAuthorizationRequiredEvent(
            HashMap<String, ArrayList<TLV>> tlvs, byte[] emvData) {
        // Notify
        _contactLessMode = getContactLessMode(tlvs);
        boolean isContactLess = ContactLessType.MSD == _contactLessMode
                || ContactLessType.Chip == _contactLessMode;

        // For a tap, the event time starts the 1000 ms cancel window in handleKeyboardButton, and
        // card events are deregistered.
        if (isContactLess) {
            onlineAuthorizationEventReceivedTime = System.currentTimeMillis();
            Logging.i(LOG_TAG,
                    "sendOnlineAuthorizationRequiredEvent onlineAuthorizationEventReceivedTime: "
                            + onlineAuthorizationEventReceivedTime);
            stopListeningForCardEvents();
        }

        playCardReadSound();
        OnlineAuthorizationContext context = createOnlineAuthorizationContext(tlvs, emvData,
                isContactLess, _contactLessMode);
        transactionStatusListener.onlineAuthorisationRequired(context);
    }

    private void handleTransactionDeclinedTemplate(
            HashMap<String, ArrayList<TLV>> tlvs,
            byte[] emvData) {
        // Dropped when no transaction is in progress. Under the mock server with a simulated
        // approval, a separate thread reports a fake approval after one second and leaves the flag
        // set.
        if (!transactionInProgress) {
            return;
        }
        if (SDKCore.isMockServerBeingUsed() && mShouldSimluateTerminalApprove) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    if(null != transactionStatusListener) {
                        transactionStatusListener.transactionApproved(
                                "FAKE_TRANSACTION_APPROVED".getBytes(), "FAKE_TERMINAL_ID");
                    }
                }
            }).start();
        } else {
            Logging.v(TAG, "Handling Transaction Declined Template");
            transactionInProgress = false;
            // A declined sale is reported as declined; any other transaction type is passed on as
            // requiring online authorisation instead.
            if (txType == Bond.TransactionType.SALE_TRANSACTION) {
                transactionStatusListener.transactionDeclined(emvData, getTerminalID(tlvs));
            } else {
                sendOnlineAuthorizationRequiredEvent(tlvs, emvData);
            }
        }
    }

    /**
     * Defaults to requiring a signature. Tap: first byte of DF28 equal to 0, 2 or 3 waives it.
     * Contact: 1, 2, 4 or 0x1f waives it. A missing or empty value keeps the default.
     */
    private boolean sigRequired(HashMap<String, ArrayList<TLV>> tlvs, boolean contactLess) {
        boolean sigRequired = true;
        if (tlvs.containsKey("DF28")) {
            try {
                byte verificationStatus = (tlvs.get("DF28").get(0)
                        .getValue())[0];
                if (contactLess) {
                    if ((verificationStatus == 0x00) ||
                    (verificationStatus == 0x02) ||
                    (verificationStatus == 0x03))
                    {
                        sigRequired = false;
                    }
                } else {
                    if ((verificationStatus == 0x01) ||
                    (verificationStatus == 0x02) ||
                    (verificationStatus == 0x04) ||
                    (verificationStatus == 0x1f))
                    {
                        sigRequired = false;
                    }
                }
            } catch (Exception e) {
                if (DEBUG) {
                }
            }
        }
        return sigRequired;
    }

    /**
     * Creates {@link OnlineAuthorizationContext} to pass to
     * {@link TransactionStatusListener#onlineAuthorisationRequired(OnlineAuthorizationContext)}
     * method
     * 
     * @param tlvs
     *            Parsed TLVs of the terminal message.
     * @param emvData
     * @param isContactLess
     *            - Boolean indicating if the payment is contactless
     * @param contactlessMode
     * @return returns created {@link OnlineAuthorizationContext}
     */
    private OnlineAuthorizationContext createOnlineAuthorizationContext(
            HashMap<String, ArrayList<TLV>> tlvs, byte[] emvData, boolean isContactLess,
            ContactLessType contactlessMode) {
        // Card digits are set only when a masked number was found in one of the track tags.
        OnlineAuthorizationContext context = new OnlineAuthorizationContext(emvData,
                sigRequired(tlvs, isContactLess), contactlessMode, getTerminalID(tlvs));
        String maskedCardNumber = getMaskedCardNumber(tlvs);
        if (StringUtil.isNotEmpty(maskedCardNumber)) {
            context.setFirstFourCardDigits(fetchFirstFourDigits(maskedCardNumber));
            context.setLastFourCardDigits(fetchLastFourDigits(maskedCardNumber));
        }
        return context;
    }

    /**
     * Tags are tried in array order and the first one present wins; its value is returned as hex
     * text.
     */
    private String getMaskedCardNumber(HashMap<String, ArrayList<TLV>> tlvs) {
        String maskedCardNumber = "";
        final String[] trackDataTLV = {"DFAE22", "DFAE6B", "DFAE5A", "DFAE57"};
        for (int i = 0; i < trackDataTLV.length; i++) {
            if (tlvs.containsKey(trackDataTLV[i])) {
                TLV maskedCardTLV = tlvs.get(trackDataTLV[i]).get(0);
                maskedCardNumber = ByteArrayUtil.byteArrayToHexString(maskedCardTLV.getValue());
                break;
            }
        }
        return maskedCardNumber;
    }

    private String fetchFirstFourDigits(String maskedCardNumber) {
        return maskedCardNumber.substring(0, 4);
    }

    /**
     * Takes what follows the first "FFFF", drops any further F characters and keeps four.
     * "1234FFFFFFFF5678" gives "5678". Without "FFFF", indexOf returns -1 and the substring starts
     * at index 3.
     */
    private String fetchLastFourDigits(String maskedCardNumber) {
        String pattern = "FFFF";
        int index = maskedCardNumber.indexOf(pattern);
        String lastFour = maskedCardNumber.substring(index + pattern.length());
        while (lastFour.length() > 0 && lastFour.charAt(0) == 'F') {
            lastFour = lastFour.substring(1);
        }
        return lastFour.substring(0, 4);
    }

    /**
     * The second byte of DF30 decides the mode: 0 is MSD, 1 is chip; any other value, a missing
     * tag or a short value gives UnKnown.
     */
    private ContactLessType getContactLessMode(
            HashMap<String, ArrayList<TLV>> tlvs) {
        if (tlvs.containsKey("DF30")) {
            try {
                byte contactLessMode = (tlvs.get("DF30").get(0)
                        .getValue())[1];
                if (contactLessMode == 0x00) // MSD
                {
                    return ContactLessType.MSD;
                } else if (1 == contactLessMode) {
                    return ContactLessType.Chip;
                }
            } catch (Exception e) {
            }
        }
        return ContactLessType.UnKnown;
    }

    private void handleSelectFileTemplate(
            HashMap<String, ArrayList<TLV>> tlvs) {
        // Select replies are routed by state; in any other state the reply counts only if tag 84
        // names a file still pending for update.
        if (currentSystemState == SELECTING_P2PE_FILES) {
            selectP2PEFileResponseReceived(tlvs);
        } else if (currentSystemState == SELECTING_DUKPT_FILES) {
            selectDUKPTFileForImportResponseReceived(tlvs);
        } else {
            if (tlvs.containsKey("84")) {
                TLV fileNameTlv = tlvs.get("84").get(0);
                String fileName = new String(fileNameTlv.getValue());
                if (filesPendingForUpdate.containsKey(fileName)) {
                    terminalStatusListener.updatingTerminal(_currentModuleSize);
                    streamAfterSelectFileReturned(fileName);
                }
            }
        }
    }

    private void handleTerminalStatusChangedTemplate(
            HashMap<String, ArrayList<TLV>> tlvs,
            byte[] emvData) {
        Logging.v(TAG, "Handling Terminal Status Changed Template");
        // A "Device powered on" status text resets the system state to idle
        // and registers for keyboard events again.
        if (tlvs.containsKey("C3")) {
            byte statusCode = (tlvs.get("C3").get(0).getValue())[0];
            if (statusCode == 0x01) {
                byte[] statusText = null;
                try {
                    statusText = tlvs.get("C4").get(0).getValue();
                } catch (Exception e) {

                }

                // A "Device powered on" status returns to idle and registers for keyboard events
                // again, since the terminal has started fresh.
                if (statusText != null
                        && "Device powered on".equals(new String(statusText))) {
                    setSystemState(STATE_IDLE);
                    setCurrentCardStatus(CardStatus.IDLE);
                    listenForKeyboardEvents();
                }
            }
        }

        boolean waitingForPinNotified = false;
        int pinDigitStatus = -1;
        // Any PIN message clears retry and fallback. The first byte of DFA101 is the digit count:
        // 0 reports waitingForPIN once, while a positive count marks entry in progress so later
        // digit updates stay silent.
        if (tlvs.containsKey("DFA101")) {
            fallbackSwipeAllowedForChipCard = false;
            retryChipCardInsert = false;
            pinDigitStatus = (tlvs.get("DFA101").get(0)
                    .getValue())[0];
            Logging.v(TAG, "PIN Digits: " + pinDigitStatus);
            if (pinDigitStatus > 0) {
                PINEntryInProgress = true;
            }

            if (!PINEntryInProgress) {
                waitingForPinNotified = true;
                transactionStatusListener.waitingForPIN(pinDigitStatus,
                        isLastPINAttempt(tlvs));
                Logging.v(LOG_TAG, "[EMV] Waiting for PIN");
                setSystemState(STATE_WAITING_FOR_PIN);
            }
        }

        if (tlvs.containsKey("DFA102")) {
            fallbackSwipeAllowedForChipCard = false;
            retryChipCardInsert = false;
            byte pinEntryStatusByte = (tlvs.get("DFA102").get(0)
                    .getValue())[0];
            // PIN OK clears the last-attempt flag so a later incorrect result is not taken as
            // blocked.
            if (pinEntryStatusByte == PIN_STATUS_OK) {
                Logging.v(TAG, "[EMV] PIN OK");
                pinEntryDone();
                _lastPinAttemptNotified = false;
                transactionStatusListener.PINVerified();
            } else if (pinEntryStatusByte == PIN_STATUS_INCORRECT) {
                Logging.v(TAG, "[EMV] PIN incorrect");
                pinEntryDone();
                // An incorrect PIN after a last-attempt notice is reported as cardBlocked;
                // otherwise the two-second timer reports it unless the last-attempt notice arrives
                // first.
                if (_lastPinAttemptNotified) {
                    _lastPinAttemptNotified = false;
                    transactionStatusListener.cardBlocked();
                } else {
                    startLastAttemptWaitTimer();
                }
            } else if (pinEntryStatusByte == PIN_STATUS_LAST_ATTEMPT) {
                _lastPinAttemptNotified = true;
                Logging.v(TAG, "[EMV] PIN incorrect (last attempt)");
                // incorrectPIN(true) is sent only when no digits are being entered and
                // waitingForPIN was not already sent from this same message.
                if ((pinDigitStatus == 0) || !PINEntryInProgress) {
                    if (!waitingForPinNotified) {
                        _incorrectPinNotified = true;
                        transactionStatusListener.incorrectPIN(true);
                    }
                }
            }
        }
    }

    /**
     * The task runs on the timer's own daemon thread after two seconds, so its listener call does
     * not come on the caller's thread.
     */
    void startLastAttemptWaitTimer() {
        TimerTask task = new TimerTask() {
            public void run() {
                if (!_incorrectPinNotified) {
                    transactionStatusListener.incorrectPIN(false);
                }
                _incorrectPinNotified = false;
            }
        };

        _lastConnectWaitTimer = new Timer(true);
        int delay = 1000 * 2;
        _lastConnectWaitTimer.schedule(task, delay);
    }

    void pinEntryDone() {
        PINEntryInProgress = false;
    }

    protected void splitMessage(byte[] responseBytes) {
        int currentIndex = 0;
        ResponsePacket response = null;
        while (currentIndex < responseBytes.length) {
        byte lengthByte = responseBytes[currentIndex+2];
        }
        for (int i = 0; i < responseBytes.length; i++) {
        }
    }

    /**
     * Takes the extracted data from a multiple packets and constructs it into
     * one message and passes this on to the appropriate method, based on the
     * system state.
     * 
     * @param response
     *            Response from the device
     */
    public void parseResponse(ResponsePacket response) {
        // The low PCB bit marks more packets to come. With bits 1, 1, 0, the first packet stores
        // its data, the second appends, and the third appends and builds the ResponseAPDU from the
        // joined bytes.
        Logging.v(TAG, "Message From Terminal: "
                + response.getCommand().length + " bytes");
        ResponseAPDU responseAPDU = null;
        if ((response.getPcb() & 0x01) == 0x01) {
            if (!isReadingChainedMessage) { // 1st package
                Logging.v(TAG, "Handling chained message! - First packet");
                receivedMessageBytes = response.getDataBytes();
            } else {
                Logging.v(TAG, "Handling chained message!");
                receivedMessageBytes = ByteArrayUtil.combineBytes(
                        receivedMessageBytes, response.getDataBytes());
            }
            isReadingChainedMessage = true;
            return;
        } else if (isReadingChainedMessage) { // last package
            Logging.v(TAG,
                    "Handling chained message! - Last packet.");
            receivedMessageBytes = ByteArrayUtil.combineBytes(receivedMessageBytes,
                    response.getDataBytes());
            isReadingChainedMessage = false;
            responseAPDU = new ResponseAPDU(receivedMessageBytes);
        } else { // Only one packet.
            isReadingChainedMessage = false;
            responseAPDU = response.getData();
        }
        // A missing data array counts as zero length, so such replies take the status-word branch.
        int dataLen = 0;
        try {
            dataLen = responseAPDU.getData().length;
        } catch (Exception e) {
            dataLen = 0;
        }
        if (dataLen > 0) {
            // During P2PE reads and DUKPT writes, reply data is raw file data or an
            // acknowledgement, so it is passed on without parsing a template.
            if (currentSystemState == READING_P2PE_FILES) {
                readP2PEFileResponseReceived(responseAPDU.getData());
            } else if (currentSystemState == WRITING_DUKPT_FILES) {
                importKeyResponseReceived(responseAPDU.getData());
            } else {
                TerminalMessageTemplate template = TerminalMessageTemplate
                        .parse(responseAPDU.getData());
                Logging.v(TAG, "Message From Terminal: TAG: "
                        + template.getTemplateString());
                HashMap<String, ArrayList<TLV>> tlvs = template
                        .getParsedTLVs();
                // Runs for every template before it is dispatched, but it reacts only to E0
                // templates whose tag 48 reports an empty slot and head and that also carry
                // DFAE01, since handleResponseDataTemplate() returns before tag 48 for those.
                handleCardRemovedEvent(template);
                // E0 and E1 share one handler; template bytes not listed here are parsed but
                // otherwise ignored.
                switch (template.getTemplate()) {
                    case (byte) 0xE0:
                        handleResponseDataTemplate(tlvs, template.getDataBytes());
                        break;
                    case (byte) 0xE1:
                        handleResponseDataTemplate(tlvs, template.getDataBytes());
                        break;
                    case (byte) 0xE2:
                        handleDecisionRequiredTemplate(tlvs);
                        break;
                    case (byte) 0xE3:
                        handleTransactionApprovedTemplate(tlvs,
                                template.getDataBytes());
                        break;
                    case (byte) 0xE4:
                        // Notify
                        handleOnlineAuthorisationRequiredTemplate(tlvs,
                                template.getDataBytes());
                        break;
                    case (byte) 0xE5:
                        // Notify
                        handleTransactionDeclinedTemplate(tlvs,
                                template.getDataBytes());
                        break;
                    case (byte) 0xE6:
                        handleTerminalStatusChangedTemplate(tlvs,
                                template.getDataBytes());
                        break;
                    case 0x6F:
                        handleSelectFileTemplate(tlvs);
                        break;
                }

            }
        } else {
            // DUKPT write acknowledgements without data are counted only when the status word is
            // 9000.
            if (currentSystemState == WRITING_DUKPT_FILES) {
                if (responseAPDU.getSW() == 0x9000) {
                    importKeyResponseReceived(responseAPDU.getData());
                }
            } else if (currentSystemState == INITIALIZING_P2PE) {
                if (responseAPDU.getSW() == 0x9000) {
                    asyncGetP2PEKeys();
                } else {
                    switch (responseAPDU.getSW2()) {
                        case 0xE0:
                            terminalStatusListener
                                    .initP2PEFailed(InitP2PEException.SYSTEM_CERT_MISSING);
                            break;
                        case 0xE1:
                            terminalStatusListener
                                    .initP2PEFailed(InitP2PEException.FAILED_TO_GENERATE_RSA_KEY);
                            break;
                        case 0xE2:
                            terminalStatusListener
                                    .initP2PEFailed(InitP2PEException.FAILED_TO_LOAD_RSA_KEY);
                            break;
                        case 0xE3:
                            terminalStatusListener
                                    .initP2PEFailed(InitP2PEException.FAILED_TO_CREATE_RSA_CERT);
                            break;
                        case 0xE4:
                            terminalStatusListener
                                    .initP2PEFailed(InitP2PEException.FAILED_TO_PREPARE_OUTPUT_FILES);
                            break;
                        case 0xE5:
                            terminalStatusListener
                                    .initP2PEFailed(InitP2PEException.INTERNAL_ERROR);
                            break;
                    }
                }
            } else if (currentSystemState == PROCESSING_DUKPT_FILES) {
                if (responseAPDU.getSW() == 0x9000) {
                    terminalStatusListener.importKeySuccessful();
                } else {
                    switch (responseAPDU.getSW2()) {
                        case 0xE0:
                            terminalStatusListener
                                    .importKeyFailed(ImportKeyException.HSM_CERT_MISSING);
                            break;
                        case 0xE1:
                            terminalStatusListener
                                    .importKeyFailed(ImportKeyException.FAILED_TO_VALIDATE_HSM_CRT);
                            break;
                        case 0xE2:
                            terminalStatusListener
                                    .importKeyFailed(ImportKeyException.FAILED_TO_LOAD_RSA_KEY);
                            break;
                        case 0xE3:
                            terminalStatusListener
                                    .importKeyFailed(ImportKeyException.FAILED_TO_VALIDATE_TRANSPORT_KEY);
                            break;
                        case 0xE4:
                            terminalStatusListener
                                    .importKeyFailed(ImportKeyException.FAILED_TO_INSTALL_DUKPT_KEY);
                            break;
                        case 0xE5:
                            terminalStatusListener
                                    .importKeyFailed(ImportKeyException.FAILED_TO_INSTALL_DUKPT_KSN);
                            break;
                        case 0xE6:
                            terminalStatusListener
                                    .importKeyFailed(ImportKeyException.INTERNAL_ERROR);
                            break;
                    }
                }
            } else if (currentSystemState == CONFIGURING_TERMINAL_IMAGES) {
                boolean didSucceed = responseAPDU.getSW() == 0x9000;
                terminalStatusListener.getConfigurableImageResponseReceived(didSucceed);
            } else {
                // In other states, only SW1 0x9F is acted on; SW2 selects fallback, termination,
                // decline, cancel or a contactless tap error, and other codes are ignored.
                if (responseAPDU.getSW1() == 0x9F) {
                    if (responseAPDU.getSW2() == 0x28) {
                        fallbackSwipeAllowedForChipCard = true;
                        transactionStatusListener.brokenChipCard(fallbackSwipeAllowedForChipCard);
                    } else if (responseAPDU.getSW2() == 0x25) {
                        if (currentSystemState == STATE_PROCESSING_ONLINE_RESPONSE) {
                            transactionStatusListener.transactionTerminated();
                        } else {
                            fallbackSwipeAllowedForChipCard = false;
                            abortTransaction();
                            transactionStatusListener.invalidCard();
                        }
                    } else if (responseAPDU.getSW2() == 0x26) {
                        fallbackSwipeAllowedForChipCard = false;
                        transactionStatusListener.transactionDeclined(null, null);
                    } else if (responseAPDU.getSW2() == 0x41) {
                        // Cancel aborts only while waiting for a PIN or a tap; in other states it
                        // just reports onCancelPressed.
                        if (currentSystemState == STATE_WAITING_FOR_PIN || STATE_WAITING_FOR_CARD_TAP == currentSystemState) {
                            abortTransaction();
                            transactionStatusListener.transactionCanceled(false);
                        } else {
                            terminalStatusListener.onCancelPressed();
                        }
                    } else if (responseAPDU.getSW2() == 0x42) {
                        handleContactlessTapErrorResponse(ContactlessTapErrors.ContactlessTimeout);
                    } else if (responseAPDU.getSW2() == 0xC1) {
                        handleContactlessTapErrorResponse(ContactlessTapErrors.InsertOrSwipeRequested);
                    } else if (responseAPDU.getSW2() == 0xC2) {
                        handleContactlessTapErrorResponse(ContactlessTapErrors.TryDifferentCard);
                    } else if (responseAPDU.getSW2() == 0xC3) {
                        handleContactlessTapErrorResponse(ContactlessTapErrors.InsertRequested);
                    } else if (responseAPDU.getSW2() == 0xCF) {
                        handleContactlessTapErrorResponse(ContactlessTapErrors.HardwareError);
                    }
                }
            }
        }
    }

    private void handleContactlessTapErrorResponse(ContactlessTapErrors error) {
        transactionStatusListener.contactlessTapError(error);
    }

    /**
     * Plays the card-read sound resource through SoundNotification; called before every
     * online-authorisation event is reported.
     */
    private void playCardReadSound() {
        mSoundNotification.playSound(R.raw.success_card_read);
    }
}
