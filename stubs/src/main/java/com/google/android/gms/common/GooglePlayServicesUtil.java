// Stand-in for Google Play services' com.google.android.gms.common.GooglePlayServicesUtil
// (play-services-base, an AAR not served by Maven Central). Only the members the SDK calls.
package com.google.android.gms.common;

import android.content.Context;

/**
 * Google Play services are not part of this build, so they are never available: callers use
 * their own location service instead.
 */
public class GooglePlayServicesUtil {

    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SERVICE_MISSING;
    }
}
