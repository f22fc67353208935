package com.paypal.merchant.sdk.internal.service;

/**
 * Exposes the interface for performing SDK operations against the
 * phone compatibility services.
 */
public interface SDKService {

    /**
     * The feature map is fetched through the service submit in SDKServiceImpl; the compatibility
     * map through a conditional GET whose Last-Modified value is stored.
     */
    public static final String SDK_FEATURE_MAP_URL = "https://www.paypalobjects.com/webstatic/mobile/retail-sdk/feature-map.json";
    public static final String DEVICE_COMPATIBILITY_MAP_URL = "https://www.paypalobjects.com/webstatic/mobile/json/android-compatibility.json";

    /**
     * Fetches feature map from CDN
     *
     * @param callback The callback instance to be invoked once the call completes
     */
    void getFeatureMap(ServiceCallback<String> callback);

    /**
     * Fetches list of the supported devices from CDN
     *
     * @param callback The callback instance to be invoked once the call completes
     * @param lastModifiedDate last modified date of the last downloaded list
     */
    void getDeviceCompatibilityMap(ServiceCallback<String> callback, String lastModifiedDate);
}
