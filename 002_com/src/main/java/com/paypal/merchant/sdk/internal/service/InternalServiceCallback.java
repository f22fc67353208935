package com.paypal.merchant.sdk.internal.service;

/**
 * Interface definition for a callback after invoking an async service call.
 *
 * Internal callback which returns the wrapping object. Used by internal
 * classes only.
 *
 * @param <T> Object that implements ServiceResponse.
 */
public interface InternalServiceCallback<T extends ServiceResponse> {

    /**
     * PayPal SDK will invoke this method after calling an async service.
     *
     * @param response Object that has the response data.
     */
    void invoke(T response);

    /**
     * Returns the internal response object.
     *
     * @return The internal response object.
     */
    T getResponse();

}
