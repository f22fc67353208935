/*
 * Reports every model as supported now and before without reading any swiper flag, and offers no
 * online ordering and an empty swiper type.
 */
package com.paypal.merchant.sdk.internal.compatibility;

public class UKCompatibility extends DeviceCompatibilityPrivate {

	public UKCompatibility(SwiperCompatibility swiperCompat){
		super(swiperCompat);
	}

	@Override
	public boolean isModelSupported() {
		return true;
	}

	@Override
	public boolean wasModelSupported() {
		return true;
	}

	@Override
	public boolean canOrderSwiperOnline() {
		return false;
	}

	@Override
	public String specifySwiperTypeToSend() {
		return "";
	}
}
