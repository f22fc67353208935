/*
 * A CardReaderListener whose callbacks all do nothing and whose card queries report no card:
 * isCreditCardAvailable gives false and getPaymentCard gives null. It stores the context passed at
 * construction, but no method here reads it. Subclasses can override the protected queries and the
 * callbacks.
 */
package com.paypal.merchant.sdk.internal;

import android.content.Context;

import com.paypal.merchant.sdk.CardReaderListener;
import com.paypal.merchant.sdk.domain.ChipAndPinDecisionEvent;
import com.paypal.merchant.sdk.domain.PPError;
import com.paypal.merchant.sdk.domain.SecureCreditCard;

import java.util.List;

public class PaymentCardHandler implements CardReaderListener {
	private Context mApplicationContext; 
	
	public PaymentCardHandler(Context context) {
		this.mApplicationContext = context; 
	}
	
	/**
	 * Always false here, so callers see no card unless a subclass overrides this.
	 */
	protected boolean isCreditCardAvailable() {
		return false;
	}
	
	protected SecureCreditCard getPaymentCard() {
		return null;
	}
	
	public void onCardReaderEvent(PPError<CardReaderEvents> cardReaderEvent) {
		
	}

	public void onSelectPaymentDecision(List<ChipAndPinDecisionEvent> chipAndPinDecisionEvent) {		
	}
	
	public void onInvalidListeningPort() {
	}

	public void onIdleResponseReceived() {
	}

	@Override
	public void onCardReadSuccess(SecureCreditCard paymentCard) {
	}

	@Override
	public void onCardReadFailed(PPError<CardErrors> cardError) {
	}

    public void onReceiveChipAndPinEvent() {}
}
