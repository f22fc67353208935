package com.paypal.merchant.sdk;

/**
 * The TransactionListener can be implemented by a 3rd party app as a way to provide listener callbacks for various transaction events.
 *
 */
public interface TransactionListener {

	/**
	 * The current payment event's enumerated type
	 */
	public enum PaymentEventType {
		/**
		 * We're currently in an idle state and are not processing any payments
		 */
		Idle,
		/**
		 * The SDK has issued an authorization request for this payment.
		 */
		GettingAuthorization,
		/**
		 * The SDK is currently processing a payment.  This is also the same state
		 * you'll be in if you have a cash or check payment currently in process.
		 */
		ProcessingPayment,
		/**
		 * The SDK is waiting for the card to be swiped, inserted, tapped or keyed in.
		 */
		GettingPaymentInfo,
		/**
		 * The card data has been read.
		 */
		CardDataReceived,
		/**
		 * The payment is waiting for the customer's signature.
		 */
		WaitingForSignature,
		/**
		 * The payment has been approved.
		 */
		TransactionApproved,
		/**
		 * The payment has been declined.
		 */
		TransactionDeclined,
		/**
		 * The payment is being canceled.
		 */
		TransactionCancelInProgress,
		/**
		 * The payment has been canceled.
		 */
		TransactionCanceled,
		/**
		 * This event causes the listener's event raising method to be invoked as a test.
		 */
		TestEvent
	}
	
	/**
	 * The interface for a PaymentEvent supplied by the TransactionListener 
	 * to notify the implementer of various events about a payment which
	 * is currently in process.
	 *
	 */
	public interface PaymentEvent {

		/**
		 * This method should be used to determine which event is currently active for 
		 * the payment operation.
		 * @return an enumeration value of type PaymentEventType
		 */
		public PaymentEventType getEventType();
		
	}
	
	/**
	 * The onPaymentEvent method will be called whenever the SDK encounters a significant
	 * event during the payment workflow.
	 * @param paymentEvent the event that occurred
	 */
	public void onPaymentEvent(PaymentEvent paymentEvent);

}
