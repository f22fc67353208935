package com.paypal.merchant.sdk.internal.service;

/**
 * *Do not modify this file, it is part of the Merchant SDK*
 * <p/>
 * Provides an common interface for remote service responses
 *
 * @param S the success return type
 * @param T the failure return type
 */
public interface ServiceResponse<S, T> extends ServiceErrorHandler {

    /**
     * The implementation of this method will parse the remote response,
     * this may include checking the header response status, or
     * parsing the payload via an iterative XML parser, such as SAX or
     * DOM, or by using JSON parsed via the Google gson for android.
     * <p/>
     * This will depend largely on the service interface implementation
     * and depend upon the convenience the user of this interface likes,
     * for the same disciplines of writing error free code (robustness!)
     * should apply.
     *
     * @param serviceNetworkresponse the generic collection of the network request's response
     */
    public void parseResponse(ServiceNetworkResponse serviceNetworkresponse);

    /**
     * This method should be called from within the parseResponse()
     * method implementation when a service call was a success, e.g.
     * parsing success payload from the response, or checking for a
     * successful response code
     *
     * @param seccessType the remote services unmarshalled/transformed
     *                    response
     */
    public void onSuccess(S seccessType);

    /**
     * This method should be called from within the parseResponse()
     * method implementation when a service call was a failure, e.g.
     * parsing error payload from the response, or checking for an
     * unsuccessful response code
     *
     * @param serviceError the remote services unmarshalled/transformed
     *                     error response
     */
    public void onFailure(T serviceError);

    /**
     * The correlation id for the call.
     *
     * @return String
     */
    public String getCorrelationId();

    /**
     * The correlation id for the call.
     */
    public void setCorrelationId(String transactionId);

    /**
     * @return the network response last given to parseResponse
     */
    public ServiceNetworkResponse getNetworkResponse();

    /**
     * Records an HTTP failure whose body could not be parsed as an error.
     */
    public void basicHttpFailureResponse(ServiceNetworkResponse response);

    /**
     * @return true if an empty body is a valid response
     */
    public boolean canHandleEmptyResponse();

}
