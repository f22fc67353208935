/*
 * Parses JSON bodies from platform services in which a non-empty "name" field signals an error and
 * anything else is passed whole to onSuccess. An error body sets the correlation ID from debugId,
 * adds one ServiceError and then calls onFailure. A body that isn't valid JSON only records a
 * 01034 error and logs it, and neither callback runs. It replaces the inherited parse, which looks
 * for "errorCode" instead of "name".
 */
package com.paypal.merchant.sdk.internal.service.impl;

import com.paypal.merchant.sdk.internal.exception.ServiceError;
import com.paypal.merchant.sdk.internal.service.ServiceNetworkResponse;
import com.paypal.merchant.sdk.internal.service.impl.hereapi.AbstractHereJsonResponse;
import com.paypal.merchant.sdk.internal.util.Logging;
import com.paypal.merchant.sdk.internal.util.StringUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Platform abstract response which can be extended by platform responses. Error parsing logic for
 * platform responses is handled in this class.
 */
public abstract class AbstractPlatformResponse extends AbstractHereJsonResponse {

    private static final String LOG_TAG = AbstractPlatformResponse.class.getSimpleName();

    @Override
    public void parseResponse(ServiceNetworkResponse networkResponse) {
        this.networkResponse = networkResponse;
        try {
            // Decoded with the platform default charset; a body that isn't a JSON object throws
            // JSONException and ends in the catch below.
            JSONObject response = new JSONObject(new String(networkResponse.data));

            String errorName = response.optString("name");
            // optString yields "" when name is absent, and an empty name counts as success.
            if (StringUtil.isNotEmpty(errorName)) {
                // Assume error
                String message = response.optString("message");
                String debugId = response.optString("debugId");
                response.optString("information_link");
                String details = response.optString("details");

                setCorrelationId(debugId);
                // A case-sensitive substring test: a message such as "Invalid Token supplied"
                // produces the 520003 expired-token error instead of the general one.
                if (message != null && message.indexOf("Invalid Token") >= 0) {
                    // Looks like the token has expired. Indicate the same in the error.
                    addError(new ServiceError("520003", errorName, message, details));
                } else {
                    addError(new ServiceError(networkResponse, errorName, null, message, details,
                            null));
                }

                // Called only after the error is added, so the subclass's failure handler can
                // already read it.
                onFailure(networkResponse);

            } else {
                // Assume success
                onSuccess(response);
            }
        } catch (JSONException e) {
            // Only the error is recorded on this path; isSuccess keeps its current value, which is
            // false unless something set it earlier.
            addError(new ServiceError("01034", "Error parsing JSON.", null));
            Logging.e(LOG_TAG, "Exception while parsing JSON response string. Exception: ", e);
        }
    }
}
