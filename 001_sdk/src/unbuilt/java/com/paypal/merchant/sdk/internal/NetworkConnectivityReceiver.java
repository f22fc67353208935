/*
 * Keeps the shared NetworkState in step with Android connectivity broadcasts: a single, lazily
 * created receiver reads each connectivity-change intent and records whether the device is
 * connected.
 */
package com.paypal.merchant.sdk.internal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.paypal.merchant.sdk.internal.util.Logger;

public class NetworkConnectivityReceiver extends BroadcastReceiver {

    private static final String logTag = "PPHSDK+NetworkConnectivityReceiver";

    private static NetworkConnectivityReceiver instance;

    /**
     * Creates the instance on the first call and returns that same instance on every later call.
     */
    public static NetworkConnectivityReceiver getInstance () {
        if (null == instance) {
            instance = new NetworkConnectivityReceiver();
        }
        return instance;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Logger.d(logTag, "onReceive." + action);
        if (action.equals("android.net.conn.CONNECTIVITY_CHANGE")) {
            // The extra defaults to false, so a change broadcast without it marks the device as
            // connected. Any other action leaves the state unchanged.
            if (intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)) {
                NetworkState.setConnected(false);
            } else {
                NetworkState.setConnected(true);
            }
        }
    }

}
