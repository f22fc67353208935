/*
 * Listens for Android connectivity broadcasts and passes the network state on to SDKCore. The
 * network is marked unavailable when the broadcast reports no connectivity, and available
 * otherwise.
 */
package com.paypal.merchant.sdk.internal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.paypal.merchant.sdk.internal.util.Logging;

public class NetworkConnectivityReceiver extends BroadcastReceiver {

    private static final String LOG_TAG = NetworkConnectivityReceiver.class.getSimpleName();
    private static NetworkConnectivityReceiver sReceiver;

    /**
     * Created on the first call; each later call returns that same instance.
     */
    public static NetworkConnectivityReceiver getInstance() {
        if (sReceiver == null) {
            sReceiver = new NetworkConnectivityReceiver();
        }
        return sReceiver;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Logging.d(LOG_TAG, "onReceive."  + action);

        if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            // A broadcast without EXTRA_NO_CONNECTIVITY defaults to false and so counts as network
            // available. Broadcasts with any other action are only logged.
            boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false) ;
            if (noConnectivity) {
                SDKCore.setNetworkAvailable(false);

            } else {
                SDKCore.setNetworkAvailable(true);

            }
        }
    }
}
