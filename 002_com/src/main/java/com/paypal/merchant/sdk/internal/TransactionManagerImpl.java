/*
 * Runs one payment or refund at a time for the whole process. beginPayment or beginRefund builds a
 * MutableTransactionSession, processPayment checks it, saves the invoice on the backend and calls
 * the take-payment service, and finalizePayment or the void path closes it; for chip and
 * contactless cards an authorization code is then sent back to the terminal. Progress is kept in a
 * TransactionManagerState guarded by mStateLock, and setState also arms or disarms the card reader
 * and emits Idle on return to NotDoingPayment. Reader events reach one listener slot that is
 * swapped between TransactionInitiationListener and TransactionProgressListener. Service results
 * are posted to a main-looper Handler, so handlers and TransactionListeners run on the main thread
 * in posting order.
 */
package com.paypal.merchant.sdk.internal;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.Base64;
import android.util.Patterns;

import com.paypal.merchant.sdk.CardReaderConnectionListener;
import com.paypal.merchant.sdk.CardReaderListener;
import com.paypal.merchant.sdk.CardReaderListener.CardErrors;
import com.paypal.merchant.sdk.CardReaderListener.CardReaderEvents;
import com.paypal.merchant.sdk.CardReaderListener.ReaderConnectionTypes;
import com.paypal.merchant.sdk.CardReaderListener.ReaderTypes;
import com.paypal.merchant.sdk.PayPalHereSDK;
import com.paypal.merchant.sdk.TransactionController;
import com.paypal.merchant.sdk.TransactionController.ContactlessReaderTimeoutOptions;
import com.paypal.merchant.sdk.TransactionController.ContactlessReaderTimeoutOptionsHandler;
import com.paypal.merchant.sdk.TransactionController.PaymentOption;
import com.paypal.merchant.sdk.TransactionController.TipPromptOptions;
import com.paypal.merchant.sdk.TransactionController.TransactionControlAction;
import com.paypal.merchant.sdk.TransactionListener;
import com.paypal.merchant.sdk.TransactionListener.PaymentEvent;
import com.paypal.merchant.sdk.TransactionListener.PaymentEventType;
import com.paypal.merchant.sdk.TransactionManager;
import com.paypal.merchant.sdk.TransactionSession;
import com.paypal.merchant.sdk.TransactionSession.TransactionStatus;
import com.paypal.merchant.sdk.domain.BuyerInfo;
import com.paypal.merchant.sdk.domain.CheckedInClient;
import com.paypal.merchant.sdk.domain.Currency;
import com.paypal.merchant.sdk.domain.DefaultResponseHandler;
import com.paypal.merchant.sdk.domain.Invoice;
import com.paypal.merchant.sdk.domain.InvoiceItem;
import com.paypal.merchant.sdk.domain.Merchant;
import com.paypal.merchant.sdk.domain.PPError;
import com.paypal.merchant.sdk.domain.PaymentLimits;
import com.paypal.merchant.sdk.domain.PaymentMethod;
import com.paypal.merchant.sdk.domain.SecureCreditCard;
import com.paypal.merchant.sdk.domain.TransactionRecord;
import com.paypal.merchant.sdk.internal.LibraryErrors.CommonErrors;
import com.paypal.merchant.sdk.internal.domain.Country;
import com.paypal.merchant.sdk.internal.domain.InvoiceImpl;
import com.paypal.merchant.sdk.internal.domain.InvoiceStatus;
import com.paypal.merchant.sdk.internal.errormapper.TransactionManagerErrorMapper;
import com.paypal.merchant.sdk.internal.exception.ServiceError;
import com.paypal.merchant.sdk.internal.service.InvoiceService;
import com.paypal.merchant.sdk.internal.service.InvoiceServiceImpl;
import com.paypal.merchant.sdk.internal.service.PaymentService;
import com.paypal.merchant.sdk.internal.service.PaymentServiceImpl;
import com.paypal.merchant.sdk.internal.service.ServiceCallback;
import com.paypal.merchant.sdk.internal.service.cal.TransactionTimeTracker;
import com.paypal.merchant.sdk.internal.ui.SDKRefundActivity;
import com.paypal.merchant.sdk.internal.ui.TransactionControllerFactory;
import com.paypal.merchant.sdk.internal.ui.checkin.CheckinPaymentActivity;
import com.paypal.merchant.sdk.internal.ui.emv.EMVPaymentActivity;
import com.paypal.merchant.sdk.internal.ui.emv.EMVRefundActivity;
import com.paypal.merchant.sdk.internal.ui.emv.EMVUITransactionController;
import com.paypal.merchant.sdk.internal.ui.emv.TipFlowListener;
import com.paypal.merchant.sdk.internal.ui.emv.TipFlowManager;
import com.paypal.merchant.sdk.internal.ui.swipe.SwipePaymentActivity;
import com.paypal.merchant.sdk.internal.util.Logging;
import com.paypal.merchant.sdk.internal.util.MerchantUtil;
import com.paypal.merchant.sdk.internal.util.SDKAssert;
import com.paypal.merchant.sdk.internal.util.StringUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Process-wide singleton reached through getInstance; it is also a CardReaderConnectionListener,
 * so a reader disconnect resets the per-attempt flags in the active session.
 */
public class TransactionManagerImpl implements TransactionManager, CardReaderConnectionListener {
    private static final String LOG_TAG = TransactionManagerImpl.class.getSimpleName();

    /**
     * Hex text passed to sendAuthCodeToTerminal when a contactless MSD sale succeeds and the
     * backend returned no authorization code of its own.
     */
    private static final String AUTHCODE_FOR_SUCCESSFUL_TRANSACTION = "8A023030"; // resp code = 00

    /**
     * Default code sent to the terminal after a failed chip or contactless MSD attempt that
     * carried no code of its own; getAuthcodeForFailedEMVTransaction picks it.
     */
    private static final String AUTHCODE_FOR_FAILURE_TRANSACTION = "8A023035"; // resp code = 05

    /**
     * Chosen by getAuthcodeForFailedEMVTransaction instead of the failure code when the error code
     * is TransactionCancelledBecauseOfNoNetwork.
     */
    private static final String AUTHCODE_FOR_NO_NETWORK_FAILURE_TRANSACTION = "8A025A33"; // resp code = Z3

    /**
     * Bound to the main looper, so every Runnable posted here (results, errors, payment events)
     * runs on the main thread in the order it was posted. SDKCore's context is read when the
     * singleton is first built.
     */
    final Handler mHandler = new Handler(SDKCore.getContext().getMainLooper());
    private static TransactionManagerImpl sTransactionManager;
    /**
     * Current step of the payment. It is normally written through setState, but pausePayment,
     * resumePayment, resetCardData and resetTransactionInitiation assign it directly, and so they
     * skip the reader arming and the Idle event.
     */
    private TransactionManagerState mState;
    /**
     * Guards mState, the session's card, type and listener fields, and mIgnoreHardwareReaders
     * while they are updated together.
     */
    private final Object mStateLock = new Object();
    /**
     * Registered TransactionListeners; registerListener rejects null and duplicates.
     */
    private ArrayList<TransactionListener> mPaymentObservers;
    /**
     * When true, setState neither starts nor stops card listening, and processPayment refuses
     * CardReader payments. It can change only while NotDoingPayment.
     */
    private boolean mIgnoreHardwareReaders = false;
    /**
     * Set by processCheckinPayment and read by doMerchantTakePayment when the session holds no
     * card; card payments and clearPaymentData reset it to null.
     */
    private CheckedInClient mCheckedInClient;
    /**
     * Gates listenForCardData: when false, no waitForAuthorization or cancelWaitForAuthorization
     * call reaches the reader manager.
     */
    private boolean mIsCardReaderMonitorEnabled = true;
    private CardReaderManagerImpl mCardReaderMgrImpl;
    /**
     * Last cancel or decline request. emitVoidPaymentEvent reads it to choose between
     * TransactionCanceled and TransactionDeclined, then clears it.
     */
    private CardReaderListener.CardReaderEvents mCardReaderEvent;
    /**
     * True from processPaymentWithBackend until the take-payment response arrives; the void path
     * uses it to tell whether a record is still on its way.
     */
    private Boolean mIsMTPInProgress = false;
    /**
     * Set when finalizePayment takes the EMV finalize route, so that a failed finalize also voids
     * the payment.
     */
    private boolean mIsEMVTransaction = false;
    /**
     * Allows a single RESUBMIT retry after a network error from the take-payment call.
     */
    private boolean mMTPRetryDone = false;
    /**
     * Set by authorizePayment. It is passed to the payment service, and it makes a successful
     * payment mark the invoice authorized instead of paid.
     */
    private boolean mIsAuthPayment = false;
    private TransactionManagerErrorMapper mErrorMapper;
    /**
     * The active payment or refund. createTransactionSession replaces it and clearPaymentData
     * nulls it, so most public methods assume beginPayment or beginRefund ran first.
     */
    private MutableTransactionSession mTransactionSession = null;
    /**
     * Manager-wide event session created once in the constructor. Its single listener slot is
     * switched between the initiation listener, the progress listener, a low-battery handler and
     * null. It is separate from the per-transaction event session kept in mTransactionSession.
     */
    private CardReaderEventSession mCardReaderEventSession;
    /**
     * Drives the dialogs shown on the reader. initializeEMVTransactionController rebuilds it for
     * each payment, and it stays null when the merchant cannot take Bluetooth payments or no
     * controller is set.
     */
    private EMVUITransactionController mEMVUITransactionController = null;
    /**
     * Holds the tip dialog flow while it runs; initiateTransaction and clearPaymentData drop it.
     */
    private TipFlowManager mTipFlowManager = null;

    /**
     * Private so that getInstance is the only way to get an instance. The connection-listener
     * registration made here is later toggled only by setIgnoreHardwareReaders.
     */
    private TransactionManagerImpl() {
        super();
        mPaymentObservers = new ArrayList<TransactionListener>();
        mState = TransactionManagerState.NotDoingPayment;
        mCardReaderEvent = null;
        mCardReaderMgrImpl = (CardReaderManagerImpl) CardReaderManagerImpl.getInstance();
        mErrorMapper = TransactionManagerErrorMapper.getInstance();
        mCardReaderEventSession = new CardReaderEventSession();
        registerWithCardReaderConnectionListener();
    }

    /**
     * Lazily creates the singleton. It is synchronized so that two first callers cannot build two
     * instances with two reader registrations.
     */
    public static synchronized TransactionManager getInstance() {
        if (null == sTransactionManager) {
            sTransactionManager = new TransactionManagerImpl();
        }
        return sTransactionManager;
    }

    private void registerWithCardReaderConnectionListener() {
        ((CardReaderManagerImpl) CardReaderManagerImpl.getInstance()).registerCardReaderConnectionListener(this);
    }

    /**
     * Returns a copy, so a listener can register or unregister listeners while PaymentEventMessage
     * iterates, without a ConcurrentModificationException.
     */
    private List<TransactionListener> getTransactionListeners() {
        return new ArrayList<TransactionListener>(mPaymentObservers);
    }

    private void unregisterWithCardReaderConnectionListener() {
        ((CardReaderManagerImpl) CardReaderManagerImpl.getInstance()).unregisterCardReaderConnectionListener(this);
    }

    /**
     * Moving to NotDoingPayment through setState also posts an Idle payment event.
     */
    private void markPaymentSessionEnded() {
        setState(TransactionManagerState.NotDoingPayment);
    }

    /**
     * Once VoidingPayment is set, every transition except NotDoingPayment is dropped, so late
     * authorize or finalize steps cannot overwrite a void in progress. Example: in VoidingPayment,
     * setState(WaitingForSignature) only logs and returns, while setState(NotDoingPayment) goes
     * through and emits Idle.
     */
    private void setState(TransactionManagerState newState) {
        if ((mState == TransactionManagerState.VoidingPayment) && (newState != TransactionManagerState.NotDoingPayment)) {
            Logging.d(LOG_TAG,
                    "Current state is VoidingPayment. Hence, not allowing to set another state.");
            return;
        }

        Logging.d(LOG_TAG, "SetState: " + newState.name());
        synchronized (mStateLock) {
            mState = newState;
            // Entering NeedPaymentType starts card listening, and entering AuthorizingPayment with
            // a magnetic reader stops it. Every other state, and any state while hardware readers
            // are ignored, leaves the reader alone.
            if (!mIgnoreHardwareReaders) {
                if (newState == TransactionManagerState.NeedPaymentType) {
                    listenForCardData(true);
                }
                else if (newState == TransactionManagerState.AuthorizingPayment && mCardReaderMgrImpl.getActiveReaderType() == ReaderTypes.MagneticCardReader) {
                    // Stop listening to swipes while the payment is being authorized.
                    listenForCardData(false);
                }
            }
            if (newState == TransactionManagerState.NotDoingPayment) {
                emitPaymentEvent(PaymentEventType.Idle);
            }
        }
    }

    /**
     * True only in these five states; NeedPaymentType, PaymentTypeAvailable, WaitingForSignature,
     * NoSignatureRequired, VoidingPayment and NotDoingPayment all return false.
     */
    @Override
    public boolean isProcessingAPayment() {
        synchronized (mStateLock) {
            if ((TransactionManagerState.AuthorizingPayment == mState) ||
                    (TransactionManagerState.WaitingForAuthorizationFromSDKUI == mState) ||
                    (TransactionManagerState.ConfirmingAuthorization == mState) ||
                    (TransactionManagerState.ProceedWithAuthorizingPayment == mState) ||
                    (TransactionManagerState.FinalizingPayment == mState)) {
                return true;
            }
            else {
                return false;
            }
        }
    }

    /**
     * Any state other than NotDoingPayment counts as active, so a payment paused with pausePayment
     * reports false and a payment being voided reports true.
     */
    public boolean hasActiveTransaction() {
        boolean active;
        synchronized (mStateLock) {
            active = mState != TransactionManagerState.NotDoingPayment;
        }
        return active;
    }

    /**
     * Takes effect on the next listenForCardData call; setting it does not start or stop listening
     * by itself.
     */
    public void setCardReaderMonitor(boolean auto) {
        mIsCardReaderMonitorEnabled = auto;
    }

    /**
     * True when the reader manager reports at least one available reader; a null list counts as
     * none.
     */
    private boolean isReaderAvailable() {
        return ((CardReaderManagerImpl) CardReaderManagerImpl.getInstance()).getAvailableReaders() != null && ((CardReaderManagerImpl) CardReaderManagerImpl.getInstance()).getAvailableReaders().size() > 0;
    }

    /**
     * Returns null before beginPayment, after cancelPayment, and in refund sessions created
     * without an invoice.
     */
    @Override
    public Invoice getActiveInvoice() {
        Logging.i(LOG_TAG, "getActiveInvoice");

        Invoice inv = null;
        if (null != mTransactionSession) {
            inv = mTransactionSession.getInvoice();
        }
        return inv;
    }

    @Override
    public void setActiveInvoice(Invoice invoice) {
        Logging.i(LOG_TAG, "setActiveInvoice");
        Logging.addToAPIStackTrace("setActiveInvoice");

        synchronized (mStateLock) {

            // The invoice is replaced only when the session already has one, the state is not
            // AuthorizingPayment, and the argument is an InvoiceImpl; in every other case the call
            // does nothing.
            if ((null != mTransactionSession) &&
                    (mTransactionSession.getInvoice() != null) &&
                    (mState != TransactionManagerState.AuthorizingPayment) &&
                    (InvoiceImpl.class.isAssignableFrom(invoice.getClass()))) {

                mTransactionSession.setInvoice((InvoiceImpl) invoice);
            }
        }
    }

    /**
     * Name of the current enum constant, for example "NeedPaymentType" right after beginPayment.
     */
    public String getTransactionManagerState() {
        return mState.name();
    }

    /**
     * Mirrors grand-total changes onto the reader display while the cart is still being built,
     * when the manager reports that reader type connected. It is attached in
     * registerForInvoiceUpdateEvents and removed when processPaymentWithSDKUI hands off to the
     * payment activity.
     */
    private class InvoiceUpdateAdapter implements InvoiceImpl.InvoiceUpdateListener {
        @Override
        public void onGrandTotalUpdated(InvoiceImpl invoice) {
            if (mCardReaderMgrImpl.isMiuraReaderConnected()) {
                updateAmountOnReader(invoice.getGrandTotal());
            }
        }
    }

    /**
     * A positive total refreshes the amount shown on the reader; a null, zero or negative total
     * shows the idle dialog instead. Nothing happens without an EMV UI controller.
     */
    private void updateAmountOnReader(BigDecimal grandTotal) {
        if (mEMVUITransactionController != null) {
            if (grandTotal != null && grandTotal.compareTo(BigDecimal.ZERO) > 0) {
                mEMVUITransactionController.updateAmountOnReader();
            }
            else {
                mEMVUITransactionController.showIdleStateDialog();
            }
        }
    }

    @Override
    public Invoice beginPayment(BigDecimal amount, TransactionController controller) {

        Logging.i(LOG_TAG, "beginPayment with fixed amount");
        Logging.clearAPIStackTrace();
        Logging.addToAPIStackTrace("beginPayment: Amount");

        final Merchant activeMerchant = PayPalHereSDK.getMerchantManager().getActiveMerchant();
        if (null == activeMerchant) {
            Logging.e(LOG_TAG, "No Active Merchant Set");
            return null;
        }

        // Ends the previous session's reader event session and resets the per-payment flags before
        // the new session exists.
        synchronized (mStateLock) {
            clearPaymentData();
        }

        initializeTransaction(new InvoiceImpl("noreply@merchant.example", amount), amount);

        setTransactionController(controller);

        initializeEMVTransactionController();

        return mTransactionSession.getInvoice();
    }

    @Override
    public Invoice beginPayment(TransactionController controller) {
        Logging.i(LOG_TAG, "beginPayment");
        Logging.clearAPIStackTrace();
        Logging.addToAPIStackTrace("beginPayment: Empty");

        final Merchant activeMerchant = PayPalHereSDK.getMerchantManager().getActiveMerchant();
        if (null == activeMerchant) {
            Logging.e(LOG_TAG, "No Active Merchant Set");
            return null;
        }

        synchronized (mStateLock) {
            clearPaymentData();
        }

        initializeTransaction(new InvoiceImpl("noreply@merchant.example"), BigDecimal.ZERO);

        setTransactionController(controller);

        initializeEMVTransactionController();

        return mTransactionSession.getInvoice();
    }

    @Override
    public void beginPayment(Invoice invoice, TransactionController controller) {
        Logging.i(LOG_TAG, "beginPayment with application provided invoice");
        Logging.clearAPIStackTrace();
        Logging.addToAPIStackTrace("beginPayment: Invoice");

        final Merchant activeMerchant = PayPalHereSDK.getMerchantManager().getActiveMerchant();
        if (null == activeMerchant) {
            Logging.e(LOG_TAG, "No Active Merchant Set");
            return;
        }

        synchronized (mStateLock) {
            clearPaymentData();
        }

        initializeTransaction((InvoiceImpl) invoice, invoice.getGrandTotal());

        setTransactionController(controller);

        initializeEMVTransactionController();
    }

    /**
     * Acts only in NeedPaymentType and only while no contactless PIN is awaited. It detaches the
     * reader listener, stops card listening and assigns NotDoingPayment directly, so no Idle event
     * is sent and the session is kept for resumePayment.
     */
    public void pausePayment() {
        Logging.i(LOG_TAG, "pausePayment");
        Logging.addToAPIStackTrace("pausePayment");

        if ((TransactionManagerState.NeedPaymentType == mState) && ((null == mTransactionSession) || !mTransactionSession.isWaitingForContactlessPIN())) {
            unRegisterForCardReaderEvents();
            mCardReaderMgrImpl.cancelWaitForAuthorization();
            mState = TransactionManagerState.NotDoingPayment;
        }
    }

    /**
     * Reverses pausePayment, but only from NotDoingPayment: it re-arms the reader, restores the
     * initiation listener and assigns NeedPaymentType directly.
     */
    public void resumePayment() {
        Logging.i(LOG_TAG, "resumePayment");
        Logging.addToAPIStackTrace("resumePayment");

        if (TransactionManagerState.NotDoingPayment == mState) {
            mCardReaderMgrImpl.waitForAuthorization();
            registerForTransactionInitiationEvents();
            mState = TransactionManagerState.NeedPaymentType;
        }
    }

    /**
     * Redraws the reader for the current invoice total; it does nothing without a session or an
     * invoice.
     */
    public void resetCardReaderDisplay() {
        if (null != mTransactionSession && null != mTransactionSession.getInvoice()) {
            updateAmountOnReader(mTransactionSession.getInvoice().getGrandTotal());
        }
    }

    /**
     * Discards the stored card so that a new one can be read. A magnetic reader is re-armed, the
     * state goes to NotDoingPayment without an Idle event, and the notified flag is cleared so the
     * next read notifies the controller again. Requires an active session.
     */
    public void resetCardData() {
        Logging.i(LOG_TAG, "resetCardData");
        Logging.addToAPIStackTrace("resetCardData");

        if (mCardReaderMgrImpl.getActiveReaderType() == ReaderTypes.MagneticCardReader) {
            mCardReaderMgrImpl.waitForAuthorization();
        }
        mState = TransactionManagerState.NotDoingPayment;
        mTransactionSession.setCreditCard(null);
        mTransactionSession.setTransactionAttemptNotified(false);
    }

    /**
     * Rebuilds the reader UI controller for the current session. The old controller's listeners
     * are removed first, so two controllers do not both react to reader events. A merchant without
     * Bluetooth permission, or a session without a controller, leaves it null, and later
     * reader-dialog calls are then skipped.
     */
    private void initializeEMVTransactionController() {
        Logging.i(LOG_TAG, "initializeEMVTransactionController");

        final Merchant m = SDKCore.getActiveMerchant();
        if (m.isAllowedToTakePaymentThroughBluetoothDevice() && (null != mTransactionSession.getTransactionController())) {
            if (null != mEMVUITransactionController) {
                mEMVUITransactionController.unRegisterAllListeners(true);
                mEMVUITransactionController = null;
            }

            mEMVUITransactionController = TransactionControllerFactory.createEMVUITransactionControllerForTransactionManager(mTransactionSession);
        }
        else {
            mEMVUITransactionController = null;
        }
    }

    /**
     * Creates the session, arms the initiation listener, ties invoice total changes to the reader,
     * moves to NeedPaymentType (which starts card listening) and posts GettingPaymentInfo. A fresh
     * random logging GUID groups this payment's flow logs.
     */
    private void initializeTransaction(InvoiceImpl invoice, BigDecimal amount) {
        Logging.i(LOG_TAG, "initializeTransaction amount: " + amount);

        createTransactionSession(false, invoice, amount);
        registerForTransactionInitiationEvents();
        registerForInvoiceUpdateEvents(invoice);
        setState(TransactionManagerState.NeedPaymentType);
        emitPaymentEvent(PaymentEventType.GettingPaymentInfo);
        SDKCore.setLoggingGUID(UUID.randomUUID().toString());
    }

    @Override
    public void setTransactionController(TransactionController controller) {
        Logging.i(LOG_TAG, "setTransactionController IN");
        Logging.addToAPIStackTrace("setTransactionController");
        if (null != mTransactionSession) {
            mTransactionSession.setTransactionController(controller);
        }
    }

    /**
     * Ends the old session's card reader event session before replacing it, so that session stops
     * receiving events. A refund amount is stored only for refunds; payment amounts come from the
     * invoice.
     */
    private void createTransactionSession(boolean isRefund, InvoiceImpl invoice, BigDecimal amount) {
        Logging.i(LOG_TAG, "createTransactionSession isRefund: " + isRefund);

        if (mTransactionSession != null && mTransactionSession.getCardReaderEventSession() != null) {
            mTransactionSession.getCardReaderEventSession().endSession();
        }
        mTransactionSession = new MutableTransactionSession(isRefund);
        mTransactionSession.setInvoice(invoice);
        if (isRefund) {
            mTransactionSession.setRefundAmount(amount);
        }
        mTransactionSession.setCardReaderEventSession(new CardReaderEventSession());
    }

    /**
     * Switches the shared listener to the one that handles card insert, card read, battery and
     * contactless events before authorization.
     */
    private void registerForTransactionInitiationEvents() {
        Logging.i(LOG_TAG, "registerForTransactionInitiationEvents");

        if (null != mCardReaderEventSession) {
            mCardReaderEventSession.setListener(new TransactionInitiationListener());
        }
    }

    /**
     * Switches the shared listener to the one that reacts to terminal approve, decline and cancel
     * once authorization has started.
     */
    private void registerForTransactionProgressEvents() {
        Logging.i(LOG_TAG, "registerForTransactionProgressEvents");

        if (null != mCardReaderEventSession) {
            mCardReaderEventSession.setListener(new TransactionProgressListener());
        }
    }

    private void unRegisterForCardReaderEvents() {
        Logging.i(LOG_TAG, "unRegisterForTransactionInitiationEvents");

        if (null != mCardReaderEventSession) {
            mCardReaderEventSession.setListener(null);
        }
    }

    /**
     * The listener is stored on the session so that unRegisterForInvoiceUpdateEvents can later
     * remove the same instance.
     */
    private void registerForInvoiceUpdateEvents(InvoiceImpl invoice) {
        Logging.i(LOG_TAG, "registerForInvoiceUpdateEvents");

        mTransactionSession.setInvoiceListener(new InvoiceUpdateAdapter());
        invoice.addInvoiceUpdateListener(mTransactionSession.getInvoiceListener());
    }

    /**
     * Must run against the invoice the listener was added to, and before the session's listener is
     * replaced.
     */
    private void unRegisterForInvoiceUpdateEvents(InvoiceImpl invoice) {
        Logging.i(LOG_TAG, "registerForInvoiceUpdateEvents");

        invoice.removeInvoiceUpdateListener(mTransactionSession.getInvoiceListener());
        mTransactionSession.setInvoiceListener(null);
    }

    /**
     * Ends the session (NotDoingPayment plus the Idle event) and reports the error at once on the
     * caller's thread.
     */
    private void uiThreadOnlyEndPayment(DefaultResponseHandler<PaymentResponse, PPError<PaymentErrors>> response, PaymentErrors errorCode) {
        markPaymentSessionEnded();
        response.onError(new PPError<PaymentErrors>(errorCode));
    }

    private void uiThreadOnlyEndPayment(DefaultResponseHandler<PaymentResponse, PPError<PaymentErrors>> response, PaymentErrors errorCode, String description) {
        markPaymentSessionEnded();
        response.onError(new PPError<PaymentErrors>(errorCode, description));
    }

    /**
     * Reports the error but leaves the state as it is.
     */
    private void uiThreadOnlyEndPaymentWithoutStateReset(DefaultResponseHandler<PaymentResponse, PPError<PaymentErrors>> response, PaymentErrors errorCode, String description) {
        response.onError(new PPError<PaymentErrors>(errorCode, description));
    }

    @Override
    public boolean hasCardData() {
        boolean hasData;
        synchronized (mStateLock) {
            hasData = mTransactionSession.getCreditCard() != null;
        }
        return hasData;
    }

    @Override
    public SecureCreditCard getCardData() {
        return mTransactionSession.getCreditCard();
    }

    @Override
    public void setCardData(SecureCreditCard card) {
        Logging.i(LOG_TAG, "setCardData");
        Logging.addToAPIStackTrace("setCardData");

        mTransactionSession.setCreditCard(card);
        emitPaymentEvent(PaymentEventType.CardDataReceived);
    }

    /**
     * Runs the pre-payment checks in order: pending mandatory terminal update (CardReader only),
     * empty cart, a single zero-priced item, missing invoice, then the merchant's card minimum and
     * maximum. The first failing check writes its code into paymentErrorsPPError, ends the
     * session, reports to the response and returns true. False means the payment may go on.
     */
    private boolean endProcessPaymentEarlyIfStateIsIncorrect(PaymentType payType, DefaultResponseHandler<PaymentResponse, PPError<PaymentErrors>> response, PPError<PaymentErrors> paymentErrorsPPError) {
        Logging.i(LOG_TAG, "endProcessPaymentEarlyIfStateIsIncorrect paymentType: " + payType);

        if ((payType == PaymentType.CardReader) && mCardReaderMgrImpl.isMandatoryUpdateRequired()) {
            // The terminal-update event is raised so the app can offer the update while the
            // payment is rejected.
            mCardReaderMgrImpl.emitTerminalUpdateRequiredEvent();

            paymentErrorsPPError.setErrorCode(PaymentErrors.BadConfiguration);
            uiThreadOnlyEndPayment(response, PaymentErrors.BadConfiguration, "Mandatory update required on the EMV terminal. Hence, Canceling the payment.");

            Logging.e(LOG_TAG, "endProcessPaymentEarlyIfStateIsIncorrect: Mandatory update required on the EMV terminal. Hence, Canceling the payment.");
            return true;
        }

        InvoiceImpl invoice = mTransactionSession.getInvoice();
        if ((invoice == null) || (invoice.getItems().size() <= 0)) {

            paymentErrorsPPError.setErrorCode(PaymentErrors.EmptyShoppingCart);
            uiThreadOnlyEndPayment(response, PaymentErrors.EmptyShoppingCart);

            Logging.e(LOG_TAG, "endProcessPaymentEarlyIfStateIsIncorrect: Payment failing - empty shopping cart");
            return true;
        }
        else {
            // A cart whose only item costs zero counts as empty; a cart of two items where one
            // costs zero passes.
            if (invoice.getItems().size() == 1) {
                InvoiceItem item = invoice.getItems().get(0);
                if (item.getPrice().compareTo(BigDecimal.ZERO) == 0) {

                    paymentErrorsPPError.setErrorCode(PaymentErrors.EmptyShoppingCart);
                    uiThreadOnlyEndPayment(response, PaymentErrors.EmptyShoppingCart, "There's only one item and it has zero value.  Can't process payment.");

                    Logging.e(LOG_TAG, "endProcessPaymentEarlyIfStateIsIncorrect: Payment failing - shopping cart has one item and it has zero value");
                    return true;
                }
            }
        }

        if (invoice == null) {

            paymentErrorsPPError.setErrorCode(PaymentErrors.BadConfiguration);
            uiThreadOnlyEndPayment(response, PaymentErrors.BadConfiguration, "Did you call beginPayment?");

            Logging.e(LOG_TAG, "endProcessPaymentEarlyIfStateIsIncorrect: Payment failing - No invoice available");
            return true;
        }

        Merchant m = SDKCore.getActiveMerchant();
        if (m != null) {
            PaymentLimits limits = m.getPaymentLimits();
            if (limits != null) {
                // Limits apply only to card payments; cash, cheque and check-in payments skip
                // them.
                if ((payType == PaymentType.CardReader) || (payType == PaymentType.UnencryptedCreditCard)) {
                    BigDecimal shoppingCartGrandTotal = invoice.getGrandTotal();
                    BigDecimal minCardCharge = limits.getMinCardChargeAllowed();
                    BigDecimal maxCardCharge = limits.getMaxCardChargeAllowed();

                    // Example: with a minimum of 1.00, a grand total of 0.50 is rejected. A null
                    // minimum skips this check.
                    if (minCardCharge != null && shoppingCartGrandTotal.compareTo(minCardCharge) < 0) {

                        paymentErrorsPPError.setErrorCode(PaymentErrors.BadConfiguration);
                        String message = "Attempted to charge less than limit.  Amount: " + shoppingCartGrandTotal + "  Min Limit in Merchant.getPaymentLimits().getMinCardChargeAllowed(): " + minCardCharge;
                        uiThreadOnlyEndPayment(response, PaymentErrors.BadConfiguration, message);

                        Logging.e(LOG_TAG, message);
                        return true;
                    }

                    if (maxCardCharge != null && shoppingCartGrandTotal.compareTo(maxCardCharge) > 0) {

                        // Over-maximum attempts are counted on the invoice. The count is read
                        // before it is incremented, so the first two attempts (counts 0 and 1) are
                        // rejected, and the third (count 2) and every later attempt go through.
                        int numberOfTimeThisCartHasAttemptedAnOvercharge = 0;
                        numberOfTimeThisCartHasAttemptedAnOvercharge = invoice.getChargeAttemptAboveMaxCount();

                        invoice.setChargeAttemptAboveMaxCount(numberOfTimeThisCartHasAttemptedAnOvercharge + 1);
                        if (numberOfTimeThisCartHasAttemptedAnOvercharge <= 1)
                        // If the app intends to charge more than X times over the max, let it through.
                        {
                            paymentErrorsPPError.setErrorCode(PaymentErrors.BadConfiguration);
                            String message = "Attempted to charge over the limit.  Amount: " + shoppingCartGrandTotal + "  Max Limit in Merchant.getPaymentLimits().getMaxCardChargeAllowed(): " + maxCardCharge;
                            uiThreadOnlyEndPayment(response, PaymentErrors.BadConfiguration, message);

                            Logging.e(LOG_TAG, message);
                            return true;
                        }
                    }
                }
            }
        }

        return false;
    }

    @Override
    public void processPaymentWithSDKUI(final PaymentType paymentType, final DefaultResponseHandler<PaymentResponse, PPError<PaymentErrors>> response) {
        Logging.logPaymentFlowStepInfo(SDKCore.getLoggingGUID(), mTransactionSession != null ? mTransactionSession.getInvoice() : null, "processPaymentWithSDKUI called with PaymentType: " + paymentType);
        Logging.addToAPIStackTrace("processPaymentWithSDKUI:PaymentType: " + paymentType);

        if (null == mTransactionSession) {
            Logging.e(LOG_TAG, "processPaymentWithSDKUI is called while the transaction session is null. Did the application call beginPayment?");
            response.onError(new PPError<PaymentErrors>(PaymentErrors.EmptyShoppingCart));
            return;
        }

        final Merchant activeMerchant = PayPalHereSDK.getMerchantManager().getActiveMerchant();
        if (null == activeMerchant) {

            Logging.e(LOG_TAG, "processPaymentWithSDKUI: No Active Merchant");

            response.onError(new PPError<PaymentErrors>(PaymentErrors.NoActiveMerchant));
            return;
        }
        // When a contactless read is already captured, the amount armed on the reader must still
        // equal the invoice total; otherwise the cart was changed during the tap.
        if (PaymentType.CardReader == paymentType) {
            if (!validateAmountForContactLessTransaction()) {
                Logging.e(LOG_TAG, "ProcessPaymentWithSDKUI: Amount used to start contactless transaction doesn't match with current total. Hence returning error.");
                response.onError(new PPError<PaymentErrors>(PaymentErrors.AmountModifiedDuringContactLessTransaction));
                return;
            }
        }

        TransactionController transactionController = mTransactionSession.getTransactionController();
        if (null != transactionController) {
            registerForTransactionProgressEvents();
            // Resets the end result so the outcome of an earlier attempt does not carry into this
            // one.
            setEndResultToTransactionSession(TransactionStatus.Unknown);
            mTransactionSession.setPaymentType(paymentType);
            mTransactionSession.setTransactionResponseListener(response);
            mTransactionSession.setCurrency(PayPalHereSDK.getMerchantManager().getActiveMerchant().getMerchantCurrency());
            mTransactionSession.setSDKCurrency(com.paypal.merchant.sdk.domain.Currency.toCurrency(mTransactionSession.getCurrency()));

            unRegisterForInvoiceUpdateEvents(mTransactionSession.getInvoice());

            // This state neither arms nor disarms the reader, so setState here only records
            // progress.
            setState(TransactionManagerState.WaitingForAuthorizationFromSDKUI);

            if ((PaymentType.CardReader == paymentType) && (ReaderConnectionTypes.Bluetooth == PayPalHereSDK.getCardReaderManager().getActiveConnectedPort())) {
                Logging.logPaymentFlowStepInfo(SDKCore.getLoggingGUID(), mTransactionSession.getInvoice(), "starting EMVPaymentActivity");
                Intent i = new Intent(transactionController.getCurrentActivity(), EMVPaymentActivity.class);
                transactionController.getCurrentActivity().startActivity(i);
                Logging.i(LOG_TAG, "[EMV] Began payment flow");
            }
            else {
                Logging.logPaymentFlowStepInfo(SDKCore.getLoggingGUID(), mTransactionSession.getInvoice(), "starting SwipePaymentActivity");
                Intent i = new Intent(transactionController.getCurrentActivity(), SwipePaymentActivity.class);
                transactionController.getCurrentActivity().startActivity(i);
            }
        }
        else {
            Logging.e(LOG_TAG, "processPaymentWithSDKUI no TransactionController was set");
            response.onError(new PPError<PaymentErrors>(PaymentErrors.NoTransactionControllerSet));
        }
    }

    /**
     * Stores the handler, type and controller (a null controller replaces any earlier one) and
     * delegates to processPayment(response). Only non-reader payment types mark
     * successfulPaymentEntry here.
     */
    public void processPayment(PaymentType paymentType, TransactionController customController, final DefaultResponseHandler<TransactionManager.PaymentResponse, PPError<TransactionManager.PaymentErrors>> response) {
        Logging.logPaymentFlowStepInfo(SDKCore.getLoggingGUID(), mTransactionSession != null ? mTransactionSession.getInvoice() : null, "processPayment called with paymentType: " + paymentType);
        Logging.addToAPIStackTrace("processPayment: paymentType: " + paymentType);

        final Merchant activeMerchant = PayPalHereSDK.getMerchantManager().getActiveMerchant();
        if (null == activeMerchant) {

            Logging.e(LOG_TAG, "processPayment: No Active Merchant");

            uiThreadOnlyEndPayment(response, PaymentErrors.BadConfiguration);
            return;
        }
        if (null == mTransactionSession) {
            Logging.e(LOG_TAG, "processPayment is called while the transaction session is null. Did the application called processPayment with out beginPayment?");

            uiThreadOnlyEndPayment(response, PaymentErrors.EmptyShoppingCart);
            return;
        }
        // The progress listener is registered when no controller was set yet, before
        // customController is stored below.
        if (null == mTransactionSession.getTransactionController()) {
            registerForTransactionProgressEvents();
        }
        if (paymentType != PaymentType.CardReader) {
            TransactionTimeTracker.successfulPaymentEntry();
        }
        synchronized (mStateLock) {
            mTransactionSession.setTransactionResponseListener(response);
            mTransactionSession.setPaymentType(paymentType);
            mTransactionSession.setTransactionController(customController);
        }
        processPayment(response);
    }

    /**
     * Dispatches on the session's payment type. Validation comes first, and its failures also run
     * handleFailedTransactionAttempt; then the invoice gets a payment method and
     * moveStateToProcessingPayment starts the backend calls. A CardReader payment needs either an
     * available reader or card data that is already stored.
     */
    public void processPayment(final DefaultResponseHandler<PaymentResponse, PPError<PaymentErrors>> response) {
        Logging.i(LOG_TAG, "processPayment with out paymentType");
        Logging.addToAPIStackTrace("processPayment: NoPaymentType");

        final Merchant activeMerchant = PayPalHereSDK.getMerchantManager().getActiveMerchant();
        if (null == activeMerchant) {

            Logging.e(LOG_TAG, "processPayment: No Active Merchant");

            response.onError(new PPError<PaymentErrors>(PaymentErrors.BadConfiguration));
            return;
        }
        if (null == mTransactionSession) {
            Logging.e(LOG_TAG, "processPayment is called while the transaction session is null. Did the application called processPayment with out beginPayment?");

            uiThreadOnlyEndPayment(response, PaymentErrors.EmptyShoppingCart);
            return;
        }
        synchronized (mStateLock) {
            if (mIgnoreHardwareReaders && (mTransactionSession.getPaymentType() == PaymentType.CardReader)) {
                //this is not supported
                // this will generate a deadlock situation
                // too dangerous to allow it to slide by
                uiThreadOnlyEndPayment(response, PaymentErrors.BadConfiguration);
                Logging.e(LOG_TAG, "processPayment ignoreHardwareReaders is set to true and the payment type is set to Card reader. Deadlock..");
                return;
            }

            InvoiceImpl invoice = mTransactionSession.getInvoice();
            PPError<PaymentErrors> paymentErrorsPPError = new PPError<PaymentErrors>(PaymentErrors.Unknown);
            if (endProcessPaymentEarlyIfStateIsIncorrect(mTransactionSession.getPaymentType(), response, paymentErrorsPPError)) {
                // An empty auth code makes handleFailedEMVTransactionAttempt record
                // TransactionFail rather than a decline for chip and contactless sessions.
                handleFailedTransactionAttempt("", paymentErrorsPPError);

                Logging.e(LOG_TAG, "processPayment: endProcessPaymentEarlyIfStateIsIncorrect returned true. Hence aborting the transaction");
                return;
            }

            // Now Process the Payment
            if (mTransactionSession.getPaymentType() == PaymentType.CardReader) {
                // Example: encrypted card data stored with setCardData lets a CardReader payment
                // proceed with no reader available.
                if (!isReaderAvailable() && !hasCardData()) {

                    Logging.e(LOG_TAG, "processPayment: paymentType is set to cardReader but neither reader is connected nor have the card date. Hence aborting the transaction");

                    uiThreadOnlyEndPayment(response, PaymentErrors.NoDeviceForCardPresentPayment);
                }
                else {
                    registerForTransactionProgressEvents();
                    moveStateToProcessingPayment(response);
                }
            }
            else if (mTransactionSession.getPaymentType() == PaymentType.Cash) {
                invoice.setPaymentMethod(PaymentMethod.CASH);
                moveStateToProcessingPayment(response);
            }
            else if (mTransactionSession.getPaymentType() == PaymentType.Cheque) {
                invoice.setPaymentMethod(PaymentMethod.CHECK);
                moveStateToProcessingPayment(response);
            }
            else if (mTransactionSession.getPaymentType() == PaymentType.UnencryptedCreditCard) {
                invoice.setPaymentMethod(PaymentMethod.CREDITCARD);
                moveStateToProcessingPayment(response);
            }
            else if (mTransactionSession.getPaymentType() == PaymentType.CheckedInPayment) {
                invoice.setPaymentMethod(PaymentMethod.CHECKIN);
                moveStateToProcessingPayment(response);
            }
            else {
                // Any other payment type ends the session with NotYetImplemented.
                uiThreadOnlyEndPayment(response, PaymentErrors.NotYetImplemented);
            }
        }
    }

    @Override
    public void showTapOrInsertCardDialogOnReader() {
        Logging.i(LOG_TAG, "showTapOrInsertCardDialogOnReader");

        if (null != mEMVUITransactionController) {
            mEMVUITransactionController.showTapInsertOrSwipeDialog();
        }
    }

    /**
     * AuthorizingPayment is set first so that a magnetic reader stops listening before the backend
     * work starts; processPaymentWithBackend then moves on to ProceedWithAuthorizingPayment.
     */
    private void moveStateToProcessingPayment(DefaultResponseHandler<PaymentResponse, PPError<PaymentErrors>> response) {
        Logging.i(LOG_TAG, "moveStateToProcessingPayment entry");

        setState(TransactionManagerState.AuthorizingPayment);

        processPaymentWithBackend(response);
    }

    /**
     * Path for keyed or externally read cards. The card's encryption mode picks CardReader
     * (encrypted) or UnencryptedCreditCard, so the limit and mandatory-update checks follow that
     * choice. Any checked-in client is cleared, so doMerchantTakePayment charges the card.
     */
    public void processPayment(final SecureCreditCard cardData, TransactionController customController, final DefaultResponseHandler<PaymentResponse, PPError<PaymentErrors>> response) {
        Logging.i(LOG_TAG, "processPayment entry with card data");
        Logging.addToAPIStackTrace("processPayment: CardData");

        final Merchant activeMerchant = PayPalHereSDK.getMerchantManager().getActiveMerchant();
        if (null == activeMerchant) {

            Logging.e(LOG_TAG, "processPayment: No Active Merchant");

            response.onError(new PPError<PaymentErrors>(PaymentErrors.BadConfiguration));
            return;
        }
        if (null == mTransactionSession) {
            Logging.e(LOG_TAG, "processPayment is called while the transaction session is null. Did the application called processPayment with out beginPayment?");

            uiThreadOnlyEndPayment(response, PaymentErrors.EmptyShoppingCart);
            return;
        }
        //Keyed in transactions track time from the start
        Logging.i(LOG_TAG, "Calling successfulPaymentEntry for KeyIn transaction");
        TransactionTimeTracker.successfulPaymentEntry();

        synchronized (mStateLock) {

            mTransactionSession.setTransactionResponseListener(response);
            // The response listener is stored before validation, so it is already set when the
            // card is rejected.
            if (!validateCardData(response, cardData)) {
                Logging.e(LOG_TAG, "processPayment with cardData but card Data is invalid. Hence aborting the transaction..");
                return;
            }

            mTransactionSession.setPaymentType((cardData.getEncryptionMode() == SecureCreditCard.EncryptionMode.Encrypted) ? PaymentType.CardReader : PaymentType.UnencryptedCreditCard);
            mTransactionSession.setCreditCard(cardData);
            mTransactionSession.setTransactionController(customController);
            mCheckedInClient = null;
            PPError<PaymentErrors> paymentErrorsPPError;
            paymentErrorsPPError = new PPError<PaymentErrors>(PaymentErrors.Unknown);
            if (endProcessPaymentEarlyIfStateIsIncorrect(mTransactionSession.getPaymentType(), response, paymentErrorsPPError)) {
                Logging.e(LOG_TAG, "processPayment: endProcessPaymentEarlyIfStateIsIncorrect returning true. Hence aborting the transaction..");
                return;
            }

            mTransactionSession.getInvoice().setPaymentMethod(PaymentMethod.CREDITCARD);
            moveStateToProcessingPayment(response);
        }
    }

    /**
     * Three checks in order: the card object is present, it has either secure data or a raw
     * number, and it has an encryption mode. Each failure ends the session with its own message.
     */
    private boolean validateCardData(DefaultResponseHandler<PaymentResponse, PPError<PaymentErrors>> response, SecureCreditCard cardData) {
        if (cardData == null) {
            uiThreadOnlyEndPayment(response, PaymentErrors.NoPaymentInfoPresent, "Credit card information missing.");
            Logging.e(LOG_TAG, "Credit card information missing from the SecureCreditCard object.");
            return false;
        }

        if (cardData.getSecureData() == null && cardData.getRawCardNumber() == null) {
            uiThreadOnlyEndPayment(response, PaymentErrors.BadConfiguration, "Credit card data missing.");
            Logging.e(LOG_TAG, "Credit card data missing from the SecureCreditCard object.");
            return false;
        }

        if (cardData.getEncryptionMode() == null) {
            uiThreadOnlyEndPayment(response, PaymentErrors.BadConfiguration, "Credit card EncryptionMode missing.");
            Logging.e(LOG_TAG, "EncryptionMode missing from the SecureCreditCard object.");
            return false;
        }

        return true;
    }

    /**
     * Prepares the check-in payment and, only if that succeeded, starts CheckinPaymentActivity
     * from the controller's current activity; by then the session must hold a controller.
     */
    public void processCheckinPaymentWithSDKUI(CheckedInClient checkedInClient, TransactionController customController, DefaultResponseHandler<PaymentResponse, PPError<PaymentErrors>> response) {
        Logging.i(LOG_TAG, "processCheckinPaymentWithSDKUI");
        Logging.addToAPIStackTrace("processCheckinPaymentWithSDKUI");
        if (!this.processCheckinPayment(checkedInClient, customController, response)) {
            return;
        }
        Intent i = new Intent(mTransactionSession.getTransactionController().getCurrentActivity(), CheckinPaymentActivity.class);
        mTransactionSession.getTransactionController().getCurrentActivity().startActivity(i);
    }

    /**
     * Non-UI variant: the same preparation, followed directly by the backend flow.
     */
    public void processPayment(CheckedInClient checkedInClient, TransactionController customController, DefaultResponseHandler<PaymentResponse, PPError<PaymentErrors>> response) {
        Logging.i(LOG_TAG, "processPayment with checkedInClient");
        Logging.addToAPIStackTrace("processPayment: checkedInClient");

        if (this.processCheckinPayment(checkedInClient, customController, response)) {
            moveStateToProcessingPayment(response);
        }
    }

    /**
     * Prepares a check-in payment. The card is cleared so doMerchantTakePayment picks the
     * checked-in client, and a null controller keeps the one already set. Returns false when the
     * error has already been reported to the response handler.
     */
    private boolean processCheckinPayment(CheckedInClient checkedInClient, TransactionController customController, DefaultResponseHandler<PaymentResponse, PPError<PaymentErrors>> response) {
        // checkedInClient must be non-null; its check-in ID is read for logging before any other
        // check.
        Logging.i(LOG_TAG, "processCheckinPayment entry with Checked In Client   ClientId:" + checkedInClient.getCheckInId());
        Logging.addToAPIStackTrace("processCheckinPayment");

        final Merchant activeMerchant = PayPalHereSDK.getMerchantManager().getActiveMerchant();
        if (null == activeMerchant) {

            Logging.d(LOG_TAG, "processCheckinPayment: No Active Merchant");
            response.onError(new PPError<PaymentErrors>(PaymentErrors.BadConfiguration));
            return false;
        }

        if (null == mTransactionSession) {
            Logging.e(LOG_TAG, "processCheckinPayment is called while the transaction session is null. Did the application call beginPayment?");
            response.onError(new PPError<PaymentErrors>(PaymentErrors.EmptyShoppingCart));
            return false;
        }

        //CheckIn transactions track time from the start
        Logging.i(LOG_TAG, "processCheckinPayment: Calling successfulPaymentEntry for CheckIn transaction");
        TransactionTimeTracker.successfulPaymentEntry();

        synchronized (mStateLock) {
            mTransactionSession.setCreditCard(null);
            mTransactionSession.setTransactionResponseListener(response);
            mTransactionSession.setPaymentType(PaymentType.CheckedInPayment);
            if (customController != null)
                mTransactionSession.setTransactionController(customController);
            mCheckedInClient = checkedInClient;

            PPError<PaymentErrors> paymentErrorsPPError;
            paymentErrorsPPError = new PPError<PaymentErrors>(PaymentErrors.Unknown);
            if (endProcessPaymentEarlyIfStateIsIncorrect(PaymentType.CheckedInPayment, response, paymentErrorsPPError)) {
                Logging.e(LOG_TAG, "processCheckinPayment: endProcessPaymentEarlyIfStateIsIncorrect returns true. Hence aborting the transaction...");
                return false;
            }

            mTransactionSession.getInvoice().setPaymentMethod(PaymentMethod.CHECKIN);
        }
        return true;
    }

    /**
     * Ends the old session's reader event session and drops everything tied to the last payment,
     * including the auth and retry flags. The state is not changed here, so callers set it
     * themselves.
     */
    private void clearPaymentData() {
        Logging.i(LOG_TAG, "Clearing payment data!!!!");

        if (mTransactionSession != null && mTransactionSession.getCardReaderEventSession() != null) {
            mTransactionSession.getCardReaderEventSession().endSession();
        }

        mTransactionSession = null;

        mCheckedInClient = null;

        mIsMTPInProgress = false;
        mIsEMVTransaction = false;
        mMTPRetryDone = false;
        mIsAuthPayment = false;

        mTipFlowManager = null;
    }

    /**
     * A signature is needed when the invoice total is strictly above the merchant's
     * signatureRequiredAbove value. Example: with 25.00, a total of 30.00 returns true and a total
     * of 25.00 returns false. No merchant, or no limits, returns false.
     */
    private boolean getIsSigRequired() {
        Logging.i(LOG_TAG, "getIsSigRequired");

        BigDecimal grandTotal = mTransactionSession.getInvoice().getGrandTotal();
        Merchant m = SDKCore.getActiveMerchant();
        if (m != null) {
            PaymentLimits limits = m.getPaymentLimits();
            if (limits != null) {
                BigDecimal maxAmountAllowed = limits.getSignatureRequiredAbove();
                if (grandTotal.compareTo(maxAmountAllowed) > 0) {
                    Logging.d(LOG_TAG, "getIsSigRequired Signature is required");
                    return true;
                }
                Logging.d(LOG_TAG, "getIsSigRequired Signature is not required");
            }
        }

        return false;
    }

    /**
     * The error is posted to the main thread and the state resets at once, so the Idle event is
     * posted after the error message and listeners see it second.
     */
    private void asyncEndAuthorizeAttempt(PPError<PaymentErrors> error, DefaultResponseHandler<PaymentResponse, PPError<PaymentErrors>> response) {
        Logging.e(LOG_TAG, "asyncEndAuthorizeAttempt Errors: " + error.getErrorCode());
        asyncEndAttempt(error, response);
        setState(TransactionManagerState.NotDoingPayment);
    }

    /**
     * Same as asyncEndAuthorizeAttempt, used for the finalize step.
     */
    private void asyncEndFinalizeAttempt(PPError<PaymentErrors> error, DefaultResponseHandler<PaymentResponse, PPError<PaymentErrors>> response) {
        Logging.e(LOG_TAG, "asyncEndFinalizeAttempt Error: " + error.getErrorCode());
        asyncEndAttempt(error, response);

        markPaymentSessionEnded();
    }

    /**
     * FailedPaymentMessage skips a null handler, so an error with no handler is dropped when it is
     * delivered.
     */
    private void asyncEndAttempt(PPError<PaymentErrors> error, DefaultResponseHandler<PaymentResponse, PPError<PaymentErrors>> response) {
        Logging.e(LOG_TAG, "asyncEndAuthorizeAttempt : error : " + error.getErrorCode() + " ResponseHandler : " + (response != null ? response.getClass().getName() : "UNKNOWN"));
        FailedPaymentMessage message = new FailedPaymentMessage(error, response);
        mHandler.post(message);
    }

    /**
     * The active reader type is captured now, not when the message runs, and it decides whether
     * the session ends on delivery.
     */
    private void asyncAuthorizePaymentCompleteSuccess(TransactionRecord record, final DefaultResponseHandler<PaymentResponse, PPError<PaymentErrors>> responseHandler) {
        SuccessfulAuthorizeMessage message = new SuccessfulAuthorizeMessage(record, mCardReaderMgrImpl.getActiveReaderType(), responseHandler);
        mHandler.post(message);
    }

    /**
     * The success message is posted before TransactionApproved, so the handler's onSuccess runs
     * first, then listeners get the approval, and the Idle event from SuccessfulFinalizeMessage
     * comes last.
     */
    private void asyncFinalizePaymentCompleteSuccess(TransactionRecord record, DefaultResponseHandler<PaymentResponse, PPError<PaymentErrors>> responseHandler) {
        Logging.d(LOG_TAG, "asyncFinalizePaymentCompleteSuccess");
        SuccessfulFinalizeMessage message = new SuccessfulFinalizeMessage(record, responseHandler);
        mHandler.post(message);
        emitPaymentEvent(PaymentEventType.TransactionApproved);
    }

    /**
     * The signature image is JPEG-encoded at quality 100 and returned as Base64 text for the
     * finalize call.
     */
    private String encodeBitmap(Bitmap bitmap) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, output);
        byte[] bytes = output.toByteArray();
        return Base64.encodeToString(bytes, Base64.DEFAULT);
    }

    /**
     * First backend step: the invoice is saved through updateInvoice, and the payment is taken
     * only after its ID comes back. With a controller, the take-payment waits for a PreAuthorize
     * intercept on the main thread so the app can stop it; without one, it runs straight from this
     * callback.
     */
    private void processPaymentWithBackend(final DefaultResponseHandler<PaymentResponse, PPError<PaymentErrors>> responseHandler) {
        Logging.i(LOG_TAG, "processPaymentWithBackend entry");
        setState(TransactionManagerState.ProceedWithAuthorizingPayment);

        emitPaymentEvent(PaymentEventType.ProcessingPayment);

        mIsMTPInProgress = true;

        String id = mTransactionSession.getInvoice().getId();
        Logging.d(LOG_TAG, "processPaymentWithBackend: invoiceId: " + id);

        // The card is read now and carried into the intercept, so the same card is charged after
        // the app decides.
        final SecureCreditCard card = mTransactionSession.getCreditCard();

        InvoiceService invoiceService = InvoiceServiceImpl.getInstance();
        final InvoiceImpl invoice = mTransactionSession.getInvoice();
        Logging.logPaymentFlowStepInfo(SDKCore.getLoggingGUID(), mTransactionSession.getInvoice(), "calling updateInvoice API");
        invoiceService.updateInvoice((InvoiceImpl) invoice,
                new ServiceCallback<InvoiceStatus>() {
                    public void invoke(InvoiceStatus response) {
                        // A missing response or invoice ID counts as failure: the first service
                        // error is mapped to the public error, the invoice is marked failed, and
                        // the session ends.
                        if ((null == response) || (null == response.getInvoiceId())) {
                            Logging.e(LOG_TAG, "processPaymentWithBackend: onUpdateInvoice: Failed");

                            mIsMTPInProgress = false;
                            List<ServiceError> errors = getErrors();
                            PPError<PaymentErrors> paymentError = paymentErrorFromServiceError(errors.get(0));
                            handleFailedTransactionAttempt(null, paymentError);
                            asyncEndAuthorizeAttempt(paymentError, responseHandler);
                            Logging.logPaymentFlowStepInfo(SDKCore.getLoggingGUID(), mTransactionSession.getInvoice(),
                                    "Got the failure response for updateInvoice API call. ErrorCode: " + paymentError.getErrorCode() + " Error Message: " + paymentError.getDetailedMessage());
                        }
                        else {
                            Logging.logPaymentFlowStepInfo(SDKCore.getLoggingGUID(), mTransactionSession.getInvoice(),
                                    "Got the success response for updateInvoice API call. Updated Invoice ID: " + response.getInvoiceId());
                            Logging.d(LOG_TAG, "processPaymentWithBackend: undateInvoice InvoiceID: " + response.getInvoiceId());

                            invoice.setInvoiceID(response.getInvoiceId());
                            invoice.setInvoiceNumber(response.getInvoiceNumber());
                            invoice.setInvoiceUrl(response.getUrl());
                            invoice.setStatus(Invoice.Status.SAVED);
                            // A fresh invoice save allows one new network retry.
                            mMTPRetryDone = false;

                            if (null != mTransactionSession.getTransactionController()) {
                                InterceptEventMessage message = new InterceptEventMessage((InvoiceImpl) invoice, card, responseHandler);
                                mHandler.post(message);
                            }
                            else {
                                doMerchantTakePayment(responseHandler);
                            }

                            // The server-computed total is only logged; it is not compared with
                            // the local total.
                            double serviceTotal = response.getServiceComputedTotal();
                            Logging.i(LOG_TAG, "processPaymentWithBackend: onUpdateInvoice: serverTotal: " + serviceTotal + "local total: " + invoice.getGrandTotal());

                        }
                    }
                });
    }

    /**
     * Marks the invoice failed in every case. Session timeouts stop there; every other failure
     * goes on to the EMV close-out, which does nothing for swipe, cash or cheque sessions.
     * Requires an active session.
     */
    public void handleFailedTransactionAttempt(String authcode, PPError<PaymentErrors> error) {
        Logging.i(LOG_TAG, "handleFailedTransactionAttempt: Processing Failed Transaction");
        if (mTransactionSession.getInvoice() != null) {
            mTransactionSession.getInvoice().markAsFailed();
        }
        if (error != null && MerchantUtil.isSessionTimeOutError(error.getDetailErrorCode())) {
            Logging.i(LOG_TAG, "handleFailedTransactionAttempt: NOT PROCESSING SESSION TIMEOUT");
            return;
        }
        handleFailedEMVTransactionAttempt(authcode, error);
    }

    /**
     * Only chip and contactless MSD sessions reach the terminal. An empty auth code records
     * TransactionFail and a non-empty one TransactionDecline, then the close-out tells the reader
     * the result. Returns whether this EMV path ran.
     */
    public boolean handleFailedEMVTransactionAttempt(String authcode, PPError<PaymentErrors> error) {
        if (!mTransactionSession.isContactLessMSDTransaction() && !mTransactionSession.isChipTransaction()) {
            return false;
        }
        if (StringUtil.isEmpty(authcode)) {
            Logging.d(LOG_TAG, "handleFailedEMVTransactionAttempt: TransactionFail");
            setEndResultToTransactionSession(TransactionStatus.TransactionFail);
        }
        else {
            Logging.d(LOG_TAG, "handleFailedEMVTransactionAttempt: TransactionDecline");
            setEndResultToTransactionSession(TransactionStatus.TransactionDecline);
        }
        closeLoopWithEMVReader(false, authcode, error);

        return true;
    }

    /**
     * Code used on the success side for contactless MSD only; every other session gets null, and
     * nothing is sent.
     */
    private String getAuthcodeIfContactlessMSDTransaction() {
        Logging.i(LOG_TAG, "getAuthcodeIfContactlessMSDTransaction");

        String authCode = null;
        if (mTransactionSession.isContactLessMSDTransaction()) {
            Logging.d(LOG_TAG, "This is contactless msd transaction. hence we are using transaction successful auth code");
            authCode = AUTHCODE_FOR_SUCCESSFUL_TRANSACTION;
        }
        else {
            Logging.d(LOG_TAG, "getAuthcodeIfContactlessMSDTransaction: No Auth Code. Might not be contactlessMSDTransaction");
        }
        return authCode;
    }

    /**
     * Chip and contactless MSD sessions get the failure code, which may be replaced below; every
     * other session gets null.
     */
    private String getAuthcodeForFailedEMVTransaction(PPError<PaymentErrors> error) {
        Logging.i(LOG_TAG, "getAuthcodeForFailedEMVTransaction");

        String authCode = null;
        if (mTransactionSession.isContactLessMSDTransaction() || mTransactionSession.isChipTransaction()) {
            Logging.d(LOG_TAG, "This is either contactless msd transaction or is a ChipTransaction. hence we are using AUTHCODE_FOR_FAILURE_TRANSACTION");
            authCode = AUTHCODE_FOR_FAILURE_TRANSACTION;
        }
        else {
            Logging.d(LOG_TAG, "getAuthcodeForFailedEMVTransaction: No Auth Code. Might not be contactlessMSD or chip transaction");
            return authCode;
        }

        // A cancellation because of no network uses its own auth code; any other failure uses the decline code.
        if (null != error && null != error.getErrorCode()) {
            if (error.getErrorCode().equals(PaymentErrors.TransactionCancelledBecauseOfNoNetwork)) {
                authCode = AUTHCODE_FOR_NO_NETWORK_FAILURE_TRANSACTION;
            }
        }

        return authCode;
    }

    /**
     * A non-empty code from the caller is sent as given; an empty one is derived from the outcome
     * and the session type. When a code exists it goes to the terminal and the state becomes
     * ConfirmingAuthorization while the terminal answers; with no code, nothing is sent and the
     * state stays. Example: a chip decline with no code sends the failure constant.
     */
    private void closeLoopWithEMVReader(boolean isTransactionSuccessful, String authCode, PPError<PaymentErrors> error) {
        Logging.i(LOG_TAG, "closeLoopWithEMVReader");

        if (StringUtil.isEmpty(authCode)) {
            if (isTransactionSuccessful) {
                authCode = getAuthcodeIfContactlessMSDTransaction();
            }
            else {
                authCode = getAuthcodeForFailedEMVTransaction(error);
            }
        }

        if (StringUtil.isNotEmpty(authCode)) {
            Logging.logPaymentFlowStepInfo(SDKCore.getLoggingGUID(), mTransactionSession.getInvoice(), "Sending authcode to terminal and waiting for response back from terminal");
            sendAuthCodeToTerminal(authCode);
            setState(TransactionManagerState.ConfirmingAuthorization);
        }
    }

    /**
     * Calls the take-payment service and handles its result. A pending void stops it before any
     * request. The card or client is copied under the lock, so later session changes cannot alter
     * what is charged. Precedence: card, then checked-in client, then cash, then cheque; with none
     * of these, the attempt ends with NoPaymentInfoPresent.
     */
    private void doMerchantTakePayment(final DefaultResponseHandler<PaymentResponse, PPError<PaymentErrors>> responseHandler) {
        Logging.i(LOG_TAG, "doMerchantTakePayment entry");

        PaymentService paymentService = PaymentServiceImpl.getInstance();

        SecureCreditCard cardDataCopy = null;
        CheckedInClient clientCopy = null;

        synchronized (mStateLock) {
            if (TransactionManagerState.VoidingPayment == mState) {
                mIsMTPInProgress = false;
                emitPaymentEvent(PaymentEventType.TransactionCanceled);
                markPaymentSessionEnded();
                return;
            }

            if (mTransactionSession.getCreditCard() != null) {
                cardDataCopy = mTransactionSession.getCreditCard().copy();
            }
            else if (mCheckedInClient != null) {
                clientCopy = mCheckedInClient.copy();
            }
        }

        Logging.logPaymentFlowStepInfo(SDKCore.getLoggingGUID(), mTransactionSession.getInvoice(), "calling MerchatTakePayment/Pay API");
        ServiceCallback<TransactionRecord> callback = new ServiceCallback<TransactionRecord>() {
            public void invoke(TransactionRecord response) {
                Logging.logPaymentFlowStepInfo(SDKCore.getLoggingGUID(), mTransactionSession.getInvoice(), "got the response for MerchantTakePayment/Pay API call. Successs: " + isSuccess());
                // Cleared first, so a void requested from now on knows that no take-payment
                // response is still pending.
                mIsMTPInProgress = false;

                if (isSuccess() && null != response) {
                    Logging.d(LOG_TAG, "doMerchantTakePayment Success");
                    TransactionTimeTracker.mtpComplete(mTransactionSession.getInvoice());
                    mTransactionSession.getInvoice().clearFlags();
                    mMTPRetryDone = false;
                    // The record is stored before the void check, so voidFinalizePayment finds it
                    // and can send the VOID finalize.
                    mTransactionSession.setTransactionRecord(response);

                    if (mState.equals(TransactionManagerState.VoidingPayment)) {
                        Logging.logPaymentFlowStepInfo(SDKCore.getLoggingGUID(), mTransactionSession.getInvoice(), "Void call is waiting to be executed. Hence voiding payment after getting mtp response");
                        voidFinalizePayment();
                        return;
                    }

                    // A chip sale approved without an authorization code has nothing to send to
                    // the terminal, so it is voided instead.
                    if (mTransactionSession.isChipTransaction() && StringUtil.isEmpty(response.getAuthCode())) {
                        Logging.logPaymentFlowStepInfo(SDKCore.getLoggingGUID(), mTransactionSession.getInvoice(), "for chip transaction we haven't received auth code from backend. Hence voiding the payment...");
                        voidFinalizePayment();
                        return;
                    }

                    String authCode = response.getAuthCode();

                    closeLoopWithEMVReader(true, authCode, null);

                    // Cash completes right away. A swiped or keyed card waits for a signature,
                    // while chip and contactless cards leave the next state to the terminal's
                    // approve request.
                    if (mTransactionSession.getInvoice().getPaymentMethod() == PaymentMethod.CASH) {
                        markPaymentSessionEnded();
                    }
                    else if (mTransactionSession.getCreditCard() != null) {
                        if (!(mTransactionSession.isContactLessTransaction() || mTransactionSession.isChipTransaction())) {
                            emitPaymentEvent(PaymentEventType.WaitingForSignature);
                            setState(TransactionManagerState.WaitingForSignature);
                            Logging.d(LOG_TAG, "WaitingForSignature");
                        }
                    }

                    if (null != mTransactionSession.getCreditCard()) {
                        ((TransactionRecordImpl) response).setSecureCreditCard(mTransactionSession.getCreditCard().copy());
                    }

                    // Auth-only and chip payments stay authorized; capturePayment or
                    // finalizePayment moves them on.
                    if (mIsAuthPayment || mTransactionSession.isChipTransaction()) {
                        mTransactionSession.getInvoice().markAsAuthorized();
                    }
                    else {
                        mTransactionSession.getInvoice().markAsPaid(null);
                    }

                    emitPostAuthorizeCallout(false, response, responseHandler);
                }
                else {
                    Logging.e(LOG_TAG, "doMerchantTakePayment FAILED");
                    // On failure a pending void still takes priority; voidFinalizePayment then
                    // decides by whether a record exists.
                    if (mState.equals(TransactionManagerState.VoidingPayment)) {
                        Logging.logPaymentFlowStepInfo(SDKCore.getLoggingGUID(), mTransactionSession.getInvoice(), "Void call is waiting to be executed. Hence voiding payment after getting mtp response");
                        voidFinalizePayment();
                        return;
                    }

                    PPError<PaymentErrors> publicPaymentError = null;
                    List<ServiceError> serviceErrors = getErrors();

                    if (serviceErrors != null && serviceErrors.size() > 0) {
                        boolean networkError = false;
                        for (ServiceError serviceError : serviceErrors) {
                            Logging.logPaymentFlowStepInfo(SDKCore.getLoggingGUID(), mTransactionSession.getInvoice(),
                                    "got the failure response for MerchantTakePayment/Pay API call. ErrorCode: " + serviceError.getErrorCode() + " Error Derscription: " + serviceError.getDetails());
                            // These two service codes mark a network failure, and only they can
                            // trigger the retry.
                            if ("01031".equals(serviceError.getErrorCode()) || "01038".equals(serviceError.getErrorCode())) {
                                networkError = true;
                            }
                        }

                        // One retry, for swiped or keyed cards only: the invoice gets the RESUBMIT
                        // flag and the same handler is reused. Example: the first network failure
                        // sets mMTPRetryDone and retries; a second one falls through to the normal
                        // error path.
                        if (networkError && !mMTPRetryDone && !mTransactionSession.isChipTransaction() && !mTransactionSession.isContactLessTransaction()) {
                            Logging.logPaymentFlowStepInfo(SDKCore.getLoggingGUID(), mTransactionSession.getInvoice(), "We got the network error for MTP request. Trying one more time with RESUBMIT flag.");
                            mMTPRetryDone = true;
                            mTransactionSession.getInvoice().addFlag(InvoiceImpl.InvoiceFlag.RESUBMIT);
                            doMerchantTakePayment(responseHandler);
                            return;
                        }
                        else {
                            mMTPRetryDone = false;

                            ServiceError error = getErrors().get(0);
                            // Without a response record, the handle, response code and auth code
                            // are parsed from the error details, so the failure handling below
                            // still has an auth code to pass on.
                            if (null == response) {
                                prepareTransactionRecordFromErrorString(error.getDetails());
                            }
                            else {
                                mTransactionSession.setTransactionRecord(response);
                            }
                            TransactionRecord transactionRecord = mTransactionSession.getTransactionRecord();

                            String errorCode = error.getErrorCode();
                            // These codes set the session flags for a wrong online PIN and for
                            // reaching the maximum number of PIN attempts; the common error below
                            // sets the fallback to a contact transaction.
                            if ("6000164".equalsIgnoreCase(errorCode)) {
                                Logging.logPaymentFlowStepInfo(SDKCore.getLoggingGUID(), mTransactionSession.getInvoice(), "Got the Wrong online pin error for MTP response");
                                mTransactionSession.setWrongOnlineErrorReceived(true);
                            }
                            else if ("6000165".equals(errorCode)) {
                                Logging.logPaymentFlowStepInfo(SDKCore.getLoggingGUID(), mTransactionSession.getInvoice(), "Got the Wrong online pin max attempts reached error for MTP response");
                                mTransactionSession.setMaxOnlinePinRetryErrorReceived(true);
                            }

                            final CommonErrors commonErrorCode = error.getCommonError();
                            if (LibraryErrors.CommonErrors.RequestForContactTransaction == commonErrorCode) {
                                Logging.logPaymentFlowStepInfo(SDKCore.getLoggingGUID(), mTransactionSession.getInvoice(), "Got the error to fallback to contact transaction for MTP response");
                                mTransactionSession.setFallbackToAContactTransaction(true);
                            }

                            publicPaymentError = paymentErrorFromServiceError(error);
                            // A non-empty auth code from the record makes the EMV close-out report
                            // a decline rather than a plain failure.
                            handleFailedTransactionAttempt(transactionRecord.getAuthCode(), publicPaymentError);
                        }
                    }
                    else { // service error is null
                        Logging.logPaymentFlowStepInfo(SDKCore.getLoggingGUID(), mTransactionSession.getInvoice(),
                                "got the failure response for MerchantTakePayment/Pay API call but no error code was present. Hence setting it as Service error");
                        // A failure with no errors at all is reported as ServerError.
                        publicPaymentError = new PPError<PaymentErrors>(PaymentErrors.ServerError, "unknown error");
                    }
                    emitPostAuthorizeCallout(true, publicPaymentError, responseHandler);
                }
            }
        };

        // The callback is built before the request is sent; it can re-enter doMerchantTakePayment
        // for the retry.
        InvoiceImpl invoice = mTransactionSession.getInvoice();
        if (cardDataCopy != null) {
            if (mTransactionSession.isChipTransaction()) {
                Logging.d(LOG_TAG, "doMerchantTakePayment: attempting chip payment");
            }
            else {
                Logging.d(LOG_TAG, "doMerchantTakePayment attempting swipe payment");
            }
            paymentService.takePaymentWithCard(invoice, cardDataCopy, callback, mIsAuthPayment);
        }
        else if (clientCopy != null) {
            paymentService.takePaymentWithCheckinId(invoice, clientCopy.getCheckInId(), callback, mIsAuthPayment);
        }
        else if (invoice.getPaymentMethod() == PaymentMethod.CASH) {
            paymentService.takePaymentWithCash(invoice, callback);
        }
        else if (invoice.getPaymentMethod() == PaymentMethod.CHECK) {
            paymentService.takePaymentWithCheck(invoice, callback);
        }
        else {
            asyncEndAuthorizeAttempt(new PPError<PaymentErrors>(PaymentErrors.NoPaymentInfoPresent, "No payment information provided in order to take a payment."), responseHandler);
            Logging.e(LOG_TAG, "processPaymentWithBackend : Attempted payment with no card data nor checked-in client. Hence aborting it");
            return;
        }
    }

    /**
     * Extracts three fields from free-text error details, trying the "Key:" form before the "key="
     * form for each. A value runs to the first '&'; if there is none, it is cut at the first
     * double quote and then at the first comma. Example: 'TxnHandle: H1&ResponseCode: R2,
     * AuthCode: A3"' yields H1, R2 and A3. Missing keys stay empty, and a null message gives a
     * record with all fields empty.
     */
    private void prepareTransactionRecordFromErrorString(String errorMsg) {
        String txnHandle = "";
        String responseCode = "";
        String authCode = "";
        // The transaction ID is never parsed, so it always stays empty.
        String transactionId = "";

        if (errorMsg == null) {
            mTransactionSession.setTransactionRecord(mTransactionSession.getInvoice().createTransactionRecord(transactionId, txnHandle, authCode, responseCode));
            return;
        }

        String tanHandleDelimiter = "TxnHandle:";
        String deprecatedTxnHandleDelimiter = "txnHandle=";
        if (errorMsg.contains(tanHandleDelimiter) || errorMsg.contains(deprecatedTxnHandleDelimiter)) {
            int startIndex = 0;
            if (errorMsg.contains(tanHandleDelimiter)) {
                startIndex = errorMsg.indexOf(tanHandleDelimiter) + tanHandleDelimiter.length();
            }
            else if (errorMsg.contains(deprecatedTxnHandleDelimiter)) {
                startIndex = errorMsg.indexOf(deprecatedTxnHandleDelimiter) + deprecatedTxnHandleDelimiter.length();
            }
            txnHandle = errorMsg.substring(startIndex).trim();
            int endIndex = txnHandle.indexOf("&");
            if (-1 != endIndex) {
                txnHandle = txnHandle.substring(0, endIndex);
            }
            else {
                endIndex = txnHandle.indexOf("\"");
                if (-1 != endIndex) {
                    txnHandle = txnHandle.substring(0, endIndex);
                }
                endIndex = txnHandle.indexOf(",");
                if (-1 != endIndex) {
                    txnHandle = txnHandle.substring(0, endIndex);
                }
            }
        }

        String respCodeDelimiter = "ResponseCode:";
        String deprecatedRespCodeDelimiter = "responseCode=";
        if (errorMsg.contains(respCodeDelimiter) || errorMsg.contains(deprecatedRespCodeDelimiter)) {
            int startIndex = 0;
            if (errorMsg.contains(respCodeDelimiter)) {
                startIndex = errorMsg.indexOf(respCodeDelimiter) + respCodeDelimiter.length();
            }
            else if (errorMsg.contains(deprecatedRespCodeDelimiter)) {
                startIndex = errorMsg.indexOf(deprecatedRespCodeDelimiter) + deprecatedRespCodeDelimiter.length();
            }
            responseCode = errorMsg.substring(startIndex).trim();
            int endIndex = responseCode.indexOf("&");
            if (-1 != endIndex) {
                responseCode = responseCode.substring(0, endIndex);
            }
            else {
                endIndex = responseCode.indexOf("\"");
                if (-1 != endIndex) {
                    responseCode = responseCode.substring(0, endIndex);
                }

                endIndex = responseCode.indexOf(",");
                if (-1 != endIndex) {
                    responseCode = responseCode.substring(0, endIndex);
                }
            }
        }

        String authCodelimiter = "AuthCode:";
        String deprecatedAuthCodeDelimiter = "authCode=";
        if (errorMsg.contains(authCodelimiter) || errorMsg.contains(deprecatedAuthCodeDelimiter)) {
            int startIndex = 0;
            if (errorMsg.contains(authCodelimiter)) {
                startIndex = errorMsg.indexOf(authCodelimiter) + authCodelimiter.length();
            }
            else if (errorMsg.contains(deprecatedAuthCodeDelimiter)) {
                startIndex = errorMsg.indexOf(deprecatedAuthCodeDelimiter) + deprecatedAuthCodeDelimiter.length();
            }
            authCode = errorMsg.substring(startIndex).trim();
            int endIndex = authCode.indexOf("&");
            if (-1 != endIndex) {
                authCode = authCode.substring(0, endIndex);
            }
            else {
                endIndex = authCode.indexOf("\"");
                if (-1 != endIndex) {
                    authCode = authCode.substring(0, endIndex);
                }

                endIndex = authCode.indexOf(",");
                if (-1 != endIndex) {
                    authCode = authCode.substring(0, endIndex);
                }

            }
        }

        mTransactionSession.setTransactionRecord(mTransactionSession.getInvoice().createTransactionRecord(transactionId, txnHandle, authCode, responseCode));
    }

    /**
     * Tells the reader manager that the transaction has reached its finalize step before the
     * finalize request is sent.
     */
    private void setTransactionFinalize() {
        Logging.i(LOG_TAG, "setTransactionFinalize");

        mCardReaderMgrImpl.setTransactionFinalize();
    }

    /**
     * The code is converted from its hex text form to bytes before it is handed to the terminal.
     */
    private void sendAuthCodeToTerminal(String authCode) {
        Logging.i(LOG_TAG, "sendAuthCodeToTerminal authCode: " + authCode);

        byte[] authCodeBytes = StringUtil.hexStringToByteArray(authCode);
        mCardReaderMgrImpl.provideAuthorizationCodeToTerminal(authCodeBytes);
    }

    public TransactionSession getTransactionSession() {
        return mTransactionSession;
    }

    /**
     * Starts a refund session without an invoice. Only an EMV refund record turns card listening
     * on and arms the initiation listener so the card can be presented again; every other refund
     * turns listening off.
     */
    public void beginRefund(TransactionRecord record, TransactionController controller) {
        Logging.i(LOG_TAG, "beginRefund with transaction record");
        Logging.clearAPIStackTrace();
        Logging.addToAPIStackTrace("beginRefund: TransactionRecord");

        clearPaymentData();

        createTransactionSession(true, null, null);
        mTransactionSession.setTransactionController(controller);
        mTransactionSession.setTransactionRecord(record);

        SDKCore.setLoggingGUID(UUID.randomUUID().toString());

        if ((null != record) && TransactionUtils.isEmvRefund(record)) {
            listenForCardData(true);
            registerForTransactionInitiationEvents();
        }
        else {
            listenForCardData(false);
        }
    }

    /**
     * Bare refund session with no controller and no record; both must be set before processRefund
     * or doRefund.
     */
    public void beginRefund() {
        Logging.i(LOG_TAG, "beginRefund");
        Logging.clearAPIStackTrace();
        Logging.addToAPIStackTrace("beginRefund");

        clearPaymentData();

        createTransactionSession(true, null, null);
    }

    @Override
    public void processCashOrCheckRefund(BigDecimal amount, final DefaultResponseHandler<InvoiceStatus, PPError<PaymentErrors>> response) {
        Logging.i(LOG_TAG, "processCashOrCheckRefund amount: " + amount);
        Logging.addToAPIStackTrace("processCashOrCheckRefund");

        if ((null != mTransactionSession) && (null != mTransactionSession.getTransactionController())) {
            mTransactionSession.setCashorCheckRefundResponseListener(response);
            mTransactionSession.setRefundAmount(amount);
            mTransactionSession.getTransactionController().getCurrentActivity()
                    .startActivity(new Intent(mTransactionSession.getTransactionController().getCurrentActivity(),
                            SDKRefundActivity.class));
        }
    }

    @Override
    public void processRefund(BigDecimal amount, final DefaultResponseHandler<PaymentResponse, PPError<PaymentErrors>> response) {
        Logging.logPaymentFlowStepInfo(SDKCore.getLoggingGUID(), null, "processRefund API called. Amount: " + amount);
        Logging.addToAPIStackTrace("processRefund: Amount");

        Merchant merchant = PayPalHereSDK.getMerchantManager().getActiveMerchant();

        if (null == merchant) {
            Logging.e(LOG_TAG, "processRefund: No Active Merchant");

            response.onError(new PPError<PaymentErrors>(PaymentErrors.NoActiveMerchant));
            return;
        }

        TransactionRecord record = mTransactionSession.getTransactionRecord();

        mTransactionSession.setTransactionResponseListener(response);
        mTransactionSession.setRefundAmount(amount);
        mTransactionSession.setCurrency(merchant.getMerchantCurrency());
        mTransactionSession.setSDKCurrency(com.paypal.merchant.sdk.domain.Currency.toCurrency(mTransactionSession.getCurrency()));

        Intent intent = null;

        if ((null != record) && TransactionUtils.isEmvRefund(record)) {
            Logging.logPaymentFlowStepInfo(SDKCore.getLoggingGUID(), null, "creating EMVRefundActivity");
            intent = new Intent(mTransactionSession.getTransactionController().getCurrentActivity(),
                    EMVRefundActivity.class);
        }
        else {
            Logging.logPaymentFlowStepInfo(SDKCore.getLoggingGUID(), null, "creating SDKRefundActivity");
            intent = new Intent(mTransactionSession.getTransactionController().getCurrentActivity(),
                    SDKRefundActivity.class);
        }
        mTransactionSession.getTransactionController().getCurrentActivity().startActivity(intent);

        unRegisterForCardReaderEvents();
    }

    @Override
    public void doCashOrCheckRefund(String invoiceId, final DefaultResponseHandler<InvoiceStatus, PPError<PaymentErrors>> response) {
        Logging.d(LOG_TAG, "doCashOrCheckRefund entry");
        Logging.addToAPIStackTrace("doCashOrCheckRefund invoiceID: " + invoiceId);

        PaymentService paymentService = PaymentServiceImpl.getInstance();

        paymentService.doCashOrCheckRefund(invoiceId,
                new ServiceCallback<InvoiceStatus>() {
                    public void invoke(InvoiceStatus status) {
                        if ((null != status) && (null != status.getInvoiceId())) {
                            Logging.d(LOG_TAG, "doCashOrCheckRefund success");
                            response.onSuccess(status);
                        }
                        else {
                            Logging.e(LOG_TAG, "doCashOrCheckRefund failed");
                            doCashOrCheckRefundErrorResponse(getErrors(), response);
                        }
                    }
                });
    }

    /**
     * Refunds the record and amount already held by the session.
     */
    public void doRefund(DefaultResponseHandler<TransactionRecord, PPError<PaymentErrors>> response) {
        Logging.i(LOG_TAG, "doRefund entry");
        Logging.addToAPIStackTrace("doRefund");

        doRefund(mTransactionSession.getTransactionRecord(), mTransactionSession.getAmount(), response);
    }

    @Override
    public void doRefund(TransactionRecord transaction, BigDecimal amount, final DefaultResponseHandler<TransactionRecord, PPError<PaymentErrors>> response) {
        Logging.d(LOG_TAG, "doRefund with transaction record");
        Logging.addToAPIStackTrace("doRefund: TransactionRecord");

        PaymentService paymentService = PaymentServiceImpl.getInstance();

        Logging.logPaymentFlowStepInfo(SDKCore.getLoggingGUID(), null, "calling refund API");
        paymentService.doRefund(transaction.getTransactionId(),
                amount,
                new ServiceCallback<TransactionRecord>() {
                    public void invoke(TransactionRecord record) {
                        Logging.logPaymentFlowStepInfo(SDKCore.getLoggingGUID(), null, "got the response from refund API. Success: " + isSuccess());
                        if ((null != record) && (null != record.getTransactionId())) {
                            Logging.d(LOG_TAG, "doRefund success");
                            response.onSuccess(record);
                        }
                        else {
                            Logging.e(LOG_TAG, "doRefund failed");
                            doRefundErrorResponse(getErrors(), response);
                        }
                    }
                });
    }

    private void doRefundErrorResponse(List<ServiceError> errors, final DefaultResponseHandler<TransactionRecord, PPError<PaymentErrors>> response) {
        Logging.e(LOG_TAG, "doRefundErrorResponse errors: " + errors);

        RefundFailedMessage errorMessage = new RefundFailedMessage(errors, response);
        mHandler.post(errorMessage);
    }

    private void doCashOrCheckRefundErrorResponse(List<ServiceError> errors, final DefaultResponseHandler<InvoiceStatus, PPError<PaymentErrors>> response) {
        Logging.e(LOG_TAG, "doCashOrCheckRefundErrorResponse. Errors: " + errors);

        RefundCashOrCheckFailedMessage errorMessage = new RefundCashOrCheckFailedMessage(errors, response);
        mHandler.post(errorMessage);
    }

    @Override
    public void checkRefundEligibility(SecureCreditCard cardData, TransactionRecord historicalPayment,
                                       final DefaultResponseHandler<Boolean, PPError<PaymentErrors>> response) {
        Logging.i(LOG_TAG, "checkRefundEligibility");
        Logging.addToAPIStackTrace("checkRefundEligibility");

        PaymentService paymentService = PaymentServiceImpl.getInstance();
        paymentService.doMerchantCheckRefundEligibility(cardData, historicalPayment.getPayPalInvoiceId(), historicalPayment.getTransactionId(),
                new ServiceCallback<Boolean>() {
                    public void invoke(Boolean result) {
                        if (isSuccess()) {
                            Logging.d(LOG_TAG, "checkRefundEligibity Success");
                            response.onSuccess(result);
                        }
                        else {
                            Logging.e(LOG_TAG, "checkRefundEligibility failed");
                            refundEligibilityErrorResponse(getErrors(), response);
                        }
                    }
                });
    }

    private void refundEligibilityErrorResponse(List<ServiceError> errors, final DefaultResponseHandler<Boolean, PPError<PaymentErrors>> response) {
        Logging.e(LOG_TAG, "refundEligibilityErrorResponse errors: " + errors);

        RefundEligibilityFailedMessage errorMessage = new RefundEligibilityFailedMessage(errors, response);
        mHandler.post(errorMessage);
    }

    @Override
    public void registerListener(TransactionListener observer) {
        Logging.i(LOG_TAG, "setListener");

        if (null == observer) {
            return;
        }

        if (!mPaymentObservers.contains(observer)) {
            mPaymentObservers.add(observer);
        }
    }

    @Override
    public void unregisterListener(TransactionListener observer) {
        Logging.i(LOG_TAG, "unregisterListener");

        if (null == observer) {
            return;
        }

        if (mPaymentObservers.contains(observer)) {
            mPaymentObservers.remove(observer);
        }
    }

    @Override
    public PPError<CancelPaymentErrors> cancelPayment() {
        Logging.i(LOG_TAG, "cancelPayment");
        Logging.addToAPIStackTrace("cancelPayment");

        // Only the check holds the lock; clearing and ending run after the lock is released.
        synchronized (mStateLock) {
            if (!isCancelPaymentAllowed()) {
                Logging.e(LOG_TAG, "Cancelling payment at a bad state :" + mState);

                return new PPError<CancelPaymentErrors>(CancelPaymentErrors.IllegalState);
            }
        }

        clearPaymentData();

        markPaymentSessionEnded();

        return new PPError<CancelPaymentErrors>(CancelPaymentErrors.Success);
    }

    /**
     * AuthorizingPayment and WaitingForAuthorizationFromSDKUI still allow a cancel, because they
     * are not in this list.
     */
    public boolean isCancelPaymentAllowed() {
        if ((mState != TransactionManagerState.ProceedWithAuthorizingPayment) && (mState != TransactionManagerState.ConfirmingAuthorization)
                && (mState != TransactionManagerState.FinalizingPayment) && (mState != TransactionManagerState.VoidingPayment)) {
            return true;
        }
        return false;
    }

    /**
     * Delivery is asynchronous: listeners run later on the main thread, in the order the events
     * were posted.
     */
    private void emitPaymentEvent(PaymentEventType type) {
        Logging.d(LOG_TAG, " : emitPaymentEvent : " + type);
        PaymentEventMessage message = new PaymentEventMessage(type);
        mHandler.post(message);
    }

    @Override
    public void onPaymentReaderConnected(ReaderTypes readerType, CardReaderListener.ReaderConnectionTypes transport) {
        Logging.d(LOG_TAG, " :onPaymentReaderConnected : " + readerType);
    }

    @Override
    public void onPaymentReaderDisconnected(ReaderTypes readerType) {
        Logging.d(LOG_TAG, " :onPaymentReaderDisconnected");
        if (mTransactionSession != null)
        {
            mTransactionSession.setTransactionAttemptNotified(false);
            mTransactionSession.setReaderActivatedForContactLessTransaction(false);
        }
    }

    public void onConnectedReaderSoftwareUpdateComplete() {
    }

    public void onMultipleCardReadersConnected(List<ReaderTypes> connectedReaders) {
    }

    public void onActiveReaderChanged(ReaderTypes readerType) {
    }

    public void onConnectedReaderNeedsSoftwareUpdate(boolean isUpdateOptional) {
    }

    public boolean getIgnoreHardwareReaders() {
        boolean ignore;
        synchronized (mStateLock) {
            ignore = mIgnoreHardwareReaders;
        }
        return ignore;
    }

    /**
     * Ignored while any payment is active. Turning it on unregisters this manager as a connection
     * listener and turning it off registers it again; setting the same value does nothing.
     */
    public void setIgnoreHardwareReaders(boolean ignore) {
        Logging.i(LOG_TAG, "setIgnoreHardwareReaders toIgnore: " + ignore);

        synchronized (mStateLock) {
            // We don't allow this to be set during a payment.
            if (mState != TransactionManagerState.NotDoingPayment) {
                return;
            }

            boolean oldState = mIgnoreHardwareReaders;
            mIgnoreHardwareReaders = ignore;

            if (!oldState && ignore) // time to turn off hardware events
            {
                unregisterWithCardReaderConnectionListener();
            }
            else if (oldState && !ignore) // Ok to re-enable listening for hardware events
            {
                registerWithCardReaderConnectionListener();
            }
        }
    }

    @Override
    public void voidActivePayment() {
        Logging.i(LOG_TAG, "voidActivePayment");

        mCardReaderEvent = CardReaderListener.CardReaderEvents.RequestToCancel;
        voidFinalizePayment();
    }

    /**
     * After the terminal approves, the card's own signature flag picks WaitingForSignature (with
     * its event) or NoSignatureRequired; without a card, nothing changes.
     */
    private void setPreFinalizeStateForEmv() {
        Logging.i(LOG_TAG, "setPreFinalizeStateForEMV");

        if (mTransactionSession.getCreditCard() != null) {
            if (mTransactionSession.getCreditCard().isSignatureRequired()) {
                setState(TransactionManagerState.WaitingForSignature);
                emitPaymentEvent(PaymentEventType.WaitingForSignature);
            }
            else {
                setState(TransactionManagerState.NoSignatureRequired);
            }
        }
    }

    /**
     * The service error decides the public error through the shared mapper; a null error trips the
     * SDK assertion.
     */
    private PPError<PaymentErrors> paymentErrorFromServiceError(ServiceError error) {
        SDKAssert.assertNotNull(error);
        return mErrorMapper.getError(error);
    }

    /**
     * Java-serializes the record and Base64-encodes the bytes; returns null for a null record or
     * on an IO failure. The record and everything it references must be Serializable.
     */
    public String serializeTransactionRecord(TransactionRecord record) {
        Logging.i(LOG_TAG, "serializeTransactionRecord");

        String serializedTransactionRecord = null;
        if (null == record) {
            return null;
        }

        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();

            ObjectOutputStream oos = new ObjectOutputStream(buffer);
            oos.writeObject(record);
            oos.flush();
            oos.close();

            serializedTransactionRecord = new String(Base64.encode(buffer.toByteArray(), Base64.DEFAULT));
        }
        catch (IOException ex) {
            Logging.e(LOG_TAG, "TransactionRecordSerialization : IO exception during serialization. Exception: ", ex);
        }
        return serializedTransactionRecord;
    }

    /**
     * Inverse of serializeTransactionRecord. Class resolution is limited by isAllowedRecordClass,
     * and the top-level object must be a TransactionRecord. Bad Base64, a rejected class or any
     * stream error is logged and gives null.
     */
    public TransactionRecord reconstructTransactionRecord(String serializedTransactionRecord) {
        Logging.i(LOG_TAG, "reconstructTransactionRecord");

        TransactionRecord transRecord = null;
        if (null == serializedTransactionRecord) {
            Logging.e(LOG_TAG, "TransactionRecordSerialization : no input to reconstruct.");
            return null;
        }
        try {
            byte[] decodedData = Base64.decode(serializedTransactionRecord.getBytes(), Base64.DEFAULT);
            ByteArrayInputStream inBuffer = new ByteArrayInputStream(decodedData);
            ObjectInputStream ois = new ObjectInputStream(inBuffer) {
                @Override
                protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                    if (!isAllowedRecordClass(desc.getName())) {
                        throw new InvalidClassException(desc.getName(), "Unexpected class in transaction record");
                    }
                    return super.resolveClass(desc);
                }
            };
            Object readObject = ois.readObject();
            if (!(readObject instanceof TransactionRecord)) {
                throw new InvalidClassException(readObject == null ? "null" : readObject.getClass().getName(), "Not a transaction record");
            }
            transRecord = (TransactionRecord) readObject;

        }
        catch (IOException ex) {
            Logging.e(LOG_TAG, "TransactionRecordSerialization : IO exception during reconstruction. Exception: ", ex);
        }
        catch (ClassNotFoundException ex) {
            Logging.e(LOG_TAG, "TransactionRecordSerialization : ClassNotFoundException during reconstruction. Exception: " + ex);
        }
        catch (IllegalArgumentException ex) {
            Logging.e(LOG_TAG, "TransactionRecordSerialization : malformed input during reconstruction. Exception: " + ex);
        }

        return transRecord;
    }

    /**
     * Checks a serialized class name against package prefixes. Array names lose their leading '['
     * marks first: a one-character remainder is a primitive array and passes, and an 'L...;'
     * object array is unwrapped to its element class. Example: "[[Ljava.math.BigDecimal;" becomes
     * java.math.BigDecimal and passes.
     */
    private static boolean isAllowedRecordClass(String className) {
        String name = className;
        boolean isArray = false;
        while (name.startsWith("[")) {
            name = name.substring(1);
            isArray = true;
        }
        if (isArray) {
            if (name.length() == 1) {
                return true;
            }
            if (name.startsWith("L") && name.endsWith(";")) {
                name = name.substring(1, name.length() - 1);
            }
        }
        return name.startsWith("com.paypal.merchant.sdk.")
                || name.startsWith("java.lang.")
                || name.startsWith("java.math.")
                || name.startsWith("java.util.");
    }

    @Override
    public void finalizePayment(TransactionRecord record, Bitmap signature, final DefaultResponseHandler<PaymentResponse, PPError<PaymentErrors>> response) {
        Logging.i(LOG_TAG, "Finalize payment entry");
        Logging.addToAPIStackTrace("finalizePayment");

        listenForCardData(false);
        unRegisterForCardReaderEvents();

        synchronized (mStateLock) {
            setTransactionFinalize();
            setState(TransactionManagerState.FinalizingPayment);
            String sign = null;
            if (signature != null) {
                sign = encodeBitmap(signature);
            }

            Logging.logPaymentFlowStepInfo(SDKCore.getLoggingGUID(), mTransactionSession.getInvoice(), "calling finalizePayment API with action as PROCEED");
            PaymentService paymentService = PaymentServiceImpl.getInstance();
            ServiceCallback<TransactionRecord> callback = new ServiceCallback<TransactionRecord>() {
                public void invoke(TransactionRecord record) {
                    Logging.logPaymentFlowStepInfo(SDKCore.getLoggingGUID(), mTransactionSession.getInvoice(), "got the response finalizePayment API with action as PROCEED. isSuccess: " + isSuccess());
                    // Success needs a record with a transaction ID; this record is the server's
                    // reply, which shadows the one passed in.
                    if ((null != record) && (null != record.getTransactionId())) {
                        Logging.logPaymentFlowStepInfo(SDKCore.getLoggingGUID(), mTransactionSession.getInvoice(), "got the successful response finalizePayment API with action as PROCEED");
                        mTransactionSession.getInvoice().markAsPaid(null);
                        asyncFinalizePaymentCompleteSuccess(record, response); //will set not doing payment
                    }
                    else {
                        Logging.logPaymentFlowStepInfo(SDKCore.getLoggingGUID(), mTransactionSession.getInvoice(), "got the failure response finalizePayment API with action as PROCEED");
                        // A failed EMV finalize also sends a VOID finalize, reported as a cancel,
                        // before the error reaches the handler.
                        if (mIsEMVTransaction) {
                            mCardReaderEvent = CardReaderListener.CardReaderEvents.RequestToCancel;
                            voidFinalizePayment();
                            mTransactionSession.getInvoice().markAsFailed();
                        }

                        PPError<PaymentErrors> publicPaymentError = null;

                        List<ServiceError> errors = getErrors();
                        if (errors != null && errors.size() > 0) {
                            ServiceError error = getErrors().get(0);
                            publicPaymentError = paymentErrorFromServiceError(error);
                        }
                        else {
                            publicPaymentError = new PPError<PaymentErrors>(PaymentErrors.ServerError, "unknown error");
                        }
                        asyncEndFinalizeAttempt(publicPaymentError, response); // will set not doing payment
                    }
                }
            };

            String emvData = mTransactionSession.getEMVDataForFinalize();
            if (StringUtil.isNotEmpty(emvData) && !mTransactionSession.isContactLessMSDTransaction()) {
                mIsEMVTransaction = true;
                mTransactionSession.getInvoice().markAsAuthorized();
                paymentService.finalizePaymentForEmv(record, emvData, sign, FinalizePaymentAction.Proceed.name(), callback);
            }
            else {
                paymentService.finalizePaymentForCard(record, sign, callback);
            }
        }
    }

    /**
     * Rejects a null record or an empty destination with BadConfiguration before any request is
     * made.
     */
    private boolean endSendReceiptEarlyIfInvalid(TransactionRecord record, String sendTo, DefaultResponseHandler<Boolean, PPError<SendReceiptErrors>> response) {

        if (null == record) {
            response.onError(new PPError<SendReceiptErrors>(SendReceiptErrors.BadConfiguration, "Transaction record required."));

            Logging.e(LOG_TAG, "endSendReceiptEarlyIfInvlid: transaction record is null. Hence can't send receipt");

            return true;
        }

        PPError<SendReceiptErrors> error = validateEmailOrPhone(sendTo);
        if (error != null){
            response.onError(error);

            Logging.e(LOG_TAG, "endSendReceiptEarlyIfInvalid: invalid email or phone");
            return true;
        }
        return false;
    }

    /**
     * Checks only that something was supplied; whether it is an email is decided later by the
     * caller.
     */
    private PPError<SendReceiptErrors> validateEmailOrPhone(String sendTo) {
        PPError<SendReceiptErrors> error = null;
        if (StringUtil.isEmpty(sendTo)) {
            error = new PPError<SendReceiptErrors>(SendReceiptErrors.BadConfiguration, "Email address or Phone number required.");
        }
        return error;
    }

    private boolean isValidEmail(String mailID) {
        if (StringUtil.isNotEmpty(mailID) && (mailID.contains("@")) && (mailID.contains("."))) {
            return true;
        }

        return false;
    }

    @Override
    public void sendReceipt(final TransactionRecord record, String sendTo, final SendReceiptTransactionType transactionType, final DefaultResponseHandler<Boolean, PPError<SendReceiptErrors>> response) {
        if (endSendReceiptEarlyIfInvalid(record, sendTo, response)) {
            Logging.e(LOG_TAG, "endSendReceiptEarlyIfInvalid returned true. Hence can't send receipt");
            return;
        }

        Logging.logPaymentFlowStepInfo(SDKCore.getLoggingGUID(), record.getInvoice(), "sendReceipt API called with TransactionRecord: " + record + " sendTo: " + sendTo + " transactionType: " + transactionType);
        Logging.addToAPIStackTrace("sendReceipt: TransactionRecord");

        Logging.d(LOG_TAG, "sendReceipt: invoice id : " + record.getPayPalInvoiceId());

        boolean isEmail = false;
        final BuyerInfo buyerInfo = record.getBuyerInfo();
        if ((null != buyerInfo) && ((StringUtil.isNotEmpty(buyerInfo.getMaskedEmail())) || (StringUtil.isNotEmpty(buyerInfo.getEmail())))) {
            isEmail = true;
            Logging.d(LOG_TAG, "sendReceipt: email provided : " + sendTo);
        }
        else if (isValidEmail(sendTo)) {
            isEmail = true;
            Logging.d(LOG_TAG, "sendReceipt email provided: " + sendTo);
        }

        PaymentService paymentService = PaymentServiceImpl.getInstance();
        ServiceCallback<Boolean> callback = new ServiceCallback<Boolean>() {
            @Override
            public void invoke(Boolean value) {
                Logging.logPaymentFlowStepInfo(SDKCore.getLoggingGUID(), record.getInvoice(), "got the response for sendReceipt API call. isSuccess: " + isSuccess());
                if (isSuccess()) {
                    response.onSuccess(value);
                }
                else {
                    List<ServiceError> errors = getErrors();
                    if (errors != null && errors.size() > 0) {
                        ServiceError error = getErrors().get(0);
                        response.onError(new PPError<SendReceiptErrors>(SendReceiptErrors.Failure, error.getErrorCode(), error.getMessage()));
                    }
                    else {
                        response.onError(new PPError<SendReceiptErrors>(SendReceiptErrors.Unknown, "Unknown error."));
                    }
                }
            }
        };

        String type = getSendReceiptTransactionTypeString(transactionType);
        paymentService.sendReceipt(record, sendTo, isEmail, type, callback);
    }

    /**
     * Maps the type to the backend string; null and every unlisted value give "SALE".
     */
    private String getSendReceiptTransactionTypeString(SendReceiptTransactionType transactionType) {
        String type = "SALE";
        if (SendReceiptTransactionType.DeclinedTransaction == transactionType) {
            type = "DECLINE";
        }
        else if (SendReceiptTransactionType.CancelledTransaction == transactionType) {
            type = "VOID";
        }
        else if (SendReceiptTransactionType.RefundTransaction == transactionType) {
            type = "REFUND";
        }
        return type;
    }

    private boolean endSendReceiptEarlyIfInvalid(Invoice invoice, String sendTo, DefaultResponseHandler<Boolean, PPError<SendReceiptErrors>> response) {
        Logging.i(LOG_TAG, "endSendReceiptEarlyIfInvalid");

        if (null == invoice) {
            response.onError(new PPError<SendReceiptErrors>(SendReceiptErrors.BadConfiguration, "Invoice required."));
            Logging.e(LOG_TAG, "endSendReceiptEarlyIfInvalid no invoice specified");

            return true;
        }

        PPError<SendReceiptErrors> error = validateEmailOrPhone(sendTo);
        if (error != null){
            response.onError(error);

            Logging.e(LOG_TAG, "endSendReceiptEarlyIfInvalid validate email or phone failed. Hence we can't send receipt");
            return true;
        }

        return false;
    }

    @Override
    public void sendReceipt(final Invoice invoice, String sendTo, SendReceiptTransactionType transactionType, final DefaultResponseHandler<Boolean, PPError<SendReceiptErrors>> response) {
        if (endSendReceiptEarlyIfInvalid(invoice, sendTo, response)) {
            Logging.e(LOG_TAG, "endSendReceiptEarlyIfInvalid returned true. Hence can't send receipt");
            return;
        }

        Logging.logPaymentFlowStepInfo(SDKCore.getLoggingGUID(), invoice, "sendReceipt API called with invoice " + invoice.getId() + " sendTo: " + sendTo + " transactionType: " + transactionType);
        Logging.addToAPIStackTrace("sendReceipt: Invoice");

        Logging.d(LOG_TAG, "sendReceipt: invoice id : " + invoice.getId());

        boolean isEmail = false;
        if (Patterns.EMAIL_ADDRESS.matcher(sendTo).matches()) {
            isEmail = true;
            Logging.d(LOG_TAG, "sendReceipt: email provided : " + sendTo);
        }

        PaymentService paymentService = PaymentServiceImpl.getInstance();
        ServiceCallback<Boolean> callback = new ServiceCallback<Boolean>() {
            @Override
            public void invoke(Boolean value) {
                Logging.logPaymentFlowStepInfo(SDKCore.getLoggingGUID(), invoice, "got the response for sendReceipt API call. isSuccess: " + isSuccess());
                if (isSuccess()) {
                    Logging.d(LOG_TAG, "sendReceipt Success");
                    response.onSuccess(value);
                }
                else {
                    Logging.e(LOG_TAG, "sendReceipt failure");
                    List<ServiceError> errors = getErrors();
                    if (errors != null && errors.size() > 0) {
                        ServiceError error = getErrors().get(0);
                        response.onError(new PPError<SendReceiptErrors>(SendReceiptErrors.Failure, error.getErrorCode(), error.getMessage()));
                    }
                    else {
                        response.onError(new PPError<SendReceiptErrors>(SendReceiptErrors.Unknown, "Unknown error."));
                    }
                }
            }
        };

        String type = getSendReceiptTransactionTypeString(transactionType);
        paymentService.sendReceipt(invoice, sendTo, isEmail, type, callback);
    }

    /**
     * A cancel request gives TransactionCanceled and a decline request gives TransactionDeclined;
     * without a request the record-based rule below applies, and everything else is a decline. The
     * request is cleared after emitting, so a repeated call falls back to that rule.
     */
    private void emitVoidPaymentEvent() {
        Logging.i(LOG_TAG, "emitVoidPaymentEvent");

        PaymentEventType type = PaymentEventType.TransactionDeclined;
        if (mCardReaderEvent == CardReaderListener.CardReaderEvents.RequestToCancel){
            type = PaymentEventType.TransactionCanceled;
        } else if (mCardReaderEvent == CardReaderListener.CardReaderEvents.RequestToDecline){
            type = PaymentEventType.TransactionDeclined;
        } else if (null == mTransactionSession.getTransactionRecord() && !mIsMTPInProgress){
            // No transaction record and no pay call in flight: treated as a cancel
            type = PaymentEventType.TransactionCanceled;
        }

        if (type != null) {
            emitPaymentEvent(type);
            mCardReaderEvent = null; // Clear it so that this event will be handled only once.
        }
    }

    /**
     * Stops card listening and reader events, then takes one of three routes. With no record and
     * no take-payment pending, only the event is emitted and the state stays. With a take-payment
     * pending, it only enters VoidingPayment; the take-payment callback sees that state and calls
     * back in once a record exists. With a record, it sends a finalize with action Void.
     */
    private void voidFinalizePayment() {
        Logging.i(LOG_TAG, "VOID Finalize Payment called");

        listenForCardData(false);
        unRegisterForCardReaderEvents();

        if (null == mTransactionSession.getTransactionRecord() && !mIsMTPInProgress) {
            emitVoidPaymentEvent();
            return;
        }

        setState(TransactionManagerState.VoidingPayment);
        emitVoidPaymentInProgressEvent();

        if (mTransactionSession.getTransactionRecord() == null) {
            Logging.d(LOG_TAG, "No trxn record found.");
            return;
        }

        Logging.logPaymentFlowStepInfo(SDKCore.getLoggingGUID(), mTransactionSession.getInvoice(), "calling finalizePayment API with action as VOID");
        PaymentService paymentService = PaymentServiceImpl.getInstance();
        ServiceCallback<TransactionRecord> callback = new ServiceCallback<TransactionRecord>() {
            public void invoke(TransactionRecord record) {
                Logging.logPaymentFlowStepInfo(SDKCore.getLoggingGUID(), mTransactionSession.getInvoice(), "got the response for finalizePayment API with action as VOID. Success: " + isSuccess());
                // The reply is not inspected: on success or failure the void event is emitted and
                // the session ends.
                emitVoidPaymentEvent();
                markPaymentSessionEnded();
            }
        };
        paymentService.finalizePaymentForEmv(mTransactionSession.getTransactionRecord(), mTransactionSession.getEMVDataForFinalize(), null, FinalizePaymentAction.Void.name(), callback);
    }

    private void emitVoidPaymentInProgressEvent() {
        PaymentEventType type = PaymentEventType.TransactionCancelInProgress;
        emitPaymentEvent(type);
    }

    /**
     * Success overload: with a controller, the app first gets onPostAuthorize on the main thread;
     * without one, the success is delivered directly.
     */
    private void emitPostAuthorizeCallout(final boolean authFailed, final TransactionRecord record, final DefaultResponseHandler<PaymentResponse, PPError<PaymentErrors>> response) {
        Logging.i(LOG_TAG, "emitPostAuthorizeCallout : authfailed : " + authFailed + " Transaction record : " + record);
        if (null != mTransactionSession.getTransactionController()) {
            Logging.d(LOG_TAG, "mCustomTransactionController present");
            InterceptEventMessage message = new InterceptEventMessage(authFailed, false, record, response);
            mHandler.post(message);
        }
        else {
            asyncAuthorizePaymentCompleteSuccess(record, response);
        }
    }

    /**
     * Failure overload: with a controller, onPostAuthorize(true) runs before the error is
     * reported; without one, the attempt ends with the error.
     */
    private void emitPostAuthorizeCallout(final boolean authFailed, final PPError<PaymentErrors> publicPaymentError, final DefaultResponseHandler<PaymentResponse, PPError<PaymentErrors>> response) {
        Logging.i(LOG_TAG, "emitPostAuthorizeCallout : authfailed : " + authFailed + " publicPaymentError : " + publicPaymentError);
        if (null != mTransactionSession.getTransactionController()) {
            Logging.d(LOG_TAG, "mCustomTransactionController present");
            InterceptEventMessage message = new InterceptEventMessage(authFailed, publicPaymentError, response);
            mHandler.post(message);
        }
        else {
            asyncEndAuthorizeAttempt(publicPaymentError, response);
        }
    }

    /**
     * With monitoring off, the call does nothing whether listen is true or false.
     */
    public void listenForCardData(boolean listen) {
        Logging.d(LOG_TAG, "listen for card swipes : " + listen + " cardReaderMonitorEnabled: " + mIsCardReaderMonitorEnabled);
        if (mIsCardReaderMonitorEnabled) {
            if (listen) {
                CardReaderManagerImpl.getInstance().waitForAuthorization();
            }
            else {
                CardReaderManagerImpl.getInstance().cancelWaitForAuthorization();
            }
        }
    }

    /**
     * Starts a sale or refund on the EMV reader with the amount in minor units: the amount is
     * multiplied by 100 and truncated, so 12.34 becomes 1234 and 12.345 also becomes 1234. An
     * invalid amount or missing merchant currency is only logged. A sale also clears the
     * wrong-online-PIN flag for the new attempt.
     */
    public void initiateEMVTransaction(BigDecimal amount, com.paypal.merchant.sdk.domain.Currency currency, InitiateTransactionEnum type, boolean isContactLessTransaction) {
        Logging.i(LOG_TAG, "initiateEMVTransaction amount: " + amount);
        Logging.addToAPIStackTrace("initiateEMVTransaction: Amount: " + amount);

        if (!isValidAmount(amount) || !isValidMerchantCurrency(currency)) {
            Logging.e(LOG_TAG, "initiateEMVTransaction : Invalid invoice amount or currency.");
            return;
        }

        long amnt = (amount.multiply(BigDecimal.valueOf(100))).longValue();

        switch (type) {
            case Sale:
                mCardReaderMgrImpl.initiateEmvSaleTransaction(amnt, currency, isContactLessTransaction);
                mTransactionSession.setWrongOnlineErrorReceived(false);
                break;
            case Refund:
                mCardReaderMgrImpl.initiateEmvRefundTransaction(amnt, currency, isContactLessTransaction);
                break;
        }
    }

    /**
     * Only a ChipAndPinReader with no card inserted and no mandatory update may start. An
     * out-of-range amount redraws the reader and stops, and an inserted card is reported as an EMV
     * chip choice instead. Every other reader type returns false.
     */
    private boolean shouldReaderStartATransaction(BigDecimal total) {
        //Do EMV reader specific checks. We do not want to go for Contact-less or insert or swipe payments if -
        //your amount is too low
        if (MerchantUtil.isAmountTooLow(total) || MerchantUtil.isAmountTooHigh(total)) {
            //don't go any further with contact transaction
            Logging.e(LOG_TAG, "The entered amount was out of bounds.");
            updateAmountOnReader(total);
            return false;
        }
        else if (mCardReaderMgrImpl.getActiveReaderType() == ReaderTypes.ChipAndPinReader) {
            if (mCardReaderMgrImpl.isCardInsertedInMiuraReader()) {
                //dont go any further with contact or contact-less transaction
                Logging.v(LOG_TAG, "The card is already inserted, hence, NOT starting a contact transaction.");
                notifyUserPaymentOptionSelected(PaymentOption.EMV_Chip);
                return false;
            }
            else if (mCardReaderMgrImpl.isMandatoryUpdateRequired()) {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Tips are never prompted for merchants in the two listed countries. Otherwise the session's
     * controller must exist and return a tip option other than NONE; a null option means no tips.
     */
    public boolean shouldPromptForTips() {
        final Merchant merchant = PayPalHereSDK.getMerchantManager().getActiveMerchant();

        if (null != merchant) {
            final Country countryCode = merchant.getUserCountry();

            if (null != countryCode && null != countryCode.getCode()) {
                if (countryCode.getCode().equalsIgnoreCase("GB")) {
                    return false;
                }
                else if (countryCode.getCode().equalsIgnoreCase("AU")) {
                    return false;
                }
            }
        }
        //depending upon what the merchant app sent, we have to do different checks
        return mTransactionSession != null
                && mTransactionSession.getTransactionController() != null
                && mTransactionSession.getTransactionController().shouldPromptForTips() != null
                && (mTransactionSession.getTransactionController()
                .shouldPromptForTips() != TipPromptOptions.NONE);
    }

    /**
     * Arms the reader for the current invoice total. The tip prompt comes after the range and
     * reader checks, so an out-of-range amount never shows it; when tips are on, the transaction
     * then starts from the tip flow's callback instead of here.
     */
    public void activateReaderForPayment() {
        Logging.i(LOG_TAG, "activateReaderForPayment IN");
        Logging.addToAPIStackTrace("activateReaderForPayment");

        final BigDecimal total = mTransactionSession.getInvoice().getGrandTotal();
        if (!shouldReaderStartATransaction(total)) {
            Logging.v(LOG_TAG, "If the amount is too low or if the card is already inserted, dont go any further with starting aa contactless trxn or even, displaying a insert or swipe dialog.");
            return;
        }

        // user should not be prompted to add tip if the amount is too low
        if (shouldPromptForTips()) {
            Logging.d(LOG_TAG, "Tips are enabled.");
            startTippingFlow();
            return;
        }
        initiateTransaction(total);
    }

    /**
     * Requires a session with a controller; only the AMOUNT option returns true.
     */
    public boolean isAmountBasedTippingEnabled() {
        return mTransactionSession.getTransactionController().shouldPromptForTips() == TipPromptOptions.AMOUNT;
    }

    /**
     * The callback restarts the transaction with the invoice grand total read when the tip step
     * completes. The reader is deactivated before the dialog, so no contactless read happens while
     * the tip is chosen.
     */
    private void startTippingFlow() {
        if (null != mTipFlowManager) {
            mTipFlowManager = null;
        }
        final boolean isAmountBasedTipping = isAmountBasedTippingEnabled();
        mTipFlowManager = new TipFlowManager(mEMVUITransactionController, mTransactionSession, isAmountBasedTipping, new TipFlowListener() {
            @Override
            public void onTipActionCompleted() {
                initiateTransaction(getActiveInvoice().getGrandTotal());
            }
        });

        //if the card reader was already activated, deactivate it
        deActivateReaderForPayment();

        // start the tip flow(show the dialog listing the tips)
        mTipFlowManager.startTippingFlow();
    }

    /**
     * Clears the tip flow, then either arms contactless, when the total allows it, or shows an
     * insert-only dialog. Arming happens once per activation: if the reader is already armed,
     * nothing is sent. For refunds, the refund amount is copied from the invoice total before the
     * reader is armed with the session amount.
     */
    public void initiateTransaction(BigDecimal total) {
        mTipFlowManager = null;

        if (MerchantUtil.isThisAContactLessTransaction(total)) {
            if (!mTransactionSession.isReaderActivatedForContactLessTransaction()) {
                mTransactionSession.setCurrency(PayPalHereSDK.getMerchantManager().getActiveMerchant().getMerchantCurrency());
                mTransactionSession.setSDKCurrency(com.paypal.merchant.sdk.domain.Currency.toCurrency(mTransactionSession.getCurrency()));

                mTransactionSession.setReaderActivatedForContactLessTransaction(true);
                InitiateTransactionEnum transactionEnum = getCurrentTransactionEnum();
                if (transactionEnum != null && transactionEnum.equals(InitiateTransactionEnum.Refund)) {
                    mTransactionSession.setRefundAmount(mTransactionSession.getInvoice().getGrandTotal());
                }
                initiateEMVTransaction(mTransactionSession.getAmount(), mTransactionSession.getSDKCurrency(), transactionEnum, true);
            }
        }
        else {
            // if contactless is not possible, then enforce insert only
            mEMVUITransactionController.showInsertCardDialogOnlyOnReader();
        }
    }

    /**
     * Clears the contactless-armed flag, stops the reader's transaction and redraws the current
     * total, so a later activateReaderForPayment can arm it again.
     */
    public void deActivateReaderForPayment() {
        Logging.i(LOG_TAG, "deActivateReaderForPayment");
        Logging.addToAPIStackTrace("deActivateReaderForPayment");

        if (null != mTransactionSession) {
            mTransactionSession.setReaderActivatedForContactLessTransaction(false);
        }

        mCardReaderMgrImpl.stopTransaction();
        resetCardReaderDisplay();
    }

    /**
     * Example: 12.34 gives 1234.0, so it passes; zero and negative amounts fail.
     */
    private boolean isValidAmount(BigDecimal amount) {
        return (amount != BigDecimal.ZERO && amount.doubleValue() * 100 > 0);
    }

    /**
     * Valid when the active merchant has a currency that maps to an SDK Currency.
     */
    private boolean isValidMerchantCurrency(com.paypal.merchant.sdk.domain.Currency currency) {
        return SDKCore.getActiveMerchant() != null && SDKCore.getActiveMerchant().getMerchantCurrency() != null && com.paypal.merchant.sdk.domain.Currency.toCurrency(SDKCore.getActiveMerchant().getMerchantCurrency()) != null;
    }

    /**
     * Steps of a payment; setState, isProcessingAPayment, isCancelPaymentAllowed and
     * endPaymentEarlyIfStateIsIncorrect all branch on these values.
     */
    private enum TransactionManagerState {
        NotDoingPayment,
        NeedPaymentType,
        UserDecisionRequired,
        PaymentTypeAvailable,
        WaitingForAuthorizationFromSDKUI,
        AuthorizingPayment,
        ProceedWithAuthorizingPayment,
        ConfirmingAuthorization,
        HandlingWrongOnlinePin,
        WaitingForSignature,
        NoSignatureRequired,
        FinalizingPayment,
        VoidingPayment
    }

    public enum InterceptEventType {
        PreAuthorize,
        PostAuthorize
    }

    /**
     * Sent to the payment service through name(), for example "Proceed" or "Void".
     */
    private enum FinalizePaymentAction {
        Proceed,
        Void,
        Sign
    }

    /**
     * Delivers a payment error on the main thread; a null handler is skipped.
     */
    private class FailedPaymentMessage implements Runnable {
        PPError<PaymentErrors> mPaymentError;
        DefaultResponseHandler<PaymentResponse, PPError<PaymentErrors>> localPaymentCompletionHandler;

        public FailedPaymentMessage(PPError<PaymentErrors> theError, DefaultResponseHandler<PaymentResponse, PPError<PaymentErrors>> responseClosure) {
            mPaymentError = theError;

            localPaymentCompletionHandler = responseClosure;
        }

        @Override
        public void run() {
            if (localPaymentCompletionHandler != null) {
                localPaymentCompletionHandler.onError(mPaymentError);
            }
        }
    }

    /**
     * Builds the response with the signature flag computed when it runs, delivers it, and ends the
     * session unless the reader was a ChipAndPinReader, whose session stays open for the terminal
     * close-out and the finalize.
     */
    private class SuccessfulAuthorizeMessage implements Runnable {
        private TransactionRecord mTransactionRecord;
        private ReaderTypes mType;
        private final DefaultResponseHandler<PaymentResponse, PPError<PaymentErrors>> mResponseHandler;

        public SuccessfulAuthorizeMessage(TransactionRecord record, ReaderTypes readerType, DefaultResponseHandler<PaymentResponse, PPError<PaymentErrors>> responseHandler) {
            mTransactionRecord = record;
            mType = readerType;
            mResponseHandler = responseHandler;
        }

        @Override
        public void run() {
            PaymentResponse paymentResponse = new PaymentResponseImpl(mTransactionRecord, getIsSigRequired());
            mResponseHandler.onSuccess(paymentResponse);

            Logging.d(LOG_TAG, "Reader Type : " + mType);
            if (mType != ReaderTypes.ChipAndPinReader) {
                markPaymentSessionEnded();
            }
        }
    }

    /**
     * Delivers the finalize result with no signature flag, then ends the session.
     */
    private class SuccessfulFinalizeMessage implements Runnable {
        private TransactionRecord mTransactionRecord;
        DefaultResponseHandler<PaymentResponse, PPError<PaymentErrors>> responseHandler;

        public SuccessfulFinalizeMessage(TransactionRecord record, DefaultResponseHandler<PaymentResponse, PPError<PaymentErrors>> response) {
            mTransactionRecord = record;
            responseHandler = response;
        }

        @Override
        public void run() {
            PaymentResponse paymentResponse = new PaymentResponseImpl(mTransactionRecord);
            responseHandler.onSuccess(paymentResponse);

            markPaymentSessionEnded();
        }
    }

    /**
     * Maps the first refund error: UnSupportedOperationError becomes NotYetImplemented, and
     * anything else becomes Failure with the details text or, when that is empty, the message. A
     * null or empty list, or a null first entry, gives Unknown.
     */
    private class RefundFailedMessage implements Runnable {
        private List<ServiceError> mErrors;
        private DefaultResponseHandler<TransactionRecord, PPError<PaymentErrors>> mResponse;

        public RefundFailedMessage(List<ServiceError> errors, DefaultResponseHandler<TransactionRecord, PPError<PaymentErrors>> response) {
            mErrors = errors;
            mResponse = response;
        }

        @Override
        public void run() {
            if (mErrors != null && mErrors.size() > 0) {
                ServiceError error = mErrors.get(0);
                if (error != null) {
                    PPError e = null;
                    CommonErrors commonerror = error.getCommonError();
                    if (commonerror == LibraryErrors.CommonErrors.UnSupportedOperationError) {
                        e = new PPError<PaymentErrors>(PaymentErrors.NotYetImplemented, "Not yet implemented for your auth method");
                    }
                    else {
                        String errMsg = StringUtil.isNotEmpty(error.getDetails()) ? error.getDetails() : error.getMessage();
                        e = new PPError<PaymentErrors>(PaymentErrors.Failure, error.getErrorCode(), errMsg);
                    }
                    mResponse.onError(e);
                    return;
                }
            }

            PPError e = new PPError<PaymentErrors>(PaymentErrors.Unknown, "Refund failed.");
            mResponse.onError(e);
        }
    }

    /**
     * Same mapping as RefundFailedMessage, used for cash and cheque refunds.
     */
    private class RefundCashOrCheckFailedMessage implements Runnable {
        private List<ServiceError> mErrors;
        private DefaultResponseHandler<InvoiceStatus, PPError<PaymentErrors>> mResponse;

        public RefundCashOrCheckFailedMessage(List<ServiceError> errors, DefaultResponseHandler<InvoiceStatus, PPError<PaymentErrors>> response) {
            mErrors = errors;
            mResponse = response;
        }

        @Override
        public void run() {
            if (mErrors != null && mErrors.size() > 0) {
                ServiceError error = mErrors.get(0);
                if (error != null) {
                    PPError e = null;
                    CommonErrors commonerror = error.getCommonError();
                    if (commonerror == LibraryErrors.CommonErrors.UnSupportedOperationError) {
                        e = new PPError<PaymentErrors>(PaymentErrors.NotYetImplemented, "Not yet implemented for your auth method");
                    }
                    else {
                        String errMsg = StringUtil.isNotEmpty(error.getDetails()) ? error.getDetails() : error.getMessage();
                        e = new PPError<PaymentErrors>(PaymentErrors.Failure, error.getErrorCode(), errMsg);
                    }
                    mResponse.onError(e);
                    return;
                }
            }

            PPError e = new PPError<PaymentErrors>(PaymentErrors.Unknown, "Refund failed.");
            mResponse.onError(e);
        }
    }

    /**
     * Same mapping, used for refund-eligibility failures with their own fallback text.
     */
    private class RefundEligibilityFailedMessage implements Runnable {
        private List<ServiceError> mErrors;
        private DefaultResponseHandler<Boolean, PPError<PaymentErrors>> mResponse;

        public RefundEligibilityFailedMessage(List<ServiceError> errors, DefaultResponseHandler<Boolean, PPError<PaymentErrors>> response) {
            mErrors = errors;
            mResponse = response;
        }

        @Override
        public void run() {
            if (mErrors != null && mErrors.size() > 0) {
                ServiceError error = mErrors.get(0);
                if (error != null) {
                    PPError e = null;
                    CommonErrors commonerror = error.getCommonError();
                    if (commonerror == LibraryErrors.CommonErrors.UnSupportedOperationError) {
                        e = new PPError<PaymentErrors>(PaymentErrors.NotYetImplemented, "Not yet implemented for your auth method.");
                    }
                    else {
                        String errMsg = StringUtil.isNotEmpty(error.getDetails()) ? error.getDetails() : error.getMessage();
                        e = new PPError<PaymentErrors>(PaymentErrors.Failure, error.getErrorCode(), errMsg);
                    }
                    mResponse.onError(e);
                    return;
                }
            }

            PPError e = new PPError<PaymentErrors>(PaymentErrors.Unknown, "Refund eligibility check failed.");
            mResponse.onError(e);
        }
    }

    /**
     * Runs on the main thread and hands one event object to a copy of the listener list.
     */
    private class PaymentEventMessage implements Runnable {
        PaymentEventType mType;

        public PaymentEventMessage(PaymentEventType type) {
            super();
            mType = type;
        }

        @Override
        public void run() {
            MyPaymentEvent event = new MyPaymentEvent(mType);
            for (TransactionListener listener : getTransactionListeners()) {
                listener.onPaymentEvent(event);
            }
        }
    }

    private class MyPaymentEvent implements PaymentEvent {
        PaymentEventType mEventType;

        public MyPaymentEvent(PaymentEventType eventType) {
            mEventType = eventType;
        }

        @Override
        public PaymentEventType getEventType() {
            return mEventType;
        }

    }

    /**
     * Public response type; the one-argument constructor reports no signature needed, and
     * isReceiptSent always returns false.
     */
    public class PaymentResponseImpl implements PaymentResponse {

        TransactionRecord mTransactionRecord;
        boolean mSigRequired;

        public PaymentResponseImpl(TransactionRecord record) {
            mTransactionRecord = record;
            mSigRequired = false;
        }

        public PaymentResponseImpl(TransactionRecord record,
                                   boolean sigRequired) {
            mTransactionRecord = record;
            mSigRequired = sigRequired;
        }

        @Override
        public TransactionRecord getTransactionRecord() {
            return mTransactionRecord;
        }

        @Override
        public boolean getIsSignatureRequiredToFinalize() {
            return mSigRequired;
        }

        @Override
        public boolean isReceiptSent() {
            return false;
        }
    }

    /**
     * Main-thread hook that lets the app's TransactionController act before or after
     * authorization. PreAuthorize passes the invoice and the card payload to onPreAuthorize;
     * PostAuthorize reports the outcome to onPostAuthorize and then completes or fails the
     * attempt.
     */
    private class InterceptEventMessage implements Runnable {
        InterceptEventType mType;
        PPError<PaymentErrors> _publicPaymentError;
        /**
         * A null or CONTINUE answer from onPreAuthorize goes on with the payment.
         */
        TransactionControlAction mAction = TransactionControlAction.CONTINUE;
        private Invoice _invoice;
        private SecureCreditCard _card;
        private TransactionRecord _record;
        private boolean _didAuthFail = false;
        private final DefaultResponseHandler<PaymentResponse, PPError<PaymentErrors>> _responseHandler;

        /**
         * Success constructor: _didAuthFail keeps its false default, so run takes the success
         * path; the isSigRequired argument is not stored.
         */
        public InterceptEventMessage(boolean didFail, boolean isSigRequired, TransactionRecord record, final DefaultResponseHandler<PaymentResponse, PPError<PaymentErrors>> response) {
            mType = InterceptEventType.PostAuthorize;
            _record = record;
            _responseHandler = response;

        }

        /**
         * Pre-authorize constructor, used by processPaymentWithBackend.
         */
        public InterceptEventMessage(Invoice inv, SecureCreditCard card, final DefaultResponseHandler<PaymentResponse, PPError<PaymentErrors>> response) {
            mType = InterceptEventType.PreAuthorize;
            _invoice = inv;
            _card = card;
            _responseHandler = response;
        }

        /**
         * Failure constructor; _record stays null.
         */
        public InterceptEventMessage(boolean didFail, PPError<PaymentErrors> publicPaymentError, final DefaultResponseHandler<PaymentResponse, PPError<PaymentErrors>> response) {
            _didAuthFail = didFail;
            mType = InterceptEventType.PostAuthorize;
            _publicPaymentError = publicPaymentError;
            _responseHandler = response;
        }

        @Override
        public void run() {

            switch (mType) {
                case PreAuthorize: {
                    Logging.d(LOG_TAG, "InterceptEventMessage PreAuthorize");
                    PaymentService paymentService = PaymentServiceImpl.getInstance();
                    String paymentPayload = paymentService.getCardPaymentPayload((InvoiceImpl) _invoice,
                            _card, null);
                    mAction = mTransactionSession.getTransactionController().onPreAuthorize(_invoice,
                            paymentPayload);

                    // Any other action means the app handled the payment itself: success is
                    // reported with a null record and no take-payment call is made.
                    if ((null != mAction) && (mAction != TransactionControlAction.CONTINUE)) {
                        Logging.d(LOG_TAG, "InterceptEventMessage PreAuthorize handled by app");
                        asyncAuthorizePaymentCompleteSuccess(null, _responseHandler);
                    }
                    else {
                        Logging.d(LOG_TAG, "InterceptEventMessage PreAuthorize Continue");
                        // The card is put back on the session before the take-payment call,
                        // because doMerchantTakePayment reads the card from there.
                        mTransactionSession.setCreditCard(_card);
                        doMerchantTakePayment(_responseHandler);
                    }
                }
                break;
                case PostAuthorize: {
                    Logging.d(LOG_TAG, "InterceptEventMessage PostAuthorize");
                    mTransactionSession.getTransactionController().onPostAuthorize(_didAuthFail);
                    if (!_didAuthFail) {
                        asyncAuthorizePaymentCompleteSuccess(_record, _responseHandler);
                        Logging.d(LOG_TAG, "InterceptEventMessage PostAuthorize : record : " + _record);
                    }
                    else {
                        Logging.d(LOG_TAG, "InterceptEventMessage PostAuthorize failure : " + _publicPaymentError);

                        mTransactionSession.getInvoice().markAsFailed();
                        asyncEndAuthorizeAttempt(_publicPaymentError, _responseHandler);
                    }
                    break;
                }
                default:
                    break;
            }
        }

        public TransactionRecord getTransactionRecord() {
            return _record;
        }
    }

    /**
     * Auth-only payment: it sets mIsAuthPayment and runs the normal processPayment flow with a
     * null controller, so the service is called in auth mode and a success leaves the invoice
     * authorized. A null handler is ignored. The flag stays set until clearPaymentData runs at the
     * next beginPayment, beginRefund or cancelPayment.
     */
    public void authorizePayment(PaymentType paymentType, final DefaultResponseHandler<PaymentResponse, PPError<PaymentErrors>> responseHandler) {
        Logging.i(LOG_TAG, "authorizePayment paymentType: " + paymentType);
        Logging.addToAPIStackTrace("authorizePayment: paymentType");

        if (null == responseHandler) {
            Logging.e(LOG_TAG, "authorizePayment: responseHandler is null while calling the authorizePayment.");
            return;
        }

        mIsAuthPayment = true;
        mTransactionSession.setPaymentType(paymentType);
        processPayment(mTransactionSession.getPaymentType(), null, responseHandler);
    }

    /**
     * Captures an earlier authorization. State and record are checked, the record's invoice is
     * saved, and only if that succeeds is the capture sent for the invoice's grand total. Results
     * arrive on the main thread and end the session either way.
     */
    public void capturePayment(final TransactionRecord record, final DefaultResponseHandler<PaymentResponse, PPError<PaymentErrors>> responseHandler) {
        Logging.i(LOG_TAG, "capturePayment invoked.");
        Logging.addToAPIStackTrace("capturePayment: TransactionRecord");

        if (null == responseHandler) {
            Logging.e(LOG_TAG, "capturePayment: responseHandler is null while calling the capturePayment.");
            return;
        }

        if (endPaymentEarlyIfStateIsIncorrect(record, responseHandler)) {
            Logging.d(LOG_TAG, "capturePayment: endCapturePaymentEarlyIfStateIsIncorrect returns true. Hence can't complete capture payment.");
            return;
        }
        InvoiceService invoiceService = InvoiceServiceImpl.getInstance();
        invoiceService.updateInvoice((InvoiceImpl) record.getInvoice(), new ServiceCallback<InvoiceStatus>() {
            @Override
            public void invoke(InvoiceStatus invoiceStatus) {
                if (isSuccess() && invoiceStatus != null) {
                    Logging.d(LOG_TAG, "capturePayment: updateInvoice success");
                    performCapture(record, responseHandler);
                }
                else {
                    Logging.e(LOG_TAG, "capturePayment: updateInvoice failure");
                    FailedPaymentProcessMessage message = new FailedPaymentProcessMessage(getPaymentError(getErrors()), responseHandler);
                    mHandler.post(message);
                }
            }
        });
    }

    private void performCapture(final TransactionRecord record, final DefaultResponseHandler<PaymentResponse, PPError<PaymentErrors>> responseHandler) {
        Logging.i(LOG_TAG, "performCapture");
        PaymentService paymentService = PaymentServiceImpl.getInstance();
        paymentService.capturePayment(record,
                record.getInvoice().getGrandTotal(),
                true,
                new ServiceCallback<TransactionRecord>() {
                    @Override
                    public void invoke(TransactionRecord newRecord) {
                        Runnable message;
                        if (isSuccess() && newRecord != null) {
                            Logging.d(LOG_TAG, "performCapture: capturePayment response success.");
                            message = new SuccessfulPaymentProcessMessage(newRecord, responseHandler);
                        }
                        else {
                            Logging.e(LOG_TAG, "performCapture: capturePayment response failure.");
                            message = new FailedPaymentProcessMessage(getPaymentError(getErrors()),
                                    responseHandler);
                        }
                        mHandler.post(message);
                    }
                });
    }

    /**
     * Voids an authorization after the same state and record checks as capturePayment; the result
     * is posted to the main thread and ends the session.
     */
    public void voidAuthorization(TransactionRecord record, final DefaultResponseHandler<PaymentResponse,
            PPError<PaymentErrors>> responseHandler) {
        Logging.d(LOG_TAG, "voidAuthorization");
        Logging.addToAPIStackTrace("voidAuthorization");

        if (null == responseHandler) {
            Logging.e(LOG_TAG, "voidAuthorization: responseHandler is null while calling the voidAuthorization.");
            return;
        }

        if (endPaymentEarlyIfStateIsIncorrect(record, responseHandler)) {
            Logging.e(LOG_TAG, "voidAuthorization: endVoidPaymentEarlyIfStateIsIncorrect returned true. Hence can't proceed further with void authorization.");
            return;
        }

        PaymentService paymentService = PaymentServiceImpl.getInstance();
        paymentService.voidAuthorization(record, new ServiceCallback<TransactionRecord>() {
            @Override
            public void invoke(TransactionRecord newRecord) {
                Runnable message;
                if (isSuccess() && newRecord != null) {
                    Logging.d(LOG_TAG, "voidAuthorization response success");
                    message = new SuccessfulPaymentProcessMessage(newRecord, responseHandler);
                }
                else {
                    Logging.d(LOG_TAG, "voidAuthorization response failure");
                    message = new FailedPaymentProcessMessage(getPaymentError(getErrors()),
                            responseHandler);
                }
                mHandler.post(message);
            }
        });
    }

    /**
     * Only NotDoingPayment and WaitingForSignature allow a capture or void, and the record must
     * carry an invoice and a non-empty authorization ID. Example: during AuthorizingPayment the
     * call ends with BadConfiguration.
     */
    private boolean endPaymentEarlyIfStateIsIncorrect(TransactionRecord
                                                              record, DefaultResponseHandler<PaymentResponse, PPError<PaymentErrors>>
                                                              responseHandler) {
        Logging.i(LOG_TAG, "endPaymentEarlyIfStateIsIncorrect");

        if ((mState != TransactionManagerState.NotDoingPayment) && (mState != TransactionManagerState
                .WaitingForSignature)) {
            uiThreadOnlyEndPayment(responseHandler, PaymentErrors.BadConfiguration);
            Logging.e(LOG_TAG, "endPaymentEarlyIfStateIsIncorrect: Payment failing - Bad State.   Current State: " + mState.toString());
            return true;
        }
        else if (!isValidTransactionRecord(record)) {
            Logging.e(LOG_TAG, "endPaymentEarlyIfStateIsIncorrect: Invalid record while calling capturePayment. Hence bailing!");
            uiThreadOnlyEndPayment(responseHandler, PaymentErrors
                    .BadConfiguration, "Invalid transaction record.");
            return true;
        }
        return false;
    }

    private boolean isValidTransactionRecord(TransactionRecord record) {
        if (null != record && record.getInvoice() != null && !StringUtil.isEmpty(record.getAuthorizationId())) {
            return true;
        }
        return false;
    }

    /**
     * Tells the controller at most once per attempt how the card was presented; later reads are
     * ignored until resetCardData, a reader disconnect or resetTransactionInitiation clears the
     * flag. No call is made after a cancel or timeout (NotDoingPayment), and refund sessions get
     * onUserRefundOptionSelected instead.
     */
    private void notifyUserPaymentOptionSelected(PaymentOption option) {
        Logging.i(LOG_TAG, "notifyUserPaymentOptionSelected option: " + option);

        // check if the user has already been notified about the type of payment
        if (mTransactionSession.isTransactionAttemptNotified()) {
            return;
        }
        // check if the transaction was cancelled/timeout
        if (mState == TransactionManagerState.NotDoingPayment) {
            return;
        }

        mTransactionSession.setTransactionAttemptNotified(true);

        final TransactionController transactionController = mTransactionSession.getTransactionController();
        if (null != transactionController) {
            if (mTransactionSession.isRefund()) {
                transactionController.onUserRefundOptionSelected(option);
            }
            else {
                transactionController.onUserPaymentOptionSelected(option);
            }
        }
    }

    public void setFallbackSwipeToTransactionSession(boolean fallbackSwipe) {
        mTransactionSession.setFallbackSwipe(fallbackSwipe);
    }

    public void setEMVDataForFinalizeToTransactionSession(String emvData) {
        mTransactionSession.setEMVDataForFinalize((emvData));
    }

    /**
     * The swipe take-payment failed: records TransactionFail and re-arms the reader for another
     * card.
     */
    public void onSwipeMTPFailure() {
        setEndResultToTransactionSession(TransactionStatus.TransactionFail);
        resetTransactionInitiation();
    }

    /**
     * The swipe was declined: records TransactionDecline and re-arms the reader.
     */
    public void onSwipeDecline() {
        setEndResultToTransactionSession(TransactionStatus.TransactionDecline);
        resetTransactionInitiation();
    }

    /**
     * The state is assigned directly, so no Idle event is sent and the session keeps its invoice
     * while a new card is awaited.
     */
    private void resetTransactionInitiation() {
        listenForCardData(true);
        mTransactionSession.setTransactionAttemptNotified(false);
        mState = TransactionManagerState.NeedPaymentType;
        registerForTransactionInitiationEvents();
    }

    public void setEndResultToTransactionSession(TransactionStatus status) {
        mTransactionSession.setFinalTransactionResult(status);
    }

    public void setPayResponseToTransactionSession(PaymentResponse response) {
        mTransactionSession.setPayResponse(response);
    }

    public void setCashCheckRefundResponseToTransactionSession(InvoiceStatus response) {
        mTransactionSession.setCashorCheckRefunResponseStatus(response);
    }

    public void setResponseToTransactionSession(PaymentResponse response) {
        mTransactionSession.setTransactionResponse(response);
    }

    public void setBitmapToTransactionSession(Bitmap bitmap) {
        mTransactionSession.setBitmap(bitmap);
    }

    public void setCardDataToTransactionSession(SecureCreditCard card) {
        mTransactionSession.setCreditCard(card);
    }

    public void setIsOfflinePinToTransactionSession(boolean isOfflinePin) {
        mTransactionSession.setIsOfflinePin(isOfflinePin);
    }

    /**
     * Clears only the contact-fallback flag; the wrong-PIN flags stay as they are.
     */
    public void clearErrorValueInTransactionSession() {
        mTransactionSession.setFallbackToAContactTransaction(false);
    }

    public void setPinRequiredForContactlessToTransactionSession(boolean pinRequired) {
        mTransactionSession.setWaitingForContactlessPIN(pinRequired);
    }

    /**
     * The first error is mapped through the error mapper; no errors gives ServerError with
     * "unknown error".
     */
    private PPError<PaymentErrors> getPaymentError(List<ServiceError> errors) {
        PPError<PaymentErrors> paymentError;
        if (null != errors && errors.size() > 0) {
            ServiceError error = errors.get(0);
            paymentError = paymentErrorFromServiceError(error);
        }
        else {
            paymentError = new PPError<PaymentErrors>(PaymentErrors.ServerError, "unknown error");
        }
        return paymentError;
    }

    /**
     * Delivers capture or void success on the main thread and ends the session; inside this class
     * the field shadows the outer mHandler.
     */
    private class SuccessfulPaymentProcessMessage implements Runnable {
        private TransactionRecord mTransactionRecord;
        private DefaultResponseHandler<PaymentResponse, PPError<PaymentErrors>> mHandler;

        public SuccessfulPaymentProcessMessage(TransactionRecord record, DefaultResponseHandler<PaymentResponse, PPError<PaymentErrors>> handler) {
            mTransactionRecord = record;
            mHandler = handler;
        }

        @Override
        public void run() {
            Logging.d(LOG_TAG, "SuccessfulPaymentProcessMessage : trxn id : " + mTransactionRecord.getTransactionId());
            PaymentResponse paymentResponse = new PaymentResponseImpl(mTransactionRecord);
            mHandler.onSuccess(paymentResponse);
            markPaymentSessionEnded();
        }
    }

    /**
     * Ends the session and reports the error with its code and detailed message.
     */
    private class FailedPaymentProcessMessage implements Runnable {
        private PPError<PaymentErrors> mError;
        private DefaultResponseHandler<PaymentResponse, PPError<PaymentErrors>> mHandler;

        public FailedPaymentProcessMessage(PPError<PaymentErrors> error, DefaultResponseHandler<PaymentResponse, PPError<PaymentErrors>> handler) {
            mError = error;
            mHandler = handler;
        }

        @Override
        public void run() {
            Logging.e(LOG_TAG, "FailedPaymentProcessMessage : error : " + mError.getDetailedMessage());

            uiThreadOnlyEndPayment(mHandler, mError.getErrorCode(), mError.getDetailedMessage());

        }
    }

    /**
     * Only contactless chip or contactless MSD card data is checked. BigDecimal.equals also
     * compares scale, so 10.0 and 10.00 count as different. Any other card, or no card, passes.
     */
    private boolean validateAmountForContactLessTransaction() {
        SecureCreditCard cardData = mTransactionSession.getCreditCard();
        if (null != cardData && (SecureCreditCard.DataSourceType.MIURA_CONTACTLESS_CHIP.equals(cardData.getDataSourceType()) || SecureCreditCard.DataSourceType.MIURA_CONTACTLESS_MSD.equals(cardData.getDataSourceType()))) {
            BigDecimal amount = mTransactionSession.getAmount();
            BigDecimal currentAmount = mTransactionSession.getInvoice().getGrandTotal();
            return currentAmount.equals(amount);
        }
        return true;
    }

    /**
     * Handles reader events before authorization: card insert, battery, card read and contactless
     * events, and it reports the chosen payment option to the controller.
     */
    public class TransactionInitiationListener extends CardReaderEventListenerAdapter {

        /**
         * Set by a card insert and consumed by the next battery reply, so battery events not
         * caused by an insert are ignored.
         */
        private boolean mQueryBattery = false;

        @Override
        public void onCardInserted() {
            Logging.logPaymentFlowStepInfo(SDKCore.getLoggingGUID(), mTransactionSession.getInvoice(), "got card inserted event from terminal");
            mQueryBattery = true; // Reset it every time a card insert event is raised;

            //queued up or waiting to auth. Time to stop anyway
            if (mTransactionSession.isReaderActivatedForContactLessTransaction()) {
                mCardReaderMgrImpl.stopTransaction();
            }
            mCardReaderMgrImpl.getBatteryLevel();
            if (null != mEMVUITransactionController) {
                mEMVUITransactionController.clearDialog();
            }
        }

        @Override
        public void onBatteryLevelReceived(int batteryLevel) {
            Logging.logPaymentFlowStepInfo(SDKCore.getLoggingGUID(), mTransactionSession.getInvoice(), "got battery level event from terminal. batteryLevel: " + batteryLevel);
            if (!mQueryBattery) { // We should process this event only if the event was raised through card insert request.
                return;
            }

            mQueryBattery = false; // Reset it to detect any fausly events.

            // Below 20 the payment stops: a low-battery dialog is shown, and a temporary listener
            // waits for the card to be removed, then restores a fresh initiation listener.
            if (20 > batteryLevel) {
                Logging.logPaymentFlowStepInfo(SDKCore.getLoggingGUID(), mTransactionSession.getInvoice(), "Battery level is less than the threshold value. Hence not proceeding with transaction");
                mEMVUITransactionController.showLowBatteryAlertDialog();
                mCardReaderEventSession.setListener(new CardReaderEventListenerAdapter() {
                    @Override
                    public void onCardRemoved() {
                        if (null != mEMVUITransactionController) {
                            mEMVUITransactionController.clearDialog();
                        }
                        registerForTransactionInitiationEvents();
                    }
                });
            }
            else { // We got a good battery life. Proceed to next step of the payment process.
                Logging.logPaymentFlowStepInfo(SDKCore.getLoggingGUID(), mTransactionSession.getInvoice(), "Battery level looks good. Going further with notifying the user about payment option selected");
                notifyUserPaymentOptionSelected(PaymentOption.EMV_Chip);
            }
        }

        @Override
        public void onBatteryCharging() {
            if (!mQueryBattery) { // We should process this event only if the event was raised through card insert request.
                return;
            }
            mQueryBattery = false; // Reset it to detect any faulty events.

            Logging.logPaymentFlowStepInfo(SDKCore.getLoggingGUID(), mTransactionSession.getInvoice(), "got battery charging event from terminal. Proceeding further with notifying the user about payment option selected");
            notifyUserPaymentOptionSelected(PaymentOption.EMV_Chip);
        }

        @Override
        public void onBrokenChipCard(boolean allowFallbackSwipe) {
            Logging.logPaymentFlowStepInfo(SDKCore.getLoggingGUID(), mTransactionSession.getInvoice(), "got broken chip event from terminal.");
            if (null != mEMVUITransactionController) {
                mEMVUITransactionController.showBrokenChipDialog(allowFallbackSwipe);
            }
        }

        @Override
        public void onNotAllowedSwipe() {
            Logging.logPaymentFlowStepInfo(SDKCore.getLoggingGUID(), mTransactionSession.getInvoice(), "got swipe not allowed event from terminal.");
            if (null != mEMVUITransactionController) {
                mEMVUITransactionController.showSwipeNotAllowedDialog();
            }
        }

        @Override
        public void onTerminalHardwareError() {
            Logging.logPaymentFlowStepInfo(SDKCore.getLoggingGUID(), mTransactionSession.getInvoice(), "got terminal hardware error event from terminal.");
            if (null != mEMVUITransactionController) {
                mEMVUITransactionController.showTerminalHardwareErrorDialog();
            }
        }

        @Override
        public void onCardInsertRequested() {
            Logging.logPaymentFlowStepInfo(SDKCore.getLoggingGUID(), mTransactionSession.getInvoice(), "got card insert request event from terminal.");
            if (null != mEMVUITransactionController) {
                mEMVUITransactionController.showContactlessRetryDialog(false, true);
            }
        }

        @Override
        public void onCardInsertOrSwipeRequested() {
            Logging.logPaymentFlowStepInfo(SDKCore.getLoggingGUID(), mTransactionSession.getInvoice(), "got card insert or swipe request event from terminal.");
            if (null != mEMVUITransactionController) {
                mEMVUITransactionController.showContactlessRetryDialog(true, false);
            }
        }

        @Override
        public void onPinRequired() {
            Logging.logPaymentFlowStepInfo(SDKCore.getLoggingGUID(), mTransactionSession.getInvoice(), "got PIN required event from terminal. Notifying the user about payment option selected as contactless");
            notifyUserPaymentOptionSelected(PaymentOption.EMV_Contactless);
            setPinRequiredForContactlessToTransactionSession(true);
        }

        @Override
        public void onSuccessfulCardRead(SecureCreditCard paymentCard) {
            Logging.logPaymentFlowStepInfo(SDKCore.getLoggingGUID(), mTransactionSession.getInvoice(), "got successful card read event from terminal.");
            synchronized (mStateLock) {
                mTransactionSession.setCreditCard(paymentCard);
                setState(TransactionManagerState.PaymentTypeAvailable);
                emitPaymentEvent(PaymentEventType.CardDataReceived);
            }

            if (null != mEMVUITransactionController) {
                mEMVUITransactionController.clearDialog();
            }

            final PaymentOption paymentOption;

            final SecureCreditCard.DataSourceType dataSourceType = paymentCard.getDataSourceType();

            if (dataSourceType.equals(SecureCreditCard.DataSourceType.SYVIVIA)
                    || (dataSourceType.equals(SecureCreditCard.DataSourceType.ROAM))
                    || (dataSourceType.equals(SecureCreditCard.DataSourceType.MIURA_SWIPE))) {
                paymentOption = PaymentOption.Magstripe;
            }
            else if (dataSourceType.equals(SecureCreditCard.DataSourceType.MIURA_CONTACTLESS_MSD)) {
                paymentOption = PaymentOption.Magstripe_Contactless;
            }
            else if (dataSourceType.equals(SecureCreditCard.DataSourceType.MIURA_CONTACTLESS_CHIP)) {
                paymentOption = PaymentOption.EMV_Contactless;
            }
            else if (dataSourceType.equals(SecureCreditCard.DataSourceType.MIURA_CHIP)) {
                paymentOption = PaymentOption.EMV_Chip;
            }
            else if (dataSourceType.equals(SecureCreditCard.DataSourceType.MIURA_FB_SWIPE)) {
                paymentOption = PaymentOption.EMV_Fallback;
            }
            else { // Default card payment option
                paymentOption = PaymentOption.Magstripe;
            }

            // A plain or fallback swipe on the EMV reader while contactless is armed stops the
            // contactless transaction.
            if ((dataSourceType.equals(SecureCreditCard.DataSourceType.MIURA_SWIPE) || (dataSourceType.equals(SecureCreditCard.DataSourceType.MIURA_FB_SWIPE))) && (mTransactionSession.isReaderActivatedForContactLessTransaction())) {
                mCardReaderMgrImpl.stopTransaction();
            }
            notifyUserPaymentOptionSelected(paymentOption);
        }

        @Override
        public void onCardRemoved() {
            Logging.logPaymentFlowStepInfo(SDKCore.getLoggingGUID(), mTransactionSession.getInvoice(), "got card removed event from terminal.");
            if (null != mEMVUITransactionController) {
                mEMVUITransactionController.clearDialog();
            }
        }

        @Override
        public void onUnSuccessfulCardRead(PPError<CardErrors> reason) {
            Logging.logPaymentFlowStepInfo(SDKCore.getLoggingGUID(), mTransactionSession.getInvoice(), "got unsuccessful card read event from terminal.");
        }

        @Override
        public void onContactlessListenerTimeout() {
            Logging.logPaymentFlowStepInfo(SDKCore.getLoggingGUID(), mTransactionSession.getInvoice(), "got contactless listener timeout event from terminal.");
            handleContactlessListenerTimeout();
        }

        @Override
        public void onCancelRequest(boolean cardRemoved) {
            Logging.logPaymentFlowStepInfo(SDKCore.getLoggingGUID(), mTransactionSession.getInvoice(), "got cancel transaction event from terminal.");
            mCardReaderMgrImpl.stopTransaction();

            if (null != mTransactionSession && null != mTransactionSession.getTransactionController()) {
                mTransactionSession.getTransactionController().onReadyToCancelTransaction(TransactionController.CancelTransactionReason.USER_CANCELLED_THROUGH_READER);
            }

            if (null != mEMVUITransactionController) {
                BigDecimal amount = BigDecimal.ZERO;

                if (null != mTransactionSession) {
                    amount = mTransactionSession.getAmount();
                }
                updateAmountOnReader(amount);
            }
        }

        @Override
        public void onDeclineRequest(String emvData) {
            Logging.logPaymentFlowStepInfo(SDKCore.getLoggingGUID(), mTransactionSession.getInvoice(), "got offline decline transaction event for contactless transaction from terminal. Falling back to card insert transaction");
            mCardReaderMgrImpl.stopTransaction();
            if (null != mEMVUITransactionController) {
                mEMVUITransactionController.showFallbackCardInsertDialog();
            }
        }
    }

    /**
     * Shows the timeout on the reader, clears the armed flag so arming can happen again, and asks
     * the controller how to go on. RETRY_WITH_CONTACTLESS reruns activateReaderForPayment,
     * RETRY_WITHOUT_CONTACTLESS shows the insert-only dialog, and every other option is treated as
     * a cancel. Requires an EMV UI controller and a session controller.
     */
    public void handleContactlessListenerTimeout() {
        Logging.v(LOG_TAG, "handleContactlessListenerTimeout");

        mEMVUITransactionController.getDialogManager().showContactlessTimeoutMessageOnReader();
        mTransactionSession.setReaderActivatedForContactLessTransaction(false);

        mTransactionSession.getTransactionController().onContactlessReaderTimeout(mEMVUITransactionController.getTransactionFlow().getActivity(),
                new ContactlessReaderTimeoutOptionsHandler() {

                    @Override
                    public void onTimeout(ContactlessReaderTimeoutOptions option) {
                        Logging.v(LOG_TAG, "handleContactlessListenerTimeout onTimeout option: " + option);

                        switch (option) {
                            case RETRY_WITH_CONTACTLESS:
                                activateReaderForPayment();
                                break;

                            case RETRY_WITHOUT_CONTACTLESS:
                                mEMVUITransactionController.showInsertCardDialogOnlyOnReader();
                                break;

                            default:
                                mCardReaderEvent = CardReaderEvents.RequestToCancel;
                                emitVoidPaymentEvent();
                                break;
                        }
                    }
                });

    }

    /**
     * Refund sessions give Refund; every other session gives Sale.
     */
    public InitiateTransactionEnum getCurrentTransactionEnum() {
        return mTransactionSession.isRefund() ? InitiateTransactionEnum.Refund : InitiateTransactionEnum.Sale;
    }

    /**
     * Terminal approve and decline do not lead to a finalize for contactless MSD payments.
     */
    private boolean shouldSkipFinalizeTransaction() {
        return mTransactionSession.isContactLessMSDTransaction();
    }

    /**
     * Handles reader events after authorization has started: an approve prepares the finalize, and
     * a decline or cancel leads into the void path.
     */
    public class TransactionProgressListener extends CardReaderEventListenerAdapter {

        @Override
        public void onApproveRequest(String emvData) {
            Logging.logPaymentFlowStepInfo(SDKCore.getLoggingGUID(), mTransactionSession.getInvoice(), "got the approve request from terminal");
            if (shouldSkipFinalizeTransaction()) {
                return;
            }

            setEMVDataForFinalizeToTransactionSession(emvData);
            setPreFinalizeStateForEmv();
        }

        @Override
        public void onDeclineRequest(String emvData) {
            Logging.logPaymentFlowStepInfo(SDKCore.getLoggingGUID(), mTransactionSession.getInvoice(), "got the decline request from terminal");
            mCardReaderEvent = CardReaderEvents.RequestToDecline;
            if (shouldSkipFinalizeTransaction()) {
                emitVoidPaymentEvent();
                return;
            }

            setEMVDataForFinalizeToTransactionSession(emvData);
            voidFinalizePayment();
        }

        @Override
        public void onCancelRequest(boolean cardRemoved) {
            Logging.logPaymentFlowStepInfo(SDKCore.getLoggingGUID(), mTransactionSession.getInvoice(), "got the cancel request from terminal");
            mCardReaderEvent = CardReaderEvents.RequestToCancel;
            voidFinalizePayment();
        }

        @Override
        public void onCardRemoved() {
            Logging.logPaymentFlowStepInfo(SDKCore.getLoggingGUID(), mTransactionSession.getInvoice(), "got card removed event from terminal");
        }
    }
}
