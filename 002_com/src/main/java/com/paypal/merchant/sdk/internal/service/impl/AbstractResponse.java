/*
 * Keeps the success flag and an accumulating error list that every response type shares;
 * subclasses set isSuccess and call addError while parsing, and callers read both afterwards.
 */
package com.paypal.merchant.sdk.internal.service.impl;

import com.paypal.merchant.sdk.internal.exception.ServiceError;
import com.paypal.merchant.sdk.internal.service.ServiceErrorHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * Abstract implementation of basic properties that are common to all of our network responses.
 */
public abstract class AbstractResponse implements ServiceErrorHandler {
    /**
     * Starts false and becomes true only when a subclass's success handler sets it.
     */
    protected boolean isSuccess = false;

    private List<ServiceError> errors = new ArrayList<ServiceError>();

    @Override
    public boolean isSuccess() {
        return isSuccess;
    }

    @Override
    public void addError(ServiceError serviceError) {
        errors.add(serviceError);
    }

    @Override
    public boolean hasErrors() {
        return errors.size() > 0;
    }

    @Override
    public List<ServiceError> getErrors() {
        // Returns the live list rather than a copy, so changes the caller makes alter this
        // response's errors.
        return errors;
    }

    public String getCorrelationId() {
        // The base has no correlation ID; AbstractHereJsonResponse overrides this to return the
        // stored value.
        return null;
    }
}
