package com.paypal.merchant.sdk.internal.service;

import android.os.Build;

import com.paypal.merchant.sdk.internal.SDKCore;
import com.paypal.merchant.sdk.internal.util.Logging;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * The table of named servers the SDK can talk to, and the one in use.
 * <p/>
 * Each server is a name and a base URL (scheme://host[:port], no trailing slash). Here API
 * requests append their paths ("/webapps/...") to the base URL, mobile acquiring requests use
 * base URL + "/" + API name.
 * <p/>
 * More servers are added with {@link #setOptionalServerList(String)}, whose JSON is a flat
 * object of name to base URL, e.g. {"Local":"http://127.0.0.1:8123"}.
 */
public class AllServers {
    private static final String LOG_TAG = AllServers.class.getSimpleName();

    private static final String LIVE = "Live";
    private static final String SANDBOX = "Sandbox";

    /**
     * Name to base URL, in the order the servers were added.
     */
    private static final LinkedHashMap<String, String> sServers = new LinkedHashMap<String, String>();

    private static String sServerName = LIVE;

    /**
     * Adds the built-in servers. Servers added before by setOptionalServerList are kept.
     */
    public static void Init() {
        sServers.put(LIVE, "https://api.live.example");
        sServers.put(SANDBOX, "https://api.sandbox.example");
    }

    /**
     * Selects the server to use by its name. A base URL that is not in the table is added under
     * itself as name. Any other unknown name leaves the selection as it was.
     */
    public static void setServerToUseGivenServiceName(String name) {
        if (null == name) {
            return;
        }
        if (!sServers.containsKey(name) && name.startsWith("http")) {
            sServers.put(name, trimSlash(name));
        }
        if (sServers.containsKey(name)) {
            sServerName = name;
        } else {
            Logging.d(LOG_TAG, "Unknown server name: " + name + ", still using " + sServerName);
        }
    }

    /**
     * Adds servers from a JSON object of name to base URL, e.g. {"Local":"http://127.0.0.1:8123"}.
     * A server of the same name is replaced.
     */
    public static void setOptionalServerList(String json) {
        try {
            JSONObject servers = new JSONObject(json);
            Iterator<String> names = servers.keys();
            while (names.hasNext()) {
                String name = names.next();
                sServers.put(name, trimSlash(servers.getString(name)));
            }
        } catch (JSONException e) {
            Logging.d(LOG_TAG, "Unable to parse server list: " + e.toString());
        }
    }

    public static String getServerName() {
        return sServerName;
    }

    public static boolean isLive() {
        return LIVE.equals(sServerName);
    }

    public static boolean isSandbox() {
        return SANDBOX.equals(sServerName);
    }

    public static String[] getAllConfiguredServers() {
        return sServers.keySet().toArray(new String[sServers.size()]);
    }

    /**
     * @return a copy of the table, name to base URL
     */
    public static HashMap<String, String> getAllConfiguredServersMap() {
        return new LinkedHashMap<String, String>(sServers);
    }

    /**
     * @return the base URL of the server in use, without a trailing slash
     */
    public static String getHereAPIBaseURI() {
        return sServers.get(sServerName);
    }

    /**
     * @return the URL of a mobile acquiring API on the server in use
     */
    public static String getUrlForApi(String apiName) {
        return getHereAPIBaseURI() + "/" + apiName;
    }

    /**
     * @return the value of the X-PAYPAL-REQUEST-SOURCE header
     */
    public static String getRequestSource() {
        return "MerchantSDK-Android-" + SDKCore.getVersionString();
    }

    public static String getUserAgent() {
        return "MerchantSDK/" + SDKCore.getVersionString() + " (Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + ")";
    }

    private static String trimSlash(String url) {
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    public static class Utils {

        /**
         * @return the base URL of the platform payments API ("/v1/payments/...") for the given
         * Here API base URL: the same server
         */
        public static String transformUrlOAuth(String baseUrl) {
            return baseUrl;
        }

        /**
         * @return the URL of an NVP API for the given API URL: the same URL
         */
        public static String transformUrlSession(String url) {
            return url;
        }
    }
}
