/*
 * Holds which of three swiper types a device supports now, whether the device was found in a list,
 * and a parallel set of flags for past support. Compatibility subclasses read these flags through
 * the getters. The current-support setters are protected, so only subclasses and same-package code
 * can change them, while the past-support setters are public. Every flag starts false unless a
 * constructor or setter changes it.
 */
package com.paypal.merchant.sdk.internal.compatibility;

public class SwiperCompatibility {

	// helper to detect supported swipers
	private boolean mIsSyviviaSupported = false;
	private boolean mIsRoamG3XSupported = false;
	private boolean mIsRoamG4XSupported = false;

	private boolean mIsDeviceFoundInList = false;

	// helper to detect if swipers ever supported
	private boolean mWasSyviviaSupported = false;
	private boolean mWasG3XSupported = false;
	private boolean mWasG4XSupported = false;
	private boolean mWasDeviceFoundInList = false;

	/**
	 * Copies only the four current flags from the source. The four past-support flags are not
	 * copied and start false, so a copy reports no past support until the public setters are
	 * called.
	 */
	public SwiperCompatibility(final SwiperCompatibility from) {
		this(	from.isSyviviaSupported(),
				from.isRoamG3XSupported(),
				from.isRoamG4XSupported(),
				from.isDeviceFoundInList());
	}

	/**
	 * Only the list flag is set here. All three swiper flags stay false until a protected setter
	 * changes them.
	 */
	public SwiperCompatibility(boolean isDeviceFoundInList) {
		mIsDeviceFoundInList = isDeviceFoundInList;
	}

	public SwiperCompatibility(boolean isSyviviaSupported, boolean isRoamG3XSupported, boolean isRoamG4XSupported,
							   boolean isDeviceFoundInList) {
		this.mIsSyviviaSupported = isSyviviaSupported;
		this.mIsRoamG3XSupported = isRoamG3XSupported;
		this.mIsRoamG4XSupported = isRoamG4XSupported;
		this.mIsDeviceFoundInList = isDeviceFoundInList;
	}

	public boolean isSyviviaSupported() {
		return mIsSyviviaSupported;
	}

	public boolean isRoamG3XSupported() {
		return mIsRoamG3XSupported;
	}

	public boolean isRoamG4XSupported() {
		return mIsRoamG4XSupported;
	}

	public boolean isDeviceFoundInList() {
		return mIsDeviceFoundInList;
	}

	/**
	 * Each of these three setters stores its argument as the current support flag for one swiper
	 * type.
	 */
	protected void setSyviviaSupported(boolean isIsDeviceFoundInList) {
		mIsSyviviaSupported = isIsDeviceFoundInList;
	}

	protected void setRoamG3XSupported(boolean isIsDeviceFoundInList) {
		mIsRoamG3XSupported = isIsDeviceFoundInList;
	}

	protected void setRoamG4XSupported(boolean isIsDeviceFoundInList) {
		mIsRoamG4XSupported = isIsDeviceFoundInList;
	}

	public void setWasSyviviaSupported(boolean wasSyviviaSupported) {
		mWasSyviviaSupported = wasSyviviaSupported;
	}

	public void setWasG3XSupported(boolean wasG3XSUpported) {
		mWasG3XSupported = wasG3XSUpported;
	}

	public void setWasG4XSupported(boolean wasG4XSUpported) {
		mWasG4XSupported = wasG4XSUpported;
	}

	public boolean wasSyviviaSupported() {
		return mWasSyviviaSupported;
	}

	public boolean wasRoamG3XSupported() {
		return mWasG3XSupported;
	}

	public boolean wasRoamG4XSupported() {
		return mWasG4XSupported;
	}

	public boolean wasDeviceFoundInList() {
		return mWasDeviceFoundInList;
	}

	public void setWasDeviceFoundInList(boolean value) { mWasDeviceFoundInList = value; }
}
