package com.paypal.merchant.sdk.internal.service;

import android.location.Location;

/**
 * LocationService acts as an abstraction over the different possible implementation of getting
 * the locations.
 */

public interface LocationService {


    /**
     * Registers to get the location updates
     */
    void startLocationService();

    /**
     * Unregisters for location updates.
     */
    void endLocationService();

    /**
     * Check if the location provider is enabled.
     * @return boolean true/false
     */
    boolean isLocationProviderEnabled();

    /**
     * Return the current location of the current user.
     * @return Location - can be null if no location is found.
     */
    Location getCurrentLocation();

    /**
     * Checks if a location is found for the current user.
     * @return boolean value - true/false
     */
    boolean isLocationFound();

}
