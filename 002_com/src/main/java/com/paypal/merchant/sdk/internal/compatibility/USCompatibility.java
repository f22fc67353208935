package com.paypal.merchant.sdk.internal.compatibility;

import com.paypal.merchant.sdk.internal.util.SDKUtils;

public class USCompatibility extends DeviceCompatibilityPrivate {
    
    public USCompatibility(SwiperCompatibility swiperCompat) {

        super(swiperCompat);

        // The default check reads the support flags, so it can only run once the base constructor
        // has taken swiperCompat.
        setDefaultCompatibility();
    }

    @Override
    public boolean isModelSupported() {
        // A model is supported if it has Syvivia and G3X together, or G4X alone. For example,
        // Syvivia without G3X and without G4X is unsupported.
        return (isSyviviaSupported() && isRoamG3XSupported())
                || isRoamG4XSupported();
    }

    @Override
    public boolean wasModelSupported() {
        return (wasSyviviaSupported() && wasRoamG3XSupported())
                || wasRoamG4XSupported();
    }

    // Unknown devices without any supported swiper default to Roam G4X
    private void setDefaultCompatibility() {

        if (!isDeviceFoundInList() && !isModelSupported()) {

            super.setRoamG4XSupported(true);
            // The forced G4X default is stored as a preference as well as in memory.
            SDKUtils.setPreference("CompatibilityPreference", "supportedForRoamG4X", true);
        }
    }

    @Override
    public boolean canOrderSwiperOnline() {
        return true;
    }

    @Override
    public String specifySwiperTypeToSend() {

        // "G4X" is sent only when G4X is the sole supported swiper. Any Syvivia or G3X support
        // sends an empty string.
        return isRoamG4XSupported() && !isSyviviaSupported() && !isRoamG3XSupported() ? "G4X" : "";
    }
}
