/*
 * Builds the JSON body of a cal request to the URI AllServers gives for "CalAddEvent". The caller
 * sets the batch with setList and, in debug mode, the shared counters with setCounters, before the
 * payload is asked for. The body wraps a request envelope plus each message's toJsonObject output
 * under "CalRemoteEvents"; in debug mode the counters grow and the payload and totals are logged.
 */
package com.paypal.merchant.sdk.internal.service.cal;

import com.paypal.merchant.sdk.internal.exception.NonSerializableException;
import com.paypal.merchant.sdk.internal.service.AllServers;
import com.paypal.merchant.sdk.internal.service.impl.mobileacquiringapi.AbstractJsonRequest;
import com.paypal.merchant.sdk.internal.util.Logging;

import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Creates the Payload for the Logging Request
 */
public class CalLogRequest extends AbstractJsonRequest {
    /**
     * Must be set before getPayloadAsString, since createPayload reads its size.
     */
    private List<CalMessage> list;

    private CalLogContext serviceContext;

    /**
     * Set by reference through setCounters and used only in debug mode.
     */
    private AtomicLong totalBytesSent;

    private AtomicLong totalRequests;

    private AtomicLong totalMessages;

    public CalLogRequest(CalLogContext context) {
        this.serviceContext = context;
    }

    @Override
    public int getMaxRetries() {
        return 1;
    }

    @Override
    public String getURI() {
        return AllServers.getUrlForApi("CalAddEvent");
    }

    @Override
    public String getPayloadAsString() {
        // A JSONException becomes the unchecked NonSerializableException.
        try {
            String payload = createPayload();

            if (serviceContext.isDebug()) {
                totalRequests.incrementAndGet();
                // Adds the payload's byte length under the default charset.
                totalBytesSent.addAndGet(payload.getBytes().length);

                Logging.d(CalLoggingService.LOG_TAG, "CALLOG REQUEST: " + payload);
                Logging.d(CalLoggingService.LOG_TAG, "TOTAL BYTES SENT: " + totalBytesSent.toString());
                Logging.d(CalLoggingService.LOG_TAG, "TOTAL REQUESTS SENT: " + totalRequests.toString());
                // This batch was already counted in createPayload, so the logged total includes
                // it.
                Logging.d(CalLoggingService.LOG_TAG, "TOTAL MESSAGES SENT: " + totalMessages.toString());
            }

            return payload;
        } catch (JSONException e) {
            Logging.e("PPHSDK", "Problem marshalling cal message to JSON.");
            throw new NonSerializableException("Problem marshalling cal message to JSON.");
        }
    }

    private String createPayload() throws JSONException {
        CalMessage message;

        // The envelope is always added, so an empty list still gives
        // {"requestEnvelope":{"errorLanguage":"en_US"}}.
        JSONObject envelope = new JSONObject();
        envelope.put("errorLanguage", "en_US");

        JSONObject jsonRequest = new JSONObject();
        jsonRequest.put("requestEnvelope", envelope);

        JSONObject calEvent;

        // Messages whose conversion returns null are left out but, in debug mode, still counted.
        for (int i = 0; i <= list.size() - 1; i++) {
            message = list.get(i);
            calEvent = message.toJsonObject();

            // With org.json accumulate, one event is stored as a plain object and only a second
            // one turns the key into an array.
            if (calEvent != null) {
                // Accumulate the CalRemoteEvents into an array on the request object
                jsonRequest.accumulate("CalRemoteEvents", calEvent);
            }

            if (serviceContext.isDebug()) {
                totalMessages.incrementAndGet();
            }
        }
        return jsonRequest.toString();
    }

    public void setList(List<CalMessage> list) {
        this.list = list;
    }

    /**
     * Held by reference, so increments add to the caller's running totals.
     */
    public void setCounters(AtomicLong totalBytesSent, AtomicLong totalRequests, AtomicLong totalMessages) {
        this.totalBytesSent = totalBytesSent;
        this.totalRequests = totalRequests;
        this.totalMessages = totalMessages;
    }
}
