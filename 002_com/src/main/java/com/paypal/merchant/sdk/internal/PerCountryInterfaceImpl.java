/*
 * Implements PerCountryInterface by forwarding every call, with its arguments unchanged, to the
 * static method of the same name on PerCountryData. The class holds no state, so instances are
 * interchangeable. Results, null handling and exceptions are whatever PerCountryData produces, and
 * any change to country behavior belongs there rather than here.
 */
package com.paypal.merchant.sdk.internal;

import com.paypal.merchant.sdk.internal.domain.Country;

import java.util.Currency;
import java.util.Locale;

public class PerCountryInterfaceImpl implements PerCountryInterface {

	@Override
	public Country getDefaultCountry() {
		// The default country comes entirely from PerCountryData, with no locale lookup in this
		// class.
		return PerCountryData.getDefaultCountry();
	}

	@Override
	public String getLocalizedCountryName(Country c) {
		return PerCountryData.getLocalizedCountryName(c);
	}

	@Override
	public boolean isEUMember(Country c) {
		return PerCountryData.isEUMember(c);
	}

	@Override
	public String produceServerAcceptablePerferredLanguageCode(Country c) {
		return PerCountryData.produceServerAcceptablePerferredLanguageCode(c);
	}

	@Override
	public boolean supportsPromotionalOptIn(Country c) {
		return PerCountryData.supportsPromotionalOptIn(c);
	}

	@Override
	public Currency getCurrencyForCountry(Country c) {
		return PerCountryData.getCurrencyForCountry(c);
	}

	@Override
	public boolean isNonFullMobileCountry(Country c) {
		return PerCountryData.isNonFullMobileCountry(c);
	}

	@Override
	public boolean isCommercialCountry(Country c) {
		return PerCountryData.isCommercialCountry(c);
	}

	@Override
	public boolean isSupportedCountry(String uCountryCode) {
		return PerCountryData.isSupportedCountry(uCountryCode);
	}

	@Override
	public String stripDialingPrefix(Country c, String phoneNumber) {
		// Both the country and the number pass through as given; the prefix-matching rules are in
		// PerCountryData.
		return PerCountryData.stripDialingPrefix(c,phoneNumber);
	}

	@Override
	public String getDialingPrefix(Country c) {
		return PerCountryData.getDialingPrefix(c);
	}

	@Override
	public String getPhoneNumberRemovingCountryCode(String mobileNo,String countryCode) {
		// Keeps the argument order, mobile number first and country code second, when forwarding.
		return PerCountryData.getPhoneNumberRemovingCountryCode(mobileNo, countryCode);
	}

	@Override
	public String extractCountryCodeFromPhoneNumber(String phoneNumber) {
		return PerCountryData.extractCountryCodeFromPhoneNumber(phoneNumber);
	}

	@Override
	public Locale getLocaleForCountry(Country country) {
		return PerCountryData.getLocaleForCountry(country);
	}

    @Override
    public boolean supportsAccountCreation(Country country) {
        // Forwards like the other methods, though this one names its parameter country instead of
        // c.
        return PerCountryData.supportsAccountCreation(country);
    }

}
