package com.paypal.merchant.sdk.internal.service;

import java.util.Map;

/**
 * *Do not modify this file, it is part of the Merchant SDK*
 * <p/>
 * Provides an common interface for remote service requests
 */
public interface ServiceRequest {

    /**
     * @return user friendly endpoint URI of service
     */
    public String getURI();

    /**
     * The REST request method with which the request is executed.
     * <p/>
     * Each service supplies the request with one of the following
     * REST request methods:
     * <ul>
     * <li>GET
     * <li>POST
     * <li>PUT
     * <li>DELETE
     * </ul>
     *
     * @return the request method type supplied by the invoked service
     */
    public RequestMethod getRequestMethod();

    /**
     * Defines the preset header values for a given service request.
     * <p/>
     * The header values map is a key value pair collection
     * object used during client transaction for building the request
     * in combination with the {@link com.paypal.merchant.sdk.internal.service.ServiceRequest#getPayloadAsString()} payload string
     *
     * @return a map of predefined key,value pair header values to be used for a remote service request
     */
    public Map<String, String> getHeaderValues();

    /**
     * Creates a request dependent payload string to be used for a remote service request
     * <p/>
     * The payload string is a concatenation of the payload's values that will be sent as a part of the message's payload
     * The payload string, can be represented as simple query string format
     *
     * @return the request dependent payload
     */
    public String getPayloadAsString();

    /**
     * Flag indicating the maximum number of retry attempts allowed for a
     * subscribing service
     *
     * @return the max retry attempts a subscribing service can handle
     */
    public int getMaxRetries();

    /**
     * Flag indicating the network timeout allowed by the volley framework in
     * milliseconds.
     */
    public int getMaxNetworkTimeout();

    /**
     * @return the name under which the request and its result are logged
     */
    public String getLoggingName();

    /**
     * @return true if the request and its result may be logged
     */
    public Boolean loggingAllowed();

    /**
     * @return the payload to log instead of {@link #getPayloadAsString()}, or null to log that one
     */
    public String getCustomLoggingPayload();

    /**
     * @return the milliseconds since the request was built
     */
    public long getTimeSinceRequestBegan();

    /**
     * Identifies the types of request methods supported by most (REST) web service calls.
     */
    public enum RequestMethod {GET, POST, PUT, DELETE;}

}
