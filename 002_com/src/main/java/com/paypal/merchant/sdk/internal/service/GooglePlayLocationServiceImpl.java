/*
 * Supplies the device location through a Google Play services client that connects on demand. The
 * private constructor runs once through the Lazy holder, builds the shared static client and
 * registers this instance for its connection callbacks. startLocationService connects only when
 * Play services report themselves available. The connection callbacks and getCurrentLocation all
 * write one shared cached location, so getCurrentLocation returns null until the client has
 * connected.
 */
package com.paypal.merchant.sdk.internal.service;

import android.location.Location;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.paypal.merchant.sdk.internal.SDKCore;
import com.paypal.merchant.sdk.internal.util.Logging;

/**
 * Implementation class for fetching location from GooglePlay services.
 */

public class GooglePlayLocationServiceImpl implements LocationService, GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {
    private static final String LOG_TAG = GooglePlayLocationServiceImpl.class.getSimpleName();

    /**
     * Shared cache of the last fix; it is cleared on suspension, on connection failure, or when
     * read while the client is disconnected.
     */
    private static Location sCurrentLocation;
    private static GoogleApiClient sLocationClient;

    private GooglePlayLocationServiceImpl() {
        sLocationClient = new GoogleApiClient.Builder(SDKCore.getContext())
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
    }

    private static GooglePlayLocationServiceImpl sInstance;

    public static GooglePlayLocationServiceImpl getInstance() {
        return GooglePlayLocationServiceImpl.Lazy.INSTANCE;
    }

    /**
     * Holder idiom: the JVM initializes this class, and so runs the constructor, only on the first
     * getInstance call, and only once even across threads.
     */
    private static class Lazy {
        private static final GooglePlayLocationServiceImpl INSTANCE =
                new GooglePlayLocationServiceImpl();
    }

    @Override
    public void startLocationService() {
         Logging.d(LOG_TAG, "startLocationService IN");
        if (isLocationProviderEnabled()) {
            // Skipping connect while connected or still connecting keeps repeated start calls from
            // issuing duplicate connection attempts.
            if (!sLocationClient.isConnected() && !sLocationClient.isConnecting()) {
                Logging.d(LOG_TAG, "startLocationService connecting to location client");
                sLocationClient.connect();
            }
        }
    }

    @Override
    public void endLocationService() {
        Logging.d(LOG_TAG, "endLocationService IN");
        if (sLocationClient.isConnected()) {
            Logging.d(LOG_TAG, "endLocationService disconnecting from location client");
            sLocationClient.disconnect();
        }
    }

    @Override
    public boolean isLocationProviderEnabled() {
        // Any result other than SUCCESS (for example a missing or outdated Play services install)
        // makes startLocationService a no-op.
        int responseCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(SDKCore.
                getContext());
        if (ConnectionResult.SUCCESS == responseCode) {
            Logging.d(LOG_TAG, "Google Play Location Service is available on this device.");
            return true;
        } else {
            Logging.e(LOG_TAG, "Google Play Location Service Unavailable. ErrorCode : " +
                    responseCode);
            return false;
        }
    }

    @Override
    public Location getCurrentLocation() {

        if (sLocationClient.isConnected()) {
            // getLastLocation can return null when no fix exists yet, and the cache is overwritten
            // with that null.
            sCurrentLocation = LocationServices.FusedLocationApi.getLastLocation(sLocationClient);
            if(null != sCurrentLocation) {
                Logging.d(LOG_TAG, "getCurrentLocation New Location information : " +
                        sCurrentLocation.getLatitude() + ", " + sCurrentLocation.getLongitude());
            }
        } else {
            Logging.e(LOG_TAG, "getCurrentLocation locationClient not connected. Hence no location" +
                    " can be found");
            sCurrentLocation = null;
        }

        return sCurrentLocation;
    }

    @Override
    public boolean isLocationFound() {
        // Reads only the cache without querying a fresh fix, so this reflects the last onConnected
        // or getCurrentLocation result.
        boolean isLocationFound = sLocationClient.isConnected() && sCurrentLocation != null;
        Logging.d(LOG_TAG, "is location found : " + isLocationFound);
        return isLocationFound;
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        Logging.d(LOG_TAG, "Location client successfully connected with the Play Services.");
        // Seeding the cache here lets isLocationFound report true before any caller has invoked
        // getCurrentLocation.
        sCurrentLocation = LocationServices.FusedLocationApi.getLastLocation(sLocationClient);
    }

    @Override
    public void onConnectionSuspended(int cause) {
        Logging.e(LOG_TAG, "Location client was disconnected with the Play Services.");
        sCurrentLocation = null;
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Logging.e(LOG_TAG, "Location client failed to connect with the Play Services." +
                " Error code : " + connectionResult.getErrorCode() + " , Has resolution ? : " +
                connectionResult.hasResolution());
        sCurrentLocation = null;
    }

}
