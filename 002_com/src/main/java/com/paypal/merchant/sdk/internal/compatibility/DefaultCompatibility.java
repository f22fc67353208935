/*
 * Fallback variant used when the country is missing or unmatched. It answers the same as AU: the
 * model is supported now and before, there is no online ordering, and the swiper type is empty.
 */
package com.paypal.merchant.sdk.internal.compatibility;

public class DefaultCompatibility extends DeviceCompatibilityPrivate {
    public DefaultCompatibility(SwiperCompatibility swiperCompatibility) {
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
