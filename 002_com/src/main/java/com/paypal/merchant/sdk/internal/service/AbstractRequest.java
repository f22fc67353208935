package com.paypal.merchant.sdk.internal.service;

import com.android.volley.Request;

import java.util.Date;

/**
 * Base of every service request: keeps the time the request was built, for the elapsed time
 * that is logged with its result.
 */
public abstract class AbstractRequest implements ServiceRequest {

    /**
     * Set when the request is built; subclasses may set it again.
     */
    protected Date mStartTime = new Date();

    @Override
    public String getLoggingName() {
        return getClass().getSimpleName();
    }

    @Override
    public Boolean loggingAllowed() {
        return true;
    }

    @Override
    public String getCustomLoggingPayload() {
        return null;
    }

    public Date getStartTime() {
        return mStartTime;
    }

    @Override
    public long getTimeSinceRequestBegan() {
        // In milliseconds.
        return (new Date().getTime() - getStartTime().getTime());
    }

    public abstract Request.Priority getPriority();
}
