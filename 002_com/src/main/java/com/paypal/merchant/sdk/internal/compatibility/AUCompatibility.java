/*
 * Compatibility variant for AU merchants. It reports the model as supported now and before, offers
 * no online swiper ordering, and sends an empty swiper type.
 */
package com.paypal.merchant.sdk.internal.compatibility;

public class AUCompatibility extends DeviceCompatibilityPrivate {

    public AUCompatibility(SwiperCompatibility swiperCompatibility) {
        super(swiperCompatibility);
    }

    @Override
    public boolean isModelSupported() {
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

    @Override
    public boolean wasModelSupported() {
        return true;
    }
}
