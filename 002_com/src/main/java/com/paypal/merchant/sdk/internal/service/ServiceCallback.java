package com.paypal.merchant.sdk.internal.service;

import com.paypal.merchant.sdk.internal.exception.ServiceError;

import java.util.ArrayList;
import java.util.List;

/**
 * *Do not modify this file, it is part of the Merchant SDK*
 * <p/>
 * The base class used by the Merchant SDK to handle asynchronous service
 * calls via an invoke call back method, which can wait for the result.
 *
 * @param <T> the mutable type that will be returned from the service call
 */
public abstract class ServiceCallback<T> implements ServiceErrorHandler {
    
    /**
     * Errors build up across addError calls and nothing here clears them, so reusing one callback
     * for several calls carries earlier errors forward.
     */
    private List<ServiceError> mErrors = new ArrayList<ServiceError>();
	/**
	 * Starts as true, so every failure path must call setSuccess(false) explicitly.
	 */
	protected boolean mSuccess = true;
    
	public void setSuccess(boolean success) {
		this.mSuccess = success;
	}
   
    @Override
    public boolean isSuccess() {
        return mSuccess;
    }
    
    @Override
    public void addError(ServiceError se) {
        mErrors.add(se);
    }
    
    @Override
    public List<ServiceError> getErrors() {
        // Returns the live list rather than a copy; changes made through it affect hasErrors().
        return mErrors;
    }
    
    @Override
    public boolean hasErrors() {
        return (mErrors != null && !mErrors.isEmpty()) ? true : false;
    }
    
    /**
     * This method receives the result from the service call; a null
     * reference is passed when the call failed.
     * 
     * @param result the result of the service call, given in the T type
     */
    public abstract void invoke(T result);
    
}
