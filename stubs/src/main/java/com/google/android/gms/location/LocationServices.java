// Stand-in for Google Play services' com.google.android.gms.location.LocationServices
// (play-services-location, an AAR not served by Maven Central). Only the members the SDK calls.
package com.google.android.gms.location;

import android.location.Location;

import com.google.android.gms.common.api.GoogleApiClient;

/**
 * The fused location API of Google Play services, which are not available here.
 */
public class LocationServices {

    /**
     * Names the location API when building a client.
     */
    public static final Object API = new Object();

    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

    public static class FusedLocationProviderApi {

        /**
         * @return the last known location, null when the client is not connected (always here)
         */
        public Location getLastLocation(GoogleApiClient client) {
            return null;
        }
    }
}
