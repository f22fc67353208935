package com.paypal.merchant.sdk.internal.service;

import com.paypal.merchant.sdk.internal.exception.ServiceError;

import java.util.List;

/**
 * The success flag and error list shared by service responses and service callbacks.
 */
public interface ServiceErrorHandler {

    public boolean isSuccess();

    public void addError(ServiceError serviceError);

    public List<ServiceError> getErrors();

    public boolean hasErrors();

    /**
     * The correlation id of the call, or null when there is none.
     */
    public default String getCorrelationId() {
        return null;
    }
}
