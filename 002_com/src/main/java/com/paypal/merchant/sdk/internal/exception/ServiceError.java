/*
 * An unchecked exception that carries a service error's code, type, details and mapped common
 * error alongside its message. Every constructor funnels into the four-string one, which passes
 * the message to RuntimeException. The shorter ones leave the type null. The common error stays
 * null unless it is supplied by one of the two constructors that take it or by setCommonError.
 */
package com.paypal.merchant.sdk.internal.exception;

import com.paypal.merchant.sdk.internal.LibraryErrors;
import com.paypal.merchant.sdk.internal.service.ServiceNetworkResponse;

/**
 * An error reported by a service call or by the SDK itself: the error code, its type, a message,
 * details, and the common error it maps to (see LibraryErrors.mapApiErrors).
 */
public class ServiceError extends RuntimeException {

    private String mErrorCode;
    private String mErrorType;
    private String mDetails;
    /**
     * The only field with a setter, so it can be replaced after the error is built.
     */
    private LibraryErrors.CommonErrors mCommonError;

    public ServiceError(String errorCode, String message, String details) {
        this(errorCode, null, message, details);
    }

    public ServiceError(String errorCode, String message, String details, LibraryErrors.CommonErrors commonError) {
        this(errorCode, null, message, details);
        mCommonError = commonError;
    }

    public ServiceError(String errorCode, String errorType, String message, String details) {
        super(message);
        mErrorCode = errorCode;
        mErrorType = errorType;
        mDetails = details;
    }

    public ServiceError(ServiceNetworkResponse networkResponse, String errorCode, String errorType, String message,
                        String details, LibraryErrors.CommonErrors commonError) {
        this(errorCode, errorType, message, details);
        mCommonError = commonError;
    }

    public String getErrorCode() {
        return mErrorCode;
    }

    public String getErrorType() {
        return mErrorType;
    }

    public String getDetails() {
        return mDetails;
    }

    public LibraryErrors.CommonErrors getCommonError() {
        return mCommonError;
    }

    public void setCommonError(LibraryErrors.CommonErrors commonError) {
        mCommonError = commonError;
    }
}
