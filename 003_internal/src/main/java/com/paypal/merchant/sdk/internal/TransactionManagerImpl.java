/*
 * Runs one payment at a time for a merchant app. beginPayment creates an invoice and moves the
 * state to AUTHORIZING_WITH_PERIPHERAL. A finalizePayment overload checks the cart and moves to
 * PROCESSING_PAYMENT. processPaymentWithBackend then updates the invoice through InvoiceService,
 * and from that callback charges a copied card or checked-in client through PaymentService.
 * Results and state events are posted to mHandler, and each end path resets the state to
 * NOT_DOING_PAYMENT and clears the payment data. Card reads arrive from the peripherals manager
 * through the PeripheralsListener callbacks. The class also encodes signatures, issues refunds and
 * turns transaction records into Base64 strings and back.
 */
package com.paypal.merchant.sdk.internal;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.util.Base64;

import com.paypal.merchant.sdk.PeripheralsListener;
import com.paypal.merchant.sdk.TransactionListener;
import com.paypal.merchant.sdk.TransactionManager;
import com.paypal.merchant.sdk.domain.CheckedInClient;
import com.paypal.merchant.sdk.domain.DefaultResponseHandler;
import com.paypal.merchant.sdk.domain.PPError;
import com.paypal.merchant.sdk.domain.PaymentMethod;
import com.paypal.merchant.sdk.domain.SecureCreditCard;
import com.paypal.merchant.sdk.domain.TransactionExtras;
import com.paypal.merchant.sdk.domain.TransactionRecord;
import com.paypal.merchant.sdk.domain.shopping.CartItem;
import com.paypal.merchant.sdk.domain.shopping.ShoppingCart;
import com.paypal.merchant.sdk.internal.domain.InvoiceStatus;
import com.paypal.merchant.sdk.internal.exception.ServiceError;
import com.paypal.merchant.sdk.internal.service.InvoiceService;
import com.paypal.merchant.sdk.internal.service.InvoiceServiceImpl;
import com.paypal.merchant.sdk.internal.service.PaymentService;
import com.paypal.merchant.sdk.internal.service.PaymentServiceImpl;
import com.paypal.merchant.sdk.internal.service.ServiceCallback;
import com.paypal.merchant.sdk.internal.service.impl.AbstractResponse;
import com.paypal.merchant.sdk.internal.util.Logging;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import junit.framework.Assert;

/**
 * 
 * This class does the heavy lifting for TransactionManager.
 * Completion handlers and payment events are delivered through mHandler,
 * so they run on the thread that created this manager.
 * Access to the payment state is guarded by synchronizing on mStateLock.
 * 
 *
 */
public class TransactionManagerImpl implements TransactionManager, PeripheralsListener  {
	
	private static final String LOG_TAG = "TransactionManagerImpl";
	/**
	 * 30000 ms is 30 seconds, the delay startCardWaitTimer gives a CardWaitTask before it ends the
	 * payment.
	 */
	static final long CARD_WAIT_TIMEOUT_MS = 30000;
	/**
	 * Created lazily by getInstance and then reused for the life of the process.
	 */
	private static TransactionManagerImpl sTransactionManager;
	/**
	 * Cycles from NOT_DOING_PAYMENT to AUTHORIZING_WITH_PERIPHERAL (beginPayment), then
	 * PROCESSING_PAYMENT (finalizePayment), then back to NOT_DOING_PAYMENT on success, failure or
	 * cancel.
	 */
	private enum PaymentManagerState {  NOT_DOING_PAYMENT, AUTHORIZING_WITH_PERIPHERAL, PROCESSING_PAYMENT };
	private CheckedInClient mCheckedInClient;
	/**
	 * Not locked; PaymentEventMessage iterates over a copy, so a listener may register or
	 * unregister during onPaymentEvent.
	 */
	private ArrayList<TransactionListener> mPaymentObservers = new ArrayList<TransactionListener>();
	private PaymentManagerState mState = PaymentManagerState.NOT_DOING_PAYMENT;
	/**
	 * Guards mState, mCurrentPaymentInvoice, mCardData, mSignature, mCheckedInClient and
	 * mIgnoreHardwareReaders.
	 */
	private final Object mStateLock = new Object();
	/**
	 * Null while idle; clearPaymentData nulls it, which makes invoiceMatchesWorkingInvoice reject
	 * late backend callbacks.
	 */
	private Invoice mCurrentPaymentInvoice = null;
	/**
	 * Set by each finalizePayment overload and read when a success or failure message is built.
	 */
	private DefaultResponseHandler<TransactionManager.PaymentResponse, PPError<PaymentErrors>> mResponseHandler;
	private TransactionManager.PaymentType mPaymentType;
	/**
	 * Filled by onCardReadSuccess or by finalizePayment(SecureCreditCard); cleared by every
	 * beginPayment.
	 */
	private SecureCreditCard mCardData = null;
	/**
	 * Base64 JPEG from encodeBitmap, sent with the next takePayment request.
	 */
	private String mSignature;
	private Timer cardWaitTimer = null;
	/**
	 * When true, this manager is unregistered from the peripherals manager, and setState stops
	 * telling it about authorization waits.
	 */
	private boolean mIgnoreHardwareReaders = false;
	
	
	private TransactionManagerImpl() {
		// Registering here means card reads can arrive through onCardReadSuccess as soon as
		// getInstance returns.
		registerWithPeripheralManager();
	}
	
	private void registerWithPeripheralManager() {
		PeripheralsManagerImpl.getInstance().registerPeripheralsListener(this);		
	}
	
	private void unregisterWithPeripheralManager() {
		PeripheralsManagerImpl.getInstance().unregisterPeripheralsListener(this);
	}
	
	/**
	 * Holds mStateLock so the new state and the peripheral wait flag change together; callers that
	 * already hold the lock re-enter it safely.
	 */
	private void setState(PaymentManagerState newState) {
		synchronized (mStateLock) {
			mState = newState; 
			
			// Tell the peripherals manager whether a payment is waiting
			// for a card to be read.
			if (mIgnoreHardwareReaders == false) {
				// The cast gives access to waitForAuthorization and cancelWaitForAuthorization on
				// the implementation class.
				PeripheralsManagerImpl periphMgr = (PeripheralsManagerImpl)PeripheralsManagerImpl.getInstance(); 
				if (newState == PaymentManagerState.AUTHORIZING_WITH_PERIPHERAL) {
					periphMgr.waitForAuthorization();
				}
				else {
					// Every state but AUTHORIZING_WITH_PERIPHERAL cancels the wait, so moving to
					// PROCESSING_PAYMENT also stops the peripheral waiting for a card.
					periphMgr.cancelWaitForAuthorization();
				}
			}

			if (newState == PaymentManagerState.NOT_DOING_PAYMENT) {
				// The Idle event is posted, so listeners receive it later on the handler's thread,
				// not inside this lock.
				emitPaymentEvent(TransactionListener.PaymentEventType.Idle);
			}

		}
	}

	public boolean isProcessingAPayment() {
		synchronized (mStateLock) {
			return mState == PaymentManagerState.PROCESSING_PAYMENT;
		}
	}
	
	public boolean hasActiveTransaction() {
		synchronized (mStateLock) {
			return mState != PaymentManagerState.NOT_DOING_PAYMENT;
		}
	}

	/**
	 * Synchronized so that concurrent first calls build only one instance; the thread of the first
	 * call also owns mHandler.
	 */
	public static synchronized TransactionManager getInstance() {
		if (null == sTransactionManager) {
			sTransactionManager = new TransactionManagerImpl();
		}

		return sTransactionManager;
	}
	
	/*
	 * Are any reader present that are ready to get user data.
	 */
	private boolean isReaderAvailable() {
		// Any non-null result from availableReaders counts as a reader being present.
		return PeripheralsManagerImpl.getInstance().availableReaders() != null;
	}
	
	
	/**
	 * Returns a copy, so edits by the caller do not reach the invoice until they are passed back
	 * through setShoppingCart.
	 */
	public ShoppingCart getShoppingCart() {
		synchronized (mStateLock) {
		  if (mCurrentPaymentInvoice == null)
		    return null;
		  ShoppingCart cart = mCurrentPaymentInvoice.getShoppingCart();
		  return cart.getCopy();
		}		
	}

	/**
	 * Silently ignored when no payment has begun or one is already processing; otherwise stores a
	 * copy of the cart.
	 */
	@Override
	public void setShoppingCart(ShoppingCart cart) {
		synchronized (mStateLock) {
			//FIXME: should this throw instead?
			if (mCurrentPaymentInvoice == null)
			  return;
			if (mState == PaymentManagerState.PROCESSING_PAYMENT) 
			  return;
			mCurrentPaymentInvoice.setShoppingCart(cart.getCopy());
		}
	}
	
	/**
	 * Ignored in the same two cases as setShoppingCart; here the extras object is passed on as
	 * given.
	 */
	@Override
	public void setTransactionExtras(TransactionExtras extraDetails) {
		synchronized (mStateLock) {
			//FIXME: should this throw instead?
			if (mCurrentPaymentInvoice == null)
				return;
			if (mState == PaymentManagerState.PROCESSING_PAYMENT)
				return;
			mCurrentPaymentInvoice.setTransactionExtras(extraDetails);
		}
	}
	
	@Override
	public TransactionExtras getTransactionExtras() {
		synchronized (mStateLock) {
			if (mCurrentPaymentInvoice == null)
				return null;
			return mCurrentPaymentInvoice.getTransactionExtras();
		}
	}
	
	/**
	 * Drops any earlier payment data first, so a card read or signature from before this call is
	 * lost. setState runs outside the synchronized block because it takes the lock itself.
	 */
	public ShoppingCart beginPayment(BigDecimal amount) {
		synchronized (mStateLock) {
			clearPaymentData();
			mCurrentPaymentInvoice = InvoiceFactory.getInstance().createNewInvoice("noreply@merchant.example",amount);
		}
		
		setState(PaymentManagerState.AUTHORIZING_WITH_PERIPHERAL);
		emitPaymentEvent(TransactionListener.PaymentEventType.GettingAuthorization);
		
		return getShoppingCart();
	}
	
	/**
	 * Unlike the amount overload, this returns the invoice's own cart after emptying it, so items
	 * added to the returned cart go straight onto the invoice.
	 */
	@Override
	public ShoppingCart beginPayment() {
		synchronized (mStateLock) {
			clearPaymentData();
			mCurrentPaymentInvoice = InvoiceFactory.getInstance().createNewInvoice("null",BigDecimal.ZERO);
		}
		
		setState(PaymentManagerState.AUTHORIZING_WITH_PERIPHERAL);
		emitPaymentEvent(TransactionListener.PaymentEventType.GettingAuthorization);
		
		ShoppingCart cart = mCurrentPaymentInvoice.getShoppingCart();
		cart.clearAllItems();
		return cart;
	}
	
	/**
	 * Runs on the Timer's thread and ends the payment with TimeoutWaitingForSwipe.
	 */
	class CardWaitTask extends TimerTask {

		@Override
		public void run() {
			cardWaitTimedOut();						
		}
		
	}
	  
	/**
	 * Ends the payment on the caller's thread. The state is reset before onError runs, so the
	 * handler sees an idle manager and may call beginPayment again.
	 */
	private void uiThreadOnlyEndPayment(DefaultResponseHandler<TransactionManager.PaymentResponse, PPError<PaymentErrors>> response, PaymentErrors errorCode) {
		setState(PaymentManagerState.NOT_DOING_PAYMENT);
		clearPaymentData();
		response.onError(new PPError<PaymentErrors>(errorCode));
	}
	
	private void uiThreadOnlyEndPayment(DefaultResponseHandler<TransactionManager.PaymentResponse, PPError<PaymentErrors>> response, PaymentErrors errorCode, String description) {
		setState(PaymentManagerState.NOT_DOING_PAYMENT);
		clearPaymentData();
		response.onError(new PPError<PaymentErrors>(errorCode, description));
	}

	
	@Override
	public boolean hasCardData() {
		synchronized (mStateLock) {
			return mCardData != null;
		}
	}
	

	/**
	 * Called from finalizePayment while mStateLock is held; it returns true after ending the
	 * payment and calling onError. The checks run in order: state, empty cart, then one
	 * zero-priced item. compareTo treats 0.00 and 0 alike, so a single item priced 0.00 is
	 * rejected, while two zero-priced items pass.
	 */
	public boolean endTakePaymentEarlyIfStateIsIncorrect(DefaultResponseHandler<TransactionManager.PaymentResponse, PPError<PaymentErrors>> response) {
		//
		// Check for problematic payment state
		//
		if (mState != PaymentManagerState.AUTHORIZING_WITH_PERIPHERAL) {
			uiThreadOnlyEndPayment(response, PaymentErrors.BadConfiguration);
			return true;
		}
		
		ShoppingCart cart = mCurrentPaymentInvoice.getShoppingCart();
		if (cart == null || cart.getCartItems().size() <= 0)
		{
			uiThreadOnlyEndPayment(response, PaymentErrors.EmptyShoppingCart);
			return true;						
		}
			
		// If we have only one line item and it's a zero amount, that's not acceptable.
		if (cart.getCartItems().size() == 1) {
			CartItem item = cart.getCartItems().get(0);
			if (item.getPrice().compareTo(BigDecimal.ZERO) == 0) {
				uiThreadOnlyEndPayment(response, PaymentErrors.EmptyShoppingCart, "There's only one item and it has zero value.  Can't process payment.");
				return true;				
			}
		}

		if (mCurrentPaymentInvoice == null) {			
			uiThreadOnlyEndPayment(response, PaymentErrors.BadConfiguration, "Did you call beginPayment?");
			return true;
		}
		
		return false;
	}

	
	/**	 
	 * finalize the payment.  This is the generic method that depends on 
	 * hardware having read the card.  If no card data is present yet,
	 * the payment ends with NoCardDataPresent.
	 * 
	 * @param paymentType the kind of payment to take
	 * @param response receives the result of the payment
	 */

	public void finalizePayment(PaymentType paymentType, DefaultResponseHandler<TransactionManager.PaymentResponse, PPError<PaymentErrors>>  response) {
		
		// The handler and type are recorded before validation so that the end paths can report
		// through them.
		synchronized(mStateLock) {
			mResponseHandler = response;
			mPaymentType = paymentType;
			mCheckedInClient = null;

			// A CardReader payment cannot run while hardware readers are ignored, so it fails with
			// BadConfiguration.
			if (mIgnoreHardwareReaders) {
				if (paymentType == PaymentType.CardReader) {
					uiThreadOnlyEndPayment(response, PaymentErrors.BadConfiguration);
       		    	return;
				}
			}
					
			if (endTakePaymentEarlyIfStateIsIncorrect(response)) {
				return;
			}

			// Only CardReader payments go on from here; the card must already have arrived through
			// onCardReadSuccess, because this method does not wait for one.
			if (mPaymentType == PaymentType.CardReader) {
				if (!isReaderAvailable()) {
					uiThreadOnlyEndPayment(response, PaymentErrors.NoDeviceForCardPresentPayment);
				} else {
					// So do we already have some card data?
					if (mCardData == null) {
						uiThreadOnlyEndPayment(response, PaymentErrors.NoCardDataPresent);
						return;
					}
					else {
						// Starts the backend requests while mStateLock is still held; the service
						// calls report back through callbacks.
						moveStateToProcessingPayment();
					}
					
					
				}	
			}
			else {
				// Any other payment type ends at once with NotYetImplemented.
				uiThreadOnlyEndPayment(response, PaymentErrors.NotYetImplemented);
				return;
			}
		}
	}
	
	/*
	 * Wait for a reader to give us card data.
	 */
	private void startCardWaitTimer() {
		// Each call creates a new Timer, with its own thread, that fires one CardWaitTask after
		// CARD_WAIT_TIMEOUT_MS.
		cardWaitTimer = new Timer();
		cardWaitTimer.schedule(new CardWaitTask(), CARD_WAIT_TIMEOUT_MS);	
	}
	
	/**
	 * Synchronized on the instance, not on mStateLock. cancel stops the timer thread, purge drops
	 * the cancelled tasks, and nulling the field turns a second call into a no-op.
	 */
	private synchronized void cancelCardWaitTimer() {
		if (cardWaitTimer != null) {
			cardWaitTimer.cancel();
			cardWaitTimer.purge();		
			cardWaitTimer = null;
		}
	}

	/*
	 * This is called from the timer thread.
	 */
	private void cardWaitTimedOut() {		
		// Reached from the timer thread; asyncEndPaymentAttempt posts the error so the handler
		// gets it on mHandler's thread.
		asyncEndPaymentAttempt(PaymentErrors.TimeoutWaitingForSwipe);
	}
	
	private void moveStateToProcessingPayment() {
		// Because the state is already PROCESSING_PAYMENT, processPaymentWithBackend skips its own
		// state change and does not send the event twice.
		setState(PaymentManagerState.PROCESSING_PAYMENT);
		emitPaymentEvent(TransactionListener.PaymentEventType.ProcessingPayment);
		processPaymentWithBackend();
	}
	

	@Override
	public void finalizePayment(SecureCreditCard cardData, DefaultResponseHandler<PaymentResponse, PPError<PaymentErrors>> response) {
		synchronized(mStateLock) {

			mResponseHandler = response;
			// The card is stored before validation; if validation fails, uiThreadOnlyEndPayment
			// clears it again.
			mPaymentType = PaymentType.UnencryptedCreditCard;
			mCardData = cardData;
			mCheckedInClient = null;

			if (endTakePaymentEarlyIfStateIsIncorrect(response)) {
				return;
			}
			mCurrentPaymentInvoice.setPaymentMethod(PaymentMethod.CREDITCARD);			
			moveStateToProcessingPayment();
		}
	}

	@Override
	public void finalizePayment(CheckedInClient checkedInClient, DefaultResponseHandler<PaymentResponse, PPError<PaymentErrors>> response) {
		synchronized(mStateLock) {
			mResponseHandler = response;
			mPaymentType = PaymentType.CheckedInPayment;
			mCheckedInClient = checkedInClient;
			// The card data is cleared because doMerchantTakePayment prefers a card over a
			// checked-in client when both are set.
			mCardData = null;

			if (endTakePaymentEarlyIfStateIsIncorrect(response)) {
				return;
			}
			mCurrentPaymentInvoice.setPaymentMethod(PaymentMethod.CHECKIN);			
			moveStateToProcessingPayment();
		}
	}

	/**
	 * Leaves mState and mPaymentType alone; callers pair it with setState(NOT_DOING_PAYMENT).
	 */
	private void clearPaymentData() {
		mCurrentPaymentInvoice = null;
		mResponseHandler = null;
		mCardData = null;
		mSignature = null;
		mCheckedInClient = null;
	}
	
	/**
	 * Handler() binds to the Looper of the thread that builds this instance, so that thread must
	 * have one, and every posted message runs there.
	 */
	final Handler mHandler = new Handler();
	
	/**
	 * Keeps its own reference to the handler, because asyncEndPaymentAttempt clears
	 * mResponseHandler right after posting this message.
	 */
	private class FailedPaymentMessage implements Runnable {
		PPError<PaymentErrors> mPaymentError;
		DefaultResponseHandler<TransactionManager.PaymentResponse, PPError<PaymentErrors>> localPaymentCompletionHandler;
		public void run() {
			if (localPaymentCompletionHandler != null)
			  localPaymentCompletionHandler.onError(mPaymentError);
		}
		
		/**
		 * A null responseClosure is allowed; run then does nothing.
		 */
		public FailedPaymentMessage(PPError<PaymentErrors> theError, DefaultResponseHandler<PaymentResponse, PPError<PaymentErrors>> responseClosure) {
			mPaymentError = theError;			
			localPaymentCompletionHandler = responseClosure;
		}
	}
	
	/**
	 * Delivers success on mHandler's thread. onSuccess runs before the state is reset, so during
	 * that callback hasActiveTransaction still returns true.
	 */
	private class SuccessfulPaymentMessage implements Runnable {
		private TransactionRecord mTransactionRecord;
		private DefaultResponseHandler<TransactionManager.PaymentResponse, PPError<PaymentErrors>> localPaymentCompletionHandler;

		@Override
		public void run() 
		{ 
			PaymentResponse paymentResponse = new PaymentResponseImpl(mTransactionRecord);
			if (localPaymentCompletionHandler != null)
			  localPaymentCompletionHandler.onSuccess(paymentResponse);
			setState(PaymentManagerState.NOT_DOING_PAYMENT);
			clearPaymentData();
		}
		
		public SuccessfulPaymentMessage(TransactionRecord record) {
			mTransactionRecord = record;
			// Captures the handler when the message is built, on the service callback thread,
			// before any later clear can null it.
			localPaymentCompletionHandler = mResponseHandler;
		}
		
	}

	/**
	 * Posts first and resets after, so the captured handler survives clearPaymentData, and the
	 * state is already idle by the time onError runs.
	 */
	private void asyncEndPaymentAttempt(PPError<PaymentErrors> error) {
		FailedPaymentMessage message = new FailedPaymentMessage(error, mResponseHandler);		
		mHandler.post(message);		
		setState(PaymentManagerState.NOT_DOING_PAYMENT);
		clearPaymentData();
	}
	
	private void asyncEndPaymentAttempt(PaymentErrors error) {
		asyncEndPaymentAttempt(new PPError<PaymentErrors>(error));
	}

	
	/*
	 * Its important that this be an async call.  It's called from a service completion handler method.
	 * so if we invoke .onSuccess() etc. directly it'll be on the background thread.  We want the foreground thread
	 */
	private void onPaymentCompleteSuccess( TransactionRecord record) {		
		// Posting moves the success callback off the service thread onto mHandler's thread.
		SuccessfulPaymentMessage message = new SuccessfulPaymentMessage(record);
		mHandler.post(message);		
	}
	
	@Override
	public void provideSignature(Bitmap bm) {
		synchronized(mStateLock) {
			mSignature = encodeBitmap(bm);
		}
	}
	
	@Override
	public void provideSignature(Bitmap bm, long invoiceId) {
		synchronized(mStateLock) {
			mSignature = encodeBitmap(bm);
		}

	}
	
	/**
	 * Draws the bitmap onto a white ARGB_8888 canvas of the same size first, because JPEG has no
	 * alpha and transparent pixels would otherwise not come out white. Quality 100 is the highest
	 * JPEG setting, and Base64.DEFAULT adds line breaks to the output.
	 */
	private String encodeBitmap(Bitmap bitmap) {
		Paint bitmapPaint = new Paint(Paint.DITHER_FLAG);	
		Bitmap whiteBitmap = Bitmap.createBitmap( bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888 );
		Canvas returnCanvas = new Canvas( whiteBitmap );
		returnCanvas.drawColor( Color.WHITE );
		returnCanvas.drawBitmap( bitmap, 0, 0, bitmapPaint );
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		whiteBitmap.compress( Bitmap.CompressFormat.JPEG, 100, output );
		byte[] bytes = output.toByteArray();
		String encodedImage = Base64.encodeToString(bytes, Base64.DEFAULT);
		return encodedImage;
	}	
	
	/** internal- async
	 * 	 processes a payment for a valid payment collection 
	 * 
	 */
	private void processPaymentWithBackend() {

		// Callers that did not go through moveStateToProcessingPayment still get the state change
		// and the ProcessingPayment event.
		if (!isProcessingAPayment()) {
			setState(PaymentManagerState.PROCESSING_PAYMENT);
			emitPaymentEvent(TransactionListener.PaymentEventType.ProcessingPayment);
		}
		
		// The final local keeps the callbacks working on this invoice even if cancelPayment or a
		// new beginPayment replaces mCurrentPaymentInvoice meanwhile.
		final Invoice invoiceWithId = mCurrentPaymentInvoice;
		String id = invoiceWithId.getInvoiceID();
		Logging.d(LOG_TAG, "invoiceId: " + id);		
		
		// Each step on this process takes a completion handler.
		
		InvoiceService invoiceService = InvoiceServiceImpl.getInstance();
		// The payment is taken in two steps: the invoice is updated first, and only its callback
		// starts doMerchantTakePayment.
		invoiceService.updateInvoice(invoiceWithId, new ServiceCallback<InvoiceStatus>() {
			@Override
			public void invoke(InvoiceStatus response) {
				if( null == response ) {
					// getErrors belongs to the callback; the first error is turned into a public
					// one, with ServerError "unknown error" when there are none.
					List<ServiceError> errors = getErrors();
					PPError<PaymentErrors> paymentError = (errors != null && errors.size() > 0) ? paymentErrorFromServiceError(errors.get(0)) : new PPError<PaymentErrors>(PaymentErrors.ServerError, "unknown error");
					asyncEndPaymentAttempt(paymentError);
					invoiceWithId.markAsFailed();
				}
				else {
					// A returned invoice id is what counts as a successful update; the server
					// total is only logged.
					if (response.getInvoiceId() != null) {
						doMerchantTakePayment(invoiceWithId);
						// on update invoice success
						double serverTotal = response.getServiceComputedTotal();
						Logging.d("PPHSDK", "onUpdateInvoice: serverTotal: " + serverTotal
								+ "local total: " + invoiceWithId.getShoppingCart().getGrandTotal());
					}
					else
					{
						// on invoice update failure
						ServiceError error = getErrors().get(0);
						Logging.d("Invoice", "Invoice update failure!");
						PPError<PaymentErrors> paymentError = paymentErrorFromServiceError(error);
						asyncEndPaymentAttempt(paymentError);
						invoiceWithId.markAsFailed();
					}
				}						
			}													
		});
	}
	
	/*
	 * This is called from a service callback
	 * so we have to make sure there's no race condition between that and
	 * a cancelPayment(). 
	 */
	private boolean invoiceMatchesWorkingInvoice(Invoice invoiceWithId) {
		// Compares by invoice id under the lock; it is false after a cancel, a failure or a new
		// beginPayment.
		synchronized (mStateLock) {
			return mCurrentPaymentInvoice != null &&
					mCurrentPaymentInvoice.getInvoiceID().equals(invoiceWithId.getInvoiceID());
		}
		
	}
	
	private void doMerchantTakePayment(final Invoice invoiceWithId) {		
		PaymentService paymentService = PaymentServiceImpl.getInstance();

		SecureCreditCard cardDataCopy = null;
		CheckedInClient clientCopy = null;
		String signatureCopy = null;
		// Copies the card or client and the signature under the lock, so later clears do not
		// change a request already in flight; a card takes precedence over a client.
		synchronized(mStateLock) {
			if (mCardData != null) {
				cardDataCopy = mCardData.copy();
			}
			else if (mCheckedInClient != null) {
				clientCopy = mCheckedInClient.copy();	
			}
			signatureCopy = mSignature;
		}
		
		// Checked after the copy, so a payment cancelled in between sends no request.
		if (! invoiceMatchesWorkingInvoice(invoiceWithId)) {
			Logging.d(LOG_TAG, "doMerchantTakePayment - tried to take payment on a canceled transaction.  Ignoring request.");
			return;
		}
		
		ServiceCallback<TransactionRecord> callback = new ServiceCallback<TransactionRecord>() {
			@Override
			public void invoke(TransactionRecord record) {
				if( null != record ) {
					// Success is posted first; markAsPaid then runs on the service thread.
					onPaymentCompleteSuccess(record);
					invoiceWithId.markAsPaid(null);									
				}
				else
				{
					PPError<PaymentErrors> publicPaymentError = null;
					List<ServiceError> errors = getErrors();
					if (errors != null && errors.size() > 0) {
						ServiceError error = getErrors().get(0);
						publicPaymentError = paymentErrorFromServiceError(error);
					}
					else {
						publicPaymentError = new PPError<PaymentErrors>(PaymentErrors.ServerError, "unknown error");
					}
					asyncEndPaymentAttempt(publicPaymentError);
					invoiceWithId.markAsFailed();
				}	

			}
		};
		
		if (cardDataCopy != null) {
			paymentService.takePaymentWithCard(invoiceWithId, cardDataCopy, signatureCopy, callback);
		}
		else if (clientCopy != null) {
			paymentService.takePaymentWithCheckinId(invoiceWithId, clientCopy.getCheckInId(), signatureCopy, callback);
		}
	}

	
	/**
	 * Matches exact service error code strings; two different codes both map to NetworkError. Any
	 * other code is logged and returned as Unknown.
	 */
	public PaymentErrors convertDetailedServiceErrorToPublicError(ServiceError serviceError) {
		String errorCode = serviceError.getErrorCode();
		if ("01034".equals(errorCode)) {
			return PaymentErrors.ServerError;
		}
		else if ("01038".equals(errorCode)) {
			return PaymentErrors.NetworkError;			
		}
		else if ("01035".equals(errorCode)) {
			return PaymentErrors.NetworkError;			
		}
		else if ("01003".equals(errorCode)) {
			return PaymentErrors.NetworkTimeout;
		}
		else if ( errorCode.equals("600002")) {
			return PaymentErrors.BadConfiguration;
		}
		else {
			Logging.d(LOG_TAG, "An unknown error?   FIXME.  Assign this error to a specific PaymentError type : "  + errorCode + " fullinfo: " + serviceError.getDetails());
		}
		return PaymentErrors.Unknown;
	}

	/**
	 * Success needs a record with a transaction id; anything else is reported as Unknown "Refund
	 * failed". The response is called straight from the service callback, not posted through
	 * mHandler.
	 */
	public void doRefund(TransactionRecord transaction,
			BigDecimal amount, final DefaultResponseHandler<TransactionRecord, PPError<PPError.BasicErrors>> response) {
		PaymentService paymentService = PaymentServiceImpl.getInstance();
		
		paymentService.doRefund(transaction.getTransactionId(), amount, new ServiceCallback<TransactionRecord>() {
			@Override
			public void invoke(TransactionRecord record) {
				if( null != record && record.getTransactionId() != null)
				{
					response.onSuccess(record);
				}
				else
				{
					PPError<PPError.BasicErrors> e = new PPError<PPError.BasicErrors>(PPError.BasicErrors.Unknown, "Refund failed");
					response.onError(e);
				}	
			}								
		});				
	}
	
	public void checkRefundEligibility(SecureCreditCard card, TransactionRecord historicalPayment, DefaultResponseHandler<Boolean, PPError<PPError.BasicErrors>> response) {	
		response.onError(new PPError<PPError.BasicErrors>(PPError.BasicErrors.NotYetImplemented));	
	}
	
	/**
	 * Observe payment state events (e.g. if you want to have a progress meter during 
	 * card swipe/download/upload)
	 * 
	 * @param observer
	 */
	public void registerListener(TransactionListener observer) {
		if (null == observer) {
			return;
		}
		
		if (!mPaymentObservers.contains(observer)) {
			mPaymentObservers.add(observer);
		}		
	}
	
	public void unregisterListener(TransactionListener observer) {
		if (null == observer) {
			return;
		}
		
		if (mPaymentObservers.contains(observer)) {
			mPaymentObservers.remove(observer);
		}		
	}
	
	/**
	 * Only a payment still waiting for authorization can be cancelled; once processing starts,
	 * IllegalState is returned. Success is also reported as a PPError, carrying
	 * CancelPaymentErrors.Success.
	 */
	public PPError<CancelPaymentErrors> cancelPayment() {
		synchronized (mStateLock) {
			if (mState != PaymentManagerState.AUTHORIZING_WITH_PERIPHERAL) {
				return new PPError<CancelPaymentErrors>(CancelPaymentErrors.IllegalState);
			}
			
			setState(PaymentManagerState.NOT_DOING_PAYMENT);
			clearPaymentData();
			return new PPError<CancelPaymentErrors>(CancelPaymentErrors.Success);
		}
	}

	private void emitPaymentEvent(TransactionListener.PaymentEventType type)	{
		// Events are posted rather than sent directly, so listeners run on mHandler's thread in
		// the order they were emitted.
		PaymentEventMessage message = new PaymentEventMessage(type);		
		mHandler.post(message);					
	}
	
	private class PaymentEventMessage implements Runnable {

		TransactionListener.PaymentEventType mType;

		@Override
		public void run() {			
			MyPaymentEvent event = new MyPaymentEvent(mType);
			// The snapshot copy lets listeners change the observer list from inside
			// onPaymentEvent.
			for (TransactionListener listener : new ArrayList<TransactionListener>(mPaymentObservers))
			{
				listener.onPaymentEvent(event);
			}			
		}
		
		public PaymentEventMessage(TransactionListener.PaymentEventType type) {
			mType = type;
		}
	}
	
	private class MyPaymentEvent implements TransactionListener.PaymentEvent {

		TransactionListener.PaymentEventType mEventType;
		
		public TransactionListener.PaymentEventType getEventType() {
			return mEventType;
		}
		
		public MyPaymentEvent(TransactionListener.PaymentEventType eventType) {
			mEventType = eventType;
		}
	}

	@Override
	public void onPaymentReaderConnected(ReaderTypes readerType,
			ReaderConnectionTypes transport) {
	}

	@Override
	public void onPaymentReaderDisconnected(ReaderTypes readerType) {
	}
	
	
	/**
	 * This should only be called when there are no payments pending. Any other call
	 * will do nothing. 
	 * If true, the SDK stops listening to the peripherals manager.  Useful if your app expects
	 * to only be able to accept payments from other reader types.
	 * Default = false
	 */
	public void setIgnoreHardwareReaders(boolean ignore) {
		// Ignored unless idle. The listener is only registered or unregistered when the value
		// actually changes; setting the same value again does nothing.
		synchronized(mStateLock) {
			if (mState != PaymentManagerState.NOT_DOING_PAYMENT) {
				return;
			}
			boolean oldState = mIgnoreHardwareReaders;
			mIgnoreHardwareReaders = ignore;
			if ((oldState == false) && (ignore == true)) {
				
				unregisterWithPeripheralManager();
				
			}
			else if (oldState && (ignore == false) ) {
				registerWithPeripheralManager();
			}
		}
	}

	@Override
	/**
	 * Are we ignoring hardware readers or not?
	 */
	public boolean getIgnoreHardwareReaders() {
		synchronized(mStateLock) {
			return mIgnoreHardwareReaders;
		}
	}	
	
	public void onPaymentReaderError( PPError<CardErrors> reason) {  
		Logging.d(LOG_TAG, "onPaymentReaderError");		
	}

	@Override
	public void onCardReadSuccess(SecureCreditCard paymentCard) {
		// Stored whatever the state; finalizePayment(CardReader) later looks for it, and the next
		// beginPayment discards it.
		synchronized(mStateLock) {
			mCardData =  paymentCard; 
		}		
	}

	public void onSwipeFailed( PPError<CardErrors> reason) {  
	}

	@Override
	public void onCardReadFailed(PPError<CardErrors> reason) {
		Logging.d("PayPal", "onPaymentReaderError");
	}


	@Override
	public void onPeripheralEvent(PeripheralEvent e) {
	}
	
	
	private PPError<PaymentErrors> paymentErrorFromServiceError(AbstractResponse serviceResponse) {
		// junit Assert throws AssertionFailedError when the response has no errors; only the first
		// error is used.
		Assert.assertTrue(serviceResponse.hasErrors() == true);
		List<ServiceError> errors = serviceResponse.getErrors();
		ServiceError error  = errors.get(0);
		PaymentErrors type = convertDetailedServiceErrorToPublicError(error);
		return new PPError<PaymentErrors>( type, error.getMessage() );		
	}
	
	private PPError<PaymentErrors> paymentErrorFromServiceError(ServiceError error) {
		Assert.assertNotNull(error);
		// The public type comes from the error code, and the description is the service error's
		// message.
		PaymentErrors type = convertDetailedServiceErrorToPublicError(error);
		return new PPError<PaymentErrors>( type, error.getMessage() );
	}

	
	/**
	 * Wraps the record so PaymentResponse can hand it to the completion handler.
	 */
	public class PaymentResponseImpl implements PaymentResponse {
		TransactionRecord mTransactionRecord;
		public PaymentResponseImpl(TransactionRecord record) {
			mTransactionRecord = record;
		}
		@Override
		public TransactionRecord getTransactionRecord() {
			return mTransactionRecord;
		}
	}

	@Override
	public String serializeTransactionRecord(TransactionRecord record) {
		// Null in gives null out; an IOException, which includes NotSerializableException, is
		// logged and also gives null.
		if (null == record) return null;
		String serializedTransactionRecord = null;		
		try {
			ByteArrayOutputStream buffer = new java.io.ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(buffer);
			oos.writeObject(record);
			oos.flush();
			oos.close();
			// Base64 flag 0 is DEFAULT; its output is ASCII, so the platform charset of new String
			// does not change it.
			serializedTransactionRecord = new String(android.util.Base64.encode(buffer.toByteArray(), 0));
		} catch (IOException ex) {
			Logging.e("TransactionRecordSerialization", "IO exception during serialization");
		}
		
		return serializedTransactionRecord;
	}

	@Override
	public TransactionRecord reconstructTransactionRecord(
			String serializedTransactionRecord) {
		// Reverses serializeTransactionRecord and returns null for null input or for any of the
		// caught failures.
		TransactionRecord transRecord = null;
		if (null == serializedTransactionRecord)
			return null;
		
		try {		
			// Android Base64.decode throws IllegalArgumentException on bad padding, which the last
			// catch handles.
			byte[] decodedData = android.util.Base64.decode(serializedTransactionRecord.getBytes(), 0);  
			ByteArrayInputStream inBuffer = new ByteArrayInputStream(decodedData);  
			ObjectInputStream ois = new ObjectInputStream(inBuffer);  
			transRecord = (TransactionRecord) ois.readObject();
		} catch (IOException ex)  {
			Logging.e("TransactionRecordSerialization", "IO exception during reconstruction");
		} catch (ClassNotFoundException ex2) {
			Logging.e("TransactionRecordSerialization", "ClassNotFoundException during reconstruction");
		} catch (IllegalArgumentException ex3) {
			Logging.e("TransactionRecordSerialization", "Malformed input during reconstruction");
		}
		
		return transRecord;
	}
}
