package com.paypal.merchant.sdk.internal.service;

import android.content.Context;

/**
 * *Do not modify this file, it is part of the Merchant SDK*
 * <p/>
 * An interface used internally throughout the Merchant SDK to give a common
 * interface for constructing, submitting to, and parsing dependent service
 * calls remotely.
 */
public interface ServiceInterface {

    /**
     * Must be called with an Android Context before submit. The Volley implementation builds its
     * request queue here, and submit adds every request to that queue, so a submit before init has
     * no queue to use.
     */
    public void init(Context context);

    /**
     * This method submits a generic service request and response to the
     * backend service with which it was implemented for.
     * <p/>
     * To implement the execution of submit method, create a separate thread and
     * then perform the networking transaction and parsing in the form of a
     * previously inner class generic implementation, a service interface
     * can simply submit the request, the implementation detail can vary.
     * <p/>
     * Implementation
     * 1) create instance of request and response objects
     * 2) create an inner class for submission
     *
     * @param serviceRequest  a generic service request object used throughout the sdk
     * @param serviceCallback mutable service call back invoked after remote call
     *                        made and response parsed
     */
    public void submit(final ServiceRequest serviceRequest,
                       InternalServiceCallback serviceCallback);

    /**
     * Flag for determining if the SDK is calling the service currently.
     */
    public boolean hasTasks();

}
