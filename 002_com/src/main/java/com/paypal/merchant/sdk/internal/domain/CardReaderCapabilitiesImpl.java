/*
 * Holds a card reader's hardware capabilities as plain mutable values: the outer class keeps the
 * beeper and printer flags and references to display, keypad and payment-type descriptors, each
 * implemented by a nested class here. The nested classes are inner (non-static) classes, so
 * creating one needs an enclosing instance, as in caps.new CardReaderLEDImpl(), and because the
 * outer class is abstract that instance must come from a subclass. Callers build the nested
 * objects, fill them with setters, then attach them through setDisplayInformation,
 * setKeyPadInformation and setPaymentCapabilities. Until then those getters return null and the
 * boolean flags read false. Every setter assigns its argument as given, with no checks.
 */
package com.paypal.merchant.sdk.internal.domain;

import com.paypal.merchant.sdk.domain.CardReaderCapabilities;

public abstract class CardReaderCapabilitiesImpl implements CardReaderCapabilities
{
	private CardReaderLED mDisplayInformation;
	private CardReaderKeyPad mKeyPadInformation;
	private SupportedPaymentTypes mPaymentCapabilities;
	private boolean mIsBeeperPresent;
	private boolean mHasBuiltInPrinter;
	private SupportedMagstripeTracks mSupportedTracks;

	/**
	 * Keypad descriptor that records only whether a backlight is present, false until set.
	 */
	public class CardReaderKeyPadImpl implements CardReaderKeyPad
	{
		private boolean mIsBackLightPresent;

		@Override
		public boolean isBackLightPresent()
		{
			return mIsBackLightPresent;
		}

		public void setBackLightPresent(boolean backLightPresent)
		{
			mIsBackLightPresent = backLightPresent;
		}

	}

	/**
	 * Display descriptor; getResolutionDimensions returns null until setResolutionDimensions is
	 * called.
	 */
	public class CardReaderLEDImpl implements CardReaderLED
	{

		private boolean mIsBackLightPresent;
		private Size mResolutionDimension;

		@Override
		public boolean isBackLightPresent()
		{
			return mIsBackLightPresent;
		}

		public void setBackLightPresent(boolean backLightPresent)
		{
			mIsBackLightPresent = backLightPresent;
		}

		@Override
		public Size getResolutionDimensions()
		{
			return mResolutionDimension;
		}

		public void setResolutionDimensions(Size dimensions)
		{
			mResolutionDimension = dimensions;
		}
	}

	/**
	 * Magstripe track support is kept on this object, so callers reach it through
	 * getPaymentCapabilities().getSupportedMagstripeTracks(), which is null until
	 * setSupportedMagstripeTracks is called.
	 */
	public class SupportedPaymentTypesImpl implements SupportedPaymentTypes
	{

		private boolean mHasSwipeSupport;
		private boolean mHasContactlessSupport;
		private boolean mHasChipAndPinEMVSupport;
		private SupportedMagstripeTracks mSupportedTracks;

		@Override
		public boolean hasSwipeSupport()
		{
			return mHasSwipeSupport;
		}

		public void setSwipeSupport(boolean swipeSupport)
		{
			this.mHasSwipeSupport = swipeSupport;
		}

		@Override
		public boolean hasContactlessSupport()
		{
			return mHasContactlessSupport;
		}

		public void setContactlessSupport(boolean contactlessSupport)
		{
			this.mHasContactlessSupport = contactlessSupport;
		}

		@Override
		public boolean hasChipAndPinEMVSupport()
		{
			return mHasChipAndPinEMVSupport;
		}

		public void setChipAndPinEMVSupport(boolean chipAndPinEMVSupport)
		{
			this.mHasChipAndPinEMVSupport = chipAndPinEMVSupport;
		}

		@Override
		public SupportedMagstripeTracks getSupportedMagstripeTracks()
		{
			return mSupportedTracks;
		}

		public void setSupportedMagstripeTracks(SupportedMagstripeTracks tracks)
		{
			mSupportedTracks = tracks;
		}
	}

	/**
	 * One flag each for tracks 1 to 3; each defaults to false, so a track that is never set reads
	 * as unsupported.
	 */
	public class SupportedMagstripeTracksImpl implements SupportedMagstripeTracks
	{
		private boolean track1Supported;
		private boolean track2Supported;
		private boolean track3Supported;

		@Override
		public boolean isTrack1Supported()
		{
			return track1Supported;
		}

		public void setTrack1Supported(boolean track1Supported)
		{
			this.track1Supported = track1Supported;
		}

		@Override
		public boolean isTrack2Supported()
		{
			return track2Supported;
		}

		public void setTrack2Supported(boolean track2Supported)
		{
			this.track2Supported = track2Supported;
		}

		@Override
		public boolean isTrack3Supported()
		{
			return track3Supported;
		}

		public void setTrack3Supported(boolean track3Supported)
		{
			this.track3Supported = track3Supported;
		}
	}

	/**
	 * Returns null until setDisplayInformation has attached a descriptor.
	 */
	@Override
	public CardReaderLED getDisplayInformation()
	{
		return mDisplayInformation;
	}

	public void setDisplayInformation(CardReaderLED displayInfo)
	{
		mDisplayInformation = displayInfo;
	}

	// method overrides of interface CardReaderCapabilities
	@Override
	public CardReaderKeyPad getKeyPadInformation()
	{
		return mKeyPadInformation;
	}

	public void setKeyPadInformation(CardReaderKeyPad keypadInfo)
	{
		this.mKeyPadInformation = keypadInfo;
	}

	@Override
	public SupportedPaymentTypes getPaymentCapabilities()
	{
		return mPaymentCapabilities;
	}

	public void setPaymentCapabilities(SupportedPaymentTypes paymentCaps)
	{
		this.mPaymentCapabilities = paymentCaps;
	}

	@Override
	public boolean isBeeperPresent()
	{
		return mIsBeeperPresent;
	}

	public void setBeeperPresent(boolean isBeeperPresent)
	{
		mIsBeeperPresent = isBeeperPresent;
	}

	@Override
	public boolean hasBuiltInPrinter()
	{
		return mHasBuiltInPrinter;
	}

	public void setBuiltInPrinter(boolean hasPrinter)
	{
		mHasBuiltInPrinter = hasPrinter;
	}
}
