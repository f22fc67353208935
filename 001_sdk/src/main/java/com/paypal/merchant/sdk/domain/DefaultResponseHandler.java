package com.paypal.merchant.sdk.domain;

/**
 * Defines the interface for handling web API responses. When making asynchronous calls with the SDK and a
 * DefaultResponseHandler, a call to onSuccess or a call to onError will eventually occur. You can use the object
 * passed to onError to see if there were any errors.
 *
 * @param <T> This can be any of the sdk objects
 * @see  com.paypal.merchant.sdk.domain.PPError
 */
public interface DefaultResponseHandler<T,E> {

    /**
     * Called when a response from the server has been successfully retrieved
     *
     * @param response The response content
     */
    void onSuccess(T response);

    /**
     * Called when there was an error while executing the service call.
     *
     * @param error {@link com.paypal.merchant.sdk.domain.PPError}
     * @see  com.paypal.merchant.sdk.domain.PPError
     */
    void onError(E error);
}
