package com.paypal.merchant.sdk.internal.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.paypal.merchant.sdk.internal.SDKCore;
import com.paypal.merchant.sdk.internal.util.Logging;

import java.util.Calendar;

/**
 * Implementation class for location service implementation
 */
public class LocationServiceImpl extends BroadcastReceiver implements LocationListener, LocationService{

    // creating a TAG for logging purpose
    private static final String LOG_TAG = LocationServiceImpl.class.getSimpleName();

    // minimum milliseconds between location updates.
    private static final long MIN_TIME_BW_UPDATES = 1000;

    // minimum distance for the locations to have between previously known locations
    // for location update
    private static final long MIN_DISTANCE_CHANGE_FOR_UPDATES = 10;

    // max time for which the location information can be valid.
    private static final long MAX_TIME_LOCATION_UPDATE_VALID = 1000 * 10;

    private static LocationService mInstance = null;

    private LocationManager mLocationManager = null;

    private static Location mLastKnownLocation = null;

    private static boolean mRegisteredForUpdates = false;

    private static boolean mIsLocationReceiverRegistered = false;

    /**
     * Starts at -1, so the first getCurrentLocation call always takes the provider refresh branch.
     * Only onLocationChanged sets it; that refresh does not.
     */
    private static long mLastTimeLocationUpdated = -1;

    public static LocationService getInstance() {
        return LocationServiceImpl.Lazy.INSTANCE;
    }

    private static class Lazy {
        private static final LocationService INSTANCE =
                new LocationServiceImpl();
    }

    /**
     * Runs once, through the Lazy holder, on the first getInstance call, so SDKCore must already
     * hold a context.
     */
    private LocationServiceImpl(){

        mLocationManager = (LocationManager) SDKCore.getContext().
                         getSystemService(Context.LOCATION_SERVICE);

    }

    /**
     * Registering for the location changes services.
     */
    private void enableLocationServiceReceiver() {
        Logging.d(LOG_TAG, "enableLocationServiceReceiver IN");
        // don't register if it has already registered.
        if (!mIsLocationReceiverRegistered) {
            Logging.d(LOG_TAG, "enableLocationServiceReceiver: registering location service " +
                    "receiver.");
            // creating the intent filter for the receiver.
            IntentFilter mLocFilter = new IntentFilter();
            // adding action to the filter.
            mLocFilter.addAction("android.location.PROVIDERS_CHANGED");
            // registering the receiver and then enabling the flag.
            SDKCore.getContext().registerReceiver(this, mLocFilter);
            // The flag keeps the same receiver from being registered twice, and keeps
            // unregisterReceiver from running when nothing is registered, which throws
            // IllegalArgumentException.
            mIsLocationReceiverRegistered = true;
        }
    }

    /**
     * Method to unregister the location service receiver.
     */
    private void disableLocationServiceReceiver() {
        Logging.d(LOG_TAG, "disableLocationServiceReceiver IN");
        // unregister only if it has been registered.
        if (mIsLocationReceiverRegistered) {
            Logging.d(LOG_TAG, "disableLocationServiceReceiver: unregistering location service " +
                    "receiver.");
            // unregister from the context.
            SDKCore.getContext().unregisterReceiver(this);
            // disable the flag.
            mIsLocationReceiverRegistered = false;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
            // Any provider change re-runs startLocationService. It registers for updates only if
            // none are registered yet, so an existing listener is left as it is.
            startLocationService();
    }

    /**
     * Registering the LocationListener with the LocationManager to monitor location updates
     */
    synchronized private void registerForLocationUpdates() {
        Logging.d(LOG_TAG, "registerForLocationUpdates IN");
        if (null != mLocationManager) {
            if (!mRegisteredForUpdates) {
                Logging.d(LOG_TAG, "registerForLocationUpdates registering with LocationManager for the " +
                        "Location Updates");

                if (null != mLocationManager && mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                    Logging.d(LOG_TAG,"registerForLocationUpdates network provider is enabled. " +
                            "Hence registering for location updates with network provider");
                    mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                            MIN_TIME_BW_UPDATES, MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
                }
                if (null != mLocationManager && mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    Logging.d(LOG_TAG,"registerForLocationUpdates GPS provider is enabled. " +
                            "Hence registering for location updates with GPS provider");
                    mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                            MIN_TIME_BW_UPDATES, MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
                }
                // Set once at least one provider was requested. A provider enabled later is not
                // added until unregisterForLocationUpdates clears the flag.
                mRegisteredForUpdates = true;
            }
        }
    }

    private synchronized void unregisterForLocationUpdates() {
        Logging.d(LOG_TAG, "unregisterForLocationUpdates");
        if (null != mLocationManager) {
            if (mRegisteredForUpdates) {
                Logging.d(LOG_TAG, "unregisterForLocationUpdates: unregistering with " +
                        "LocationManager for the Location Updates");
                // will unregister from all the providers.
                mLocationManager.removeUpdates(this);
                mRegisteredForUpdates = false;
            }
        }
    }

    /**
     * Method to fetch the last know location from any of the location providers (network / gps)
     *
     * @return Location object
     */
    private Location getLastKnownLocation() {
        Location gpsLocation = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        Location networkLocation = mLocationManager.
                getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        Logging.d(LOG_TAG, "getLastKnownLocation: gpsLocation: " + gpsLocation +
                " networkLocation: " + networkLocation);

        // Prefers the fix with the later getTime(); on a tie the network fix wins. E.g. GPS at
        // 5000 ms and network at 5000 ms returns the network location.
        if (null == gpsLocation && null != networkLocation) {
            return networkLocation;
        } else if (null == networkLocation && null != gpsLocation) {
            return gpsLocation;
        } else if (null != gpsLocation && null != networkLocation) {
            // both are not null
            // then compare the time at which they are found.
            if (gpsLocation.getTime() > networkLocation.getTime()) {
                return gpsLocation;
            } else {
                return networkLocation;
            }
        } else {
            Logging.e(LOG_TAG, "getLastKnownLocation we don't have any location. " +
                    "returning null");
            return null;
        }
    }

    @Override
    public void startLocationService() {
        Logging.d(LOG_TAG, "startLocationMonitoring");
        enableLocationServiceReceiver();
        if (isLocationProviderEnabled()) {
            registerForLocationUpdates();
        }
    }

    @Override
    public void endLocationService() {
        Logging.d(LOG_TAG, "endLocationMonitoring");
        // The receiver is dropped first; otherwise a provider-change broadcast handled in between
        // could call startLocationService and register for updates again.
        disableLocationServiceReceiver();
        // unregistering for any updates even if it has not registered for
        // any updates.
        unregisterForLocationUpdates();
    }

    @Override
    public boolean isLocationProviderEnabled() {
        boolean isEnabled = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        Logging.d(LOG_TAG, "isLocationProviderEnabled: " + isEnabled);
        return isEnabled;
    }

    @Override
    public  Location getCurrentLocation() {
        Logging.d(LOG_TAG, "getCurrentLocation returning the current location: " +
                mLastKnownLocation);

        // With the 10 000 ms limit: updated at 1 000 ms, a call at 12 000 ms gives 11 000 > 10 000
        // and re-queries the providers. The refresh does not reset the timestamp, so past the
        // limit every call queries until onLocationChanged fires. A null from the providers keeps
        // the older cached location.
        long currentTime = Calendar.getInstance().getTimeInMillis();
        // update the last know location if it is empty
        // or the time which elapsed between the last update and now is
        // greater than some known amount of time set in MAX_TIME_LOCATION_UPDATE_VALID
        if ((currentTime - mLastTimeLocationUpdated) > MAX_TIME_LOCATION_UPDATE_VALID
                || null == mLastKnownLocation) {
            // fetching the last known location from the providers available.
            Location loc = getLastKnownLocation();
            if (null != loc) {
                mLastKnownLocation = loc;
            }
        }

        return mLastKnownLocation;
    }

    @Override
    public boolean isLocationFound() {
        boolean isLocationFound = false;

        // Goes through getCurrentLocation, so this check may also refresh the cached location.
        Location loc = getCurrentLocation();
        if (null != loc) {
            isLocationFound = true;
        }

        return isLocationFound;
    }

    @Override
    public void onLocationChanged(Location location) {
        Logging.d(LOG_TAG, "onLocationChanged. Updating the location: " + location);
        mLastKnownLocation = location;
        // The time of arrival on the device clock, not the fix's own time, is what
        // getCurrentLocation compares against.
        mLastTimeLocationUpdated = Calendar.getInstance().getTimeInMillis();
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        Logging.d(LOG_TAG, "onStatusChanged: " + provider);
    }
    @Override
    public void onProviderEnabled(String provider) {
        Logging.d(LOG_TAG, "onProviderEnabled: " + provider);
    }

    @Override
    public void onProviderDisabled(String provider) {
        Logging.d(LOG_TAG, "onProviderDisabled: " + provider);
    }
}
