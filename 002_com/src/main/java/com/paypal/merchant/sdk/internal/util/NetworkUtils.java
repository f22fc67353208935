/*
 * Answers connectivity questions for the SDK from Android system services reached through the
 * context SDKCore provides, and maps HTTP status codes to short messages. networkAvailable counts
 * every reported network that is connected or connecting. isNetworkAvailable looks only at the
 * active network and requires it to be fully connected. getAirplaneMode reads the system airplane
 * setting. getDeviceIP tries the Wi-Fi address first, then the first non-loopback IPv4 address on
 * any interface, and finally a fixed literal. All methods are static and keep no state apart from
 * the log tag.
 */
package com.paypal.merchant.sdk.internal.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.text.format.Formatter;

import com.paypal.merchant.sdk.internal.SDKCore;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * SDK internal use only.
 */
public class NetworkUtils {
    private static final String LOG_TAG = "NetworkUtils";

    //================================== Publics ===================================================

    /**
     * returns true if any network is available
     */
    public static boolean networkAvailable()
    {
        boolean retValue = false; // Default to false. A network is not available.

        ConnectivityManager cm = (ConnectivityManager) SDKCore.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        int connectedNets = 0;
        NetworkInfo[] nets = cm.getAllNetworkInfo();

        // check all the network states
        for (NetworkInfo netInfo : nets) {
            Logging.e(LOG_TAG, "networkAvailable: network " + netInfo.getTypeName() +
                    " subtype " + netInfo.getSubtypeName() +
                    " state " + netInfo.getState());

            NetworkInfo.State state = netInfo.getState();
            // CONNECTING counts the same as CONNECTED, so a network that is still coming up
            // already makes the result true.
            if (state == NetworkInfo.State.CONNECTED || state == NetworkInfo.State.CONNECTING) {
                // if either of these is set, then there is a network available.
                connectedNets++;
            }
        }

        // Zero matches also covers an empty array from getAllNetworkInfo, which leaves the result
        // at false.
        if (connectedNets == 0) {
            Logging.d(LOG_TAG, "no network available");
        }

        // there is a network available
        if (connectedNets > 0) 
        {
            retValue = true;
        }

        return retValue;
    }

    /**
     * returns true if the device is in airplane mode, indicating no networks
     */
    public static  boolean getAirplaneMode()
    {
        boolean retValue = false; // Default value

        // The default of 0 makes a missing setting read as off. Any nonzero value counts as on.
        int on = Settings.System.getInt(
                SDKCore.getContext().getContentResolver(),
                Settings.System.AIRPLANE_MODE_ON, 0);

        if (on != 0) {
            Logging.d(LOG_TAG, "getAirplaneMode: airplane mode is on");
            retValue = true;
        }

        return retValue;
    }

    /**
     * returns true if there is an active data connection
     * or wifi connection
     */
    public static boolean isNetworkAvailable()
    {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) SDKCore.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when there is no default network, so the null check
        // must come before isConnected.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    public static String getDeviceIP() {
        try {
            WifiManager wifiManager = (WifiManager) SDKCore.getContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            // An address of 0 means Wi-Fi has no address, so the code falls through to the
            // interface scan. Any exception in this block, such as a null service or null
            // connection info, falls through the same way.
            int ipAddress = wifiInfo.getIpAddress();

            if (ipAddress != 0) {
                return Formatter.formatIpAddress(ipAddress);
            }
        } catch (Exception e){}

        try {
            // The first match in enumeration order wins. A SocketException ends the scan early and
            // leads to the literal fallback.
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (inetAddress instanceof Inet4Address && !inetAddress.isLoopbackAddress()) {
                        return inetAddress.getHostAddress();
                    }
                }
            }
        } catch (SocketException ex) {}
        // Reached when neither lookup yields an address, so callers never get null.
        return "10.0.0.1";
    }

    /**
     * Returns the error message associated with the HTTP error code
     *
     * @param statusCode http status code
     * @return error message
     */
    public static String getBasicHttpStatusErrorMessage(int statusCode) {
        String errorMsg = "";

        // The switch always overwrites the empty initial value. Any code not listed here, such as
        // 402, 502 or a 2xx code, gets the default message.
        switch (statusCode) {
            // Handle 4xx errors
            case 400: errorMsg = "Bad Request.";
                break;
            case 401: errorMsg = "Unauthorized Request.";
                break;
            case 403: errorMsg = "Forbidden Request.";
                break;
            case 404: errorMsg = "Request URL Not Found.";
                break;
            case 408: errorMsg = "Request Time Out.";
                break;
            case 413: errorMsg = "Request Too Long.";
                break;
            case 414: errorMsg = "Request URI Too Long.";
                break;
            // Handle 5xx errors
            case 500: errorMsg = "Internal Server Error.";
                break;
            case 503: errorMsg = "Service Unavailable.";
                break;

            default: errorMsg = "Request Error.";
        }

        return errorMsg;
    }
}
