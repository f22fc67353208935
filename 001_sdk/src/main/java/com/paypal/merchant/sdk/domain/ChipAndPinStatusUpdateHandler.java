package com.paypal.merchant.sdk.domain;

/**
 * Defines the interface for handling chip and pin status updates. The onInitiated and onCompleted
 * methods are called in pairs.
 *
 * @param <T> The type of the response object
 * @param <E> The type of the error
 */
public interface ChipAndPinStatusUpdateHandler<T, E> {

    /**
     * Called when a chip and pin transaction has been started.
     *
     * @param successResponse The response content for success case.
     * @param error           The error result for error case, user must check for specific error code to understand
     * @see com.paypal.merchant.sdk.domain.PPError
     */
    void onInitiated(T successResponse, E error);

    /**
     * Called when a status has changed between the {@code onInitiated} and {@code onCompleted} calls.
     *
     * @param successResponse The response content for success case.
     * @param error           The error result for error case, user must check for specific error code to understand
     * @see com.paypal.merchant.sdk.domain.PPError
     */
    void onStatusUpdated(T successResponse, E error);

    /**
     * Called when a chip and pin transaction has been completed.
     *
     * @param successResponse The response content for success case.
     * @param error           The error result for error case, user must check for specific error code to understand
     * @see com.paypal.merchant.sdk.domain.PPError
     */
    void onCompleted(T successResponse, E error);
}
