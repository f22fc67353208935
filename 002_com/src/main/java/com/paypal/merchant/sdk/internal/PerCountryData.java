package com.paypal.merchant.sdk.internal;

import com.paypal.merchant.sdk.internal.domain.Country;
import com.paypal.merchant.sdk.internal.util.CurrencyUtil;

import java.util.Arrays;
import java.util.Currency;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * What the SDK knows about each country: where it is offered, the dialing prefix, the language,
 * the currency and EU membership. Countries are given by their ISO code; "UK" counts as "GB".
 */
public class PerCountryData {

	/**
	 * The countries the SDK is offered in.
	 */
	private static final List<String> SUPPORTED_COUNTRIES = Arrays.asList("US", "GB", "AU", "JP");

	private static final List<String> EU_MEMBERS = Arrays.asList("AT", "BE", "BG", "HR", "CY", "CZ", "DK",
			"EE", "FI", "FR", "DE", "GR", "HU", "IE", "IT", "LV", "LT", "LU", "MT", "NL", "PL", "PT", "RO", "SK",
			"SI", "ES", "SE");

	private static final Map<String, String> DIALING_PREFIXES = new HashMap<String, String>();
	private static final Map<String, String> LANGUAGES = new HashMap<String, String>();

	static {
		DIALING_PREFIXES.put("US", "1");
		DIALING_PREFIXES.put("GB", "44");
		DIALING_PREFIXES.put("AU", "61");
		DIALING_PREFIXES.put("NZ", "64");
		DIALING_PREFIXES.put("JP", "81");
		DIALING_PREFIXES.put("HK", "852");
		DIALING_PREFIXES.put("IE", "353");
		DIALING_PREFIXES.put("FR", "33");
		DIALING_PREFIXES.put("DE", "49");
		DIALING_PREFIXES.put("ES", "34");
		DIALING_PREFIXES.put("IT", "39");
		LANGUAGES.put("JP", "ja");
		LANGUAGES.put("HK", "zh");
		LANGUAGES.put("FR", "fr");
		LANGUAGES.put("DE", "de");
		LANGUAGES.put("ES", "es");
		LANGUAGES.put("IT", "it");
	}

	private static String code(Country c) {
		String code = c.getCode().toUpperCase(Locale.US);
		return code.equals("UK") ? "GB" : code;
	}

	/**
	 * The country of the device's locale, or the US when the locale has none.
	 */
	public static Country getDefaultCountry() {
		String code = Locale.getDefault().getCountry();
		return new Country(code.length() > 0 ? code : "US");
	}

	public static String getLocalizedCountryName(Country c) {
		return new Locale("", code(c)).getDisplayCountry();
	}

	public static boolean isEUMember(Country c) {
		return EU_MEMBERS.contains(code(c));
	}

	/**
	 * The language for the country in the form the server takes, e.g. "en_US".
	 */
	public static String produceServerAcceptablePerferredLanguageCode(Country c) {
		return getLocaleForCountry(c).toString();
	}

	/**
	 * Customers must opt in to promotions in the EU and in Great Britain.
	 */
	public static boolean supportsPromotionalOptIn(Country c) {
		return isEUMember(c) || code(c).equals("GB");
	}

	public static Currency getCurrencyForCountry(Country c) {
		return Currency.getInstance(CurrencyUtil.getCurrencyCodeForCountry(code(c)));
	}

	/**
	 * A country the SDK is not offered in gets only part of the mobile product.
	 */
	public static boolean isNonFullMobileCountry(Country c) {
		return !isSupportedCountry(c.getCode());
	}

	public static boolean isCommercialCountry(Country c) {
		return isSupportedCountry(c.getCode());
	}

	public static boolean isSupportedCountry(String uCountryCode) {
		return uCountryCode != null && SUPPORTED_COUNTRIES.contains(code(new Country(uCountryCode)));
	}

	/**
	 * Removes a leading "+" and the country's dialing prefix from the number.
	 */
	public static String stripDialingPrefix(Country c, String phoneNumber) {
		return getPhoneNumberRemovingCountryCode(phoneNumber, getDialingPrefix(c));
	}

	/**
	 * The country's dialing prefix without "+", e.g. "44"; null when unknown.
	 */
	public static String getDialingPrefix(Country c) {
		return DIALING_PREFIXES.get(code(c));
	}

	/**
	 * Removes a leading "+" and the given dialing prefix from the number.
	 */
	public static String getPhoneNumberRemovingCountryCode(String mobileNo, String countryCode) {
		String number = mobileNo.startsWith("+") ? mobileNo.substring(1) : mobileNo;
		if (countryCode != null && number.startsWith(countryCode) && mobileNo.startsWith("+")) {
			number = number.substring(countryCode.length());
		}
		return number;
	}

	/**
	 * The ISO code of the country whose dialing prefix starts the number ("+44..." gives "GB"); null
	 * when none matches. The longest prefix wins.
	 */
	public static String extractCountryCodeFromPhoneNumber(String phoneNumber) {
		String number = phoneNumber.startsWith("+") ? phoneNumber.substring(1) : phoneNumber;
		String found = null;
		for (Map.Entry<String, String> entry : DIALING_PREFIXES.entrySet()) {
			if (number.startsWith(entry.getValue())
					&& (found == null || entry.getValue().length() > DIALING_PREFIXES.get(found).length())) {
				found = entry.getKey();
			}
		}
		return found;
	}

	public static Locale getLocaleForCountry(Country country) {
		String language = LANGUAGES.get(code(country));
		return new Locale(language != null ? language : "en", code(country));
	}

	/**
	 * Accounts can be created only in the countries the SDK is offered in.
	 */
	public static boolean supportsAccountCreation(Country country) {
		return isSupportedCountry(country.getCode());
	}
}
