package com.paypal.merchant.sdk.internal.domain;

import android.text.TextUtils;

import com.paypal.merchant.sdk.domain.Address;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

public class AddressImpl implements Address, Serializable {

	/**
	 * The private constructor means other code gets instances through the Builder.
	 */
	private AddressImpl(){}

	private String mId;
	private String mLine1;
	private String mLine2;
	private String mCity;
	private String mState;
	private String mCountryCode;
	private String mPostalCode;
	private String mPhoneNumber;

	@Override
	public String getId() { return mId; }

	@Override
	public void setId(String id) {
		mId = id;
	}

	@Override
	public String getLine1() {
		return mLine1;
	}

	@Override
	public void setLine1(String line1) {
		this.mLine1 = line1;
	}

	@Override
	public String getLine2() {
		return mLine2;
	}

	@Override
	public void setLine2(String line2) {
		this.mLine2 = line2;
	}

	@Override
	public String getCity() {
		return mCity;
	}

	@Override
	public void setCity(String city) {
		this.mCity = city;
	}

	@Override
	public String getState() {
		return mState;
	}

	@Override
	public void setState(String state) {
		this.mState = state;
	}

	@Override
	public String getCountryCode() {
		return mCountryCode;
	}

	@Override
	public void setCountryCode(String countryCode) {
		this.mCountryCode = countryCode;
	}

	@Override
	public String getPostalCode() {
		return mPostalCode;
	}

	@Override
	public void setPostalCode(String postalCode) {
		this.mPostalCode = postalCode;
	}

	@Override
	public String getPhoneNumber() {
		return mPhoneNumber;
	}

	@Override
	public void setPhoneNumber(String phoneNumber) {
		this.mPhoneNumber = phoneNumber;
	}

	public static class Builder implements Address.Builder {

		private String mId;
		private String mLine1;
		private String mLine2;
		private String mCity;
		private String mState;
		private String mCountryCode;
		private String mPostalCode;
		private String mPhoneNumber;

		@Override
		public Address build() {

			if(mLine1 != null &&
					mCity != null &&
					mState != null &&
					mCountryCode != null){

				AddressImpl address = new AddressImpl();
				address.setLine1(mLine1);
				address.setLine2(mLine2);
				address.setCity(mCity);
				address.setState(mState);
				address.setCountryCode(mCountryCode);
				address.setPostalCode(mPostalCode);
				address.setPhoneNumber(mPhoneNumber);
				return address;

			}

			return null;
		}

		@Override
		public Address.Builder setLine1(String line1) {

			mLine1 = line1;

			return this;
		}

		@Override
		public Address.Builder setLine2(String line2) {

			mLine2 = line2;

			return this;
		}

		@Override
		public Address.Builder setCity(String city) {

			mCity = city;

			return this;
		}

		@Override
		public Address.Builder setState(String state) {

			mState = state;

			return this;
		}

		@Override
		public Address.Builder setCountryCode(String countryCode) {

			mCountryCode = countryCode;

			return this;
		}

		@Override
		public Address.Builder setPostalCode(String postalCode) {

			mPostalCode = postalCode;

			return this;
		}

		@Override
		public Address.Builder setPhoneNumber(String phoneNumber) {

			mPhoneNumber = phoneNumber;

			return this;
		}
	}

	public static class Converters{
		public static JSONObject toJson(final Address address) throws JSONException {
			JSONObject json = new JSONObject();

			final String city;

			String userInputCity = address.getCity();

			// TextUtils.isEmpty treats null and "" alike, so a missing or empty city is written as
			// "-".
			if(TextUtils.isEmpty(userInputCity)) {
				city = "-";
			} else {
				city = userInputCity;
			}

			json.put("postalCode", address.getPostalCode());
			json.put("id", address.getId());
			json.put("city", city);
			json.put("state", address.getState());
			// The country code is written under two keys, "country" and "countryCode", and the
			// phone number is not written at all.
			json.put("country", address.getCountryCode());
			json.put("countryCode", address.getCountryCode());
			json.put("line1", address.getLine1());
			json.put("line2", address.getLine2());

			return json;
		}

		public static Address fromJson(final JSONObject json) throws JSONException {

			if(json == null){

				return null;
			}
			final Address.Builder addressBuilder = new AddressImpl.Builder();

			// optString returns "" for a missing key, so the required fields are never null here
			// and build returns an address for any non-null object; for example, {} yields an
			// address with every field empty. The country is read from "countryCode", not
			// "country", and the id is not read.
			addressBuilder.setLine1(json.optString("line1"))
					.setLine2(json.optString("line2"))
					.setCity(json.optString("city"))
					.setState(json.optString("state"))
					.setPostalCode(json.optString("postalCode"))
					.setPhoneNumber(json.optString("phoneNumber"))
					.setCountryCode(json.optString("countryCode"));

			return addressBuilder.build();
		}
	}

}
