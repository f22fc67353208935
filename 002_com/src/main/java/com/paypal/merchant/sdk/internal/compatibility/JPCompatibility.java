package com.paypal.merchant.sdk.internal.compatibility;

/**
 * Current and past support both follow the Roam G4X flag alone. The Syvivia and G3X flags play no
 * part here, and no online ordering or swiper type is offered.
 */
public class JPCompatibility extends DeviceCompatibilityPrivate {

    public JPCompatibility(SwiperCompatibility swiperCompat) {
        super(swiperCompat);
    }

    @Override
    public boolean isModelSupported() {
        return isRoamG4XSupported();
    }

    @Override
    public boolean wasModelSupported() {
        return wasRoamG4XSupported();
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
