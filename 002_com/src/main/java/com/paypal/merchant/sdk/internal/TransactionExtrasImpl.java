/*
 * Holds optional details for a transaction in plain mutable fields: payment terms, due date, buyer
 * info and a merchant string. The payer email has no field of its own here. getPayerEmail and
 * setPayerEmail read and write it through the held BuyerInfo, and setPayerEmail creates one with
 * BuyerInfoImpl.Builder when none is held.
 */
package com.paypal.merchant.sdk.internal;

import com.paypal.merchant.sdk.domain.BuyerInfo;
import com.paypal.merchant.sdk.domain.PaymentMethod;
import com.paypal.merchant.sdk.domain.PaymentTerms;
import com.paypal.merchant.sdk.domain.TransactionExtras;
import com.paypal.merchant.sdk.internal.domain.BuyerInfoImpl;

import java.util.Date;

public class TransactionExtrasImpl implements TransactionExtras {

	private PaymentMethod mPaymentMethod;
	private String mPayerEmail;
	private Date mDueDate;
	private PaymentTerms mPaymentTerms;
	private BuyerInfo mBuyerInfo;
	private String mMerchantString;
	
	public TransactionExtrasImpl(){}

	/**
	 * Wraps the email in a new BuyerInfo that holds only that email, so getPayerEmail returns it.
	 */
	public TransactionExtrasImpl(String payerEmail) {
		mBuyerInfo = new BuyerInfoImpl.Builder().setEmail(payerEmail).build();
	}

	public TransactionExtrasImpl(BuyerInfo buyerInfo) {
		mBuyerInfo = buyerInfo;
	}

	/** (non-Javadoc)
	 * @see com.paypal.merchant.sdk.domain.TransactionExtras#getPaymentTerms()
	 */
	@Override
	public PaymentTerms getPaymentTerms() {
		return mPaymentTerms;
	}

	/** (non-Javadoc)
	 * @see com.paypal.merchant.sdk.domain.TransactionExtras#setPaymentTerms(com.paypal.merchant.sdk.domain.PaymentTerms)
	 */
	@Override
	public void setPaymentTerms(PaymentTerms pt) {
		mPaymentTerms = pt;
	}

	/** (non-Javadoc)
	 * @see com.paypal.merchant.sdk.domain.TransactionExtras#getDueDate()
	 */
	@Override
	public Date getDueDate() {
		return mDueDate;
	}

	/** (non-Javadoc)
	 * @see com.paypal.merchant.sdk.domain.TransactionExtras#setDueDate(java.util.Date)
	 */
	@Override
	public void setDueDate(Date date) {
		mDueDate = date;

	}

	@Override
	public String getPayerEmail() {
		
		// Returns null when no BuyerInfo is held, as after the no-argument constructor.
		if(null != mBuyerInfo) return mBuyerInfo.getEmail();
		else return null;
	}

	@Override
	public void setPayerEmail(String email) {
		// With an existing BuyerInfo, the email is changed on that same object, so any caller
		// holding the instance passed in earlier sees the change too.
		if(mBuyerInfo == null) mBuyerInfo = new BuyerInfoImpl.Builder().setEmail(email).build();
		else mBuyerInfo.setEmail(email);
	}

	/* (non-Javadoc)
	 * @see com.paypal.merchant.sdk.domain.TransactionExtras#getBuyerInfo()
	 */
	@Override
	public BuyerInfo getBuyerInfo() {
		
		return mBuyerInfo;
	}

	/* (non-Javadoc)
	 * @see com.paypal.merchant.sdk.domain.TransactionExtras#setBuyerInfo(com.paypal.merchant.sdk.domain.BuyerInfo)
	 */
	@Override
	public void setBuyerInfo(BuyerInfo buyerInfo) {
		
		// This also replaces the payer email; passing null makes getPayerEmail return null.
		mBuyerInfo = buyerInfo;
	}

	/* (non-Javadoc)
	 * @see com.paypal.merchant.sdk.domain.TransactionExtras#setMerchantString(java.lang.String)
	 */
	@Override
	public void setMerchantString(String str) {
		// Stored as given, with no check.
		mMerchantString = str;
	}

	/* (non-Javadoc)
	 * @see com.paypal.merchant.sdk.domain.TransactionExtras#getMerchantString()
	 */
	@Override
	public String getMerchantString() {		
		return mMerchantString;
	}

}
