// Stand-in for Google Play services' com.google.android.gms.common.ConnectionResult
// (play-services-base, an AAR not served by Maven Central). Only the members the SDK calls.
package com.google.android.gms.common;

/**
 * The result of connecting to Google Play services.
 */
public class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;

    private final int mErrorCode;

    public ConnectionResult(int errorCode) {
        mErrorCode = errorCode;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    /**
     * A missing service has nothing the user could do to resolve it here.
     */
    public boolean hasResolution() {
        return false;
    }
}
