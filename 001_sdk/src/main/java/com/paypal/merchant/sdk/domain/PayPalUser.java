/*
 * Describes the merchant's PayPal account data as paired getters and setters, so an implementation
 * holds mutable state that callers read and update one field at a time.
 */
package com.paypal.merchant.sdk.domain;

import com.paypal.merchant.sdk.internal.domain.Country;

/**
 * Represents the data PayPal knows about our user (the merchant).
 */
public interface PayPalUser {

	Country getUserCountry();
	void setUserCountry(Country country);

	String getAccountType();
	void setAccountType(String accountType);

	String getEmail();
	void setEmail(String email);

	String getPayerId();
	void setPayerId(String payerId);

	String getPhoneNumber();
	void setPhoneNumber(String phoneNumber);

	String getFirstName();
	void setFirstName(String firstName);

	String getLastName();
	void setLastName(String lastName);

	/**
	 * The full name is set from separate first and last name parts, not from a single string.
	 */
	String getFullName();
	void setFullName(String firstName, String lastName);

	boolean isNonFullMobileCountry();

	boolean isInCommercialCountry();
}
