/*
 * Holds one invoice's state: service-assigned id, number and URL, dates, payment method and terms,
 * merchant, buyer through the transaction extras, a shopping cart, a status and the transaction
 * records of payments. The amount constructors build a one-item cart, price that item at the
 * amount, recalculate and mark the invoice DRAFT. The status alone drives isActive, isPaid and
 * isCompleted, and markAsPaid sets PAID and stores a record from createTransactionRecord.
 */
package com.paypal.merchant.sdk.internal;

import com.paypal.merchant.sdk.domain.BuyerInfo;
import com.paypal.merchant.sdk.domain.Merchant;
import com.paypal.merchant.sdk.domain.PaymentMethod;
import com.paypal.merchant.sdk.domain.PaymentTerms;
import com.paypal.merchant.sdk.domain.TransactionExtras;
import com.paypal.merchant.sdk.domain.TransactionRecord;
import com.paypal.merchant.sdk.domain.shopping.CartItem;
import com.paypal.merchant.sdk.domain.shopping.ShoppingCart;
import com.paypal.merchant.sdk.internal.domain.BuyerInfoImpl;
import com.paypal.merchant.sdk.internal.domain.shopping.CartItemImpl;
import com.paypal.merchant.sdk.internal.domain.shopping.ShoppingCartImpl;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;

/**
 * Class to represent the Invoice Object.
 */

public class Invoice {

	/**
	 * Null until setInvoiceID stores the id the invoice service returned; InvoiceFactory treats a
	 * null id as not yet registered.
	 */
	private String mInvoiceId;
	private String mInvoiceNumber;
	private String mInvoiceUrl;
	
	private PaymentMethod mPaymentMethod;
	private Date mInvoiceDate;
	private Date mDueDate;
	private PaymentTerms mPaymentTerms;
	
	private Merchant mMerchant;  
	private String mMerchantMemo;
	private boolean mIsDirty;
	 
	private BuyerInfo mBuyerInfo; 
	private TransactionExtras mTransactionExtras;
	
	private String mReferrerCode;
	
	private ArrayList<TransactionRecord> mTransactionRecords;
	
	/**
	 * Callers and InvoiceFactory price the item at index 0, so a replacement cart needs at least
	 * one item; the no-argument constructor leaves this null.
	 */
	private ShoppingCart mShoppingCart;
	
	private Status mStatus;
	private Status mInvoiceStatus;
	
	/**
	 * Each constant carries a display string returned by getName, e.g. MARKED_AS_PAID has the
	 * display name MarkedAsPaid.
	 */
	public static enum Status { 

		NEW("New"),
		PENDING("Pending"), 
		MARKED_AS_PAID("MarkedAsPaid"),
		PAID("Paid"), 
		SAVED("Saved"), 
		DRAFT("Draft"),
		SENT("Sent"),
		FAILURE("Failure"),
		REFUNDED("Refunded"),
		PARTIAL_REFUNDED("PartiallyRefunded"),
		CANCELED("Canceled");
		
		private String _name;
		
		private Status(String name) {
			_name = name;
		}
		
		public String getName() {
			return _name;
		}
		
		/**
		 * Compares value, ignoring case, with each constant's own name, so "paid" gives PAID;
		 * returns null when nothing matches, and value must not be null.
		 */
		public static Status fromString(String value) {
			for (Status status : values()) {
	            if ( value.equalsIgnoreCase(status.toString()) ) {
	              return status;
	            }
	        }
	        return null;
		}
	};

	
	//*********************************************
	//  Constructor
	//*********************************************
	public Invoice()  {
		
		// Takes whichever merchant is active at construction time; cart, dates, payment method and
		// status stay null, so isActive returns true until a status is set.
		mMerchant = MerchantManagerImpl.getInstance().getActiveMerchant();
		
		mReferrerCode = "ReferrerNotSupported";
		mBuyerInfo = new BuyerInfoImpl.Builder().setEmail("noreply@mail.example").build();
		
		mTransactionExtras = new TransactionExtrasImpl(mBuyerInfo);
	    mPaymentTerms = PaymentTerms.DUE_ON_RECEIPT;
	}
	
	public Invoice(String buyerEmail, BigDecimal amount)  {
		
		mBuyerInfo = new BuyerInfoImpl.Builder().setEmail(buyerEmail).build();
		mTransactionExtras = new TransactionExtrasImpl(mBuyerInfo);
		
		mPaymentMethod = PaymentMethod.CREDITCARD;
		mPaymentTerms = PaymentTerms.DUE_ON_RECEIPT;
		
		mMerchant = MerchantManagerImpl.getInstance().getActiveMerchant();
		mInvoiceDate = new Date();
		mDueDate = mInvoiceDate;
		
		mShoppingCart = createEmptyShoppingCart();
		// Prices the cart's single zero-priced item at the amount, and recalculate refreshes the
		// cached totals, so 25.00 yields a grand total built from 25.00 rather than 0.
		mShoppingCart.getCartItems().get(0).setPrice(amount);
		mShoppingCart.recalculate();
		setStatus(Status.DRAFT);
	}
	
	/**
	 * Same setup as the email constructor, but the given BuyerInfo object itself goes into the
	 * transaction extras.
	 */
	public Invoice(BuyerInfo buyer, BigDecimal amount)  {
		
		mBuyerInfo = buyer;
		mTransactionExtras = new TransactionExtrasImpl(mBuyerInfo);
		
		mPaymentMethod = PaymentMethod.CREDITCARD;
		mPaymentTerms = PaymentTerms.DUE_ON_RECEIPT;
		
		mMerchant = MerchantManagerImpl.getInstance().getActiveMerchant();
		mInvoiceDate = new Date();
		mDueDate = mInvoiceDate;
		
		mShoppingCart = createEmptyShoppingCart();
		mShoppingCart.getCartItems().get(0).setPrice(amount);
		mShoppingCart.recalculate();
		setStatus(Status.DRAFT);
	}
	
	/**
	 * Every status other than CANCELED counts as active, including FAILURE and a null status.
	 */
	public boolean isActive() {
		return (mStatus != Status.CANCELED);
	}

	/**
	 * True for PAID, MARKED_AS_PAID and REFUNDED; PARTIAL_REFUNDED and all other statuses give
	 * false.
	 */
	public boolean isPaid() {
		return (mStatus == Status.MARKED_AS_PAID || mStatus ==  Status.REFUNDED
				|| mStatus ==  Status.PAID);
	}
	
	public boolean isCompleted() {
		return (mStatus == Status.PAID || mStatus ==  Status.SENT);
	}
	
	public Status getStatus() {
		return mStatus;
	}
	
	public void markAsFailed() {
		mStatus = Status.FAILURE;
	}
	
	public void setStatus(Status status) {
		mStatus = status;
	}
	
	public ShoppingCart getShoppingCart() {
		return mShoppingCart;
	}
	
	public void setShoppingCart(ShoppingCart shoppingCart) {
		mShoppingCart = shoppingCart;
	}

	public PaymentTerms getPaymentTerms() {
		return mPaymentTerms;
	}
	
	public void setPaymentTerms(PaymentTerms paymentTerms) {
		mPaymentTerms = paymentTerms;
	}
	
	public String getInvoiceID() {
		return mInvoiceId;
	}
	
	public void setInvoiceID(String id) {
		mInvoiceId = id;
	}
	
	public String getInvoiceUrl() {
		return mInvoiceUrl;
	}
	
	public void setInvoiceUrl(String url) {
		mInvoiceUrl = url;
	}

	public String getInvoiceNumber() {
		return mInvoiceNumber;
	}
	
	public void setInvoiceNumber(String number) {
		mInvoiceNumber = number;
	}
	
	public PaymentMethod getPaymentMethod() { 
		return mPaymentMethod;
	}
	
	public void setPaymentMethod(PaymentMethod paymentMethod) {
		mPaymentMethod = paymentMethod;
	}
	
	public Date getDueDate() { 
		return mDueDate;
	}
	
	public void setDueDate(Date dueDate) {
		mDueDate = dueDate;
	}
	
	public Date getInvoiceDate() { 
		return mInvoiceDate;
	}
	
	public void setInvoiceDate(Date invoiceDate) {
		mInvoiceDate = invoiceDate;
	}

	public Merchant getMerchant() {
		return mMerchant;
	}

	public void setMerchant(Merchant mMerchant) {
		this.mMerchant = mMerchant;
	}

	public String getPrivateMemo() { 
		return mMerchantMemo;
	}
	
	public void setPrivateMemo(String memo) {
		mMerchantMemo = memo;
	}
	
	/**
	 * Reads the buyer from the transaction extras rather than mBuyerInfo, so after
	 * setTransactionExtras(null) this returns null.
	 */
	public BuyerInfo getBuyerInfo() {
		
		if (null != mTransactionExtras)
			return mTransactionExtras.getBuyerInfo();
	
		return null;
	}

	// Sets the buyer on the transaction extras, creating them when there are none
	public void setBuyerInfo(BuyerInfo buyerInfo) {
		
		if (null == mTransactionExtras) {
			mTransactionExtras = new TransactionExtrasImpl(buyerInfo);
		} else {
			mTransactionExtras.setBuyerInfo(buyerInfo);
		}
	}
	
	public String getReferrerCode() { 
		return mReferrerCode;
	}

	/**
	 * The list stays null until the first markAsPaid.
	 */
	private void addTransactionRecord(TransactionRecord record) {
		
		if (null == mTransactionRecords) {
			mTransactionRecords = new ArrayList<TransactionRecord>();
		}
		
		mTransactionRecords.add(record);
	}
	
	/**
	 * Stamps the record with the current time and this invoice's current id; the fourth argument
	 * is passed as null.
	 */
	public TransactionRecord createTransactionRecord(String transactionId) {
		
		// The record is not added to this invoice; markAsPaid does that. The cart stays on this
		// invoice, as the record holds only a domain invoice, and the invoice id may still be null
		// if the service has not assigned one yet.
		return new TransactionRecordImpl(transactionId, 
										 mInvoiceId,
										 new Date(), 
										 null);
	}
	
	public void setTransactionExtras(TransactionExtras extras) {
		mTransactionExtras = extras;
	}
	
	public TransactionExtras getTransactionExtras() {
		return mTransactionExtras;
	}
	
	private void setSecondaryUserInfo(Merchant merchant){
	}
	
	/**
	 * Builds a cart with one item named Item, priced zero, quantity 1; the constructors and
	 * InvoiceFactory rely on it sitting at index 0.
	 */
	private ShoppingCart createEmptyShoppingCart() {
		
		ShoppingCartImpl.Builder cartBuilder = new ShoppingCartImpl.Builder();
		cartBuilder.addItem(new CartItemImpl("Item", new BigDecimal(BigInteger.ZERO)), 1);
		return cartBuilder.build();
	}
	
	/**
	 * After this, isPaid and isCompleted both return true.
	 */
	public void markAsPaid(TransactionRecord transactionRecord) {
		setStatus(Status.PAID);
		addTransactionRecord(transactionRecord);
	}
	
}
