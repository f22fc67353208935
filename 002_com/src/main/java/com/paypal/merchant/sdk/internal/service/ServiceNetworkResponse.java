package com.paypal.merchant.sdk.internal.service;

import com.android.volley.NetworkResponse;

import java.util.Map;

/**
 * The raw result of a network call (status, body, headers) as handed to
 * {@link ServiceResponse#parseResponse(ServiceNetworkResponse)}.
 */
public class ServiceNetworkResponse extends NetworkResponse {

    public ServiceNetworkResponse(int statusCode, byte[] data, Map<String, String> headers, boolean notModified) {
        super(statusCode, data, headers, notModified);
    }

    /**
     * A 200 response with the given body and no headers.
     */
    public ServiceNetworkResponse(byte[] data) {
        super(data);
    }
}
