package com.paypal.merchant.sdk.domain;

/**
 * An error corresponding to an error code supported by the library.
 * 
 * @param <T>
 *            the Type of error code
 */
public class PPError<T> {

    /**
     * Type of Basic Errors.
     */
    public enum BasicErrors {
        Success, Failure, NoNetworkAvailableError, Unknown, NotYetImplemented
    };

    private T mErrorCode;
    private String mDetailErrorCode;
    private String mDetailDescription;
    private String mDeveloperErrorMessage;

    /**
     * @param nErrorId Error code
     */
    public PPError(T nErrorId) {
        mErrorCode = nErrorId;
    }

    /**
     * The message becomes the detailed description, so getDetailErrorCode returns null for errors
     * built this way.
     */
    public PPError(T nErrorId, String detailedMessage) {
        mErrorCode = nErrorId;
        mDetailDescription = detailedMessage;
    }

    /**
     * @param nErrorId Error code
     * @param errorcode Error code received from server
     * @param errorMessage Error Message from server
     */
    public PPError(T nErrorId, String errorcode, String errorMessage) {
        mErrorCode = nErrorId;
        mDetailErrorCode = errorcode;
        mDetailDescription = errorMessage;
    }

    public String getDetailedMessage() {
        return mDetailDescription;
    }

    public T getErrorCode() {
        return mErrorCode;
    }

    public void setErrorCode(T errorCode) {
        mErrorCode = errorCode;
    }

    public String getDetailErrorCode() {
        return mDetailErrorCode;
    }

    /**
     * @param developerErrorMessage the error's details meant for the app developer
     */
    public void setDeveloperErrorMessage(String developerErrorMessage) {
        mDeveloperErrorMessage = developerErrorMessage;
    }

}
