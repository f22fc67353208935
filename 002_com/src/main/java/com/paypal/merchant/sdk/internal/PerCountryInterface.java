/*
 * Contract for per-country rules keyed by Country: locale, currency, dialing prefixes, the
 * language code sent to the server, EU membership and feature flags. PerCountryInterfaceImpl
 * fulfils it, so callers can depend on the interface instead of the static data.
 */
package com.paypal.merchant.sdk.internal;

import com.paypal.merchant.sdk.internal.domain.Country;

import java.util.Currency;
import java.util.Locale;

public interface PerCountryInterface {
	boolean supportsPromotionalOptIn(Country c);
	boolean supportsAccountCreation(Country c);
	String produceServerAcceptablePerferredLanguageCode(Country c);
	boolean isEUMember(Country c);
	String getLocalizedCountryName(Country c);
	Currency getCurrencyForCountry(Country c);
	Country getDefaultCountry();
	boolean isNonFullMobileCountry(Country c);
	boolean isCommercialCountry(Country c);
	/**
	 * Takes a raw country-code string rather than a Country, so it can test codes that have no
	 * Country yet.
	 */
	boolean isSupportedCountry(String uCountryCode);
	String stripDialingPrefix(Country c, String phoneNumber);
	String getDialingPrefix(Country c);
	String getPhoneNumberRemovingCountryCode(String mobileNo, String countryCode);
	String extractCountryCodeFromPhoneNumber(String phoneNumber);
	Locale getLocaleForCountry(Country country);
}
