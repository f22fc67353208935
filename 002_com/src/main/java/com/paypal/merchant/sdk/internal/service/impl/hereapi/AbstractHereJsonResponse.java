/*
 * Parses JSON bodies in which a non-empty "errorCode" signals an error; any other valid object is
 * passed whole to the subclass's onSuccess. An error body sets the correlation ID, adds one
 * ServiceError and calls onFailure, while a body that won't parse adds a 01034 error without
 * calling either callback. It also keeps the raw network response and turns HTTP-level failures
 * into an error built from the status code and body. Subclasses implement onSuccess and onFailure
 * and set isSuccess, which callers read alongside the error list.
 */
package com.paypal.merchant.sdk.internal.service.impl.hereapi;

import com.paypal.merchant.sdk.internal.exception.ServiceError;
import com.paypal.merchant.sdk.internal.service.ServiceNetworkResponse;
import com.paypal.merchant.sdk.internal.service.ServiceResponse;
import com.paypal.merchant.sdk.internal.service.impl.AbstractResponse;
import com.paypal.merchant.sdk.internal.util.Logging;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Abstract implementation of basic properties that are common to all of our network
 * JSON responses.
 */
public abstract class AbstractHereJsonResponse extends AbstractResponse
        implements ServiceResponse<JSONObject, ServiceNetworkResponse> {

    private static final String LOG_TAG = AbstractHereJsonResponse.class.getSimpleName();

    /**
     * Assigned at the start of parsing, so getNetworkResponse returns null until parseResponse has
     * been called.
     */
    protected ServiceNetworkResponse networkResponse;

    private String mCorrelationId;

    @Override
    public ServiceNetworkResponse getNetworkResponse() {
        return networkResponse;
    }

    @Override
    public void parseResponse(ServiceNetworkResponse networkResponse) {
        this.networkResponse = networkResponse;
        try {
            JSONObject response = new JSONObject(new String(networkResponse.data));

            // The null fallback lets an absent key and an empty value be told apart, though both
            // count as no error.
            String errorCode = response.optString("errorCode", null);
            if (errorCode != null && errorCode.length() > 0) {
                // Assume error
                String errorType = response.getString("errorType");
                String message = response.optString("message");
                String developerMessage = response.optString("developerMessage");
                setCorrelationId(response.getString("correlationId"));
                // A case-sensitive substring test: a message containing "Invalid Token" yields the
                // 520003 expired-token error, and other messages keep the server's errorCode.
                if (message != null && message.indexOf("Invalid Token") >= 0) {
                    // Looks like the token has expired. Indicate the same in the error.
                    addError(new ServiceError("520003", errorType, message, developerMessage));
                } else {
                    addError(new ServiceError(networkResponse, errorCode, errorType, message,
                            developerMessage, null));
                }

                onFailure(networkResponse);

            } else {
                // Assume success
                onSuccess(response);
            }
        } catch (JSONException je) {
            // isSuccess is left unchanged here, false unless set earlier.
            addError(new ServiceError("01034", "Error parsing JSON.", null));
            Logging.e(LOG_TAG, "Exception while parsing JSON response string. Exception: ", je);
        }
    }

    @Override
    public void basicHttpFailureResponse(ServiceNetworkResponse response) {
        // The status code becomes the error code as text, e.g. 404 gives "404", and the body,
        // decoded with the default charset, is carried as text.
        addError(new ServiceError(String.valueOf(response.statusCode), "", new String(response.data)));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getCorrelationId() {
        return mCorrelationId;
    }

    /**
     * {@inheritDoc}
     *
     * @param correlationId String containing the correlation ID.
     */
    @Override
    public void setCorrelationId(String correlationId) {
        this.mCorrelationId = correlationId;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean canHandleEmptyResponse() {
        // False tells the caller that this response does not accept an empty body.
        return false;
    }
}
