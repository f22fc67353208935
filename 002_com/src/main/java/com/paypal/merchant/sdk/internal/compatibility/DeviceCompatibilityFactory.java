/*
 * Chooses a compatibility variant from the active merchant's user country and shares the device's
 * swiper compatibility with it.
 */
package com.paypal.merchant.sdk.internal.compatibility;

import com.paypal.merchant.sdk.domain.Merchant;
import com.paypal.merchant.sdk.internal.SDKCore;
import com.paypal.merchant.sdk.internal.domain.Country;

public class DeviceCompatibilityFactory {
    public static DeviceCompatibilityPrivate createDeviceCompatibility() {
        // This stays null when there is no active merchant. The swiper compatibility passed in can
        // also be null if the service has not yet built it.
        DeviceCompatibilityPrivate deviceCompatibility = null;
        Merchant activeMerchant = SDKCore.getActiveMerchant();
        if (null != activeMerchant) {
            Country countryCode = activeMerchant.getUserCountry();
            SwiperCompatibility swiperCompatibility = DeviceCompatibilityServiceImpl
                    .getInstance().getSwiperCompatibility();

            // The default is created first, so a missing or unknown country code falls back to it.
            deviceCompatibility = new DefaultCompatibility(swiperCompatibility);

            if (null != countryCode && null != countryCode.getCode()) {
                // Codes match case-insensitively, so "gb" also selects UKCompatibility. Only US,
                // GB, AU and JP have their own classes.
                if (countryCode.getCode().equalsIgnoreCase("US")) {
                    deviceCompatibility = new USCompatibility(swiperCompatibility);
                } else if (countryCode.getCode().equalsIgnoreCase("GB")) {
                    deviceCompatibility = new UKCompatibility(swiperCompatibility);
                } else if (countryCode.getCode().equalsIgnoreCase("AU")) {
                    deviceCompatibility = new AUCompatibility(swiperCompatibility);
                } else if (countryCode.getCode().equalsIgnoreCase("JP")) {
                    deviceCompatibility = new JPCompatibility(swiperCompatibility);
                }
            }
        }
        return deviceCompatibility;
    }
}
