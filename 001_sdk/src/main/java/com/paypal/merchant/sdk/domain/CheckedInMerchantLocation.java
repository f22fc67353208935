package com.paypal.merchant.sdk.domain;

/**
 * Only latitude and longitude can be set. All dates and the duration are returned as raw strings,
 * not parsed Date values.
 */
public interface CheckedInMerchantLocation {
	//Gets the latitude of a location queried from PPL
	public double getLatitude ();
	//Gets the longitude of a location queried from PPL
	public double getLongitude ();
	//Set the latitude of a location before its checked in
	public void setLatitude(double latitude);
	//Set the longitude of a location before its checked in
	public void setLongitude(double longitude);
	//Gets the logo of a location
	public String getMerchantLogo();
	//Gets the phone number of a merchant location
	public String getPhoneNumber();
	//Gets the name of a merchant location
	public String getName();
	/**
	 * Identifier of this merchant location, returned as a string.
	 */
	public String getLocationId();
	//Gets the tab expiration date
	public String getTabExpirationDate();
	//Gets the tab duration
	public String getTabDuration();
	//Gets the status when checked in
	public String getStatus();
	//Get the update date
	public String getUpdateDate();
	//Get the create date
	public String getCreateDate();
}
