/*
 * Base class for the country variants. It extends SwiperCompatibility, is built from an existing
 * instance through super, and declares three country-specific answers.
 */
package com.paypal.merchant.sdk.internal.compatibility;

import com.paypal.merchant.sdk.domain.DeviceCompatibility;

abstract public class DeviceCompatibilityPrivate extends SwiperCompatibility implements DeviceCompatibility {

    abstract public boolean wasModelSupported();

    public DeviceCompatibilityPrivate(SwiperCompatibility compatibility) {
        super(compatibility);
    }

    abstract public boolean canOrderSwiperOnline();

    abstract public String specifySwiperTypeToSend();
}
