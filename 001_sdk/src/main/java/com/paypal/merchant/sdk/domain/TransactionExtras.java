package com.paypal.merchant.sdk.domain;

import java.util.Date;

/**
 * Extra details of a transaction: payment terms, due date, payer and a merchant note.
 */
public interface TransactionExtras {

	public PaymentTerms getPaymentTerms();

	public void setPaymentTerms(PaymentTerms pt);

	public Date getDueDate();

	public void setDueDate(Date date);

	public String getPayerEmail();

	public void setPayerEmail(String email);

	public BuyerInfo getBuyerInfo();

	public void setBuyerInfo(BuyerInfo buyerInfo);

	public void setMerchantString(String str);

	public String getMerchantString();
}
