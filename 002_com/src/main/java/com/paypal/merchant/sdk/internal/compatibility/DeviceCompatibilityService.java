package com.paypal.merchant.sdk.internal.compatibility;

/**
 * This interface exposes methods that allow for the library to determine
 * device compatibility for a given model of phone.
 */
public interface DeviceCompatibilityService {
    /**
     * Name of the preferences store that holds all the keys below.
     */
    public static final String COMPATIBILITY_PREFERENCE = "CompatibilityPreference";

    /**
     * These three keys are also the JSON field names read from each server entry for the swiper
     * flags.
     */
    public static final String MODEL_COMPATIBLE_WITH_SYVIVIA = "supportedForSyvivia";
    public static final String MODEL_COMPATIBLE_WITH_ROAM_G3X = "supportedForRoamG3X";
    public static final String MODEL_COMPATIBLE_WITH_ROAM_G4X = "supportedForRoamG4X";
    /**
     * The *_PREVIOUSLY keys and WAS_DEVICE_FOUND_IN_LIST keep the values that were stored before
     * the latest server result overwrote the current keys, so both the old and new results stay
     * available.
     */
    public static final String MODEL_COMPATIBLE_WITH_SYVIVIA_PREVIOUSLY = "supportedForSyviviaPreviously";
    public static final String MODEL_COMPATIBLE_WITH_ROAM_G3X_PREVIOUSLY = "supportedForRoamG3XPreviously";
    public static final String MODEL_COMPATIBLE_WITH_ROAM_G4X_PREVIOUSLY = "supportedForRoamG4XPreviously";
    public static final String WAS_DEVICE_FOUND_IN_LIST = "wasDeviceFoundInList";
    public static final String IS_DEVICE_FOUND_IN_LIST = "isDeviceFoundInList";

    /**
     * Registers a listener that will be notified when the compatibility check has been completed.
     *
     * @param listener The compatibility listener to be registered.
     */
    void registerCompatibilityListener(CompatibilityCheckListener listener);

    /**
     * Unregisters a certain listener from being notified when the compatibility check has been
     * completed.
     *
     * @param listener The compatibility listener to be unregistered.
     */
    void unregisterCompatibilityListener(CompatibilityCheckListener listener);


    /**
     * Gets whether the server compatibility check has finished or a timer has timed out.
     *
     * @return true if the server compatibility check has finished or a timer has timed out,
     * false otherwise.
     */
    boolean hasCompatibilityCheckFinished();

    /**
     * Getter for SwiperCompatibility.
     *
     * @return SwiperCompatibility object
     */
    SwiperCompatibility getSwiperCompatibility();
}
