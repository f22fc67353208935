/*
 * Wraps the PaymentApplication chosen in a chip-and-PIN decision and delegates getAid and
 * getApplicationLabel to it. If it was built with null, both of those throw NullPointerException,
 * while getPaymentApplication returns null.
 */
package com.paypal.merchant.sdk.internal.domain;

import com.paypal.merchant.sdk.domain.ChipAndPinDecisionEvent;
import com.paypal.merchant.sdk.readers.chipnpin.MiuraSupport.PaymentApplication;

public class ChipAndPinDecisionEventImpl implements ChipAndPinDecisionEvent
{
	private PaymentApplication mPaymentApplication;

	public ChipAndPinDecisionEventImpl(PaymentApplication paymentApplication)
	{
		this.mPaymentApplication = paymentApplication;
	}

	@Override
	public String getAid()
	{
		return mPaymentApplication.getAid();
	}

	@Override
	public String getApplicationLabel()
	{
		return mPaymentApplication.getApplicationLabel();
	}

	public PaymentApplication getPaymentApplication()
	{
		return mPaymentApplication;
	}

}
