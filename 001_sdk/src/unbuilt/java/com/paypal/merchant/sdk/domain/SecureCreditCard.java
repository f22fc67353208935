package com.paypal.merchant.sdk.domain;

import org.json.JSONObject;

/**
 * 
 * Represents a secure credit card
 * 
 */
public interface SecureCreditCard {

	CardIssuer getCardIssuer();

	/**
	 * Gets the credit card holders name.
	 * 
	 * @return The cardholdername.
	 */
	public abstract String getCardHoldersName();

	public abstract String getLastFourDigits();

	public abstract String getFirstFourDigits();

	public abstract String getCVVNumber();

	public abstract String getExpiryDate();

	/**
	 * @return Raw Credit Card Number
	 */
	public abstract String getRawCardNumber();

	public abstract JSONObject getSecureData();

	/**
	 * Get method for the EncryptionMode field
	 * 
	 * @return Encryption mode
	 */
	public abstract EncryptionMode getEncryptionMode();

	/**
	 * Make a copy of SCC
	 * 
	 * @return New copy of SCC
	 */
	public abstract SecureCreditCard copy();

	/**
	 * Determines how the card was entered: manual, MSR, Scanner, Miura
	 * 
	 * @return DataSourceType denoting how the card was entered
	 */
	public DataSourceType getDataSourceType();

	/**
	 * @return - true if a signature is required, false otherwise.
	 */
	public boolean isSignatureRequired();

	/**
	 * Returns true if the card was manually entered
	 */
	public boolean isManualEntry();

	/**
	 * @return String postalCode along with the credit card number
	 */
	public abstract String getPostalCode();

	/**
	 * This records whether the card data is held encrypted or in plain form.
	 */
	public enum EncryptionMode {
		Encrypted, UnEncrypted
	};

	/**
	 * An enumeration describing how the credit card data was entered.
	 */
	public enum DataSourceType {
		/**
		 * The name is the payload code and the type is a coarser category. Several readers share
		 * the type "Swipe". ENTER's name is "KEY" and MIURA_CHIP's is "MIURA", so getName() and
		 * name() are not interchangeable.
		 */
		SCAN("SCAN", "Scan"), ENTER("KEY", "Manual"), SYVIVIA("SYVIVIA", "Swipe"), ROAM("ROAM", "Swipe"), MIURA_FB_SWIPE(
				"MIURA_FB_SWIPE", "Swipe"), MIURA_SWIPE("MIURA_SWIPE",
				"Swipe"), MIURA_CHIP("MIURA", "Miura"), UNKNOWN("UNKNOWN",
				"Unknown");

		private String _name;
		private String _type;

		DataSourceType(final String name, final String type) {
			_name = name;
			_type = type;
		}

		public String getName() {
			return _name;
		}

		public String getType() {
			return _type;
		}

	}

}
