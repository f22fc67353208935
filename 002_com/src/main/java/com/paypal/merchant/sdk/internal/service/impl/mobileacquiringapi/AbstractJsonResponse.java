/*
 * Base parser for mobile acquiring API replies. parseResponse stores the network response and
 * reads the JSON body. It takes ack and correlationId from responseEnvelope, then either passes
 * the whole object to onSuccess or turns the error or warning list into ServiceErrors via addError
 * before calling onFailure. Subclasses supply onSuccess and onFailure. An empty body is not
 * accepted, since canHandleEmptyResponse returns false.
 */
package com.paypal.merchant.sdk.internal.service.impl.mobileacquiringapi;

import com.paypal.merchant.sdk.internal.exception.ServiceError;
import com.paypal.merchant.sdk.internal.service.ServiceNetworkResponse;
import com.paypal.merchant.sdk.internal.service.ServiceResponse;
import com.paypal.merchant.sdk.internal.service.impl.AbstractResponse;
import com.paypal.merchant.sdk.internal.util.Logging;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An JsonReponse object from a generic MobileAcquiringAPI call.
 */
public abstract class AbstractJsonResponse extends AbstractResponse implements ServiceResponse<JSONObject, ServiceNetworkResponse> {

    private static final String LOG_TAG = AbstractJsonResponse.class.getSimpleName();
    /**
     * Protected so that subclasses overriding parseResponse, such as
     * AbstractJsonFireAndForgetResponse, can set it themselves.
     */
    protected ServiceNetworkResponse networkResponse;
    private String mCorrelationId;

    /**
     * @return Returns the network response.
     */
    @Override
    public ServiceNetworkResponse getNetworkResponse() {
        return networkResponse;
    }

    /**
     * Parse the response from the network layer and then call onSuccess / onFailure based on result.
     *
     * @param networkResponse The response from the server
     */
    @Override
    public void parseResponse(final ServiceNetworkResponse networkResponse) {

        this.networkResponse = networkResponse;
        try {
            final JSONObject response = new JSONObject(new String(networkResponse.data));

            final JSONObject responseEnv = response.getJSONObject("responseEnvelope");
            final String status = responseEnv.getString("ack");
    
             // optString yields an empty string when correlationId is absent. The id is therefore
             // set on every envelope that parses, failures included.
             setCorrelationId(responseEnv.optString("correlationId"));
            // Failure response.
            if (!status.equals("Success")) {
                // Any ack other than exactly "Success" takes this path, SuccessWithWarning
                // included, so a reply with warnings also ends in onFailure.
                try {
                    JSONArray errors = null;
                    // This branch also needs warning, txnHandle, authCode and responseCode. If one
                    // is missing, the catch below adds a single parse error instead, and onFailure
                    // still runs.
                    if (status.equalsIgnoreCase("SuccessWithWarning")) {
                        errors = response.getJSONArray("warning");
                        String txnHandle = response.getString("txnHandle");
                        String authCode = response.getString("authCode");
                        String responseCode = response.getString("responseCode");
                        addEventOnSuccessWithFailure(errors, txnHandle, authCode, responseCode);
                    } else {
                        errors = response.getJSONArray("error");
                        // An error array that is present but empty still yields one generic error,
                        // so this branch never ends with nothing recorded.
                        if (errors.length() == 0) {
                            addError(new ServiceError("-1", "We received an failure response, with no error details in the payload.", ""));
                        } else {
                            addEventOnFailure(errors);
                        }
                    }
                } catch (JSONException ex) {
                    Logging.e(LOG_TAG,"Exception while parsing the response. Exception: ", ex);
                    addError(new ServiceError("01034", "Error parsing JSON failure message", null));
                }
                // Runs after the errors are added, whether or not the error list parsed.
                onFailure(networkResponse);
            } else {
                onSuccess(response);
            }

        } catch (JSONException ex) {
            // Reached when the body is not JSON or responseEnvelope or ack is missing. Neither
            // callback runs here; only the error is recorded, with the raw body text as its
            // message when there is a body.
            Logging.e(LOG_TAG,"Exception while parsing the response. Exception: ", ex);

            if (null == networkResponse || null == networkResponse.data) {
                addError(new ServiceError("01034", "Error parsing JSON response!", null));
            } else {
                addError(new ServiceError("01034", new String(networkResponse.data), null));
            }
        }

    }

    @Override
    public void basicHttpFailureResponse(ServiceNetworkResponse response) {
        // The HTTP status becomes the error code and the raw body the detail. For example, a 500
        // reply with body "oops" gives ServiceError("500", "", "oops").
        addError(new ServiceError(String.valueOf(response.statusCode),"",new String(response.data)));
    }

    /**
     * Log an error event when Success with Failure event was received
     *
     */
    protected void addEventOnSuccessWithFailure(JSONArray warningJSONList, String txnHandle, String authCode, String responseCode) {
        try {
            // Each warning becomes its own ServiceError, and all of them share one detail string.
            // For example, txnHandle T1, authCode A2 and responseCode 00 give
            // "txnHandle=T1&authCode=A2&responseCode=00". A warning without errorId or message
            // ends the loop, and the errors added before it are kept.
            for (int i = 0, length = warningJSONList.length(); i < length; i++) {
                final JSONObject error = warningJSONList.getJSONObject(i);
                final String code = error.getString("errorId");
                final String message = error.getString("message");

                StringBuilder warningDetail = new StringBuilder();
                warningDetail.append("txnHandle").append("=").append(txnHandle).append("&")
                        .append("authCode").append("=").append(authCode).append("&")
                        .append("responseCode").append("=").append(responseCode);

                addError(new ServiceError(code, message, warningDetail.toString()));

            }
        } catch (JSONException e) {
            Logging.e(LOG_TAG,"addEventOnSuccessWithFailure Error parsing JSON failure info. Exception: ", e);
        }
    }


    /**
     * Log an error event when Failure event was received
     *
     */
    protected void addEventOnFailure(JSONArray errorJSONList) {
        try {
            // As in the warning loop, an entry missing errorId or message ends processing, and
            // earlier errors are kept. parameter is optional and defaults to an empty detail.
            for (int i = 0, length = errorJSONList.length(); i < length; i++) {
                final JSONObject error = errorJSONList.getJSONObject(i);
                final String code = error.getString("errorId");
                final String message = error.getString("message");
                final String details = error.optString("parameter", "");

                // Authentication failures are reported with their own error code
                if (message != null && message.indexOf("Authentication failed") >= 0) {
                    addError(new ServiceError("520003", message, details));
                } else {
                    addError(new ServiceError(code, message, details));
                }
            }
        } catch (JSONException e) {
            Logging.e(LOG_TAG,"addEventOnFailure Error parsing JSON failure info. Exception: ", e);
        }
    }

    /**
     * @return The Correlation Id.
     */
    @Override
    public String getCorrelationId() {
        return this.mCorrelationId;
    }

    @Override
    public void setCorrelationId(String correlationId) {
        this.mCorrelationId = correlationId;
    }

    @Override
    public boolean canHandleEmptyResponse() {
        return false;
    }
}
