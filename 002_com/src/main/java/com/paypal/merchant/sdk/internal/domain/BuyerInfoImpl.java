/*
 * Buyer profile value type holding names, contact details, billing and shipping data, masked
 * values and receipt identifiers. Instances are created only through the nested Builder. The
 * Builder collects values through chained setters and copies them onto a new instance in build,
 * and the instance setters allow later changes. A static helper returns a placeholder address for
 * buyers who have none.
 */
package com.paypal.merchant.sdk.internal.domain;

import com.paypal.merchant.sdk.domain.Address;
import com.paypal.merchant.sdk.domain.BuyerInfo;
import com.paypal.merchant.sdk.domain.DomainFactory;
import com.paypal.merchant.sdk.domain.shopping.Shipping;

import java.io.Serializable;

public class BuyerInfoImpl implements BuyerInfo, Serializable {

	private Address mShippingAddress;
	private Address mBillingAddress;
	private String mPhone;
	private String mPhoneCallingCode;
	private String mEmail;
	private String mFirstName;
	private String mLastName;
	private String mBusinessName;

	private Shipping mShipping;
	private String mPayPalId;
	private String mMaskedEmail;
	private String mReceiptPreferenceToken;
	private String mMaskedPhone;
	private String mCustomerReceiptId;


	/**
	 * Private so that instances come from the Builder.
	 */
	private BuyerInfoImpl() {}

	public static Address getBuyerDefaultAddress() {

		Address.Builder addBild = DomainFactory.newAddressBuilder();
		addBild.setLine1("Empty address")
				.setCity("San Fransisco")
				.setState("CA")
				.setCountryCode("US")
				.setPostalCode("000000")
				.setPhoneNumber("0000000000");

		return addBild.build();
	}

	@Override
	public Shipping getShipping() {
		return mShipping;
	}
	@Override
	public void setShipping(final Shipping shipping) {
		mShipping = shipping;
	}

	@Override
	public Address getBillingAddress() {
		return mBillingAddress;
	}
	@Override
	public void setBillingAddress(final Address billingAddress) {
		mBillingAddress = billingAddress;
	}

	@Override
	public String getEmail() {
		return mEmail;
	}
	@Override
	public void setEmail(final String email) {
		mEmail = email;
	}

	@Override
	public String getMaskedEmail() {
		return mMaskedEmail;
	}
	@Override
	public void setMaskedEmail(final String maskedEmail) {
		mMaskedEmail = maskedEmail;
	}

	@Override
	public String getPhone() {
		return mPhone;
	}
	@Override
	public void setPhone(final String phone) {
		mPhone = phone;
	}

	@Override
	public String getPhoneCallingCode(){
		return mPhoneCallingCode;
	}

	@Override
	public void setPhoneCallingCode(final String callingCode){
		mPhoneCallingCode = callingCode;
	}

	@Override
	public String getMaskedPhone() {
		return mMaskedPhone;
	}
	@Override
	public void setMaskedPhone(final String maskedPhone) {
		mMaskedPhone = maskedPhone;
	}

	@Override
	public String getReceiptPreferenceToken(){
        return mReceiptPreferenceToken;
    }

	@Override
	public void setReceiptPreferenceToken(final String receiptPreferenceToken){
        mReceiptPreferenceToken = receiptPreferenceToken;
    }

	@Override
	public String getReceiptCustomerId() {
		return mCustomerReceiptId;
	}

	@Override
	public void setReceiptCustomerId(final String receiptCustomerId) {
		mCustomerReceiptId = receiptCustomerId;
	}

	/**
	 * Any non-null PayPal id counts, so the result depends only on whether a value other than null
	 * was stored.
	 */
	@Override
	public boolean isPayPalUser() {
		return mPayPalId != null;
	}

	public void setPayPalId(final String id) {
		mPayPalId = id;
	}

	/**
	 * Joins the two names with one space and has no null check, so a first name "A" with no last
	 * name gives "A null".
	 */
	@Override
	public String getFullName() {
		return mFirstName + " " +mLastName;
	}

	/**
	 * Sets both names together; the single-name setters below change one name at a time.
	 */
	@Override
	public void setFullName(final String firstName, final String lastName) {
		this.mFirstName = firstName;
		this.mLastName = lastName;
	}

	@Override
	public String getFirstName() {
		return mFirstName;
	}

	public void setFirstName(final String firstName) {
		this.mFirstName = firstName;
	}

	@Override
	public String getLastName() {
		return mLastName;
	}

	public void setLastName(final String lastName) {
		this.mLastName = lastName;
	}

	@Override
	public String getBusinessName() {
		return mBusinessName;
	}
	@Override
	public void setBusinessName(String businessName) {

		this.mBusinessName = businessName;
	}

	/*
	 * Builder
	 */
	public static class Builder implements BuyerInfo.Builder {

		private Address mShippingAddress;

		private Address mBillingAddress;

		private String mPhone;
		private String mPhoneCallingCode;
		private String mEmail;

		private String mFirstName;
		private String mLastName;
		private String mBusinessName;

		private Shipping mShipping;
		private String mPayPalId;
		private String mMaskedEmail;
		private String mReceiptPreferenceToken;
		private String mReceiptCustomerId;
		private String mMaskedPhone;

		/**
		 * Each call makes a new instance and copies the collected values, with first and last name
		 * going through setFullName. One builder can therefore produce several buyers, and these
		 * share the same Shipping and Address objects by reference.
		 */
		@Override
		public BuyerInfo build(){
			final BuyerInfoImpl info = new BuyerInfoImpl();
			info.setFullName(mFirstName, mLastName);
			info.setShipping(mShipping);
			info.setBillingAddress(mBillingAddress);
			info.setEmail(mEmail);
			info.setPhone(mPhone);
			info.setPhoneCallingCode(mPhoneCallingCode);
			info.setBusinessName(mBusinessName);
			info.setPayPalId(mPayPalId);
			info.setMaskedPhone(mMaskedPhone);
			info.setMaskedEmail(mMaskedEmail);
			info.setReceiptPreferenceToken(mReceiptPreferenceToken);
			info.setReceiptCustomerId(mReceiptCustomerId);
			return info;
		}

		/**
		 * Setters return the builder for chaining. Some are typed as BuyerInfoImpl.Builder and
		 * others as BuyerInfo.Builder.
		 */
		@Override
		public BuyerInfoImpl.Builder setPhoneNumber(String phone) {
			mPhone = phone;
			return this;
		}

		@Override
		public BuyerInfoImpl.Builder setShipping(Shipping shipping) {
			mShipping = shipping;
			return this;
		}

		@Override
		public BuyerInfoImpl.Builder setBillingAddress(Address billingAddress) {
			mBillingAddress = billingAddress;
			return this;
		}

		/**
		 * The id set here decides isPayPalUser on the built buyer, so leaving it null gives false.
		 */
		@Override
		public BuyerInfoImpl.Builder setPayPalId(String payPalId) {
			mPayPalId = payPalId;
			return this;
		}

		@Override
		public BuyerInfoImpl.Builder setEmail(String email) {
			mEmail = email;
			return this;
		}

		@Override
		public BuyerInfo.Builder setFullName(String firstName, String lastName) {
			mFirstName = firstName;
			mLastName = lastName;

			return this;
		}

		@Override
		public BuyerInfo.Builder setBusinessName(String businessName) {
			mBusinessName = businessName;

			return this;
		}

		@Override
		public BuyerInfo.Builder setReceiptPreferenceToken(String preferenceToken) {
			mReceiptPreferenceToken = preferenceToken;

			return this;
		}

		@Override
		public BuyerInfo.Builder setMaskedPhone(String maskedPhone) {
			mMaskedPhone = maskedPhone;

			return this;
		}

		/**
		 * The calling code is kept apart from the phone number and is copied unchanged by build.
		 */
		@Override
		public BuyerInfo.Builder setPhoneCallingCode(String callingCode) {
			mPhoneCallingCode = callingCode;

			return this;
		}
 
		@Override
		public BuyerInfo.Builder setMaskedEmail(String maskedEmail) {
			mMaskedEmail = maskedEmail;

			return this;
		}

		@Override
		public BuyerInfo.Builder setReceiptCustomerId(String receiptCustomerId) {
			mReceiptCustomerId = receiptCustomerId;

			return this;
		}
	}
}
